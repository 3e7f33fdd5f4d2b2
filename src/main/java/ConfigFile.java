/*
 * Wraps a Properties table bound to one file name. load merges the file into memory, and the typed
 * read methods fall back to their default when a key is missing or malformed. The write methods
 * store values as text, and save writes every held key. Both load and save report an I/O failure
 * by returning false.
 */
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * A key=value text file in the working directory. A fresh instance holds no keys; load() reads the
 * file, so that a following save() keeps the keys that were not written.
 */
class ConfigFile
{
	private String fileName;
	private Properties properties = new Properties();

	public ConfigFile(String fileName)
	{
		this.fileName = fileName;
	}

	public boolean load()
	{
		try (InputStream in = new FileInputStream(fileName)) {
			// Keys from the file replace same-named ones already held, and any other keys stay.
			properties.load(in);
			return true;
		}
		catch (IOException exception) {
			return false;
		}
	}

	public boolean save()
	{
		try (OutputStream out = new FileOutputStream(fileName)) {
			properties.store(out, null);
			return true;
		}
		catch (IOException exception) {
			return false;
		}
	}

	public String read(String key, String defaultValue)
	{
		return properties.getProperty(key, defaultValue);
	}

	public int read(String key, int defaultValue)
	{
		try {
			// A missing key gives "", which fails to parse, so the default is returned; " 42 "
			// reads as 42, and "4.2" gives the default.
			return Integer.parseInt(properties.getProperty(key, "").trim());
		}
		catch (NumberFormatException exception) {
			return defaultValue;
		}
	}

	public float read(String key, float defaultValue)
	{
		try {
			return Float.parseFloat(properties.getProperty(key, "").trim());
		}
		catch (NumberFormatException exception) {
			return defaultValue;
		}
	}

	public boolean read(String key, boolean defaultValue)
	{
		String value = properties.getProperty(key, "").trim();
		// Only true or false, in any case, count; "yes" or "1" give the default.
		if (value.equalsIgnoreCase("true"))
			return true;
		if (value.equalsIgnoreCase("false"))
			return false;
		return defaultValue;
	}

	public void write(String key, String value)
	{
		properties.setProperty(key, value);
	}

	public void write(String key, int value)
	{
		write(key, Integer.toString(value));
	}

	public void write(String key, float value)
	{
		write(key, Float.toString(value));
	}

	public void write(String key, boolean value)
	{
		write(key, Boolean.toString(value));
	}
}
