/*
 * Loads message texts from classpath properties files into an English map and a native-language
 * map, then looks texts up by key. Callers build an instance, directly or through getInstance,
 * which reads the JVM locale properties. They register base paths with addResource, call populate,
 * and then use txt or entxt. Lookups try the native map, then the English map, and finally return
 * the key itself. For English the two maps are the same object.
 */
package oracle.upgrade.commons.lang;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

public class BasicLanguage implements Serializable {

    private static final long serialVersionUID = -4098102020182308187L;

    public static class SupportedLanguage {
        public final static String LANG_EN = "en";
        public final static String LANG_ES = "es";
        public final static String LANG_DE = "de";
        public final static String LANG_FR = "fr";
        public final static String LANG_IT = "it";
        public final static String LANG_JA = "ja";
        public final static String LANG_KO = "ko";
        public final static String LANG_PT = "pt";
        public final static String LANG_ZH = "zh";
    }

    public static class SupportedCountry {
        public final static String COUNTRY_BR = "BR";
        public final static String COUNTRY_CN = "CN";
        public final static String COUNTRY_TW = "TW";
    }

    /**
     * Created on the first getInstance call but not populated there, so resources must still be
     * added and populate called on it.
     */
    protected static BasicLanguage instance = null;
    /**
     * Aliases englishDictionary when the constructor's language is English; otherwise a separate
     * map filled from the translated files.
     */
    protected final Map<String, String> nativeDictionary;
    protected final Map<String, String> englishDictionary = new HashMap<>();
    /**
     * Base paths without suffix: "/msgs" is read as "/msgs_en.properties" plus
     * "/msgs_fr.properties" for French.
     */
    protected final List<String> resourceFiles = new ArrayList<>();
    /**
     * Compared with lang exactly, so pt and zh match only with the country suffix that getLang
     * adds.
     */
    protected final List<String> supportedLanguages =
            Arrays.asList(
                    SupportedLanguage.LANG_EN,
                    SupportedLanguage.LANG_ES,
                    SupportedLanguage.LANG_DE,
                    SupportedLanguage.LANG_FR,
                    SupportedLanguage.LANG_IT,
                    SupportedLanguage.LANG_JA,
                    SupportedLanguage.LANG_KO,
                    SupportedLanguage.LANG_PT+"_"+ SupportedCountry.COUNTRY_BR,
                    SupportedLanguage.LANG_ZH+"_"+ SupportedCountry.COUNTRY_CN,
                    SupportedLanguage.LANG_ZH+"_"+ SupportedCountry.COUNTRY_TW
            );
    protected String lang;


    /**
     * The alias is fixed here. If populate later falls back to English for an unsupported
     * language, nativeDictionary stays a separate empty map, and txt falls through to the English
     * map.
     */
    public BasicLanguage(String lang, String country) {
        this.lang = getLang(lang, country);
        if (this.lang.equalsIgnoreCase(SupportedLanguage.LANG_EN)) {
            nativeDictionary = englishDictionary;
        } else {
            nativeDictionary = new HashMap<>();
        }
    }
    /**
     * Examples: (null, any) gives "en"; ("pt", any) gives "pt_BR"; ("zh", "TW") gives "zh_TW";
     * ("zh", null or "HK") gives "zh_CN"; ("fr", any) gives "fr" unchanged.
     */
    private String getLang(String lang, String country) {
        String retValue;
        if (lang == null) {
            retValue =  SupportedLanguage.LANG_EN;
        } else {
            switch (lang) {
                case SupportedLanguage.LANG_PT:
                    retValue =  lang+"_"+SupportedCountry.COUNTRY_BR;
                    break;
                case SupportedLanguage.LANG_ZH:
                    if (country == null) retValue =  lang+"_"+SupportedCountry.COUNTRY_CN;
                    else if (country.equals(SupportedCountry.COUNTRY_TW)) retValue =  lang+"_"+SupportedCountry.COUNTRY_TW;
                    else retValue =  lang+"_"+SupportedCountry.COUNTRY_CN;
                    break;
                default:
                    retValue = lang;
                    break;
            }
        }
        return retValue;
    }
    public static BasicLanguage getInstance() {
        if (instance != null) return instance;
        instance = new BasicLanguage(System.getProperty("user.language"),System.getProperty("user.country"));
        return instance;
    }

    public BasicLanguage addResource(String resource){
        resourceFiles.add(resource);
        return this;
    }

    @SuppressWarnings("DanglingJavadoc")
    public BasicLanguage populate() {

        // A language of "c" in any case is treated as undeterminable.
        if (lang == null || lang.equalsIgnoreCase("c")){
            System.err.printf("Language [%s] cannot be determined, defaulting to English\n", lang);
            lang = SupportedLanguage.LANG_EN;
        } else if (!supportedLanguages.contains(lang)) {
            System.err.printf("Unsupported language [%s], defaulting to English\n", lang);
            lang = SupportedLanguage.LANG_EN;
        }

        // At least one addResource call must come before populate.
        if (resourceFiles.isEmpty()){
            System.err.print("No dictionary file loaded!");
            throw new IllegalStateException("No dictionary file loaded!");
        }
        try {
            for (String resource : resourceFiles) {
                String enPath = resource + "_en.properties";
                // The English file is read for every resource, whatever the language. A missing
                // one gives a null stream, which fails the reader and ends in the RuntimeException
                // below.
                try (InputStream is = getClass().getResourceAsStream(enPath)) {
                    //noinspection IOResourceOpenedButNotSafelyClosed
                    populateDictionary(
                            new PropertyResourceBundle(new InputStreamReader(is, StandardCharsets.UTF_8))
                            , englishDictionary);
                }

                // Translations are loaded only for non-English languages, so the aliased map is
                // never filled twice from the same resource.
                if (!lang.equalsIgnoreCase(SupportedLanguage.LANG_EN)) {
                    String path = resource + "_"+lang+".properties";
                    try (InputStream is = getClass().getResourceAsStream(path)) {
                        // A missing translation copies the English texts into the native
                        // dictionary, keeping the translations of earlier resources.
                        if (is == null) {
                            System.out.println("Unable to load message file " + path);
                            englishDictionary.forEach(nativeDictionary::putIfAbsent);
                            continue;
                        }
                        populateDictionary(
                                new PropertyResourceBundle(new InputStreamReader(is, StandardCharsets.UTF_8))
                                , nativeDictionary);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException("Unable to load message files.", e);
        }
        return this;
    }


    /**
     * Each value passes through replace before it is stored. A key already in the target map, for
     * example one defined in two resource files, aborts loading with an IllegalStateException.
     */
    private void populateDictionary(ResourceBundle source, Map<String, String> dictionary){
        Enumeration<String> keys = source.getKeys();
        while (keys.hasMoreElements()) {
            String key = keys.nextElement();
            /*
              Apply modifications
             */
            String value = replace(source.getString(key));
            String oldValue = dictionary.put(key, value);
            // overlapping resource file
            if (oldValue != null) {
                System.err.print("Overlapping Resource File ("+key+"). Exiting...");
                throw new IllegalStateException("Overlapping Resource File ("+key+"). Exiting...");
            }
        }
    }
    /**
     * Identity here. A subclass can override it to rewrite each loaded value before it is stored.
     */
    protected String replace(String original){
        return original;
    }

    public String txt(String stringKey) {

        if (nativeDictionary.containsKey(stringKey)) {
            return nativeDictionary.get(stringKey);
        } else {
            return entxt(stringKey);
        }
    }

    /**
     * Values fill MessageFormat placeholders: the text "Found {0} files" with 3 gives "Found 3
     * files".
     */
    public String txt(String stringKey, Object... values) {

        if (nativeDictionary.containsKey(stringKey)) {
            return MessageFormat.format(nativeDictionary.get(stringKey), values);
        } else {
            return entxt(stringKey, values);
        }
    }

    /**
     * Serves both as the fallback for txt and as a way to get the English text whatever the
     * language.
     */
    public String entxt(String stringKey) {

        if (englishDictionary.containsKey(stringKey)) {
            return englishDictionary.get(stringKey);
        } else {
            return stringKey;
        }

    }

    public String entxt(String stringKey, Object... values) {

        if (englishDictionary.containsKey(stringKey)) {
            return MessageFormat.format(englishDictionary.get(stringKey), values);
        } else {
            // An unknown key comes back as-is, with the values left unapplied.
            return stringKey;
        }
    }
}
