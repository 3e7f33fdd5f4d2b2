/*
 * A Swing panel for browsing and editing the records in Global.query.agList, laid out as a record
 * table on the left, a table of the selected record's steps on the right, a comments editor below,
 * a units selector on top and a record navigator at the bottom. Selecting a row in the record
 * table calls setCurrentItem, which saves the previous record's comments, loads the new record's
 * comments, refreshes the steps table and updates the navigator position. The units combo box
 * writes Global.agUnitsIndex, and both table models then switch to another set of header resource
 * ids. Edits such as typing comments, toggling a step between good and bad, or deleting records
 * are reported through the Changeable set with setOnChange. languageChanged must run before the
 * labels, menu items and combo box have any text or entries.
 */
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.font.FontRenderContext;
import java.awt.geom.Rectangle2D;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;

class AgPanel extends JPanel {

/**
 * The panel itself is the root container, so the layout calls in createMainPanel configure this
 * component directly.
 */
private JPanel mainPanel = this;
private JPanel toolbarPanel = new JPanel();
private JLabel unitsLabel = new JLabel();
private JComboBox unitsComboBox = new JComboBox();
/**
 * The listener is kept in a field so languageChanged can detach it while rebuilding the combo
 * items. Otherwise the selection changes during that rebuild would run
 * unitsComboBox_actionPerformed and overwrite Global.agUnitsIndex before it is restored.
 */
private ActionListener unitsComboBoxListener = new ActionListener() {
  public void actionPerformed(ActionEvent e) {
    unitsComboBox_actionPerformed(e);
  }
};
private JPanel dataPanel = new JPanel();
private JSplitPane tablesCommentsSplitPane = new JSplitPane();
private JPanel commentsPanel = new JPanel();
private JLabel commentsLabel = new JLabel();
private JScrollPane commentsScrollPane = new JScrollPane();
private JTextArea commentsTextArea = new JTextArea();
private JSplitPane tablesSplitPane = new JSplitPane();
private JScrollPane multiTableScrollPane = new JScrollPane();
private JTable multiTable = new JTable();
private MultiTableModel multiTableModel = new MultiTableModel();
private JScrollPane singleTableScrollPane = new JScrollPane();
private JTable singleTable = new JTable();
private SingleTableModel singleTableModel = new SingleTableModel();
private JMenuItem goodSingleTableMenuItem = new JMenuItem();
private JMenuItem badSingleTableMenuItem = new JMenuItem();
private JPanel navigatorPanel = new JPanel();
private BzNavigator navigator = new BzNavigator();
/**
 * The record shown in the steps table and the comments area, or null when no row is selected; both
 * inner table models read it on every call.
 */
private Data.AgItem currentItem = null;
/**
 * Receives change notifications; while it is null, changed() does nothing, and setCurrentItem
 * relies on that to mute notifications while it loads text.
 */
private Changeable onChange = null;

public AgPanel() {
  createMainPanel();
  addComponentListener(new ComponentAdapter() {
    public void componentShown(ComponentEvent e) { mainPanel_componentShown(e); } });
}

/**
 * The proportional divider positions are applied each time the panel is shown, because a split
 * pane needs a real size before a fractional location has any effect: 70% of the height goes to
 * the tables and 80% of the width to the record table.
 */
private void mainPanel_componentShown(ComponentEvent e) {
  tablesCommentsSplitPane.setDividerLocation(0.7);
  tablesSplitPane.setDividerLocation(0.8);
}

/**
 * The three regions are added before they are filled; each create method then builds the contents
 * of its own sub-panel.
 */
private void createMainPanel() {
  mainPanel.setLayout(new BorderLayout());
  mainPanel.add(toolbarPanel, BorderLayout.NORTH);
  mainPanel.add(navigatorPanel, BorderLayout.SOUTH);
  mainPanel.add(dataPanel, BorderLayout.CENTER);
  createToolbarPanel();
  createNavigatorPanel();
  createDataPanel();
}

private void createToolbarPanel() {
  {
    toolbarPanel.setLayout(new BoxLayout(toolbarPanel, BoxLayout.X_AXIS));
    toolbarPanel.add(Box.createHorizontalStrut(4));
    toolbarPanel.add(unitsLabel);
    toolbarPanel.add(Box.createHorizontalStrut(4));
    toolbarPanel.add(unitsComboBox);
    toolbarPanel.add(Box.createHorizontalGlue());
  }
  createUnitsComboBox();
}

private void createUnitsComboBox() {
  {
    // Only the width is fixed at 100 and the height keeps its preferred value; setting the maximum
    // to the same size stops the horizontal BoxLayout from stretching the combo box, and a zero
    // minimum lets it shrink.
    Dimension d = unitsComboBox.getPreferredSize();
    d.width = 100;
    unitsComboBox.setPreferredSize(d);
    unitsComboBox.setMaximumSize(d);
    unitsComboBox.setMinimumSize(new Dimension(0, 0));
    unitsComboBox.setRenderer(new IndexedTextListCellRenderer());
    unitsComboBox.addActionListener(unitsComboBoxListener);
  }
}

public void unitsComboBox_actionPerformed(ActionEvent e) {
  // The index is stored globally because the formatting helpers and both table models read
  // Global.agUnitsIndex; index 0 and index 1 each select their own header set in the models.
  Global.agUnitsIndex = unitsComboBox.getSelectedIndex();
  ((SingleTableModel)singleTable.getModel()).unitsChanged();
  ((MultiTableModel)multiTable.getModel()).unitsChanged();
}

private void createNavigatorPanel() {
  {
    navigatorPanel.setLayout(new BorderLayout());
    navigatorPanel.add(navigator, BorderLayout.WEST);
  }
  createNavigator();
}

private void createNavigator() {
  {
    navigator.setFirstButtonIcon(loadIcon("firstrecord.gif"));
    navigator.setPriorButtonIcon(loadIcon("priorrecord.gif"));
    navigator.setNextButtonIcon(loadIcon("nextrecord.gif"));
    navigator.setLastButtonIcon(loadIcon("lastrecord.gif"));
    navigator.setDeleteButtonIcon(loadIcon("deleterecord.gif"));
    navigator.addFirstButtonActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) { navigatorFirstButton_actionPerformed(e); } });
    navigator.addPriorButtonActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) { navigatorPriorButton_actionPerformed(e); } });
    navigator.addNextButtonActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) { navigatorNextButton_actionPerformed(e); } });
    navigator.addLastButtonActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) { navigatorLastButton_actionPerformed(e); } });
    navigator.addDeleteButtonActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) { navigatorDeleteButton_actionPerformed(e); } });
  }
}

/**
 * Looks the image up on the classpath under /resources/. Any exception during loading is
 * swallowed, so the method returns null and the navigator button is given a null icon.
 */
private Icon loadIcon(String name) {
  ImageIcon icon = null;
  try {
    icon = new ImageIcon(getClass().getResource("/resources/"+name));
  } catch (Exception e) {
  }
  return icon;
}

private void navigatorFirstButton_actionPerformed(ActionEvent e) {
  gotoFirstRecord();
}

private void navigatorPriorButton_actionPerformed(ActionEvent e) {
  // The minimum selection index is -1 when nothing is selected, so idx becomes -2 and nothing
  // changes; with row 0 selected idx becomes -1 and is ignored as well.
  int idx = multiTable.getSelectionModel().getMinSelectionIndex();
  idx--;
  if (idx >= 0)
    multiTable.getSelectionModel().setSelectionInterval(idx, idx);
}

private void navigatorNextButton_actionPerformed(ActionEvent e) {
  // With nothing selected, idx goes from -1 to 0, so Next selects the first row whenever the list
  // is not empty.
  int idx = multiTable.getSelectionModel().getMinSelectionIndex();
  idx++;
  if (idx < Global.query.agList.getCount())
    multiTable.getSelectionModel().setSelectionInterval(idx, idx);
}

private void navigatorLastButton_actionPerformed(ActionEvent e) {
  gotoLastRecord();
}

/**
 * Removes the selected record from both the query list and the full data list, then selects the
 * row that moved into its place. If the last row was removed, the previous row is selected
 * instead. For example, with 3 rows, deleting index 2 leaves 2 rows and selects index 1. Deleting
 * the only row gives idx -1 and clears the current item.
 */
private void navigatorDeleteButton_actionPerformed(ActionEvent e) {
  int idx = multiTable.getSelectionModel().getMinSelectionIndex();
  if (idx < 0)
    return;
  Data.Item item = Global.query.agList.getItem(idx);
  Global.query.agList.remove(idx);
  Global.data.agList.remove(item);
  // The table is refreshed before the new selection is made, so that the row count it uses already
  // reflects the removal.
  dataChanged();
  if (idx >= Global.query.agList.getCount())
    idx--;
  if (idx < 0)
    setCurrentItem(null);
  else
    multiTable.getSelectionModel().setSelectionInterval(idx, idx);
  changed();
}

private void createDataPanel() {
  {
    dataPanel.setLayout(new BorderLayout());
    dataPanel.add(tablesCommentsSplitPane, BorderLayout.CENTER);
  }
  createTablesCommentsSplitPane();
}

private void createTablesCommentsSplitPane() {
  {
    tablesCommentsSplitPane.setOneTouchExpandable(true);
    tablesCommentsSplitPane.setOrientation(JSplitPane.VERTICAL_SPLIT);
    tablesCommentsSplitPane.setTopComponent(tablesSplitPane);
    tablesCommentsSplitPane.setBottomComponent(commentsPanel);
  }
  createCommentsPanel();
  createTablesSplitPane();
}

private void createCommentsPanel() {
  {
    commentsPanel.setLayout(new BorderLayout());
    commentsPanel.add(commentsLabel, BorderLayout.NORTH);
    commentsPanel.add(commentsScrollPane, BorderLayout.CENTER);
  }
  createCommentsScrollPane();
}

private void createCommentsScrollPane() {
  {
    commentsScrollPane.setViewportView(commentsTextArea);
  }
  createCommentsTextArea();
}

private void createCommentsTextArea() {
  {
    commentsTextArea.setLineWrap(false);
    // Every document change is reported, including the setText calls made by setCurrentItem and
    // clear; setCurrentItem mutes this by nulling onChange first.
    commentsTextArea.getDocument().addDocumentListener(new DocumentListener() {
      public void changedUpdate(DocumentEvent e) { changed(); };
      public void removeUpdate(DocumentEvent e) { changed(); };
      public void insertUpdate(DocumentEvent e) { changed(); };
    });
  }
}

private void createTablesSplitPane() {
  {
    tablesSplitPane.setOneTouchExpandable(true);
    tablesSplitPane.setOrientation(JSplitPane.HORIZONTAL_SPLIT);
    tablesSplitPane.setLeftComponent(multiTableScrollPane);
    tablesSplitPane.setRightComponent(singleTableScrollPane);
  }
  createMultiTableScrollPane();
  createSingleTableScrollPane();
}

private void createMultiTableScrollPane() {
  {
    multiTableScrollPane.setViewportView(multiTable);
  }
  createMultiTable();
}

private void createMultiTable() {
  {
    // Horizontal scrolling is used instead of squeezing columns, and single selection keeps the
    // minimum selection index equal to the one selected row that navigation and deletion act on.
    multiTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
    multiTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    multiTable.setModel(multiTableModel);
    multiTable.getTableHeader().setDefaultRenderer(new IndexedTextTableCellRenderer());
    DefaultTableCellRenderer defaultRenderer = null;
    defaultRenderer = new DefaultTableCellRenderer();
    // One shared right-aligned renderer serves the number, measurement and epsilon columns (2, 4,
    // 5, 6 in getValueAt); column 7 gets the geometry renderer. The columns exist here because
    // setModel has already built them from the model.
    defaultRenderer.setHorizontalAlignment(DefaultTableCellRenderer.RIGHT);
    multiTable.getColumnModel().getColumn(2).setCellRenderer(defaultRenderer);
    multiTable.getColumnModel().getColumn(4).setCellRenderer(defaultRenderer);
    multiTable.getColumnModel().getColumn(5).setCellRenderer(defaultRenderer);
    multiTable.getColumnModel().getColumn(6).setCellRenderer(defaultRenderer);
    GeometryTableCellRenderer geometryRenderer = new GeometryTableCellRenderer();
    multiTable.getColumnModel().getColumn(7).setCellRenderer(geometryRenderer);
    multiTable.getColumnModel().getColumn(0).setPreferredWidth(60);
    multiTable.getColumnModel().getColumn(1).setPreferredWidth(60);
    multiTable.getColumnModel().getColumn(2).setPreferredWidth(60);
    multiTable.getColumnModel().getColumn(3).setPreferredWidth(100);
    multiTable.getColumnModel().getColumn(4).setPreferredWidth(60);
    multiTable.getColumnModel().getColumn(5).setPreferredWidth(60);
    multiTable.getColumnModel().getColumn(6).setPreferredWidth(80);
    multiTable.getColumnModel().getColumn(7).setPreferredWidth(120);
    multiTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
      public void valueChanged(ListSelectionEvent e) { multiTableSelectionModel_valueChanged(e); } });
    multiTable.addKeyListener(new KeyAdapter() {
      public void keyPressed(KeyEvent e) { multiTable_keyPressed(e); } });
  }
}

private void multiTableSelectionModel_valueChanged(ListSelectionEvent e) {
  // Intermediate events fired during a mouse drag are ignored, so the record is loaded only once
  // per selection change.
  if (e.getValueIsAdjusting())
    return;
  int idx = ((ListSelectionModel)e.getSource()).getMinSelectionIndex();
  Data.AgItem item = null;
  // An index outside the list, including -1 for an empty selection, yields a null item, which
  // clears the steps table and the comments.
  if ((idx >= 0) && (idx < Global.query.agList.getCount()))
    item = (Data.AgItem)Global.query.agList.getItem(idx);
  setCurrentItem(item);
}

private void multiTable_keyPressed(KeyEvent e) {
  // The Delete key behaves like the navigator's delete button; that handler does not read its
  // event argument, so null is passed.
  if (e.getKeyCode() == KeyEvent.VK_DELETE)
    navigatorDeleteButton_actionPerformed(null);
}

private void createSingleTableScrollPane() {
  {
    singleTableScrollPane.setViewportView(singleTable);
  }
  createSingleTable();
}

private void createSingleTable() {
  {
    singleTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
    singleTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    singleTable.setModel(singleTableModel);
    singleTable.getTableHeader().setDefaultRenderer(new IndexedTextTableCellRenderer());
    DefaultTableCellRenderer textRenderer = null;
    // Columns 0 and 1 share a right-aligned XiTableCellRenderer, which receives XiValue objects
    // carrying a strikeout flag for bad steps; column 2 gets a chart renderer that is fed a
    // percentage value.
    textRenderer = new XiTableCellRenderer();
    textRenderer.setHorizontalAlignment(DefaultTableCellRenderer.RIGHT);
    singleTable.getColumnModel().getColumn(0).setCellRenderer(textRenderer);
    singleTable.getColumnModel().getColumn(1).setCellRenderer(textRenderer);
    XiTableChartCellRenderer chartRenderer = new XiTableChartCellRenderer();
    singleTable.getColumnModel().getColumn(2).setCellRenderer(chartRenderer);
    singleTable.getColumnModel().getColumn(0).setPreferredWidth(60);
    singleTable.getColumnModel().getColumn(1).setPreferredWidth(60);
    singleTable.getColumnModel().getColumn(2).setPreferredWidth(60);
  }
  createSingleTablePopupMenu();
}

private void createSingleTablePopupMenu() {
  {
    // Both press and release are checked because platforms differ on which mouse event reports
    // isPopupTrigger.
    singleTable.addMouseListener(new MouseAdapter() {
      public void mousePressed(MouseEvent e) { showMenu(e); }
      public void mouseReleased(MouseEvent e) { showMenu(e); }
      private void showMenu(MouseEvent e) {
        if (e.isPopupTrigger()) {
          // The menu acts on the table's selected row, not on the row under the pointer. It offers
          // exactly one item: the bad item for a good step and the good item for a bad step.
          if ((currentItem != null) && (currentItem.steps != null)) {
            int row = singleTable.getSelectedRow();
            if ((row >= 0) && (row < currentItem.steps.length)) {
              JPopupMenu popupMenu = new JPopupMenu();
              if (currentItem.steps[row].good)
                popupMenu.add(badSingleTableMenuItem);
              else
                popupMenu.add(goodSingleTableMenuItem);
              popupMenu.show(e.getComponent(), e.getX(), e.getY());
            }}}}});
  }
  createSingleTablePopupMenuItem(goodSingleTableMenuItem);
  createSingleTablePopupMenuItem(badSingleTableMenuItem);
}

private void createSingleTablePopupMenuItem(JMenuItem item) {
  item.addActionListener(new ActionListener() {
    public void actionPerformed(ActionEvent e) { menuItem_actionPerformed(e); } });
}

/**
 * Both menu items share this listener and are told apart by their source. Either one ends in
 * toggleGoodBad, because the offered item is always the opposite of the step's current state.
 */
private void menuItem_actionPerformed(ActionEvent e) {
  Object o = e.getSource();
  if (o == goodSingleTableMenuItem)
    goodSingleTableMenuItem_actionPerformed(e);
  if (o == badSingleTableMenuItem)
    badSingleTableMenuItem_actionPerformed(e);
}

private void goodSingleTableMenuItem_actionPerformed(ActionEvent e) {
  toggleGoodBad();
}

private void badSingleTableMenuItem_actionPerformed(ActionEvent e) {
  toggleGoodBad();
}

/**
 * Flips the good flag of the selected step, then recomputes the item's measureR as the mean over
 * good steps. It also recomputes epsilon as the largest deviation from that mean, in percent of
 * the mean. For example, good steps 10 and 12 give mean 11, a largest deviation of 1 and epsilon
 * 100*1/11 ≈ 9.09. With no good steps, measureR and epsilon become null. With a single good
 * step, epsilon stays null. A mean of 0 gives epsilon 0 rather than a division by zero.
 */
private void toggleGoodBad() {
  if ((currentItem != null) && (currentItem.steps != null)) {
    int row = singleTable.getSelectedRow();
    if ((row >= 0) && (row < currentItem.steps.length)) {
      currentItem.steps[row].good = !currentItem.steps[row].good;
      // recompute mean and relative max deviation over the good steps
      int n = 0;
      float sum = 0;
      for (int j=0; j<currentItem.steps.length; j++) {
        Data.AgStep step = currentItem.steps[j];
        if (step.good) {
          n++;
          sum += step.measureR;
        }}
      if (n == 0) {
        currentItem.measureR = null;
        currentItem.epsilon = null;
      } else {
        currentItem.measureR = new Float(sum/n);
        float epsilon = 0.0f;
        float measureR = currentItem.measureR.floatValue();
        for (int j=0; j<currentItem.steps.length; j++) {
          if (currentItem.steps[j].good) {
            float deviation = Math.abs(currentItem.steps[j].measureR-measureR);
            if (deviation > epsilon)
              epsilon = deviation;
          }}
        currentItem.epsilon = null;
        if (n > 1) {
          if (measureR == 0)
            currentItem.epsilon = new Float(0f);
          else
            currentItem.epsilon = new Float(100*epsilon/measureR);
        }}
      // Both tables are repainted because the steps table shows the strikeout state and the record
      // table shows the recomputed measureR and epsilon columns.
      singleTable.repaint();
      multiTable.repaint();
      changed();
    }}}

public void languageChanged() {
  // All visible text comes from numbered resource strings, so this method must run once before the
  // panel is shown and again after each language switch.
  commentsLabel.setText(Global.getResourceText(1232));
  unitsLabel.setText(Global.getResourceText(1185));
  unitsComboBox.removeActionListener(unitsComboBoxListener);
  unitsComboBox.removeAllItems();
  unitsComboBox.addItem(Global.getResourceText(1186));
  unitsComboBox.addItem(Global.getResourceText(1187));
  // The saved global units index is restored after the rebuild, before the listener is attached
  // again, so restoring it does not fire a units change.
  unitsComboBox.setSelectedIndex(Global.agUnitsIndex);
  unitsComboBox.addActionListener(unitsComboBoxListener);
  badSingleTableMenuItem.setText(Global.getResourceText(1271));
  goodSingleTableMenuItem.setText(Global.getResourceText(1272));
  // The models swap their header resource sets, and the full-table events that follow make both
  // tables reread their rows in the new language.
  singleTableModel.unitsChanged();
  multiTableModel.unitsChanged();
  TableModelEvent event = null;
  event = new TableModelEvent(multiTableModel);
  multiTable.tableChanged(event);
  event = new TableModelEvent(singleTableModel);
  singleTable.tableChanged(event);
}

public void setOnChange(Changeable r) {
  onChange = r;
}

public void clear() {
  commentsTextArea.setText("");
}

/**
 * The outgoing record's comments are written back before the switch, since the text area is the
 * only place edits live until then. onChange is nulled while the new text is loaded so that
 * loading is not reported as an edit. Placing the caret at 0 shows the start of the comments. The
 * navigator then gets the selected index and the list size, or 0 and 0 when no record is current.
 */
public void setCurrentItem(Data.Item item) {
  Changeable tmpChangeable = onChange;
  onChange = null;
  if (currentItem != null)
    currentItem.comments = commentsTextArea.getText();
  currentItem = (Data.AgItem)item;
  commentsTextArea.setText(currentItem == null ? "" : currentItem.comments);
  commentsTextArea.setCaretPosition(0);
  onChange = tmpChangeable;
  TableModelEvent event = new TableModelEvent(singleTableModel);
  singleTable.tableChanged(event);
  if (currentItem == null)
    navigator.applyPosition(0, 0);
  else {
    int idx = multiTable.getSelectionModel().getMinSelectionIndex();
    navigator.applyPosition(idx, Global.query.agList.getCount());
  }}

/**
 * Comments are otherwise copied into the record only when another record is selected, so this must
 * be called before the data is saved.
 */
public void commitData() {
  if (currentItem != null)
    currentItem.comments = commentsTextArea.getText();
}

public void gotoFirstRecord() {
  // This checks the table's row count, while gotoLastRecord reads the query list directly; both
  // are the same whenever Global.query is set, because the model takes its row count from that
  // list.
  if (multiTable.getRowCount() > 0)
    multiTable.getSelectionModel().setSelectionInterval(0, 0);
}

public void gotoLastRecord() {
  int idx = Global.query.agList.getCount()-1;
  if (idx >= 0)
    multiTable.getSelectionModel().setSelectionInterval(idx, idx);
}

/**
 * A TableModelEvent with only a source marks the whole table as changed, so the row count and
 * every cell are read again.
 */
public void dataChanged() {
  TableModelEvent event = null;
  event = new TableModelEvent(multiTableModel);
  multiTable.tableChanged(event);
}

private void changed() {
  if (onChange != null)
    onChange.changed();
}

/**
 * Removes every record of the query list from the full data list, then empties the query. Both
 * lists are walked from the end with a single backward cursor into the data list, so query records
 * are found only if they appear in the data list in the same relative order. For example, data
 * A,B,C,D with query B,D removes D at index 3, then scans C before removing B at index 1, leaving
 * A,C. If nothing was removed, the method returns without refreshing or notifying.
 */
public void delete() {
  commentsTextArea.setText("");
  boolean changed = false;
  int n = Global.data.agList.getCount() - 1;
  for (int i=Global.query.agList.getCount()-1; i>=0; i--) {
    Data.Item item = Global.query.agList.getItem(i);
    while (n >= 0) {
      if (Global.data.agList.getItem(n) == item) {
        Global.data.agList.remove(n--);
        changed = true;
        break;
      }
      n--;
    }}
  if (!changed)
    return;
  Global.query.agList.clear();
  TableModelEvent event = new TableModelEvent(multiTableModel);
  multiTable.tableChanged(event);
  changed();
}

/**
 * Draws the geometry column itself: it fills the background, then draws a small outline symbol
 * followed by the formatted text, both centered horizontally together. Values that are null, or
 * have a shape other than rectangle or circle, get only the background.
 */
private static class GeometryTableCellRenderer extends DefaultTableCellRenderer {

  private AgGeometry value = null;

  protected void setValue(Object value) {
    super.setValue(value);
    // paintComponent never calls super, so the text that super.setValue places on the label is
    // never painted; the stored value is what gets drawn.
    this.value = (AgGeometry)value;
  }

  public void paintComponent(Graphics g) {
    Graphics2D g2 = (Graphics2D)g;
    Color oldColor = g2.getColor();
    g2.setColor(getBackground());
    g2.fillRect(0, 0, getWidth(), getHeight());
    if (value != null) {
      String str = Global.agGeometryToStr(value);
      FontRenderContext frc = g2.getFontRenderContext();
      Rectangle2D bounds = g2.getFont().getStringBounds(str, frc);
      g2.setColor(getForeground());
      if (value.shape == Data.GEOMETRY_RECTANGLE) {
        // The rectangle needs a 16-pixel symbol plus an 8-pixel gap, so the text and the extra 24
        // pixels are centered together. bounds.getY() is the negative ascent, so the expression
        // yields the text baseline. For example, with height 16, text height 14 and y -11, the
        // baseline is 8-7+11=12 and the rectangle spans rows 4 to 12.
        int x = (int)(getWidth()-bounds.getWidth()-24)/2;
        g2.drawRect(x, (int)(getHeight()/2-bounds.getHeight()/2-bounds.getY())-8, 16, 8);
        g2.drawString(str, x+24, (int)(getHeight()/2-bounds.getHeight()/2-bounds.getY())+1);
      } else if (value.shape == Data.GEOMETRY_CIRCLE) {
        // The circle case uses an 8-pixel symbol plus an 8-pixel gap, so 16 pixels are added to
        // the centered width and the text starts at x+16.
        int x = (int)(getWidth()-bounds.getWidth()-16)/2;
        g2.drawOval(x, (int)(getHeight()/2-bounds.getHeight()/2-bounds.getY())-8, 8, 8);
        g2.drawString(str, x+16, (int)(getHeight()/2-bounds.getHeight()/2-bounds.getY())+1);
      }}
    g2.setColor(oldColor);
  }
}

/**
 * Rows are the steps of currentItem, and there are none while no record, or a record without
 * steps, is current. Each cell is an XiValue marked struck out when its step is not good, and the
 * header labels come from one of two resource sets chosen by the units index.
 */
private class SingleTableModel extends AbstractTableModel {

  private int columnIndexes0[] = new int[] {
    1190, 1191, 1269 };
  private int columnIndexes1[] = new int[] {
    1206, 1207, 1269 };

  private int columnIndexes[] = columnIndexes0;

  public String getColumnName(int columnIndex) {
    return Global.getResourceText(columnIndexes[columnIndex]);
  }

  public int getColumnCount() {
    return columnIndexes.length;
  }

  public int getRowCount() {
    if (currentItem == null)
      return 0;
    if (currentItem.steps == null)
      return 0;
    return currentItem.steps.length;
  }

  public Object getValueAt(int rowIndex, int columnIndex) {
    if (currentItem == null)
      return "";
    if (currentItem.steps == null)
      return "";
    if (currentItem.steps.length <= rowIndex)
      return "";
    switch (columnIndex) {
      case 0 : {
        XiValue xiValue = new XiValue();
        // measureF is boxed because fToStr is called with a Float here, as it is with the record's
        // own measureF in the record table.
        xiValue.valueString = Global.fToStr(new Float(currentItem.steps[rowIndex].measureF), Global.agUnitsIndex);
        xiValue.strikeout = !currentItem.steps[rowIndex].good;
        return xiValue;
      }
      case 1 : {
        XiValue xiValue = new XiValue();
        xiValue.valueString = Global.rToStr(currentItem.steps[rowIndex].measureR, Global.agUnitsIndex);
        xiValue.strikeout = !currentItem.steps[rowIndex].good;
        return xiValue;
      }
      case 2 : {
        XiValue xiValue = new XiValue();
        // The chart value is a percentage of the largest measureR over all steps, bad ones
        // included. For example, steps 5 and 10 give 50 and 100. A maximum of 0 or below gives 0
        // and avoids dividing by it.
        float maxMeasureR = 0;
        for (int j=0; j<currentItem.steps.length; j++)
          if (maxMeasureR < currentItem.steps[j].measureR)
            maxMeasureR= currentItem.steps[j].measureR;
        if (maxMeasureR > 0)
          xiValue.valueFloat = 100*currentItem.steps[rowIndex].measureR/maxMeasureR;
        else
          xiValue.valueFloat = 0;
        xiValue.strikeout = !currentItem.steps[rowIndex].good;
        return xiValue;
      }}
    return "";
  }

  /**
   * Only units indexes 0 and 1 switch the set; any other value keeps the current one.
   */
  public void unitsChanged() {
    if (Global.agUnitsIndex == 0)
      columnIndexes = columnIndexes0;
    if (Global.agUnitsIndex == 1)
      columnIndexes = columnIndexes1;
    headerChanged();
  }

  /**
   * Existing column objects keep their old header values, so each header is set again through its
   * model index. The repaint call is the enclosing panel's, since a table model cannot paint.
   */
  public void headerChanged() {
    for (int i=getColumnCount()-1; i>=0; i--) {
      int j = singleTable.getColumnModel().getColumn(i).getModelIndex();
      singleTable.getColumnModel().getColumn(i).setHeaderValue(
        singleTableModel.getColumnName(j));
    }
    repaint();
  }}

/**
 * Rows are the records of Global.query.agList, with zero rows while no query exists. Only columns
 * 4 and 5 change their headers with the units, and getValueAt formats them with the current units
 * index.
 */
private class MultiTableModel extends AbstractTableModel {

  private int columnIndexes0[] = new int[] {
    1179, 1180, 1181, 1188, 1190, 1191, 1208, 1189 };
  private int columnIndexes1[] = new int[] {
    1179, 1180, 1181, 1188, 1206, 1207, 1208, 1189 };

  private int columnIndexes[] = columnIndexes0;

  public String getColumnName(int columnIndex) {
    return Global.getResourceText(columnIndexes[columnIndex]);
  }

  public int getColumnCount() {
    return columnIndexes.length;
  }

  public int getRowCount() {
    if (Global.query == null)
      return 0;
    return Global.query.agList.getCount();
  }

  public Object getValueAt(int rowIndex, int columnIndex) {
    if (Global.query == null)
      return "";
    if (Global.query.agList.getCount() <= rowIndex)
      return "";
    Data.AgItem item = (Data.AgItem)Global.query.agList.getItem(rowIndex);
    switch (columnIndex) {
      case 0 : return Global.dateToStr(item.date);
      case 1 : return Global.timeToStr(item.date);
      case 2 : return Integer.toString(item.number);
      case 3 : return Global.agObjToStr(item);
      // measureF is shown only for records without steps; records with steps show their values
      // through columns 5 and 6, which stay blank while measureR or epsilon is null.
      case 4 : return item.steps == null ? Global.fToStr(item.measureF, Global.agUnitsIndex) : "";
      case 5 : return item.measureR != null ? Global.rToStr(item.measureR.floatValue(), Global.agUnitsIndex) : "";
      case 6 : return item.epsilon != null ? Global.epsilonToStr(item.epsilon) : "";
      case 7 : {
        // A new geometry object is built on every call from the record's separate geometry fields,
        // for GeometryTableCellRenderer to draw.
        AgGeometry value = new AgGeometry();
        value.shape = item.geometry;
        value.rectangleH = item.geometryRectangleH;
        value.rectangleW = item.geometryRectangleW;
        value.circleD = item.geometryCircleD;
        return value;
      }}
    return "";
  }

  /**
   * This works the same as the steps model's unitsChanged, but updates the record table's headers.
   */
  public void unitsChanged() {
    if (Global.agUnitsIndex == 0)
      columnIndexes = columnIndexes0;
    if (Global.agUnitsIndex == 1)
      columnIndexes = columnIndexes1;
    headerChanged();
  }

  public void headerChanged() {
    for (int i=getColumnCount()-1; i>=0; i--) {
      int j = multiTable.getColumnModel().getColumn(i).getModelIndex();
      multiTable.getColumnModel().getColumn(i).setHeaderValue(
        multiTableModel.getColumnName(j));
    }
    repaint();
  }}
}
