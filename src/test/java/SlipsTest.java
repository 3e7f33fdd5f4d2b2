/*
 * Checks two paths where the main window must keep the user's data. In the first, File > Read runs
 * against a device image of zero bytes while a description is being typed. In the second, Save
 * runs after each step of an NK record is marked bad. Each test builds a MainFrame through
 * TestSupport, drives its menu items and then checks both the widgets and Global.data. tearDown
 * closes the dialog handler, disposes windows, clears the image property and resets globals, so no
 * test leaves state for the next one in the same JVM.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.file.Files;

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
 * The slips that lost data or stopped a job: File > Read dropping the description typed since the
 * last commit, and Save after every step of an NK record was marked bad.
 */
public class SlipsTest {

	/**
	 * JUnit makes a fresh folder for each test and deletes it afterwards.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Kept in fields so tearDown can close what a failed test left open.
	 */
	private MainFrame frame;
	private TestSupport.Dialogs dialogs;

	@Before
	public void setUp() {
		// Runs before any frame is built, so globals set by an earlier test are not carried over.
		TestSupport.resetGlobals();
	}

	@After
	public void tearDown() throws Exception {
		// Still null when a test fails before it installs a handler.
		if (dialogs != null)
			dialogs.close();
		TestSupport.disposeWindows();
		// Cleared so that a later test in the same JVM does not read this image.
		System.clearProperty("onyx.usb.image");
		TestSupport.resetGlobals();
	}

	@Test
	public void readKeepsTheDescriptionTypedBeforeIt() throws Exception {
		// a device with an empty memory: the read succeeds and adds nothing
		File image = folder.newFile("empty.bin");
		// 0x10000 is 65536 bytes, all zero.
		Files.write(image.toPath(), new byte[0x10000]);
		// Set before the frame is built, because the read in this test is expected to use the file
		// named by this property.
		System.setProperty("onyx.usb.image", image.getPath());
		frame = TestSupport.createMainFrame();
		// New opens an untitled file first, so the description panel holds the text typed below.
		TestSupport.click(TestSupport.<JMenuItem>field(frame, "newMenuItem"));
		final JTextArea text = TestSupport.find(TestSupport.<DescriptionPanel>field(frame, "descriptionPanel"), JTextArea.class);
		// invokeAndWait puts the text into the area on the event thread and returns only once it
		// is there, before the read starts.
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				text.setText("Site 7, north wall");
			}
		});

		// The resource text 1002 is the answer given to the dialog that ends the read.
		dialogs = new TestSupport.Dialogs(Global.getResourceText(1002));
		TestSupport.click(TestSupport.<JMenuItem>field(frame, "readMenuItem"));

		// A SummaryDialog shown last means the read ran to its end.
		assertEquals(SummaryDialog.class, dialogs.last().type);
		assertEquals("Site 7, north wall", text.getText());
		// Checks the model as well as the widget: the typed text must reach Global.data and must
		// not be lost in the read.
		assertEquals("Site 7, north wall", Global.data.description.text);
	}

	@Test
	public void saveAfterEveryNkStepMarkedBadWritesAndReloadsTheRecordWithoutF() throws Exception {
		// The record is saved to disk and then opened through Reopen, so the frame loads it by the
		// normal path.
		Data data = new Data();
		data.nkFastenerList.add(TestSupport.fastener(1, "Bolt", LanguageResource.ENGLISH));
		// Two steps, both good and measured at 8 and 9, under a record whose own F is 8.5.
		Data.NkItem item = TestSupport.nkItem(TestSupport.date(18, 14, 45), 1, 1, 1,
			TestSupport.nkStep(8, true), TestSupport.nkStep(9, true));
		item.measureF = Float.valueOf(8.5f);
		data.nkList.add(item);
		String fileName = folder.newFile("nk.xml").getPath();
		data.save(fileName);
		// mru[0] becomes the first item of the Reopen menu.
		Global.mru[0] = fileName;
		frame = TestSupport.createMainFrame();
		JMenu reopenMenu = TestSupport.field(frame, "reopenMenu");
		TestSupport.click(reopenMenu.getItem(0));

		final NkPanel nkPanel = TestSupport.field(frame, "nkPanel");
		final JTable steps = TestSupport.field(nkPanel, "singleTable");
		final JMenuItem bad = TestSupport.field(nkPanel, "badSingleTableMenuItem");
		// The NK tab must be selected before the bad item is clicked for each selected row, 0 and
		// then 1.
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				TestSupport.<JTabbedPane>field(frame, "fileTabbedPane").setSelectedComponent(nkPanel);
				for (int row = 0; row < 2; row++) {
					steps.setRowSelectionInterval(row, row);
					bad.doClick();
				}
			}
		});
		// With both steps bad, the record's F is cleared to null.
		assertNull(((Data.NkItem)Global.data.nkList.getItem(0)).measureF);

		// No answers are given, so the assertion below shows that Save opened no prompt or error
		// dialog.
		dialogs = new TestSupport.Dialogs();
		TestSupport.click(TestSupport.<JMenuItem>field(frame, "saveMenuItem"));

		assertEquals(0, dialogs.shown.size());
		assertFalse(Global.dataFileEdited);
		// Reloads from disk to check what was written, not what is held in memory.
		Data saved = new Data();
		saved.load(fileName);
		Data.NkItem savedItem = (Data.NkItem)saved.nkList.getItem(0);
		assertFalse(savedItem.steps[0].good || savedItem.steps[1].good);
		// The step keeps its own F of 9 even though the record's F is gone.
		assertEquals(9, savedItem.steps[1].measureF, 0);
		assertNull(savedItem.measureF);
	}
}
