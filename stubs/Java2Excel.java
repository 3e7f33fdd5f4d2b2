import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.HorizontalAlignment;

/**
 * Stand-in for Excel driven through OLE automation. The program starts Excel, makes it visible,
 * adds a workbook, fills cells and then releases Excel, leaving the workbook open in front of the
 * user. Here the work is handed to Apache POI (HSSF, .xls): the workbook is kept in memory, and
 * freeApplication writes it as BookN.xls, the first N not taken, into the folder named by the
 * system property onyx.excel.dir (the working directory when unset).
 *
 * Only the members ExportToExcelDialog calls are here. Columns and rows are 1-based, the column
 * first: setCell(2, 1, ...) fills B1. Each boolean is false when POI fails or a step comes out of
 * order, and the dialog then stops the export.
 */
class Java2Excel {

    /**
     * Alignment codes taken by setColumnAlignment and setCellAlignment.
     */
    private final static int LEFT = 2;
    private final static int CENTER = 3;
    private final static int RIGHT = 4;

    /**
     * Folder the workbook is written to; unset means the working directory.
     */
    private final static String DIR_PROPERTY = "onyx.excel.dir";

    private HSSFWorkbook workbook = null;
    private HSSFSheet sheet = null;
    private boolean visible = false;
    /**
     * One style per alignment code, so a long export does not run into the 4000 styles a .xls
     * file may hold.
     */
    private Map<Integer, HSSFCellStyle> styles = new HashMap<Integer, HSSFCellStyle>();

    public Java2Excel() {
    }

    /**
     * Starts the application: here, an empty workbook in memory that addWorkbook gives a sheet.
     */
    public boolean createApplication() {
        try {
            workbook = new HSSFWorkbook();
            return true;
        }
        catch (Exception exception) {}
        catch (LinkageError linkageError) {}
        workbook = null;
        return false;
    }

    /**
     * Excel shown to the user is what lets freeApplication leave the workbook behind as a file.
     */
    public boolean setVisible() {
        if (workbook == null) return false;
        visible = true;
        return true;
    }

    public boolean addWorkbook() {
        if (workbook == null || sheet != null) return false;
        try {
            sheet = workbook.createSheet("Sheet1");
            return true;
        }
        catch (Exception exception) {
            return false;
        }
    }

    /**
     * A new cell takes its column's alignment, as in Excel. An empty or null text leaves the cell
     * blank.
     */
    public boolean setCell(int column, int row, String text) {
        if (sheet == null) return false;
        try {
            HSSFCell cell = getCell(column, row);
            if (text == null || text.length() == 0) {
                cell.setBlank();
            }
            else {
                cell.setCellValue(text);
            }
            return true;
        }
        catch (Exception exception) {
            return false;
        }
    }

    /**
     * The width is in characters of the default font, as Excel's ColumnWidth.
     */
    public boolean setColumnWidth(int column, int characters) {
        if (sheet == null) return false;
        try {
            sheet.setColumnWidth(column - 1, characters * 256);
            return true;
        }
        catch (Exception exception) {
            return false;
        }
    }

    /**
     * Aligns the whole column: the cells already there and those set later.
     */
    public boolean setColumnAlignment(int column, int code) {
        if (sheet == null) return false;
        try {
            HSSFCellStyle style = getStyle(code);
            if (style == null) return false;
            sheet.setDefaultColumnStyle(column - 1, style);
            for (int i = sheet.getFirstRowNum(); i <= sheet.getLastRowNum(); i++) {
                HSSFRow r = sheet.getRow(i);
                if (r == null) continue;
                HSSFCell cell = r.getCell(column - 1);
                if (cell != null) cell.setCellStyle(style);
            }
            return true;
        }
        catch (Exception exception) {
            return false;
        }
    }

    public boolean setCellAlignment(int column, int row, int code) {
        if (sheet == null) return false;
        try {
            HSSFCellStyle style = getStyle(code);
            if (style == null) return false;
            getCell(column, row).setCellStyle(style);
            return true;
        }
        catch (Exception exception) {
            return false;
        }
    }

    /**
     * Releases Excel. Excel would stay open showing the workbook, so a workbook made visible is
     * written out first, even after a failed or aborted export. Safe to call when
     * createApplication failed or was never called, and more than once.
     */
    public boolean freeApplication() {
        boolean result = true;
        if (workbook != null && sheet != null && visible) {
            result = writeWorkbook();
        }
        if (workbook != null) {
            try {
                workbook.close();
            }
            catch (IOException ioException) {}
        }
        workbook = null;
        sheet = null;
        visible = false;
        styles.clear();
        return result;
    }

    /**
     * Nothing to release without OLE.
     */
    public static void uninitializeOle() {
    }

    private HSSFCell getCell(int column, int row) {
        HSSFRow r = sheet.getRow(row - 1);
        if (r == null) r = sheet.createRow(row - 1);
        HSSFCell cell = r.getCell(column - 1);
        if (cell == null) {
            cell = r.createCell(column - 1);
            HSSFCellStyle style = sheet.getColumnStyle(column - 1);
            if (style != null) cell.setCellStyle(style);
        }
        return cell;
    }

    /**
     * Returns null for a code other than LEFT, CENTER and RIGHT.
     */
    private HSSFCellStyle getStyle(int code) {
        HorizontalAlignment alignment;
        switch (code) {
        case LEFT:
            alignment = HorizontalAlignment.LEFT;
            break;
        case CENTER:
            alignment = HorizontalAlignment.CENTER;
            break;
        case RIGHT:
            alignment = HorizontalAlignment.RIGHT;
            break;
        default:
            return null;
        }
        HSSFCellStyle style = styles.get(code);
        if (style == null) {
            style = workbook.createCellStyle();
            style.setAlignment(alignment);
            styles.put(code, style);
        }
        return style;
    }

    /**
     * createNewFile claims the name, so two exports never pick the same BookN.xls.
     */
    private boolean writeWorkbook() {
        File dir = new File(System.getProperty(DIR_PROPERTY, System.getProperty("user.dir")));
        try {
            dir.mkdirs();
            File file;
            for (int n = 1; ; n++) {
                file = new File(dir, "Book" + n + ".xls");
                if (file.createNewFile()) break;
            }
            FileOutputStream out = new FileOutputStream(file);
            try {
                workbook.write(out);
            }
            finally {
                out.close();
            }
            return true;
        }
        catch (Exception exception) {
            return false;
        }
    }
}
