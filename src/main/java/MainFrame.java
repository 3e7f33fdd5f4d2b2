/*
 * Builds the application's main window: a menu bar and tool bar whose items and buttons all route
 * through menuItem_actionPerformed, a file-name strip, and a tabbed pane of four data panels that
 * is attached only while a data file is open. Shared state lives in Global: the opened, edited and
 * name flags, the loaded data and its filtered query, the recent-file slots, the current directory
 * and the window size, which are written back on exit. Creating, opening, reading and querying
 * rebuild the query through queryData_accept and then move every panel to its first record.
 * closeDataFile guards new, open, reopen and exit: it offers to save edited data and returns false
 * when the caller must stop.
 */
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.HeadlessException;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.print.PageFormat;
import java.awt.print.PrinterJob;
import java.io.File;
import java.util.Calendar;
import java.util.GregorianCalendar;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JToolBar;
import javax.swing.WindowConstants;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;

/**
 * The frame leaves the JVM itself through System.exit in frame_windowClosing once the close guard
 * has passed.
 */
class MainFrame extends JFrame {

	private JPanel                   mainPanel          = new JPanel();

	private JMenuBar                 menuBar            = new JMenuBar();

	private JMenu                    fileMenu           = new JMenu();
	private JMenuItem                newMenuItem        = new JMenuItem();
	private JMenuItem                openMenuItem       = new JMenuItem();
	private JMenu                    reopenMenu         = new JMenu();
	/**
	 * Recent-file list bound to reopenMenu in createMru. Its item texts are absolute file names.
	 * closeDataFile puts the closed file back with addToTop, and the startup "open last" choice
	 * reads item 0.
	 */
	private Mru                      mru                = new Mru();
	private JMenuItem                closeMenuItem      = new JMenuItem();
	private JMenuItem                saveMenuItem       = new JMenuItem();
	private JMenuItem                saveAsMenuItem     = new JMenuItem();
	private JMenuItem                exportToExcelMenuItem
	                                                    = new JMenuItem();
	private JMenuItem                summaryMenuItem    = new JMenuItem();
	private JMenuItem                readMenuItem       = new JMenuItem();
	private JMenuItem                queryMenuItem      = new JMenuItem();
	private JMenuItem                deleteMenuItem     = new JMenuItem();
	private JMenuItem                pageMenuItem       = new JMenuItem();
	private JMenuItem                reportMenuItem     = new JMenuItem();
	private JMenuItem                exitMenuItem       = new JMenuItem();

	private JMenu                    optionsMenu        = new JMenu();
	private JMenuItem                connectionMenuItem = new JMenuItem();
	private JMenuItem                languageMenuItem   = new JMenuItem();

	private JMenu                    helpMenu           = new JMenu();
	private JMenuItem                aboutMenuItem      = new JMenuItem();

	private JToolBar                 toolBar            = new JToolBar();

	private JButton                  newButton          = new JButton();
	private JButton                  openButton         = new JButton();
	private JButton                  closeButton        = new JButton();
	private JButton                  saveButton         = new JButton();
	private JButton                  exportToExcelButton
	                                                    = new JButton();
	private JButton                  readButton         = new JButton();
	private JButton                  queryButton        = new JButton();
	private JButton                  deleteButton       = new JButton();
	private JButton                  reportButton       = new JButton();

	private JPanel                   filePanel          = new JPanel();

	private JPanel                   fileNamePanel      = new JPanel();
	private JLabel                   fileNameCaptionLabel = new JLabel();
	private JLabel                   fileNameLabel      = new JLabel();

	/**
	 * This pane is not added to filePanel at construction. newDataFile and openDataFile add it,
	 * and closeDataFile removes it, so the four panels are visible only while a file is open.
	 */
	private JTabbedPane              fileTabbedPane     = new JTabbedPane();
	private DescriptionPanel         descriptionPanel   = new DescriptionPanel();
	private AgPanel                  agPanel            = new AgPanel();
	private OsPanel                  osPanel            = new OsPanel();
	private NkPanel                  nkPanel            = new NkPanel();

	/**
	 * Menus and panels are built before languageChanged because it sets text on every item, tab
	 * and tool tip and so needs them to exist. The default close operation is DO_NOTHING_ON_CLOSE,
	 * so the window stays open whenever frame_windowClosing declines to exit.
	 */
	public MainFrame() throws HeadlessException {

		// Init
		setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		setContentPane(mainPanel);
		setJMenuBar(menuBar);

		createMenuBar();
		createMainPanel();

		setIconImage(new ImageIcon(getClass().getResource("/resources/mainicon.gif")).getImage());

		// Events
		addWindowListener(new WindowAdapter() {

			public void windowOpened(WindowEvent e) {
				frame_windowOpened(e);
			}

			public void windowClosing(WindowEvent e) {
				frame_windowClosing(e);
			}

		});

		// UI
		languageChanged();

		// The size comes from the values frame_windowClosing stored on the last exit, so the
		// window reopens at the size the user left it.
		setSize(Global.mainFrameWidth, Global.mainFrameHeight);

		Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
		// Centres the frame on the screen. For example, a 1920x1080 screen and an 800x600 frame
		// give the location (560, 240).
		setLocation((int) (d.getWidth() - getWidth()) / 2, (int) (d.getHeight() - getHeight()) / 2);

		// Runs last so the enabled state of the buttons and items matches the Global flags as they
		// stand at startup.
		setMenuItemsState();
	}

	/**
	 * Shows the startup dialog only when it is enabled. "Open last" is disabled when the list is
	 * empty, so case 1 can rely on mru.getItem(0) existing. Choices 0 and 2 go through doClick, so
	 * they use the same handlers as the menu items.
	 */
	private void frame_windowOpened(WindowEvent event) {
		if (Global.startupDialogEnabled) {
			StartupDialog dialog = new StartupDialog(this);
			if (mru.getCount() == 0) {
				dialog.disableOpenLastRadioButton();
			}
			dialog.setVisible(true);
			// 0 = open, 1 = open last, 2 = create new
			switch (dialog.getChoice()) {
				case 0:
					openMenuItem.doClick();
					break;
				case 1:
					// Builds an event by hand whose source is the first recent item, because
					// mru_actionPerformed reads the file name from the source's text.
					mru_actionPerformed(new ActionEvent(mru.getItem(0),
					ActionEvent.ACTION_PERFORMED, null));
					break;
				case 2:
					newMenuItem.doClick();
					break;
			}
		}
	}

	/**
	 * Runs for the title-bar close and for File > Exit. If closeDataFile returns false, nothing is
	 * saved and the frame stays open.
	 */
	private void frame_windowClosing(WindowEvent event) {
		if (closeDataFile()) {
			Global.mainFrameWidth = getWidth();
			Global.mainFrameHeight = getHeight();

			// Copies at most MRU_COUNT names back to Global.mru and blanks the rest. For example,
			// with four slots and two recent files, slots 0 and 1 get the names and slots 2 and 3
			// get "", which createMru skips on the next start.
			int n = Global.MRU_COUNT;
			if (mru.getCount() < n)
				n = mru.getCount();
			for (int i = 0; i < n; i++)
				Global.mru[i] = mru.getItem(i).getText();
			for (int i = n; i < Global.MRU_COUNT; i++)
				Global.mru[i] = "";

			// Settings are saved before exit so the size, recent list and path persist.
			Global.save();

			System.exit(0);
		}
	}

	private void createMenuBar() {

		BzBorder border = new BzBorder();
		border.setOuterBevelType(BzBorder.BEVEL_RAISED);
		border.setInnerBevelType(BzBorder.BEVEL_LOWERED);
		border.setLeftEnabled(false);
		border.setRightEnabled(false);
		border.setTopEnabled(false);
		menuBar.setBorder(border);

		menuBar.add(fileMenu);
		menuBar.add(optionsMenu);
		menuBar.add(helpMenu);

		createFileMenu();
		createOptionsMenu();
		createHelpMenu();

		createReopenMenu();
	}

	/**
	 * The items are placed first and then given icons and the shared listener. createMru runs last
	 * because it needs reopenMenu, which has already been added to the menu by then.
	 */
	private void createFileMenu() {

		fileMenu.add(newMenuItem);
		fileMenu.add(openMenuItem);
		fileMenu.add(reopenMenu);
		fileMenu.add(closeMenuItem);
		fileMenu.addSeparator();
		fileMenu.add(saveMenuItem);
		fileMenu.add(saveAsMenuItem);
		fileMenu.addSeparator();
		fileMenu.add(exportToExcelMenuItem);
		fileMenu.addSeparator();
		fileMenu.add(summaryMenuItem);
		fileMenu.add(readMenuItem);
		fileMenu.addSeparator();
		fileMenu.add(queryMenuItem);
		fileMenu.add(deleteMenuItem);
		fileMenu.addSeparator();
		fileMenu.add(pageMenuItem);
		fileMenu.add(reportMenuItem);
		fileMenu.addSeparator();
		fileMenu.add(exitMenuItem);

		createMenuItem(newMenuItem, "new.gif");
		createMenuItem(openMenuItem, "open.gif");
		createMenuItem(closeMenuItem, "close.gif");
		createMenuItem(saveMenuItem, "save.gif");
		createMenuItem(saveAsMenuItem, "empty.gif");
		createMenuItem(exportToExcelMenuItem, "excel.gif");
		createMenuItem(summaryMenuItem, "empty.gif");
		createMenuItem(readMenuItem, "read.gif");
		createMenuItem(queryMenuItem, "query.gif");
		createMenuItem(deleteMenuItem, "delete.gif");
		createMenuItem(pageMenuItem, "empty.gif");
		createMenuItem(reportMenuItem, "print.gif");
		createMenuItem(exitMenuItem, "empty.gif");

		createMru();
	}

	/**
	 * Binds the list to reopenMenu before any add so that each entry becomes a menu item. Slots
	 * are trimmed, and blank ones are skipped, so a slot holding "  " adds nothing.
	 */
	private void createMru() {

		mru.setMaxCount(Global.MRU_COUNT);
		mru.setMenu(reopenMenu);

		for (int i = 0; i < Global.MRU_COUNT; i++) {
			String s = Global.mru[i].trim();
			if (s.length() > 0) {
				mru.add(s);
			}
		}

		mru.setActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				mru_actionPerformed(e);
			}

		});
	}

	/**
	 * The clicked item's text is the file name. The current file is closed first, and if the user
	 * cancels that prompt, nothing is opened.
	 */
	private void mru_actionPerformed(ActionEvent e) {
		if (closeDataFile()) {
			openDataFile(((JMenuItem) e.getSource()).getText());
		}
	}

	private void createOptionsMenu() {

		optionsMenu.add(connectionMenuItem);
		optionsMenu.add(languageMenuItem);

		createMenuItem(connectionMenuItem, null);
		createMenuItem(languageMenuItem, null);
	}

	private void createHelpMenu() {

		helpMenu.add(aboutMenuItem);

		createMenuItem(aboutMenuItem, null);
	}

	private void createReopenMenu() {

		reopenMenu.setIcon(new ImageIcon(getClass().getResource("/resources/empty.gif")));
	}

	/**
	 * A null or empty image name leaves the item without an icon. Any exception while loading the
	 * icon is ignored, so the item simply shows no icon. Every item gets the same dispatching
	 * listener.
	 */
	private void createMenuItem(JMenuItem mi, String imgName) {
		if (imgName != null)
			if (imgName.length() > 0) try {
				mi.setIcon(new ImageIcon(getClass()
						.getResource("/resources/" + imgName)));
			} catch (Exception e) {
			}
		mi.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				menuItem_actionPerformed(e);
			}

		});
	}

	private void createMainPanel() {

		mainPanel.setLayout(new BorderLayout());

		mainPanel.add(toolBar, BorderLayout.NORTH);
		mainPanel.add(filePanel, BorderLayout.CENTER);

		createToolBar();
		createFilePanel();
	}

	private void createToolBar() {

		toolBar.setFloatable(false);

		toolBar.add(newButton);
		toolBar.add(openButton);
		toolBar.add(closeButton);
		toolBar.add(saveButton);
		toolBar.addSeparator();
		toolBar.add(exportToExcelButton);
		toolBar.addSeparator();
		toolBar.add(readButton);
		toolBar.addSeparator();
		toolBar.add(queryButton);
		toolBar.add(deleteButton);
		toolBar.addSeparator();
		toolBar.add(reportButton);

		createToolBarButton(newButton, "new.gif");
		createToolBarButton(openButton, "open.gif");
		createToolBarButton(closeButton, "close.gif");
		createToolBarButton(saveButton, "save.gif");
		createToolBarButton(exportToExcelButton, "excel.gif");
		createToolBarButton(readButton, "read.gif");
		createToolBarButton(queryButton, "query.gif");
		createToolBarButton(deleteButton, "delete.gif");
		createToolBarButton(reportButton, "print.gif");
	}

	/**
	 * Tool-bar buttons share menuItem_actionPerformed with the menu items; the dispatcher tells
	 * them apart by identity.
	 */
	private void createToolBarButton(JButton b, String imgName) {
		b.setIcon(new ImageIcon(getClass().getResource("/resources/" + imgName)));
		b.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				menuItem_actionPerformed(e);
			}
		});
	}

	private void createFilePanel() {

		BzBorder border = new BzBorder();
		border.setOuterBevelType(BzBorder.BEVEL_RAISED);
		filePanel.setBorder(BorderFactory.createCompoundBorder(border, new EmptyBorder(0, 0, 0, 0)));

		filePanel.setLayout(new BorderLayout());

		filePanel.add(fileNamePanel, BorderLayout.NORTH);

		createFileNamePanel();
		// Only builds the tabs. The pane is attached to filePanel later, when a file is created or
		// opened.
		createFileTabbedPane();
	}

	private void createFileNamePanel() {

		BzBorder border = new BzBorder();
		border.setOuterBevelType(BzBorder.BEVEL_LOWERED);
		border.setLeftEnabled(false);
		border.setRightEnabled(false);

		EmptyBorder eBorder = new EmptyBorder(2, 2, 2, 2);

		fileNamePanel.setBorder(new CompoundBorder(border, eBorder));

		fileNamePanel.setLayout(new BorderLayout());

		fileNamePanel.add(fileNameCaptionLabel, BorderLayout.WEST);
		fileNamePanel.add(fileNameLabel, BorderLayout.CENTER);

		createFileNameLabel(fileNameCaptionLabel);
		createFileNameLabel(fileNameLabel);
	}

	private void createFileNameLabel(JLabel l) {
		l.setFont(new Font("SansSerif", Font.PLAIN, 11));
		l.setOpaque(true);
		l.setBackground(Color.BLACK);
		l.setForeground(Color.WHITE);
	}

	/**
	 * The tab order here must match the indexes 0 to 3 that languageChanged uses for titles. One
	 * Changeable instance is shared by all four panels, so any edit in any panel reaches
	 * dataChanged.
	 */
	private void createFileTabbedPane() {

		fileTabbedPane.setTabPlacement(JTabbedPane.TOP);

		fileTabbedPane.addTab("", descriptionPanel);
		fileTabbedPane.addTab("", agPanel);
		fileTabbedPane.addTab("", osPanel);
		fileTabbedPane.addTab("", nkPanel);

		Changeable changeable = new Changeable() {

			public void changed() {
				dataChanged();
			}
		};

		descriptionPanel.setOnChange(changeable);
		agPanel.setOnChange(changeable);
		osPanel.setOnChange(changeable);
		nkPanel.setOnChange(changeable);
	}

	/**
	 * Only the first edit after an open or save does work. It marks the file opened and edited and
	 * enables Save, and later edits return at the check without touching the menus again.
	 */
	private void dataChanged() {
		if (!Global.dataFileEdited) {
			Global.dataFileOpened = true;
			Global.dataFileEdited = true;
			setMenuItemsState();
		}
	}

	/**
	 * Public so other windows can refresh the frame. Save needs the file to be both opened and
	 * edited, while the other file actions need only opened. New, Open, Summary, Page, Exit and
	 * the Options and Help items are not touched here.
	 */
	public void setMenuItemsState() {
		boolean opened = Global.dataFileOpened;
		boolean edited = Global.dataFileEdited;

		closeMenuItem.setEnabled(opened);
		saveMenuItem.setEnabled(opened && edited);
		saveAsMenuItem.setEnabled(opened);
		exportToExcelMenuItem.setEnabled(opened);
		readMenuItem.setEnabled(opened);
		queryMenuItem.setEnabled(opened);
		deleteMenuItem.setEnabled(opened);
		reportMenuItem.setEnabled(opened);

		closeButton.setEnabled(opened);
		saveButton.setEnabled(opened && edited);
		exportToExcelButton.setEnabled(opened);
		readButton.setEnabled(opened);
		queryButton.setEnabled(opened);
		deleteButton.setEnabled(opened);
		reportButton.setEnabled(opened);
	}

	/**
	 * Re-reads every caption from the language resource and then asks each panel to relabel
	 * itself. It runs at construction and again after the language dialog closes.
	 */
	private void languageChanged() {
		setTitle(Global.getResourceText(1100));

		setMenuText(fileMenu, 1101);
		setMenuText(reopenMenu, 1119);
		setMenuText(optionsMenu, 1103);
		setMenuText(helpMenu, 1105);

		setMenuItemText(newMenuItem, 1111);
		setMenuItemText(openMenuItem, 1113);
		setMenuItemText(closeMenuItem, 1115);
		setMenuItemText(saveMenuItem, 1117);
		setMenuItemText(saveAsMenuItem, 1135);
		setMenuItemText(exportToExcelMenuItem, 1121);
		setMenuItemText(summaryMenuItem, 1123);
		setMenuItemText(readMenuItem, 1125);
		setMenuItemText(queryMenuItem, 1127);
		setMenuItemText(deleteMenuItem, 1129);
		setMenuItemText(pageMenuItem, 1131);
		setMenuItemText(reportMenuItem, 1133);
		setMenuItemText(exitMenuItem, 1137);
		setMenuItemText(connectionMenuItem, 1192);
		setMenuItemText(languageMenuItem, 1107);
		setMenuItemText(aboutMenuItem, 1109);

		newButton.setToolTipText(Global.getResourceText(1147));
		openButton.setToolTipText(Global.getResourceText(1146));
		closeButton.setToolTipText(Global.getResourceText(1145));
		saveButton.setToolTipText(Global.getResourceText(1144));
		exportToExcelButton.setToolTipText(Global.getResourceText(1143));
		readButton.setToolTipText(Global.getResourceText(1142));
		queryButton.setToolTipText(Global.getResourceText(1141));
		deleteButton.setToolTipText(Global.getResourceText(1150));
		reportButton.setToolTipText(Global.getResourceText(1149));

		mru.setEmptyMenuItemText(Global.getResourceText(1153));

		fileNameCaptionLabel.setText(Global.getResourceText(1152));

		// Tab titles are set by position, so they rely on the tab order fixed in
		// createFileTabbedPane.
		fileTabbedPane.setTitleAt(0, Global.getResourceText(1154));
		fileTabbedPane.setTitleAt(1, Global.getResourceText(1183));
		fileTabbedPane.setTitleAt(2, Global.getResourceText(1184));
		fileTabbedPane.setTitleAt(3, Global.getResourceText(1275));

		descriptionPanel.languageChanged();
		agPanel.languageChanged();
		osPanel.languageChanged();
		nkPanel.languageChanged();
	}

	/**
	 * Each resource id holds the text, and the next id holds the mnemonic. For example, id 1101
	 * gives the File menu's text, and the first character of resource 1102 becomes its mnemonic.
	 * An empty mnemonic string leaves none set.
	 */
	private void setMenuText(JMenu m, int id) {
		m.setText(Global.getResourceText(id));
		String s = Global.getResourceText(id + 1);
		if (s.length() > 0) {
			m.setMnemonic(s.charAt(0));
		}
	}

	private void setMenuItemText(JMenuItem mi, int id) {
		mi.setText(Global.getResourceText(id));
		String s = Global.getResourceText(id + 1);
		if (s.length() > 0) {
			mi.setMnemonic(s.charAt(0));
		}
	}

	private void setFileNameLabel() {
		fileNameLabel.setText(Global.dataFileName);
	}

	/**
	 * Routes by source identity. Each tool-bar button calls the same handler as its matching menu
	 * item, and an unknown source does nothing.
	 */
	private void menuItem_actionPerformed(ActionEvent e) {
		Object o = e.getSource();

		if (o == newMenuItem)
			newMenuItem_actionPerformed(e);
		if (o == openMenuItem)
			openMenuItem_actionPerformed(e);
		if (o == closeMenuItem)
			closeMenuItem_actionPerformed(e);
		if (o == saveMenuItem)
			saveMenuItem_actionPerformed(e);
		if (o == saveAsMenuItem)
			saveAsMenuItem_actionPerformed(e);
		if (o == exportToExcelMenuItem)
			exportToExcelMenuItem_actionPerformed(e);
		if (o == summaryMenuItem)
			summaryMenuItem_actionPerformed(e);
		if (o == readMenuItem)
			readMenuItem_actionPerformed(e);
		if (o == queryMenuItem)
			queryMenuItem_actionPerformed(e);
		if (o == deleteMenuItem)
			deleteMenuItem_actionPerformed(e);
		if (o == pageMenuItem)
			pageMenuItem_actionPerformed(e);
		if (o == reportMenuItem)
			reportMenuItem_actionPerformed(e);
		if (o == exitMenuItem)
			exitMenuItem_actionPerformed(e);
		if (o == connectionMenuItem)
			connectionMenuItem_actionPerformed(e);
		if (o == languageMenuItem)
			languageMenuItem_actionPerformed(e);
		if (o == aboutMenuItem)
			aboutMenuItem_actionPerformed(e);
		if (o == newButton)
			newMenuItem_actionPerformed(e);
		if (o == openButton)
			openMenuItem_actionPerformed(e);
		if (o == closeButton)
			closeMenuItem_actionPerformed(e);
		if (o == saveButton)
			saveMenuItem_actionPerformed(e);
		if (o == exportToExcelButton)
			exportToExcelMenuItem_actionPerformed(e);
		if (o == readButton)
			readMenuItem_actionPerformed(e);
		if (o == queryButton)
			queryMenuItem_actionPerformed(e);
		if (o == deleteButton)
			deleteMenuItem_actionPerformed(e);
		if (o == reportButton)
			reportMenuItem_actionPerformed(e);
	}

	/**
	 * Creates a new file only after the current one has been closed or the close prompt has been
	 * answered.
	 */
	private void newMenuItem_actionPerformed(ActionEvent e) {
		if (closeDataFile()) {
			newDataFile();
		}
	}

	/**
	 * The chooser's directory is stored in Global and saved even when the user cancels. The
	 * current file is closed only after a file is approved, so cancelling keeps it open.
	 */
	private void openMenuItem_actionPerformed(ActionEvent e) {
		JFileChooser ofc = new JFileChooser();

		ofc.setDialogTitle(Global.getResourceText(1168));

		ofc.setApproveButtonText(Global.getResourceText(1169));

		ofc.setCurrentDirectory(new File(Global.currentPath));
		ofc.setAcceptAllFileFilterUsed(false);

		AllFilesFilter fileFilter = new AllFilesFilter();
		fileFilter.setDescription(Global.getResourceText(1166));
		ofc.addChoosableFileFilter(fileFilter);

		DataFileFilter filter = new DataFileFilter();
		filter.setDescription(Global.getResourceText(1165));
		ofc.addChoosableFileFilter(filter);

		setOpenFileChooserText(ofc);

		int returnVal = ofc.showDialog(this, null);

		Global.currentPath = ofc.getCurrentDirectory().getAbsolutePath();
		Global.save();

		if (returnVal != JFileChooser.APPROVE_OPTION)
			return;

		if (!closeDataFile())
			return;

		File file = ofc.getSelectedFile();

		String fileName = file.getAbsolutePath();
		// A name that is not an existing file gets ".xml" appended unless it already ends with it.
		// For example, "C:\data\run1" becomes "C:\data\run1.xml", while "run1.XML" is kept because
		// the check lowercases the name.
		if (!file.isFile())
			if (!(fileName.toLowerCase().endsWith(".xml")))
				fileName = file.getAbsolutePath() + ".xml";

		openDataFile(fileName);
	}

	/**
	 * Walks the chooser's component tree and swaps its built-in English captions for resource
	 * texts. JLabel and JButton are tested before Container, so their own children are never
	 * visited. Each button's tool tip is cleared, whatever its text.
	 */
	private void setOpenFileChooserText(Component c) {
		if (c instanceof JLabel) {
			JLabel l = (JLabel) c;
			String s = l.getText();
			if (s == null)
				return;
			if (s.startsWith("File "))
				l.setText(Global.getResourceText(1160));
			if (s.startsWith("Files"))
				l.setText(Global.getResourceText(1161));
			if (s.endsWith("In:"))
				l.setText(Global.getResourceText(1162));
		}
		else if (c instanceof JButton) {
			JButton b = (JButton) c;
			String s = b.getText();
			if (s != null)
				if (s.equalsIgnoreCase("Cancel"))
					b.setText(Global.getResourceText(1001));
			b.setToolTipText(null);
		}
		else if (c instanceof Container) {
			Container container = (Container) c;
			for (int i = container.getComponentCount() - 1; i >= 0; i--)
				setOpenFileChooserText(container.getComponent(i));
		}
	}

	private void closeMenuItem_actionPerformed(ActionEvent e) {
		closeDataFile();
	}

	/**
	 * A file that has never been named (a new one) goes through Save As, so the user picks a
	 * location first.
	 */
	private void saveMenuItem_actionPerformed(ActionEvent e) {
		if (Global.dataFileNameEnabled)
			saveDataFile();
		else
			saveAsMenuItem.doClick();
	}

	/**
	 * Asks before overwriting an existing file. A closed dialog or "No" returns before
	 * Global.dataFileName changes.
	 */
	private void saveAsMenuItem_actionPerformed(ActionEvent e) {
		JFileChooser sfc = new JFileChooser();

		sfc.setDialogTitle(Global.getResourceText(1163));

		sfc.setApproveButtonText(Global.getResourceText(1164));

		sfc.setCurrentDirectory(new File(Global.currentPath));
		sfc.setAcceptAllFileFilterUsed(false);
		sfc.setSelectedFile(new File(Global.dataFileName));

		AllFilesFilter fileFilter = new AllFilesFilter();
		fileFilter.setDescription(Global.getResourceText(1166));
		sfc.addChoosableFileFilter(fileFilter);

		DataFileFilter filter = new DataFileFilter();
		filter.setDescription(Global.getResourceText(1165));
		sfc.addChoosableFileFilter(filter);

		setSaveFileChooserText(sfc);

		int returnVal = sfc.showDialog(this, null);

		Global.currentPath = sfc.getCurrentDirectory().getAbsolutePath();
		Global.save();

		if (returnVal != JFileChooser.APPROVE_OPTION)
			return;

		File file = sfc.getSelectedFile();

		if (file.exists()) {

			Object options[] = {
					Global.getResourceText(1004),
					Global.getResourceText(1005) };

			JOptionPane pane = new JOptionPane(Global
					.getResourceText(1167),
					JOptionPane.QUESTION_MESSAGE,
					JOptionPane.DEFAULT_OPTION, null,
					options, options[0]);

			pane.createDialog(this, Global.getResourceText(1100))
					.setVisible(true);

			Object result = pane.getValue();

			if (result == null)
				return;
			if (!options[0].equals(result))
				return;
		}

		// The name is stored and enabled before saving, so it stays the file's name even if
		// saveDataFile then fails.
		Global.dataFileName = file.getAbsolutePath();
		// hasExt looks only at the last path segment. For example, "C:\out\result" becomes
		// "C:\out\result.xml", while "C:\out\result.txt" keeps its own extension.
		if (!hasExt(Global.dataFileName))
			Global.dataFileName = Global.dataFileName + ".xml";
		Global.dataFileNameEnabled = true;

		setFileNameLabel();

		saveDataFile();
	}

	/**
	 * Same walk as setOpenFileChooserText, used by Save As and by the save branch of
	 * closeDataFile.
	 */
	private void setSaveFileChooserText(Component c) {
		if (c instanceof JLabel) {
			JLabel l = (JLabel) c;
			String s = l.getText();
			if (s == null)
				return;
			if (s.startsWith("File "))
				l.setText(Global.getResourceText(1160));
			if (s.startsWith("Files"))
				l.setText(Global.getResourceText(1161));
			if (s.endsWith("In:"))
				l.setText(Global.getResourceText(1162));
		}
		else if (c instanceof JButton) {
			JButton b = (JButton) c;
			String s = b.getText();
			if (s != null)
				if (s.equalsIgnoreCase("Cancel"))
					b.setText(Global.getResourceText(1001));
			b.setToolTipText(null);
		}
		else if (c instanceof Container) {
			Container container = (Container) c;
			for (int i = container.getComponentCount() - 1; i >= 0; i--)
				setSaveFileChooserText(container.getComponent(i));
		}
	}

	/**
	 * The selected tab is read before commitData. Panel edits are committed so the export dialog
	 * sees current data, and the tab decides which section the dialog starts on.
	 */
	private void exportToExcelMenuItem_actionPerformed(ActionEvent e) {

		Component c = fileTabbedPane.getSelectedComponent();

		commitData();

		ExportToExcelDialog dialog = new ExportToExcelDialog(this);
		if (c == descriptionPanel)
			dialog.setWhat(ExportToExcelDialog.DESCRIPTION);
		if (c == agPanel)
			dialog.setWhat(ExportToExcelDialog.AG);
		if (c == osPanel)
			dialog.setWhat(ExportToExcelDialog.OS);
		if (c == nkPanel)
			dialog.setWhat(ExportToExcelDialog.NK);
		dialog.setVisible(true);
	}

	private void summaryMenuItem_actionPerformed(ActionEvent e) {

		SummaryDialog dialog = new SummaryDialog(this);
		dialog.setVisible(true);
	}

	/**
	 * Stops with an error box when the read dialog reports no open connection. Otherwise it shows
	 * the dialog and handles the outcome.
	 */
	private void readMenuItem_actionPerformed(ActionEvent e) {
		ReadDialog dialog = new ReadDialog(this);
		if (!dialog.isConnectionOpened()) {
			Object options[] = {
					Global.getResourceText(1006) };
			new JOptionPane(Global.getResourceText(2102),
					JOptionPane.ERROR_MESSAGE,
					JOptionPane.DEFAULT_OPTION, null, options, options[0])
					.createDialog(this, Global.getResourceText(2101))
					.setVisible(true);
			return;
		}
		dialog.setVisible(true);
		if (!dialog.isJobDone()) {
			JOptionPane pane = null;
			Object options[] = {
					Global.getResourceText(1006) };
			// Wrong device and wrong version share one message. USER_ABORT returns silently, and
			// any unlisted error code gets the general failure message.
			switch (dialog.getError()) {
				case ReadDialog.WRONG_DEVICE:
				case ReadDialog.WRONG_VERSION:
					pane = new JOptionPane(Global
							.getResourceText(2108),
							JOptionPane.ERROR_MESSAGE,
							JOptionPane.DEFAULT_OPTION,
							null, options, options[0]);
					pane.createDialog(this, Global
							.getResourceText(2107))
							.setVisible(true);
					break;
				case ReadDialog.WRONG_MODEL:
					pane = new JOptionPane(Global
							.getResourceText(2110),
							JOptionPane.ERROR_MESSAGE,
							JOptionPane.DEFAULT_OPTION,
							null, options, options[0]);
					pane.createDialog(this, Global
							.getResourceText(2109))
							.setVisible(true);
					break;
				case ReadDialog.USER_ABORT:
					break;
				case ReadDialog.DATA_CHANGED_ERROR:
					pane = new JOptionPane(Global
							.getResourceText(2106),
							JOptionPane.ERROR_MESSAGE,
							JOptionPane.DEFAULT_OPTION,
							null, options, options[0]);
					pane.createDialog(this, Global
							.getResourceText(2105))
							.setVisible(true);
					break;
				default:
					pane = new JOptionPane(Global
							.getResourceText(2104),
							JOptionPane.ERROR_MESSAGE,
							JOptionPane.DEFAULT_OPTION,
							null, options, options[0]);
					pane.createDialog(this, Global
							.getResourceText(2103))
							.setVisible(true);
			}
			return;
		}
		// Analysis runs only after a completed read. If it throws, the user sees an error and none
		// of the later steps run.
		try {
			Analyzer.analyse();
		} catch (Exception ex) {
			Object options[] = {
					Global.getResourceText(1006) };
			JOptionPane pane = new JOptionPane(Global
					.getResourceText(1214),
					JOptionPane.ERROR_MESSAGE,
					JOptionPane.DEFAULT_OPTION, null,
					options, options[0]);
			pane.createDialog(this, Global.getResourceText(1213))
					.setVisible(true);
			return;
		}
		// After a successful read the panel edits are committed, the query is rebuilt, the panels
		// move to their first record, the file is marked edited and the summary is shown. An
		// analysis failure returns before any of this.
		commitData();
		queryData();
		gotoFirstRecord();
		dataChanged();
		summaryMenuItem.doClick();
	}

	/**
	 * The device is set only for the three device tabs, so on the description tab the dialog keeps
	 * its own default. Data is re-queried only when the user confirms with OK.
	 */
	private void queryMenuItem_actionPerformed(ActionEvent e) {

		Component c = fileTabbedPane.getSelectedComponent();

		QueryDialog dialog = new QueryDialog(this);
		if (c == agPanel)
			dialog.setDevice(QueryDialog.AG);
		if (c == osPanel)
			dialog.setDevice(QueryDialog.OS);
		if (c == nkPanel)
			dialog.setDevice(QueryDialog.NK);
		dialog.setVisible(true);

		if (dialog.isOk()) {
			commitData();
			queryData();
			gotoFirstRecord();
			dataChanged();
		}
	}

	/**
	 * The second option is the initial choice, so pressing Enter does not delete. Only an explicit
	 * first option deletes, and only on the tab that is selected at that moment.
	 */
	private void deleteMenuItem_actionPerformed(ActionEvent e) {

		Object options[] = {
				Global.getResourceText(1004),
				Global.getResourceText(1005) };

		JOptionPane pane = new JOptionPane(Global
				.getResourceText(1175),
				JOptionPane.QUESTION_MESSAGE,
				JOptionPane.DEFAULT_OPTION, null, options,
				options[1]);

		pane.createDialog(this, Global.getResourceText(1174))
				.setVisible(true);

		Object result = pane.getValue();

		if (result == null)
			return;
		if (!result.toString().equals(options[0]))
			return;

		Component c = fileTabbedPane.getSelectedComponent();

		if (c == descriptionPanel)
			descriptionPanel.delete();
		if (c == agPanel)
			agPanel.delete();
		if (c == osPanel)
			osPanel.delete();
		if (c == nkPanel)
			nkPanel.delete();
	}

	/**
	 * pageDialog returns the same PageFormat object when the user cancels, so the reference check
	 * saves only a changed format.
	 */
	private void pageMenuItem_actionPerformed(ActionEvent e) {
		PrinterJob pj = PrinterJob.getPrinterJob();
		PageFormat newPF = pj.pageDialog(Global.getPageFormat());
		if (newPF != Global.getPageFormat()) {
			Global.setPageFormat(newPF);
			Global.save();
		}
	}

	private void reportMenuItem_actionPerformed(ActionEvent e) {

		commitData();

		ReportPreviewDialog dialog = new ReportPreviewDialog(this);

		Component c = fileTabbedPane.getSelectedComponent();
		if (c == descriptionPanel)
			dialog.setWhat(ReportPreviewDialog.DESCRIPTION);
		if (c == agPanel)
			dialog.setWhat(ReportPreviewDialog.AG);
		if (c == osPanel)
			dialog.setWhat(ReportPreviewDialog.OS);
		if (c == nkPanel)
			dialog.setWhat(ReportPreviewDialog.NK);

		try {
			dialog.setVisible(true);
		} catch (Exception ex) {
			Object options[] = {
					Global.getResourceText(1006) };
			new JOptionPane(Global.getResourceText(2923),
					JOptionPane.ERROR_MESSAGE,
					JOptionPane.DEFAULT_OPTION, null, options, options[0])
					.createDialog(this,
					Global.getResourceText(2922)).setVisible(true);
		}
	}

	/**
	 * Posts a WINDOW_CLOSING event instead of exiting, so Exit goes through frame_windowClosing
	 * and its save prompt.
	 */
	private void exitMenuItem_actionPerformed(ActionEvent e) {

		Toolkit
				.getDefaultToolkit()
				.getSystemEventQueue()
				.postEvent(new WindowEvent(this, WindowEvent.WINDOW_CLOSING));
	}

	private void connectionMenuItem_actionPerformed(ActionEvent e) {
		ConnectionDialog dialog = new ConnectionDialog(this);
		dialog.setVisible(true);
	}

	/**
	 * The language resource is reloaded after the dialog closes and every caption is refreshed,
	 * even if the user changed nothing.
	 */
	private void languageMenuItem_actionPerformed(ActionEvent e) {

		LanguageDialog dialog = new LanguageDialog(this);
		dialog.setVisible(true);

		Global.languageResource.load();
		languageChanged();
	}

	private void aboutMenuItem_actionPerformed(ActionEvent e) {

		AboutDialog dialog = new AboutDialog(this);
		dialog.setVisible(true);
	}

	/**
	 * Marked edited from the start so that closing prompts for a save. The name is generated but
	 * disabled, so the first save goes through the Save As chooser. All per-device counters are
	 * reset before the empty data is queried.
	 */
	private void newDataFile() {
		Global.dataFileOpened = true;
		Global.dataFileEdited = true;
		Global.dataFileName = Global.generateNewDataFileName();
		Global.dataFileNameEnabled = false;
		Global.agDataAdded = 0;
		Global.agDataMatched = 0;
		Global.agDataRead = 0;
		Global.osDataAdded = 0;
		Global.osDataMatched = 0;
		Global.osDataRead = 0;
		Global.nkDataAdded = 0;
		Global.nkDataMatched = 0;
		Global.nkDataRead = 0;
		Global.data.clear();
		queryData();
		gotoFirstRecord();
		setFileNameLabel();
		filePanel.add(fileTabbedPane);
		filePanel.validate();
		filePanel.repaint();
		setMenuItemsState();
	}

	/**
	 * Callers close the previous file first. On a load failure an error box is shown and false is
	 * returned without attaching the panels or changing Global's file flags.
	 */
	private boolean openDataFile(String fileName) {
		if (!Global.data.load(fileName)) {
			Object options[] = {
					Global.getResourceText(1002) };
			new JOptionPane(Global.getResourceText(1171)
					+ fileName + ".",
					JOptionPane.ERROR_MESSAGE,
					JOptionPane.DEFAULT_OPTION, null, options, options[0])
					.createDialog(this, Global.getResourceText(1170))
					.setVisible(true);
			return false;
		}
		filePanel.add(fileTabbedPane);
		filePanel.validate();
		filePanel.repaint();

		// Removes any recent entry for this file, walking backwards so removal does not shift
		// unvisited indexes. The file returns to the list when it is closed.
		for (int i = mru.getCount() - 1; i >= 0; i--) {
			JMenuItem mi = mru.getItem(i);
			if (mi.getText().equals(fileName))
				mru.remove(mi);
		}

		// The query is rebuilt and the panels move to their first record before the file flags are
		// set.
		queryData();
		gotoFirstRecord();

		Global.dataFileOpened = true;
		Global.dataFileEdited = false;
		Global.dataFileName = fileName;
		Global.dataFileNameEnabled = true;
		Global.agDataAdded = 0;
		Global.agDataMatched = 0;
		Global.agDataRead = 0;
		Global.osDataAdded = 0;
		Global.osDataMatched = 0;
		Global.osDataRead = 0;
		Global.nkDataAdded = 0;
		Global.nkDataMatched = 0;
		Global.nkDataRead = 0;

		setFileNameLabel();
		setMenuItemsState();

		return true;
	}

	/**
	 * Returns true when no file is open, or when the data was saved or the user declined to save.
	 * Returns false when the user cancels any dialog or the save fails, and callers must then
	 * stop.
	 */
	private boolean closeDataFile() {
		if (!Global.dataFileOpened)
			return true;

		final byte SAVE = 0;
		final byte DONT_SAVE = 1;
		// choice stays -1 when the prompt is closed or its third option is picked, and that leads
		// to the default case, which returns false.
		byte choice = -1;
		if (Global.dataFileEdited) {

			Object options[] = {
					Global.getResourceText(1004),
					Global.getResourceText(1005),
					Global.getResourceText(1001) };

			JOptionPane pane = new JOptionPane(Global
					.getResourceText(1173),
					JOptionPane.QUESTION_MESSAGE,
					JOptionPane.DEFAULT_OPTION, null,
					options, options[0]);
			pane.createDialog(this, Global.getResourceText(1100))
					.setVisible(true);
			Object result = pane.getValue();

			if (result != null) {

				if (options[0].equals(result))
					choice = SAVE;
				if (options[1].equals(result))
					choice = DONT_SAVE;
			}

			switch (choice) {
				case SAVE:
					// A file that has never been named runs the Save As steps inline so the save
					// has a target. The inline code returns false instead of exiting, so that a
					// cancel there also cancels the close.
					if (!Global.dataFileNameEnabled) {
						JFileChooser sfc = new JFileChooser();
						sfc
								.setDialogTitle(Global
										.getResourceText(1163));
						sfc
								.setApproveButtonText(Global
										.getResourceText(1164));
						sfc.setCurrentDirectory(new File(
								Global.currentPath));
						sfc.setAcceptAllFileFilterUsed(false);
						sfc.setSelectedFile(new File(
								Global.dataFileName));

						AllFilesFilter fileFilter = new AllFilesFilter();
						fileFilter
								.setDescription(Global
										.getResourceText(1166));
						sfc
								.addChoosableFileFilter(fileFilter);

						DataFileFilter filter = new DataFileFilter();
						filter
								.setDescription(Global
										.getResourceText(1165));
						sfc.addChoosableFileFilter(filter);

						setSaveFileChooserText(sfc);

						int returnVal = sfc.showDialog(this, null);

						Global.currentPath = sfc
								.getCurrentDirectory()
								.getAbsolutePath();
						Global.save();

						if (returnVal != JFileChooser.APPROVE_OPTION) {
							return false;
						}
						File file = sfc.getSelectedFile();
						if (file.exists()) {

							Object overwriteOptions[] = {
									Global
											.getResourceText(1004),
									Global
											.getResourceText(1005) };

							JOptionPane overwritePane = new JOptionPane(
									Global
											.getResourceText(1167),
									JOptionPane.QUESTION_MESSAGE,
									JOptionPane.DEFAULT_OPTION,
									null,
									overwriteOptions,
									overwriteOptions[0]);

							overwritePane
									.createDialog(
											this,
											Global
													.getResourceText(1100))
									.setVisible(true);

							Object overwriteResult = overwritePane.getValue();

							if (overwriteResult == null)
								return false;
							if (!overwriteOptions[0].equals(overwriteResult))
								return false;
						}
						Global.dataFileName = file
								.getAbsolutePath();
						if (!hasExt(Global.dataFileName))
							Global.dataFileName = Global.dataFileName + ".xml";
						Global.dataFileNameEnabled = true;

						setFileNameLabel();
					}

					// After a successful save, control falls through to DONT_SAVE and its break,
					// which leads to the shared cleanup below.
					if (!saveDataFile()) {
						return false;
					}

				case DONT_SAVE:
					break;

				default:
					return false;
			}
		}
		// The panels are cleared, and every recent entry matching this file is dropped before a
		// named file is re-added with addToTop. A new file that was never named is not added.
		descriptionPanel.clear();
		agPanel.clear();
		osPanel.clear();
		nkPanel.clear();
		for (int i = mru.getCount() - 1; i >= 0; i--) {
			JMenuItem mi = mru.getItem(i);
			if (mi.getText().equals(Global.dataFileName))
				mru.remove(mi);
		}
		if (Global.dataFileNameEnabled)
			mru.addToTop(Global.dataFileName);

		// Resets the file flags to the closed state, then detaches the panels and disables the
		// file actions.
		Global.dataFileEdited = false;
		Global.dataFileOpened = false;
		Global.dataFileName = "";
		Global.dataFileNameEnabled = false;

		setFileNameLabel();
		filePanel.remove(fileTabbedPane);
		filePanel.repaint();
		setMenuItemsState();
		return true;
	}

	/**
	 * Replaces Global.query with a fresh filtered view of Global.data, using queryData_accept as
	 * the test. Run it again whenever the data or the filter settings change.
	 */
	public void queryData() {
		Global.query = Global.data.makeQuery(new Data.Filterable() {

			public boolean accept(Object o) {
				return queryData_accept(o);
			}
		});
	}

	/**
	 * An item starts accepted, and each enabled filter can only reject it. For AG, OS and NK
	 * items, the list filter runs only if the calendar checks passed, and it passes the item only
	 * when its code is found and checked.
	 */
	public boolean queryData_accept(Object o) {

		boolean b = true;

		Data.Item item = (Data.Item) o;

		if (Global.calendarFilterEnabled) {

			GregorianCalendar c = item.date;

			// The date range includes its start and excludes its end. An item dated exactly at
			// dateTo is rejected because compareTo returns 0.
			if (Global.dateFrom != null) {
				if (c.getTime().compareTo(Global.dateFrom.getTime()) < 0)
					b = false;
			}

			if (Global.dateTo != null) {
				if (c.getTime().compareTo(Global.dateTo.getTime()) >= 0)
					b = false;
			}

			// time of day in seconds
			int time = c.get(Calendar.HOUR_OF_DAY) * 3600 + c.get(Calendar.MINUTE) * 60 + c.get(Calendar.SECOND);

			// Times are compared as seconds since midnight, so dates are ignored here. For
			// example, with 08:00:00 (28800) and 17:00:00 (61200), an item at 12:30:15 (45015)
			// passes, and one at exactly 17:00:00 fails.
			if (Global.timeFrom != null) {
				int timeFrom = Global.timeFrom.get(Calendar.HOUR_OF_DAY) * 3600 + Global.timeFrom.get(Calendar.MINUTE) * 60 + Global.timeFrom.get(Calendar.SECOND);
				if (timeFrom > time)
					b = false;
			}

			if (Global.timeTo != null) {
				int timeTo = Global.timeTo.get(Calendar.HOUR_OF_DAY) * 3600 + Global.timeTo.get(Calendar.MINUTE) * 60 + Global.timeTo.get(Calendar.SECOND);
				if (timeTo <= time)
					b = false;
			}
		}

		if (item instanceof Data.AgItem)
			if (Global.agObjFilterEnabled)
				if (b) {
					b = false;

					// The object code depends on the language. For any language other than Russian
					// or English the code stays -1, and the item is accepted only if the list has
					// a checked entry for -1.
					int objCode = -1;
					String lang = Global.languageResource.getLanguage();
					if (lang.equalsIgnoreCase("russian"))
						objCode = ((Data.AgItem) item).objRus;
					if (lang.equalsIgnoreCase("english"))
						objCode = ((Data.AgItem) item).objEng;

					Data.AgObjList list = Global.data.agObjList;

					int n = list.find(objCode);
					if (n >= 0) {
						if (list.getItem(n).checked)
							b = true;
					}
				}

		if (item instanceof Data.OsItem)
			if (Global.osMaterialFilterEnabled)
				if (b) {
					b = false;

					int materialCode = -1;
					String lang = Global.languageResource.getLanguage();
					if (lang.equalsIgnoreCase("russian"))
						materialCode = ((Data.OsItem) item).materialRus;
					if (lang.equalsIgnoreCase("english"))
						materialCode = ((Data.OsItem) item).materialEng;

					Data.OsMaterialList list = Global.data.osMaterialList;

					int n = list.find(materialCode);
					if (n >= 0) {
						if (list.getItem(n).checked)
							b = true;
					}
				}

		if (item instanceof Data.NkItem)
			if (Global.nkFastenerFilterEnabled)
				if (b) {
					b = false;

					int fastenerCode = -1;
					String lang = Global.languageResource.getLanguage();
					if (lang.equalsIgnoreCase("russian"))
						fastenerCode = ((Data.NkItem) item).fastenerRus;
					if (lang.equalsIgnoreCase("english"))
						fastenerCode = ((Data.NkItem) item).fastenerEng;

					Data.NkFastenerList list = Global.data.nkFastenerList;

					int n = list.find(fastenerCode);
					if (n >= 0) {
						if (list.getItem(n).checked)
							b = true;
					}
				}

		return b;
	}

	/**
	 * Panel edits are pushed into Global.data before writing. On success the edited flag is
	 * cleared and the menus are refreshed. On failure an error box names the file, and false is
	 * returned.
	 */
	private boolean saveDataFile() {

		commitData();

		if (Global.data.save(Global.dataFileName)) {
			Global.dataFileEdited = false;
			setMenuItemsState();
			return true;
		}
		Object options[] = {
				Global.getResourceText(1002) };
		new JOptionPane(Global.getResourceText(1158)
				+ Global.dataFileName + ".",
				JOptionPane.ERROR_MESSAGE, JOptionPane.DEFAULT_OPTION,
				null, options, options[0]).createDialog(this,
				Global.getResourceText(1159)).setVisible(true);
		return false;
	}

	/**
	 * Copies pending edits from all four panels into Global.data. Saving, exporting, reporting and
	 * querying depend on this step.
	 */
	private void commitData() {

		descriptionPanel.commitData();
		agPanel.commitData();
		osPanel.commitData();
		nkPanel.commitData();
	}

	/**
	 * Every panel is told that the data changed before any of them moves to its first record, so
	 * each one navigates within the freshly built query.
	 */
	private void gotoFirstRecord() {

		descriptionPanel.dataChanged();
		agPanel.dataChanged();
		osPanel.dataChanged();
		nkPanel.dataChanged();

		descriptionPanel.gotoFirstRecord();
		agPanel.gotoFirstRecord();
		osPanel.gotoFirstRecord();
		nkPanel.gotoFirstRecord();
	}

	/**
	 * Scans backwards from the end and stops at the first '/' or '\'. For example, "a.b/file"
	 * returns false because the dot belongs to a folder name, while "dir/file.xml" returns true.
	 */
	private boolean hasExt(String path) {
		for (int i = path.length() - 1; i >= 0; i--) {
			char c = path.charAt(i);
			if ((c == '/') || (c == '\\'))
				break;
			if (c == '.')
				return true;
		}
		return false;
	}

}
