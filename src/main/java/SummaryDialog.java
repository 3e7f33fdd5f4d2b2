/*
 * Shows a modal, non-resizable dialog with a grid of counters read from Global. The grid has one
 * row each for the ag, os and nk data and one column each for the read, added and matched counts.
 * The constructor builds the panels, sets the captions from Global resource texts through
 * useLanguage, fills the nine value labels, and then packs and centers the window. Every cell is
 * styled by createLabel, and caption cells then get a lowered bevel instead. The single Close
 * button reaches its handler through the listener from createButton, and that handler hides the
 * dialog.
 */
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.HeadlessException;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

/**
 * Modal dialog, so a caller that shows it stays blocked until Close hides it.
 */
class SummaryDialog extends JDialog {
  private JPanel mainPanel = new JPanel();
  private JPanel summaryPanel = new JPanel();
  /**
   * Row captions for the three data sources; the matching ...ReadLabel, ...AddedLabel and
   * ...MatchedLabel fields hold that row's counts.
   */
  private JLabel agLabel = new JLabel();
  private JLabel osLabel = new JLabel();
  private JLabel nkLabel = new JLabel();
  /**
   * Column captions, given their text in useLanguage.
   */
  private JLabel readLabel = new JLabel();
  private JLabel agReadLabel = new JLabel();
  private JLabel osReadLabel = new JLabel();
  private JLabel nkReadLabel = new JLabel();
  private JLabel addedLabel = new JLabel();
  private JLabel agAddedLabel = new JLabel();
  private JLabel osAddedLabel = new JLabel();
  private JLabel nkAddedLabel = new JLabel();
  private JLabel matchedLabel = new JLabel();
  private JLabel agMatchedLabel = new JLabel();
  private JLabel osMatchedLabel = new JLabel();
  private JLabel nkMatchedLabel = new JLabel();
  private JPanel buttonsPanel = new JPanel();
  private JButton closeButton = new JButton();

  public SummaryDialog(Frame frame) throws HeadlessException {
    super(frame);

    // The steps run in order: content and layout first, then captions and counts, then pack, so
    // that the size is known before centering.
    setModal(true);
    setResizable(false);
    setContentPane(mainPanel);
    createMainPanel();
    // Pressing Enter in the dialog triggers Close, because it is the root pane's default button.
    getRootPane().setDefaultButton(closeButton);

    useLanguage();

    // String concatenation turns each Global counter into its label text. The counts are read only
    // here, so later changes to Global do not reach a dialog that is already built.
    agReadLabel.setText(Global.agDataRead+"");
    agAddedLabel.setText(Global.agDataAdded+"");
    agMatchedLabel.setText(Global.agDataMatched+"");
    osReadLabel.setText(Global.osDataRead+"");
    osAddedLabel.setText(Global.osDataAdded+"");
    osMatchedLabel.setText(Global.osDataMatched+"");
    nkReadLabel.setText(Global.nkDataRead+"");
    nkAddedLabel.setText(Global.nkDataAdded+"");
    nkMatchedLabel.setText(Global.nkDataMatched+"");

    // pack must come before centering, because until then the dialog has not been sized from its
    // contents.
    pack();

    // Centers the dialog on the screen. For a 1920x1080 screen and a 400x200 dialog, the origin is
    // (760, 440).
    Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
    setLocation((int)(screenSize.getWidth() - getWidth())/2, (int)(screenSize.getHeight() - getHeight())/2);
  }

  private void createMainPanel() {
    mainPanel.setLayout(new BorderLayout());
    mainPanel.add(summaryPanel, BorderLayout.CENTER);
    mainPanel.add(buttonsPanel, BorderLayout.SOUTH);

    createButtonsPanel();
    createSummaryPanel();
  }

  private void createSummaryPanel() {
    summaryPanel.setBorder(new EmptyBorder(8, 8, 8, 8));
    GridBagLayout layout = new GridBagLayout();
    summaryPanel.setLayout(layout);

    // createLabelConstraints takes the row first. (0, 1) puts readLabel in row 0, column 1, so
    // read, added and matched form the top caption row across columns 1 to 3.
    layout.setConstraints(readLabel, createLabelConstraints(0, 1));
    summaryPanel.add(readLabel);
    layout.setConstraints(addedLabel, createLabelConstraints(0, 2));
    summaryPanel.add(addedLabel);
    layout.setConstraints(matchedLabel, createLabelConstraints(0, 3));
    summaryPanel.add(matchedLabel);

    // (1, 0) puts agLabel in row 1, column 0. Each source takes one row with its three counts in
    // columns 1 to 3, and cell (0,0) stays empty.
    layout.setConstraints(agLabel, createLabelConstraints(1, 0));
    summaryPanel.add(agLabel);
    layout.setConstraints(agReadLabel, createLabelConstraints(1, 1));
    summaryPanel.add(agReadLabel);
    layout.setConstraints(agAddedLabel, createLabelConstraints(1, 2));
    summaryPanel.add(agAddedLabel);
    layout.setConstraints(agMatchedLabel, createLabelConstraints(1, 3));
    summaryPanel.add(agMatchedLabel);

    layout.setConstraints(osLabel, createLabelConstraints(2, 0));
    summaryPanel.add(osLabel);
    layout.setConstraints(osReadLabel, createLabelConstraints(2, 1));
    summaryPanel.add(osReadLabel);
    layout.setConstraints(osAddedLabel, createLabelConstraints(2, 2));
    summaryPanel.add(osAddedLabel);
    layout.setConstraints(osMatchedLabel, createLabelConstraints(2, 3));
    summaryPanel.add(osMatchedLabel);

    layout.setConstraints(nkLabel, createLabelConstraints(3, 0));
    summaryPanel.add(nkLabel);
    layout.setConstraints(nkReadLabel, createLabelConstraints(3, 1));
    summaryPanel.add(nkReadLabel);
    layout.setConstraints(nkAddedLabel, createLabelConstraints(3, 2));
    summaryPanel.add(nkAddedLabel);
    layout.setConstraints(nkMatchedLabel, createLabelConstraints(3, 3));
    summaryPanel.add(nkMatchedLabel);

    // Styling runs after the labels are added. Each call sets the border, alignment, opacity and
    // preferred size on a label that is already placed.
    createVertCaptionLabel(agLabel);
    createVertCaptionLabel(osLabel);
    createVertCaptionLabel(nkLabel);

    createHorzCaptionLabel(readLabel);
    createHorzCaptionLabel(addedLabel);
    createHorzCaptionLabel(matchedLabel);

    createLabel(agReadLabel);
    createLabel(agAddedLabel);
    createLabel(agMatchedLabel);
    createLabel(osReadLabel);
    createLabel(osAddedLabel);
    createLabel(osMatchedLabel);
    createLabel(nkReadLabel);
    createLabel(nkAddedLabel);
    createLabel(nkMatchedLabel);
  }

  /**
   * Builds the constraints for one cell: the first argument becomes gridy (row), the second gridx
   * (column). Weights of 1 with fill BOTH let every cell share extra space evenly, and ipadx and
   * ipady add 8 and 4 pixels of internal padding.
   */
  GridBagConstraints createLabelConstraints(int y, int x) {
    GridBagConstraints constraints = new GridBagConstraints();

    constraints.gridx = x;
    constraints.gridy = y;
    constraints.weightx = 1;
    constraints.weighty = 1;
    constraints.ipadx = 8;
    constraints.ipady = 4;
    constraints.gridwidth = 1;
    constraints.gridheight = 1;
    constraints.fill = GridBagConstraints.BOTH;

    return constraints;
  }

  /**
   * Base style for every cell: raised bevel, centered text, opaque background and an 80x20
   * preferred size, which pack combines with the padding from the constraints.
   */
  private void createLabel(JLabel label) {
    BzBorder border = new BzBorder();
    border.setOuterBevelType(BzBorder.BEVEL_RAISED);
    label.setBorder(border);
    label.setHorizontalAlignment(SwingConstants.CENTER);
    label.setOpaque(true);
    label.setPreferredSize(new Dimension(80, 20));
  }

  /**
   * Applies the base style, then replaces the raised border with a lowered bevel. The alignment,
   * opacity and size set by createLabel stay.
   */
  private void createHorzCaptionLabel(JLabel label) {
    createLabel(label);
    BzBorder border = new BzBorder();
    border.setOuterBevelType(BzBorder.BEVEL_LOWERED);
    label.setBorder(border);
  }

  /**
   * Same styling as createHorzCaptionLabel, applied to the row captions in column 0.
   */
  private void createVertCaptionLabel(JLabel label) {
    createLabel(label);
    BzBorder border = new BzBorder();
    border.setOuterBevelType(BzBorder.BEVEL_LOWERED);
    label.setBorder(border);
  }

  private void createButtonsPanel() {
    BzBorder bzBorder = new BzBorder();
    bzBorder.setOuterBevelType(BzBorder.BEVEL_RAISED);
    EmptyBorder emptyBorder = new EmptyBorder(8, 8, 8, 8);
    // The raised bevel is the outer border and the 8-pixel padding lies inside it, around the
    // button.
    buttonsPanel.setBorder(BorderFactory.createCompoundBorder(bzBorder, emptyBorder));
    buttonsPanel.setLayout(new FlowLayout());
    buttonsPanel.add(closeButton);

    createButton(closeButton);
  }

  /**
   * Shared dispatcher for every listener attached by createButton. It picks the handler by event
   * source, so each new button needs its own branch here.
   */
  private void button_actionPerformed(ActionEvent e) {
    if (e.getSource() == closeButton) {
      closeButton_actionPerformed(e);
    }
  }

  private void closeButton_actionPerformed(ActionEvent e) {
    // Only hides the dialog; nothing here disposes it.
    setVisible(false);
  }

  /**
   * Each call adds one more listener, so calling this twice on the same button would run its
   * action twice per click.
   */
  private void createButton(JButton button) {
    button.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        button_actionPerformed(e);
      }
    });
  }

  /**
   * Sets every caption, the title and the button text from Global's resource table by numeric key.
   * It runs before pack, so the packed size fits these texts.
   */
  private void useLanguage() {
    setTitle(Global.getResourceText(1800));
    closeButton.setText(Global.getResourceText(1002));
    readLabel.setText(Global.getResourceText(1801));
    addedLabel.setText(Global.getResourceText(1802));
    matchedLabel.setText(Global.getResourceText(1803));
    agLabel.setText(Global.getResourceText(1183));
    osLabel.setText(Global.getResourceText(1184));
    nkLabel.setText(Global.getResourceText(1275));
  }
}
