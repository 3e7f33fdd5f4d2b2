/*
 * Builds a modal dialog where the user picks a USB or an RS-232 connection and, for RS-232, one of
 * eight serial ports, reading and writing the choice through shared Global fields. The constructor
 * assembles the panels, applies texts from Global, sizes and centers the window, then preselects
 * the controls from Global.connectionInterface and Global.rs232Port. Every button and radio button
 * sends its action events to one dispatcher, which matches the event source by identity. OK copies
 * the selection back into Global, calls Global.save and hides the dialog; Cancel only hides it, so
 * Global keeps its earlier values.
 */
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.HeadlessException;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;

class ConnectionDialog extends JDialog {

    //components
    private JPanel mainPanel = new JPanel();
    private JPanel connectionPanel = new JPanel();
    /**
     * Created with an empty title so it can be placed in the compound border now; useLanguage
     * fills in the real title later.
     */
    private TitledBorder connectionPanelTitledBorder = new TitledBorder("");
    private JRadioButton usbRadioButton = new JRadioButton();
    private JRadioButton rs232RadioButton = new JRadioButton();
    private JLabel rs232PortLabel = new JLabel();
    /**
     * Holds exactly eight entries, so a selected index is always 0 to 7 while the dialog is open.
     */
    private JComboBox rs232PortComboBox = new JComboBox();
    private JPanel buttonsPanel = new JPanel();
    private JButton okButton = new JButton();
    private JButton cancelButton = new JButton();

    public ConnectionDialog(Frame frame) throws HeadlessException {
        super(frame);
        // Being modal, the dialog makes the caller's setVisible(true) block until OK or Cancel
        // hides it again.
        setModal(true);
        setContentPane(mainPanel);
        createMainPanel();
        // Pressing Enter anywhere in the dialog triggers OK, which applies the current selection.
        getRootPane().setDefaultButton(okButton);
        // Texts must be set before pack, because pack sizes the window from the components'
        // preferred sizes, and those depend on the label lengths.
        useLanguage();
        pack();
        Dimension screenSize;
        screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        // Centers the window on the screen; for example, a 1920 pixel wide screen and a 400 pixel
        // wide dialog give x = (1920 - 400) / 2 = 760.
        setLocation(((int) (screenSize.getWidth() - getWidth())) / 2,
                    ((int) (screenSize.getHeight() - getHeight())) / 2);
        // Only a case-insensitive match with the RS-232 constant selects RS-232; any other value,
        // including an unrecognized one, falls back to USB. doClick fires the listeners that
        // createMainPanel attached, so this also sets the enabled state of the port label and
        // combo box.
        if (Global.connectionInterface.compareToIgnoreCase(Global.CONNECTION_INTERFACE_RS232) == 0) {
            rs232RadioButton.doClick();
        } else {
            usbRadioButton.doClick();
        }
        // JComboBox rejects an index below -1 or at or above its item count, so Global.rs232Port
        // must be between -1 and 7 here.
        rs232PortComboBox.setSelectedIndex(Global.rs232Port);

    }

    private void createMainPanel() {
        mainPanel.setLayout(new BorderLayout());
        mainPanel.add(connectionPanel, BorderLayout.CENTER);
        mainPanel.add(buttonsPanel, BorderLayout.EAST);
        createConnectionPanel();
        createButtonsPanel();
    }

    private void createConnectionPanel() {
        // Outer empty border, then the titled border, then inner padding, giving 8 pixels of space
        // on both sides of the title frame.
        connectionPanel.setBorder(BorderFactory.createCompoundBorder(new EmptyBorder(8, 8, 8, 8),
                                                                      BorderFactory.createCompoundBorder(connectionPanelTitledBorder,
                new EmptyBorder(8, 8, 8, 8))));
        GridBagLayout gridBagLayout;
        gridBagLayout = new GridBagLayout();
        connectionPanel.setLayout(gridBagLayout);
        GridBagConstraints gridBagConstraints = null;
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        // Each radio button spans all three grid columns, so the port row below can be indented
        // under it.
        gridBagConstraints.gridwidth = 3;
        gridBagConstraints.gridheight = 1;
        gridBagConstraints.weightx = 1;
        gridBagConstraints.weighty = 1;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.insets = new Insets(0, 0, 0, 0);
        gridBagLayout.setConstraints(usbRadioButton, gridBagConstraints);
        connectionPanel.add(usbRadioButton);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.gridwidth = 3;
        gridBagConstraints.gridheight = 1;
        gridBagConstraints.weightx = 1;
        gridBagConstraints.weighty = 1;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.insets = new Insets(0, 0, 0, 0);
        gridBagLayout.setConstraints(rs232RadioButton, gridBagConstraints);
        connectionPanel.add(rs232RadioButton);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.gridwidth = 1;
        gridBagConstraints.gridheight = 1;
        gridBagConstraints.weightx = 1;
        gridBagConstraints.weighty = 1;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        // The 32 pixel left inset indents the port label under the radio buttons; grid column 0
        // stays empty in this row.
        gridBagConstraints.insets = new Insets(0, 32, 0, 4);
        gridBagLayout.setConstraints(rs232PortLabel, gridBagConstraints);
        connectionPanel.add(rs232PortLabel);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.gridwidth = 1;
        gridBagConstraints.gridheight = 1;
        gridBagConstraints.weightx = 1;
        gridBagConstraints.weighty = 1;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.insets = new Insets(0, 4, 0, 0);
        gridBagLayout.setConstraints(rs232PortComboBox, gridBagConstraints);
        connectionPanel.add(rs232PortComboBox);
        // The group keeps at most one of the two radio buttons selected.
        ButtonGroup buttonGroup = new ButtonGroup();
        buttonGroup.add(usbRadioButton);
        buttonGroup.add(rs232RadioButton);
        createRadioButton(usbRadioButton);
        createRadioButton(rs232RadioButton);
        createRs232PortComboBox();
    }

    private void createRadioButton(JRadioButton radioButton) {
        radioButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                button_actionPerformed(e);
            }
        });
    }

    private void createRs232PortComboBox() {
        // Entry i shows "COM" plus i + 1, so index 0 is COM1 and index 7 is COM8; the index, not
        // the text, is what gets stored in Global.rs232Port.
        for (int i = 0; i < 8; i++) {
            rs232PortComboBox.addItem("COM" + (i + 1));
        }
    }

    private void createButtonsPanel() {
        BzBorder border = new BzBorder();
        border.setOuterBevelType(BzBorder.BEVEL_RAISED);
        buttonsPanel.setBorder(BorderFactory.createCompoundBorder(border, new EmptyBorder(8, 8, 8, 8)));
        // Y_AXIS stacks OK, an 8 pixel gap, and Cancel; the trailing glue takes up the extra
        // height so the buttons stay at the top.
        buttonsPanel.setLayout(new BoxLayout(buttonsPanel, BoxLayout.Y_AXIS));
        buttonsPanel.add(okButton);
        buttonsPanel.add(Box.createVerticalStrut(8));
        buttonsPanel.add(cancelButton);
        buttonsPanel.add(Box.createGlue());
        createButton(okButton);
        createButton(cancelButton);
    }

    private void createButton(JButton button) {
        Dimension maximumSize = button.getMaximumSize();
        // A BoxLayout column stretches a component only up to its maximum width, so an unlimited
        // maximum makes both buttons as wide as the panel and equal in width.
        maximumSize.width = Integer.MAX_VALUE;
        button.setMaximumSize(maximumSize);
        button.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                button_actionPerformed(e);
            }
        });
    }

    /**
     * Each if checks the source by reference, so a given event reaches only the handler for the
     * component that fired it.
     */
    private void button_actionPerformed(ActionEvent e) {
        Object obj = e.getSource();
        if (obj == okButton) {
            okButton_actionPerformed(e);
        }
        if (obj == cancelButton) {
            cancelButton_actionPerformed(e);
        }
        if (obj == usbRadioButton) {
            usbRadioButton_actionPerformed(e);
        }
        if (obj == rs232RadioButton) {
            rs232RadioButton_actionPerformed(e);
        }
    }

    private void okButton_actionPerformed(ActionEvent e) {
        Global.connectionInterface = (rs232RadioButton.isSelected()) ? Global.CONNECTION_INTERFACE_RS232 : Global.CONNECTION_INTERFACE_USB;
        // The port index is read even when USB is chosen and the combo box is disabled, so the
        // last port shown is kept.
        Global.rs232Port = rs232PortComboBox.getSelectedIndex();
        Global.save();
        // Hiding rather than disposing lets the same dialog be shown again; its controls keep
        // whatever the user last set.
        setVisible(false);
    }

    private void cancelButton_actionPerformed(ActionEvent e) {
        // Any changes made in the controls stay in them, but Global is left as it was.
        setVisible(false);
    }

    /**
     * Disables the port controls because a port only matters for RS-232; the RS-232 handler below
     * enables them again.
     */
    private void usbRadioButton_actionPerformed(ActionEvent e) {
        rs232PortLabel.setEnabled(false);
        rs232PortComboBox.setEnabled(false);
    }

    private void rs232RadioButton_actionPerformed(ActionEvent e) {
        rs232PortLabel.setEnabled(true);
        rs232PortComboBox.setEnabled(true);
    }

    /**
     * Each text is looked up by a numeric resource id in Global.
     */
    private void useLanguage() {
        okButton.setText(Global.getResourceText(1000));
        cancelButton.setText(Global.getResourceText(1001));
        setTitle(Global.getResourceText(1500));
        usbRadioButton.setText(Global.getResourceText(1502));
        rs232RadioButton.setText(Global.getResourceText(1503));
        rs232PortLabel.setText(Global.getResourceText(1501));
        connectionPanelTitledBorder.setTitle(Global.getResourceText(1504));

    }

}
