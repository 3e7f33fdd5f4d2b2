/*
 * A Swing panel that lists the records of Global.query.nkList in a left table and shows the
 * selected record's steps in a right table, with that record's comments in a text area below both.
 * Selecting a row in the left table calls setCurrentItem, which writes the comment text back into
 * the previously shown item, loads the new one, and refreshes the right table and the navigator.
 * The navigator buttons and the Delete key change the left table's selection or remove records, so
 * every record switch goes through that selection model. The units combo box stores its index in
 * Global.nkUnitsIndex, and both inner table models read it to choose header names and value
 * formatting. Edits reach the owner through the onChange callback; languageChanged must run before
 * the labels, combo box items and menu texts have any text.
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

/**
 * The inner table models read currentItem and the table fields of this enclosing panel directly,
 * so both tables show state held here.
 */
class NkPanel extends JPanel
{
	// members
	private JPanel mainPanel=this;
	private JPanel toolbarPanel=new JPanel();
	private JLabel unitsLabel=new JLabel();
	private JComboBox unitsComboBox=new JComboBox();
	/**
	 * Kept in a field so that languageChanged can detach it while refilling the combo box and
	 * reattach it afterwards.
	 */
	private ActionListener unitsComboBoxListener=new ActionListener()
	{
		public void actionPerformed(ActionEvent e){unitsComboBox_actionPerformed(e);}
	};
	private JPanel dataPanel=new JPanel();
	private JSplitPane tablesCommentsSplitPane=new JSplitPane();
	private JPanel commentsPanel=new JPanel();
	private JLabel commentsLabel=new JLabel();
	private JScrollPane commentsScrollPane=new JScrollPane();
	private JTextArea commentsTextArea=new JTextArea();
	private JSplitPane tablesSplitPane=new JSplitPane();
	private JScrollPane multiTableScrollPane=new JScrollPane();
	private JTable multiTable=new JTable();
	private MultiTableModel multiTableModel=new MultiTableModel();
	private JScrollPane singleTableScrollPane=new JScrollPane();
	private JTable singleTable=new JTable();
	private SingleTableModel singleTableModel=new SingleTableModel();
	private JMenuItem goodSingleTableMenuItem=new JMenuItem();
	private JMenuItem badSingleTableMenuItem=new JMenuItem();
	private JPanel navigatorPanel=new JPanel();
	private BzNavigator navigator=new BzNavigator();
	/**
	 * The record shown in the right table and comments area, or null when no row is selected;
	 * getRowCount and getValueAt of SingleTableModel read it on every repaint.
	 */
	private Data.NkItem currentItem=null;
	/**
	 * Set to null for the duration of setCurrentItem, so that loading a record's comments is not
	 * reported as an edit.
	 */
	private Changeable onChange=null;

	// constructor
	public NkPanel()
	{
		createMainPanel();
		// Fractional divider locations have no effect until a split pane has a real size, so they
		// are applied when the panel is first shown rather than while it is built.
		this.addComponentListener(new ComponentAdapter(){public void componentShown(ComponentEvent e){mainPanel_componentShown(e);}});
	}
	private void mainPanel_componentShown(ComponentEvent e)
	{
		tablesCommentsSplitPane.setDividerLocation(0.7);
		tablesSplitPane.setDividerLocation(0.8);
	}
	// main panel
	private void createMainPanel()
	{
		mainPanel.setLayout(new BorderLayout());
		mainPanel.add(toolbarPanel,BorderLayout.NORTH);
		mainPanel.add(navigatorPanel,BorderLayout.SOUTH);
		mainPanel.add(dataPanel,BorderLayout.CENTER);
		createToolbarPanel();
		createNavigatorPanel();
		createDataPanel();
	}
	private void createToolbarPanel()
	{
		toolbarPanel.setLayout(new BoxLayout(toolbarPanel,BoxLayout.X_AXIS));
		toolbarPanel.add(Box.createHorizontalStrut(4));
		toolbarPanel.add(unitsLabel);
		toolbarPanel.add(Box.createHorizontalStrut(4));
		toolbarPanel.add(unitsComboBox);
		toolbarPanel.add(Box.createHorizontalGlue());
		createUnitsComboBox();
	}
	private void createUnitsComboBox()
	{
		// The preferred height is kept and the width is fixed at 100; the matching maximum size
		// stops BoxLayout from stretching the combo box, and the zero minimum lets it shrink.
		Dimension d=unitsComboBox.getPreferredSize();
		d.width=100;
		unitsComboBox.setPreferredSize(d);
		unitsComboBox.setMaximumSize(d);
		unitsComboBox.setMinimumSize(new Dimension(0,0));
		unitsComboBox.setRenderer(new IndexedTextListCellRenderer());
		unitsComboBox.addActionListener(unitsComboBoxListener);
	}
	public void unitsComboBox_actionPerformed(ActionEvent e)
	{
		// The index is stored globally first, because unitsChanged in each model reads
		// Global.nkUnitsIndex to pick its header set.
		Global.nkUnitsIndex=unitsComboBox.getSelectedIndex();
		// single table
		((SingleTableModel)singleTable.getModel()).unitsChanged();
		// multi table
		((MultiTableModel)multiTable.getModel()).unitsChanged();
	}
	private void createNavigatorPanel()
	{
		navigatorPanel.setLayout(new BorderLayout());
		navigatorPanel.add(navigator,BorderLayout.WEST);
		createNavigator();
	}
	private void createNavigator()
	{
		navigator.setFirstButtonIcon(loadIcon("firstrecord.gif"));
		navigator.setPriorButtonIcon(loadIcon("priorrecord.gif"));
		navigator.setNextButtonIcon(loadIcon("nextrecord.gif"));
		navigator.setLastButtonIcon(loadIcon("lastrecord.gif"));
		navigator.setDeleteButtonIcon(loadIcon("deleterecord.gif"));
		navigator.addFirstButtonActionListener(new ActionListener(){public void actionPerformed(ActionEvent e){navigatorFirstButton_actionPerformed(e);}});
		navigator.addPriorButtonActionListener(new ActionListener(){public void actionPerformed(ActionEvent e){navigatorPriorButton_actionPerformed(e);}});
		navigator.addNextButtonActionListener(new ActionListener(){public void actionPerformed(ActionEvent e){navigatorNextButton_actionPerformed(e);}});
		navigator.addLastButtonActionListener(new ActionListener(){public void actionPerformed(ActionEvent e){navigatorLastButton_actionPerformed(e);}});
		navigator.addDeleteButtonActionListener(new ActionListener(){public void actionPerformed(ActionEvent e){navigatorDeleteButton_actionPerformed(e);}});
	}
	private Icon loadIcon(String name)
	{
		ImageIcon result=null;
		// If the resource is missing or cannot be loaded, any exception is swallowed and the
		// button gets a null icon.
		try{result=new ImageIcon(getClass().getResource("/resources/"+name));}catch(Exception e){}
		return result;
	}
	private void navigatorFirstButton_actionPerformed(ActionEvent e){gotoFirstRecord();}
	private void navigatorPriorButton_actionPerformed(ActionEvent e)
	{
		ListSelectionModel model=multiTable.getSelectionModel();
		// With no selection, getMinSelectionIndex returns -1, so index is -2 and nothing happens;
		// with row 0 selected, index is -1 and the selection stays.
		int index=model.getMinSelectionIndex()-1;
		if (index>=0) model.setSelectionInterval(index,index);
	}
	private void navigatorNextButton_actionPerformed(ActionEvent e)
	{
		ListSelectionModel model=multiTable.getSelectionModel();
		// With no selection, -1+1 gives 0, so Next selects the first row; on the last row the
		// index equals the count and nothing happens.
		int index=model.getMinSelectionIndex()+1;
		if (index<Global.query.nkList.getCount()) model.setSelectionInterval(index,index);
	}
	private void navigatorLastButton_actionPerformed(ActionEvent e){gotoLastRecord();}
	private void navigatorDeleteButton_actionPerformed(ActionEvent e)
	{
		int index=multiTable.getSelectionModel().getMinSelectionIndex();
		if (index<0) return;
		// The item is fetched before it leaves the query list, because the data list removes it by
		// identity rather than by position.
		Data.Item item=Global.query.nkList.getItem(index);
		Global.query.nkList.remove(index);
		Global.data.nkList.remove(item);
		dataChanged();
		// The same index now holds the following record; if the last row was deleted it moves back
		// one. For example, deleting row 2 of 3 leaves a count of 2, so row 1 is selected.
		if (index==Global.query.nkList.getCount()) index--;
		// Deleting the only row gives index -1, leaving nothing to select, so the current item is
		// cleared directly.
		if (index<0) setCurrentItem(null);
		else multiTable.getSelectionModel().setSelectionInterval(index,index);
		changed();
	}
	// data panel
	private void createDataPanel()
	{
		dataPanel.setLayout(new BorderLayout());
		dataPanel.add(tablesCommentsSplitPane,BorderLayout.CENTER);
		createTablesCommentsSplitPane();
	}
	private void createTablesCommentsSplitPane()
	{
		tablesCommentsSplitPane.setOneTouchExpandable(true);
		tablesCommentsSplitPane.setOrientation(JSplitPane.VERTICAL_SPLIT);
		tablesCommentsSplitPane.setTopComponent(tablesSplitPane);
		tablesCommentsSplitPane.setBottomComponent(commentsPanel);
		createCommentsPanel();
		createTablesSplitPane();
	}
	private void createCommentsPanel()
	{
		commentsPanel.setLayout(new BorderLayout());
		commentsPanel.add(commentsLabel,BorderLayout.NORTH);
		commentsPanel.add(commentsScrollPane,BorderLayout.CENTER);
		createCommentsScrollPane();
	}
	private void createCommentsScrollPane()
	{
		commentsScrollPane.setViewportView(commentsTextArea);
		createCommentsTextArea();
	}
	private void createCommentsTextArea()
	{
		commentsTextArea.setLineWrap(false);
		// Every insert, removal or attribute change of the text, including setText, calls
		// changed(); setCurrentItem parks onChange so that loading does not count as an edit.
		commentsTextArea.getDocument().addDocumentListener(new DocumentListener()
			{
				public void changedUpdate(DocumentEvent e){changed();}
				public void removeUpdate(DocumentEvent e){changed();}
				public void insertUpdate(DocumentEvent e){changed();}
			});
	}
	private void createTablesSplitPane()
	{
		tablesSplitPane.setOneTouchExpandable(true);
		tablesSplitPane.setOrientation(JSplitPane.HORIZONTAL_SPLIT);
		tablesSplitPane.setLeftComponent(multiTableScrollPane);
		tablesSplitPane.setRightComponent(singleTableScrollPane);
		createMultiTableScrollPane();
		createSingleTableScrollPane();
	}
	private void createMultiTableScrollPane()
	{
		multiTableScrollPane.setViewportView(multiTable);
		createMultiTable();
	}
	private void createMultiTable()
	{
		// setModel must come before the getColumn calls, because the JTable builds its column
		// model from the model's seven columns; columns 2, 4 and 5 are right-aligned and column 6
		// is centred.
		multiTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		multiTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		multiTable.setModel(multiTableModel);
		multiTable.getTableHeader().setDefaultRenderer(new IndexedTextTableCellRenderer());
		DefaultTableCellRenderer defaultRenderer=null;
		defaultRenderer=new DefaultTableCellRenderer();
		defaultRenderer.setHorizontalAlignment(DefaultTableCellRenderer.RIGHT);
		multiTable.getColumnModel().getColumn(2).setCellRenderer(defaultRenderer);
		multiTable.getColumnModel().getColumn(4).setCellRenderer(defaultRenderer);
		multiTable.getColumnModel().getColumn(5).setCellRenderer(defaultRenderer);
		defaultRenderer=new DefaultTableCellRenderer();
		defaultRenderer.setHorizontalAlignment(DefaultTableCellRenderer.CENTER);
		multiTable.getColumnModel().getColumn(6).setCellRenderer(defaultRenderer);
		multiTable.getColumnModel().getColumn(0).setPreferredWidth(60);
		multiTable.getColumnModel().getColumn(1).setPreferredWidth(60);
		multiTable.getColumnModel().getColumn(2).setPreferredWidth(60);
		multiTable.getColumnModel().getColumn(3).setPreferredWidth(100);
		multiTable.getColumnModel().getColumn(4).setPreferredWidth(88);
		multiTable.getColumnModel().getColumn(5).setPreferredWidth(60);
		multiTable.getColumnModel().getColumn(6).setPreferredWidth(80);
		multiTable.getSelectionModel().addListSelectionListener(new ListSelectionListener()
		{
			public void valueChanged(ListSelectionEvent e){multiTableSelectionModel_valueChanged(e);}
		});
		multiTable.addKeyListener(new KeyAdapter(){public void keyPressed(KeyEvent e){multiTable_keyPressed(e);}});
	}
	private void multiTableSelectionModel_valueChanged(ListSelectionEvent e)
	{
		// Intermediate events during a drag are skipped. An index outside the query list,
		// including -1 for no selection, yields a null item.
		if (e.getValueIsAdjusting()) return;
		int index=((ListSelectionModel)e.getSource()).getMinSelectionIndex();
		Data.NkItem item=null;
		if ((index>=0)&&(index<Global.query.nkList.getCount())) item=(Data.NkItem)Global.query.nkList.getItem(index);
		setCurrentItem(item);
	}
	private void multiTable_keyPressed(KeyEvent e)
	{
		// The Delete key reuses the navigator delete handler, which never reads its event
		// argument, so null is passed.
		if (e.getKeyCode()==KeyEvent.VK_DELETE) navigatorDeleteButton_actionPerformed(null);
	}
	private void createSingleTableScrollPane()
	{
		singleTableScrollPane.setViewportView(singleTable);
		createSingleTable();
	}
	private void createSingleTable()
	{
		singleTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		singleTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		singleTable.setModel(singleTableModel);
		singleTable.getTableHeader().setDefaultRenderer(new IndexedTextTableCellRenderer());
		// Column 0 shows the step value through a right-aligned XiTableCellRenderer, and column 1
		// uses XiTableChartCellRenderer.
		XiTableCellRenderer textRenderer=new XiTableCellRenderer();
		textRenderer.setHorizontalAlignment(DefaultTableCellRenderer.RIGHT);
		singleTable.getColumnModel().getColumn(0).setCellRenderer(textRenderer);
		XiTableChartCellRenderer chartRenderer=new XiTableChartCellRenderer();
		singleTable.getColumnModel().getColumn(1).setCellRenderer(chartRenderer);
		singleTable.getColumnModel().getColumn(0).setPreferredWidth(60);
		singleTable.getColumnModel().getColumn(1).setPreferredWidth(60);
		createSingleTablePopupMenu();
	}
	private void createSingleTablePopupMenu()
	{
		singleTable.addMouseListener(new MouseAdapter()
		{
			public void mousePressed(MouseEvent event){showMenu(event);}
			public void mouseReleased(MouseEvent event){showMenu(event);}
			// Checked on both press and release because which one counts as the popup trigger
			// depends on the platform. The menu acts on the selected row, not on the row clicked,
			// and offers only the item for the opposite state.
			private void showMenu(MouseEvent event)
			{
				if (event.isPopupTrigger()==false) return;
				if (currentItem==null) return;
				if (currentItem.steps==null) return;
				int index=singleTable.getSelectedRow();
				if ((index<0)||(index>=currentItem.steps.length)) return;
				JPopupMenu menu=new JPopupMenu();
				if (currentItem.steps[index].good) menu.add(badSingleTableMenuItem);
				else menu.add(goodSingleTableMenuItem);
				menu.show(event.getComponent(),event.getX(),event.getY());
			}
		});
		createSingleTablePopupMenuItem(goodSingleTableMenuItem);
		createSingleTablePopupMenuItem(badSingleTableMenuItem);
	}
	private void createSingleTablePopupMenuItem(JMenuItem menuItem)
	{
		menuItem.addActionListener(new ActionListener(){public void actionPerformed(ActionEvent e){menuItem_actionPerformed(e);}});
	}
	/**
	 * Both menu items end in toggleGoodBad, since each menu shows only the item that flips the
	 * step's current state.
	 */
	private void menuItem_actionPerformed(ActionEvent event)
	{
		Object source=event.getSource();
		if (source==goodSingleTableMenuItem) goodSingleTableMenuItem_actionPerformed(event);
		if (source==badSingleTableMenuItem) badSingleTableMenuItem_actionPerformed(event);
	}
	private void goodSingleTableMenuItem_actionPerformed(ActionEvent event){toggleGoodBad();}
	private void badSingleTableMenuItem_actionPerformed(ActionEvent event){toggleGoodBad();}
	/**
	 * Flips the selected step's good flag, then recomputes the item's measureF as the mean of its
	 * good steps and epsilon as the largest absolute deviation from that mean, in percent of the
	 * mean. For good values 10 and 12, the mean is 11, delta is 1 and epsilon is 100*1/11, about
	 * 9.09.
	 */
	private void toggleGoodBad()
	{
		if (currentItem==null) return;
		if (currentItem.steps==null) return;
		int index=singleTable.getSelectedRow();
		if ((index<0)||(index>=currentItem.steps.length)) return;
		currentItem.steps[index].good=currentItem.steps[index].good==false;
		// recompute average measure and epsilon of current item
		int count=0;
		float measureSum=0;
		for (int a=0;a<currentItem.steps.length;a++)
		{
			Data.NkStep step=currentItem.steps[a];
			if (step.good)
			{
				count++;
				measureSum+=step.measureF;
			}
		}
		// With no good step, measureF and epsilon are cleared.
		if (count==0)
		{
			currentItem.measureF=null;
			currentItem.epsilon=null;
		}
		else
		{
			float measureAverage=measureSum/count;
			currentItem.measureF=new Float(measureAverage);
			float delta=0;
			float measureF=currentItem.measureF.floatValue();
			for (int a=0;a<currentItem.steps.length;a++)
			{
				if (currentItem.steps[a].good)
				{
					float value=Math.abs(currentItem.steps[a].measureF-measureF);
					if (value>delta) delta=value;
				}
			}
			// One good step leaves epsilon null, since a single value has no spread; a zero mean
			// gives epsilon 0, so that delta is never divided by zero.
			currentItem.epsilon=null;
			if (count>1)
			{
				if (measureF==0) currentItem.epsilon=new Float(0);
				else currentItem.epsilon=new Float(100*delta/measureF);
			}
		}
		// repaint tables
		singleTable.repaint();
		multiTable.repaint();
		// notify changed
		changed();
	}
	public void languageChanged()
	{
		commentsLabel.setText(Global.getResourceText(1232));
		unitsLabel.setText(Global.getResourceText(1185));
		// With the listener detached, clearing and refilling the items does not write a transient
		// index into Global.nkUnitsIndex; setSelectedIndex then restores the stored index, which
		// must be 0 or 1 because only two items exist.
		unitsComboBox.removeActionListener(unitsComboBoxListener);
		unitsComboBox.removeAllItems();
		unitsComboBox.addItem(Global.getResourceText(1279));
		unitsComboBox.addItem(Global.getResourceText(1280));
		unitsComboBox.setSelectedIndex(Global.nkUnitsIndex);
		unitsComboBox.addActionListener(unitsComboBoxListener);
		badSingleTableMenuItem.setText(Global.getResourceText(1271));
		goodSingleTableMenuItem.setText(Global.getResourceText(1272));
		// The models swap their header ids first, then a full TableModelEvent makes each table
		// reread its rows in the new language and units.
		singleTableModel.unitsChanged();
		multiTableModel.unitsChanged();
		// model event
		TableModelEvent modelEvent=null;
		// multi table
		modelEvent=new TableModelEvent(multiTableModel);
		multiTable.tableChanged(modelEvent);
		// single table
		modelEvent=new TableModelEvent(singleTableModel);
		singleTable.tableChanged(modelEvent);
	}
	public void setOnChange(Changeable onChange){this.onChange=onChange;}
	public void clear(){commentsTextArea.setText("");}
	public void setCurrentItem(Data.Item item)
	{
		// The old item's comments are saved before currentItem changes; otherwise edits made in
		// the text area would be lost. The argument must be a Data.NkItem or null because of the
		// cast.
		Changeable tempChangeable=onChange;
		onChange=null;
		if (currentItem!=null) currentItem.comments=commentsTextArea.getText();
		currentItem=(Data.NkItem)item;
		commentsTextArea.setText(currentItem==null?"":currentItem.comments);
		// The caret goes to 0 so that the scroll pane shows the start of the comments rather than
		// their end.
		commentsTextArea.setCaretPosition(0);
		onChange=tempChangeable;
		// single table
		TableModelEvent event=new TableModelEvent(singleTableModel);
		singleTable.tableChanged(event);
		// navigator
		if (currentItem==null) navigator.applyPosition(0,0);
		else
		{
			// The navigator position comes from the left table's selection, so it matches only
			// when the item was chosen through that table.
			ListSelectionModel sm=multiTable.getSelectionModel();
			int index=sm.getMinSelectionIndex();
			navigator.applyPosition(index,Global.query.nkList.getCount());
		}
	}
	/**
	 * Copies pending text edits into the current item without switching records.
	 */
	public void commitData(){if (currentItem!=null) currentItem.comments=commentsTextArea.getText();}
	public void gotoFirstRecord(){if (multiTable.getRowCount()>0) multiTable.getSelectionModel().setSelectionInterval(0,0);}
	public void gotoLastRecord()
	{
		int index=Global.query.nkList.getCount()-1;
		if (index>=0) multiTable.getSelectionModel().setSelectionInterval(index,index);
	}
	public void dataChanged()
	{
		TableModelEvent event=new TableModelEvent(multiTableModel);
		multiTable.tableChanged(event);
	}
	private void changed()
	{
		if (onChange!=null) onChange.changed();
	}
	/**
	 * Removes from the data list every record currently in the query list, then empties the query
	 * list. Both lists are walked backwards, and dataIndex only ever decreases, so the scan relies
	 * on query items appearing in the data list in the same relative order.
	 */
	public void delete()
	{
		commentsTextArea.setText("");
		boolean deleted=false;
		int dataIndex=Global.data.nkList.getCount()-1;
		for (int queryIndex=Global.query.nkList.getCount()-1;queryIndex>=0;queryIndex--)
		{
			Data.Item item=Global.query.nkList.getItem(queryIndex);
			for (;dataIndex>=0;dataIndex--) if (Global.data.nkList.getItem(dataIndex)==item)
			{
				// The post-decrement moves the search past the removed slot, so the next query
				// item is looked for from the entry before it.
				Global.data.nkList.remove(dataIndex--);
				deleted=true;
				break;
			}
		}
		// If nothing was removed, the query list and the table are left as they were and no change
		// is reported.
		if (deleted==false) return;
		Global.query.nkList.clear();
		TableModelEvent event=new TableModelEvent(multiTableModel);
		multiTable.tableChanged(event);
		changed();
	}
	// private classes
	private class SingleTableModel extends AbstractTableModel
	{
		/**
		 * The two header sets differ only in the first column's resource id; unitsChanged picks
		 * one of them from Global.nkUnitsIndex.
		 */
		private int columnIndexes0[]={1190,1277},
			columnIndexes1[]={1206,1277};
		private int columnIndexes[]=columnIndexes0;
		public String getColumnName(int column){return Global.getResourceText(columnIndexes[column]);}
		public int getColumnCount(){return columnIndexes.length;}
		public int getRowCount()
		{
			if (currentItem==null) return 0;
			if (currentItem.steps==null) return 0;
			return currentItem.steps.length;
		}
		public Object getValueAt(int rowIndex,int columnIndex)
		{
			if (currentItem==null) return "";
			if (currentItem.steps==null) return "";
			// A row beyond the current item's steps yields an empty string instead of an index
			// error.
			if (currentItem.steps.length<=rowIndex) return "";
			Object result=null;
			switch (columnIndex)
			{
			case 0:
				{
					XiValue xiValue=new XiValue();
					xiValue.valueString=Global.fToStr(new Float(currentItem.steps[rowIndex].measureF),Global.nkUnitsIndex);
					xiValue.strikeout=currentItem.steps[rowIndex].good==false;
					result=xiValue;
				}
				break;
			case 1:
				{
					XiValue xiValue=new XiValue();
					float maxMeasureF=0;
					// The bar value is each step's share of the largest measureF among all steps,
					// good or not. For steps 5 and 10 the bars are 50 and 100; a maximum of zero
					// or less gives 0.
					for (int a=0;a<currentItem.steps.length;a++) if (maxMeasureF<currentItem.steps[a].measureF) maxMeasureF=currentItem.steps[a].measureF;
					if (maxMeasureF>0) xiValue.valueFloat=100*currentItem.steps[rowIndex].measureF/maxMeasureF;
					else xiValue.valueFloat=0;
					xiValue.strikeout=currentItem.steps[rowIndex].good==false;
					result=xiValue;
				}
				break;
			default:result="";
			}
			return result;
		}
		public void unitsChanged()
		{
			// Any index other than 0 or 1 leaves the previous header set in place.
			if (Global.nkUnitsIndex==0) columnIndexes=columnIndexes0;
			if (Global.nkUnitsIndex==1) columnIndexes=columnIndexes1;
			headerChanged();
		}
		public void headerChanged()
		{
			// JTable copies header text into each TableColumn, so the header values are reset
			// directly, mapping through getModelIndex in case columns were reordered. The repaint
			// call resolves to the enclosing panel, because AbstractTableModel has no repaint
			// method.
			for (int a=getColumnCount()-1;a>=0;a--)
			{
				int modelIndex=singleTable.getColumnModel().getColumn(a).getModelIndex();
				singleTable.getColumnModel().getColumn(a).setHeaderValue(singleTableModel.getColumnName(modelIndex));
			}
			repaint();
		}
	}
	private class MultiTableModel extends AbstractTableModel
	{
		/**
		 * Seven columns, matching the renderer and width setup in createMultiTable; the two sets
		 * differ only at index 5, the column whose measureF value is formatted according to
		 * Global.nkUnitsIndex.
		 */
		private int columnIndexes0[]={1179,1180,1181,1276,1278,1190,1208},
			columnIndexes1[]={1179,1180,1181,1276,1278,1206,1208},
			columnIndexes[]=columnIndexes0;
		public String getColumnName(int column){return Global.getResourceText(columnIndexes[column]);}
		public int getColumnCount(){return columnIndexes.length;}
		public int getRowCount()
		{
			// Without a query, the table shows no rows.
			if (Global.query==null) return 0;
			return Global.query.nkList.getCount();
		}
		public Object getValueAt(int rowIndex,int columnIndex)
		{
			if (Global.query==null) return "";
			if (Global.query.nkList.getCount()<=rowIndex) return "";
			Data.NkItem item=(Data.NkItem)Global.query.nkList.getItem(rowIndex);
			Object result=null;
			switch (columnIndex)
			{
			case 0:result=Global.dateToStr(item.date);break;
			case 1:result=Global.timeToStr(item.date);break;
			case 2:result=Integer.toString(item.number);break;
			case 3:result=Global.nkFastenerToStr(item);break;
			case 4:result=Global.nkGeometryToStr(item.anchorD);break;
			case 5:result=Global.fToStr(item.measureF,Global.nkUnitsIndex);break;
			case 6:
				// epsilon is null when fewer than two steps are good, and the cell is then left
				// blank.
				if (item.epsilon!=null) result=Global.epsilonToStr(item.epsilon);
				else result="";
				break;
			default:result="";
			}
			return result;
		}
		public void unitsChanged()
		{
			if (Global.nkUnitsIndex==0) columnIndexes=columnIndexes0;
			if (Global.nkUnitsIndex==1) columnIndexes=columnIndexes1;
			headerChanged();
		}
		public void headerChanged()
		{
			for (int a=getColumnCount()-1;a>=0;a--)
			{
				int modelIndex=multiTable.getColumnModel().getColumn(a).getModelIndex();
				multiTable.getColumnModel().getColumn(a).setHeaderValue(multiTableModel.getColumnName(modelIndex));
			}
			repaint();
		}
	}
}
