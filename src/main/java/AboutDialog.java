/*
 * Builds a modal, fixed-size dialog with an enlarged centred title, a centred description and an
 * OK button that hides it. The layout is assembled first and the texts are filled in from
 * Global.getResourceText afterwards. Only then is the window packed and centred on the screen,
 * because its size follows the text.
 */
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.HeadlessException;
import java.awt.Toolkit;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

/**
 * Help > About: the program's title and an OK button.
 */
class AboutDialog extends JDialog {

    private JPanel mainPanel = new JPanel();
    private JLabel titleLabel = new JLabel();
    private JLabel descriptionLabel = new JLabel();
    private JPanel buttonsPanel = new JPanel();
    private JButton okButton = new JButton();

    public AboutDialog(Frame frame) throws HeadlessException {
        super(frame);
        setModal(true);
        setResizable(false);
        setContentPane(mainPanel);

        mainPanel.setLayout(new BorderLayout(8, 8));
        mainPanel.setBorder(new EmptyBorder(16, 16, 8, 16));
        titleLabel.setHorizontalAlignment(SwingConstants.CENTER);
        // Scales the current font by 1.5, so a 12-point label font becomes 18 points.
        titleLabel.setFont(titleLabel.getFont().deriveFont(titleLabel.getFont().getSize2D() * 1.5f));
        descriptionLabel.setHorizontalAlignment(SwingConstants.CENTER);
        mainPanel.add(titleLabel, BorderLayout.NORTH);
        mainPanel.add(descriptionLabel, BorderLayout.CENTER);
        mainPanel.add(buttonsPanel, BorderLayout.SOUTH);
        buttonsPanel.setLayout(new FlowLayout(FlowLayout.CENTER));
        buttonsPanel.add(okButton);
        okButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent e) {
                // Hides the dialog rather than disposing of it, so the same instance can be shown
                // again.
                setVisible(false);
            }
        });
        getRootPane().setDefaultButton(okButton);

        setTitle(Global.getResourceText(3010));
        titleLabel.setText(Global.getResourceText(1100));
        descriptionLabel.setText(Global.getResourceText(3011));
        okButton.setText(Global.getResourceText(1000));

        // Must run after the texts are set, since pack sizes the window from the labels.
        pack();
        Dimension dimension = Toolkit.getDefaultToolkit().getScreenSize();
        // Centres on the whole screen, not on the parent frame: a 300x150 dialog on a 1920x1080
        // screen goes to (810, 465).
        setLocation((int)(dimension.getWidth() - getWidth()) / 2, (int)(dimension.getHeight() - getHeight()) / 2);
    }
}
