/*
 * Each test runs a live MainFrame, queues answers for the dialogs it will open in a
 * TestSupport.Dialogs, clicks a menu item, then checks the frame's texts, the Global fields and
 * the properties files. setUp creates the ConfigFiles before resetting Global and building the
 * frame. tearDown closes the dialog handlers and windows before restoring those files and
 * resetting Global again. Expected texts come from two LanguageResource objects loaded once for
 * the class, so they do not follow whichever language Global has switched to.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.ListModel;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Options > Connection, Options > Language and Exit as the user drives them, and the config file
 * rules they rest on. Exit ends with System.exit(0), so the exit that saves is run in a child JVM
 * (ExitDriver, started from the test class path in its own working directory); a second child
 * starts the program again from the files the first one wrote and reports what it loaded.
 */
public class OptionsAndExitTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private TestSupport.ConfigFiles config;
	private TestSupport.Dialogs dialogs;
	private MainFrame frame;

	@Before
	public void setUp() throws Exception {
		config = new TestSupport.ConfigFiles();
		TestSupport.resetGlobals();
		frame = TestSupport.createMainFrame();
	}

	@After
	public void tearDown() throws Exception {
		if (dialogs != null)
			dialogs.close();
		TestSupport.disposeWindows();
		config.restore();
		TestSupport.resetGlobals();
	}

	// 11. Options > Connection, Options > Language
	///////////////////////////////////////////////

	@Test
	public void connectionChoiceIsKeptInTheCommonConfig() throws Exception {
		// The handler clicks the button with English text 1503, picks COM3 in the dialog's combo
		// box, and confirms with text 1000.
		dialogs = new TestSupport.Dialogs((Consumer<JDialog>)dialog -> {
			TestSupport.clicks(en(1503)).accept(dialog);
			TestSupport.find(dialog, JComboBox.class).setSelectedItem("COM3");
			TestSupport.clicks(en(1000)).accept(dialog);
		});

		click("connectionMenuItem");

		assertEquals(ConnectionDialog.class, dialogs.last().type);
		Properties common = read(Global.COMMON_CONFIG_FILE_NAME);
		assertEquals("RS232", common.getProperty("connectionInterface"));
		// COM3 is stored as the number 2, and the interface as the upper-case name.
		assertEquals("2", common.getProperty("rs232Port"));
		// Other values are put in the globals first, so the assertions after load prove the values
		// came from the file.
		Global.connectionInterface = Global.CONNECTION_INTERFACE_USB;
		Global.rs232Port = 0;
		Global.load();
		assertEquals(Global.CONNECTION_INTERFACE_RS232, Global.connectionInterface);
		assertEquals(2, Global.rs232Port);
	}

	@Test
	public void languageSwitchesTheTextsToRussianAndBackAndIsKept() throws Exception {
		// There is one handler per opening of the dialog: Russian, then English, then OK with
		// nothing selected.
		dialogs = new TestSupport.Dialogs(pickLanguage(1602), pickLanguage(1601), (Consumer<JDialog>)dialog -> {
			TestSupport.find(dialog, JList.class).clearSelection();
			// Looked up through Global rather than en, so it matches the language the dialog is
			// shown in.
			TestSupport.clicks(Global.getResourceText(1000)).accept(dialog);
		});

		click("languageMenuItem");

		// Guards the checks below: if the two texts were equal, a title match would prove nothing.
		assertNotEquals(en(1100), ru(1100));
		assertEquals(ru(1100), frame.getTitle());
		assertEquals(ru(1101), this.<JMenu>part("fileMenu").getText());
		assertEquals(ru(1113), this.<JMenuItem>part("openMenuItem").getText());
		assertEquals(ru(1154), this.<JTabbedPane>part("fileTabbedPane").getTitleAt(0));
		assertEquals("russian", read(Global.COMMON_CONFIG_FILE_NAME).getProperty("language"));

		click("languageMenuItem");

		// The second dialog opened while Russian was active, so its title is the Russian text.
		assertEquals(ru(1600), dialogs.last().title);
		assertEquals(en(1100), frame.getTitle());
		assertEquals(en(1113), this.<JMenuItem>part("openMenuItem").getText());
		assertEquals(en(1154), this.<JTabbedPane>part("fileTabbedPane").getTitleAt(0));
		assertEquals("english", read(Global.COMMON_CONFIG_FILE_NAME).getProperty("language"));

		// OK with no entry selected keeps the language and closes the dialog
		TestSupport.click(this.<JMenuItem>part("languageMenuItem"), 5);

		assertEquals(en(1100), frame.getTitle());
		assertEquals("english", read(Global.COMMON_CONFIG_FILE_NAME).getProperty("language"));
	}

	@Test
	public void configKeepsKeysItDoesNotWriteAndFallsBackOnUnreadableValues() throws Exception {
		// Writes an unknown key, a lower-case interface, a port given as a name, and an unknown
		// language.
		write(Global.COMMON_CONFIG_FILE_NAME, "otherProgram=kept", "connectionInterface=rs232",
			"rs232Port=COM2", "language=klingon");
		write(Global.CONFIG_FILE_NAME, "mainFrameWidth=wide", "mainFrameHeight= 480 ",
			"startupDialogEnabled=yes", "mru0=", "mru1=/data/b.xml", "pageOrientation=landscape");
		// The preset values show which readings fall back: the unreadable width, port and flag
		// leave these values in place, while the padded height is trimmed and read.
		Global.mainFrameWidth = 600;
		Global.rs232Port = 1;
		Global.startupDialogEnabled = false;

		Global.load();

		assertEquals(Global.CONNECTION_INTERFACE_RS232, Global.connectionInterface);
		assertEquals(1, Global.rs232Port);
		assertEquals(LanguageResource.ENGLISH, Global.languageResource.getLanguage()); // JVM locale is not ru
		assertEquals(600, Global.mainFrameWidth);
		assertEquals(480, Global.mainFrameHeight);
		assertFalse(Global.startupDialogEnabled);
		// The empty mru0 is skipped, so b is the first Reopen item of a frame built after load.
		assertEquals("/data/b.xml", TestSupport.<JMenu>field(TestSupport.createMainFrame(), "reopenMenu")
			.getItem(0).getText());

		Global.pageFormat = null; // Page setup not used in this session
		Global.save();

		assertEquals("landscape", read(Global.CONFIG_FILE_NAME).getProperty("pageOrientation"));
		Properties common = read(Global.COMMON_CONFIG_FILE_NAME);
		// Save keeps keys it does not write itself, writes the interface in upper case, and writes
		// the port from the global because COM2 could not be read.
		assertEquals("kept", common.getProperty("otherProgram"));
		assertEquals("RS232", common.getProperty("connectionInterface"));
		assertEquals("1", common.getProperty("rs232Port"));
	}

	// 12. Exit
	///////////

	@Test
	public void exitSavesWindowSizeRecentFilesAndPageFormatWhichLoadAgain() throws Exception {
		// The child runs with this folder as its working directory, and reads and writes the
		// config file named by Global.CONFIG_FILE_NAME there.
		File dir = folder.newFolder("run");
		File a = emptyDataFile("a.xml");
		File b = emptyDataFile("b.xml");
		try (OutputStream out = new FileOutputStream(new File(dir, Global.CONFIG_FILE_NAME))) {
			Properties p = new Properties();
			p.setProperty("startupDialogEnabled", "false");
			p.setProperty("mru0", a.getAbsolutePath());
			p.setProperty("mru1", b.getAbsolutePath());
			p.store(out, null);
		}

		// reopens b, sets a 640x480 window and a landscape page, then File > Exit
		assertEquals("exit code", 0, runChild(dir, "exit").exitCode);

		Properties saved = read(new File(dir, Global.CONFIG_FILE_NAME).getPath());
		assertEquals("640", saved.getProperty("mainFrameWidth"));
		assertEquals("480", saved.getProperty("mainFrameHeight"));
		// Reopening b moves it to the front, and the unused third slot is written as an empty
		// value.
		assertEquals(b.getAbsolutePath(), saved.getProperty("mru0"));
		assertEquals(a.getAbsolutePath(), saved.getProperty("mru1"));
		assertEquals("", saved.getProperty("mru2"));
		assertEquals("landscape", saved.getProperty("pageOrientation"));

		// The second child only loads and prints; if it does not end with 0, its output becomes
		// the failure message.
		Child loaded = runChild(dir, "report");
		assertEquals(loaded.output.toString(), 0, loaded.exitCode);
		assertEquals("size 640x480", loaded.output.get(0));
		assertEquals("mru " + b.getAbsolutePath() + "|" + a.getAbsolutePath(), loaded.output.get(1));
		assertEquals(ExitDriver.describe(ExitDriver.landscapePage()), loaded.output.get(2));
	}

	@Test
	public void exitWithUnsavedChangesCancelledKeepsTheWindowAndSavesNothing() throws Exception {
		SwingUtilities.invokeAndWait(() -> frame.setVisible(true));
		click("newMenuItem");
		SwingUtilities.invokeAndWait(() -> TestSupport.find(this.<java.awt.Component>part("descriptionPanel"),
			JTextArea.class).setText("unsaved"));
		// The config bytes are taken before Exit. An absent file reads as an empty array, so the
		// comparison also holds when no file exists.
		byte[] before = bytes(Global.CONFIG_FILE_NAME);
		dialogs = new TestSupport.Dialogs(en(1001));

		click("exitMenuItem"); // posts the window closing event
		// Exit only posts the closing event, so the click returns before the dialog appears. The
		// loop waits until one dialog has been shown and no JDialog is showing, and fails after 10
		// seconds.
		long end = System.currentTimeMillis() + 10000;
		while (dialogs.shown.isEmpty() || isModalShowing()) {
			assertTrue(System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
		// An empty task on the event thread lets the events queued before it finish first.
		SwingUtilities.invokeAndWait(() -> { });

		assertEquals(en(1173), dialogs.last().message);
		assertTrue(frame.isShowing());
		assertTrue(Global.dataFileOpened);
		assertArrayEquals(before, bytes(Global.CONFIG_FILE_NAME));
	}

	// the child JVM
	////////////////

	/** Runs the program in a child JVM: "exit" does the exit job, "report" prints what was loaded. */
	public static class ExitDriver {

		public static void main(String[] args) throws Exception {
			// Starts the program as a normal run would, with the mode as its argument.
			OnyxOsApNk.main(args);
			if (args[0].equals("exit")) {
				SwingUtilities.invokeAndWait(() -> {
					MainFrame frame = Global.mainFrame;
					// Item 1 is b, the second recent file written by the test.
					TestSupport.<JMenu>field(frame, "reopenMenu").getItem(1).doClick();
					frame.setSize(640, 480);
					Global.setPageFormat(landscapePage()); // what File > Page setup stores
					TestSupport.<JMenuItem>field(frame, "exitMenuItem").doClick();
				});
				// Exit is expected to end the JVM within this wait.
				Thread.sleep(30000);
				System.exit(3); // Exit did not end the program
			}
			SwingUtilities.invokeAndWait(() -> {
				MainFrame frame = Global.mainFrame;
				// The three lines are printed in the order the parent reads them: size, recent
				// files, page.
				System.out.println("size " + frame.getWidth() + "x" + frame.getHeight());
				JMenu reopen = TestSupport.field(frame, "reopenMenu");
				StringBuilder mru = new StringBuilder("mru ");
				for (int i = 0; i < reopen.getItemCount(); i++)
					mru.append(i > 0 ? "|" : "").append(reopen.getItem(i).getText());
				System.out.println(mru);
				System.out.println(describe(Global.getPageFormat()));
			});
			// Needed because the shown frame's AWT threads would otherwise keep the JVM running.
			System.exit(0);
		}

		/** A landscape A4 page with four different margins. */
		static PageFormat landscapePage() {
			Paper paper = new Paper();
			paper.setSize(595.25, 841.75);
			// The margins are left 20, top 30, right 40 and bottom 50, giving a 535.25 by 761.75
			// imageable area.
			paper.setImageableArea(20, 30, 595.25 - 20 - 40, 841.75 - 30 - 50);
			PageFormat page = new PageFormat();
			page.setPaper(paper);
			page.setOrientation(PageFormat.LANDSCAPE);
			return page;
		}

		static String describe(PageFormat page) {
			// Locale.ROOT fixes the decimal point, so both JVMs give the same string for the same
			// page.
			return String.format(java.util.Locale.ROOT, "page %d %.1f %.1f %.1f %.1f %.1f %.1f", page.getOrientation(),
				page.getWidth(), page.getHeight(), page.getImageableX(), page.getImageableY(),
				page.getImageableWidth(), page.getImageableHeight());
		}
	}

	private static class Child {
		int exitCode;
		List<String> output = new ArrayList<String>();
	}

	private static Child runChild(File dir, String mode) throws Exception {
		// Under Maven Surefire the test class path may be held in this property; otherwise the
		// JVM's own class path is used.
		String classPath = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
		ProcessBuilder builder = new ProcessBuilder(
			Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
			"-cp", classPath, ExitDriver.class.getName(), mode);
		builder.directory(dir);
		// Standard error is merged so that a stack trace from the child shows up in its output.
		builder.redirectErrorStream(true);
		Process process = builder.start();
		Child child = new Child();
		try (InputStream in = process.getInputStream()) {
			// The output is read to its end before waitFor, so the child cannot block on a full
			// pipe. Blank lines are dropped, so output indexes count only non-empty lines.
			for (String line : new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\\R"))
				if (!line.isEmpty())
					child.output.add(line);
		}
		assertTrue("child did not end", process.waitFor(60, TimeUnit.SECONDS));
		child.exitCode = process.exitValue();
		return child;
	}

	// helpers
	//////////

	private static final LanguageResource ENGLISH = new LanguageResource(LanguageResource.ENGLISH);
	private static final LanguageResource RUSSIAN = new LanguageResource(LanguageResource.RUSSIAN);
	static {
		ENGLISH.load();
		RUSSIAN.load();
	}

	private static String en(int id) {
		return ENGLISH.getValue(Integer.toString(id));
	}

	private static String ru(int id) {
		return RUSSIAN.getValue(Integer.toString(id));
	}

	/** Selects the language whose name (text id, in the language the dialog is shown in) is given, then OK. */
	private static Consumer<JDialog> pickLanguage(int nameId) {
		// Names are trimmed on both sides. If none match, nothing new is selected and OK is still
		// clicked; if several match, the last one stays selected.
		return dialog -> {
			String name = Global.getResourceText(nameId).trim();
			JList<?> list = TestSupport.find(dialog, JList.class);
			ListModel<?> model = list.getModel();
			for (int i = 0; i < model.getSize(); i++)
				if (String.valueOf(model.getElementAt(i)).trim().equals(name))
					list.setSelectedIndex(i);
			TestSupport.clicks(Global.getResourceText(1000)).accept(dialog);
		};
	}

	private File emptyDataFile(String name) {
		File file = new File(folder.getRoot(), name);
		// An empty Data saved to disk gives Reopen a real file to open.
		assertTrue(new Data().save(file.getPath()));
		return file;
	}

	private static Properties read(String fileName) throws Exception {
		Properties properties = new Properties();
		try (InputStream in = new FileInputStream(fileName)) {
			properties.load(in);
		}
		return properties;
	}

	private static void write(String fileName, String... lines) throws Exception {
		// Joined with \n and no final line break, in ISO-8859-1, the encoding Properties.load
		// reads from a stream.
		Files.write(Paths.get(fileName), String.join("\n", lines).getBytes(StandardCharsets.ISO_8859_1));
	}

	private static byte[] bytes(String fileName) throws Exception {
		return Files.exists(Paths.get(fileName)) ? Files.readAllBytes(Paths.get(fileName)) : new byte[0];
	}

	private static boolean isModalShowing() {
		// Any showing JDialog counts, modal or not.
		for (java.awt.Window w : java.awt.Window.getWindows())
			if (w instanceof JDialog && w.isShowing())
				return true;
		return false;
	}

	private void click(String menuItem) throws Exception {
		TestSupport.click(this.<JMenuItem>part(menuItem));
	}

	/**
	 * The field's type is taken from the caller's target, unchecked.
	 */
	private <T> T part(String name) {
		return TestSupport.field(frame, name);
	}
}
