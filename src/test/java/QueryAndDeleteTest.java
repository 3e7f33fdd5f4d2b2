/*
 * Tests set the query either through the File > Query dialog, or by putting bounds and filter
 * flags in Global and calling MainFrame.queryData_accept on a single item; they then compare
 * Global.query with Global.data. English is loaded in setUp because the dialog buttons and name
 * check boxes are found by their text. tearDown closes the dialog handlers before the windows, and
 * nulls the four calendar bounds before resetting Global, since the tests assign them directly.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * File > Query and the two ways to delete records: File > Delete on a tab and the delete button of
 * a tab's navigator. Records are saved with Data's writer and opened from File > Reopen; the query
 * dialog is filled in as a user would, through its check boxes and fields.
 */
public class QueryAndDeleteTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private MainFrame frame;
	private TestSupport.Dialogs dialogs;

	@Before
	public void setUp() {
		TestSupport.resetGlobals();
		Global.languageResource.setLanguage(LanguageResource.ENGLISH);
		Global.languageResource.load();
	}

	@After
	public void tearDown() throws Exception {
		if (dialogs != null)
			dialogs.close();
		TestSupport.disposeWindows();
		Global.dateFrom = Global.dateTo = Global.timeFrom = Global.timeTo = null;
		TestSupport.resetGlobals();
	}

	// File > Query
	///////////////

	@Test
	public void queryKeepsTheRecordsInsideTheCalendarAndTheCheckedNames() throws Exception {
		Data data = new Data();
		data.agObjList.add(TestSupport.obj(1, "Beam", "english"));
		data.agObjList.add(TestSupport.obj(2, "Column", "english"));
		data.osMaterialList.add(TestSupport.material(1, "Heavy concrete", "english"));
		data.osMaterialList.add(TestSupport.material(2, "Light concrete", "english"));
		data.nkFastenerList.add(TestSupport.fastener(1, "Bolt", "english"));
		data.nkFastenerList.add(TestSupport.fastener(2, "Dowel", "english"));
		data.agList.add(TestSupport.agItem(TestSupport.date(9, 10, 0), 1, 1, 0)); // before the first day
		data.agList.add(TestSupport.agItem(TestSupport.date(10, 8, 0), 2, 1, 0)); // before the first hour
		data.agList.add(TestSupport.agItem(TestSupport.date(10, 10, 0), 3, 2, 0)); // object not checked
		// Inside both bounds with a checked object, this is the only ag record the query should
		// keep.
		data.agList.add(TestSupport.agItem(TestSupport.date(11, 16, 59), 4, 1, 0));
		data.agList.add(TestSupport.agItem(TestSupport.date(12, 10, 0), 5, 1, 0)); // on the last day
		data.osList.add(TestSupport.osItem(TestSupport.date(11, 10, 0), 1, 1, 0));
		data.osList.add(TestSupport.osItem(TestSupport.date(11, 10, 0), 2, 2, 0)); // material not checked
		data.nkList.add(TestSupport.nkItem(TestSupport.date(11, 17, 0), 1, 2, 0)); // at the last hour
		// 9:00 equals the first hour, which is inside, and fastener 2 is Dowel.
		data.nkList.add(TestSupport.nkItem(TestSupport.date(11, 9, 0), 2, 2, 0));
		frame = TestSupport.openInNewFrame(data, folder.newFile("query.xml"));

		// Days 10 to 12 and 9:00 to 17:00; the day of the two time bounds plays no part.
		dialogs = new TestSupport.Dialogs(fillQuery(TestSupport.date(10, 0, 0), TestSupport.date(12, 0, 0),
			TestSupport.date(1, 9, 0), TestSupport.date(1, 17, 0), "Beam", "Heavy concrete", "Dowel"));
		TestSupport.click(TestSupport.<JMenuItem>field(frame, "queryMenuItem"));

		assertEquals(QueryDialog.class, dialogs.last().type);
		assertQuery(Arrays.asList(4), Arrays.asList(1), Arrays.asList(2));
		JTable agTable = TestSupport.field(TestSupport.field(frame, "agPanel"), "multiTable");
		assertEquals(1, agTable.getRowCount());
		// Column 2 holds the record number as text.
		assertEquals("4", agTable.getValueAt(0, 2));
		// The query only narrows what is shown: Global.data keeps all five records, yet the file
		// is marked edited.
		assertEquals(5, Global.data.agList.getCount());
		assertTrue(Global.dataFileEdited);

		// The dialog shows the bounds it was given, and OK on them keeps the same records.
		dialogs.close();
		// OK alone on the reopened dialog reuses the bounds it shows and gives the same result.
		dialogs = new TestSupport.Dialogs(Global.getResourceText(1000));
		TestSupport.click(TestSupport.<JMenuItem>field(frame, "queryMenuItem"));
		assertQuery(Arrays.asList(4), Arrays.asList(1), Arrays.asList(2));

		// A time the dialog can't read is refused with an error, and Cancel then keeps the bounds.
		dialogs.close();
		dialogs = new TestSupport.Dialogs((Consumer<JDialog>)dialog -> {
			// "9" is not a full time, so OK raises error message 3025, answered with text 1006,
			// and the dialog stays open for Cancel.
			TestSupport.<JTextField>field(dialog, "timeFromTextField").setText("9");
			TestSupport.<JButton>field(dialog, "okButton").doClick();
			TestSupport.<JButton>field(dialog, "cancelButton").doClick();
		}, Global.getResourceText(1006));
		TestSupport.click(TestSupport.<JMenuItem>field(frame, "queryMenuItem"), 5);
		assertEquals(Global.getResourceText(3025), dialogs.last().message);
		// The start hour from the first query is unchanged.
		assertEquals(9, Global.timeFrom.get(java.util.Calendar.HOUR_OF_DAY));
	}

	@Test
	public void dateBoundsKeepTheFirstInstantAndDropTheLast() throws Exception {
		frame = TestSupport.createMainFrame();
		Global.calendarFilterEnabled = true;
		Global.dateFrom = TestSupport.date(10, 0, 0);
		Global.dateTo = TestSupport.date(12, 0, 0);

		// From is inclusive and to is exclusive: day 10 at midnight is in, day 12 at midnight is
		// out, and the last second of day 11 is in.
		assertTrue(accepts(TestSupport.date(10, 0, 0)));
		assertTrue(accepts(second(TestSupport.date(11, 23, 59), 59)));
		assertFalse(accepts(second(TestSupport.date(9, 23, 59), 59)));
		assertFalse(accepts(TestSupport.date(12, 0, 0)));

		Global.dateTo = null; // an empty bound leaves that side open
		assertTrue(accepts(TestSupport.date(30, 0, 0)));
		Global.calendarFilterEnabled = false; // bounds are kept but not used
		assertTrue(accepts(TestSupport.date(1, 0, 0)));
	}

	@Test
	public void timeBoundsCompareTheTimeOfDayOfAnyDate() throws Exception {
		frame = TestSupport.createMainFrame();
		Global.calendarFilterEnabled = true;
		// Only the time of day counts, so the 1970 date is arbitrary.
		Global.timeFrom = new GregorianCalendar(1970, 0, 1, 9, 0, 0);
		Global.timeTo = new GregorianCalendar(1970, 0, 1, 17, 0, 0);

		// 9:00 is in and 17:00 is out, on any day of the month.
		assertTrue(accepts(TestSupport.date(3, 9, 0)));
		assertTrue(accepts(second(TestSupport.date(20, 16, 59), 59)));
		assertFalse(accepts(second(TestSupport.date(3, 8, 59), 59)));
		assertFalse(accepts(TestSupport.date(20, 17, 0)));
	}

	@Test
	public void nameFiltersUseTheCodeOfTheCurrentLanguage() throws Exception {
		frame = TestSupport.createMainFrame();
		Global.data.agObjList.add(TestSupport.obj(1, "Beam", "english"));
		Data.Obj balka = TestSupport.obj(2, "Балка", "russian");
		balka.checked = true;
		Global.data.agObjList.add(balka);
		Global.agObjFilterEnabled = true;
		// With English active, code 1 is looked up and refused, since only Балка was marked
		// checked. With Russian active, the item's objRus code 2 finds Балка.
		Data.AgItem item = TestSupport.agItem(TestSupport.date(10, 10, 0), 1, 1, 2);

		assertFalse(frame.queryData_accept(item));
		// Setting the language without loading it is enough for the filter.
		Global.languageResource.setLanguage(LanguageResource.RUSSIAN);
		assertTrue(frame.queryData_accept(item));
		item.objRus = 3; // a code not in the list
		assertFalse(frame.queryData_accept(item));
		// the calendar is tested first, and an item outside it is not let in by its name
		item.objRus = 2;
		Global.calendarFilterEnabled = true;
		Global.dateFrom = TestSupport.date(11, 0, 0);
		assertFalse(frame.queryData_accept(item));
	}

	// File > Delete, navigator delete
	//////////////////////////////////

	@Test
	public void fileDeleteRemovesTheQueriedRecordsOfTheTabAfterYes() throws Exception {
		// Set before opening, so the query built when the file opens keeps only days 10 and 11.
		Global.calendarFilterEnabled = true;
		Global.dateFrom = TestSupport.date(10, 0, 0);
		Data data = new Data();
		for (int day = 9; day <= 11; day++)
			data.agList.add(TestSupport.agItem(TestSupport.date(day, 10, 0), day, 0, 0));
		data.osList.add(TestSupport.osItem(TestSupport.date(11, 10, 0), 1, 0, 0));
		frame = TestSupport.openInNewFrame(data, folder.newFile("delete.xml"));
		selectTab("agPanel");
		JMenuItem delete = TestSupport.field(frame, "deleteMenuItem");

		// The two confirmation dialogs are answered in turn, first with text 1005, then with 1004.
		dialogs = new TestSupport.Dialogs(Global.getResourceText(1005), Global.getResourceText(1004));
		TestSupport.click(delete); // No
		assertEquals(Global.getResourceText(1175), dialogs.last().message);
		// No leaves both lists and the edited flag as they were.
		assertEquals(3, Global.data.agList.getCount());
		assertEquals(2, Global.query.agList.getCount());
		assertFalse(Global.dataFileEdited);

		TestSupport.click(delete); // Yes
		assertEquals(2, dialogs.shown.size());
		assertEquals(1, Global.data.agList.getCount());
		// Only the day-9 record, which is outside the query, is left: delete removes the queried
		// records, not all of them.
		assertEquals(9, Global.data.agList.getItem(0).number);
		assertEquals(0, Global.query.agList.getCount());
		assertEquals(0, TestSupport.<JTable>field(TestSupport.field(frame, "agPanel"), "multiTable").getRowCount());
		// The os records on the other tab are untouched.
		assertEquals(1, Global.data.osList.getCount());
		assertEquals(1, Global.query.osList.getCount());
		assertTrue(Global.dataFileEdited);
	}

	@Test
	public void navigatorDeleteRemovesTheSelectedRecordAndSelectsTheNext() throws Exception {
		Data data = new Data();
		for (int number = 1; number <= 3; number++)
			data.osList.add(TestSupport.osItem(TestSupport.date(10 + number, 10, 0), number, 0, 0));
		frame = TestSupport.openInNewFrame(data, folder.newFile("navigator.xml"));
		OsPanel osPanel = selectTab("osPanel");
		final JTable table = TestSupport.field(osPanel, "multiTable");
		JButton delete = TestSupport.field(TestSupport.field(osPanel, "navigator"), "deleteButton");
		// The middle row is selected on the event thread, as Swing requires.
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				table.setRowSelectionInterval(1, 1);
			}
		});

		TestSupport.click(delete);

		// The record is removed from both the query and the data.
		assertEquals(Arrays.asList(1, 3), numbers(Global.query.osList));
		assertEquals(Arrays.asList(1, 3), numbers(Global.data.osList));
		// The selection stays at index 1, which is now record 3, and the panel's current item is
		// that record.
		assertEquals(1, table.getSelectedRow());
		assertEquals(Global.query.osList.getItem(1), TestSupport.field(osPanel, "currentItem"));
		assertTrue(Global.dataFileEdited);

		TestSupport.click(delete); // the last row: the one before it is selected
		assertEquals(Arrays.asList(1), numbers(Global.data.osList));
		assertEquals(0, table.getSelectedRow());
		TestSupport.click(delete);
		assertEquals(0, Global.data.osList.getCount());
		// With no records left there is no current item, and the button is disabled.
		assertEquals(null, TestSupport.field(osPanel, "currentItem"));
		assertFalse(delete.isEnabled());
	}

	// helpers
	//////////

	/**
	 * Answers the query dialog: the calendar filter on with the four bounds typed as the dialog
	 * shows dates and times, each name filter on with only the given name checked, then OK.
	 */
	private static Consumer<JDialog> fillQuery(final GregorianCalendar dateFrom, final GregorianCalendar dateTo,
		final GregorianCalendar timeFrom, final GregorianCalendar timeTo, final String... names) {
		return new Consumer<JDialog>() {
			public void accept(JDialog dialog) {
				// Formats with the default locale at MEDIUM, turning each bound into the text
				// typed in its field.
				DateFormat date = DateFormat.getDateInstance(DateFormat.MEDIUM);
				DateFormat time = DateFormat.getTimeInstance(DateFormat.MEDIUM);
				// doClick toggles, so each filter box is assumed to start unchecked; the same
				// holds for the name boxes below.
				TestSupport.<JCheckBox>field(dialog, "calendarCheckBox").doClick();
				TestSupport.<JTextField>field(dialog, "dateFromTextField").setText(date.format(dateFrom.getTime()));
				TestSupport.<JTextField>field(dialog, "dateToTextField").setText(date.format(dateTo.getTime()));
				TestSupport.<JTextField>field(dialog, "timeFromTextField").setText(time.format(timeFrom.getTime()));
				TestSupport.<JTextField>field(dialog, "timeToTextField").setText(time.format(timeTo.getTime()));
				TestSupport.<JCheckBox>field(dialog, "agObjCheckBox").doClick();
				TestSupport.<JCheckBox>field(dialog, "osMaterialCheckBox").doClick();
				TestSupport.<JCheckBox>field(dialog, "nkFastenerCheckBox").doClick();
				// Every component of the three list panels is treated as a button, and only those
				// whose text is in names are clicked.
				for (String listName : new String[] { "agObjCheckBoxListPanel", "osMaterialCheckBoxListPanel", "nkFastenerCheckBoxListPanel" })
					for (java.awt.Component box : TestSupport.<JPanel>field(dialog, listName).getComponents())
						if (Arrays.asList(names).contains(((AbstractButton)box).getText()))
							((AbstractButton)box).doClick();
				TestSupport.<JButton>field(dialog, "okButton").doClick();
			}
		};
	}

	private static void assertQuery(List<Integer> ag, List<Integer> os, List<Integer> nk) {
		assertEquals(ag, numbers(Global.query.agList));
		assertEquals(os, numbers(Global.query.osList));
		assertEquals(nk, numbers(Global.query.nkList));
	}

	private static List<Integer> numbers(Data.List list) {
		List<Integer> numbers = new ArrayList<Integer>();
		for (int i = 0; i < list.getCount(); i++)
			numbers.add(list.getItem(i).number);
		return numbers;
	}

	private boolean accepts(GregorianCalendar date) {
		// Number 1 and codes 0, so only the calendar decides when no name filter is on.
		return frame.queryData_accept(TestSupport.agItem(date, 1, 0, 0));
	}

	private static GregorianCalendar second(GregorianCalendar date, int second) {
		// Sets the seconds on the given calendar itself and returns that same object.
		date.set(GregorianCalendar.SECOND, second);
		return date;
	}

	private <T extends java.awt.Component> T selectTab(String panelName) throws Exception {
		final T panel = TestSupport.field(frame, panelName);
		// The tab is selected on the event thread, and the panel comes back typed as the caller
		// needs.
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				TestSupport.<JTabbedPane>field(frame, "fileTabbedPane").setSelectedComponent(panel);
			}
		});
		return panel;
	}
}
