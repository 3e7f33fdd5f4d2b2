import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.PrinterJob;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;

class Global
{
	// константы
	public static final String CONFIG_FILE_NAME = "OnyxOsApNk.config";
	public static final String COMMON_CONFIG_FILE_NAME = "OnyxOsApNkCommon.config";
	public static final String CONNECTION_INTERFACE_USB = "USB";
	public static final String CONNECTION_INTERFACE_RS232 = "RS232";
	
	public static String connectionInterface = CONNECTION_INTERFACE_USB; // тип соединения - USB, RS232
	public static int rs232Port = 0;
	
	/**
	 * Single-bit values, so device sets are formed with | as the combined constants below do, and
	 * tested with &.
	 */
	public static final int DEVICE_AG = 1;
	public static final int DEVICE_OS = 2;
	public static final int DEVICE_NK = 4;
	public static final int DEVICE_AG_OS = DEVICE_AG | DEVICE_OS;
	public static final int DEVICE_AG_NK = DEVICE_AG | DEVICE_NK;
	public static final int DEVICE_OS_NK = DEVICE_OS | DEVICE_NK;
	public static final int DEVICE_AG_OS_NK = DEVICE_AG | DEVICE_OS | DEVICE_NK;

	/**
	 * Stays -1 until something assigns it.
	 */
	public static int productId = -1;
	public static int productVersion = -1; // версия устройства
	public static int productModel = -1; // модель устройства
	public static int connectedDevice = 0; // подключенное устройство

	// текущие параметры
	public static int mainFrameWidth = 600;
	public static int mainFrameHeight = 600;
	public static LanguageResource languageResource = new LanguageResource();
	public static boolean startupDialogEnabled = true; // при включении программы открывать диалог "С чего начать"
	public static byte[] memory = null; // массив, хранящий данные, считанные с устройства
	public static final int MRU_COUNT = 8;
	public static String[] mru = new String[MRU_COUNT]; // MRU-список редактируемых файлов
	static
	{
		// Every slot starts as "" rather than null, and load() and save() keep it that way.
		for(int index = 0; index < MRU_COUNT; ++index)
			mru[index] = "";
	}
	public static boolean agObjFilterEnabled = false; // признак "включен фильтр объектов контроля АЭ"
	public static boolean osMaterialFilterEnabled = false; // признак "включен фильтр материалов ОС"
	public static boolean nkFastenerFilterEnabled = false; // признак "включен фильтр крепежа НК"
	public static boolean calendarFilterEnabled = false; // признак "включен фильтр по календарю"
	public static GregorianCalendar dateFrom = null; // в запросе использовать записи из диапазона дат и время
	public static GregorianCalendar timeFrom = null;
	public static GregorianCalendar dateTo = null;
	public static GregorianCalendar timeTo = null;
	public static String currentPath = ".";
	public static boolean dataFileOpened = false; // признак "файл открыт"
	public static boolean dataFileEdited = false; // признак "файл изменен или создан"
	public static String dataFileName = ""; // путь к открытому файлу
	public static boolean dataFileNameEnabled = false; // признак "имени файла присвоено осмысленное значение"
	public static int newDataFileNameCount = 0; // счетчик для имен новых файлов
	
	// результаты чтения приборов
	public static int agDataRead = 0; // сколько данных прочитали из прибора
	public static int agDataAdded = 0; // сколько из них добавили в список
	public static int agDataMatched = 0; // сколько из них уже содержались в списке
	public static int osDataRead = 0;
	public static int osDataAdded = 0;
	public static int osDataMatched = 0;
	public static int nkDataRead = 0;
	public static int nkDataAdded = 0;
	public static int nkDataMatched = 0;
	
	// базовые адреса ОЗУ
	public static int agBaseAddress = 0;
	public static int osBaseAddress = 0;
	public static int nkBaseAddress = 0;
	
	// адреса областей памяти, хранящей (конфигурационые) данные результатов измерений
	public static int agCfgAddress = 0;
	public static int osCfgAddress = 0;
	public static int nkCfgAddress = 0;
	
	// индексы единиц измерения
	public static int agUnitsIndex = 0;
	public static int osUnitsIndex = 0;
	public static int nkUnitsIndex = 0;
	
	// текущие данные прочитанные с прибора или прочитанные из файла, доступные для записи
	public static Data data = new Data();
	// текущие данные прочитанные из списков, фильтров и календарей для поиска в data, доступные для чтения
	public static Data query = null;
	
	// параметры страницы
	public static PageFormat pageFormat = null;
	private static double pageWidth = 595.2756; // ширина страницы в пунктах
	private static double pageHeight = 841.8898; // высота страницы в пунктах
	private static String pageOrientation = "portrait";
	private static double pageImageableX = 56.692913; // координаты печатной области страницы в пунктах
	private static double pageImageableY = 14.173237;
	private static double pageImageableWidth = 524.4094; // ширина печатной области страницы в пунктах
	private static double pageImageableHeight = 813.54333; // высота печатной области страницы в пунктах
	
	// главное окно
	public static MainFrame mainFrame = null; // глобальная ссылка на главное окно.
	
	public static void load()
	{
		ConfigFile commonConfigFile = new ConfigFile(Global.COMMON_CONFIG_FILE_NAME);
		commonConfigFile.load();
		// Only a case-insensitive match of one of the two known names replaces the default; any
		// other value leaves the current interface unchanged.
		String connectionInterface = commonConfigFile.read("connectionInterface", Global.connectionInterface);
		if (connectionInterface.compareToIgnoreCase(Global.CONNECTION_INTERFACE_RS232) == 0)
			Global.connectionInterface = Global.CONNECTION_INTERFACE_RS232;
		if (connectionInterface.compareToIgnoreCase(Global.CONNECTION_INTERFACE_USB) == 0)
			Global.connectionInterface = Global.CONNECTION_INTERFACE_USB;
		Global.rs232Port = commonConfigFile.read("rs232Port", Global.rs232Port);
		// The language comes from the common file and must be set before the resource texts are
		// loaded, so it is read first.
		String language = commonConfigFile.read("language", "");
		languageResource.setLanguage(language);
		Global.languageResource.load();

		ConfigFile configFile = new ConfigFile(Global.CONFIG_FILE_NAME); // сначала грузим конфиг
		configFile.load();
		mainFrameWidth = configFile.read("mainFrameWidth", mainFrameWidth); // прочитаем ширину и высоту окна из конфигурации
		mainFrameHeight = configFile.read("mainFrameHeight", mainFrameHeight);
		// Page values are stored as float, so the double defaults pass through float precision on
		// every load.
		pageWidth = (double)configFile.read("pageWidth", (float)pageWidth); // размер страницы в пунктах
		pageHeight = (double)configFile.read("pageHeight", (float)pageHeight);
		pageOrientation = configFile.read("pageOrientation", pageOrientation); // ориентация страницы (portrait или landscape)
		pageImageableX = (double)configFile.read("pageImageableX", (float)pageImageableX); // границы страниц в пунктах
		pageImageableY = (double)configFile.read("pageImageableY", (float)pageImageableY);
		pageImageableWidth = (double)configFile.read("pageImageableWidth", (float)pageImageableWidth);
		pageImageableHeight = (double)configFile.read("pageImageableHeight", (float)pageImageableHeight);

		Global.startupDialogEnabled =
			configFile.read("startupDialogEnabled", Global.startupDialogEnabled);
		Global.currentPath = configFile.read("currentPath", Global.currentPath);
		
		for(int index = 0; index < MRU_COUNT; ++index)
		{
			String fileName = configFile.read("mru" + index, "");
			mru[index] = fileName;
		}
	}
	
	public static void save()
	{
		ConfigFile commonConfigFile = new ConfigFile(Global.COMMON_CONFIG_FILE_NAME);
		// Both files are loaded before they are written, so keys not written here keep their values.
		commonConfigFile.load();
		commonConfigFile.write("connectionInterface", Global.connectionInterface);
		commonConfigFile.write("rs232Port", Global.rs232Port);
		commonConfigFile.write("language", Global.languageResource.getLanguage());
		commonConfigFile.save();

		ConfigFile configFile = new ConfigFile(Global.CONFIG_FILE_NAME);
		configFile.load();
		configFile.write("mainFrameWidth", mainFrameWidth);
		configFile.write("mainFrameHeight", mainFrameHeight);
		// The page keys are written only once a page format has been created or set in this
		// session.
		if (Global.pageFormat != null)
		{
			configFile.write("pageWidth", (float)pageFormat.getWidth());
			configFile.write("pageHeight", (float)pageFormat.getHeight());
			// REVERSE_LANDSCAPE matches neither case, so no orientation key is written for it.
			switch (pageFormat.getOrientation())
			{
				case PageFormat.LANDSCAPE:
					configFile.write("pageOrientation", "landscape");
					break;
				case PageFormat.PORTRAIT:
					configFile.write("pageOrientation", "portrait");
					break;
			}
			configFile.write("pageImageableX", (float)pageFormat.getImageableX());
			configFile.write("pageImageableY", (float)pageFormat.getImageableY());
			configFile.write("pageImageableWidth", (float)pageFormat.getImageableWidth());
			configFile.write("pageImageableHeight", (float)pageFormat.getImageableHeight());
		}
		configFile.write("startupDialogEnabled", Global.startupDialogEnabled);
		configFile.write("currentPath", Global.currentPath);
		
		for(int index = 0; index < MRU_COUNT; ++index)
		{
			String fileName = mru[index];
			configFile.write("mru" + index, fileName);
		}
		
		configFile.save();
	}
	
	/**
	 * Resource texts are keyed by the decimal string of the index, so 1157 looks up "1157".
	 */
	public static String getResourceText(int index)
	{
		return Global.languageResource.getValue(index + "");
	}
	
	public static String generateNewDataFileName()
	{
		// The counter is incremented first, so the first generated name ends in 1 before ".xml".
		return getResourceText(1157) + (++newDataFileNameCount) + ".xml";
	}
	
	public static PageFormat getPageFormat()
	{
		// Built once, on first use; later calls return the same object until setPageFormat
		// replaces it.
		if (Global.pageFormat == null)
		{
			Global.pageFormat = PrinterJob.getPrinterJob().defaultPage();
			
			// The saved sizes come from PageFormat, which reports them already rotated for the
			// orientation, so in landscape they are swapped back into Paper terms.
			try
			{
				if (pageOrientation.equalsIgnoreCase("landscape"))
					pageFormat.setOrientation(PageFormat.LANDSCAPE);
				if (pageOrientation.equalsIgnoreCase("portrait"))
					pageFormat.setOrientation(PageFormat.PORTRAIT);
				Paper paper = new Paper();
				if (pageFormat.getOrientation() == PageFormat.PORTRAIT)
				{
					paper.setSize(pageWidth, pageHeight); // в пунктах
					paper.setImageableArea(pageImageableX, pageImageableY,
						pageImageableWidth, pageImageableHeight); // в пунктах
				}
				else
				{
					paper.setSize(pageHeight, pageWidth); // в пунктах
					paper.setImageableArea(pageImageableY, pageWidth - pageImageableX - pageImageableWidth,
						pageImageableHeight, pageImageableWidth); // в пунктах
				}
				// Any exception leaves the printer's default page in place, and because
				// Global.pageFormat is already assigned, it is not rebuilt.
				pageFormat.setPaper(paper);
			}
			catch (Exception exception)
			{
			}
		}
		
		return Global.pageFormat;
	}
	
	public static void setPageFormat(PageFormat pageFormat)
	{
		Global.pageFormat = pageFormat;
	}
	
	public static String dateToStr(GregorianCalendar date)
	{
		if (date == null)
			return "";
		// Uses the default locale's short date style.
		return DateFormat.
			getDateInstance(DateFormat.SHORT).
			format(date.getTime());
	}
	
	public static String timeToStr(GregorianCalendar time)
	{
		if (time == null)
			return "";
		// 24-hour clock with no leading zero on the hour, so 9:05:07 rather than 09:05:07.
		SimpleDateFormat timeFormat = new SimpleDateFormat("H:mm:ss");
		return timeFormat.format(time.getTime());
	}
	
	/**
	 * Unknown unit indices give an empty string, not an exception.
	 */
	public static String fToStr(Float f, int unitsIndex)
	{
		if (f == null)
			return "";
		String s;
		NumberFormat numberFormat = NumberFormat.getInstance();
		switch(unitsIndex)
		{
			case 0:
				numberFormat.setMinimumFractionDigits(3);
				numberFormat.setMaximumFractionDigits(3);
				s = numberFormat.format(f);
				break;
			case 1:
				numberFormat.setMinimumFractionDigits(1);
				numberFormat.setMaximumFractionDigits(1);
				// Example: f = 0.5 gives 100 * 0.5 * 1.02 = 51, shown as "51.0" with the locale's
				// decimal separator.
				s = numberFormat.format(100.0f // единицы измерения - милливольты
					* f * 1.02f);
				break;
			default:
				s = "";
				break;
		}
		return s;
	}

	public static String rToStr(float r, int unitsIndex)
	{
		String s;
		NumberFormat f = NumberFormat.getInstance();

		switch(unitsIndex)
		{
			case 0: // отображаемые единицы измерения - милливольты
				f.setMinimumFractionDigits(3);
				f.setMaximumFractionDigits(3);
				s = f.format(r);
				break;
			case 1: // отображаемые единицы измерения - децибелы
				// Example: r = 2 gives 20.4, shown as "20.4".
				r = r // единицы измерения - милливольты
					* 10.2f;
				f.setMinimumFractionDigits(1);
				f.setMaximumFractionDigits(1);
				s = f.format(r);
				break;
			default:
				s = "";
				break;
		}
		
		return s;
	}
	
	public static String rToStr(Float r, int unitsIndex)
	{
		if (r == null)
			return "";

		return rToStr(r.floatValue(), unitsIndex);
	}
	
	public static String osRtoStr(Float r)
	{
		return rToStr(r, Global.osUnitsIndex);
	}
	
	/**
	 * The thresholds are in descending order, and -1 is a sentinel that stops the scan.
	 */
	public static String rToConcreteClass(float r)
	{
		float thresholds[] = { 982.26f, 916.78f, 851.3f, 785.81f, 720.32f, 654.84f, 589.35f,
			523.87f,458.39f, 392.9f, 360.18f, 327.42f, 294.68f, 261.93f, 196.45f, 163.71f,
			130.97f, 98.23f, 65.48f, 45.84f, 32.74f, -1 };
		String classes[] = { "75", "70", "65", "60", "55", "50", "45", "40", "35", "30", "27.5",
			"25", "22.5", "20", "15", "12.5", "10", "7.5", "5", "3.5", "2.5", "?" };
		int i = 0;
		r *= 10.197162f;
		// The loop stops at the first threshold not above the scaled r. Example: r = 40 scales to
		// about 407.9; 458.39 is larger, 392.9 is not, so the result is "B 30".
		for (; thresholds[i] >= 0 && !(r >= thresholds[i]); ++i);
		// Scaled values below 32.74 reach the sentinel and give "". So does NaN, because !(NaN >=
		// thresholds) is always true.
		return thresholds[i] >= 0 ? "B " + classes[i] : "";
	}
	
	public static String rToConcreteClass(Float r)
	{
		if (r == null)
			return "";

		return rToConcreteClass(r.floatValue());
	}
	
	public static String epsilonToStr(float epsilon)
	{
		NumberFormat f = NumberFormat.getInstance();
		f.setMaximumFractionDigits(1);
		f.setMinimumFractionDigits(1);
		return f.format(epsilon);
	}
	
	public static String agObjToStr(Data.AgItem item)
	{
		// Only "english" and "russian" give a name; other languages give "". Global.query must be
		// set before this is called.
		if (languageResource.getLanguage().compareToIgnoreCase("english") == 0)
			return Global.query.agObjList.getNameById(item.objEng);
		else
			if (languageResource.getLanguage().compareToIgnoreCase("russian") == 0)
				return Global.query.agObjList.getNameById(item.objRus);
		return "";
	}
	
	public static String agGeometryToStr(AgGeometry geometry)
	{
		if (geometry.shape == 0) // прямоугольник
		{
			NumberFormat f = NumberFormat.getInstance();
			f.setMaximumFractionDigits(0);
			f.setMinimumFractionDigits(0);
			// With at least two integer digits and the default grouping, 5 and 120 give "05x120",
			// and values from 1000 up get a group separator.
			f.setMinimumIntegerDigits(2);
			return f.format(geometry.rectangleW) + "x" + f.format(geometry.rectangleH);
		}
		// Shapes other than 0 and 1 give an empty string.
		if (geometry.shape == 1) // круг
		{
			NumberFormat f = NumberFormat.getInstance();
			f.setMaximumFractionDigits(0);
			f.setMinimumFractionDigits(0);
			f.setMinimumIntegerDigits(2);
			return f.format(geometry.circleD);
		}
		return "";
	}
	
	public static String osSlipToStr(float slip)
	{
		NumberFormat f = NumberFormat.getInstance();
		f.setMinimumFractionDigits(1); // минимальное количество цифр после десятичной точки
		f.setMaximumFractionDigits(1); // максимальное количество цифр после десятичной точки
		return f.format(slip);
	}
	
	public static String osAnchorToStr(int w, int h)
	{
		NumberFormat f = NumberFormat.getInstance();
		f.setMinimumFractionDigits(0); // минимальное количество цифр после десятичной точки
		f.setMaximumFractionDigits(0); // максимальное количество цифр после десятичной точки
		// Example: w = 7, h = 30 give "07x30".
		f.setMinimumIntegerDigits(2);
		return f.format(w) + "x" + f.format(h);
	}
	
	public static String osMaterialToStr(Data.OsItem item)
	{
		if (languageResource.getLanguage().compareToIgnoreCase("english") == 0)
			return Global.query.osMaterialList.getNameById(item.materialEng);
		else
			if (languageResource.getLanguage().compareToIgnoreCase("russian") == 0)
				return Global.query.osMaterialList.getNameById(item.materialRus);
		return "";
	}

	public static String osHardeningToStr(int hardening)
	{
		String s = "";
		int textIds[] = { 1235, 1236 };
		// 0 and 1 map to the two texts; values from 2 up give "".
		if (hardening < textIds.length)
			s = getResourceText(textIds[hardening]);
		
		return s;
	}

	public static String osExpectedRtoStr(int osExpectedR)
	{
		String s = "";
		if (osExpectedR == 0)
			s = '\u2264' + Global.getResourceText(1233); // отображаем как неравенство
		else
			if (osExpectedR == 1)
				s = Global.getResourceText(1234);
		return s;
	}
	
	public static String osCrushedStoneSizeToStr(int index)
	{
		String s = "";
		if (index == 0)
			s = '\u2264' + Global.getResourceText(1264); // отображаем как неравенство
		else
			if (index == 1)
				s = Global.getResourceText(1265);
		return s;
	}
	
	public static String nkFastenerToStr(Data.NkItem item)
	{
		if (languageResource.getLanguage().compareToIgnoreCase("english") == 0)
			return Global.query.nkFastenerList.getNameById(item.fastenerEng);
		else
			if (languageResource.getLanguage().compareToIgnoreCase("russian") == 0)
				return Global.query.nkFastenerList.getNameById(item.fastenerRus);
		return "";
	}
	
	public static String nkGeometryToStr(int nkGeometry)
	{
		return Integer.toString(nkGeometry);
	}
}
