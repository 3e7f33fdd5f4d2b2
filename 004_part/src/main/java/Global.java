/*
 * Holds program-wide settings in static fields and moves them to and from two config files. load()
 * reads the common file (connection interface, serial port, language, then loads the language
 * texts) and the picture file (colors, scale); save() writes the same values back. getResourceText
 * turns a numeric code into a text from the shared LanguageResource, so the language chosen in
 * load() decides what every dialog shows.
 */
import java.awt.Color;

/**
 * Utility class with base parameters and methods.
 */
public class Global {

    // files
    public static final String CONFIG_FILE_NAME = "OnyxOsApNkPicture.config";
    public static final String COMMON_CONFIG_FILE_NAME = "OnyxOsApNkCommon.config";
    // connection interfaces
    public static final String CONNECTION_INTERFACE_USB = "USB";
    public static final String CONNECTION_INTERFACE_RS232 = "RS232";
    // main objects
    public static MainFrame mainFrame = null;    
    // parameters
    public static String connectionInterface = CONNECTION_INTERFACE_USB;
    public static int rs232Port = 0;
    public static int imageWidth = 98;
    public static int imageHeight = 64;
    public static int imageScale = 2;
    public static LanguageResource languageResource = new LanguageResource();
    public static Color foregroundImageColor = Color.BLACK;
    public static Color backgroundImageColor = Color.WHITE;
    public static String currentPath = ".";
    public static String dataFileName = "noname.bmp";
    public static byte[] deviceImageData = null;

    public static void load() {
        ConfigFile configFile = new ConfigFile(COMMON_CONFIG_FILE_NAME);
        configFile.load();
        String s = configFile.read("connectionInterface", connectionInterface);

        // A stored value that matches neither constant, compared case-insensitively, leaves the
        // current interface unchanged, so a bad entry cannot put an unknown name into the field.
        if (s.compareToIgnoreCase(CONNECTION_INTERFACE_USB) == 0) {
            connectionInterface = CONNECTION_INTERFACE_USB;
        }
        if (s.compareToIgnoreCase(CONNECTION_INTERFACE_RS232) == 0) {
            connectionInterface = CONNECTION_INTERFACE_RS232;
        }
        rs232Port = configFile.read("rs232Port", rs232Port);
        s = configFile.read("language", "russian");
        languageResource.setLanguage(s);
        languageResource.load();
        
        configFile = new ConfigFile(CONFIG_FILE_NAME);
        configFile.load();
        foregroundImageColor = new Color(configFile.read("foregroundImageColor", 
                foregroundImageColor.getRGB()));
        backgroundImageColor = new Color(configFile.read("backgroundImageColor", 
                backgroundImageColor.getRGB()));
        int scale = configFile.read("imageScale", imageScale);

        // Scales other than 1 and 2 are ignored; for example, a stored 3 keeps the current value
        // 2.
        if ((scale == 1) || (scale == 2)) {
            imageScale = scale;
        }
    }

    public static void save() {
        ConfigFile configFile = new ConfigFile(COMMON_CONFIG_FILE_NAME);
        
        // The common file is loaded before its entries are written, while the picture file below
        // is written without a load.
        configFile.load();
        configFile.write("connectionInterface", connectionInterface);
        configFile.write("rs232Port", rs232Port);
        configFile.write("language", languageResource.getLanguage());
        configFile.save();
        
        configFile = new ConfigFile(CONFIG_FILE_NAME);
        configFile.write("foregroundImageColor", foregroundImageColor.getRGB());
        configFile.write("backgroundImageColor", backgroundImageColor.getRGB());
        configFile.write("imageScale", imageScale);
        configFile.save();
    }

    public static String getResourceText(int code) {
        // The int code is joined with an empty string to form the key; for example, 1000 becomes
        // "1000".
        return languageResource.getValue(code + "");
    }
}
