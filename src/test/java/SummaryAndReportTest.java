/*
 * Checks File > Summary and File > Report. For Summary, it sets the nine read counts in Global,
 * clicks the menu item and reads back the labels of SummaryDialog. For Report, it sets a page
 * format with a small printable height and selects a tab. While the ReportPreviewDialog is open,
 * it reads the page count label, the print button and each page of the dialog's Book. Each page is
 * printed into TextGraphics, a Graphics2D that records only the strings drawn, so page breaks can
 * be checked by which texts land on which page. setUp fixes the locale to US and the resource to
 * English, and tearDown restores the page format and locale.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.Image;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;
import java.awt.image.ImageObserver;
import java.awt.image.RenderedImage;
import java.awt.image.renderable.RenderableImage;
import java.awt.print.Book;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.text.AttributedCharacterIterator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * File > Summary, which shows the counts of the last read, and File > Report, whose preview lays
 * out the report of the selected tab. The preview is read while it is open: the page count it
 * shows, and the texts each page of its book draws.
 */
public class SummaryAndReportTest {

	/**
	 * JUnit makes a fresh folder for each test and deletes it afterwards.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Saved in setUp and restored in tearDown, because the tests change both globally.
	 */
	private Locale savedLocale;
	private PageFormat savedPageFormat;
	private MainFrame frame;
	private TestSupport.Dialogs dialogs;

	@Before
	public void setUp() {
		savedLocale = Locale.getDefault();
		// With the US locale, numbers are formatted with a point, as in "2.500".
		Locale.setDefault(Locale.US);
		// Saved before resetGlobals.
		savedPageFormat = Global.pageFormat;
		TestSupport.resetGlobals();
		// Loading the English resource makes text(id) match what the window draws.
		Global.languageResource.setLanguage(LanguageResource.ENGLISH);
		Global.languageResource.load();
	}

	@After
	public void tearDown() throws Exception {
		if (dialogs != null)
			dialogs.close();
		TestSupport.disposeWindows();
		// Restored through the setter, as the tests set it.
		Global.setPageFormat(savedPageFormat);
		Locale.setDefault(savedLocale);
		TestSupport.resetGlobals();
	}

	// File > Summary
	/////////////////

	@Test
	public void summaryShowsTheCountsOfTheLastRead() throws Exception {
		frame = TestSupport.createMainFrame();
		TestSupport.click(TestSupport.<JMenuItem>field(frame, "newMenuItem"));
		setCounts(1, 2, 3, 4, 5, 6, 7, 8, 9); // as a read leaves them

		// The nine counts in order: AG read, added, matched, then OS, then NK.
		assertEquals(Arrays.asList("1", "2", "3", "4", "5", "6", "7", "8", "9"), summaryCounts());
	}

	@Test
	public void openingAFileStartsTheCountsAgain() throws Exception {
		// The counts are set before the file is opened, so the zeros below show that opening reset
		// them.
		setCounts(1, 2, 3, 4, 5, 6, 7, 8, 9);
		frame = TestSupport.openInNewFrame(new Data(), folder.newFile("opened.xml"));

		assertEquals(Arrays.asList("0", "0", "0", "0", "0", "0", "0", "0", "0"), summaryCounts());
	}

	// File > Report
	////////////////

	@Test
	public void reportPreviewLaysOutTheReportOfEachTab() throws Exception {
		// 600 units is tall enough for each tab's report to fit on one page.
		Global.setPageFormat(page(600));
		Data data = new Data();
		// The two lines of the description are drawn as two separate strings.
		data.description.text = "Tester No. 42\nCalibrated 2024";
		data.agObjList.add(TestSupport.obj(1, "Beam", "english"));
		Data.AgItem ag = TestSupport.agItem(TestSupport.date(10, 10, 0), 7, 1, 0);
		ag.measureR = 2.5f;
		data.agList.add(ag);
		data.osMaterialList.add(TestSupport.material(1, "Heavy concrete", "english"));
		Data.OsItem os = TestSupport.osItem(TestSupport.date(11, 10, 0), 8, 1, 0);
		os.measureR = 40f;
		data.osList.add(os);
		data.nkFastenerList.add(TestSupport.fastener(1, "Bolt", "english"));
		data.nkList.add(TestSupport.nkItem(TestSupport.date(12, 10, 0), 9, 1, 0));
		frame = TestSupport.openInNewFrame(data, folder.newFile("report.xml"));

		// For each tab: the title text, then the report's contents; R is shown with three
		// decimals, so 2.5 becomes "2.500".
		String[][] expected = {
			{ text(2916), "Tester No. 42", "Calibrated 2024" },
			{ text(2921), text(1179), "7", "Beam", "2.500" },
			{ text(2924), text(1179), "8", "Heavy concrete", "40.000", "B 30" },
			{ text(1275), text(1179), "9", "Bolt" } };
		String[] panels = { "descriptionPanel", "agPanel", "osPanel", "nkPanel" };
		// Each tab's report is one page ending with the page text 2914 followed by " 1".
		for (int tab = 0; tab < 4; tab++) {
			Preview preview = report(panels[tab]);
			assertEquals(panels[tab], "1", preview.pageCount);
			List<String> page = preview.pages.get(0);
			assertTrue(panels[tab] + page, page.containsAll(Arrays.asList(expected[tab])));
			assertTrue(panels[tab] + page, page.contains(text(2914) + " 1"));
		}
	}

	@Test
	public void agReportGoesOnOnANewPageWithTheTableHeaderInTheUnitsShown() throws Exception {
		Global.setPageFormat(page(133)); // room for a table header and three rows
		Data data = new Data();
		for (int number = 1; number <= 4; number++) {
			Data.AgItem item = TestSupport.agItem(TestSupport.date(10, 10, number), number, 0, 0);
			// R equals the record number: 1, 2, 3, 4.
			item.measureR = Float.valueOf(number);
			data.agList.add(item);
		}
		frame = TestSupport.openInNewFrame(data, folder.newFile("pages.xml"));
		final JComboBox<?> units = TestSupport.field(TestSupport.field(frame, "agPanel"), "unitsComboBox");
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				// Units index 1 scales R: the expected values are R times 10.2, so 3 gives 30.6
				// and 4 gives 40.8.
				units.setSelectedIndex(1);
			}
		});

		Preview preview = report("agPanel");

		// Four rows with room for three give two pages.
		assertEquals("2", preview.pageCount);
		List<String> first = preview.pages.get(0);
		List<String> second = preview.pages.get(1);
		assertTrue(first.toString(), first.containsAll(Arrays.asList(text(1258), "3", "30.6")));
		assertFalse(first.toString(), first.contains("4"));
		// The second page repeats the title and the table header and carries page number 2.
		assertTrue(second.toString(), second.containsAll(Arrays.asList(text(2921), text(1179), text(1258), "4", "40.8", text(2914) + " 2")));
		assertFalse(second.toString(), second.contains("3"));
	}

	@Test
	public void aReportWhoseLastRowFillsThePageHasNoEmptyPageAfterIt() throws Exception {
		// Three rows exactly fill the page, so no second page is made for nothing.
		Global.setPageFormat(page(133)); // room for a table header and three rows
		Data data = new Data();
		for (int number = 1; number <= 3; number++)
			data.agList.add(TestSupport.agItem(TestSupport.date(10, 10, number), number, 0, 0));
		frame = TestSupport.openInNewFrame(data, folder.newFile("full.xml"));

		assertEquals("1", report("agPanel").pageCount);
	}

	/** A page that follows a record with steps, or that starts with its steps, starts with the table header too. */
	@Test
	public void agReportRepeatsTheTableHeaderOnAPageThatFollowsSteps() throws Exception {
		Global.setPageFormat(page(133));
		Data data = new Data();
		// The first record has two steps and the second has none.
		data.agList.add(TestSupport.agItem(TestSupport.date(10, 10, 0), 1, 0, 0,
			TestSupport.agStep(1, 10, true), TestSupport.agStep(2, 12, true)));
		data.agList.add(TestSupport.agItem(TestSupport.date(10, 11, 0), 2, 0, 0));
		frame = TestSupport.openInNewFrame(data, folder.newFile("steps.xml"));

		Preview preview = report("agPanel");

		assertEquals("2", preview.pageCount);
		// The second page starts with record 2 and repeats the header text 1179.
		assertTrue(preview.pages.get(1).toString(), preview.pages.get(1).containsAll(Arrays.asList("2", text(1179))));

		// Adds two more records to the same data and opens it in a new frame.
		data.agList.add(TestSupport.agItem(TestSupport.date(10, 12, 0), 3, 0, 0,
			TestSupport.agStep(1, 10, true), TestSupport.agStep(2, 12, true)));
		data.agList.add(TestSupport.agItem(TestSupport.date(10, 13, 0), 4, 0, 0));
		frame = TestSupport.openInNewFrame(data, folder.newFile("steps2.xml"));

		preview = report("agPanel");

		// With four records and two blocks of steps, the report takes three pages, and the last
		// one starts with record 4 and the header.
		assertEquals(preview.pages.toString(), "3", preview.pageCount);
		assertTrue(preview.pages.get(2).toString(), preview.pages.get(2).containsAll(Arrays.asList("4", text(1179))));
	}

	@Test
	public void descriptionReportBreaksPagesBetweenLines() throws Exception {
		Global.setPageFormat(page(133)); // room for six lines
		Data data = new Data();
		data.description.text = "1\n2\n3\n4\n5\n6\n7";
		frame = TestSupport.openInNewFrame(data, folder.newFile("lines.xml"));

		Preview preview = report("descriptionPanel");

		assertEquals("2", preview.pageCount);
		assertTrue(preview.pages.get(0).containsAll(Arrays.asList("1", "6")));
		assertFalse(preview.pages.get(0).contains("7"));
		assertTrue(preview.pages.get(1).contains("7"));
	}

	@Test
	public void aTabWithoutRecordsGivesAReportWithoutPages() throws Exception {
		// Empty data, so the NK tab has no records.
		frame = TestSupport.openInNewFrame(new Data(), folder.newFile("empty.xml"));

		Preview preview = report("nkPanel");

		assertEquals("0", preview.pageCount);
		// With no pages, the print button is disabled.
		assertFalse(preview.printEnabled);
	}

	// helpers
	//////////

	private static void setCounts(int... counts) {
		// The order is the one summaryCounts returns: AG read, added, matched, then OS, then NK.
		Global.agDataRead = counts[0];
		Global.agDataAdded = counts[1];
		Global.agDataMatched = counts[2];
		Global.osDataRead = counts[3];
		Global.osDataAdded = counts[4];
		Global.osDataMatched = counts[5];
		Global.nkDataRead = counts[6];
		Global.nkDataAdded = counts[7];
		Global.nkDataMatched = counts[8];
	}

	/** Clicks File > Summary, closes the dialog, and returns its nine counts, AG's row first. */
	private List<String> summaryCounts() throws Exception {
		// The resource text 1002 is the answer given to the summary dialog.
		dialogs = new TestSupport.Dialogs(Global.getResourceText(1002));
		TestSupport.click(TestSupport.<JMenuItem>field(frame, "summaryMenuItem"));
		// Closed before last() is read, so the record of the dialog is complete.
		dialogs.close();
		TestSupport.Shown summary = dialogs.last();
		assertEquals(SummaryDialog.class, summary.type);
		// The labels come as three column headings, then four labels per row: the heading at 3+4r,
		// then its counts.
		assertEquals(Arrays.asList(text(1801), text(1802), text(1803)), summary.labels.subList(0, 3));
		assertEquals(Arrays.asList(text(1183), text(1184), text(1275)),
			Arrays.asList(summary.labels.get(3), summary.labels.get(7), summary.labels.get(11)));
		List<String> counts = new ArrayList<String>();
		// Row r takes labels 4+4r to 6+4r; row 1, for example, gives labels 8, 9 and 10.
		for (int row = 0; row < 3; row++)
			counts.addAll(summary.labels.subList(4 + 4 * row, 7 + 4 * row));
		return counts;
	}

	private static String text(int id) {
		return Global.getResourceText(id);
	}

	/** A page of the given imageable height, from the top of the paper. */
	private static PageFormat page(double height) {
		// The paper is 500 wide, and the printable area covers all of it, so the whole height is
		// usable.
		Paper paper = new Paper();
		paper.setSize(500, height);
		paper.setImageableArea(0, 0, 500, height);
		PageFormat format = new PageFormat();
		format.setPaper(paper);
		return format;
	}

	/** What the report preview showed while it was open. */
	private static class Preview {
		/**
		 * The label text, so an empty report shows "0".
		 */
		String pageCount;
		boolean printEnabled;
		/**
		 * One list per page of the book, holding the strings drawn on that page in order.
		 */
		List<List<String>> pages = new ArrayList<List<String>>();
	}

	/**
	 * Selects the tab of the named panel, clicks File > Report, and while the preview is open reads
	 * the page count it shows and the texts each page of its book draws, then closes it.
	 */
	private Preview report(String panelName) throws Exception {
		final Preview preview = new Preview();
		// Read as Object and cast to JPanel on the event thread, where the tab is selected.
		final Object panel = TestSupport.field(frame, panelName);
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				TestSupport.<JTabbedPane>field(frame, "fileTabbedPane").setSelectedComponent((JPanel)panel);
			}
		});
		// report can be called more than once in a test; the previous handler is closed first.
		if (dialogs != null)
			dialogs.close();
		// The consumer reads the preview while it is open, then hides it so the click on Report
		// can finish.
		dialogs = new TestSupport.Dialogs(new Consumer<JDialog>() {
			public void accept(JDialog dialog) {
				preview.pageCount = TestSupport.<JLabel>field(dialog, "pageCountLabel").getText();
				preview.printEnabled = TestSupport.<JButton>field(dialog, "printButton").isEnabled();
				Book book = TestSupport.field(dialog, "book");
				for (int i = 0; i < book.getNumberOfPages(); i++) {
					TextGraphics graphics = new TextGraphics();
					try {
						// Every page of the book must print as PAGE_EXISTS.
						assertEquals(Printable.PAGE_EXISTS, book.getPrintable(i).print(graphics, book.getPageFormat(i), i));
					} catch (java.awt.print.PrinterException e) {
						// accept cannot throw a checked exception, so PrinterException is wrapped
						// in an AssertionError.
						throw new AssertionError(e);
					}
					preview.pages.add(graphics.texts);
				}
				dialog.setVisible(false);
			}
		});
		TestSupport.click(TestSupport.<JMenuItem>field(frame, "reportMenuItem"));
		// The last dialog shown must be the report preview.
		assertEquals(ReportPreviewDialog.class, dialogs.last().type);
		return preview;
	}

	/** Draws on an image and keeps the texts drawn, in order. */
	private static class TextGraphics extends Graphics2D {
		/**
		 * Shared with every copy made by create(), so text drawn on derived graphics lands in the
		 * same list.
		 */
		final List<String> texts;
		/**
		 * Real graphics on a 1x1 image; they keep the state (font, transform, clip, hints) and
		 * answer queries such as font metrics.
		 */
		private final Graphics2D g;

		TextGraphics() {
			// The 1x1 RGB image exists only to obtain a working Graphics2D.
			this(new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB).createGraphics(), new ArrayList<String>());
		}

		private TextGraphics(Graphics2D g, List<String> texts) {
			this.g = g;
			this.texts = texts;
		}

		/**
		 * Records the string only; its position is ignored. Attributed text and glyph vectors are
		 * not recorded.
		 */
		public void drawString(String s, int x, int y) { texts.add(s); }
		public void drawString(String s, float x, float y) { texts.add(s); }
		public void drawString(AttributedCharacterIterator i, int x, int y) { }
		public void drawString(AttributedCharacterIterator i, float x, float y) { }
		public void drawGlyphVector(GlyphVector v, float x, float y) { }
		/**
		 * The copy draws into a copy of g but shares the texts list.
		 */
		public Graphics create() { return new TextGraphics((Graphics2D)g.create(), texts); }
		/**
		 * Shapes are drawn nowhere, and image draws report themselves as complete by returning
		 * true.
		 */
		public void draw(Shape s) { }
		public void fill(Shape s) { }
		public boolean drawImage(Image i, AffineTransform t, ImageObserver o) { return true; }
		public void drawImage(BufferedImage i, BufferedImageOp op, int x, int y) { }
		public void drawRenderedImage(RenderedImage i, AffineTransform t) { }
		public void drawRenderableImage(RenderableImage i, AffineTransform t) { }
		/**
		 * State calls and queries go to g, so the report's layout code sees real metrics,
		 * transforms and clips.
		 */
		public boolean hit(Rectangle r, Shape s, boolean onStroke) { return g.hit(r, s, onStroke); }
		public GraphicsConfiguration getDeviceConfiguration() { return g.getDeviceConfiguration(); }
		public void setComposite(Composite c) { g.setComposite(c); }
		public void setPaint(Paint p) { g.setPaint(p); }
		public void setStroke(Stroke s) { g.setStroke(s); }
		public void setRenderingHint(RenderingHints.Key k, Object v) { g.setRenderingHint(k, v); }
		public Object getRenderingHint(RenderingHints.Key k) { return g.getRenderingHint(k); }
		public void setRenderingHints(Map<?, ?> h) { g.setRenderingHints(h); }
		public void addRenderingHints(Map<?, ?> h) { g.addRenderingHints(h); }
		public RenderingHints getRenderingHints() { return g.getRenderingHints(); }
		public void translate(int x, int y) { g.translate(x, y); }
		public void translate(double x, double y) { g.translate(x, y); }
		public void rotate(double a) { g.rotate(a); }
		public void rotate(double a, double x, double y) { g.rotate(a, x, y); }
		public void scale(double x, double y) { g.scale(x, y); }
		public void shear(double x, double y) { g.shear(x, y); }
		public void transform(AffineTransform t) { g.transform(t); }
		public void setTransform(AffineTransform t) { g.setTransform(t); }
		public AffineTransform getTransform() { return g.getTransform(); }
		public Paint getPaint() { return g.getPaint(); }
		public Composite getComposite() { return g.getComposite(); }
		public void setBackground(Color c) { g.setBackground(c); }
		public Color getBackground() { return g.getBackground(); }
		public Stroke getStroke() { return g.getStroke(); }
		public void clip(Shape s) { g.clip(s); }
		public FontRenderContext getFontRenderContext() { return g.getFontRenderContext(); }
		public Color getColor() { return g.getColor(); }
		public void setColor(Color c) { g.setColor(c); }
		public void setPaintMode() { g.setPaintMode(); }
		public void setXORMode(Color c) { g.setXORMode(c); }
		public Font getFont() { return g.getFont(); }
		public void setFont(Font f) { g.setFont(f); }
		public FontMetrics getFontMetrics(Font f) { return g.getFontMetrics(f); }
		public Rectangle getClipBounds() { return g.getClipBounds(); }
		public void clipRect(int x, int y, int w, int h) { g.clipRect(x, y, w, h); }
		public void setClip(int x, int y, int w, int h) { g.setClip(x, y, w, h); }
		public Shape getClip() { return g.getClip(); }
		public void setClip(Shape s) { g.setClip(s); }
		/**
		 * Pixel operations do nothing; only the strings are of interest.
		 */
		public void copyArea(int x, int y, int w, int h, int dx, int dy) { }
		public void drawLine(int x1, int y1, int x2, int y2) { }
		public void fillRect(int x, int y, int w, int h) { }
		public void clearRect(int x, int y, int w, int h) { }
		public void drawRoundRect(int x, int y, int w, int h, int aw, int ah) { }
		public void fillRoundRect(int x, int y, int w, int h, int aw, int ah) { }
		public void drawOval(int x, int y, int w, int h) { }
		public void fillOval(int x, int y, int w, int h) { }
		public void drawArc(int x, int y, int w, int h, int s, int a) { }
		public void fillArc(int x, int y, int w, int h, int s, int a) { }
		public void drawPolyline(int[] x, int[] y, int n) { }
		public void drawPolygon(int[] x, int[] y, int n) { }
		public void fillPolygon(int[] x, int[] y, int n) { }
		public boolean drawImage(Image i, int x, int y, ImageObserver o) { return true; }
		public boolean drawImage(Image i, int x, int y, int w, int h, ImageObserver o) { return true; }
		public boolean drawImage(Image i, int x, int y, Color c, ImageObserver o) { return true; }
		public boolean drawImage(Image i, int x, int y, int w, int h, Color c, ImageObserver o) { return true; }
		public boolean drawImage(Image i, int a, int b, int c, int d, int e, int f, int g, int h, ImageObserver o) { return true; }
		public boolean drawImage(Image i, int a, int b, int c, int d, int e, int f, int g, int h, Color bg, ImageObserver o) { return true; }
		/**
		 * Does nothing, so the recorded texts stay readable after the page has printed.
		 */
		public void dispose() { }
	}
}
