/*
 * Modal dialog that asks for a print range. The caller shows it, which blocks until OK or Cancel
 * hides it, and then reads isOk, getPagesRangeType and getPagesRange. OK sets a flag before
 * hiding; Cancel and closing the window only hide, leaving the flag unchanged. The range bounds
 * are parsed only when asked for and are not checked against each other or against any page count.
 */
import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.HeadlessException;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

/**
 * Asks which pages of the report to print: all (range type 0), the current page (1) or the range
 * from..to (2), 1-based; an empty bound is null.
 */
class PagesRangeDialog extends JDialog {

    private JPanel mainPanel = new JPanel();
    private JPanel rangePanel = new JPanel();
    private JRadioButton allRadioButton = new JRadioButton();
    private JRadioButton currentRadioButton = new JRadioButton();
    private JRadioButton rangeRadioButton = new JRadioButton();
    private JTextField fromTextField = new JTextField(4);
    private JLabel toLabel = new JLabel();
    private JTextField toTextField = new JTextField(4);
    private JPanel buttonsPanel = new JPanel();
    private JButton okButton = new JButton();
    private JButton cancelButton = new JButton();
    /**
     * Set only by the OK button and never cleared.
     */
    private boolean ok = false;

    public PagesRangeDialog(Dialog owner) throws HeadlessException {
        super(owner);
        // Modal, so setVisible(true) returns only once the dialog is hidden by a button or by the
        // window's close box.
        setModal(true);
        setResizable(false);
        setContentPane(mainPanel);
        createMainPanel();
        // Enter in either text field triggers OK.
        getRootPane().setDefaultButton(okButton);
        // The texts are set before pack, so the packed size fits them.
        useLanguage();
        pack();
        setLocationRelativeTo(owner);
    }

    private void createMainPanel() {
        mainPanel.setLayout(new BorderLayout());
        mainPanel.add(rangePanel, BorderLayout.CENTER);
        mainPanel.add(buttonsPanel, BorderLayout.SOUTH);

        BzBorder bzBorder = new BzBorder();
        bzBorder.setOuterBevelType(BzBorder.BEVEL_RAISED);
        // Gives an 8-pixel margin outside the border on every side but the bottom, where the
        // buttons panel follows, and 8 pixels of padding inside it.
        rangePanel.setBorder(BorderFactory.createCompoundBorder(new EmptyBorder(8, 8, 0, 8),
                BorderFactory.createCompoundBorder(bzBorder, new EmptyBorder(8, 8, 8, 8))));
        rangePanel.setLayout(new GridBagLayout());
        // The first two rows span all four columns. The third row holds the range button, the from
        // field, the label and the to field side by side.
        addToRangePanel(allRadioButton, 0, 0, 4);
        addToRangePanel(currentRadioButton, 0, 1, 4);
        addToRangePanel(rangeRadioButton, 0, 2, 1);
        addToRangePanel(fromTextField, 1, 2, 1);
        addToRangePanel(toLabel, 2, 2, 1);
        addToRangePanel(toTextField, 3, 2, 1);

        ButtonGroup group = new ButtonGroup();
        group.add(allRadioButton);
        group.add(currentRadioButton);
        group.add(rangeRadioButton);
        allRadioButton.setSelected(true);

        buttonsPanel.setLayout(new FlowLayout(FlowLayout.RIGHT));
        buttonsPanel.add(okButton);
        buttonsPanel.add(cancelButton);
        okButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent e) {
                ok = true;
                setVisible(false);
            }
        });
        cancelButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent e) {
                setVisible(false);
            }
        });
    }

    private void addToRangePanel(java.awt.Component component, int gridx, int gridy, int gridwidth) {
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = gridx;
        gbc.gridy = gridy;
        gbc.gridwidth = gridwidth;
        gbc.anchor = GridBagConstraints.WEST;
        gbc.insets = new Insets(2, 2, 2, 2);
        rangePanel.add(component, gbc);
    }

    public boolean isOk() {
        return ok;
    }

    public int getPagesRangeType() {
        if (currentRadioButton.isSelected())
            return 1;
        if (rangeRadioButton.isSelected())
            return 2;
        return 0;
    }

    /**
     * Both fields are read whatever range type is selected, in the order from, to.
     */
    public Integer[] getPagesRange() {
        return new Integer[] { toInteger(fromTextField.getText()), toInteger(toTextField.getText()) };
    }

    /**
     * Surrounding spaces are trimmed, so " 12 " gives 12. An empty field, letters or a number
     * beyond int range give null. Zero and negative numbers pass through unchecked.
     */
    private static Integer toInteger(String text) {
        try {
            return Integer.valueOf(text.trim());
        } catch (NumberFormatException exception) {
            return null;
        }
    }

    private void useLanguage() {
        setTitle(Global.getResourceText(3020));
        allRadioButton.setText(Global.getResourceText(3021));
        currentRadioButton.setText(Global.getResourceText(3022));
        rangeRadioButton.setText(Global.getResourceText(3023));
        toLabel.setText(Global.getResourceText(3024));
        okButton.setText(Global.getResourceText(1000));
        cancelButton.setText(Global.getResourceText(1001));
    }
}
