/**
 * Process-wide static state: connection settings, window size, startup flag, current path, the
 * recent-file list, data-file bookkeeping, the language resource and the one shared Data instance.
 * load reads the common configuration file (interface language, connection interface, RS232 port)
 * and then the application's own file, falling back to the current field values when a key is
 * absent. save loads the common file before writing into it, but starts the application file
 * empty. getResourceText turns a numeric key into its decimal string to look up a text in the
 * loaded language.
 */
class Global {

   public final static int CC_CONNECT = 11;
   public final static int CC_ANSWER = 12;

   public final static int CC_MATERIALS_READ = 41;
   public final static int CC_MATERIALS_WRITE = 42;
   public final static int CC_MATERIALS_STATUS = 43;

   public final static int MATERIALS_COUNT = 6;

   public final static String CONFIG_FILE_NAME = "OnyxOsMaterials.config";
   public final static String COMMON_CONFIG_FILE_NAME = "OnyxOsApNkCommon.config";

   public final static String CONNECTION_INTERFACE_USB = "USB";
   public final static String CONNECTION_INTERFACE_RS232 = "RS232";

   public static String connectionInterface = CONNECTION_INTERFACE_USB;
   public static int rs232Port = 0;

   public static int mainFrameWidth = 400;
   public static int mainFrameHeight = 420;
   public static LanguageResource languageResource = new LanguageResource();        
   public static boolean startupDialogEnabled = true;
   public static String currentPath = ".";
   public static boolean dataFileOpened = false;
   public static boolean dataFileEdited = false;
   public static boolean dataFileNameEnabled = false;
   public static String dataFileName = "";
   public static int newDataFileNameCount = 0;
   public static String dataFileLanguage = "";
   public static Data data = new Data();

   public static void load() {
      ConfigFile file;
      String temp;

      file = new ConfigFile(COMMON_CONFIG_FILE_NAME);
      file.load();

      temp = file.read("language", "");
      // The language is set before load, so the resource reads texts for that language.
      languageResource.setLanguage(temp);
      languageResource.load();

      temp = file.read("connectionInterface", connectionInterface);
      // Only an exact case-insensitive match switches the interface; "rs232" selects RS232, and
      // any other value keeps the current setting.
      if(temp.compareToIgnoreCase(CONNECTION_INTERFACE_USB) == 0) {
         connectionInterface = CONNECTION_INTERFACE_USB;
      }
      if(temp.compareToIgnoreCase(CONNECTION_INTERFACE_RS232) == 0) {
         connectionInterface = CONNECTION_INTERFACE_RS232;
      }
      rs232Port = file.read("rs232Port", rs232Port);

      file = new ConfigFile(Global.CONFIG_FILE_NAME);
      file.load();
      mainFrameWidth = file.read("mainFrameWidth", mainFrameWidth);
      mainFrameHeight = file.read("mainFrameHeight", mainFrameHeight);

      startupDialogEnabled = file.read("startupDialogEnabled", startupDialogEnabled);

      dataFileLanguage = file.read("dataFileLanguage", "");
      boolean isDataFileLanguageCorrect = false;
      if(
         (dataFileLanguage.equalsIgnoreCase(Data.RUSSIAN) == true) ||
         (dataFileLanguage.equalsIgnoreCase(Data.ENGLISH) == true)
        ) {
         isDataFileLanguageCorrect = true;
      }
      // A missing or unknown value falls back to English, so later code only ever sees one of the
      // two supported languages.
      if(isDataFileLanguageCorrect == false) {
         dataFileLanguage = Data.DEFAULT_LANGUAGE;
      }

      currentPath = file.read("currentPath", ".");
      // Entries are stored under the keys mru0 to mru7, read and written in the same order.
      for(int i = 0; i < MRU_COUNT; i++) {
         mru[i] = file.read("mru" + i, "");
      }
   }

   public static void save() {
      ConfigFile file;

      file = new ConfigFile(COMMON_CONFIG_FILE_NAME);
      file.load();

      file.write("connectionInterface", connectionInterface);
      file.write("rs232Port", rs232Port);

      file.write("language", languageResource.getLanguage());
      file.save();


      file = new ConfigFile(Global.CONFIG_FILE_NAME);

      file.write("mainFrameWidth", mainFrameWidth);
      file.write("mainFrameHeight", mainFrameHeight);

      file.write("startupDialogEnabled", startupDialogEnabled);

      file.write("dataFileLanguage", dataFileLanguage);

      file.write("currentPath", currentPath);

      for(int i = 0; i < MRU_COUNT; i++) {
         file.write("mru" + i, mru[i]);
      }

      file.save();
   }

   public static String getResourceText(int index) {
      // The key is turned into its decimal text, so 1700 looks up "1700".
      return languageResource.getValue(index + "");
   }

   public static String generateNewDataFileName() {
      // The counter is increased first, so the first generated name ends in "1.xml".
      newDataFileNameCount++;
      return getResourceText(1151) + newDataFileNameCount  + ".xml";
   }

   public final static int MRU_COUNT = 8;
   static String[] mru = new String[MRU_COUNT];

   static {
      // Fills the list with empty strings, so entries are never null even before load runs.
      for(int i = 0; i < MRU_COUNT; i++) {
         mru[i] = "";
      }
   }
}
