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

class NkPanel extends JPanel
{
	// members
	private JPanel mainPanel=this;
	private JPanel toolbarPanel0=new JPanel();
	private JLabel unitsLabel=new JLabel();
	private JComboBox unitsComboBox=new JComboBox();
	private ActionListener unitsComboBoxListener=new ActionListener()
	{
		public void actionPerformed(ActionEvent e){unitsComboBox_actionPerformed(e);}
	};
	private JPanel dataPanel0=new JPanel();
	private JSplitPane tablesCommentsSplitPane=new JSplitPane();
	private JPanel commentsPanel0=new JPanel();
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
	private JPanel navigatorPanel0=new JPanel();
	private BzNavigator navigator=new BzNavigator();
	private Data.NkItem currentItem=null;
	private Changeable onChange=null;

	// constructor
	public NkPanel()
	{
		createMainPanel();
		this.addComponentListener(new ComponentAdapter(){public void componentShown(ComponentEvent e){mainPanel_componentShown(e);}});
	}
	private void mainPanel_componentShown(ComponentEvent e)
	{
		// Proportional divider locations only take effect once the split pane has a size, which is
		// why this runs when the panel is shown.
		tablesCommentsSplitPane.setDividerLocation(0.7);
		tablesSplitPane.setDividerLocation(0.8);
	}
	// main panel
	private void createMainPanel()
	{
		JPanel panel0=mainPanel;
		panel0.setLayout(new BorderLayout());
		panel0.add(toolbarPanel0,BorderLayout.NORTH);
		panel0.add(navigatorPanel0,BorderLayout.SOUTH);
		panel0.add(dataPanel0,BorderLayout.CENTER);
		createToolbarPanel0();
		createNavigatorPanel0();
		createDataPanel0();
	}
	private void createToolbarPanel0()
	{
		JPanel panel0=toolbarPanel0;
		panel0.setLayout(new BoxLayout(panel0,BoxLayout.X_AXIS));
		panel0.add(Box.createHorizontalStrut(4));
		panel0.add(unitsLabel);
		panel0.add(Box.createHorizontalStrut(4));
		panel0.add(unitsComboBox);
		panel0.add(Box.createHorizontalGlue());
		createUnitsComboBox();
	}
	private void createUnitsComboBox()
	{
		JComboBox comboBox0=unitsComboBox;
		Dimension dimension0=comboBox0.getPreferredSize();
		// The width is fixed at 100 and also used as the maximum, so the X-axis BoxLayout does not
		// stretch the combo to the toolbar's width.
		dimension0.width=100;
		comboBox0.setPreferredSize(dimension0);
		comboBox0.setMaximumSize(dimension0);
		comboBox0.setMinimumSize(new Dimension(0,0));
		comboBox0.setRenderer(new IndexedTextListCellRenderer());
		comboBox0.addActionListener(unitsComboBoxListener);
	}
	public void unitsComboBox_actionPerformed(ActionEvent e)
	{
		Global.nkUnitsIndex=unitsComboBox.getSelectedIndex();
		// single table
		SingleTableModel model0=(SingleTableModel)singleTable.getModel();
		model0.unitsChanged();
		// multi table
		MultiTableModel model1=(MultiTableModel)multiTable.getModel();
		model1.unitsChanged();
	}
	private void createNavigatorPanel0()
	{
		JPanel panel0=navigatorPanel0;
		panel0.setLayout(new BorderLayout());
		panel0.add(navigator,BorderLayout.WEST);
		createNavigator();
	}
	private void createNavigator()
	{
		BzNavigator navigator0=navigator;
		navigator0.setFirstButtonIcon(loadIcon("firstrecord.gif"));
		navigator0.setPriorButtonIcon(loadIcon("priorrecord.gif"));
		navigator0.setNextButtonIcon(loadIcon("nextrecord.gif"));
		navigator0.setLastButtonIcon(loadIcon("lastrecord.gif"));
		navigator0.setDeleteButtonIcon(loadIcon("deleterecord.gif"));
		navigator0.addFirstButtonActionListener(new ActionListener(){public void actionPerformed(ActionEvent e){navigatorFirstButton_actionPerformed(e);}});
		navigator0.addPriorButtonActionListener(new ActionListener(){public void actionPerformed(ActionEvent e){navigatorPriorButton_actionPerformed(e);}});
		navigator0.addNextButtonActionListener(new ActionListener(){public void actionPerformed(ActionEvent e){navigatorNextButton_actionPerformed(e);}});
		navigator0.addLastButtonActionListener(new ActionListener(){public void actionPerformed(ActionEvent e){navigatorLastButton_actionPerformed(e);}});
		navigator0.addDeleteButtonActionListener(new ActionListener(){public void actionPerformed(ActionEvent e){navigatorDeleteButton_actionPerformed(e);}});
	}
	private Icon loadIcon(String name)
	{
		ImageIcon result=null;
		// A missing resource makes the ImageIcon constructor throw; the exception is swallowed and
		// the button gets a null icon.
		try{result=new ImageIcon(getClass().getResource("/resources/"+name));}catch(Exception e){}
		return result;
	}
	private void navigatorFirstButton_actionPerformed(ActionEvent e){gotoFirstRecord();}
	private void navigatorPriorButton_actionPerformed(ActionEvent e)
	{
		ListSelectionModel model=multiTable.getSelectionModel();
		// With no selection the minimum index is -1, so Prior does nothing.
		int index=model.getMinSelectionIndex()-1;
		if (index>=0) model.setSelectionInterval(index,index);
	}
	private void navigatorNextButton_actionPerformed(ActionEvent e)
	{
		ListSelectionModel model=multiTable.getSelectionModel();
		// With no selection the minimum index is -1, so Next selects the first row if there is
		// one.
		int index=model.getMinSelectionIndex()+1;
		if (index<Global.query.nkList.getCount()) model.setSelectionInterval(index,index);
	}
	private void navigatorLastButton_actionPerformed(ActionEvent e){gotoLastRecord();}
	private void navigatorDeleteButton_actionPerformed(ActionEvent e)
	{
		int index=multiTable.getSelectionModel().getMinSelectionIndex();
		if (index<0) return;
		Data.Item item0=Global.query.nkList.getItem(index);
		Global.query.nkList.remove(index);
		Global.data.nkList.remove(item0);
		// The multi table is refreshed before re-selecting, so the new selection refers to rows
		// that still exist. A full-table change event clears the table's selection.
		dataChanged();
		// If the last row was deleted, the previous row is selected instead. If the list is now
		// empty, index becomes -1 and the current item is cleared.
		if (index==Global.query.nkList.getCount()) index--;
		if (index<0) setCurrentItem(null);
		else multiTable.getSelectionModel().setSelectionInterval(index,index);
		changed();
	}
	// data panel
	private void createDataPanel0()
	{
		JPanel panel0=dataPanel0;
		panel0.setLayout(new BorderLayout());
		panel0.add(tablesCommentsSplitPane,BorderLayout.CENTER);
		createTablesCommentsSplitPane();
	}
	private void createTablesCommentsSplitPane()
	{
		JSplitPane splitPane0=tablesCommentsSplitPane;
		splitPane0.setOneTouchExpandable(true);
		splitPane0.setOrientation(JSplitPane.VERTICAL_SPLIT);
		splitPane0.setTopComponent(tablesSplitPane);
		splitPane0.setBottomComponent(commentsPanel0);
		createCommentsPanel0();
		createTablesSplitPane();
	}
	private void createCommentsPanel0()
	{
		JPanel panel0=commentsPanel0;
		panel0.setLayout(new BorderLayout());
		panel0.add(commentsLabel,BorderLayout.NORTH);
		panel0.add(commentsScrollPane,BorderLayout.CENTER);
		createCommentsScrollPane();
	}
	private void createCommentsScrollPane()
	{
		commentsScrollPane.setViewportView(commentsTextArea);
		createCommentsTextArea();
	}
	private void createCommentsTextArea()
	{
		JTextArea textArea0=commentsTextArea;
		textArea0.setLineWrap(false);
		textArea0.getDocument().addDocumentListener(new DocumentListener()
			{
				public void changedUpdate(DocumentEvent e){changed();}
				public void removeUpdate(DocumentEvent e){changed();}
				public void insertUpdate(DocumentEvent e){changed();}
			});
	}
	private void createTablesSplitPane()
	{
		JSplitPane splitPane0=tablesSplitPane;
		splitPane0.setOneTouchExpandable(true);
		splitPane0.setOrientation(JSplitPane.HORIZONTAL_SPLIT);
		splitPane0.setLeftComponent(multiTableScrollPane);
		splitPane0.setRightComponent(singleTableScrollPane);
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
		JTable table0=multiTable;
		table0.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		table0.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		// The model must be set before the columns below are configured, because the column model
		// is built from it and expects seven columns.
		table0.setModel(multiTableModel);
		table0.getTableHeader().setDefaultRenderer(new IndexedTextTableCellRenderer());
		DefaultTableCellRenderer renderer0=null;
		renderer0=new DefaultTableCellRenderer();
		renderer0.setHorizontalAlignment(DefaultTableCellRenderer.RIGHT);
		// Columns 2, 4 and 5 share one right-aligned renderer, and column 6 is centered.
		table0.getColumnModel().getColumn(2).setCellRenderer(renderer0);
		table0.getColumnModel().getColumn(4).setCellRenderer(renderer0);
		table0.getColumnModel().getColumn(5).setCellRenderer(renderer0);
		renderer0=new DefaultTableCellRenderer();
		renderer0.setHorizontalAlignment(DefaultTableCellRenderer.CENTER);
		table0.getColumnModel().getColumn(6).setCellRenderer(renderer0);
		table0.getColumnModel().getColumn(0).setPreferredWidth(60);
		table0.getColumnModel().getColumn(1).setPreferredWidth(60);
		table0.getColumnModel().getColumn(2).setPreferredWidth(60);
		table0.getColumnModel().getColumn(3).setPreferredWidth(100);
		table0.getColumnModel().getColumn(4).setPreferredWidth(88);
		table0.getColumnModel().getColumn(5).setPreferredWidth(60);
		table0.getColumnModel().getColumn(6).setPreferredWidth(80);
		table0.getSelectionModel().addListSelectionListener(new ListSelectionListener()
		{
			public void valueChanged(ListSelectionEvent e){multiTableSelectionModel_valueChanged(e);}
		});
		table0.addKeyListener(new KeyAdapter(){public void keyPressed(KeyEvent e){multiTable_keyPressed(e);}});
	}
	private void multiTableSelectionModel_valueChanged(ListSelectionEvent e)
	{
		// Intermediate events during a mouse drag are ignored, so the current item changes only
		// once per selection.
		if (e.getValueIsAdjusting()) return;
		int index=((ListSelectionModel)e.getSource()).getMinSelectionIndex();
		Data.NkItem item0=null;
		// An out-of-range index or an empty selection clears the current item.
		if ((index>=0)&&(index<Global.query.nkList.getCount())) item0=(Data.NkItem)Global.query.nkList.getItem(index);
		setCurrentItem(item0);
	}
	private void multiTable_keyPressed(KeyEvent e)
	{
		// The Delete key does the same as the navigator's delete button.
		if (e.getKeyCode()==KeyEvent.VK_DELETE) navigatorDeleteButton_actionPerformed(null);
	}
	private void createSingleTableScrollPane()
	{
		singleTableScrollPane.setViewportView(singleTable);
		createSingleTable();
	}
	private void createSingleTable()
	{
		JTable table0=singleTable;
		table0.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		table0.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		table0.setModel(singleTableModel);
		table0.getTableHeader().setDefaultRenderer(new IndexedTextTableCellRenderer());
		XiTableCellRenderer renderer0=new XiTableCellRenderer();
		renderer0.setHorizontalAlignment(DefaultTableCellRenderer.RIGHT);
		table0.getColumnModel().getColumn(0).setCellRenderer(renderer0);
		XiTableChartCellRenderer renderer1=new XiTableChartCellRenderer();
		table0.getColumnModel().getColumn(1).setCellRenderer(renderer1);
		table0.getColumnModel().getColumn(0).setPreferredWidth(60);
		table0.getColumnModel().getColumn(1).setPreferredWidth(60);
		createSingleTablePopupMenu();
	}
	private void createSingleTablePopupMenu()
	{
		singleTable.addMouseListener(new MouseAdapter()
		{
			// Both press and release are checked because the popup trigger comes on different
			// events on different platforms.
			public void mousePressed(MouseEvent event){showMenu(event);}
			public void mouseReleased(MouseEvent event){showMenu(event);}
			private void showMenu(MouseEvent event)
			{
				if (event.isPopupTrigger()==false) return;
				if (currentItem==null) return;
				if (currentItem.steps==null) return;
				// The menu acts on the selected row, not on the row under the pointer.
				int index=singleTable.getSelectedRow();
				if ((index<0)||(index>=currentItem.steps.length)) return;
				JPopupMenu menu=new JPopupMenu();
				// Only the opposite state is offered. Both menu items call the same toggle.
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
	private void menuItem_actionPerformed(ActionEvent event)
	{
		Object source=event.getSource();
		if (source==goodSingleTableMenuItem) goodSingleTableMenuItem_actionPerformed(event);
		if (source==badSingleTableMenuItem) badSingleTableMenuItem_actionPerformed(event);
	}
	private void goodSingleTableMenuItem_actionPerformed(ActionEvent event){toggleGoodBad();}
	private void badSingleTableMenuItem_actionPerformed(ActionEvent event){toggleGoodBad();}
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
			currentItem.epsilon=null;
			// A single good step gets no epsilon. A zero mean gives 0 rather than dividing by
			// zero.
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
		// The listener is detached while the combo is refilled. Otherwise removeAllItems and
		// addItem would fire unitsComboBox_actionPerformed and overwrite Global.nkUnitsIndex
		// before it is read back below. The index must be 0 or 1, matching the two items.
		unitsComboBox.removeActionListener(unitsComboBoxListener);
		unitsComboBox.removeAllItems();
		unitsComboBox.addItem(Global.getResourceText(1279));
		unitsComboBox.addItem(Global.getResourceText(1280));
		unitsComboBox.setSelectedIndex(Global.nkUnitsIndex);
		unitsComboBox.addActionListener(unitsComboBoxListener);
		badSingleTableMenuItem.setText(Global.getResourceText(1271));
		goodSingleTableMenuItem.setText(Global.getResourceText(1272));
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
	public void setOnChange(Changeable onChange0){onChange=onChange0;}
	/**
	 * The document listener still fires here, so clearing is reported through the change callback.
	 */
	public void clear(){commentsTextArea.setText("");}
	public void setCurrentItem(Data.Item item0)
	{
		// The change callback is held back while the comments box is reloaded; otherwise setText
		// would report an edit just for switching items. The old item's text is saved first so it
		// is not lost.
		Changeable tempChangeable=onChange;
		onChange=null;
		if (currentItem!=null) currentItem.comments=commentsTextArea.getText();
		// Any item passed in must be a Data.NkItem or null; any other type fails this cast.
		currentItem=(Data.NkItem)item0;
		commentsTextArea.setText(currentItem==null?"":currentItem.comments);
		// Moving the caret to 0 shows newly loaded comments from the top.
		commentsTextArea.setCaretPosition(0);
		onChange=tempChangeable;
		// single table
		TableModelEvent event=new TableModelEvent(singleTableModel);
		singleTable.tableChanged(event);
		// navigator
		if (currentItem==null) navigator.applyPosition(0,0);
		else
		{
			ListSelectionModel sm=multiTable.getSelectionModel();
			int index=sm.getMinSelectionIndex();
			navigator.applyPosition(index,Global.query.nkList.getCount());
		}
	}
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
	public void delete()
	{
		// The comments are cleared first. The document listener reports this through the change
		// callback even if nothing is deleted.
		commentsTextArea.setText("");
		boolean deleted=false;
		int dataIndex=Global.data.nkList.getCount()-1;
		for (int queryIndex=Global.query.nkList.getCount()-1;queryIndex>=0;queryIndex--)
		{
			Data.Item item0=Global.query.nkList.getItem(queryIndex);
			// Both lists are walked backwards and dataIndex is never reset, so each data item is
			// checked at most once. This assumes query items appear in the data list in the same
			// relative order. Once one query item is not found, dataIndex stays at -1 and no later
			// query item is removed.
			for (;dataIndex>=0;dataIndex--) if (Global.data.nkList.getItem(dataIndex)==item0)
			{
				// The post-decrement removes the match and moves the search past it, so the next
				// query item is looked for only among earlier data items.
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
			// Rows past the current steps array return an empty string instead of failing, in case
			// the table asks before it has been refreshed.
			if (currentItem==null) return "";
			if (currentItem.steps==null) return "";
			if (currentItem.steps.length<=rowIndex) return "";
			Object result=null;
			switch (columnIndex)
			{
			case 0:
				{
					XiValue result0=new XiValue();
					result0.valueString=Global.fToStr(new Float(currentItem.steps[rowIndex].measureF),Global.nkUnitsIndex);
					result0.strikeout=currentItem.steps[rowIndex].good==false;
					result=result0;
				}
				break;
			case 1:
				{
					XiValue result0=new XiValue();
					// Bars are scaled to the largest measure among all steps, including struck-out
					// ones. For example, a maximum of 20 and a measure of 5 give 25. If no measure
					// is positive, every bar is 0.
					float maxMeasureF=0;
					for (int a=0;a<currentItem.steps.length;a++) if (maxMeasureF<currentItem.steps[a].measureF) maxMeasureF=currentItem.steps[a].measureF;
					if (maxMeasureF>0) result0.valueFloat=100*currentItem.steps[rowIndex].measureF/maxMeasureF;
					else result0.valueFloat=0;
					result0.strikeout=currentItem.steps[rowIndex].good==false;
					result=result0;
				}
				break;
			default:result="";
			}
			return result;
		}
		public void unitsChanged()
		{
			// Only units indexes 0 and 1 switch the header set; any other value keeps the current
			// one. The two sets differ only in the measure column header.
			if (Global.nkUnitsIndex==0) columnIndexes=columnIndexes0;
			if (Global.nkUnitsIndex==1) columnIndexes=columnIndexes1;
			headerChanged();
		}
		public void headerChanged()
		{
			// Each view column is mapped through its model index, because the header value is
			// stored per view column and columns may have been reordered.
			for (int a=getColumnCount()-1;a>=0;a--)
			{
				int columnIndex0=singleTable.getColumnModel().getColumn(a).getModelIndex();
				singleTable.getColumnModel().getColumn(a).setHeaderValue(singleTableModel.getColumnName(columnIndex0));
			}
			repaint();
		}
	}
	private class MultiTableModel extends AbstractTableModel
	{
		private int columnIndexes0[]={1179,1180,1181,1276,1278,1190,1208},
			columnIndexes1[]={1179,1180,1181,1276,1278,1206,1208},
			columnIndexes[]=columnIndexes0;
		public String getColumnName(int column){return Global.getResourceText(columnIndexes[column]);}
		public int getColumnCount(){return columnIndexes.length;}
		public int getRowCount()
		{
			if (Global.query==null) return 0;
			return Global.query.nkList.getCount();
		}
		public Object getValueAt(int rowIndex,int columnIndex)
		{
			if (Global.query==null) return "";
			// Rows past the query list return an empty string instead of failing.
			if (Global.query.nkList.getCount()<=rowIndex) return "";
			Data.NkItem item0=(Data.NkItem)Global.query.nkList.getItem(rowIndex);
			Object result=null;
			switch (columnIndex)
			{
			case 0:result=Global.dateToStr(item0.date);break;
			case 1:result=Global.timeToStr(item0.date);break;
			case 2:result=Integer.toString(item0.number);break;
			case 3:result=Global.nkFastenerToStr(item0);break;
			case 4:result=Global.nkGeometryToStr(item0.anchorD);break;
			case 5:result=Global.fToStr(item0.measureF,Global.nkUnitsIndex);break;
			case 6:
				// Items without an epsilon, such as those with one or no good step, show an empty
				// cell.
				if (item0.epsilon!=null) result=Global.epsilonToStr(item0.epsilon);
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
			// Each view column is mapped through its model index, as in the single table, since
			// view order can differ from model order.
			for (int a=getColumnCount()-1;a>=0;a--)
			{
				int columnIndex0=multiTable.getColumnModel().getColumn(a).getModelIndex();
				multiTable.getColumnModel().getColumn(a).setHeaderValue(multiTableModel.getColumnName(columnIndex0));
			}
			repaint();
		}
	}
}
