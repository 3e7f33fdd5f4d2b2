/*
 * Holds key/value pairs in two parallel lists, where the entries at one index form one pair, and
 * every add and remove changes both lists. load empties the lists and passes each parsed line
 * through add, so the sort flag already set decides the order as the file is read. save writes the
 * pairs back in list order. setSorted(true) and setKey reorder pairs by removing and re-adding
 * them through add.
 */
import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Locale;

/**
 * An ordered list of key/value pairs read from a UTF-8 text file of key=value lines on the
 * classpath (lines starting with # are comments). Missing keys give "".
 */
class TextResource
{
	private String fileName = "";
	private Locale locale = Locale.getDefault();
	private boolean sorted = false;
	private ArrayList<String> keys = new ArrayList<String>();
	private ArrayList<String> values = new ArrayList<String>();

	public Locale getLocale()
	{
		return locale;
	}

	public void setLocale(Locale locale)
	{
		this.locale = locale;
	}

	public String getFileName()
	{
		return fileName;
	}

	public void setFileName(String fileName)
	{
		this.fileName = fileName;
	}

	public boolean load()
	{
		// Cleared first, so a missing resource leaves an empty list and a second load does not
		// append to the first.
		clear();
		InputStream in = TextResource.class.getResourceAsStream("/" + fileName);
		if (in == null)
			return false;
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
			String line;
			while ((line = reader.readLine()) != null) {
				// Only the first '=' splits: "a=b=c" gives key "a" and value "b=c". The key is
				// trimmed but the value keeps its spaces, and a # marks a comment only in the
				// first column.
				int separator = line.indexOf('=');
				if (line.startsWith("#") || separator < 0)
					continue;
				// There is no duplicate check: a repeated key is stored twice, and lookups by key
				// find the first one.
				add(line.substring(0, separator).trim(), line.substring(separator + 1));
			}
			return true;
		}
		catch (IOException exception) {
			return false;
		}
	}

	public boolean save()
	{
		// Writes to fileName as a file path relative to the working directory, whereas load reads
		// the same name from the classpath.
		try (Writer writer = new OutputStreamWriter(new FileOutputStream(fileName), StandardCharsets.UTF_8)) {
			for (int index = 0; index < getCount(); ++index)
				writer.write(getKey(index) + "=" + getValue(index) + "\n");
			return true;
		}
		catch (IOException exception) {
			return false;
		}
	}

	public int getCount()
	{
		return keys.size();
	}

	public boolean isSorted()
	{
		return sorted;
	}

	public void setSorted(boolean sorted)
	{
		this.sorted = sorted;
		if (sorted) {
			// The old lists survive because clear assigns new lists instead of emptying these;
			// re-adding the pairs with the flag already on insertion-sorts them.
			ArrayList<String> oldKeys = keys;
			ArrayList<String> oldValues = values;
			clear();
			for (int index = 0; index < oldKeys.size(); ++index)
				add(oldKeys.get(index), oldValues.get(index));
		}
	}

	public String getKey(int index)
	{
		return keys.get(index);
	}

	/**
	 * Returns the index the pair has after the change; it moves when the list is sorted.
	 */
	public int setKey(int index, String key)
	{
		String value = values.get(index);
		remove(index);
		return add(key, value);
	}

	public String getValue(int index)
	{
		return values.get(index);
	}

	public String getValue(String key)
	{
		int index = keys.indexOf(key);
		return index < 0 ? "" : values.get(index);
	}

	public void setValue(int index, String value)
	{
		values.set(index, value);
	}

	public void setValue(String key, String value)
	{
		int index = keys.indexOf(key);
		if (index < 0)
			add(key, value);
		else
			values.set(index, value);
	}

	/**
	 * Appends the pair, or inserts it in key order when the list is sorted; returns its index.
	 */
	public int add(String key, String value)
	{
		int index = keys.size();
		// Walks left past every key that compares greater: adding "b" to [a, c, d] steps 3, 2, 1
		// and inserts at 1. An equal key lands after the ones already there.
		if (sorted)
			while (index > 0 && keys.get(index - 1).compareTo(key) > 0)
				--index;
		keys.add(index, key);
		values.add(index, value);
		return index;
	}

	public void clear()
	{
		keys = new ArrayList<String>();
		values = new ArrayList<String>();
	}

	public void remove(int index)
	{
		keys.remove(index);
		values.remove(index);
	}

	public void remove(String key)
	{
		int index = keys.indexOf(key);
		if (index >= 0)
			remove(index);
	}
}
