/*
 * Selects one of two interface languages and forwards all text lookups and edits to a
 * TextResource. setLanguage trims and lowercases its input and accepts only "russian" or
 * "english". Any other input falls back to Russian when the system locale's language is "ru" and
 * to English otherwise. It then points the TextResource at a matching locale and at
 * resources/resource_<language>.txt. The texts are read from that file only when load() is called
 * afterwards.
 */
import java.util.Locale;

class LanguageResource
{
    public static int LANGUAGE_COUNT = 2;
    public static final String RUSSIAN = "russian";
    public static final String ENGLISH = "english";

    private String language = ENGLISH;
    private TextResource resource = new TextResource();

    public LanguageResource()
    {
        this(ENGLISH);
    }

    public LanguageResource(String language)
    {
        setLanguage(language);
    }

    public String getLanguage()
    {
        return language;
    }

    public void setLanguage(String language)
    {
        // A null argument throws NullPointerException here.
        String languageNormalized = language.trim().toLowerCase();
        String languageActual = null;

        boolean isRussian = (languageNormalized.equals(RUSSIAN));
        if (isRussian) languageActual = RUSSIAN;
        boolean isEnglish = (languageNormalized.equals(ENGLISH));
        if (isEnglish) languageActual = ENGLISH;

        // For example, "German" on a system with locale language "ru" selects Russian.
        if (languageActual == null)
        {
            languageActual = ENGLISH;
            boolean defaultIsRussian = Locale.getDefault().getLanguage().equals("ru");
            if (defaultIsRussian) languageActual = RUSSIAN;
        }

        this.language = languageActual;

        // The locale and file name change at once, but texts already held stay until load() runs
        // again.
        resource.setLocale(createLocale());
        resource.setFileName(createFileName());
    }

    public boolean load()
    {
        return resource.load();
    }

    public boolean save()
    {
        return resource.save();
    }

    private Locale createLocale()
    {
        if (language.equals(RUSSIAN)) return new Locale("ru", "");
        return new Locale("en", "");
    }

    private String createFileName()
    {
        // For Russian this gives "resources/resource_russian.txt".
        return "resources/resource_" + language + ".txt";
    }

    public int getCount()
    {
        return resource.getCount();
    }

    public boolean isSorted()
    {
        return resource.isSorted();
    }

    public void setSorted(boolean sorted)
    {
        resource.setSorted(sorted);
    }

    public String getFileName()
    {
        return resource.getFileName();
    }

    public String getKey(int index)
    {
        return resource.getKey(index);
    }

    public int setKey(int index, String key)
    {
        return resource.setKey(index, key);
    }

    public String getValue(int index)
    {
        return resource.getValue(index);
    }

    public String getValue(String key)
    {
        return resource.getValue(key);
    }

    public void setValue(int index, String value)
    {
        resource.setValue(index, value);
    }

    public void setValue(String key, String value)
    {
        resource.setValue(key, value);
    }

    public int add(String key, String value)
    {
        return resource.add(key, value);
    }

    public void clear()
    {
        resource.clear();
    }

    public void remove(int index)
    {
        resource.remove(index);
    }

    public void remove(String key)
    {
        resource.remove(key);
    }

    public Locale getLocale()
    {
        return resource.getLocale();
    }

}
