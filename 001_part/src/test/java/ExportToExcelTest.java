import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

import javax.swing.JComboBox;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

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
    private String savedLanguage;
    private MainFrame frame;
    /**
     * Titles of the dialogs still open when the watchdog fired.
     */
    private List<String> leftOpen = new ArrayList<String>();

    @Before
    public void setUp() {
        savedLocale = Locale.getDefault();
        Locale.setDefault(Locale.ENGLISH);
        System.setProperty("onyx.excel.dir", new File(folder.getRoot(), "excel").getPath());
        Global.load();
        savedLanguage = Global.languageResource.getLanguage();
        Global.startupDialogEnabled = false;
        useLanguage("english");
    }

    @After
    public void tearDown() throws Exception {
        if (frame != null) {
            SwingUtilities.invokeAndWait(() -> frame.dispose());
        }
        System.clearProperty("onyx.excel.dir");
        Locale.setDefault(savedLocale);
        useLanguage(savedLanguage);
        Global.startupDialogEnabled = true;
        Global.data = new Data();
        Global.query = null;
        Global.dataFileOpened = false;
        Global.dataFileEdited = false;
        Global.dataFileName = "";
        Global.dataFileNameEnabled = false;
        for (int i = 0; i < Global.MRU_COUNT; i++) {
            Global.mru[i] = "";
        }
        Global.agUnitsIndex = 0;
        Global.osUnitsIndex = 0;
        Global.nkUnitsIndex = 0;
        Global.calendarFilterEnabled = false;
        Global.dateFrom = null;
    }

    @Test
    public void descriptionTabExportsTheTextToA1() throws Exception {
        Data data = new Data();
        data.description.text = "Bridge deck, span 3\nsecond visit";

        Sheet sheet = export(data, 0, 0);

        JTextArea shown = (JTextArea) find(selectedTab(), JTextArea.class);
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
        data.agObjList.add(obj(1, "Beam", "english"));
        data.agObjList.add(obj(2, "Балка", "russian"));
        data.agList.add(agItem(date(1), 9, null));
        Data.AgItem single = agItem(date(14), 1, null);
        single.measureF = Float.valueOf(12.5f);
        single.measureR = Float.valueOf(30.25f);
        single.epsilon = Float.valueOf(4.5f);
        single.geometryRectangleW = 100;
        single.geometryRectangleH = 150;
        data.agList.add(single);
        data.agList.add(agItem(date(15), 2, new Data.AgStep[] { agStep(10, 20, true), agStep(11, 26, false) }));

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
        Data.Material material = new Data.Material();
        material.id = 1;
        material.name = "Heavy concrete";
        material.language = "english";
        data.osMaterialList.add(material);
        Data.OsItem single = osItem(date(14), 1, null);
        single.measureF = Float.valueOf(20.5f);
        single.measureR = Float.valueOf(35f);
        single.epsilon = Float.valueOf(2.5f);
        single.measureSlip = 0.7f;
        single.expectedR = 1;
        data.osList.add(single);
        Data.OsItem stepped = osItem(date(15), 2, new Data.OsStep[] { osStep(18, 33, 0.4f, true), osStep(19, 39, 0.9f, false) });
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
        data.nkFastenerList.add(fastener(1, "Anchor bolt", "english"));
        data.nkFastenerList.add(fastener(2, "Анкерный болт", "russian"));
        Data.NkItem stepped = nkItem(date(14), 1, new Data.NkStep[] { nkStep(14, true), nkStep(16, false) });
        stepped.epsilon = Float.valueOf(3f);
        data.nkList.add(stepped);
        data.nkList.add(nkItem(date(15), 2, null));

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
     * File > Export to Excel. A watchdog closes any dialog still open after 30 seconds, and the
     * test then fails. The description tab has no units box, so units is not used there.
     */
    private Sheet export(Data data, int tab, int units) throws Exception {
        String fileName = new File(folder.getRoot(), "data.xml").getPath();
        assertTrue(data.save(fileName));
        Global.mru[0] = fileName;
        Timer watchdog = new Timer(30000, e -> closeDialogs());
        watchdog.setRepeats(false);
        watchdog.start();
        SwingUtilities.invokeAndWait(() -> {
            frame = new MainFrame();
            frame.setVisible(true);
            JMenu fileMenu = frame.getJMenuBar().getMenu(0);
            JMenu reopenMenu = (JMenu) menuItem(fileMenu, Global.getResourceText(1119));
            menuItem(reopenMenu, fileName).doClick();
            ((JTabbedPane) find(frame.getContentPane(), JTabbedPane.class)).setSelectedIndex(tab);
            if (tab > 0) ((JComboBox<?>) find(selectedTab(), JComboBox.class)).setSelectedIndex(units);
            menuItem(fileMenu, Global.getResourceText(1121)).doClick();
        });
        watchdog.stop();
        assertEquals(new ArrayList<String>(), leftOpen);
        File book = new File(System.getProperty("onyx.excel.dir"), "Book1.xls");
        try (InputStream in = new FileInputStream(book)) {
            return new HSSFWorkbook(in).getSheetAt(0);
        }
    }

    private void closeDialogs() {
        for (Window window : Window.getWindows()) {
            if (window instanceof Dialog && window.isShowing()) {
                leftOpen.add(((Dialog) window).getTitle());
                window.dispose();
            }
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
        List<Component> tables = new ArrayList<Component>();
        collect(selectedTab(), JTable.class, tables);
        for (Component table : tables) {
            if (((JTable) table).getColumnName(0).equals(Global.getResourceText(1179))) return (JTable) table;
        }
        throw new AssertionError("no table of records");
    }

    private Component selectedTab() {
        return ((JTabbedPane) find(frame.getContentPane(), JTabbedPane.class)).getSelectedComponent();
    }

    private static Component find(Component root, Class<?> type) {
        List<Component> found = new ArrayList<Component>();
        collect(root, type, found);
        assertTrue(type.getName(), found.size() > 0);
        return found.get(0);
    }

    private static void collect(Component c, Class<?> type, List<Component> found) {
        if (type.isInstance(c)) found.add(c);
        if (c instanceof Container) {
            for (Component child : ((Container) c).getComponents()) collect(child, type, found);
        }
    }

    private static JMenuItem menuItem(JMenu menu, String text) {
        for (int i = 0; i < menu.getItemCount(); i++) {
            JMenuItem item = menu.getItem(i);
            if (item != null && text.equals(item.getText())) return item;
        }
        throw new AssertionError("no menu item " + text);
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

    private static Data.Obj obj(int id, String name, String language) {
        Data.Obj obj = new Data.Obj();
        obj.id = id;
        obj.name = name;
        obj.language = language;
        return obj;
    }

    private static Data.Fastener fastener(int id, String name, String language) {
        Data.Fastener fastener = new Data.Fastener();
        fastener.id = id;
        fastener.name = name;
        fastener.language = language;
        return fastener;
    }

    private static Data.AgItem agItem(GregorianCalendar date, int number, Data.AgStep[] steps) {
        Data.AgItem item = new Data.AgItem();
        item.date = date;
        item.number = number;
        item.objEng = 1;
        item.objRus = 2;
        item.steps = steps;
        return item;
    }

    private static Data.AgStep agStep(float f, float r, boolean good) {
        Data.AgStep step = new Data.AgStep();
        step.measureF = f;
        step.measureR = r;
        step.good = good;
        return step;
    }

    private static Data.OsItem osItem(GregorianCalendar date, int number, Data.OsStep[] steps) {
        Data.OsItem item = new Data.OsItem();
        item.date = date;
        item.number = number;
        item.materialEng = 1;
        item.steps = steps;
        return item;
    }

    private static Data.OsStep osStep(float f, float r, float slip, boolean good) {
        Data.OsStep step = new Data.OsStep();
        step.measureF = f;
        step.measureR = r;
        step.measureSlip = slip;
        step.good = good;
        return step;
    }

    private static Data.NkItem nkItem(GregorianCalendar date, int number, Data.NkStep[] steps) {
        Data.NkItem item = new Data.NkItem();
        item.date = date;
        item.number = number;
        item.fastenerEng = 1;
        item.fastenerRus = 2;
        item.anchorD = 12;
        item.measureF = Float.valueOf(9.5f);
        item.steps = steps;
        return item;
    }

    private static Data.NkStep nkStep(float f, boolean good) {
        Data.NkStep step = new Data.NkStep();
        step.measureF = f;
        step.good = good;
        return step;
    }
}
