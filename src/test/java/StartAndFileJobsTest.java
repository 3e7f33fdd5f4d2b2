/*
 * Drives the main window's start and file jobs as a user would. The jobs covered are the four
 * start classes, the start dialog, and File > New, Save As, Open, Reopen and Close.
 * TestSupport.Dialogs is built with answers listed in the order the test expects the choosers and
 * prompts to appear. Assertions then read Global (the open file's name, its opened and edited
 * flags, the data) and the frame's private widgets through TestSupport.field. Each test also
 * restores the config files and resets globals. The last tests check the rules these jobs rest on:
 * how the recent-files list changes, and how optional record values survive a save and load.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The main window's start and file jobs as the user drives them: the start classes, the start
 * dialog, File > New, Save As, Open, Reopen and Close, with the file choosers and prompts answered
 * by TestSupport.Dialogs; then the rules they rest on (the recent files list, the data file's
 * optional values).
 */
public class StartAndFileJobsTest {

	/**
	 * JUnit makes a fresh folder for each test and deletes it afterwards.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Holds the config files so tearDown can put them back after a test has changed recent files
	 * or start settings.
	 */
	private TestSupport.ConfigFiles config;
	private TestSupport.Dialogs dialogs;
	private MainFrame frame;

	@Before
	public void setUp() throws Exception {
		config = new TestSupport.ConfigFiles();
		TestSupport.resetGlobals();
	}

	@After
	public void tearDown() throws Exception {
		if (dialogs != null)
			dialogs.close();
		TestSupport.disposeWindows();
		// Restores the config before globals are reset, so the next test starts from both.
		config.restore();
		TestSupport.resetGlobals();
	}

	// 1. start
	///////////

	@Test
	public void everyStartClassShowsTheMainWindowInTheCurrentLanguage() throws Exception {
		dialogs = new TestSupport.Dialogs(); // closes a start dialog, should the config ask for one
		// Each main builds a window; the loop checks them one at a time.
		List<Runnable> mains = Arrays.<Runnable>asList(
			() -> OnyxOsApNk.main(new String[0]),
			() -> OnyxApObjects.main(new String[0]),
			() -> OnyxOsMaterials.main(new String[0]),
			() -> OnyxNkFasteners.main(new String[0]));
		for (Runnable main : mains) {
			main.run();
			// Searches the windows on the event thread and takes the first MainFrame that is
			// showing.
			MainFrame shown = onEdt(() -> {
				for (Window w : Window.getWindows())
					if (w instanceof MainFrame && w.isShowing())
						return (MainFrame)w;
				return null;
			});
			assertTrue(shown != null);
			// The texts are compared with the English resource, so the window must come up in
			// English.
			assertEquals(en(1100), shown.getTitle());
			assertEquals(en(1101), this.<JMenu>part(shown, "fileMenu").getText());
			assertEquals(en(1113), this.<JMenuItem>part(shown, "openMenuItem").getText());
			assertEquals(en(1153), this.<JMenu>part(shown, "reopenMenu").getItem(0).getText());
			// With no file open, Save and Close start disabled.
			assertFalse(this.<JMenuItem>part(shown, "saveMenuItem").isEnabled());
			assertFalse(this.<JMenuItem>part(shown, "closeMenuItem").isEnabled());
			// Disposing here leaves the next main's frame as the only MainFrame showing.
			TestSupport.disposeWindows();
		}
	}

	@Test
	public void startDialogOpensChosenFileOpensLastFileOrCreatesNewOne() throws Exception {
		// startWithDialog puts last.xml first in the recent files; other.xml is reached only
		// through the chooser.
		File last = dataFile("last.xml", "last session");
		File other = dataFile("other.xml", "other session");

		// 0: open, through the open chooser
		startWithDialog(TestSupport.clicks(en(3001), en(1000)), other);
		assertEquals(other.getAbsolutePath(), Global.dataFileName);
		assertEquals("other session", Global.data.description.text);

		// 1: open last, the first recent file (the choice selected at first)
		startWithDialog(en(1000));
		assertEquals(last.getAbsolutePath(), Global.dataFileName);
		assertEquals("last session", Global.data.description.text);

		// 2: new
		startWithDialog(TestSupport.clicks(en(3003), en(1000)));
		assertTrue(Global.dataFileOpened);
		// Untitled names are made like Untitled1.xml: "Untitled", digits, ".xml".
		assertTrue(Global.dataFileName.matches("Untitled\\d+\\.xml"));

		// Cancel: nothing is opened
		startWithDialog(en(1001));
		assertFalse(Global.dataFileOpened);
		assertEquals(StartupDialog.class, dialogs.shown.get(0).type);
		assertEquals(en(3000), dialogs.shown.get(0).title);
	}

	// 2. File > New
	////////////////

	@Test
	public void newReplacesTheOpenFileByAnEmptyUntitledOne() throws Exception {
		// The file gets a description and one AG record, so the assertions can show that New
		// cleared both.
		File session = new File(folder.getRoot(), "session.xml");
		Data data = new Data();
		data.description.text = "pier 3";
		data.agList.add(TestSupport.agItem(TestSupport.date(4, 9, 0), 1, 0, 0));
		assertTrue(data.save(session.getPath()));
		frame = TestSupport.createMainFrame();
		// The only answer is the file handed to the open chooser.
		dialogs = new TestSupport.Dialogs(session);
		click("openMenuItem");
		// Kept so the assertions can show that New picked a different untitled name.
		String before = Global.dataFileName;

		click("newMenuItem");

		assertTrue(Global.dataFileName.matches("Untitled\\d+\\.xml"));
		assertNotEquals(before, Global.dataFileName);
		// An untitled file has a generated name, so dataFileNameEnabled is false.
		assertFalse(Global.dataFileNameEnabled);
		assertEquals("", Global.data.description.text);
		assertEquals(0, Global.data.agList.getCount());
		assertEquals(Global.dataFileName, this.<JLabel>part(frame, "fileNameLabel").getText());
		// While a file is open, the tab pane sits in filePanel; the error test checks that it has
		// no parent when nothing is open.
		assertSame(part(frame, "filePanel"), this.<JTabbedPane>part(frame, "fileTabbedPane").getParent());
		assertTrue(this.<JMenuItem>part(frame, "saveMenuItem").isEnabled());
		assertTrue(this.<JMenuItem>part(frame, "saveAsMenuItem").isEnabled());
		// The file that New replaced moves to the top of the recent files.
		assertEquals(session.getAbsolutePath(), reopenItems().get(0));
	}

	// 3. File > Save As, Open, Reopen
	//////////////////////////////////

	@Test
	public void saveAsThenOpenAndReopenBringBackDescriptionAndRecords() throws Exception {
		frame = TestSupport.createMainFrame();
		File typed = new File(folder.getRoot(), "session"); // no extension typed
		File saved = new File(folder.getRoot(), "session.xml");
		// The first answer goes to the Save As chooser and the second to the Open chooser; both
		// are given without an extension.
		dialogs = new TestSupport.Dialogs(typed, typed);
		click("newMenuItem");
		addRecordsAsAReadWould();
		type(descriptionArea(), "Bridge, pier 3");

		click("saveAsMenuItem");

		// Saving added ".xml" to the typed name.
		assertTrue(saved.isFile());
		assertEquals(saved.getAbsolutePath(), Global.dataFileName);
		// Save is disabled right after Save As because there are no unsaved edits.
		assertFalse(this.<JMenuItem>part(frame, "saveMenuItem").isEnabled());

		// Kept so the assertions can show that Open builds new record objects from the file.
		Data.Item before = Global.data.agList.getItem(0);
		click("closeMenuItem");
		click("openMenuItem"); // "session" does not exist: session.xml is opened
		assertEquals(saved.getAbsolutePath(), Global.dataFileName);
		assertNotSame(before, Global.data.agList.getItem(0));
		assertRecordsAsSaved(Global.data);
		assertEquals("Bridge, pier 3", descriptionArea().getText());
		JTable agTable = part(part(frame, "agPanel"), "multiTable");
		assertEquals(1, agTable.getRowCount());
		// Column 3 shows the object name in English: objEng is 1, and id 1 is "Wall".
		assertEquals("Wall", onEdt(() -> agTable.getValueAt(0, 3)));

		click("closeMenuItem");
		// Item 0 is the saved file, because Close put it at the top of the recent files.
		SwingUtilities.invokeAndWait(() -> this.<JMenu>part(frame, "reopenMenu").getItem(0).doClick());
		assertEquals(saved.getAbsolutePath(), Global.dataFileName);
		assertRecordsAsSaved(Global.data);
	}

	@Test
	public void openingAFileThatIsNotADataFileShowsAnErrorAndOpensNothing() throws Exception {
		File junk = folder.newFile("junk.xml");
		// The file is well-formed XML but not a data file.
		Files.write(junk.toPath(), "<html><body/></html>".getBytes("UTF-8"));
		frame = TestSupport.createMainFrame();
		// The answers are the file for the chooser, then en(1002) for the error dialog.
		dialogs = new TestSupport.Dialogs(junk, en(1002));

		click("openMenuItem");

		// The error message is en(1171) followed by the absolute path and a full stop.
		assertEquals(en(1171) + junk.getAbsolutePath() + ".", dialogs.last().message);
		assertEquals(en(1170), dialogs.last().title);
		assertFalse(Global.dataFileOpened);
		assertNull(this.<JTabbedPane>part(frame, "fileTabbedPane").getParent());
		assertFalse(this.<JMenuItem>part(frame, "closeMenuItem").isEnabled());
	}

	// 4. File > Close with unsaved changes
	///////////////////////////////////////

	@Test
	public void closeWithChangesYesSavesNoDiscardsCancelKeepsTheFileOpen() throws Exception {
		frame = TestSupport.createMainFrame();
		// Each pass recreates the file with "before", types "after" into it, and gives one answer
		// to the unsaved-changes prompt.
		for (String answer : new String[] { en(1004), en(1005), en(1001) }) {
			File file = dataFile("edited.xml", "before");
			dialogs = new TestSupport.Dialogs(file, answer);
			click("openMenuItem");
			type(descriptionArea(), "after");

			click("closeMenuItem");

			assertEquals(en(1173), dialogs.last().message);
			// Only the answer en(1004) writes "after" to disk; the other answers leave the file as
			// it was.
			assertEquals(answer.equals(en(1004)) ? "after" : "before", descriptionIn(file));
			// The answer is used as the assertion message. Only en(1001) leaves the file open.
			assertEquals(answer, answer.equals(en(1001)), Global.dataFileOpened);
			// Closed here because the next pass builds a new handler.
			dialogs.close();
		}
		// Cancel left the file open with its edit
		assertTrue(Global.dataFileEdited);
		assertEquals("after", descriptionArea().getText());
		assertTrue(this.<JMenuItem>part(frame, "saveMenuItem").isEnabled());
	}

	@Test
	public void closingAnUntitledFileWithNoLeavesItOutOfTheRecentFiles() throws Exception {
		frame = TestSupport.createMainFrame();
		// Read before New, so the assertion can show that the list did not change.
		List<String> before = reopenItems();
		dialogs = new TestSupport.Dialogs(en(1005));
		click("newMenuItem");
		type(descriptionArea(), "dropped");

		click("closeMenuItem");

		assertFalse(Global.dataFileOpened);
		// An untitled file that was never saved is not added to the recent files.
		assertEquals(before, reopenItems());
	}

	@Test
	public void closingAnUntitledFileWithYesAsksWhereToSaveAndCancellingThatKeepsItOpen() throws Exception {
		frame = TestSupport.createMainFrame();
		File named = new File(folder.getRoot(), "named.xml");
		// The answers are: first prompt, save chooser (name without extension), second prompt,
		// then the chooser's answer en(1001).
		dialogs = new TestSupport.Dialogs(en(1004), new File(folder.getRoot(), "named"), en(1004), en(1001));
		click("newMenuItem");
		type(descriptionArea(), "first");

		click("closeMenuItem");

		// The typed name "named" got ".xml", and the file holds the first text.
		assertEquals("first", descriptionIn(named));
		assertFalse(Global.dataFileOpened);
		assertEquals(named.getAbsolutePath(), reopenItems().get(0));

		click("newMenuItem");
		type(descriptionArea(), "second");
		click("closeMenuItem"); // Yes, then Cancel in the chooser

		assertTrue(Global.dataFileOpened);
		assertEquals("second", descriptionArea().getText());
		// Four dialogs in all: two prompts and two choosers.
		assertEquals(4, dialogs.shown.size());
	}

	// rules
	////////

	@Test
	public void recentFilesKeepTheEightNewestAndLeaveOutTheOpenFile() throws Exception {
		// Nine files are made and the first eight are put in the recent list, so opening the ninth
		// pushes the oldest out.
		String[] names = new String[9];
		for (int i = 0; i < 9; i++)
			names[i] = dataFile("f" + i + ".xml", "f" + i).getAbsolutePath();
		System.arraycopy(names, 0, Global.mru, 0, 8);
		frame = TestSupport.createMainFrame();
		// The menu lists all eight in recent order.
		assertEquals(Arrays.asList(names).subList(0, 8), reopenItems());

		// While a file is open, it is left out of the menu: opening names[3] leaves seven entries.
		SwingUtilities.invokeAndWait(() -> this.<JMenu>part(frame, "reopenMenu").getItem(3).doClick());
		assertEquals(names[3], Global.dataFileName);
		assertEquals(Arrays.asList(names[0], names[1], names[2], names[4], names[5], names[6], names[7]),
			reopenItems());

		// Closing puts the file back at the top, ahead of the others.
		click("closeMenuItem");
		assertEquals(Arrays.asList(names[3], names[0], names[1], names[2], names[4], names[5], names[6],
			names[7]), reopenItems());

		// Opening the ninth file through the chooser and closing it puts it first; names[7] falls
		// off, so the list stays at eight.
		dialogs = new TestSupport.Dialogs(new File(names[8]));
		click("openMenuItem");
		click("closeMenuItem");
		assertEquals(Arrays.asList(names[8], names[3], names[0], names[1], names[2], names[4], names[5],
			names[6]), reopenItems());
	}

	@Test
	public void dataFileKeepsAbsentROrEpsilonAbsentAndSetOnesExact() throws Exception {
		Data data = new Data();
		Data.AgItem absent = TestSupport.agItem(TestSupport.date(3, 8, 15), 1, 0, 0);
		// Only F is set on this record, so R, epsilon and steps must load back as null.
		absent.measureF = 12.5f;
		// Leading and trailing spaces must survive the round trip.
		absent.comments = "  kept as typed ";
		Data.OsItem set = TestSupport.osItem(TestSupport.date(3, 9, 0), 2, 0, 0);
		set.measureR = 31.25f;
		set.epsilon = 0.5f;
		data.agList.add(absent);
		data.osList.add(set);
		File file = new File(folder.getRoot(), "optional.xml");
		assertTrue(data.save(file.getPath()));

		Data loaded = new Data();
		assertTrue(loaded.load(file.getPath()));

		Data.AgItem ag = (Data.AgItem)loaded.agList.getItem(0);
		assertNull(ag.measureR);
		assertNull(ag.epsilon);
		assertNull(ag.steps);
		assertEquals(12.5f, ag.measureF, 0);
		assertEquals("  kept as typed ", ag.comments);
		Data.OsItem os = (Data.OsItem)loaded.osList.getItem(0);
		assertEquals(31.25f, os.measureR, 0);
		assertEquals(0.5f, os.epsilon, 0);
		// getTime compares the dates to the millisecond.
		assertEquals(set.date.getTime(), os.date.getTime());
	}

	// the records of job 3
	///////////////////////

	/** Puts records into the data as File > Read does, and rebuilds the query. */
	private void addRecordsAsAReadWould() throws Exception {
		// Fills the lookup lists first, then adds records that refer to their ids 1 and 2.
		Data data = Global.data;
		data.agObjList.add(TestSupport.obj(1, "Wall", "english"));
		// A Cyrillic name checks that text other than ASCII survives the save and load.
		data.agObjList.add(TestSupport.obj(2, "Стена", "russian"));
		data.osMaterialList.add(TestSupport.material(1, "Heavy concrete", "english"));
		data.nkFastenerList.add(TestSupport.fastener(1, "Anchor M12", "english"));
		Data.AgItem ag = TestSupport.agItem(TestSupport.date(5, 10, 30), 7, 1, 2,
			TestSupport.agStep(1.5f, 2.25f, true), TestSupport.agStep(3f, 4.5f, false));
		ag.measureR = 2.25f;
		ag.epsilon = 1.5f;
		ag.geometry = Data.GEOMETRY_CIRCLE;
		ag.geometryCircleD = 50;
		ag.comments = "edge chipped";
		data.agList.add(ag);
		Data.OsItem os = TestSupport.osItem(TestSupport.date(6, 11, 0), 8, 1, 0,
			TestSupport.osStep(10f, 20f, 0.5f, true));
		os.measureR = 20f;
		os.anchorH = 30;
		data.osList.add(os);
		data.nkList.add(TestSupport.nkItem(TestSupport.date(7, 12, 45), 9, 1, 0,
			TestSupport.nkStep(8.5f, true), TestSupport.nkStep(9.75f, false)));
		// queryData runs on the event thread to rebuild the tables from Global.data.
		SwingUtilities.invokeAndWait(() -> frame.queryData());
	}

	/**
	 * Checks, against the loaded data, the fields that addRecordsAsAReadWould set.
	 */
	private void assertRecordsAsSaved(Data data) {
		assertEquals("Bridge, pier 3", data.description.text);
		assertEquals("Wall", data.agObjList.getNameById(1));
		assertEquals("Стена", data.agObjList.getNameById(2));
		assertEquals("russian", data.agObjList.getItem(1).language);
		assertEquals("Heavy concrete", data.osMaterialList.getNameById(1));
		assertEquals("Anchor M12", data.nkFastenerList.getNameById(1));

		Data.AgItem ag = (Data.AgItem)data.agList.getItem(0);
		assertEquals(TestSupport.date(5, 10, 30).getTime(), ag.date.getTime());
		assertEquals(7, ag.number);
		assertEquals(1, ag.objEng);
		assertEquals(2, ag.objRus);
		assertEquals(2.25f, ag.measureR, 0);
		assertEquals(1.5f, ag.epsilon, 0);
		assertEquals(Data.GEOMETRY_CIRCLE, ag.geometry);
		assertEquals(50, ag.geometryCircleD);
		assertEquals("edge chipped", ag.comments);
		assertEquals(2, ag.steps.length);
		assertEquals(3f, ag.steps[1].measureF, 0);
		assertEquals(4.5f, ag.steps[1].measureR, 0);
		assertFalse(ag.steps[1].good);

		Data.OsItem os = (Data.OsItem)data.osList.getItem(0);
		assertEquals(8, os.number);
		assertEquals(1, os.materialEng);
		assertEquals(30, os.anchorH);
		assertEquals(20f, os.measureR, 0);
		assertEquals(0.5f, os.steps[0].measureSlip, 0);

		Data.NkItem nk = (Data.NkItem)data.nkList.getItem(0);
		assertEquals(TestSupport.date(7, 12, 45).getTime(), nk.date.getTime());
		assertEquals(1, nk.fastenerEng);
		assertEquals(9.75f, nk.steps[1].measureF, 0);
		assertTrue(nk.steps[0].good);
		assertFalse(nk.steps[1].good);
	}

	// helpers
	//////////

	private static final LanguageResource ENGLISH = new LanguageResource(LanguageResource.ENGLISH);
	static {
		ENGLISH.load();
	}

	/** A text of the English resource, as the window shows it when the language is English. */
	private static String en(int id) {
		// Resource keys are the ids written as decimal strings.
		return ENGLISH.getValue(Integer.toString(id));
	}

	/** Builds a MainFrame, shows it and waits until the start dialog and what it started are done. */
	private void startWithDialog(Object... answers) throws Exception {
		// Tears down the previous start, so one test can start the window several times.
		TestSupport.disposeWindows();
		if (dialogs != null)
			dialogs.close();
		TestSupport.resetGlobals();
		// mru[0] is what the start dialog's open-last choice opens.
		Global.mru[0] = new File(folder.getRoot(), "last.xml").getAbsolutePath();
		Global.startupDialogEnabled = true;
		dialogs = new TestSupport.Dialogs(answers);
		frame = TestSupport.createMainFrame();
		// The start dialog comes up once the frame is shown.
		SwingUtilities.invokeAndWait(() -> frame.setVisible(true));
		long end = System.currentTimeMillis() + 10000;
		// Waits, with checks on the event thread, until every answer has been used and no dialog
		// is still showing; it fails after 10 seconds with the list of dialogs shown.
		while (!onEdt(() -> dialogs.shown.size() >= answers.length && !dialogShowing())) {
			assertTrue("dialogs not answered: " + dialogs.shown, System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	private static boolean dialogShowing() {
		for (Window w : Window.getWindows())
			if (w instanceof JDialog && w.isShowing())
				return true;
		return false;
	}

	/**
	 * Writes a data file whose only content is a description.
	 */
	private File dataFile(String name, String description) throws Exception {
		File file = new File(folder.getRoot(), name);
		Data data = new Data();
		data.description.text = description;
		assertTrue(data.save(file.getPath()));
		return file;
	}

	/**
	 * Loads the file from disk, so the check sees what was saved rather than what is in memory.
	 */
	private static String descriptionIn(File file) {
		Data data = new Data();
		assertTrue(data.load(file.getPath()));
		return data.description.text;
	}

	private void click(String menuItem) throws Exception {
		TestSupport.click(this.<JMenuItem>part(frame, menuItem));
	}

	private JTextArea descriptionArea() {
		return TestSupport.find(part(frame, "descriptionPanel"), JTextArea.class);
	}

	private static void type(JTextArea area, String text) throws Exception {
		SwingUtilities.invokeAndWait(() -> area.setText(text));
	}

	/**
	 * Skips disabled menu components, so only enabled entries are compared; each component is cast
	 * to JMenuItem.
	 */
	private List<String> reopenItems() throws Exception {
		return onEdt(() -> {
			List<String> names = new ArrayList<String>();
			for (Component c : this.<JMenu>part(frame, "reopenMenu").getMenuComponents())
				if (c.isEnabled())
					names.add(((JMenuItem)c).getText());
			return names;
		});
	}

	/**
	 * Reads a private field by name; the caller's type parameter fixes the field's type.
	 */
	private <T> T part(Object owner, String name) {
		return TestSupport.field(owner, name);
	}

	/**
	 * Runs the callable on the event thread and waits for its result. A checked exception is
	 * wrapped in RuntimeException, which invokeAndWait then rethrows wrapped in an
	 * InvocationTargetException.
	 */
	private static <T> T onEdt(Callable<T> callable) throws Exception {
		AtomicReference<T> result = new AtomicReference<T>();
		SwingUtilities.invokeAndWait(() -> {
			try {
				result.set(callable.call());
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		return result.get();
	}
}
