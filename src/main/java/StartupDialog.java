/*
 * Modal start-up dialog that offers three actions as radio buttons and reports the picked one
 * through getChoice once OK hides it. The caller may disable the open-last option before showing
 * the dialog; this moves the selection to creating a new file. The check box writes its state
 * straight into Global.startupDialogEnabled on every click, so the setting changes even when the
 * dialog is cancelled.
 */
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.HeadlessException;
import java.awt.Toolkit;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.border.EmptyBorder;

/**
 * The dialog shown at start: open a file (choice 0), open the last file (1) or create a new file
 * (2); -1 after Cancel. Its check box sets Global.startupDialogEnabled.
 */
class StartupDialog extends JDialog {

    private JPanel mainPanel = new JPanel();
    private JPanel choicePanel = new JPanel();
    private JRadioButton openRadioButton = new JRadioButton();
    private JRadioButton openLastRadioButton = new JRadioButton();
    private JRadioButton newRadioButton = new JRadioButton();
    private JCheckBox showCheckBox = new JCheckBox();
    private JPanel buttonsPanel = new JPanel();
    private JButton okButton = new JButton();
    private JButton cancelButton = new JButton();
    /**
     * Stays -1 unless OK is pressed, and it is not reset if the dialog is shown again.
     */
    private int choice = -1;

    public StartupDialog(Frame frame) throws HeadlessException {
        super(frame);
        setModal(true);
        setResizable(false);
        setContentPane(mainPanel);
        createMainPanel();
        getRootPane().setDefaultButton(okButton);
        useLanguage();

        pack();
        // Centring needs the packed size, so it comes after pack. For example, a 1280x1024 screen
        // and a 300x200 dialog give (1280 - 300) / 2 = 490 and (1024 - 200) / 2 = 412.
        Dimension dimension = Toolkit.getDefaultToolkit().getScreenSize();
        setLocation((int)(dimension.getWidth() - getWidth()) / 2, (int)(dimension.getHeight() - getHeight()) / 2);
    }

    private void createMainPanel() {

        mainPanel.setLayout(new BorderLayout());
        mainPanel.add(choicePanel, BorderLayout.CENTER);
        mainPanel.add(buttonsPanel, BorderLayout.SOUTH);

        BzBorder bzBorder = new BzBorder();
        bzBorder.setOuterBevelType(BzBorder.BEVEL_RAISED);
        choicePanel.setBorder(BorderFactory.createCompoundBorder(new EmptyBorder(8, 8, 0, 8),
                BorderFactory.createCompoundBorder(bzBorder, new EmptyBorder(8, 8, 8, 8))));
        choicePanel.setLayout(new BoxLayout(choicePanel, BoxLayout.Y_AXIS));
        choicePanel.add(openRadioButton);
        choicePanel.add(openLastRadioButton);
        choicePanel.add(newRadioButton);
        choicePanel.add(showCheckBox);

        ButtonGroup group = new ButtonGroup();
        group.add(openRadioButton);
        group.add(openLastRadioButton);
        group.add(newRadioButton);
        // Open-last is the preselected choice. Because all three buttons share one group, one of
        // them stays selected from here on.
        openLastRadioButton.setSelected(true);
        // Starts from the setting that Global.load read from the configuration.
        showCheckBox.setSelected(Global.startupDialogEnabled);
        showCheckBox.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent e) {
                Global.startupDialogEnabled = showCheckBox.isSelected();
            }
        });

        buttonsPanel.setLayout(new FlowLayout(FlowLayout.RIGHT));
        buttonsPanel.add(okButton);
        buttonsPanel.add(cancelButton);
        okButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent e) {
                okButton_actionPerformed(e);
            }
        });
        cancelButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent e) {
                setVisible(false);
            }
        });
    }

    /**
     * The group allows only one selected button, so exactly one branch sets the choice.
     */
    private void okButton_actionPerformed(java.awt.event.ActionEvent e) {
        if (openRadioButton.isSelected())
            choice = 0;
        if (openLastRadioButton.isSelected())
            choice = 1;
        if (newRadioButton.isSelected())
            choice = 2;
        setVisible(false);
    }

    public int getChoice() {
        return choice;
    }

    /**
     * Call this before showing the dialog. A disabled but selected button would still let OK
     * return 1, so in that case the selection moves to the new-file option.
     */
    public void disableOpenLastRadioButton() {
        openLastRadioButton.setEnabled(false);
        if (openLastRadioButton.isSelected())
            newRadioButton.setSelected(true);
    }

    /**
     * Texts 1000 and 1001 are the OK and Cancel captions, which the page range dialog also uses.
     */
    private void useLanguage() {
        setTitle(Global.getResourceText(3000));
        openRadioButton.setText(Global.getResourceText(3001));
        openLastRadioButton.setText(Global.getResourceText(3002));
        newRadioButton.setText(Global.getResourceText(3003));
        showCheckBox.setText(Global.getResourceText(3004));
        okButton.setText(Global.getResourceText(1000));
        cancelButton.setText(Global.getResourceText(1001));
    }
}
