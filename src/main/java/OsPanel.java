/*
 * Builds a Swing panel that lists the records of Global.query.osList in a multi-row table. For the
 * selected record it shows the per-step measurements in a second table and the record's comments
 * in a text area. Selecting a row calls setCurrentItem, which writes the edited comments back to
 * the previous record, loads the new one, refreshes the step table and updates the navigator's
 * position. Navigator buttons and the Delete key move or remove that selection. Removing a record
 * takes it out of both the query list and Global.data.osList. Marking a step good or bad
 * recomputes the record's measureR and epsilon, and every user edit is reported through onChange.
 * Labels, menu texts and combo entries stay empty until languageChanged runs.
 */
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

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
import javax.swing.table.JTableHeader;

class OsPanel extends JPanel {
    /**
     * Alias for this panel, so the layout code can read as if it built a separate main panel.
     */
    private JPanel mainPanel = this;
    private JPanel toolbarPanel = new JPanel();
    private JLabel unitsLabel = new JLabel();
    private JComboBox unitsComboBox = new JComboBox();
    /**
     * Kept in a field so languageChanged can detach and reattach this exact listener while it
     * refills the combo box.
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
     * Record whose steps fill the single table and whose comments fill the text area; null means
     * no selection, and then both views are empty.
     */
    private Data.OsItem currentItem = null;
    /**
     * Change callback; setCurrentItem sets it to null for a while so that loading text into the
     * comments area is not reported as a user edit.
     */
    private Changeable onChange = null;

    public OsPanel() {
        createMainPanel();

        // The split-pane dividers are placed only when the panel is first shown.
        addComponentListener(new ComponentAdapter() {
            public void componentShown(ComponentEvent e) {
                mainPanel_componentShown(e);
            }
        });
    }

    private void mainPanel_componentShown(ComponentEvent e) {
        // A proportional divider location has effect only once the split pane has a real size, so
        // it is set here and not during construction.
        tablesCommentsSplitPane.setDividerLocation(0.7);
        tablesSplitPane.setDividerLocation(0.8);
    }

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
        toolbarPanel.setLayout(new BoxLayout(toolbarPanel,BoxLayout.X_AXIS));

        toolbarPanel.add(Box.createHorizontalStrut(4));
        toolbarPanel.add(unitsLabel);
        toolbarPanel.add(Box.createHorizontalStrut(4));
        toolbarPanel.add(unitsComboBox);
        toolbarPanel.add(Box.createHorizontalGlue());

        createUnitsComboBox();
    }

    private void createUnitsComboBox() {
        Dimension d;
        d = unitsComboBox.getPreferredSize();
        // Preferred and maximum width are both 100, so the X_AXIS BoxLayout cannot stretch the
        // combo box across the toolbar; the zero minimum lets it shrink when space is short.
        d.width = 100;
        unitsComboBox.setPreferredSize(d);
        unitsComboBox.setMaximumSize(d);
        unitsComboBox.setMinimumSize(new Dimension(0,0));
        unitsComboBox.setRenderer(new IndexedTextListCellRenderer());
        unitsComboBox.addActionListener(unitsComboBoxListener);
    }

    public void unitsComboBox_actionPerformed(ActionEvent e) {
        // The units choice is stored globally, so the models and the Global formatting calls that
        // receive this index pick up the new units. Both models then swap their header text sets.
        Global.osUnitsIndex = unitsComboBox.getSelectedIndex();
        ((SingleTableModel)singleTable.getModel()).unitsChanged();
        ((MultiTableModel)multiTable.getModel()).unitsChanged();
    }

    private void createNavigatorPanel() {
        navigatorPanel.setLayout(new BorderLayout());

        navigatorPanel.add(navigator, BorderLayout.WEST);

        createNavigator();
    }

    private void createNavigator() {

        navigator.setFirstButtonIcon(loadIcon("firstrecord.gif"));
        navigator.setPriorButtonIcon(loadIcon("priorrecord.gif"));
        navigator.setNextButtonIcon(loadIcon("nextrecord.gif"));
        navigator.setLastButtonIcon(loadIcon("lastrecord.gif"));
        navigator.setDeleteButtonIcon(loadIcon("deleterecord.gif"));

        navigator.addFirstButtonActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                navigatorFirstButton_actionPerformed(e);
            }
        });
        navigator.addPriorButtonActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                navigatorPriorButton_actionPerformed(e);
            }
        });
        navigator.addNextButtonActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                navigatorNextButton_actionPerformed(e);
            }
        });
        navigator.addLastButtonActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                navigatorLastButton_actionPerformed(e);
            }
        });
        navigator.addDeleteButtonActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                navigatorDeleteButton_actionPerformed(e);
            }
        });
    }

    private Icon loadIcon(String name) {
        ImageIcon image = null;
        try {
            // The icon is loaded from the classpath under /resources/. Any exception while loading
            // is swallowed, and the navigator button then gets a null icon.
            image = new ImageIcon(getClass().getResource("/resources/" + name));
        } catch (Exception ex) {}
        return image;
    }

    private void navigatorFirstButton_actionPerformed(ActionEvent e) {
        gotoFirstRecord();
    }

    private void navigatorPriorButton_actionPerformed(ActionEvent e) {
        // getMinSelectionIndex is -1 when nothing is selected; the i > 0 guard makes Prior do
        // nothing both then and on the first row.
        int i = multiTable.getSelectionModel().getMinSelectionIndex();
        int prior = i - 1;
        if (i > 0) {
            multiTable.getSelectionModel().setSelectionInterval(prior,prior);
        }
    }

    private void navigatorNextButton_actionPerformed(ActionEvent e) {
        int i = multiTable.getSelectionModel().getMinSelectionIndex();
        // With no selection i is -1, so next is 0 and Next selects the first row; on the last row
        // next equals the count and nothing happens.
        int next = i + 1;
        if (next < Global.query.osList.getCount()) {
            multiTable.getSelectionModel().setSelectionInterval(next,next);
        }
    }

    private void navigatorLastButton_actionPerformed(ActionEvent e) {
        gotoLastRecord();
    }

    private void navigatorDeleteButton_actionPerformed(ActionEvent e) {
        // Without a selected row there is nothing to delete.
        int i = multiTable.getSelectionModel().getMinSelectionIndex();
        if (i < 0) {
            return;
        }
        // The item is fetched before removal so the same object can then be removed from the full
        // data list, not only from the query view.
        Data.Item item = Global.query.osList.getItem(i);
        Global.query.osList.remove(i);
        Global.data.osList.remove(item);

        // Refreshes the multi table so its row count matches the shortened query list before a row
        // is selected again.
        dataChanged();

        // Deleting the last row leaves i one past the end, so the row above is selected. For
        // example, with 3 rows, deleting index 2 leaves a count of 2, and i moves from 2 to 1.
        if (i == Global.query.osList.getCount()) {
            i = i - 1;
        }
        // Only happens when the list became empty (i was 0 and is now -1); the single table,
        // comments and navigator are then cleared directly.
        if (i < 0) {
            setCurrentItem(null);
        } else {
            multiTable.getSelectionModel().setSelectionInterval(i,i);
        }
        changed();
    }

    private void createDataPanel() {
        dataPanel.setLayout(new BorderLayout());

        dataPanel.add(tablesCommentsSplitPane, BorderLayout.CENTER);

        createTablesCommentsSplitPane();
    }

    private void createTablesCommentsSplitPane() {
        tablesCommentsSplitPane.setOneTouchExpandable(true);
        tablesCommentsSplitPane.setOrientation(JSplitPane.VERTICAL_SPLIT);
        tablesCommentsSplitPane.setTopComponent(tablesSplitPane);
        tablesCommentsSplitPane.setBottomComponent(commentsPanel);

        createCommentsPanel();
        createTablesSplitPane();
    }

    private void createCommentsPanel() {
        commentsPanel.setLayout(new BorderLayout());

        commentsPanel.add(commentsLabel, BorderLayout.NORTH);
        commentsPanel.add(commentsScrollPane, BorderLayout.CENTER);

        createCommentsScrollPane();
    }

    private void createCommentsScrollPane() {
        commentsScrollPane.setViewportView(commentsTextArea);

        createCommentsTextArea();
    }

    private void createCommentsTextArea() {
        commentsTextArea.setLineWrap(false);
        // Each kind of document edit reports a change. setCurrentItem relies on onChange being
        // null while it replaces the text programmatically.
        commentsTextArea.getDocument().addDocumentListener(new DocumentListener() {
            public void changedUpdate(DocumentEvent e) {
                changed();
            }
            public void removeUpdate(DocumentEvent e) {
                changed();
            }
            public void insertUpdate(DocumentEvent e) {
                changed();
            }
        });
    }

    private void createTablesSplitPane() {
        tablesSplitPane.setOneTouchExpandable(true);
        tablesSplitPane.setOrientation(JSplitPane.HORIZONTAL_SPLIT);
        tablesSplitPane.setLeftComponent(multiTableScrollPane);
        tablesSplitPane.setRightComponent(singleTableScrollPane);

        createMultiTableScrollPane();
        createSingleTableScrollPane();
    }

    private void createMultiTableScrollPane() {
        multiTableScrollPane.setViewportView(multiTable);

        createMultiTable();
    }

    private void createMultiTable() {

        // Columns keep their preferred widths and the scroll pane scrolls horizontally, instead of
        // the columns being squeezed into the view width.
        multiTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        multiTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // The model must be set before the column renderers and widths below. Setting it rebuilds
        // the column model from the model's columns, so the getColumn calls depend on it.
        multiTable.setModel(multiTableModel);

        JTableHeader th;
        th = multiTable.getTableHeader();
        // The header renderer is replaced with IndexedTextTableCellRenderer for all columns.
        IndexedTextTableCellRenderer headerRenderer = new IndexedTextTableCellRenderer();
        th.setDefaultRenderer(headerRenderer);

        DefaultTableCellRenderer dtcr;
        dtcr = new DefaultTableCellRenderer();
        dtcr.setHorizontalAlignment(DefaultTableCellRenderer.RIGHT);
        // Right alignment for columns 2 and 4 through 8 and, below, centering for 9, 11 and 12
        // refer to model positions in MultiTableModel.getValueAt; changing its column order needs
        // these indices changed too.
        multiTable.getColumnModel().getColumn(2).setCellRenderer(dtcr);
        multiTable.getColumnModel().getColumn(4).setCellRenderer(dtcr);
        multiTable.getColumnModel().getColumn(5).setCellRenderer(dtcr);
        multiTable.getColumnModel().getColumn(6).setCellRenderer(dtcr);
        multiTable.getColumnModel().getColumn(7).setCellRenderer(dtcr);
        multiTable.getColumnModel().getColumn(8).setCellRenderer(dtcr);
        dtcr = new DefaultTableCellRenderer();
        dtcr.setHorizontalAlignment(DefaultTableCellRenderer.CENTER);
        multiTable.getColumnModel().getColumn(9).setCellRenderer(dtcr);
        multiTable.getColumnModel().getColumn(11).setCellRenderer(dtcr);
        multiTable.getColumnModel().getColumn(12).setCellRenderer(dtcr);

        // One width per column: 13 entries, matching the 13 header ids in MultiTableModel. A
        // shorter array leaves the trailing columns at their default width, and a longer one would
        // ask for a column that does not exist.
        int[] widths = {60,60,60,100,60,60,60,80,140,80,140,120,140};
        for (int i = 0; i < widths.length; i++) {
            multiTable.getColumnModel().getColumn(i).setPreferredWidth(widths[i]);
        }

        multiTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                multiTableSelectionModel_valueChanged(e);
            }
        });

        multiTable.addKeyListener(new KeyAdapter() {
            public void keyPressed(KeyEvent e) {
                multiTable_keyPressed(e);
            }
        });
    }

    private void multiTableSelectionModel_valueChanged(ListSelectionEvent e) {
        // Intermediate events during a drag are skipped, so the record is loaded only once per
        // final selection.
        if (e.getValueIsAdjusting()) {
            return;
        }
        Data.OsItem item = null;
        int i = ((ListSelectionModel)e.getSource()).getMinSelectionIndex();
        // An index that is out of range, or -1 for no selection, gives a null item, which clears
        // the detail views.
        if (i >= 0 && i < Global.query.osList.getCount()) {
            item = (Data.OsItem)Global.query.osList.getItem(i);
        }
        setCurrentItem(item);
    }

    private void multiTable_keyPressed(KeyEvent e) {
        // The Delete key acts like the navigator's delete button.
        if (e.getKeyCode() == KeyEvent.VK_DELETE) {
            // The handler ignores its event argument, so passing null is enough.
            navigatorDeleteButton_actionPerformed(null);
        }
    }

    private void createSingleTableScrollPane() {
        singleTableScrollPane.setViewportView(singleTable);

        createSingleTable();
    }

    private void createSingleTable() {

        singleTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        singleTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        singleTable.setModel(singleTableModel);

        JTableHeader th;
        th = singleTable.getTableHeader();
        IndexedTextTableCellRenderer headerRenderer = new IndexedTextTableCellRenderer();
        th.setDefaultRenderer(headerRenderer);

        DefaultTableCellRenderer dtcr;
        // Value columns use XiTableCellRenderer, which receives the XiValue objects built in
        // SingleTableModel.getValueAt; column 2 gets the chart renderer instead.
        dtcr = new XiTableCellRenderer();
        dtcr.setHorizontalAlignment(DefaultTableCellRenderer.RIGHT);
        singleTable.getColumnModel().getColumn(0).setCellRenderer(dtcr);
        singleTable.getColumnModel().getColumn(1).setCellRenderer(dtcr);
        singleTable.getColumnModel().getColumn(3).setCellRenderer(dtcr);
        singleTable.getColumnModel().getColumn(4).setCellRenderer(dtcr);
        XiTableChartCellRenderer chartRenderer = new XiTableChartCellRenderer();
        singleTable.getColumnModel().getColumn(2).setCellRenderer(chartRenderer);

        // Five widths for the five step columns defined by SingleTableModel.
        int[] widths = {60,60,60,60,80};
        for (int i = 0; i < widths.length; i++) {
            singleTable.getColumnModel().getColumn(i).setPreferredWidth(widths[i]);
        }

        createSingleTablePopupMenu();
    }

    private void createSingleTablePopupMenu() {
        singleTable.addMouseListener(new MouseAdapter() {
            // isPopupTrigger is checked on both press and release because platforms differ in
            // which of the two events carries the trigger.
            public void mousePressed(MouseEvent e) {
                showPopupMenu(e);
            }
            public void mouseReleased(MouseEvent e) {
                showPopupMenu(e);
            }
            private void showPopupMenu(MouseEvent e) {
                if (e.isPopupTrigger()) {
                    // The menu is shown only for a selected row that exists in the current item's
                    // steps.
                    if (currentItem == null) { return; }
                    if (currentItem.steps == null) { return; }
                    int i = singleTable.getSelectedRow();
                    if (i < 0 || i >= currentItem.steps.length) { return; }
                    JPopupMenu m = new JPopupMenu();
                    // Only the action that flips the step's current state is offered: a good step
                    // offers the bad item, and a bad step offers the good item.
                    if (currentItem.steps[i].good) {
                        m.add(badSingleTableMenuItem);
                    } else {
                        m.add(goodSingleTableMenuItem);
                    }
                    m.show(e.getComponent(),e.getX(),e.getY());
                }
            }
        });

        createSingleTablePopupMenuItem(goodSingleTableMenuItem);
        createSingleTablePopupMenuItem(badSingleTableMenuItem);
    }

    private void createSingleTablePopupMenuItem(JMenuItem m) {
        m.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                menuItem_actionPerformed(e);
            }
        });
    }

    private void menuItem_actionPerformed(ActionEvent e) {
        Object o = e.getSource();
        // Both menu items share one listener and are told apart by their event source.
        if (o == goodSingleTableMenuItem) {
            goodSingleTableMenuItem_actionPerformed(e);
        }
        if (o == badSingleTableMenuItem) {
            badSingleTableMenuItem_actionPerformed(e);
        }
    }

    /**
     * Both items perform the same toggle, since each is offered only when it changes the state.
     */
    private void goodSingleTableMenuItem_actionPerformed(ActionEvent e) {
        toggleGoodBad();
    }

    private void badSingleTableMenuItem_actionPerformed(ActionEvent e) {
        toggleGoodBad();
    }

    private void toggleGoodBad() {
        if (currentItem == null) { return; }
        if (currentItem.steps == null) { return; }
        int i = singleTable.getSelectedRow();
        if (i < 0 || i >= currentItem.steps.length) { return; }
        // Flips the flag, then recomputes the item's summary values from the good steps only.
        currentItem.steps[i].good = !currentItem.steps[i].good;
        int count = 0;
        float sum = 0;
        for(int j = 0; j < currentItem.steps.length; j++) {
            Data.OsStep step = currentItem.steps[j];
            if (step.good) {
                count++;
                sum = sum + step.measureR;
            }
        }
        // With no good steps left the item has no value, and measureR and epsilon become null.
        if (count == 0) {
            currentItem.measureR = null;
            currentItem.epsilon = null;
        } else {
            // The item's value is the mean of the good steps' measureR. For steps of 10, 12 and
            // 14, all good: sum 36, count 3, mean 12.
            currentItem.measureR = new Float(sum / count);
            float maxDiff = 0;
            float mean = currentItem.measureR.floatValue();
            for(int j = 0; j < currentItem.steps.length; j++) {
                if (currentItem.steps[j].good) {
                    // maxDiff is the largest absolute deviation of a good step from that mean. In
                    // the example it is |10-12| = |14-12| = 2.
                    float diff = Math.abs(currentItem.steps[j].measureR - mean);
                    if (diff > maxDiff) { maxDiff = diff; }
                }
            }
            currentItem.epsilon = null;
            // A single good step gives no spread, so epsilon stays null and the multi table shows
            // a blank in column 7.
            if (count > 1) {
                // A zero mean would divide by zero, so epsilon is set to 0 in that case.
                if (mean == 0) {
                    currentItem.epsilon = new Float(0);
                } else {
                    // Epsilon is the largest deviation as a percentage of the mean. In the
                    // example, 100 * 2 / 12 ≈ 16.67.
                    currentItem.epsilon = new Float(100 * maxDiff / mean);
                }
            }
        }
        // Both tables are repainted: the single table shows the strikeout change, and the multi
        // table shows the item's new value and epsilon.
        singleTable.repaint();
        multiTable.repaint();
        changed();
    }

    public void languageChanged() {
        // Sets every resource text of the panel. Labels, combo entries and menu items are empty
        // until this method has run at least once.
        commentsLabel.setText(Global.getResourceText(1232));
        unitsLabel.setText(Global.getResourceText(1185));
        // The listener is detached first, because removeAllItems, addItem and setSelectedIndex
        // each fire action events. Those events would otherwise write intermediate indices into
        // Global.osUnitsIndex.
        unitsComboBox.removeActionListener(unitsComboBoxListener);
        unitsComboBox.removeAllItems();
        unitsComboBox.addItem(Global.getResourceText(1186));
        unitsComboBox.addItem(Global.getResourceText(1187));
        // Global.osUnitsIndex must be 0 or 1 here, because only two entries are added.
        unitsComboBox.setSelectedIndex(Global.osUnitsIndex);
        unitsComboBox.addActionListener(unitsComboBoxListener);

        badSingleTableMenuItem.setText(Global.getResourceText(1271));
        goodSingleTableMenuItem.setText(Global.getResourceText(1272));

        // Header texts are refetched in the new language, then whole-table events make both tables
        // redraw their cells.
        singleTableModel.unitsChanged();
        multiTableModel.unitsChanged();
        TableModelEvent te = new TableModelEvent(multiTableModel);
        multiTable.tableChanged(te);
        te = new TableModelEvent(singleTableModel);
        singleTable.tableChanged(te);
    }

    public void setOnChange(Changeable onChange) {
        this.onChange = onChange;
    }

    public void clear() {
        commentsTextArea.setText("");
    }

    /**
     * Callers may pass null to clear the panel; a non-null item must be a Data.OsItem, because of
     * the cast below.
     */
    public void setCurrentItem(Data.Item item) {
        Changeable saveOnChange;
        // onChange is cleared while the text area is refilled, so the document events from setText
        // do not mark the data as changed, and then it is restored.
        saveOnChange = onChange;
        onChange = null;
        if (currentItem != null) {
            // The comments of the outgoing item are written back before switching. This and
            // commitData are the places where edits in the text area reach the record.
            currentItem.comments = commentsTextArea.getText();
        }
        currentItem = (Data.OsItem)item;
        commentsTextArea.setText((currentItem == null) ? "" : currentItem.comments);
        // Puts the caret at the start, so the view shows the beginning of the comments rather than
        // their end.
        commentsTextArea.setCaretPosition(0);
        onChange = saveOnChange;
        TableModelEvent te = new TableModelEvent(singleTableModel);
        // A whole-table event makes the single table reread its row count and cells from the new
        // currentItem.
        singleTable.tableChanged(te);
        if (currentItem == null) {
            navigator.applyPosition(0,0);
        } else {
            int i = multiTable.getSelectionModel().getMinSelectionIndex();
            // The navigator receives the selected row index and the total record count; with no
            // item it is reset to (0,0).
            navigator.applyPosition(i,Global.query.osList.getCount());
        }
    }

    /**
     * Call this before reading or saving the data, because comment edits otherwise stay only in
     * the text area until the selection changes.
     */
    public void commitData() {
        if (currentItem != null) {
            currentItem.comments = commentsTextArea.getText();
        }
    }

    public void gotoFirstRecord() {
        // Selecting a row fires the selection listener, which loads that record through
        // setCurrentItem.
        if (multiTable.getRowCount() > 0) {
            multiTable.getSelectionModel().setSelectionInterval(0,0);
        }
    }

    public void gotoLastRecord() {
        int i = Global.query.osList.getCount() - 1;
        if (i >= 0) {
            multiTable.getSelectionModel().setSelectionInterval(i,i);
        }
    }

    public void dataChanged() {
        // A whole-table event makes the multi table reread its rows from Global.query.osList after
        // that list changed outside the model.
        TableModelEvent te = new TableModelEvent(multiTableModel);
        multiTable.tableChanged(te);
    }

    /**
     * Does nothing while onChange is null, for example during setCurrentItem.
     */
    private void changed() {
        if (onChange != null) { onChange.changed(); }
    }

    /**
     * Removes every record in the current query from Global.data.osList and then empties the query
     * list.
     */
    public void delete() {
        commentsTextArea.setText("");

        boolean deleted = false;
        // single backward pass over the data list, continued across query items
        int j = Global.data.osList.getCount()-1;
        for (int i = Global.query.osList.getCount()-1; i >= 0; i--) {
            Data.Item item = Global.query.osList.getItem(i);
            for (; j >= 0; j--) {
                if (Global.data.osList.getItem(j) == item) {
                    // Removing at j shifts only later elements, and those were already scanned.
                    // The post-decrement moves j past the removed slot, because break skips the
                    // loop's own decrement.
                    Global.data.osList.remove(j--);
                    deleted = true;
                    break;
                }
            }
        }

        // If no query item was found in the data list, the query, the table and the change state
        // are left as they are.
        if (!deleted) { return; }

        Global.query.osList.clear();

        TableModelEvent te = new TableModelEvent(multiTableModel);
        multiTable.tableChanged(te);

        changed();
    }

    // --------------------------------------------------------------------------------------------

    private class SingleTableModel extends AbstractTableModel {
        /**
         * Resource text ids for the five step column headers. The two sets differ only in the
         * first two entries and are chosen by the units index in unitsChanged.
         */
        private final int[] columnIndexes0 = {1190,1191,1269,1281,1270};
        private final int[] columnIndexes1 = {1206,1207,1269,1281,1270};
        /**
         * Refers to one of the two arrays above and is never a copy; the column count depends on
         * it, and both arrays have five entries.
         */
        private int[] columnIndexes = columnIndexes0;

        public String getColumnName(int column) {
            return Global.getResourceText(columnIndexes[column]);
        }

        public int getColumnCount() {
            return columnIndexes.length;
        }

        public int getRowCount() {
            // No record, or a record without steps, gives an empty step table.
            if (currentItem == null) { return 0; }
            if (currentItem.steps == null) { return 0; }
            return currentItem.steps.length;
        }

        public Object getValueAt(int rowIndex, int columnIndex) {
            if (currentItem == null) { return ""; }
            if (currentItem.steps == null) { return ""; }
            if (currentItem.steps.length <= rowIndex) { return ""; }

            XiValue xiValue = new XiValue();
            // Every cell of a step that is not good is marked for strikeout, so excluded steps
            // stay visible but crossed out.
            xiValue.strikeout = !currentItem.steps[rowIndex].good;

            switch (columnIndex) {
                case 0: // усилие
                    xiValue.valueString = Global.fToStr(new Float(currentItem.steps[rowIndex].measureF),Global.osUnitsIndex);
                    break;
                case 1: // значение
                    xiValue.valueString = Global.rToStr(currentItem.steps[rowIndex].measureR,Global.osUnitsIndex);
                    break;
                case 2: // диаграмма
                    // вычисляем максимальное значение
                    float max = 0;
                    for (int i = 0; i < currentItem.steps.length; i++) {
                        if (max < currentItem.steps[i].measureR) { max = currentItem.steps[i].measureR; }
                    }
                    if (max > 0) {
                        // The chart value is the step's measureR as a percentage of the largest
                        // measureR among all steps, good or not. For values 5, 10 and 20, the row
                        // with 10 gets 50.
                        xiValue.valueFloat = 100 * currentItem.steps[rowIndex].measureR / max;
                    } else {
                        // If no step's measureR is above 0, every bar is 0 and no division by zero
                        // occurs.
                        xiValue.valueFloat = 0;
                    }
                    break;
                case 3: // класс бетона
                    xiValue.valueString = Global.rToConcreteClass(currentItem.steps[rowIndex].measureR);
                    break;
                case 4: // проскальзывание
                    xiValue.valueString = Global.osSlipToStr(currentItem.steps[rowIndex].measureSlip);
                    break;
            }
            return xiValue;
        }

        public void unitsChanged() {
            // Only the indices 0 and 1 switch header sets; any other value keeps the set already
            // in use.
            if (Global.osUnitsIndex == 0) {
                columnIndexes = columnIndexes0;
            }
            if (Global.osUnitsIndex == 1) {
                columnIndexes = columnIndexes1;
            }
            headerChanged();
        }

        public void headerChanged() {
            for (int i = getColumnCount() - 1; i >= 0; i--) {
                // The header is looked up through each column's model index, so headers stay
                // correct after the user drags columns into another order.
                int col = singleTable.getColumnModel().getColumn(i).getModelIndex();
                // The JTable keeps header values in its TableColumn objects, so changing
                // columnIndexes alone would not update the visible header; it has to be set here.
                singleTable.getColumnModel().getColumn(i).setHeaderValue(singleTableModel.getColumnName(col));
            }
            OsPanel.this.repaint();
        }
    }

    // --------------------------------------------------------------------------------------------

    private class MultiTableModel extends AbstractTableModel {
        /**
         * Thirteen header ids; the two sets differ only at positions 4 and 5, which are the
         * unit-dependent columns.
         */
        private final int[] columnIndexes0 = {1179,1180,1181,1209,1190,1191,1281,1208,1194,1210,1211,1212,1195};
        private final int[] columnIndexes1 = {1179,1180,1181,1209,1206,1207,1281,1208,1194,1210,1211,1212,1195};
        private int[] columnIndexes = columnIndexes0;

        public String getColumnName(int column) {
            return Global.getResourceText(columnIndexes[column]);
        }

        public int getColumnCount() {
            return columnIndexes.length;
        }

        public int getRowCount() {
            // Guards against a missing query; then the table shows no rows.
            if (Global.query == null) { return 0; }
            return Global.query.osList.getCount();
        }

        public Object getValueAt(int rowIndex, int columnIndex) {
            if (Global.query == null) { return ""; }
            if (Global.query.osList.getCount() <= rowIndex) { return ""; }
            Data.OsItem item = (Data.OsItem) Global.query.osList.getItem(rowIndex);
            switch(columnIndex) {
                case 0: // дата
                    return Global.dateToStr(item.date);
                case 1: // время
                    return Global.timeToStr(item.date);
                case 2: // номер
                    return Integer.toString(item.number);
                case 3: // материал
                    return Global.osMaterialToStr(item);
                case 4: // вырывное усилие
                    // For a record with steps, the force and slip columns are blank here; its
                    // per-step values appear in the single table instead.
                    if (item.steps == null) {
                        return Global.fToStr(item.measureF,Global.osUnitsIndex);
                    }
                    return "";
                case 5: // значение
                    return Global.osRtoStr(item.measureR);
                case 6: // класс бетона
                    return Global.rToConcreteClass(item.measureR);
                case 7: // точность
                    // Epsilon is null when fewer than two steps are good, and the cell is then
                    // blank.
                    if (item.epsilon != null) {
                        return Global.epsilonToStr(item.epsilon);
                    }
                    return "";
                case 8: // проскальзывание
                    if (item.steps == null) {
                        return Global.osSlipToStr(item.measureSlip);
                    }
                    return "";
                case 9: // заделка
                    return Global.osAnchorToStr(item.anchorH,item.anchorD);
                case 10: // твердение
                    return Global.osHardeningToStr(item.hardening);
                case 11: // размер заполнителя
                    return Global.osCrushedStoneSizeToStr(item.crushedStoneSize);
                case 12: // ожидаемое значение
                    return Global.osExpectedRtoStr(item.expectedR);
            }
            return "";
        }

        public void unitsChanged() {
            if (Global.osUnitsIndex == 0) {
                columnIndexes = columnIndexes0;
            }
            if (Global.osUnitsIndex == 1) {
                columnIndexes = columnIndexes1;
            }
            headerChanged();
        }

        public void headerChanged() {
            // Same view-to-model header update as in SingleTableModel, applied to the 13 columns
            // of the multi table.
            for (int i = getColumnCount() - 1; i >= 0; i--) {
                int col = multiTable.getColumnModel().getColumn(i).getModelIndex();
                multiTable.getColumnModel().getColumn(i).setHeaderValue(multiTableModel.getColumnName(col));
            }
            OsPanel.this.repaint();
        }
    }
}
