/*
 * Runs one spreadsheet export on a background thread while a modal dialog shows its progress, and
 * lets the user cancel it. When the window opens, ExportThread calls Exporter.export for the kind
 * chosen by setWhat. It writes the column widths, header row and one row per record through
 * Java2Excel, and updates the shared progress field after each row. A 100 ms Swing timer copies
 * that field to the progress bar. The Cancel button and the export thread's own completion both
 * end in the same window-closing handler. That handler sets abort, waits for the thread, hides the
 * dialog and reports a failed export.
 */
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.Timer;
import javax.swing.border.EmptyBorder;

class ExportToExcelDialog extends JDialog {

    /**
     * Values accepted by setWhat and dispatched by Exporter.export; RA has no case there, so it
     * yields a failed export.
     */
    public final static int DESCRIPTION = 0;
    public final static int AG = 1;
    public final static int OS = 2;
    public final static int NK = 3;
    public final static int RA = 4;

    public final static int LA = 2;
    public final static int CA = 3;

    private JPanel mainPanel = new JPanel();
    private JPanel progressPanel = new JPanel();
    private JProgressBar progressBar = new JProgressBar();
    private JPanel buttonsPanel = new JPanel();
    private JButton cancelButton = new JButton();

    private Java2Excel java2Excel = new Java2Excel();
    /**
     * Export kind; the default -1 matches no case in Exporter.export, so forgetting setWhat
     * produces the error message on close.
     */
    private int what = -1;
    private Exporter exporter = new Exporter();

    private Timer timer = null;
    /**
     * Percentage from 0 to 100, written by the export thread after each row and read by the timer
     * on the event dispatch thread.
     */
    private int progress = 0;
    /**
     * Created once per dialog and started in the window-opened handler, so each dialog instance
     * can run only one export.
     */
    private ExportThread exportThread = new ExportThread(this);

    /**
     * Receives the result of Exporter.export; the close handler reads it only after joining the
     * export thread, and shows the error dialog when it is false.
     */
    private boolean jobDone = true;
    /**
     * Volatile because it is set on the event dispatch thread and polled by the export thread's
     * row loops; once set, the export thread also skips posting its own close event.
     */
    private volatile boolean abort = false;

    public ExportToExcelDialog(java.awt.Frame parent) {
        super(parent);
        // Closing is left to the window listener so that every close path runs
        // exportToExcelDialog_windowClosing instead of simply hiding the window.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        // Being modal, the caller's setVisible(true) blocks until the close handler hides the
        // dialog.
        setModal(true);
        setResizable(false);
        setContentPane(mainPanel);
        createMainPanel();
        useLanguage();
        // Enter triggers Cancel, which goes down the same path as closing the window.
        getRootPane().setDefaultButton(cancelButton);

        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                exportToExcelDialog_windowClosing(e);
            }
            public void windowOpened(WindowEvent e) {
                exportToExcelDialog_windowOpened(e);
            }
        });

        // pack must come first because the centering below uses the packed width and height, e.g.
        // a 1920 px screen and a 300 px dialog give x = 810.
        pack();
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        setLocation( (int) (screenSize.getWidth() - getWidth()) / 2,
                     (int) (screenSize.getHeight() - getHeight()) / 2 );
        // The timer is only created here; it starts in the window-opened handler together with the
        // export thread.
        createTimer();
    }

    private void createMainPanel() {
        mainPanel.setLayout(new BorderLayout());
        mainPanel.add(progressPanel, BorderLayout.CENTER);
        mainPanel.add(buttonsPanel, BorderLayout.SOUTH);
        createProgressPanel();
        createButtonsPanel();
    }

    private void createProgressPanel() {
        progressPanel.setBorder(new EmptyBorder(16, 16, 16, 16));
        progressPanel.setLayout(new BzCenterLayout());
        progressPanel.add(progressBar);
        createProgressBar();
    }

    private void createProgressBar() {
        // The range 0 to 100 matches the percentage values that the exporters store in progress.
        progressBar.setPreferredSize(new Dimension(240, 20));
        progressBar.setMinimum(0);
        progressBar.setMaximum(100);
        progressBar.setStringPainted(true);
    }

    private void createButtonsPanel() {
        BzBorder bzBorder = new BzBorder();
        bzBorder.setOuterBevelType(BzBorder.BEVEL_RAISED);
        buttonsPanel.setBorder(BorderFactory.createCompoundBorder(bzBorder, new EmptyBorder(8, 8, 8, 8)));
        buttonsPanel.setLayout(new FlowLayout());
        buttonsPanel.add(cancelButton);
        createButton(cancelButton);
    }

    private void createButton(JButton button) {
        button.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent actionEvent) {
                button_actionPerformed(actionEvent);
            }
        });
    }

    private void button_actionPerformed(ActionEvent actionEvent) {
        if (actionEvent.getSource() == cancelButton) {
            cancelButton_actionPerformed(actionEvent);
        }
    }

    private void cancelButton_actionPerformed(ActionEvent actionEvent) {
        // Sends a synthetic WINDOW_CLOSING through processWindowEvent, so cancelling and closing
        // the window share one path.
        processWindowEvent(new WindowEvent(this, WindowEvent.WINDOW_CLOSING));
    }

    private void useLanguage() {
        setTitle(Global.getResourceText(2800));
        cancelButton.setText(Global.getResourceText(1001));
    }

    private void exportToExcelDialog_windowClosing(WindowEvent windowEvent) {
        // Must be set before the join so that the row loops stop at their next check and the
        // thread returns without posting a second close event.
        abort = true;
        try {
            // Blocks the event dispatch thread until the export thread finishes; a cancel takes
            // effect only after the current row or setup call returns.
            exportThread.join();
        }
        catch(InterruptedException interruptedException) {}
        timer.stop();
        setVisible(false);
        // A cancelled export still returns true from its loop, so cancelling by itself shows no
        // error; only a false result from export does.
        if (jobDone) return;
        // A single-button error dialog, shown after the progress dialog is hidden and parented to
        // it.
        Object[] options = { Global.getResourceText(1006) };
        JOptionPane jOptionPane = new JOptionPane(
                                      Global.getResourceText(2801),
                                      JOptionPane.ERROR_MESSAGE,
                                      JOptionPane.DEFAULT_OPTION,
                                      null,
                                      options,
                                      options[0]
                                      );
        JDialog jDialog = jOptionPane.createDialog(this, Global.getResourceText(2802));
        jDialog.setVisible(true);
    }

    private void exportToExcelDialog_windowOpened(WindowEvent windowEvent) {
        // Both are started here rather than in the constructor, so the export thread begins only
        // once the dialog is actually on screen.
        exportThread.start();
        timer.start();
    }

    private void createTimer() {
        this.timer = new Timer(100, new ActionListener() {
                                   public void actionPerformed(ActionEvent actionEvent) {
                                       timer_actionPerformed(actionEvent);
                                   }
                               }
                              );
    }

    private void timer_actionPerformed(ActionEvent actionEvent) {
        // Skips repainting when the value has not changed since the last tick.
        if (progressBar.getValue() == progress) {
            return;
        }
        progressBar.setValue(progress);
        // Shows the bare percentage with a percent sign, e.g. progress 42 gives "42%".
        progressBar.setString(new StringBuffer().append(progress).append("%").toString());
    }

    /**
     * Must be called before the dialog is shown, because the export thread reads what once when it
     * starts.
     */
    public void setWhat(int what) {
        this.what = what;
    }

    /**
     * Runs the export off the event dispatch thread; dialog is the owner that receives the
     * completion close event.
     */
    private class ExportThread extends Thread {
        private JDialog dialog = null;
        public ExportThread(JDialog dialog) {
            this.dialog = dialog;
        }
        public void run() {
            // Stores the result for the close handler; export returns true when a cancel ends a
            // row loop early.
            jobDone = exporter.export(what);
            // Releases the spreadsheet application and uninitializes OLE on every outcome,
            // including failure and abort.
            java2Excel.freeApplication();
            Java2Excel.uninitializeOle();
            // After a cancel the close handler is already waiting in join, so a second close event
            // is not posted.
            if (abort) return;
            if (dialog != null) {
                WindowEvent windowEvent = new WindowEvent(dialog, WindowEvent.WINDOW_CLOSING);
                // The close is queued rather than handled directly, so the handler runs on the
                // event dispatch thread; its join then returns once this method ends.
                Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(windowEvent);
            }
        }
    }

    /**
     * Each export method first opens the application, makes it visible and adds a workbook, and
     * returns false as soon as any Java2Excel call fails. The close handler treats that false as
     * an error.
     */
    private class Exporter {

        public boolean export(int what) {
            switch(what) {
            case DESCRIPTION:
                return exportDescription();
            case AG:
                return exportAg();
            case OS:
                return exportOs();
            case NK:
                return exportNk();
            }
            // Reached for what = -1, RA or any other unmatched value.
            return false;
        }

        private boolean exportDescription() {

            if (!java2Excel.createApplication())
                return false;
            if (!java2Excel.setVisible())
                return false;
            if (!java2Excel.addWorkbook())
                return false;

            // Writes the whole query description into column 1, row 1, with no header row.
            if (!java2Excel.setCell(1, 1, Global.query.description.text)) {
                return false;
            }

            // The description has only one step, so progress jumps straight from 0 to 100.
            progress = 100;

            return true;
        }

        private boolean exportAg() {

            if (!java2Excel.createApplication())
                return false;
            if (!java2Excel.setVisible())
                return false;
            if (!java2Excel.addWorkbook())
                return false;

            // Sheet layout: columns 1 to 23. w, knHeaders/kgfHeaders and a all have 23 entries, and
            // s takes its length from h. Row 1 holds the headers and data starts at row 2. setCell
            // takes the column first, then the row.
            final int[] w = {
                10, 10, 10,
                24,
                10, 10,
                10,
                16,
                10, 10, 10,
                10, 10, 10,
                10, 10, 10,
                10, 10, 10,
                10, 10, 10
            };
            for (int i = 0; i < w.length; i++) {
                if (!java2Excel.setColumnWidth(i+1, w[i])) return false;
            }

            int[] knHeaders =
            {
                1179, 1180, 1181, 1188,
                1190, 1191,
                1208,
                1189,
                1237, 1238, 1273,
                1239, 1240, 1273,
                1241, 1242, 1273,
                1243, 1244, 1273,
                1245, 1246, 1273
            };

            int[] kgfHeaders =
            {
                1179, 1180, 1181, 1188,
                1257, 1258,
                1208,
                1189,
                1247, 1248, 1273,
                1249, 1250, 1273,
                1251, 1252, 1273,
                1253, 1254, 1273,
                1255, 1256, 1273
            };

            int[] h = knHeaders;
            // Only index 1 selects the alternate unit headers. Any other value keeps knHeaders.
            if (Global.agUnitsIndex == 1) h = kgfHeaders;
            // Writes the chosen header resource texts across row 1.
            for (int i = 0; i < h.length; i++) {
                if (!java2Excel.setCell(i+1, 1, Global.getResourceText(h[i]))) return false;
            }

            // Java2Excel alignment codes per column
            final int[] a = {
                4,
                4,
                4,
                2,
                4,
                4,
                4,
                3,
                4,
                4,
                3,
                4,
                4,
                3,
                4,
                4,
                3,
                4,
                4,
                3,
                4,
                4,
                3
            };
            for (int i = 0; i < a.length; i++) {
                if (!java2Excel.setColumnAlignment(i+1, a[i])) return false;
                // Each column gets its own alignment code, then the header cell in row 1 is
                // overridden with code 2.
                if (!java2Excel.setCellAlignment(i+1, 1, 2)) return false;
            }

            Data.AgList list = Global.query.agList;
            final int count = list.getCount();
            Data.AgItem item;
            int i, j, k;

            // The abort check is made once per row, so a cancel stops before the next record is
            // written.
            for (i = 0; i < count && !abort; i++) {
                item = (Data.AgItem)list.getItem(i);
                // Every column starts as an empty string so that fields left unset become blank
                // cells rather than nulls.
                String[] s = new String[h.length];
                for (j = 0; j < s.length; j++) {
                    s[j] = "";
                }
                k = 0;
                s[k++] = Global.dateToStr(item.date);
                s[k++] = Global.timeToStr(item.date);
                s[k++] = Integer.toString(item.number);
                s[k++] = Global.agObjToStr(item);
                // F is filled only when there are no steps, but k still advances so that R,
                // epsilon and geometry keep fixed columns even when left blank.
                if (item.steps == null) s[k] = Global.fToStr(item.measureF, Global.agUnitsIndex);
                k++;
                if (item.measureR != null) s[k] = Global.rToStr(item.measureR.floatValue(), Global.agUnitsIndex);
                k++;
                if (item.epsilon != null) s[k] = Global.epsilonToStr(item.epsilon);
                k++;
                AgGeometry ag = new AgGeometry();
                ag.shape = item.geometry;
                ag.rectangleH = item.geometryRectangleH;
                ag.rectangleW = item.geometryRectangleW;
                ag.circleD = item.geometryCircleD;
                s[k++] = Global.agGeometryToStr(ag);
                // Step values start at index 8 with three columns per step (F, R and a not-good
                // mark), e.g. step 2 fills indices 14 to 16; five steps reach index 22.
                if (item.steps != null) {
                    for (j = 0; j < item.steps.length; j++) {
                        s[8+j*3+0] = Global.fToStr(new Float(item.steps[j].measureF), Global.agUnitsIndex);
                        s[8+j*3+1] = Global.rToStr(item.steps[j].measureR, Global.agUnitsIndex);
                        // A step whose good flag is false gets resource text 1274; a good step
                        // stays blank.
                        s[8+j*3+2] = item.steps[j].good ? "" : Global.getResourceText(1274);
                    }
                }
                for (j = 0; j < h.length; j++) {
                    // Data row i lands on sheet row i+2, just below the header row.
                    if (!java2Excel.setCell(j+1, i+2, s[j])) return false;
                }
                // Integer percentage after each row, e.g. with 3 rows: 33, 66, 100; with zero rows
                // the loop never runs, so there is no division.
                progress = (i+1) * 100 / count;
            }

            return true;
        }

        private boolean exportOs() {

            if (!java2Excel.createApplication())
                return false;
            if (!java2Excel.setVisible())
                return false;
            if (!java2Excel.addWorkbook())
                return false;

            // Columns 1 to 37. w, knHeaders/kgfHeaders, a and s all have 37 entries. Row 1 holds
            // the headers and data starts at row 2.
            final int[] w = {
                10, 10, 10,
                16,
                10, 10,
                10,
                10,
                22, 22,
                16,
                20,
                10, 10, 10,
                22,
                10, 10, 10,
                10,
                22,
                10, 10, 10,
                10,
                22,
                10, 10, 10,
                10,
                22,
                10, 10, 10,
                10,
                22,
                10
            };
            for (int i = 0; i < w.length; i++) {
                if (!java2Excel.setColumnWidth(i+1, w[i])) return false;
            }

            final int[] knHeaders =
            {
                1179, 1180, 1181, 1209,
                1190, 1191,
                1281,
                1208,
                1194, 1211,
                1212,
                1195,
                1237, 1238, 1282,
                1259,
                1273, 1239, 1240,
                1283,
                1260,
                1273, 1241, 1242,
                1284,
                1261,
                1273, 1243, 1244,
                1285,
                1262,
                1273, 1245, 1246,
                1286, 1263,
                1273
            };

            final int[] kgfHeaders =
            {
                1179, 1180, 1181, 1209,
                1257, 1258,
                1281,
                1208,
                1194, 1211,
                1212,
                1195,
                1247, 1248, 1282,
                1259,
                1273, 1249, 1250,
                1283,
                1260,
                1273, 1251, 1252,
                1284,
                1261,
                1273, 1253, 1254,
                1285,
                1262,
                1273, 1255, 1256,
                1286, 1263,
                1273
            };

            // Unlike the other exports, only index 0 keeps knHeaders here; any other osUnitsIndex
            // selects kgfHeaders.
            final int[] h =
            (Global.osUnitsIndex == 0) ? knHeaders : kgfHeaders;
            int i, j, k;

            for (i = 0; i < h.length; i++) {
                if (!java2Excel.setCell(i+1, 1, Global.getResourceText(h[i]))) return false;
            }

            // Java2Excel alignment codes per column
            final int[] a = {
                4,
                4,
                4,
                2,
                4,
                4,
                4,
                4,
                4,
                3,
                3,
                3,
                4,
                4,
                4,
                4,
                3,
                4,
                4,
                4,
                4,
                3,
                4,
                4,
                4,
                4,
                3,
                4,
                4,
                4,
                4,
                3,
                4,
                4,
                4,
                4,
                3
            };
            for (i = 0; i < a.length; i++) {
                if (!java2Excel.setColumnAlignment(i+1, a[i])) return false;
                if (!java2Excel.setCellAlignment(i+1, 1, 2)) return false;
            }

            final Data.OsList list = Global.query.osList;
            final int count = list.getCount();
            Data.OsItem item;
            // One array is reused for every row, so it is cleared at the start of each iteration
            // to avoid carrying over values from the previous record.
            String[] s = new String[h.length];

            for (i = 0; i < count && !abort; i++) {
                item = (Data.OsItem)list.getItem(i);
                for (j = 0; j < s.length; j++) {
                    s[j] = "";
                }
                k = 0;
                s[k++] = Global.dateToStr(item.date);
                s[k++] = Global.timeToStr(item.date);
                s[k++] = Integer.toString(item.number);
                s[k++] = Global.osMaterialToStr(item);
                // F and slip are filled only for items without steps; the unconditional k++ keeps
                // later columns aligned.
                if (item.steps == null) s[k] = Global.fToStr(item.measureF, Global.osUnitsIndex);
                k++;
                s[k++] = Global.osRtoStr(item.measureR);
                s[k++] = Global.rToConcreteClass(item.measureR);
                if (item.epsilon != null) s[k] = Global.epsilonToStr(item.epsilon);
                k++;
                if (item.steps == null) s[k] = Global.osSlipToStr(item.measureSlip);
                k++;
                s[k++] = Global.osHardeningToStr(item.hardening);
                s[k++] = osCrushedStoneSizeToStr(item.crushedStoneSize);
                s[k++] = osExpectedRtoStr(item.expectedR);
                // After the twelve fixed columns, k is 12, and each step takes five columns (F, R,
                // concrete class, slip, not-good mark); e.g. step 1 fills indices 17 to 21 and
                // five steps reach index 36.
                if (item.steps != null) {
                    for (j = 0; j < item.steps.length; j++) {
                        s[k+j*5+0] = Global.fToStr(new Float(item.steps[j].measureF), Global.osUnitsIndex);
                        s[k+j*5+1] = Global.rToStr(item.steps[j].measureR, Global.osUnitsIndex);
                        s[k+j*5+2] = Global.rToConcreteClass(item.steps[j].measureR);
                        s[k+j*5+3] = Global.osSlipToStr(item.steps[j].measureSlip);
                        s[k+j*5+4] = item.steps[j].good ? "" : Global.getResourceText(1274);
                    }
                }
                for (j = 0; j < h.length; j++) {
                    if (!java2Excel.setCell(j+1, i+2, s[j])) return false;
                }
                // Same per-row percentage as the other exports, e.g. row 1 of 4 gives 25.
                progress = (i+1) * 100 / count;
            }

            return true;
        }

        private boolean exportNk() {

            if (!java2Excel.createApplication())
                return false;
            if (!java2Excel.setVisible())
                return false;
            if (!java2Excel.addWorkbook())
                return false;

            // Columns 1 to 17. w, knHeaders/kgfHeaders, a and s all have 17 entries.
            final int[] w = {
                10, 10, 10,
                16,
                10,
                10,
                10,
                10, 10,
                10, 10,
                10, 10,
                10, 10,
                10, 10
            };

            for (int i = 0; i < w.length; i++) {
                if (!java2Excel.setColumnWidth(i+1, w[i])) return false;
            }

            final int[] knHeaders =
            {
                1179, 1180, 1181, 1276,
                1278,
                1190,
                1208,
                1237,
                1273, 1239,
                1273, 1241,
                1273, 1243,
                1273, 1245,
                1273
            };

            final int[] kgfHeaders =
            {
                1179, 1180, 1181, 1276,
                1278,
                1206,
                1208,
                1247,
                1273, 1249,
                1273, 1251,
                1273, 1253,
                1273, 1255,
                1273
            };

            int[] h = knHeaders;
            // Index 1 selects the kgf headers; any other nkUnitsIndex keeps knHeaders.
            if (Global.nkUnitsIndex == 1) h = kgfHeaders;
            for (int i = 0; i < h.length; i++) {
                if (!java2Excel.setCell(i+1, 1, Global.getResourceText(h[i]))) return false;
            }

            // Java2Excel alignment codes per column
            final int[] a = {
                4,
                4,
                4,
                2,
                4,
                4,
                4,
                4,
                3,
                4,
                3,
                4,
                3,
                4,
                3,
                4,
                3
            };
            for (int i = 0; i < a.length; i++) {
                if (!java2Excel.setColumnAlignment(i+1, a[i])) return false;
                if (!java2Excel.setCellAlignment(i+1, 1, 2)) return false;
            }

            Data.NkList list = Global.query.nkList;
            final int count = list.getCount();
            Data.NkItem item;
            int i, j;

            for (i = 0; i < count && !abort; i++) {
                item = (Data.NkItem)list.getItem(i);
                String[] s = new String[h.length];
                for (j = 0; j < s.length; j++) {
                    s[j] = "";
                }
                // Indices are written directly here: six fixed fields, then epsilon at 6 when it
                // is present.
                s[0] = Global.dateToStr(item.date);
                s[1] = Global.timeToStr(item.date);
                s[2] = Integer.toString(item.number);
                s[3] = Global.nkFastenerToStr(item);
                s[4] = Global.nkGeometryToStr(item.anchorD);
                // Unlike the AG and OS exports, F is written even when the item has steps.
                s[5] = Global.fToStr(item.measureF, Global.nkUnitsIndex);
                if (item.epsilon != null) s[6] = Global.epsilonToStr(item.epsilon);
                if (item.steps != null) {
                    for (j = 0; j < item.steps.length; j++) {
                        // Steps start at index 7 with two columns each (F and a not-good mark);
                        // five steps fill indices 7 to 16.
                        s[7+j*2+0] = Global.fToStr(new Float(item.steps[j].measureF), Global.nkUnitsIndex);
                        s[7+j*2+1] = item.steps[j].good ? "" : Global.getResourceText(1274);
                    }
                }
                for (j = 0; j < h.length; j++) {
                    if (!java2Excel.setCell(j+1, i+2, s[j])) return false;
                }
                // Integer percentage per row, e.g. 7 rows give 14 after the first row.
                progress = (i+1) * 100 / count;
            }

            return true;
        }
    }


    /**
     * Maps index 0 or 1 to a resource text; any other value, negative or too large, yields an
     * empty cell, e.g. 1 gives text 1234 and 5 gives "".
     */
    private static String osExpectedRtoStr(int i) {
        int[] a = {
            1267,
            1234
        };
        if (0 <= i && i < a.length) {
            return Global.getResourceText(a[i]);
        }
        return "";
    }

    /**
     * Same bounded lookup as osExpectedRtoStr, e.g. 0 gives text 1266 and -1 gives "".
     */
    private static String osCrushedStoneSizeToStr(int i) {
        int[] a = {
            1266,
            1265
        };
        if (0 <= i && i < a.length) {
            return Global.getResourceText(a[i]);
        }
        return "";
    }
}
