/**
 * Holds the application's shared static state: protocol command codes, config file names,
 * connection settings, window size, the language resource, data-file status flags and a
 * recent-files list. load() reads the common config (language, connection interface, RS232 port),
 * loads the language texts, then reads the application config (frame size, startup dialog flag,
 * data-file language, current path, recent files). save() writes the same values back to the two
 * files. The program's main method calls load() before building the main window, so until then
 * every field holds its default.
 */
class Global
{
  public static boolean DEBUG = false;

  public static final int CC_CONNECT = 0x0b;
  public static final int CC_ANSWER  = 0x0c;

  public static final int CC_OBJECT_READ  = 0x1f;
  public static final int CC_OBJECT_WRITE = 0x20;
  public static final int CC_OBJECTS_STATUS = 0x21;

  public static final int OBJECTS_COUNT = 4;

    public static final String CONFIG_FILE_NAME = "OnyxApObjects.config";
    public static final String COMMON_CONFIG_FILE_NAME = "OnyxOsApNkCommon.config";

  public static final String CONNECTION_INTERFACE_USB = "USB";
  public static final String CONNECTION_INTERFACE_RS232 = "RS232";

    public static String connectionInterface = CONNECTION_INTERFACE_USB;
    public static int   rs232Port = 0;

  public static int mainFrameWidth  = 400;
  public static int mainFrameHeight = 420;

    public static LanguageResource languageResource = new LanguageResource();
  public static boolean startupDialogEnabled = true;
  public static String currentPath = ".";

    public static boolean dataFileOpened = false;
    public static boolean dataFileEdited = false;
  public static boolean dataFileNameEnabled = false;
  public static String dataFileName = "";
  public static int    newDataFileNameCount = 0;
    public static String dataFileLanguage = "";

  public static Data data = new Data();

  public static final int MRU_COUNT = 8;
  static String[] mru = new String[MRU_COUNT];

    static
    {
    // Fills every recent-file slot with an empty string, so no entry is null even if load() is
    // never called.
    for (int i = 0; i < MRU_COUNT; i++)
      mru[i] = "";
    }

  //-----------------------------------------------------------------------------
    // Process routines
    //-----------------------------------------------------------------------------

    public static void load()
  {
        ConfigFile cfg = new ConfigFile(COMMON_CONFIG_FILE_NAME);
        cfg.load();
        String language = cfg.read("language", "");
        languageResource.setLanguage(language);
        languageResource.load();

        // The current field is the read default, so a missing key keeps the prior interface.
        String connectionInterface = cfg.read("connectionInterface", Global.connectionInterface);
        // Only a case-insensitive match changes the field, and it stores the constant's spelling,
        // so "usb" becomes "USB"; any other value leaves the setting unchanged.
        if (connectionInterface.compareToIgnoreCase(CONNECTION_INTERFACE_USB) == 0)
          Global.connectionInterface = CONNECTION_INTERFACE_USB;
        if (connectionInterface.compareToIgnoreCase(CONNECTION_INTERFACE_RS232) == 0)
          Global.connectionInterface = CONNECTION_INTERFACE_RS232;
        rs232Port = cfg.read("rs232Port", rs232Port);

        cfg = new ConfigFile(CONFIG_FILE_NAME);
        cfg.load();
        mainFrameWidth  = cfg.read("mainFrameWidth", mainFrameWidth);
        mainFrameHeight = cfg.read("mainFrameHeight", mainFrameHeight);
    startupDialogEnabled = cfg.read("startupDialogEnabled", startupDialogEnabled);
    dataFileLanguage = cfg.read("dataFileLanguage", "");
        // Any value other than the two Data language names, including an empty one, falls back to
        // Data.DEFAULT_LANGUAGE.
        boolean isDataFileLanguageCorrect = dataFileLanguage.equalsIgnoreCase(Data.RUSSIAN) || dataFileLanguage.equalsIgnoreCase(Data.ENGLISH);
        if (!isDataFileLanguageCorrect)
            dataFileLanguage = Data.DEFAULT_LANGUAGE;
    currentPath = cfg.read("currentPath", ".");

    // Recent-file slots map to keys mru0 through mru7.
    for (int i = 0; i < MRU_COUNT; i++)
      mru[i] = cfg.read("mru" + i, "");
  }

    public static void save()
  {
        ConfigFile cfg = new ConfigFile(COMMON_CONFIG_FILE_NAME);
        // The common file is loaded before writing, so the three keys are set on top of its read
        // contents; the application file below is written from a new ConfigFile that is never
        // loaded.
        cfg.load();
        cfg.write("connectionInterface", Global.connectionInterface);
        cfg.write("rs232Port", rs232Port);
        cfg.write("language", languageResource.getLanguage());
        cfg.save();

        cfg = new ConfigFile(CONFIG_FILE_NAME);
        cfg.write("mainFrameWidth", mainFrameWidth);
        cfg.write("mainFrameHeight", mainFrameHeight);

    cfg.write("startupDialogEnabled", startupDialogEnabled);
        cfg.write("dataFileLanguage", dataFileLanguage);
    cfg.write("currentPath", currentPath);

    for (int i = 0; i < MRU_COUNT; i++)
      cfg.write("mru" + i, mru[i]);

        cfg.save();
  }

    public static String getResourceText(int id)
    {
        // Resource keys are the decimal text of the id, so 1151 becomes "1151".
        String key = "" + id;
        return languageResource.getValue(key);
    }

    public static String generateNewDataFileName()
    {
        // The counter is pre-incremented, so the first call returns the text for 1151 followed by
        // "1.xml", the next "2.xml".
        return getResourceText(1151) + (++newDataFileNameCount) + ".xml";
    }

}
