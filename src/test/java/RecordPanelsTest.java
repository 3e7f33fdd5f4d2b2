/*
 * Drives the record tabs of a shown MainFrame through Swing events and checks what the tables then
 * display. Each step test builds a Data with one record, opens it with open, right-clicks a step
 * row with popupItem and clicks the single item offered, then checks the record's recomputed mean
 * and epsilon and the strings in the two tables. The units test switches the combo with
 * selectUnits and checks headers and values. The last tests call Global's formatting and
 * concrete-class functions directly. setUp fixes locale and language so that texts and number
 * formats are predictable, and tearDown undoes both.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.util.Locale;

import javax.swing.JComboBox;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.MenuElement;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The record tabs: marking a step bad and good again from the step table's popup menu, which
 * recomputes the record's mean and epsilon over the good steps, and the units combo, which
 * switches the values and headers shown. Then the unit conversions and concrete classes they show.
 */
public class RecordPanelsTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private Locale savedLocale;
	private MainFrame frame;

	@Before
	public void setUp() {
		// Kept so tearDown can restore it; US gives the dot decimal and comma grouping that
		// strings such as "1,275.0" expect.
		savedLocale = Locale.getDefault();
		Locale.setDefault(Locale.US);
		TestSupport.resetGlobals();
		Global.languageResource.setLanguage(LanguageResource.ENGLISH);
		Global.languageResource.load();
	}

	@After
	public void tearDown() throws Exception {
		// Clears any popup still open, for example after a failed assertion, so that it does not
		// carry over into the next test.
		MenuSelectionManager.defaultManager().clearSelectedPath();
		TestSupport.disposeWindows();
		Locale.setDefault(savedLocale);
		TestSupport.resetGlobals();
	}

	// good and bad steps
	/////////////////////

	@Test
	public void markingAnAgStepBadAndGoodAgainRecomputesRAndEpsilon() throws Exception {
		// Worked example: steps 10, 12 and 20 average 14, and the largest deviation is 6, so
		// epsilon is 100 * 6 / 14. Once the 20 is marked bad, 10 and 12 average 11 with deviation
		// 1, giving 100 / 11, shown as "9.1".
		Data.AgItem item = TestSupport.agItem(TestSupport.date(10, 10, 0), 1, 0, 0,
			TestSupport.agStep(1, 10, true), TestSupport.agStep(2, 12, true), TestSupport.agStep(3, 20, true));
		item.measureR = 14f;
		item.epsilon = 100 * 6 / 14f;
		Data data = new Data();
		data.agList.add(item);
		JPanel panel = open(data, "agPanel");
		JTable records = TestSupport.field(panel, "multiTable");

		// Row 2 is the third step. A good step offers text 1271 to mark it bad, and a bad step
		// offers 1272 to mark it good again.
		JMenuItem offered = popupItem(panel, 2);
		assertEquals(Global.getResourceText(1271), offered.getText());
		TestSupport.click(offered);

		item = (Data.AgItem)Global.data.agList.getItem(0);
		assertFalse(item.steps[2].good);
		assertEquals(11f, item.measureR, 1e-6);
		assertEquals(100 * 1 / 11f, item.epsilon, 1e-4);
		assertEquals(Global.rToStr(11f, 0), records.getValueAt(0, 5));
		assertEquals("9.1", records.getValueAt(0, 6));
		// A bad step stays listed, but its value is struck out.
		assertTrue(((XiValue)TestSupport.<JTable>field(panel, "singleTable").getValueAt(2, 1)).strikeout);
		assertTrue(Global.dataFileEdited);

		offered = popupItem(panel, 2);
		assertEquals(Global.getResourceText(1272), offered.getText());
		TestSupport.click(offered);

		assertTrue(item.steps[2].good);
		assertEquals(14f, item.measureR, 1e-6);
		assertEquals("42.9", records.getValueAt(0, 6));
	}

	@Test
	public void anOsRecordWithOneGoodStepLeftHasItsRAndNoEpsilon() throws Exception {
		// With 30 and 50 and the 50 marked bad, one good step is left. R becomes 30, epsilon
		// becomes null, column 6 shows the concrete class of 30 MPa and the epsilon column is
		// empty.
		Data.OsItem item = TestSupport.osItem(TestSupport.date(10, 10, 0), 1, 0, 0,
			TestSupport.osStep(5, 30, 0.1f, true), TestSupport.osStep(6, 50, 0.2f, true));
		item.measureR = 40f;
		item.epsilon = 25f;
		Data data = new Data();
		data.osList.add(item);
		JPanel panel = open(data, "osPanel");

		TestSupport.click(popupItem(panel, 1));

		item = (Data.OsItem)Global.data.osList.getItem(0);
		assertEquals(30f, item.measureR, 0);
		assertNull(item.epsilon);
		JTable records = TestSupport.field(panel, "multiTable");
		assertEquals("B 22.5", records.getValueAt(0, 6));
		assertEquals("", records.getValueAt(0, 7));
	}

	@Test
	public void anNkRecordWhoseGoodStepsAverageZeroGetsEpsilonZero() throws Exception {
		// Steps 0, 0 and 6. Once the 6 is marked bad, the good steps average 0, and the test
		// expects epsilon 0 rather than a division by zero.
		Data.NkItem item = TestSupport.nkItem(TestSupport.date(10, 10, 0), 1, 0, 0,
			TestSupport.nkStep(0, true), TestSupport.nkStep(0, true), TestSupport.nkStep(6, true));
		item.measureF = 2f;
		item.epsilon = 200f;
		Data data = new Data();
		data.nkList.add(item);
		JPanel panel = open(data, "nkPanel");

		TestSupport.click(popupItem(panel, 2));

		item = (Data.NkItem)Global.data.nkList.getItem(0);
		assertEquals(0f, item.measureF, 0);
		assertEquals(0f, item.epsilon, 0);
		JTable records = TestSupport.field(panel, "multiTable");
		assertEquals("0.000", records.getValueAt(0, 5));
		assertEquals("0.0", records.getValueAt(0, 6));
	}

	// units
	////////

	@Test
	public void theUnitsComboSwitchesTheValuesAndHeadersShown() throws Exception {
		// R is 3 and the steps are 0.5/2 and 1/4. After units index 1, R shows 3 * 10.2 = 30.6, F
		// shows 0.5 * 102 = 51.0 and step R shows 2 * 10.2 = 20.4.
		Data.AgItem item = TestSupport.agItem(TestSupport.date(10, 10, 0), 1, 0, 0,
			TestSupport.agStep(0.5f, 2, true), TestSupport.agStep(1, 4, true));
		item.measureR = 3f;
		item.epsilon = 100 / 3f;
		Data data = new Data();
		data.agList.add(item);
		JPanel panel = open(data, "agPanel");
		JTable records = TestSupport.field(panel, "multiTable");
		JTable steps = TestSupport.field(panel, "singleTable");

		selectUnits(panel, 1);

		assertEquals(1, Global.agUnitsIndex);
		assertEquals(Global.getResourceText(1206), records.getColumnModel().getColumn(4).getHeaderValue());
		assertEquals(Global.getResourceText(1207), records.getColumnModel().getColumn(5).getHeaderValue());
		assertEquals(Global.getResourceText(1206), steps.getColumnModel().getColumn(0).getHeaderValue());
		assertEquals(Global.getResourceText(1207), steps.getColumnModel().getColumn(1).getHeaderValue());
		assertEquals("30.6", records.getValueAt(0, 5));
		assertEquals("51.0", ((XiValue)steps.getValueAt(0, 0)).valueString);
		assertEquals("20.4", ((XiValue)steps.getValueAt(0, 1)).valueString);
		assertEquals("33.3", records.getValueAt(0, 6)); // epsilon is a ratio and keeps its value

		selectUnits(panel, 0);

		assertEquals(Global.getResourceText(1191), records.getColumnModel().getColumn(5).getHeaderValue());
		assertEquals(Global.getResourceText(1190), steps.getColumnModel().getColumn(0).getHeaderValue());
		assertEquals("3.000", records.getValueAt(0, 5));
		assertEquals("0.500", ((XiValue)steps.getValueAt(0, 0)).valueString);
	}

	@Test
	public void forcesAndStrengthsAreShownInTheChosenUnits() {
		// A units index of 2 formats to an empty string, as does a null value.
		assertEquals("12.500", Global.fToStr(12.5f, 0));
		assertEquals("1,275.0", Global.fToStr(12.5f, 1)); // kN to kgf: x 102
		assertEquals("", Global.fToStr((Float)null, 0));
		assertEquals("", Global.fToStr(12.5f, 2));
		assertEquals("0.123", Global.rToStr(0.1234f, 0));
		assertEquals("357.0", Global.rToStr(35f, 1)); // MPa to kgf/cm²: x 10.2
		assertEquals("", Global.rToStr((Float)null, 1));
		assertEquals("", Global.rToStr(35f, 2));
	}

	@Test
	public void concreteClassesStartAtTheirThresholds() {
		// thresholds in kgf/cm², R in MPa: 1 MPa = 10.197162 kgf/cm²
		assertEquals("B 75", Global.rToConcreteClass(200f));
		// B 75 starts between 96.32 and 96.33 MPa, and B 30 between 38.52 and 38.54. Values below
		// the B 2.5 threshold, NaN and null give no class.
		assertEquals("B 75", Global.rToConcreteClass(96.33f));
		assertEquals("B 70", Global.rToConcreteClass(96.32f));
		assertEquals("B 30", Global.rToConcreteClass(38.54f));
		assertEquals("B 27.5", Global.rToConcreteClass(38.52f));
		assertEquals("B 2.5", Global.rToConcreteClass(3.22f));
		assertEquals("", Global.rToConcreteClass(3.2f));
		assertEquals("", Global.rToConcreteClass(Float.NaN));
		assertEquals("", Global.rToConcreteClass((Float)null));
	}

	// helpers
	//////////

	/** Opens the records in a shown main window and selects the tab of the named panel. */
	private JPanel open(Data data, String panelName) throws Exception {
		// The data is shown under a new temporary file named records.xml.
		frame = TestSupport.openInNewFrame(data, folder.newFile("records.xml"));
		final JPanel panel = TestSupport.field(frame, panelName);
		// Runs on the event thread and waits, so the frame is visible and the tab selected before
		// the test reads the tables.
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				frame.setVisible(true);
				TestSupport.<JTabbedPane>field(frame, "fileTabbedPane").setSelectedComponent(panel);
			}
		});
		return panel;
	}

	/**
	 * Selects the step row and right-clicks the step table, as a user opens its popup menu, and
	 * returns the one item the menu offers.
	 */
	private static JMenuItem popupItem(JPanel panel, final int row) throws Exception {
		final JTable steps = TestSupport.field(panel, "singleTable");
		final JMenuItem[] item = new JMenuItem[1];
		// All of this runs in one event-thread task. The MOUSE_PRESSED event has popupTrigger set
		// and button 3, which makes the table's listener open its popup.
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				steps.setRowSelectionInterval(row, row);
				steps.dispatchEvent(new MouseEvent(steps, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(),
					InputEvent.BUTTON3_DOWN_MASK, 5, 5, 1, true, MouseEvent.BUTTON3));
				MenuElement[] path = MenuSelectionManager.defaultManager().getSelectedPath();
				// The first element of the selected path is taken to be the popup just opened.
				JPopupMenu popup = (JPopupMenu)path[0];
				assertEquals(1, popup.getComponentCount());
				item[0] = (JMenuItem)popup.getComponent(0);
				// Closes the popup so that it does not stay open. The returned item is still
				// clicked afterwards through TestSupport.click.
				MenuSelectionManager.defaultManager().clearSelectedPath();
			}
		});
		return item[0];
	}

	/**
	 * setSelectedIndex on the event thread fires the combo's listeners, which update
	 * Global.agUnitsIndex, the headers and the values that the test then reads.
	 */
	private static void selectUnits(JPanel panel, final int index) throws Exception {
		final JComboBox<?> units = TestSupport.field(panel, "unitsComboBox");
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				units.setSelectedIndex(index);
			}
		});
	}
}
