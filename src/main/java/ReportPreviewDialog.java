import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Stroke;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.font.FontRenderContext;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.awt.print.Book;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterJob;
import java.io.BufferedReader;
import java.io.StringReader;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.GregorianCalendar;

import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.standard.PageRanges;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JToolBar;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class ReportPreviewDialog extends JDialog
{
  // различные виды отчета
  public static final int DESCRIPTION = 0; // описание характеристик прибора
  /**
   * These values select the Report subclass in setWhat. Any other value gives an empty report.
   */
  public static final int AG = 1; // данные замеров ДГП
  public static final int OS = 2; // данные замеров ДС
  public static final int NK = 3; // данные замеров Нк

  // главная панель
  private JPanel mainPanel = new JPanel();

  // панель инструментов
  private JToolBar toolBar = new JToolBar();

  // кнопки панели инструментов

  // кнопка диалога "Параметры страницы"
  private JButton printerSetupButton = new JButton();
  // кнопка "Печать"
  private JButton printButton = new JButton();

  // кнопка "Увеличить"
  private JButton zoomInButton = new JButton();
  // кнопка "Уменьшить"
  private JButton zoomOutButton = new JButton();
  // надпись с текстом "Масштаб"
  private JLabel zoomLabel = new JLabel();
  // список выбора масштаба
  private JComboBox zoomComboBox = new JComboBox();
  // надпись с текстом "%"
  private JLabel percentLabel = new JLabel();

  // кнопка "Первая страница"
  private JButton firstPageButton = new JButton();
  // кнопка "Последняя страница"
  private JButton lastPageButton = new JButton();
  // кнопка "Предыдущая страница"
  private JButton prevPageButton = new JButton();
  // кнопка "Следующая страница"
  private JButton nextPageButton = new JButton();
  // надпись с текстом "Стр."
  private JLabel pageLabel = new JLabel();
  // список выбора страницы
  private JSpinner pageSpinner = new JSpinner();
  // надпись с текстом "из"
  private JLabel ofLabel = new JLabel();
  // надпись с количеством страниц
  private JLabel pageCountLabel = new JLabel();

  // список для скроллинга
  private JScrollPane scrollPane = new JScrollPane();

  // предварительный просмотр
  private PrintPreview preview = new PrintPreview();

  // вид отчета
  private int what = -1;
  /**
   * The base Report has no pages until setWhat replaces it.
   */
  private Report report = new Report();
  // набор страниц отчета
  private Book book = null;
  // текущая страница
  private int currentPage = 0;
  // масштаб предпросмотра (в процентах)
  private int zoom = 100;
  // минимальный и максимальный масштаб предпросмотра (в процентах)
  private static final int ZOOM_MIN = 25;
  /**
   * ZOOM_MIN is also the step of the zoom buttons. From a typed 110 they go to 135; from 190, up
   * to the 200 limit.
   */
  private static final int ZOOM_MAX = 200;

  // высота строки текста
  private static final int ROW_HEIGHT = 12;
  // размер шрифта текста
  private static final int FONT_SIZE = 10;
  // размер шрифта заголовков таблиц
  private static final int TITLE_FONT_SIZE = 12;

  /**
   * Cell text and table headers both use this size; TITLE_FONT_SIZE only measures the character
   * width.
   */
  private static final int TABLE_FONT_SIZE = 10;

  // высота верхнего и нижнего колонтитулов
  private static final int HEADER_HEIGHT = 30;
  /**
   * The footer band plus its separator (15+4) is kept free at the bottom of every page, and the
   * header band plus its separator (30+4) at the top.
   */
  private static final int FOOTER_HEIGHT = 15;
  // высота двойной горизонтальной линии
  private static final int SEPARATOR_HEIGHT = 4;
  // высота строки заголовка таблицы
  private static final int TABLE_HEADER_HEIGHT = 16;
  // высота строки таблицы
  private static final int TABLE_ROW_HEIGHT = 16;

  // конструктор
  public ReportPreviewDialog(Frame frame)
  {
    // вызвать конструктор предка
    super(frame);

    // установить свойства окна
    setModal(true);
    // Modal: setVisible blocks the caller until the dialog is closed.
    setContentPane(mainPanel);

    // панель инструментов
    createMainPanel();

    // используемый язык
    useLanguage();

    // установить окно
    validate();
    setSize(new Dimension(600, 600));

    // центрировать на экране
    Dimension size = Toolkit.getDefaultToolkit().getScreenSize();
    setLocation((int) (size.getWidth() - getWidth()) / 2,
    (int) (size.getHeight() - getWidth()) / 2);

    // обработчики событий
    addWindowListener(new WindowAdapter()
                      {
                        // The book is built on opening rather than in the constructor, so setWhat
                        // can still change the report after construction.
                        public void windowOpened(WindowEvent e)
                        {
                          dialog_windowOpened(e);
                        }
                      });
  }

  /**
   * Order matters: the book must exist before setViewport and setControlsState, which both read
   * the page count and the page format.
   */
  private void dialog_windowOpened(WindowEvent e)
  {
    // создать все страницы
    book = makeBook();

    // установить свойства окна предварительного просмотра
    setViewport();

    // состояние элементов управления
    setControlsState();
  }

  /************************   создание панелей ****************************/

  // создание главной панели
  public void createMainPanel()
  {
    mainPanel.setLayout(new BorderLayout());

    // северная часть
    mainPanel.add(toolBar, BorderLayout.NORTH);
    // центральная часть
    mainPanel.add(scrollPane, BorderLayout.CENTER);

    createToolBar();
    createScrollPane();
  }

  // создание панели инструментов
  private void createToolBar()
  {
    // не перетаскиваемый
    toolBar.setFloatable(false);

    // добавить кнопки
    // кнопка диалога "Параметры страницы"
    toolBar.add(printerSetupButton);
    // кнопка "Печать"
    toolBar.add(printButton);
    // разделитель
    toolBar.addSeparator();

    // добавить кнопки
    // кнопка "Увеличить"
    toolBar.add(zoomInButton);
    // кнопка "Уменьшить"
    toolBar.add(zoomOutButton);
    // разделитель
    toolBar.addSeparator();

    // добавить масштаб
    // надпись с текстом "Масштаб"
    toolBar.add(zoomLabel);
    // разделитель
    toolBar.addSeparator();
    // список выбора масштаба
    toolBar.add(zoomComboBox);
    // A narrow 2-pixel gap keeps the "%" label close to the zoom value.
    toolBar.addSeparator(new Dimension(2, 0));
    // надпись с текстом по умолчанию
    toolBar.add(percentLabel);
    // разделитель
    toolBar.addSeparator();

    // добавить кнопки переходов по страницам
    // кнопка "Первая страница"
    toolBar.add(firstPageButton);
    // кнопка "Предыдущая страница"
    toolBar.add(prevPageButton);
    // кнопка "Следующая страница"
    toolBar.add(nextPageButton);
    // кнопка "Последняя страница"
    toolBar.add(lastPageButton);
    // разделитель
    toolBar.addSeparator();

    // распорка
    toolBar.add(Box.createGlue());

    // добавить выбор страниц
    // надпись с текстом "Стр."
    toolBar.add(pageLabel);
    // разделитель
    toolBar.addSeparator();
    // список выбора страницы
    toolBar.add(pageSpinner);
    // разделитель
    toolBar.addSeparator();
    // счетчик страниц
    toolBar.add(ofLabel);
    toolBar.addSeparator();
    toolBar.add(pageCountLabel);
    // разделитель
    toolBar.addSeparator();

    createToolBarButton(printerSetupButton, "printersetup.gif");
    createToolBarButton(printButton, "print.gif");
    createToolBarButton(zoomInButton, "zoomin.gif");
    createToolBarButton(zoomOutButton, "zoomout.gif");
    createToolBarButton(firstPageButton, "firstpage.gif");
    createToolBarButton(prevPageButton, "prevpage.gif");
    createToolBarButton(nextPageButton, "nextpage.gif");
    createToolBarButton(lastPageButton, "lastpage.gif");

    createZoomComboBox();
    createPageSpinner();
  }

  // создание кнопки для панели инструментов
  // назначение иконки и обработчика события
  private void createToolBarButton(JButton button, String filename)
  {
    // иконка по имени файла
    button.setIcon(new ImageIcon(getClass().getResource("resources/" + filename)));
    // обработчик события
    button.addActionListener(new ActionListener()
                             {
                               public void actionPerformed(ActionEvent e)
                               {
                                 button_actionPerformed(e);
                               }
                             });
  }

  // обработчик события для кнопок на панели
  private void button_actionPerformed(ActionEvent e)
  {
    // One listener serves all toolbar buttons, telling them apart by the source object.
    Object o = e.getSource();

    // кнопка "Первая страница"
    if (o == firstPageButton)
    {
      firstPageButton_actionPerformed(e);
    }

    // кнопка "Предыдущая страница"
    if (o == prevPageButton)
    {
      prevPageButton_actionPerformed(e);
    }

    // кнопка "Следующая страница"
    if (o == nextPageButton)
    {
      nextPageButton_actionPerformed(e);
    }

    // кнопка "Последняя страница"
    if (o == lastPageButton)
    {
      lastPageButton_actionPerformed(e);
    }

    // кнопка "Увеличить"
    if (o == zoomInButton)
    {
      zoomInButton_actionPerformed(e);
    }

    // кнопка "Уменьшить"
    if (o == zoomOutButton)
    {
      zoomOutButton_actionPerformed(e);
    }

    // кнопка "Печать"
    if (o == printButton)
    {
      printButton_actionPerformed(e);
    }

    // кнопка диалога "Параметры страницы"
    if (o == printerSetupButton)
    {
      printerSetupButton_actionPerformed(e);
    }
  }

  // нажатие на кнопку "Первая страница"
  private void firstPageButton_actionPerformed(ActionEvent e)
  {
    // перейти на первую страницу
    currentPage = 0;
    // обновить предпросмотр
    updatePreview();
  }

  // нажатие на кнопку "Предыдущая страница"
  private void prevPageButton_actionPerformed(ActionEvent e)
  {
    // перейти на предыдущую страницу
    if (currentPage > 0)
    {
      // The lower bound is kept even when the button fires while disabled.
      currentPage --;
      // обновить предпросмотр
      updatePreview();
    }
  }

  // нажатие на кнопку "Следующая страница"
  private void nextPageButton_actionPerformed(ActionEvent e)
  {
    // перейти на следующую страницу
    if (currentPage < getPageCount() - 1)
    {
      // The upper bound is getPageCount() - 1, and an empty book allows no move.
      currentPage ++;
      // обновить предпросмотр
      updatePreview();
    }
  }

  // нажатие на кнопку "Последняя страница"
  private void lastPageButton_actionPerformed(ActionEvent e)
  {
    // перейти на последнюю страницу
    currentPage = getPageCount() - 1;
    // обновить предпросмотр
    updatePreview();
  }

  // нажатие на кнопку "Увеличить"
  private void zoomInButton_actionPerformed(ActionEvent e)
  {
    // увеличить масштаб
    zoom += ZOOM_MIN;
    // The zoom is clamped here, and setControlsState disables the button once the limit is
    // reached.
    if (zoom > ZOOM_MAX) zoom = ZOOM_MAX;
    // установить окно предварительного просмотра
    setViewport();
    // обновить предпросмотр
    updatePreview();
  }

  // нажатие на кнопку "Уменьшить"
  private void zoomOutButton_actionPerformed(ActionEvent e)
  {
    // уменьшить масштаб
    zoom -= ZOOM_MIN;
    if (zoom < ZOOM_MIN) zoom = ZOOM_MIN;
    // установить окно предварительного просмотра
    setViewport();
    // обновить предпросмотр
    updatePreview();
  }

  // нажатие на кнопку "Печать"
  private void printButton_actionPerformed(ActionEvent e)
  {
    // диалог выбора диапазона страниц
    PagesRangeDialog dialog = new PagesRangeDialog(this);
    // The range dialog is modal, so the choice is read only after it closes.
    dialog.setVisible(true);

    // ok ?
    if (dialog.isOk())
    {
      // диапазон страниц
      PageRanges pageRanges = new PageRanges(1, Integer.MAX_VALUE);

      // тип задания диапазона страниц
      switch (dialog.getPagesRangeType())
      {
        // текущая страница
        case 1:
          // задать текущую страницу
          pageRanges = new PageRanges(Integer.toString(currentPage + 1));
          // PageRanges counts from 1, so the 0-based current page is shifted by one.
          break;

        // диапазон страниц
        case 2:
          // значения из диалога
          Integer range[] = dialog.getPagesRange();
          // проверка
          if (range[0] != null || range[1] != null)
          {
            // проверка по начальной
            if (range[0] == null)
            {
              // Only an upper bound was given: printing runs from the first page up to it. The
              // break leaves the switch and keeps this range.
              if (range[1] >= 1) pageRanges = new PageRanges(1, range[1]);
              break;
            }

            // проверка по конечной
            if (range[1] == null)
            {
              // Only a lower bound was given: printing runs from it to the last page.
              if (range[0] >= 1) pageRanges = new PageRanges(range[0], Integer.MAX_VALUE);
              break;
            }

            // иначе - проверка диапазона
            if (range[0] >= 1 && range[1] >= 1 && range[1] >= range[0]) pageRanges = new PageRanges(range[0].toString() + ":" + range[1].toString());
          }
          // Any other input keeps the default range of all pages.
          break;

        // по умолчанию - все страницы
        default:
          break;
      }

      // соединение с принтером
      PrinterJob printerJob = PrinterJob.getPrinterJob();
      printerJob.getPrintService();

      // дополнительные параметры печати
      HashPrintRequestAttributeSet printRequestAttributeSet = new HashPrintRequestAttributeSet();
      // The range is passed as a print attribute. The book itself always holds every page.
      printRequestAttributeSet.add(pageRanges);

      // печать отчета
      try
      {
        // печать страниц
        printerJob.setPageable(book);
        // Any exception from printing ends here without a message to the user.
        printerJob.print(printRequestAttributeSet);
      }
      // печать не удалась
      catch (Exception ex)
      {
        // ignored
      }
    }
  }

  // нажатие на кнопку диалога "Параметры страницы"
  private void printerSetupButton_actionPerformed(ActionEvent e)
  {
    // диалог параметров страницы
    PageFormat pageFormat = PrinterJob.getPrinterJob().
                            pageDialog(getPageFormat());

    // change?
    if (pageFormat != getPageFormat())
    {
      // save page format
      Global.setPageFormat(pageFormat);
      // pageDialog returns the same PageFormat object when cancelled, so the reference test above
      // detects a change. The new format is persisted before the book is rebuilt with it.
      Global.save();

      // создать все страницы
      book = makeBook();

      // текущая страница не должна выходить за пределы нового набора
      if (currentPage > getPageCount() - 1) currentPage = Math.max(getPageCount() - 1, 0);

      // установить свойства окна предварительного просмотра
      setViewport();

      // обновить предпросмотр
      updatePreview();
    }
  }

  // обновление предпросмотра
  private void updatePreview()
  {
    // Controls are updated before the repaint so that the spinner and buttons match the page being
    // drawn.
    setControlsState();
    preview.repaint();
  }

  // создание списка выбора масштаба
  private void createZoomComboBox()
  {
    // режим редактирования
    zoomComboBox.setEditable(true);

    // уменьшить размеры
    Dimension dimension = zoomComboBox.getPreferredSize();
    // Preferred, minimum and maximum are all set to the same size, so the toolbar cannot stretch
    // the combo.
    dimension.width = 80;
    zoomComboBox.setPreferredSize(dimension);
    zoomComboBox.setMinimumSize(dimension);
    zoomComboBox.setMaximumSize(dimension);

    // добавить значения списка выбора
    zoomComboBox.addItem("25");
    // Items 25..200 in steps of 25 match ZOOM_MIN..ZOOM_MAX. The selected index 3 ("100") must
    // match the initial zoom.
    zoomComboBox.addItem("50");
    zoomComboBox.addItem("75");
    zoomComboBox.addItem("100");
    zoomComboBox.addItem("125");
    zoomComboBox.addItem("150");
    zoomComboBox.addItem("175");
    zoomComboBox.addItem("200");

    // текущий пункт
    zoomComboBox.setSelectedIndex(3);

    // обработчик события
    zoomComboBox.addActionListener(new ActionListener()
                               {
                                 public void actionPerformed(ActionEvent e)
                                 {
                                   zoomComboBox_actionPerformed(e);
                                 }
                               });
  }

  // событие - изменился масштаб
  private void zoomComboBox_actionPerformed(ActionEvent e)
  {
    // новый масштаб
    // The editor's text is read, so typed values count as well as list choices.
    String zoomText = zoomComboBox.getEditor().getItem().toString();
    // не изменился
    if(zoomText.trim().equals(zoom + "")) return;

    try
    {
      // Parsed as float and truncated, then clamped. "87.9" gives 87, "10" gives 25, "300" gives
      // 200. Text that cannot be parsed keeps the old zoom, and the editor is reset to it below.
      int i = (int)Float.parseFloat(zoomText);
      if (i < ZOOM_MIN) i = ZOOM_MIN;
      if (i > ZOOM_MAX) i = ZOOM_MAX;
      zoom = i;
    }
    // если не удалось получить новый масштаб
    catch (Exception ex)
    {
      // ignored - неправильный формат масштаба
    }
    // уточнить значение в списке выбора масштаба
    zoomComboBox.getEditor().setItem(zoom + "");

    // установить окно предпросмотра
    setViewport();

    // обновить предпросмотр
    updatePreview();
  }

  // создание счетчика страниц
  private void createPageSpinner()
  {
    Dimension dimension = pageSpinner.getPreferredSize();
    // уменьшить ширину
    dimension.width = 48;
    pageSpinner.setPreferredSize(dimension);
    pageSpinner.setMinimumSize(dimension);
    pageSpinner.setMaximumSize(dimension);

    // без рамки
    pageSpinner.setBorder(null);

    // обработчик события
    pageSpinner.addChangeListener(new ChangeListener()
                              {
                                public void stateChanged(ChangeEvent e)
                                {
                                  pageSpinner_stateChanged(e);
                                }
                              });
  }

  // события - страница изменилась
  public void pageSpinner_stateChanged(ChangeEvent e)
  {
    // The spinner value is 1-based. Text that cannot be parsed leaves currentPage as it was.
    try
    {
      // страница
      currentPage = Integer.parseInt(pageSpinner.getValue().toString()) - 1;
    }
    // если не удалось получить страницу
    catch (Exception ex)
    {
      // ignored - неправильный формат значения
    }
    // обновить предпросмотр
    updatePreview();
  }

  // создание списка прокрутки
  private void createScrollPane()
  {
    // A 5-pixel step for each scroll arrow click.
    scrollPane.getVerticalScrollBar().setUnitIncrement(5);

    // предварительный просмотр в качестве view
    scrollPane.setViewportView(preview);

    createPreview();
  }

  // создание предпросмотра
  private void createPreview()
  {
    // предварительный просмотр
    preview.setPreferredSize(new Dimension(400, 400));
  }

  // выбор вида отчета
  public void setWhat(int what)
  {
    // The book is built when the window opens. This must be called before setVisible, or the
    // default Report leaves the preview with zero pages.
    this.what = what;
    switch (what)
    {
      // описание прибора
      case DESCRIPTION:
        report = new DescriptionReport();
        break;

      // замеры ДГП
      case AG:
        report = new AgReport();
        break;

      // замеры ДС
      case OS:
        report = new OsReport();
        break;

      // замеры Нк
      case NK:
        report = new NkReport();
        break;

      // по умолчанию
      default:
        // Unknown kinds get the base Report, whose page count is 0.
        report = new Report();
    }
  }

  // используемый язык
  private void useLanguage()
  {
    // заголовок окна
    setTitle(Global.getResourceText(2900));

    // кнопки панели инструментов
    lastPageButton.setToolTipText(Global.getResourceText(2901));
    prevPageButton.setToolTipText(Global.getResourceText(2902));
    nextPageButton.setToolTipText(Global.getResourceText(2903));
    firstPageButton.setToolTipText(Global.getResourceText(2904));
    zoomInButton.setToolTipText(Global.getResourceText(2905));
    zoomOutButton.setToolTipText(Global.getResourceText(2906));
    pageLabel.setText(Global.getResourceText(2907));
    ofLabel.setText(Global.getResourceText(2909));
    zoomLabel.setText(Global.getResourceText(2908));
    percentLabel.setText(Global.getResourceText(2912));
    printButton.setToolTipText(Global.getResourceText(2910));
    printerSetupButton.setToolTipText(Global.getResourceText(2911));
  }

  // создание набора страниц
  public Book makeBook()
  {
    // набор страниц
    Book book = new Book();

    // параметры страниц
    PageFormat pageFormat = getPageFormat();

    // количество страниц отчета
    int count = report.getPageCount(pageFormat);

    // добавить к набору
    book.append(report, pageFormat, count);

    return book;
  }

  // количество страниц
  private int getPageCount()
  {
    // Before the window opens there is no book, and the count is 0.
    if (book == null) return 0;
    return book.getNumberOfPages();
  }

  // состояние элементов управления
  private void setControlsState()
  {
    // количество страниц в отчете
    int pageCount = getPageCount();
    // The total page count is shown as plain text after the "of" label.
    pageCountLabel.setText(pageCount + "");

    // нет страниц
    if (pageCount == 0)
    {
      // кнопки
      printButton.setEnabled(false);
      // With no pages, every control except page setup is disabled, so a page too small for
      // the report can still be changed here.
      printerSetupButton.setEnabled(true);
      lastPageButton.setEnabled(false);
      prevPageButton.setEnabled(false);
      nextPageButton.setEnabled(false);
      firstPageButton.setEnabled(false);
      zoomInButton.setEnabled(false);
      zoomOutButton.setEnabled(false);

      // счетчик страниц
      pageSpinner.setEnabled(false);

      // список выбора масштаба
      zoomComboBox.setEnabled(false);

      return;
    }

    // кнопки
    printButton.setEnabled(true);
    printerSetupButton.setEnabled(true);
    // Next mirrors Last and Previous mirrors First, so all four follow only currentPage and
    // pageCount.
    lastPageButton.setEnabled(currentPage < pageCount - 1);
    nextPageButton.setEnabled(lastPageButton.isEnabled());
    firstPageButton.setEnabled(currentPage > 0);
    prevPageButton.setEnabled(firstPageButton.isEnabled());

    // модель счетчика страниц
    pageSpinner.setEnabled(true);
    // The model is rebuilt on every update, so its maximum follows the page count. The spinner is
    // 1-based while currentPage is 0-based.
    SpinnerNumberModel model = new SpinnerNumberModel(currentPage + 1, 1, pageCount, 1);
    pageSpinner.setModel(model);

    // масштаб
    zoomInButton.setEnabled(zoom < ZOOM_MAX);
    zoomOutButton.setEnabled(zoom > ZOOM_MIN);

    // список выбора масштаба
    if (!zoomComboBox.getEditor().getItem().toString().equals(zoom + ""))
    {
      // Written back only when the text differs, so the text the user typed is kept when it
      // already equals the zoom.
      zoomComboBox.getEditor().setItem(zoom + "");
    }
  }

  // установка размеров окна
  private void setViewport()
  {
    // Same k as in paintComponent. Example for a 612×792-point page at 96 dpi and 100%: 816×1056
    // pixels plus 20, which is 10 of margin on each side to match the translate(10, 10) in the
    // preview.
    PageFormat pageFormat = getPageFormat();

    // разрешающая способность экрана в точках на дюйм - dpi
    int resolution = Toolkit.getDefaultToolkit().getScreenResolution();

    // масштаб страницы на экране;
    // коэффициент преобразования переводит пункты в пиксели
    double k = ((double)resolution / (double)72) * ((double)zoom / (double)100);

    // ширина окна просмотра
    double w = pageFormat.getWidth() * k + 20;
    // высота окна просмотра
    double h = pageFormat.getHeight() * k + 20;

    // установить окно просмотра соответствующего размера
    Dimension dimension = new Dimension((int)w, (int)h);
    preview.setPreferredSize(dimension);

    // обновить
    scrollPane.setViewportView(null);
    // Setting the view again makes the scroll pane pick up the new preferred size.
    scrollPane.setViewportView(preview);
  }

  // свойства страницы
  private PageFormat getPageFormat()
  {
    // The shared page format is read on every call, so any change to it is picked up by the next
    // makeBook or setViewport.
    return Global.getPageFormat();
  }

  /**************************** внутренние классы ***************************/

  // класс печати отчета "Технологический процесс изготовления анкера Нк"
  private class NkReport extends Report
  {
    /**
     * 85 equals HEADER_HEIGHT + SEPARATOR_HEIGHT + TABLE_HEADER_HEIGHT + TABLE_ROW_HEIGHT +
     * FOOTER_HEIGHT + SEPARATOR_HEIGHT (30+4+16+16+15+4). The 101 here is one row (16) more. These
     * literals do not follow changes to those constants.
     */
    private int minimalHeight;

    // конструктор
    private NkReport()
    {
      super();

      // минимальная высота области печати для размещения внутри одного шаблона
      minimalHeight = 101;
    }

    // шаблон печати страниц
    // печать - рисуем на контекст графики, если graphics не нулевой
    // иначе только определение количества страниц
    protected int print(Graphics graphics, PageFormat pageFormat, int page, boolean calculateCount)
    {
      // если контекст графики не указан - подсчет страниц
      if (graphics == null) calculateCount = true;

      // размеры области печати
      double width = pageFormat.getImageableWidth();
      double height = pageFormat.getImageableHeight();

      // если полезное пространство на листе слишком маленькое - невозможно ничего разместить
      if (height < minimalHeight) return 0;

      // объект Nk
      Data.NkList list = Global.query.nkList;

      // если список пустой - ничего не выводим
      if (list.getCount() == 0) return 0;

      // количество страниц отчета
      int count = 0;

      // графический контекст
      Graphics2D g2 = null;
      // A null graphics forces calculateCount to true above. So every drawing branch, which is
      // guarded by currentPage == page && !calculateCount, sees a non-null g2.
      if (graphics != null) g2 = (Graphics2D)graphics;

      // текущая позиция строки вывода
      double y;

      // контекст отрисовки фонта
      FontRenderContext context = null;
      if (g2 != null) context = g2.getFontRenderContext();

      // шрифт заголовка
      Font titleFont = new Font("Serif", Font.BOLD, TITLE_FONT_SIZE);
      // шрифт текста
      Font textFont = new Font("Serif", Font.PLAIN, TABLE_FONT_SIZE);

      // ширина текстового символа
      double textCharWidth = 0;
      // When counting, textCharWidth stays 0 and all cells are zero wide, which is harmless
      // because width never affects page breaks. The width is measured on the bold title font
      // although cell text uses textFont. Each column is k[j] of these widths: with an 8-point
      // "X", a k of 10 gives an 80-point column.
      if (g2 != null) textCharWidth = titleFont.getStringBounds("X", context).getWidth();

      // коэффициенты - кол-во символов
      double k[] = new double [] { 5, 5, 5, 10, 8, 6, 7 };
      // идентификаторы надписей заголовка таблицы
      int textId_kN[] = new int [] { 1179, 1180, 1181, 1276, 1278, 1190, 1208 };
      // идентификаторы надписей заголовка таблицы
      int textId_kgf[] = new int [] { 1179, 1180, 1181, 1276, 1278, 1206, 1208 };

      // идентификаторы надписей заголовка таблицы (по текущей системе единиц)
      int textId[] = textId_kN;
      // For this report, index 1 selects the kgf captions and any other value selects the kN
      // list.
      if (Global.nkUnitsIndex == 1) textId = textId_kgf;

      // временная переменная - текст
      String text;

      // горизонтальные отступы ячеек
      double tableXOffset = 0;
      double stepsXOffset = 70;

      // флаг - вывод заголовка таблицы (при смене страниц)
      boolean printTitle = true;

      // текущая страница печати
      int currentPage = 0;

      // текущая позиция строки вывода
      y = pageFormat.getImageableY() + HEADER_HEIGHT + SEPARATOR_HEIGHT;

      // цикл по записям таблицы
      for (int i = 0; i < list.getCount(); i++)
      {
        // текущая запись
        Data.NkItem item = (Data.NkItem)list.getItem(i);

        // первая страница - печатаем реквизиты
        if (i == 0 && page == 0 && currentPage == page &&! calculateCount)
        {
          // печать верхнего и нижнего колонтитулов
          printDecoration(graphics, pageFormat, page);
        }

        // печать заголовка таблицы
        if (printTitle)
        {
          // шапка таблицы - ячейки
          if (currentPage == page &&! calculateCount)
          {
            // The header row is drawn only on the page being printed, but y still advances on
            // every page so pagination stays the same in both passes.
            double x = pageFormat.getImageableX() + tableXOffset;
            double tableTitleHeight = TABLE_HEADER_HEIGHT;
            // цикл по заголовкам таблицы
            for (int j = 0; j < textId.length; j ++)
            {
              // ширина текущей ячейки
              double tableTitleWidth = textCharWidth * k[j];
              // рамка ячейки
              printCell(g2, x, y, tableTitleWidth, tableTitleHeight, (float)1.0, Color.BLACK);
              // текст заголовка ячейки
              printAlignedText(g2, x, y - 1, tableTitleWidth, tableTitleHeight, Global.getResourceText(textId[j]), textFont, 0, Color.BLACK);
              // позиция следующей ячейки
              x += tableTitleWidth;
            }
          }
          // The header is printed once per page: it is set again by every page break.
          printTitle = false;
          y += TABLE_HEADER_HEIGHT;
        }

        // текущая строка таблицы - ячейки
        if (currentPage == page &&! calculateCount)
        {
          double x = pageFormat.getImageableX() + tableXOffset;
          double tableTitleHeight = TABLE_HEADER_HEIGHT;
          // цикл по ячейкам таблицы
          for (int j = 0; j < textId.length; j ++)
          {
            // ширина текущей ячейки
            double tableTitleWidth = textCharWidth * k[j];
            // рамка ячейки
            printCell(g2, x, y, tableTitleWidth, tableTitleHeight, (float)1.0, Color.BLACK);

            // текст ячейки
            text = "";
            // Alignment: 0 centres, a positive value aligns right, a negative value aligns left;
            // see printAlignedText.
            int alignment = 0;
            switch (j)
            {
              // дата замера
              case 0:
                text = Global.dateToStr(item.date);
                break;

              // время замера
              case 1:
                text = Global.timeToStr(item.date);
                break;

              // номер
              case 2:
                text = Integer.toString(item.number);
                alignment = 1;
                break;

              // крепление
              case 3:
                text = Global.nkFastenerToStr(item);
                alignment = -1;
                break;

              // диаметр анкера
              case 4:
                text = Global.nkGeometryToStr(item.anchorD);
                alignment = 1;
                break;

              // измеренное усилие
              case 5:
                text = Global.fToStr(item.measureF, Global.nkUnitsIndex);
                alignment = 1;
                break;

              // модуль деформации
              case 6:
                // epsilon is nullable; null leaves the cell empty.
                if (item.epsilon != null) text = Global.epsilonToStr(item.epsilon);
                alignment = 1;
                break;
            }
            // текст в ячейке
            printAlignedText(g2, x + 2, y - 1, tableTitleWidth - 4, tableTitleHeight, text, textFont, alignment, Color.BLACK);
            // позиция следующей ячейки
            x += tableTitleWidth;
          }
        }
        // отступ под строку таблицы
        y += TABLE_ROW_HEIGHT;

        // одиночный замер
        if (item.steps == null)
        {
          // проверка - надо ли переходить на новую страницу ?
          // закончить страницу, если следующая строка таблицы не помещается над нижним колонтитулом
          if (i + 1 < list.getCount() && y + TABLE_ROW_HEIGHT >= pageFormat.getImageableY() + pageFormat.getImageableHeight() - FOOTER_HEIGHT - SEPARATOR_HEIGHT)
          {
            // перейти на новую страницу
            y = pageFormat.getImageableY() + HEADER_HEIGHT + SEPARATOR_HEIGHT;

            // перейти на вывод следующей страницы
            currentPage ++;
            // новый колонтитул при печати
            if (currentPage == page &&! calculateCount) printDecoration(graphics, pageFormat, page);

            // печатать заглавие таблицы
            printTitle = true;
          }
        }
        // шаговые замеры
        else
        {
          // проверка - надо ли переходить на новую страницу ?
          // под строку шагов нагружения требуется три высоты строки таблицы
          if (y + TABLE_ROW_HEIGHT * 3 >= pageFormat.getImageableY() + pageFormat.getImageableHeight() - FOOTER_HEIGHT - SEPARATOR_HEIGHT)
          {
            // перейти на новую страницу
            y = pageFormat.getImageableY() + HEADER_HEIGHT + SEPARATOR_HEIGHT;

            // перейти на вывод следующей страницы
            currentPage ++;
            // новый колонтитул при печати
            if (currentPage == page &&! calculateCount) printDecoration(graphics, pageFormat, page);

            // печатать заглавие таблицы
            printTitle = true;
          }

          // The step block starts stepsXOffset (70 points) right of the table's left edge. Its first
          // cell holds the force caption chosen by the current unit system, then one cell per
          // step.
          if (currentPage == page &&! calculateCount)
          {
            double x = pageFormat.getImageableX() + stepsXOffset;
            double tableTitleHeight = TABLE_HEADER_HEIGHT;
            // The caption cell and the step cells are all five "X" widths wide, one row high.
            double tableTitleWidth = textCharWidth * 5;
            // рамка ячейки
            printCell(g2, x, y, tableTitleWidth, tableTitleHeight, (float)1.0, Color.BLACK);
            // текст заголовка ячейки
            text = Global.getResourceText(1190);
            if (Global.nkUnitsIndex == 1) text = Global.getResourceText(1257);
            // текст в ячейке
            printAlignedText(g2, x + 2, y - 1, tableTitleWidth - 4, tableTitleHeight, text, textFont, 0, Color.BLACK);
            // x moves past the caption cell so the steps follow it in one row.
            x += tableTitleWidth;

            // шаги нагружения
            // цикл по шагам нагружения
            for (int j = 0; j < item.steps.length; j ++)
            {
              // рамка ячейки
              printCell(g2, x, y, tableTitleWidth, tableTitleHeight, (float)1.0, Color.BLACK);
              // текст в ячейке
              printAlignedText(g2, x + 2, y - 1, tableTitleWidth - 4, tableTitleHeight,
              Global.fToStr(new Float(item.steps[j].measureF), Global.nkUnitsIndex),
              textFont, 0, Color.BLACK);

              // если шаг отбракован - зачеркнуть ячейку
              if (! item.steps[j].good)
              {
                // старый цвет
                Color oldColor = g2.getColor();
                // A rejected step is struck through with a diagonal from the top-left to the
                // bottom-right of its cell. The previous colour is restored so later text keeps
                // its paint.
                g2.setColor(Color.BLACK);
                // зачеркнуть ячейку
                g2.drawLine((int)x + 1, (int)(y + 1), (int)(x + tableTitleWidth), (int)(y + tableTitleHeight));
                // восстановить цвет
                g2.setColor(oldColor);
              }
              x += tableTitleWidth;
            }
          }
          // Integer arithmetic: 16*3/2 = 24, so the cursor moves one and a half rows, although the
          // check above reserves three rows (48 points).
          y += TABLE_ROW_HEIGHT * 3 / 2;

          // проверка - надо ли переходить на новую страницу ?
          // под заголовок и строку данных требуется две высоты строки таблицы
          if (i + 1 < list.getCount() && y + TABLE_HEADER_HEIGHT + TABLE_ROW_HEIGHT >= pageFormat.getImageableY() + pageFormat.getImageableHeight() - FOOTER_HEIGHT - SEPARATOR_HEIGHT)
          {
            // перейти на новую страницу
            y = pageFormat.getImageableY() + HEADER_HEIGHT + SEPARATOR_HEIGHT;

            // перейти на вывод следующей страницы
            currentPage ++;
            // новый колонтитул при печати
            if (currentPage == page &&! calculateCount) printDecoration(graphics, pageFormat, page);

            // печатать заглавие таблицы
            printTitle = true;
          }
        }
      }

      // количество страниц отчета
      count = currentPage + 1;
      // The page count is the index of the last page reached plus one. No break is taken after
      // the last record, so no empty page is counted.
      return count;
    }

    // нарисовать колонтитул
    private void printDecoration(Graphics graphics, PageFormat pageFormat, int page)
    {
      // границы печати и размеры
      int left = (int)pageFormat.getImageableX();
      // The imageable bounds are truncated to int for the header and footer, so fractional margins
      // are drawn up to one point early.
      int top = (int)pageFormat.getImageableY();
      int width = (int)pageFormat.getImageableWidth();
      int height = (int)pageFormat.getImageableHeight();

      // верхний колонтитул
      printHeader(graphics, left, top, width, HEADER_HEIGHT,
      Global.getResourceText(1275));
      // нижний колонтитул
      printFooter(graphics, left, top + height - FOOTER_HEIGHT, width, FOOTER_HEIGHT,
      page + 1);
    }
  }

  // класс печати отчета "Данные конструкции ДС"
  private class OsReport extends Report
  {
    /**
     * 117 is 32 (two rows) more than the 85 of header, separators, table header, one row and
     * footer.
     */
    private int minimalHeight;

    // конструктор
    private OsReport()
    {
      super();

      // минимальная высота области печати для размещения внутри одного шаблона
      minimalHeight = 117;
    }

    // шаблон печати страниц
    // печать - рисуем на контекст графики, если graphics не нулевой
    // иначе только определение количества страниц
    protected int print(Graphics graphics, PageFormat pageFormat, int page, boolean calculateCount)
    {
      // если контекст графики не указан - подсчет страниц
      if (graphics == null) calculateCount = true;

      // высота области печати
      double height = pageFormat.getImageableHeight();

      // если полезное пространство на листе слишком маленькое - невозможно ничего разместить
      if (height < minimalHeight) return 0;

      // объект Os
      Data.OsList list = Global.query.osList;

      // если список пустой - ничего не выводим
      if (list.getCount() == 0) return 0;

      // количество страниц отчета
      int count = 0;

      // графический контекст
      Graphics2D g2 = null;
      if (graphics != null) g2 = (Graphics2D)graphics;

      // текущая позиция строки вывода
      double y;

      // контекст отрисовки фонта
      FontRenderContext context = null;
      if (g2 != null) context = g2.getFontRenderContext();

      // шрифт заголовка
      Font titleFont = new Font("Serif", Font.BOLD, TITLE_FONT_SIZE);
      // шрифт текста
      Font textFont = new Font("Serif", Font.PLAIN, TABLE_FONT_SIZE);

      // ширина текстового символа
      double textCharWidth = 0;
      if (g2 != null) textCharWidth = titleFont.getStringBounds("X", context).getWidth();

      // коэффициенты - кол-во символов
      double k[] = new double [] { 5, 5, 5, 10, 6, 6, 6, 7, 8, 5, 11.5, 8, 10 };
      // идентификаторы надписей заголовка таблицы
      int textId_kN[] = new int [] { 1179, 1180, 1181, 1209, 1190, 1191, 1281, 1208, 1268, 1210, 1211, 1212, 1195 };
      // идентификаторы надписей заголовка таблицы
      int textId_kgf[] = new int [] { 1179, 1180, 1181, 1209, 1257, 1258, 1281, 1208, 1268, 1210, 1211, 1212, 1195 };

      // идентификаторы надписей заголовка таблицы (по текущей системе единиц)
      int textId[];
      // Here only index 0 selects the kN captions; any other value selects the kgf list. In this
      // report, k, textId_kN and textId_kgf must keep the same length, because j walks all
      // three and the switch cases follow the same order.
      textId = (Global.osUnitsIndex == 0) ? textId_kN : textId_kgf;

      // временная переменная - текст
      String text;

      // горизонтальные отступы ячеек
      double tableXOffset = 0;
      double stepsXOffset = 70;

      // флаг - вывод заголовка таблицы (при смене страниц)
      boolean printTitle = true;

      // текущая страница печати
      int currentPage = 0;

      // текущая позиция строки вывода
      y = pageFormat.getImageableY() + HEADER_HEIGHT + SEPARATOR_HEIGHT;

      // цикл по записям таблицы
      for (int i = 0; i < list.getCount(); i++)
      {
        // текущая запись
        Data.OsItem item = (Data.OsItem)list.getItem(i);

        // первая страница - печатаем реквизиты
        if (i == 0 && page == 0 && currentPage == page &&! calculateCount)
        {
          // печать верхнего и нижнего колонтитулов
          printDecoration(graphics, pageFormat, page);
        }

        // печать заголовка таблицы
        if (printTitle)
        {
          // шапка таблицы - ячейки
          if (currentPage == page &&! calculateCount)
          {
            double x = pageFormat.getImageableX() + tableXOffset;
            double tableTitleHeight = TABLE_HEADER_HEIGHT;
            // цикл по заголовкам таблицы
            for (int j = 0; j < textId. length; j ++)
            {
              // ширина текущей ячейки
              double tableTitleWidth = textCharWidth * k[j];
              // рамка ячейки
              printCell(g2, x, y, tableTitleWidth, tableTitleHeight, (float)1.0, Color.BLACK);
              // текст заголовка ячейки
              printAlignedText(g2, x, y - 1, tableTitleWidth, tableTitleHeight, Global.getResourceText(textId[j]), textFont, 0, Color.BLACK);
              // позиция следующей ячейки
              x += tableTitleWidth;
            }
          }
          printTitle = false;
          y += TABLE_HEADER_HEIGHT;
        }

        // текущая строка таблицы - ячейки
        if (currentPage == page &&! calculateCount)
        {
          double x = pageFormat.getImageableX() + tableXOffset;
          double tableTitleHeight = TABLE_HEADER_HEIGHT;
          // цикл по ячейкам таблицы
          for (int j = 0; j < textId.length; j ++)
          {

            // ширина текущей ячейки
            double tableTitleWidth = textCharWidth * k[j];
            // рамка ячейки
            printCell(g2, x, y, tableTitleWidth, tableTitleHeight, (float)1.0, Color.BLACK);

            // текст ячейки
            text = "";
            int alignment = 0;
            switch (j)
            {
              // дата замера
              case 0:
                text = Global.dateToStr(item.date);
                break;

              // время замера
              case 1:
                text = Global.timeToStr(item.date);
                break;

              // номер
              case 2:
                text = Integer.toString(item.number);
                alignment = 1;
                break;

              // материал
              case 3:
                text = Global.osMaterialToStr(item);
                alignment = -1;
                break;

              // измеренное усилие
              case 4:
                // Force and settlement are left blank for step records because the step block
                // below shows a value per step.
                if (item.steps == null) text = Global.fToStr(item.measureF, Global.osUnitsIndex);
                alignment = 1;
                break;

              // измеренная величина
              case 5:
                text = Global.osRtoStr(item.measureR);
                alignment = 1;
                break;

              // класс по измеренной величине
              case 6:
                text = Global.rToConcreteClass(item.measureR);
                alignment = 1;
                break;

              // модуль деформации
              case 7:
                if (item.epsilon != null) text = Global.epsilonToStr(item.epsilon);
                alignment = 1;
                break;

              // измеренная относительная просадка
              case 8:
                if (item.steps == null) text = Global.osSlipToStr(item.measureSlip);
                alignment = 1;
                break;

              // параметры анкера
              case 9:
                text = Global.osAnchorToStr(item.anchorH, item.anchorD);
                break;

              // твердение
              case 10:
                text = Global.osHardeningToStr(item.hardening);
                alignment = 0;
                break;

              // размерность щебня
              case 11:
                text = crushedStoneSizeToStr(item.crushedStoneSize);
                break;

              // ожидаемое значение
              case 12:
                text = expectedRtoStr(item.expectedR);
                break;

            }
            // текст в ячейке
            printAlignedText(g2, x + 2, y - 1, tableTitleWidth - 4, tableTitleHeight, text, textFont, alignment, Color.BLACK);
            // позиция следующей ячейки
            x += tableTitleWidth;
          }
        }
        // отступ под строку таблицы
        y += TABLE_ROW_HEIGHT;

        // одиночный замер
        if (item.steps == null)
        {
          // проверка - надо ли переходить на новую страницу ?
          // закончить страницу, если следующая строка таблицы не помещается над нижним колонтитулом
          if (i + 1 < list.getCount() && y + TABLE_ROW_HEIGHT >= pageFormat.getImageableY() + pageFormat.getImageableHeight() - FOOTER_HEIGHT - SEPARATOR_HEIGHT)
          {
            // перейти на новую страницу
            y = pageFormat.getImageableY() + HEADER_HEIGHT + SEPARATOR_HEIGHT;

            // перейти на вывод следующей страницы
            currentPage++;
            // новый колонтитул при печати
            if (currentPage == page &&! calculateCount) printDecoration(graphics, pageFormat, page);

            // печатать заглавие таблицы
            printTitle = true;
          }
        }
        // шаговые замеры
        else
        {
          // проверка - надо ли переходить на новую страницу ?
          // под шаги нагружения требуется четыре высоты строки таблицы
          if (y + TABLE_ROW_HEIGHT * 4 >= pageFormat.getImageableY() + pageFormat.getImageableHeight() - FOOTER_HEIGHT - SEPARATOR_HEIGHT)
          {
            // перейти на новую страницу
            y = pageFormat.getImageableY() + HEADER_HEIGHT + SEPARATOR_HEIGHT;

            // перейти на вывод следующей страницы
            currentPage ++;
            // новый колонтитул при печати
            if (currentPage == page &&! calculateCount) printDecoration(graphics, pageFormat, page);

            // печатать заглавие таблицы
            printTitle = true;
          }

          if (currentPage == page &&! calculateCount)
          {
            double x = pageFormat.getImageableX() + stepsXOffset;
            double tableTitleHeight = TABLE_HEADER_HEIGHT;
            // The caption column is 8 "X" widths wide and the step columns 6; each column has four
            // stacked cells, one per row.
            double tableTitleWidth = textCharWidth * 8;
            // рамки ячеек
            for (int j = 0; j < 4; j ++)
            {
              printCell(g2, x, y + j * TABLE_ROW_HEIGHT, tableTitleWidth, tableTitleHeight, (float)1.0, Color.BLACK);
            }

            // текст заголовков
            // нагрузка
            text = Global.getResourceText(1190);
            if (Global.osUnitsIndex == 1) text = Global.getResourceText(1257);
            // текст в ячейке
            printAlignedText(g2, x + 2, y - 1, tableTitleWidth - 4, tableTitleHeight, text, textFont, 0, Color.BLACK);

            // вторая строка
            text = Global.getResourceText(1191);
            if (Global.osUnitsIndex == 1) text = Global.getResourceText(1258);
            // текст в ячейке
            printAlignedText(g2, x + 2, y - 1 + TABLE_ROW_HEIGHT, tableTitleWidth - 4, tableTitleHeight, text, textFont, 0, Color.BLACK);

            // третья строка
            text = Global.getResourceText(1281);
            // текст в ячейке
            printAlignedText(g2, x + 2, y - 1 + TABLE_ROW_HEIGHT * 2, tableTitleWidth - 4, tableTitleHeight, text, textFont, 0, Color.BLACK);

            // относительная просадка
            text = Global.getResourceText(1268);
            // текст в ячейке
            printAlignedText(g2, x + 2, y - 1 + TABLE_ROW_HEIGHT * 3, tableTitleWidth - 4, tableTitleHeight, text, textFont, 0, Color.BLACK);

            x += tableTitleWidth;

            // шаги нагружения
            double stepCellWidth = textCharWidth * 6;
            // цикл по шагам нагружения
            for (int j = 0; j < item.steps.length; j ++)
            {
              // рамки ячейки
              for (int l = 0; l < 4; l ++)
              {
                printCell(g2, x, y + l * TABLE_ROW_HEIGHT, stepCellWidth, tableTitleHeight, (float)1.0, Color.BLACK);
              }

              // текст в ячейках
              printAlignedText(g2, x + 2, y - 1, stepCellWidth - 4, tableTitleHeight,
              Global.fToStr(new Float(item.steps[j].measureF), Global.osUnitsIndex),
              textFont, 0, Color.BLACK);

              printAlignedText(g2, x + 2, y - 1 + TABLE_ROW_HEIGHT, stepCellWidth - 4, tableTitleHeight,
              Global.rToStr(item.steps[j].measureR, Global.osUnitsIndex),
              textFont, 0, Color.BLACK);

              printAlignedText(g2, x + 2, y - 1 + TABLE_ROW_HEIGHT * 2, stepCellWidth - 4, tableTitleHeight,
              Global.rToConcreteClass(item.steps[j].measureR),
              textFont, 0, Color.BLACK);

              printAlignedText(g2, x + 2, y - 1 + TABLE_ROW_HEIGHT * 3, stepCellWidth - 4, tableTitleHeight,
              Global.osSlipToStr(item.steps[j].measureSlip),
              textFont, 0, Color.BLACK);

              // если шаг отбракован - зачеркнуть ячейки
              if (! item.steps[j].good)
              {
                // старый цвет
                Color oldColor = g2.getColor();
                g2.setColor(Color.BLACK);
                // зачеркнуть ячейку
                g2.drawLine((int)x + 1, (int)(y + 1), (int)(x + stepCellWidth), (int)(y + tableTitleHeight));
                // Each of the four stacked cells of a rejected step gets its own diagonal, one row
                // height lower each time.
                g2.drawLine((int)x + 1, (int)(y + 1 + TABLE_ROW_HEIGHT), (int)(x + stepCellWidth), (int)(y + tableTitleHeight * 2));
                g2.drawLine((int)x + 1, (int)(y + 1 + TABLE_ROW_HEIGHT * 2), (int)(x + stepCellWidth), (int)(y + tableTitleHeight * 3));
                g2.drawLine((int)x + 1, (int)(y + 1 + TABLE_ROW_HEIGHT * 3), (int)(x + stepCellWidth), (int)(y + tableTitleHeight * 4));
                // восстановить цвет
                g2.setColor(oldColor);
              }

              x += stepCellWidth;
            }
          }

          // The four step rows take exactly the four row heights reserved by the check above.
          // Because that check uses >=, the block must end strictly above the footer band.
          y += TABLE_ROW_HEIGHT * 4;

          // проверка - надо ли переходить на новую страницу ?
          // под заголовок и строку данных требуется две высоты строки таблицы
          if (i + 1 < list.getCount() && y + TABLE_HEADER_HEIGHT + TABLE_ROW_HEIGHT >= pageFormat.getImageableY() + pageFormat.getImageableHeight() - FOOTER_HEIGHT - SEPARATOR_HEIGHT)
          {
            // перейти на новую страницу
            y = pageFormat.getImageableY() + HEADER_HEIGHT + SEPARATOR_HEIGHT;

            // перейти на вывод следующей страницы
            currentPage ++;
            // новый колонтитул при печати
            if (currentPage == page &&! calculateCount) printDecoration(graphics, pageFormat, page);

            // печатать заглавие таблицы
            printTitle = true;
          }
        }
      }

      // количество страниц отчета
      count = currentPage + 1;
      return count;
    }

    // нарисовать колонтитул
    private void printDecoration(Graphics graphics, PageFormat pageFormat, int page)
    {
      // границы печати и размеры
      int left = (int)pageFormat.getImageableX();
      int top = (int)pageFormat.getImageableY();
      int width = (int)pageFormat.getImageableWidth();
      int height = (int)pageFormat.getImageableHeight();

      // верхний колонтитул
      printHeader(graphics, left, top, width, HEADER_HEIGHT,
                  Global.getResourceText(2924));
      // нижний колонтитул
      printFooter(graphics, left, top + height - FOOTER_HEIGHT, width, FOOTER_HEIGHT,
                  page + 1);
    }

    // ожидаемое значение в виде текста для печати
    private String expectedRtoStr(int expectedR)
    {
      // матрица возможных значений
      int messageId[] = new int [] { 1267, 1234 };

      // проверка
      if (0 <= expectedR && expectedR < messageId.length) return Global.getResourceText(messageId[expectedR]);

      // нет значения
      return "";
    }

    // преобразование размерности щебня в строку для печати
    private String crushedStoneSizeToStr(int crushedStoneSize)
    {
      // матрица возможных значений размерности щебня
      int messageId[] = new int [] { 1266, 1265 };

      // проверка
      if (0 <= crushedStoneSize && crushedStoneSize < messageId.length) return Global.getResourceText(messageId[crushedStoneSize]);

      // нет значения
      return "";
    }
  }

  // класс печати отчета "Данные конструкции ДГП"
  private class AgReport extends Report
  {
    /**
     * 85 equals 30+4+16+16+15+4: the header, the separator, the table header, one row, the footer
     * and its separator.
     */
    private int minimalHeight;

    // конструктор
    private AgReport()
    {
      super();

      // минимальная высота области печати для размещения внутри одного шаблона
      minimalHeight = 85;
    }

    // шаблон печати страниц
    // печать - рисуем на контекст графики, если graphics не нулевой
    // иначе только определение количества страниц
    protected int print(Graphics graphics, PageFormat pageFormat, int page, boolean calculateCount)
    {
      // если контекст графики не указан - подсчет страниц
      if (graphics == null) calculateCount = true;

      // размеры области печати
      double width = pageFormat.getImageableWidth();
      double height = pageFormat.getImageableHeight();

      // если полезное пространство на листе слишком маленькое - невозможно ничего разместить
      if (height < minimalHeight) return 0;

      // объект Ag
      Data.AgList list = Global.query.agList;

      // если список пустой - ничего не выводим
      if (list.getCount() == 0) return 0;

      // количество страниц отчета
      int count = 0;

      // графический контекст
      Graphics2D g2 = null;
      if (graphics != null) g2 = (Graphics2D)graphics;

      // текущая позиция строки вывода
      double y;

      // контекст отрисовки фонта
      FontRenderContext context = null;
      if (g2 != null) context = g2.getFontRenderContext();

      // шрифт заголовка
      Font titleFont = new Font("Serif", Font.BOLD, TITLE_FONT_SIZE);
      // шрифт текста
      Font textFont = new Font("Serif", Font.PLAIN, TABLE_FONT_SIZE);

      // ширина текстового символа
      double textCharWidth = 0;
      if (g2 != null) textCharWidth = titleFont.getStringBounds("X", context).getWidth();

      // коэффициенты - кол-во символов
      double k[] = new double [] { 5, 5, 5, 16, 7, 7, 7, 11 };
      // идентификаторы надписей заголовка таблицы
      int textId_kN[] = new int [] { 1179, 1180, 1181, 1188, 1190, 1191, 1208, 1189 };
      // идентификаторы надписей заголовка таблицы
      int textId_kgf[] = new int [] { 1179, 1180, 1181, 1188, 1257, 1258, 1208, 1189 };

      // идентификаторы надписей заголовка таблицы (по текущей системе единиц)
      int textId[] = textId_kN;
      // Index 1 selects the kgf captions, any other value the kN list. k and both caption lists
      // must stay the same length, in the column order of the switch below.
      if (Global.agUnitsIndex == 1) textId = textId_kgf;

      // временная переменная - текст
      String text;

      // горизонтальные отступы ячеек
      double tableXOffset = 0;
      double stepsXOffset = 70;

      // флаг - вывод заголовка таблицы (при смене страниц)
      boolean printTitle = true;

      // текущая страница печати
      int currentPage = 0;

      // текущая позиция строки вывода
      y = pageFormat.getImageableY() + HEADER_HEIGHT + SEPARATOR_HEIGHT;

      // цикл по записям таблицы
      for (int i = 0; i < list.getCount(); i++)
      {
        // текущая запись
        Data.AgItem item = (Data.AgItem)list.getItem(i);

        // первая страница - печатаем реквизиты
        if (i == 0 && page == 0 && currentPage == page &&! calculateCount)
        {
          // печать верхнего и нижнего колонтитулов
          printDecoration(graphics, pageFormat, page);
        }

        // печать заголовка таблицы
        if (printTitle)
        {
          // шапка таблицы - ячейки
          if (currentPage == page &&! calculateCount)
          {
            double x = pageFormat.getImageableX() + tableXOffset;
            double tableTitleHeight = TABLE_HEADER_HEIGHT;
            // цикл по заголовкам таблицы
            for (int j = 0; j < textId.length; j ++)
            {
              // ширина текущей ячейки
              double tableTitleWidth = textCharWidth * k[j];
              // рамка ячейки
              printCell(g2, x, y, tableTitleWidth, tableTitleHeight, (float)1.0, Color.BLACK);
              // текст заголовка ячейки
              printAlignedText(g2, x, y - 1, tableTitleWidth, tableTitleHeight, Global.getResourceText(textId[j]), textFont, 0, Color.BLACK);
              // позиция следующей ячейки
              x += tableTitleWidth;
            }
          }
          printTitle = false;
          y += TABLE_HEADER_HEIGHT;
        }

        // текущая строка таблицы - ячейки
        if (currentPage == page &&! calculateCount)
        {
          double x = pageFormat.getImageableX() + tableXOffset;
          double tableTitleHeight = TABLE_HEADER_HEIGHT;
          // цикл по ячейкам таблицы
          for (int j = 0; j < textId. length; j ++)
          {
            // ширина текущей ячейки
            double tableTitleWidth = textCharWidth * k[j];
            // рамка ячейки
            printCell(g2, x, y, tableTitleWidth, tableTitleHeight, (float)1.0, Color.BLACK);

            // текст ячейки
            text = "";
            int alignment = 0;
            switch (j)
            {
              // дата замера
              case 0:
                text = Global.dateToStr(item.date);
                break;

              // время замера
              case 1:
                text = Global.timeToStr(item.date);
                break;

              // номер
              case 2:
                text = Integer.toString(item.number);
                alignment = 1;
                break;

              // объект
              case 3:
                text = Global.agObjToStr(item);
                alignment = -1;
                break;

              // сила
              case 4:
                // Step records leave this cell empty; their forces appear in the step block.
                if (item.steps == null)
                {
                  text = Global.fToStr(item.measureF, Global.agUnitsIndex);
                }
                alignment = 1;
                break;

              // измеренная величина
              case 5:
                // measureR may be null, and then the cell stays empty.
                if (item.measureR != null)
                {
                  text = Global.rToStr(item.measureR.floatValue(), Global.agUnitsIndex);
                }
                alignment = 1;
                break;

              // модуль деформации
              case 6:
                if (item.epsilon != null) text = Global.epsilonToStr(item.epsilon);
                alignment = 1;
                break;

              // геометрия, собранная из отдельных полей записи
              case 7:
                // The geometry fields of the record are copied into an AgGeometry so the shared
                // formatter can be used.
                AgGeometry geometry = new AgGeometry();
                geometry.shape = item.geometry;
                geometry.rectangleW = item.geometryRectangleW;
                geometry.rectangleH = item.geometryRectangleH;
                geometry.circleD = item.geometryCircleD;
                text = Global.agGeometryToStr(geometry);
                break;
            }
            // текст в ячейке
            printAlignedText(g2, x + 2, y - 1, tableTitleWidth - 4, tableTitleHeight, text, textFont, alignment, Color.BLACK);
            // позиция следующей ячейки
            x += tableTitleWidth;
          }
        }
        // отступ под строку таблицы
        y += TABLE_ROW_HEIGHT;

        // одиночный замер
        if (item.steps == null)
        {
          // проверка - надо ли переходить на новую страницу ?
          // закончить страницу, если следующая строка таблицы не помещается над нижним колонтитулом
          if (i + 1 < list.getCount() && y + TABLE_ROW_HEIGHT >= pageFormat.getImageableY() + pageFormat.getImageableHeight() - FOOTER_HEIGHT - SEPARATOR_HEIGHT)
          {
            // перейти на новую страницу
            y = pageFormat.getImageableY() + HEADER_HEIGHT + SEPARATOR_HEIGHT;

            // перейти на вывод следующей страницы
            currentPage ++;
            // новый колонтитул при печати
            if (currentPage == page &&! calculateCount) printDecoration(graphics, pageFormat, page);

            // печатать заглавие таблицы
            printTitle = true;
          }
        }
        // шаговые замеры
        else
        {
          // проверка - надо ли переходить на новую страницу ?
          // под шаги нагружения требуется две высоты строки таблицы
          if (y + TABLE_ROW_HEIGHT * 2 >= pageFormat.getImageableY() + pageFormat.getImageableHeight() - FOOTER_HEIGHT - SEPARATOR_HEIGHT)
          {
            // перейти на новую страницу
            y = pageFormat.getImageableY() + HEADER_HEIGHT + SEPARATOR_HEIGHT;

            // перейти на вывод следующей страницы
            currentPage ++;
            // новый колонтитул при печати
            if (currentPage == page &&! calculateCount) printDecoration(graphics, pageFormat, page);

            // печатать заглавие таблицы
            printTitle = true;
          }

          if (currentPage == page &&! calculateCount)
          {
            double x = pageFormat.getImageableX() + stepsXOffset;
            double tableTitleHeight = TABLE_HEADER_HEIGHT;
            // The caption column is 8 "X" widths wide and the step columns 6, each two rows high.
            double tableTitleWidth = textCharWidth * 8;
            // рамки ячеек
            for (int j = 0; j < 2; j ++)
            {
              printCell(g2, x, y + j * TABLE_ROW_HEIGHT, tableTitleWidth, tableTitleHeight, (float)1.0, Color.BLACK);
            }

            // текст заголовков
            // нагрузка
            text = Global.getResourceText(1190);
            if (Global.agUnitsIndex == 1) text = Global.getResourceText(1257);
            // текст в ячейке
            printAlignedText(g2, x + 2, y - 1, tableTitleWidth - 4, tableTitleHeight, text, textFont, 0, Color.BLACK);

            // вторая строка
            text = Global.getResourceText(1191);
            if (Global.agUnitsIndex == 1) text = Global.getResourceText(1258);
            // текст в ячейке
            printAlignedText(g2, x + 2, y - 1 + TABLE_ROW_HEIGHT, tableTitleWidth - 4, tableTitleHeight, text, textFont, 0, Color.BLACK);

            x += tableTitleWidth;

            // шаги нагружения
            double stepCellWidth = textCharWidth * 6;
            // цикл по шагам нагружения
            for (int j = 0; j < item.steps.length; j ++)
            {
              // рамки ячейки
              for (int l = 0; l < 2; l ++)
              {
                printCell(g2, x, y + l * TABLE_ROW_HEIGHT, stepCellWidth, tableTitleHeight, (float)1.0, Color.BLACK);
              }

              // текст в ячейках
              printAlignedText(g2, x + 2, y - 1, stepCellWidth - 4, tableTitleHeight,
              Global.fToStr(new Float(item.steps[j].measureF), Global.agUnitsIndex),
              textFont, 0, Color.BLACK);

              printAlignedText(g2, x + 2, y - 1 + TABLE_ROW_HEIGHT, stepCellWidth - 4, tableTitleHeight,
              Global.rToStr(item.steps[j].measureR, Global.agUnitsIndex),
              textFont, 0, Color.BLACK);

              // если шаг отбракован - зачеркнуть ячейки
              if (! item.steps[j].good)
              {
                // старый цвет
                Color oldColor = g2.getColor();
                g2.setColor(Color.BLACK);
                // зачеркнуть ячейку
                g2.drawLine((int)x + 1, (int)(y + 1), (int)(x + stepCellWidth), (int)(y + tableTitleHeight));
                g2.drawLine((int)x + 1, (int)(y + 1 + TABLE_ROW_HEIGHT), (int)(x + stepCellWidth), (int)(y + tableTitleHeight * 2));
                // восстановить цвет
                g2.setColor(oldColor);
              }

              x += stepCellWidth;
            }
          }

          // The two step rows take exactly the two row heights reserved by the check above.
          y += TABLE_ROW_HEIGHT * 2;

          // проверка - надо ли переходить на новую страницу ?
          // под заголовок и строку данных требуется две высоты строки таблицы
          if (i + 1 < list.getCount() && y + TABLE_HEADER_HEIGHT + TABLE_ROW_HEIGHT >= pageFormat.getImageableY() + pageFormat.getImageableHeight() - FOOTER_HEIGHT - SEPARATOR_HEIGHT)
          {
            // перейти на новую страницу
            y = pageFormat.getImageableY() + HEADER_HEIGHT + SEPARATOR_HEIGHT;

            // перейти на вывод следующей страницы
            currentPage ++;
            // новый колонтитул при печати
            if (currentPage == page &&! calculateCount) printDecoration(graphics, pageFormat, page);

            // печатать заглавие таблицы
            printTitle = true;
          }
        }
      }

      // количество страниц отчета
      count = currentPage + 1;
      return count;
    }

    // нарисовать колонтитул
    private void printDecoration(Graphics graphics, PageFormat pageFormat, int page)
    {
      // границы печати и размеры
      int left = (int)pageFormat.getImageableX();
      int top = (int)pageFormat.getImageableY();
      int width = (int)pageFormat.getImageableWidth();
      int height = (int)pageFormat.getImageableHeight();

      // верхний колонтитул
      printHeader(graphics, left, top, width, HEADER_HEIGHT,
                  Global.getResourceText(2921));
      // нижний колонтитул
      printFooter(graphics, left, top + height - FOOTER_HEIGHT, width, FOOTER_HEIGHT,
                  page + 1);
    }
  }

  // класс печати отчета "Описание характеристик прибора"
  private class DescriptionReport extends Report
  {
    /**
     * Lines of the description text, read once when the report is created; later changes to the
     * text are not reflected.
     */
    private ArrayList list;

    public DescriptionReport()
    {
      super();

      // создание списка
      list = new ArrayList();

      // текст из описания характеристик
      BufferedReader reader = new BufferedReader(new StringReader(Global.query.description.text));
      // Each line becomes one printed row; line breaks are removed by readLine.
      try
      {

        // записи из буфера вставлять построчно в список
        String s;

        // цикл добавления записей в список
        while ((s = reader.readLine()) != null)
        {
          // добавить строку в список
          add(s);
        }
      }
      // ошибка чтения
      catch (Exception ex)
      {
        // ignored
      }
    }

    // добавить строку текста в список
    private void add(String s)
    {
      // добавить объект
      list.add(s);
    }

    // строка описания характеристик из списка
    private String get(int i)
    {
      return (String)list.get(i);
    }

    // количество записей в списке
    private int getCount()
    {
      return list.size();
    }

    // шаблон печати страниц
    public int print(Graphics g, PageFormat pageFormat, int page)
    {
      // Same contract as Report.print. Each call repeats the full line layout to find the page
      // count.
      if (page >= print(g, pageFormat, page, false))
      {
        return NO_SUCH_PAGE;
      }
      else
      {
        return PAGE_EXISTS;
      }
    }

    // шаблон печати страниц
    // печать - рисуем на контекст графики, если не подсчет страниц
    // иначе только определение количества страниц
    protected int print(Graphics g, PageFormat pageFormat, int page, boolean calculateCount)
    {
      // ширина и высота области печати
      double width = pageFormat.getImageableWidth();
      double height = pageFormat.getImageableHeight();

      // если полезное пространство на листе слишком маленькое - невозможно ничего разместить
      if (height - HEADER_HEIGHT - FOOTER_HEIGHT - 2 * SEPARATOR_HEIGHT - ROW_HEIGHT <= 0)
      {
        // The rest of the method needs room for at least one line between the separators: height -
        // 30 - 15 - 8 - 12 > 0, that is, more than 65 points. Without this return the page loop
        // below would never advance.
        return 0;
      }

      Graphics2D g2 = null;
      // The baseline offset below is 0 when counting; it only shifts drawing.
      if (g != null) g2 = (Graphics2D)g;

      // количество строк текста
      int size = getCount();

      // количество страниц отчета
      int count = 0;

      // текущая позиция строки вывода
      double y;
      // номер первой текущей строки
      int j = 0;

      // текст и шрифты
      Font textFont = new Font("Serif", Font.PLAIN, FONT_SIZE);

      // смещение базовой линии строки
      double baselineOffset = (g2 != null) ? -textFont.getStringBounds("Wg", g2.getFontRenderContext()).getY() : 0;

      // пока все не выведем - продолжаем печатать
      for (int i = 0; j < size; i++)
      {
        // стартовая позиция страницы по высоте
        y = pageFormat.getImageableY() + HEADER_HEIGHT + SEPARATOR_HEIGHT;

        // печать реквизитов
        // текущая страница в режиме печати
        if (i == page && calculateCount == false) printDecoration(g, pageFormat, page);

        // пока есть место для вывода строки
        while (j < size && y + ROW_HEIGHT <= pageFormat.getImageableY() + height - FOOTER_HEIGHT - SEPARATOR_HEIGHT)
        {
          // текущая страница в режиме печати
          if (i == page && calculateCount == false)
          {
            // печать строки описания свойств прибора
            String s = get(j);
            // The drawing branch needs a real graphics context. Unlike the table reports, this
            // print does not switch to counting when g is null.
            g2.setFont(textFont);
            g2.setPaint(Color.BLACK);
            g2.drawString(s, (float)pageFormat.getImageableX(), (float)(y + baselineOffset));
          }

          // увеличиваем текущую позицию
          y += ROW_HEIGHT;
          // переходим к новой строке
          j++;
        }
        // A page counts once its lines are placed. With an imageable height of 648 that is 49
        // lines per page, each line at y from Y+34 in 12-point steps while y stays at or below
        // Y+617.
        count++;
      }
      // счетчик страниц
      return count;
    }

    // нарисовать реквизиты
    private void printDecoration(Graphics g, PageFormat pageFormat, int page)
    {
      // The bounds are truncated to int, as in the other reports.
      int left = (int)pageFormat.getImageableX();
      int top = (int)pageFormat.getImageableY();
      int width = (int)pageFormat.getImageableWidth();
      int height = (int)pageFormat.getImageableHeight();

      // верхний колонтитул
      printHeader(g, left, top, width, HEADER_HEIGHT,
                  Global.getResourceText(2916));
      // нижний колонтитул
      printFooter(g, left, top + height - FOOTER_HEIGHT, width, FOOTER_HEIGHT,
                  page + 1);
    }
  }

  // базовый класс печати отчета
  private class Report implements Printable
  {
    // дата формирования отчета
    private GregorianCalendar date = new GregorianCalendar();


    public Report()
    {
    }

    // дата отчета
    public GregorianCalendar getDate()
    {
      // The date is fixed when the report object is created, so the footer shows that moment and
      // not the time of printing.
      return date;
    }

    // дата отчета
    public String getDateText()
    {
      // дата и время формирования отчета
      DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM);
      return dateFormat.format(date.getTime());
    }

    // производитель
    public String getManufacturer()
    {
      return Global.getResourceText(2913);
    }

    // текст номера страницы
    public String getPageText(int page)
    {
      // The page number shown here is the 1-based value passed in by printFooter's callers.
      return Global.getResourceText(2914) + " " + page;
    }

    // прибор
    public String getDevice()
    {
      return Global.getResourceText(2915);
    }

    // количество страниц в отчете
    public int getPageCount(PageFormat pageFormat)
    {
      // This is the counting pass: null graphics and calculateCount true, so subclasses only
      // paginate. Page breaks depend only on the height constants and the imageable area, never on
      // the graphics context. That is why this count matches the pages drawn later with the same
      // PageFormat.
      return print(null, pageFormat, 0, true);
    }

    // нет шаблона печати страниц
    protected int print(Graphics g, PageFormat pageFormat, int page, boolean calculateCount)
    {
      // The base report has no layout, so its page count is 0.
      return 0;
    }

    // шаблон печати страниц
    public int print(Graphics g, PageFormat pageFormat, int page)
    {
      // Printable contract. Each call lays out the whole report from the first record up to the
      // requested page and draws only that page. It then compares the index with the page count
      // that the same layout pass returns. An index at or past that count gives NO_SUCH_PAGE,
      // which ends the job, so the work per page grows with the number of records.
      if (page >= print(g, pageFormat, page, false))
      {
        return NO_SUCH_PAGE;
      }
      else
      {
        return PAGE_EXISTS;
      }
    }

    // напечатать верхний колонтитул
    protected void printHeader(Graphics g, int left, int top, int width, int height, String text)
    {
      Graphics2D g2 = (Graphics2D)g;

      g2.setPaint(Color.BLACK);
      // сохранить стиль линии
      Stroke oldStroke = g2.getStroke();

      // тонкая полоска
      g2.setStroke(new BasicStroke(1, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL));
      // A 1-point rule at bottom-1 and a 2-point rule at bottom-4 form the double line whose
      // height is SEPARATOR_HEIGHT.
      g2.draw(new Line2D.Double(left, top + height - 1, left + width, top + height - 1));

      // толстая полоска
      g2.setStroke(new BasicStroke(2, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL));
      g2.draw(new Line2D.Double(left, top + height - 4, left + width, top + height - 4));

      // восстановить стиль линии
      g2.setStroke(oldStroke);

      // тексты
      Font font = new Font("Times New Roman", Font.BOLD, HEADER_HEIGHT * 3 / 5);
      // 30*3/5 = 18-point bold.
      g2.setFont(font);
      FontRenderContext context = g2.getFontRenderContext();

      // надпись заголовка (слева)
      int y = top + height - SEPARATOR_HEIGHT - 2 - (int)font.getStringBounds("Wg", context).getHeight() -
              (int)font.getStringBounds("Wg", context).getY();
      // Baseline = bottom - 6 - descent of "Wg", because getY is the negative ascent. The
      // descenders therefore stop just above the 2-point rule, which spans bottom-5 to bottom-3.
      g2.drawString(text, left, y);

      // надпись прибора (справа)
      text = getDevice();
      // The device name is right-aligned by subtracting its measured width from the right edge.
      g2.drawString(text, left + width - (int)font.getStringBounds(text, context).getWidth(), y);
    }

    // напечатать нижний колонтитул
    protected void printFooter(Graphics g, int left, int top, int width, int height, int page)
    {
      Graphics2D g2 = (Graphics2D)g;

      g2.setPaint(Color.BLACK);
      // сохранить стиль линии
      Stroke oldStroke = g2.getStroke();

      // тонкая полоска
      g2.setStroke(new BasicStroke(1, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL));
      // Mirror of the header: the thin rule at top+1 and the thick one at top+4.
      g2.draw(new Line2D.Double(left, top + 1, left + width, top + 1));

      // толстая полоска
      g2.setStroke(new BasicStroke(2, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL));
      g2.draw(new Line2D.Double(left, top + 4, left + width, top + 4));

      // восстановить стиль линии
      g2.setStroke(oldStroke);

      // тексты
      Font font = new Font("Serif", Font.PLAIN, 8);
      g2.setFont(font);
      FontRenderContext context = g2.getFontRenderContext();

      // Baseline = top + 4 + 2 + ascent, so the text starts 6 points below the footer's top edge.
      int y = top + SEPARATOR_HEIGHT + 2 + -(int)font.getStringBounds("Wg", context).getY();
      // дата (слева)
      String text = getDateText();
      g2.drawString(text, left, y);

      // производитель (в центре)
      text = getManufacturer();
      // Centred by half the measured width; integer division can shift it by up to a point.
      g2.drawString(text, left + width / 2 - ((int)font.getStringBounds(text, context).getWidth() / 2), y);

      // номер страницы (справа)
      text = getPageText(page);
      g2.drawString(text, left + width - (int)font.getStringBounds(text, context).getWidth(), y);
    }

    // отрисовка ячейки
    protected void printCell(Graphics2D g2, double x, double y, double width, double height, float lineWidth, Color borderColor)
    {
      // сохранить цвет
      Paint oldPaint = g2.getPaint();
      // сохранить стиль линии
      Stroke oldStroke = g2.getStroke();

      // задать цвет рамки
      g2.setPaint(borderColor);
      // Paint and stroke are saved and restored, so drawing a cell does not change the state used
      // by the following text or lines.
      g2.setStroke(new BasicStroke(lineWidth));

      g2.draw(new Rectangle2D.Double(x, y, width, height));

      // восстановить стиль линии и цвет
      g2.setStroke(oldStroke);
      g2.setPaint(oldPaint);
    }

    // печать текста в ячейке с использованием выравнивания
    // left, top, width, height - ячейка, textFont - шрифт текста, alignment - выравнивание
    protected void printAlignedText(Graphics2D g2, double left, double top, double width, double height, String text, Font textFont, int alignment, Color textColor)
    {
      // сохранить цвет и шрифт
      Font oldFont = g2.getFont();
      // Baseline = cell bottom - descent (r.getHeight() + r.getY()), so descenders touch the
      // bottom. Callers pass top - 1 to lift the text off the frame, and left + 2 with width - 4
      // for side padding.
      Paint oldPaint = g2.getPaint();

      // задать цвет и шрифт
      g2.setFont(textFont);
      g2.setPaint(textColor);

      // границы фонта
      Rectangle2D r = textFont.getStringBounds(text, g2.getFontRenderContext());
      // ширина текста
      double textWidth = r.getWidth();
      // позиция нижней линии строки
      double y = top + height - (r.getHeight() + r.getY());

      // центр
      if (alignment == 0)
      {
        // выравнивание посередине и печать текста
        g2.drawString(text, (float)(left + (width - textWidth) / 2), (float)y);
      }

      // прижать к правому краю
      if (alignment > 0)
      {
        // No clipping: text wider than the cell runs past its left edge.
        g2.drawString(text, (float)(left + width - textWidth), (float)y);
      }

      // прижать к левому краю
      if (alignment < 0)
      {
        g2.drawString(text, (float)left, (float)y);
      }

      // восстановить цвет и шрифт
      g2.setFont(oldFont);
      g2.setPaint(oldPaint);
    }
  }

  // панель предпросмотра
  private class PrintPreview extends JPanel
  {
    /**
     * Shadow offset in pixels at 72 dpi; see drawPageShadow.
     */
    private int shadow = 4;

    // отрисовка страницы
    public void paintComponent(Graphics g)
    {
      super.paintComponent(g);

      // The book does not exist until the window has opened.
      if (book == null) return;

      Graphics2D g2 = (Graphics2D)g;

      // если набор пустой - выход
      if (book.getNumberOfPages() < 1) return;
      // параметры страницы
      PageFormat pageFormat = book.getPageFormat(currentPage);

      // параметры страницы, размеры
      double x = 0;
      double y = 0;
      // Page coordinates are in points; the scale below turns them into pixels.
      double width = pageFormat.getWidth();
      double height = pageFormat.getHeight();

      // промежуток между границами окна и левым верхним углом страницы
      g2.translate(10, 10);

      // разрешающая способность экрана в точках на дюйм - dpi
      int resolution = Toolkit.getDefaultToolkit().getScreenResolution();

      // масштаб страницы на экране;
      // коэффициент преобразования переводит пункты в пиксели
      double k = ((double)resolution / (double)72) * ((double)zoom / (double)100);
      // Translate first, then scale, so the 10-pixel margin stays in screen pixels. k converts
      // points to pixels: at 96 dpi and 100% zoom, k = 96/72 = 1.333.
      g2.scale(k, k);

      // отрисовать границы воображаемой страницы и рабочей области
      // тень - эффект
      drawPageShadow(g2, x, y, width, height);

      // страница
      drawPage(g2, x, y, width, height);

      // границы
      drawPageBorder(g2, x, y, width, height);

      // ограничить область вывода страницы
      g2.clip(new Rectangle2D.Double(pageFormat.getImageableX(),
                                     pageFormat.getImageableY(),
                                     pageFormat.getImageableWidth(),
                                     pageFormat.getImageableHeight()));

      // отпечатать текущую страницу
      Printable printable = book.getPrintable(currentPage);
      try
      {
        // This clip keeps report drawing inside the imageable area. Any exception from the report
        // only leaves the page partly drawn.
        printable.print(g2, pageFormat, currentPage);
      }
      catch(Exception ex)
      {
        // ignored
      }
    }

    // отрисовка тени страницы
    private void drawPageShadow(Graphics2D g2, double x, double y, double width, double height)
    {
      if (width < 1) return;
      if (height < 1) return;

      // прямоугольник тени, смещенный относительно страницы
      Rectangle2D.Double shadowPageRectangle = new Rectangle2D.Double(x + (int)(shadow / ((double)zoom / (double)100)),
                                               y + (int)(shadow / ((double)zoom / (double)100)),
                                               width, height);
      // The offset is shadow / (zoom/100) page units, truncated, and then multiplied by k. At 96
      // dpi this is about 5 pixels at any zoom: 4 units at 100%, 5 at 75%, 2 at 200%.
      g2.setPaint(Color.DARK_GRAY);
      g2.fill(shadowPageRectangle);
    }

    // отрисовка изображения воображаемой страницы
    private void drawPage(Graphics2D g2, double x, double y, double width, double height)
    {
      if (width < 1) return;
      if (height < 1) return;

      // изображение воображаемой страницы
      Rectangle2D.Double pageRectangle = new Rectangle2D.Double(x, y, width, height);
      g2.setPaint(Color.WHITE);
      g2.fill(pageRectangle);
    }

    // отрисовка границ страницы
    private void drawPageBorder(Graphics2D g2, double x, double y, double width, double height)
    {
      if (width < 1) return;
      if (height < 1) return;

      // граница воображаемой страницы
      Rectangle2D.Double pageRectangle = new Rectangle2D.Double(x, y, width, height);
      // Dividing by the zoom keeps the border about dpi/72 pixels wide after scaling, at any zoom.
      g2.setStroke (new BasicStroke (1 / (zoom / (float)100)));
      g2.setPaint(Color.BLACK);
      g2.draw(pageRectangle);
    }
  }
}
