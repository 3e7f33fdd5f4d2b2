/*
 * Modal Swing dialog that lets the user choose between the USB and RS232 connection interfaces
 * and, for RS232, one of eight serial ports. The constructor builds the layout, fills the texts
 * through Global.getResourceText, centers the window and then copies Global.connectionInterface
 * and Global.rs232Port into the controls. Every button and radio button sends its action to one
 * dispatcher, which picks a handler by the event source. OK writes the choice back to Global and
 * calls Global.save(), while Cancel only hides the dialog.
 */
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.HeadlessException;
import java.awt.Insets;
import java.awt.Toolkit;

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

/**
 * Connection dialog window.
 */
class ConnectionDialog extends JDialog {

    private JPanel mainPanel = new JPanel();
    private JPanel connectionPanel = new JPanel();
    private TitledBorder connectionPanelTitledBorder = new TitledBorder("");
    private JRadioButton usbRadioButton = new JRadioButton();
    private JRadioButton rs232RadioButton = new JRadioButton();
    private JLabel rs232PortLabel = new JLabel();
    private JComboBox rs232PortComboBox = new JComboBox();
    private JPanel buttonsPanel = new JPanel();
    private JButton okButton = new JButton();
    private JButton cancelButton = new JButton();

    /**
     * Constructs ConnectionDialog object.
     *
     * @param frame parent frame
     * @throws HeadlessException
     */
    public ConnectionDialog(Frame frame) throws HeadlessException {
        super(frame);
        setModal(true);
        setContentPane(mainPanel);
        createMainPanel();
        getRootPane().setDefaultButton(okButton);
        useLanguage();

        // The size is only known after pack(), so centering follows it; for example, a 1920-pixel
        // screen and a 300-pixel dialog give x = (1920 - 300) / 2 = 810.
        pack();
        Dimension dimension = Toolkit.getDefaultToolkit().getScreenSize();
        int locationX = (int)(dimension.getWidth() - getWidth()) / 2;
        int locationY = (int)(dimension.getHeight() - getHeight()) / 2;
        setLocation(locationX, locationY);

        // doClick fires the radio button's action listener, which createMainPanel has already
        // attached, so the port label and combo box are enabled or disabled to match; any value
        // other than RS232 selects USB.
        if (Global.connectionInterface.compareToIgnoreCase(Global.CONNECTION_INTERFACE_RS232) == 0) {
            rs232RadioButton.doClick();
        } else {
            usbRadioButton.doClick();
        }
        // The stored port is used directly as the combo box index, so 0 selects COM1; JComboBox
        // throws IllegalArgumentException for an index below -1 or above 7.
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
        connectionPanel.setBorder(BorderFactory.createCompoundBorder(new EmptyBorder(8, 8, 8, 8), 
                BorderFactory.createCompoundBorder(connectionPanelTitledBorder, 
                new EmptyBorder(8, 8, 8, 8))));

        GridBagLayout gridBag = new GridBagLayout();
        connectionPanel.setLayout(gridBag);
        GridBagConstraints gbc = null;

        // usbRadioButton
        gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = 0;
        // Both radio buttons span all three grid columns, while the port row uses only columns 1
        // and 2, leaving column 0 empty.
        gbc.gridwidth = 3;
        gbc.gridheight = 1;
        gbc.weightx = 1.0;
        gbc.weighty = 1.0;
        gbc.fill = GridBagConstraints.BOTH;
        gbc.insets = new Insets(0, 0, 0, 0);
        gridBag.setConstraints(usbRadioButton, gbc);
        connectionPanel.add(usbRadioButton);

        // rs232RadioButton
        gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = 1;
        gbc.gridwidth = 3;
        gbc.gridheight = 1;
        gbc.weightx = 1.0;
        gbc.weighty = 1.0;
        gbc.fill = GridBagConstraints.BOTH;
        gbc.insets = new Insets(0, 0, 0, 0);
        gridBag.setConstraints(rs232RadioButton, gbc);
        connectionPanel.add(rs232RadioButton);

        // rs232PortLabel
        gbc = new GridBagConstraints();
        gbc.gridx = 1;
        gbc.gridy = 2;
        gbc.gridwidth = 1;
        gbc.gridheight = 1;
        gbc.weightx = 1.0;
        gbc.weighty = 1.0;
        gbc.fill = GridBagConstraints.BOTH;
        // The 32-pixel left inset indents the port label under the radio buttons.
        gbc.insets = new Insets(0, 32, 0, 4);
        gridBag.setConstraints(rs232PortLabel, gbc);
        connectionPanel.add(rs232PortLabel);

        // rs232PortComboBox
        gbc = new GridBagConstraints();
        gbc.gridx = 2;
        gbc.gridy = 2;
        gbc.gridwidth = 1;
        gbc.gridheight = 1;
        gbc.weightx = 1.0;
        gbc.weighty = 1.0;
        gbc.fill = GridBagConstraints.BOTH;
        gbc.insets = new Insets(0, 4, 0, 0);
        gridBag.setConstraints(rs232PortComboBox, gbc);
        connectionPanel.add(rs232PortComboBox);

        // Grouping makes the two radio buttons mutually exclusive, so OK needs to test only
        // rs232RadioButton.
        ButtonGroup group = new ButtonGroup();
        group.add(usbRadioButton);
        group.add(rs232RadioButton);
        createRadioButton(usbRadioButton);
        createRadioButton(rs232RadioButton);
        createRs232PortComboBox();
    }

    private void createRadioButton(final JRadioButton button) {
        button.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent e) {
                button_actionPerformed(e);
            }
        });
    }

    private void createRs232PortComboBox() {
        int i;

        // Items are added in port order, so index i shows "COM" + (i + 1), which matches how OK
        // stores the index in Global.rs232Port.
        for (i = 0; i < 8; i++) {
            rs232PortComboBox.addItem("COM" + (i + 1));
        }
    }

    private void createButtonsPanel() {
        BzBorder bzBorder = new BzBorder();
        bzBorder.setOuterBevelType(BzBorder.BEVEL_RAISED);
        buttonsPanel.setBorder(BorderFactory.createCompoundBorder(bzBorder, new EmptyBorder(8, 8, 8, 8)));
        buttonsPanel.setLayout(new BoxLayout(buttonsPanel, BoxLayout.Y_AXIS));
        buttonsPanel.add(okButton);
        buttonsPanel.add(Box.createVerticalStrut(8));
        buttonsPanel.add(cancelButton);
        // The glue takes the remaining height, keeping the buttons at the top of the column.
        buttonsPanel.add(Box.createGlue());
        createButton(okButton);
        createButton(cancelButton);
    }

    private void createButton(final JButton button) {
        Dimension dimension = button.getMaximumSize();
        // An unbounded maximum width lets BoxLayout stretch each button to the column width, so OK
        // and Cancel get equal widths.
        dimension.width = Integer.MAX_VALUE;
        button.setMaximumSize(dimension);
        button.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent e) {
                button_actionPerformed(e);
            }
        });
    }

    /**
     * Every listener created in this class routes here; the source is compared by identity with
     * each control, and the matching handler is called.
     */
    private void button_actionPerformed(java.awt.event.ActionEvent e) {
        Object source = e.getSource();

        if (source == okButton) {
            okButton_actionPerformed(e);
        }
        if (source == cancelButton) {
            cancelButton_actionPerformed(e);
        }
        if (source == usbRadioButton) {
            usbRadioButton_actionPerformed(e);
        }
        if (source == rs232RadioButton) {
            rs232RadioButton_actionPerformed(e);
        }
    }

    private void okButton_actionPerformed(java.awt.event.ActionEvent e) {
        String s = Global.CONNECTION_INTERFACE_USB;

        if (rs232RadioButton.isSelected()) {
            s = Global.CONNECTION_INTERFACE_RS232;
        }
        Global.connectionInterface = s;
        // The index is stored as it is, 0 for COM1 through 7 for COM8, even when USB is chosen.
        Global.rs232Port = rs232PortComboBox.getSelectedIndex();
        // Global.save() writes both config files, not only the connection settings.
        Global.save();

        // Hiding ends the modal wait of setVisible(true) in the caller; the dialog is not
        // disposed.
        setVisible(false);
    }

    private void cancelButton_actionPerformed(java.awt.event.ActionEvent e) {
        setVisible(false);
    }

    private void usbRadioButton_actionPerformed(java.awt.event.ActionEvent e) {
        // With USB chosen the port controls are disabled, but the selected index is kept and is
        // still saved on OK.
        rs232PortLabel.setEnabled(false);
        rs232PortComboBox.setEnabled(false);
    }

    private void rs232RadioButton_actionPerformed(java.awt.event.ActionEvent e) {
        rs232PortLabel.setEnabled(true);
        rs232PortComboBox.setEnabled(true);
    }

    /**
     * Texts are fetched by numeric resource code; codes 1000 and 1001 are the same ones
     * LanguageDialog uses for its OK and Cancel buttons.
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
