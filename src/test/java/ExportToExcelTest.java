import static org.junit.Assert.assertEquals;

import java.awt.Component;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.GregorianCalendar;
import java.util.Locale;

import javax.swing.JComboBox;
import javax.swing.JMenuItem;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * File > Export to Excel on each kind of tab, run as the program runs it: a data file saved by the
 * test is opened from File > Reopen of a MainFrame, the tab is selected and the menu item clicked.
 * The modal dialog closes itself when done, and the workbook it leaves (Book1.xls in the folder
 * named by onyx.excel.dir) is read back with POI and compared with what the tab shows.
 */
public class ExportToExcelTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Locale savedLocale;
    private MainFrame frame;

    @Before
    public void setUp() {
        savedLocale = Locale.getDefault();
        Locale.setDefault(Locale.ENGLISH);
        System.setProperty("onyx.excel.dir", new File(folder.getRoot(), "excel").getPath());
        TestSupport.resetGlobals();
        useLanguage("english");
    }

    @After
    public void tearDown() throws Exception {
        TestSupport.disposeWindows();
        System.clearProperty("onyx.excel.dir");
        Locale.setDefault(savedLocale);
        // the language and recent files come back from the configuration
        TestSupport.resetGlobals();
        Global.dateFrom = null;
    }

    @Test
    public void descriptionTabExportsTheTextToA1() throws Exception {
        Data data = new Data();
        data.description.text = "Bridge deck, span 3\nsecond visit";

        Sheet sheet = export(data, 0, 0);

        JTextArea shown = TestSupport.find(selectedTab(), JTextArea.class);
        assertEquals(data.description.text, shown.getText());
        assertEquals(shown.getText(), cell(sheet, 1, 1));
        assertEquals(1, sheet.getPhysicalNumberOfRows());
    }

    @Test
    public void agTabExportsTheQueryInTheCurrentUnits() throws Exception {
        // The query keeps only records from the 10th on, so the first record is left out.
        Global.calendarFilterEnabled = true;
        Global.dateFrom = new GregorianCalendar(2024, 2, 10);
        Data data = new Data();
        data.agObjList.add(TestSupport.obj(1, "Beam", "english"));
        data.agObjList.add(TestSupport.obj(2, "Балка", "russian"));
        data.agList.add(TestSupport.agItem(date(1), 9, 1, 2));
        Data.AgItem single = TestSupport.agItem(date(14), 1, 1, 2);
        single.measureF = Float.valueOf(12.5f);
        single.measureR = Float.valueOf(30.25f);
        single.epsilon = Float.valueOf(4.5f);
        single.geometryRectangleW = 100;
        single.geometryRectangleH = 150;
        data.agList.add(single);
        data.agList.add(TestSupport.agItem(date(15), 2, 1, 2, TestSupport.agStep(10, 20, true), TestSupport.agStep(11, 26, false)));

        Sheet sheet = export(data, 1, 1);

        assertEquals(Global.getResourceText(1257), cell(sheet, 5, 1));
        assertEquals(Global.getResourceText(1247), cell(sheet, 9, 1));
        assertEquals(Global.getResourceText(1273), cell(sheet, 11, 1));
        JTable table = multiTable();
        assertEquals(2, table.getRowCount());
        assertEquals(8, assertRowsAsShown(sheet, table));
        assertEquals("Beam", cell(sheet, 4, 2));
        assertEquals("", cell(sheet, 9, 2));
        assertEquals(Global.fToStr(Float.valueOf(10), 1), cell(sheet, 9, 3));
        assertEquals(Global.rToStr(20, 1), cell(sheet, 10, 3));
        assertEquals("", cell(sheet, 11, 3));
        assertEquals(Global.rToStr(26, 1), cell(sheet, 13, 3));
        assertEquals(Global.getResourceText(1274), cell(sheet, 14, 3));
    }

    @Test
    public void osTabExportsEpsilonAndSlipUnderTheirHeaders() throws Exception {
        Data data = new Data();
        data.osMaterialList.add(TestSupport.material(1, "Heavy concrete", "english"));
        Data.OsItem single = TestSupport.osItem(date(14), 1, 1, 0);
        single.measureF = Float.valueOf(20.5f);
        single.measureR = Float.valueOf(35f);
        single.epsilon = Float.valueOf(2.5f);
        single.measureSlip = 0.7f;
        single.expectedR = 1;
        data.osList.add(single);
        Data.OsItem stepped = TestSupport.osItem(date(15), 2, 1, 0,
                TestSupport.osStep(18, 33, 0.4f, true), TestSupport.osStep(19, 39, 0.9f, false));
        stepped.measureR = Float.valueOf(33f);
        data.osList.add(stepped);

        Sheet sheet = export(data, 2, 0);

        assertEquals(Global.getResourceText(1208), cell(sheet, 8, 1));
        assertEquals(Global.getResourceText(1194), cell(sheet, 9, 1));
        assertEquals("2.5", cell(sheet, 8, 2));
        assertEquals("0.7", cell(sheet, 9, 2));
        assertEquals("", cell(sheet, 9, 3));
        // The tab shows all but the anchor column, which the export leaves out.
        assertEquals(12, assertRowsAsShown(sheet, multiTable()));
        assertEquals(Global.fToStr(Float.valueOf(18), 0), cell(sheet, 13, 3));
        assertEquals(Global.rToConcreteClass(33f), cell(sheet, 15, 3));
        assertEquals("0.4", cell(sheet, 16, 3));
        assertEquals("", cell(sheet, 17, 3));
        assertEquals("0.9", cell(sheet, 21, 3));
        assertEquals(Global.getResourceText(1274), cell(sheet, 22, 3));
        // Numbers are right-aligned, texts centred, and every header left-aligned.
        assertEquals(HorizontalAlignment.RIGHT, alignment(sheet, 9, 2));
        assertEquals(HorizontalAlignment.CENTER, alignment(sheet, 10, 2));
        assertEquals(HorizontalAlignment.CENTER, alignment(sheet, 37, 2));
        assertEquals(HorizontalAlignment.LEFT, alignment(sheet, 37, 1));
    }

    @Test
    public void nkTabExportsInTheCurrentLanguage() throws Exception {
        useLanguage("russian");
        Data data = new Data();
        data.nkFastenerList.add(TestSupport.fastener(1, "Anchor bolt", "english"));
        data.nkFastenerList.add(TestSupport.fastener(2, "Анкерный болт", "russian"));
        Data.NkItem stepped = TestSupport.nkItem(date(14), 1, 1, 2, TestSupport.nkStep(14, true), TestSupport.nkStep(16, false));
        stepped.epsilon = Float.valueOf(3f);
        Data.NkItem single = TestSupport.nkItem(date(15), 2, 1, 2);
        for (Data.NkItem item : new Data.NkItem[] { stepped, single }) {
            item.anchorD = 12;
            item.measureF = Float.valueOf(9.5f);
            data.nkList.add(item);
        }

        Sheet sheet = export(data, 3, 1);

        assertEquals(Global.getResourceText(1179), cell(sheet, 1, 1));
        assertEquals(Global.getResourceText(1206), cell(sheet, 6, 1));
        assertEquals(Global.getResourceText(1247), cell(sheet, 8, 1));
        assertEquals(7, assertRowsAsShown(sheet, multiTable()));
        assertEquals("Анкерный болт", cell(sheet, 4, 2));
        assertEquals(Global.fToStr(Float.valueOf(14), 1), cell(sheet, 8, 2));
        assertEquals("", cell(sheet, 9, 2));
        assertEquals(Global.fToStr(Float.valueOf(16), 1), cell(sheet, 10, 2));
        assertEquals(Global.getResourceText(1274), cell(sheet, 11, 2));
        assertEquals("", cell(sheet, 8, 3));
    }

    /**
     * Saves the data, opens it from File > Reopen, selects the tab and there the units, and clicks
     * File > Export to Excel. Any dialog still open after 30 seconds is closed, and the test then
     * fails. The description tab has no units box, so units is not used there.
     */
    private Sheet export(Data data, int tab, int units) throws Exception {
        frame = TestSupport.openInNewFrame(data, folder.newFile("data.xml"));
        SwingUtilities.invokeAndWait(() -> {
            frame.setVisible(true);
            TestSupport.find(frame.getContentPane(), JTabbedPane.class).setSelectedIndex(tab);
            if (tab > 0) TestSupport.find(selectedTab(), JComboBox.class).setSelectedIndex(units);
        });
        TestSupport.click(TestSupport.<JMenuItem>field(frame, "exportToExcelMenuItem"), 30);
        File book = new File(System.getProperty("onyx.excel.dir"), "Book1.xls");
        try (InputStream in = new FileInputStream(book)) {
            return new HSSFWorkbook(in).getSheetAt(0);
        }
    }

    /**
     * Compares every column of the tab's table with the sheet column under the same header, row
     * by row, and checks that the sheet has one row per table row after the headers. Returns how
     * many table columns the sheet holds.
     */
    private int assertRowsAsShown(Sheet sheet, JTable table) {
        int matched = 0;
        for (int c = 0; c < table.getColumnCount(); c++) {
            int column = 1;
            while (column <= 256 && !cell(sheet, column, 1).equals(table.getColumnName(c))) {
                column++;
            }
            if (column > 256) continue;
            matched++;
            for (int r = 0; r < table.getRowCount(); r++) {
                Object value = table.getValueAt(r, c);
                if (value instanceof AgGeometry) value = Global.agGeometryToStr((AgGeometry) value);
                assertEquals(table.getColumnName(c) + ", row " + r, value, cell(sheet, column, r + 2));
            }
        }
        assertEquals(table.getRowCount() + 1, sheet.getPhysicalNumberOfRows());
        return matched;
    }

    /**
     * The table of records of the selected tab: the one whose first column is the date.
     */
    private JTable multiTable() {
        for (Component table : TestSupport.findAll(selectedTab(), JTable.class)) {
            if (((JTable) table).getColumnName(0).equals(Global.getResourceText(1179))) return (JTable) table;
        }
        throw new AssertionError("no table of records");
    }

    private Component selectedTab() {
        return TestSupport.find(frame.getContentPane(), JTabbedPane.class).getSelectedComponent();
    }

    /**
     * Column first, both 1-based, as Java2Excel takes them. A missing cell reads as "".
     */
    private static String cell(Sheet sheet, int column, int row) {
        Row r = sheet.getRow(row - 1);
        Cell c = (r == null) ? null : r.getCell(column - 1);
        return (c == null) ? "" : new DataFormatter().formatCellValue(c);
    }

    private static HorizontalAlignment alignment(Sheet sheet, int column, int row) {
        return sheet.getRow(row - 1).getCell(column - 1).getCellStyle().getAlignment();
    }

    private static void useLanguage(String language) {
        Global.languageResource.setLanguage(language);
        Global.languageResource.load();
    }

    private static GregorianCalendar date(int day) {
        return new GregorianCalendar(2024, 2, day, 9, 5, 7);
    }
}
