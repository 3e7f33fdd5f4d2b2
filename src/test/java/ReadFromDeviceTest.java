import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JMenuItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * File > Read as the user drives it: a MainFrame with a new data file, a click on its Read menu
 * item, the modal ReadDialog reading from the stand-in device (stubs/), Analyzer, and the Summary
 * dialog or an error box. Every dialog that opens is recorded (title, texts) and closed with its
 * button, as a user would. The device memory images are the worked example of device-notes.md,
 * built here.
 */
public class ReadFromDeviceTest {

	private static final String[] PROPERTIES = { "onyx.usb.image", "onyx.usb.product", "onyx.usb.version",
		"onyx.usb.devices", "onyx.rs232.image", "onyx.rs232.signature" };

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private MainFrame frame;

	/** Dialogs shown during the test, in the order they opened. */
	private final List<TestSupport.Shown> shown = new ArrayList<TestSupport.Shown>();

	@Before
	public void setUp() throws Exception {
		resetGlobals();
		frame = TestSupport.createMainFrame();
		// File > New, so that File > Read is enabled
		TestSupport.click(TestSupport.<JMenuItem>field(frame, "newMenuItem"));
		assertTrue(TestSupport.<JMenuItem>field(frame, "readMenuItem").isEnabled());
	}

	@After
	public void tearDown() throws Exception {
		TestSupport.disposeWindows();
		resetGlobals();
	}

	// tests
	////////

	@Test
	public void usbProduct10AddsAgOsNkRecordsAndShowsCounts() throws Exception {
		System.setProperty("onyx.usb.image", a00Image(true, true).getPath());

		clickFileRead();

		assertShown(ReadDialog.class, SummaryDialog.class);
		assertSummary(last(), "2", "2", "0", "1", "1", "0", "1", "1", "0");
		assertWorkedExampleRecords(true);

		Data.AgItem ag = (Data.AgItem) Global.data.agList.getItem(0);
		assertEquals(0, ag.geometry);
		assertEquals(100, ag.geometryRectangleW);
		assertEquals(150, ag.geometryRectangleH);
		assertEquals(12.5f, ag.measureF, 0);
		assertEquals(30f, ag.measureR, 0);
		assertEquals(1.5f, ag.epsilon, 0);
		assertEquals(3, ag.steps.length);
		assertEquals(14f, ag.steps[2].measureF, 0);
		assertEquals(35f, ag.steps[2].measureR, 0);
		ag = (Data.AgItem) Global.data.agList.getItem(1);
		assertEquals(1, ag.geometry);
		assertEquals(50, ag.geometryCircleD);
		assertEquals(7.25f, ag.measureF, 0);
		assertNull(ag.steps);

		Data.OsItem os = (Data.OsItem) Global.data.osList.getItem(0);
		assertEquals(30, os.anchorH);
		assertEquals(7, os.anchorD);
		assertEquals(40f, os.measureR, 0);
		assertEquals(1.2f, os.measureSlip, 0);
		assertEquals(2, os.steps.length);
		assertEquals(1.1f, os.steps[0].measureSlip, 0);

		Data.NkItem nk = (Data.NkItem) Global.data.nkList.getItem(0);
		assertEquals(12, nk.anchorD);
		assertEquals(8.5f, nk.measureF, 0);
	}

	@Test
	public void secondReadOfSameImageOnlyMatches() throws Exception {
		System.setProperty("onyx.usb.image", a00Image(true, true).getPath());
		clickFileRead();
		// the second read goes through the version 10 driver (command, then read)
		System.setProperty("onyx.usb.version", "10");

		clickFileRead();

		assertEquals(4, shown.size());
		assertSummary(last(), "2", "0", "2", "1", "0", "1", "1", "0", "1");
		assertWorkedExampleRecords(true);
	}

	@Test
	public void usbProduct17ReadsAtAddressesFromDevice() throws Exception {
		System.setProperty("onyx.usb.image", a17Image().getPath());
		System.setProperty("onyx.usb.product", "17");

		for (String version : new String[] { "20", "10" }) {
			Global.data = new Data();
			shown.clear();
			System.setProperty("onyx.usb.version", version);

			clickFileRead();

			assertShown(ReadDialog.class, SummaryDialog.class);
			assertSummary(last(), "2", "2", "0", "1", "1", "0", "1", "1", "0");
			assertWorkedExampleRecords(true);
			assertEquals(7, Global.connectedDevice);
			assertEquals(0x6000, Global.osBaseAddress);
			assertEquals(0x1F200, Global.nkCfgAddress);
		}
	}

	@Test
	public void rs232OsApAddsAgAndOsRecords() throws Exception {
		Global.connectionInterface = Global.CONNECTION_INTERFACE_RS232;
		// as left by an earlier USB read of a product 17 device
		Global.productId = 17;
		System.setProperty("onyx.rs232.image", a00Image(false, false).getPath());

		clickFileRead();

		assertShown(ReadDialog.class, SummaryDialog.class);
		assertSummary(last(), "2", "2", "0", "1", "1", "0", "0", "0", "0");
		assertWorkedExampleRecords(false);
		assertEquals(Global.DEVICE_AG_OS, Global.connectedDevice);
	}

	@Test
	public void wrongDeviceShowsWrongDeviceMessageAndAddsNothing() throws Exception {
		System.setProperty("onyx.usb.image", a00Image(true, true).getPath());
		System.setProperty("onyx.usb.product", "42");
		clickFileRead();
		assertErrorBox(2107, 2108);

		// a product 17 device with none of the AG, OS, NK parts
		shown.clear();
		System.setProperty("onyx.usb.image", a17Image().getPath());
		System.setProperty("onyx.usb.product", "17");
		System.setProperty("onyx.usb.devices", "0");
		clickFileRead();
		assertErrorBox(2107, 2108);

		// an RS232 device with an unknown signature
		shown.clear();
		Global.connectionInterface = Global.CONNECTION_INTERFACE_RS232;
		System.setProperty("onyx.rs232.image", a00Image(false, false).getPath());
		System.setProperty("onyx.rs232.signature", "ONYX-XY");
		clickFileRead();
		assertErrorBox(2107, 2108);

		assertNoRecords();
	}

	@Test
	public void noDeviceShowsNoConnectionMessage() throws Exception {
		clickFileRead();
		assertEquals(1, shown.size());
		assertError(shown.get(0), 2101, 2102);

		shown.clear();
		Global.connectionInterface = Global.CONNECTION_INTERFACE_RS232;
		clickFileRead();
		assertEquals(1, shown.size());
		assertError(shown.get(0), 2101, 2102);

		assertNoRecords();
	}

	// driving the program
	//////////////////////

	/**
	 * Clicks File > Read and waits, for up to a minute, until it and every dialog it opened are
	 * done. Each dialog but ReadDialog, which closes itself, is closed with its (first) button.
	 */
	private void clickFileRead() throws Exception {
		TestSupport.Dialogs dialogs = new TestSupport.Dialogs(
			(Consumer<JDialog>) dialog -> TestSupport.find(dialog, JButton.class).doClick());
		try {
			TestSupport.click(TestSupport.<JMenuItem>field(frame, "readMenuItem"), 60);
		} finally {
			dialogs.close();
		}
		shown.addAll(dialogs.shown);
	}

	/** TestSupport.resetGlobals, and the stand-in device's properties and the addresses a read sets. */
	private static void resetGlobals() {
		for (String p : PROPERTIES)
			System.clearProperty(p);
		TestSupport.resetGlobals();
		Global.agBaseAddress = Global.osBaseAddress = Global.nkBaseAddress = 0;
		Global.agCfgAddress = Global.osCfgAddress = Global.nkCfgAddress = 0;
	}

	// what the user saw
	////////////////////

	private TestSupport.Shown last() {
		return shown.get(shown.size() - 1);
	}

	private void assertShown(Class<?>... types) {
		List<Class<?>> actual = new ArrayList<Class<?>>();
		for (TestSupport.Shown s : shown)
			actual.add(s.type);
		assertEquals(shown.toString(), Arrays.asList(types), actual);
	}

	/** The Summary grid: captions and the nine counters, row by row (AG, OS, NK: read, added, matched). */
	private static void assertSummary(TestSupport.Shown summary, String... counts) {
		assertEquals(SummaryDialog.class, summary.type);
		assertEquals(text(1800), summary.title);
		List<String> expected = new ArrayList<String>(Arrays.asList(text(1801), text(1802), text(1803)));
		int[] rowCaptions = { 1183, 1184, 1275 };
		for (int row = 0; row < 3; row++) {
			expected.add(text(rowCaptions[row]));
			expected.addAll(Arrays.asList(counts).subList(3 * row, 3 * row + 3));
		}
		assertEquals(expected, summary.labels);
	}

	/** The read dialog, then an error box with the given title and message. */
	private void assertErrorBox(int titleId, int messageId) {
		assertShown(ReadDialog.class, JDialog.class);
		assertError(last(), titleId, messageId);
	}

	private static void assertError(TestSupport.Shown box, int titleId, int messageId) {
		assertEquals(JDialog.class, box.type);
		assertEquals(text(titleId), box.title);
		assertEquals(text(messageId), box.message);
	}

	private static String text(int id) {
		String s = Global.getResourceText(id);
		assertFalse("no text for id " + id, s.isEmpty());
		return s;
	}

	// records
	//////////

	/**
	 * The worked example's records: AG #1 15.03.2024 10:20:30 "Wall"/"Стена", AG #2 16.03.2024
	 * 11:00:00 fixed object 0, OS #1 17.03.2024 09:15:00 "Granite"/"Без имени-1" and, with NK, NK
	 * #1 18.03.2024 14:45:10 "Bolt M12"/"Крепеж-1".
	 */
	private static void assertWorkedExampleRecords(boolean withNk) {
		Data d = Global.data;
		assertEquals(2, d.agList.getCount());
		Data.AgItem ag1 = (Data.AgItem) d.agList.getItem(0);
		Data.AgItem ag2 = (Data.AgItem) d.agList.getItem(1);
		assertRecord(ag1, 1, 15, 10, 20, 30);
		assertRecord(ag2, 2, 16, 11, 0, 0);
		assertEquals("Wall", d.agObjList.getNameById(ag1.objEng));
		assertEquals("Стена", d.agObjList.getNameById(ag1.objRus));
		assertEquals(fixedName("ag_objects_english.txt", Locale.ENGLISH), d.agObjList.getNameById(ag2.objEng));
		assertEquals(fixedName("ag_objects_russian.txt", new Locale("ru", "")), d.agObjList.getNameById(ag2.objRus));

		assertEquals(1, d.osList.getCount());
		Data.OsItem os = (Data.OsItem) d.osList.getItem(0);
		assertRecord(os, 1, 17, 9, 15, 0);
		assertEquals("Granite", d.osMaterialList.getNameById(os.materialEng));
		assertEquals("Без имени-1", d.osMaterialList.getNameById(os.materialRus));

		assertEquals(withNk ? 1 : 0, d.nkList.getCount());
		if (withNk) {
			Data.NkItem nk = (Data.NkItem) d.nkList.getItem(0);
			assertRecord(nk, 1, 18, 14, 45, 10);
			assertEquals("Bolt M12", d.nkFastenerList.getNameById(nk.fastenerEng));
			assertEquals("Крепеж-1", d.nkFastenerList.getNameById(nk.fastenerRus));
		}
	}

	private static void assertRecord(Data.Item item, int number, int day, int hour, int min, int sec) {
		assertEquals(number, item.number);
		assertEquals(new GregorianCalendar(2024, Calendar.MARCH, day, hour, min, sec).getTime(), item.date.getTime());
	}

	private static void assertNoRecords() {
		assertEquals(0, Global.data.agList.getCount());
		assertEquals(0, Global.data.osList.getCount());
		assertEquals(0, Global.data.nkList.getCount());
	}

	/** Fixed name 0 from a name file, read the way the program reads it; it must not be empty. */
	private static String fixedName(String file, Locale locale) {
		TextResource r = new TextResource();
		r.setLocale(locale);
		r.setFileName("resources/" + file);
		assertTrue(file, r.load());
		String name = r.getValue("1000");
		assertFalse(file, name.isEmpty());
		return name;
	}

	// device memory images
	///////////////////////

	/**
	 * The product-10 image (A00, 64 KiB): AG at 0x834, OS at 0x4E20 and NK at 0xABE0 when withNk,
	 * otherwise (RS232 "ONYX-OS-AP") AG and OS at 0x6D60. Over RS232 (usb false) the day and month
	 * bytes are zero-based.
	 */
	private File a00Image(boolean usb, boolean withNk) throws Exception {
		MemoryImage m = new MemoryImage(0x10000);
		m.names(200, 400, 532);
		m.records(0x834, withNk ? 0x4E20 : 0x6D60, withNk ? 0xABE0 : -1, 100, usb ? 0 : -1);
		return m.file(folder);
	}

	/** The product-17 image (0x20000) at the stand-in's default base and config addresses. */
	private File a17Image() throws Exception {
		MemoryImage m = new MemoryImage(0x20000);
		m.names(0x1F000 + 100, 0x1F100 + 100, 0x1F200 + 100);
		m.records(0x2000, 0x6000, 0xA000, 120, 0);
		return m.file(folder);
	}

	/** A device memory image built byte by byte; integers and floats little-endian. */
	private static final class MemoryImage {
		final byte[] mem;

		MemoryImage(int size) {
			mem = new byte[size];
		}

		void bytes(int address, int... values) {
			for (int i = 0; i < values.length; i++)
				mem[address + i] = (byte) values[i];
		}

		void le16(int address, int value) {
			bytes(address, value, value >> 8);
		}

		void floats(int address, float... values) {
			for (int i = 0; i < values.length; i++) {
				int bits = Float.floatToIntBits(values[i]);
				bytes(address + 4 * i, bits, bits >> 8, bits >> 16, bits >> 24);
			}
		}

		/** Flag 00 and the name, space-padded to 10 characters. */
		void name(int address, String name, String charset) {
			mem[address] = 0;
			byte[] b = String.format("%-10s", name).getBytes(Charset.forName(charset));
			System.arraycopy(b, 0, mem, address + 1, 10);
		}

		/** Name tables (11-byte records, Russian then English per user slot); unused slots FF. */
		void names(int ag, int os, int nk) {
			Arrays.fill(mem, ag, ag + 4 * 22, (byte) 0xFF);
			Arrays.fill(mem, os, os + 6 * 22, (byte) 0xFF);
			Arrays.fill(mem, nk, nk + 3 * 22, (byte) 0xFF);
			name(ag, "Стена", "Cp1251");
			name(ag + 11, "Wall", "Cp1250");
			name(os + 11, "Granite", "Cp1250");
			name(nk + 11, "Bolt M12", "Cp1250");
		}

		/** The date record d of an area: day, month (1-based + shift), year - 2000. */
		void date(int dates, int d, int day, int shift) {
			bytes(dates + 13 * d, day + shift, 3 + shift, 24);
		}

		/**
		 * The worked example's cells. dates is the date table offset (100 for A00, 120 for A17);
		 * shift is 0 for the USB date bytes, -1 for RS232's zero-based day and month.
		 */
		void records(int ag, int os, int nk, int dates, int shift) {
			// AG: 2 cells, cell 5 (#1, 15 Mar) then cell 2 (#2, 16 Mar)
			le16(ag + 3, 2);
			le16(ag + 5, 5);
			date(ag + dates, 0, 15, shift);
			date(ag + dates, 1, 16, shift);
			int c = ag + 1200 + 5 * 68;
			bytes(c, 0, 0, 0, 2, 0, 1, 0, 10, 20, 30, 4, 0, 100, 150, 0, 3);
			floats(c + 16, 1.5f, 12.5f, 30f, 10f, 12f, 14f);
			floats(c + 48, 25f, 30f, 35f);
			c = ag + 1200 + 2 * 68;
			bytes(c, 1, 0, 0, 0xFF, 0xFF, 2, 0, 11, 0, 0, 0, 1, 0, 0, 50, 1);
			floats(c + 20, 7.25f, 20f);

			// OS: 1 cell, cell 0 (#1, 17 Mar)
			le16(os + 3, 1);
			date(os + dates, 0, 17, shift);
			c = os + 1200;
			bytes(c, 0, 0, 0, 0, 0, 1, 0, 9, 15, 0, 2, 1, 0, 30, 7, 1, 2);
			floats(c + 17, 0.5f, 20f, 40f, 1.2f, 18f, 20f);
			floats(c + 53, 38f, 40f);
			floats(c + 73, 1.1f, 1.2f);

			// NK: 1 cell, cell 0 (#1, 18 Mar)
			if (nk < 0)
				return;
			le16(nk + 3, 1);
			date(nk + dates, 0, 18, shift);
			c = nk + 1200;
			bytes(c, 0, 0, 0, 0, 0, 1, 0, 14, 45, 10, 1, 1, 12);
			floats(c + 17, 8.5f);
		}

		File file(TemporaryFolder folder) throws Exception {
			File f = folder.newFile();
			Files.write(f.toPath(), mem);
			return f;
		}
	}
}
