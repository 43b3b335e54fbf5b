/*
 * Loads label-to-text tables from XML assets named after a language code and answers lookups,
 * filling placeholders. setLanguage fills the current table. translate checks it first and then an
 * English default table, which it loads lazily on the first miss. A missing file falls back to the
 * two-letter parent language and then to English. Labels found in neither table come back as the
 * label wrapped in asterisks.
 */
package com.ixlevio.tapeacall;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class Translator {
    /**
     * Upper-cased code of the current table; it starts empty, so the first setLanguage call always
     * loads.
     */
    protected String language;
    protected HashMap<String, String> translations;
    protected HashMap<String, String> defaultTranslations;
    protected Context context;

    public Translator(Context ctx) {
        this.context = ctx;
        this.language = "";
        this.translations = new HashMap<String, String>();
        this.defaultTranslations = new HashMap<String, String>();
    }

    public void setLanguage(String lang) {
        loadLanguage(lang, false);
    }

    private void loadLanguage(String lang, boolean isDefaultTranslations) {
        if (lang == null)
            lang = "";
        // Requests for the language already loaded are skipped, ignoring case. A default load
        // always rereads its file.
        if (!lang.equalsIgnoreCase(this.language) || isDefaultTranslations) { // not same language already, load new translations
            try {
                // A code such as "pt-BR" opens translations/pt-br.xml; a missing file raises
                // IOException and leads to the fallback below.
                InputStream istr = context.getAssets().open("translations/" + lang.toLowerCase(Locale.ENGLISH) + ".xml");

                try {
                    XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                    factory.setNamespaceAware(true);
                    XmlPullParser xpp = factory.newPullParser();
                    xpp.setInput(istr, "UTF-8");
                    int eventType = xpp.getEventType();
                    String key = "";

                    if (isDefaultTranslations)
                        defaultTranslations.clear();
                    else {
                        translations.clear();
                        // The language is recorded before parsing, so a later parse error still
                        // leaves this code marked as loaded.
                        this.language = lang.toUpperCase(Locale.ENGLISH);
                    }

                    // Each element's name attribute becomes the key for the text event that
                    // follows it. That text is stored only when the key is non-empty, and the key
                    // is then reset, so tags without a name add nothing.
                    while (eventType != XmlPullParser.END_DOCUMENT) {
                        if(eventType == XmlPullParser.START_TAG) {
                            if (xpp.getAttributeValue(null, "name") == null)
                                key = "";
                            else
                                key = xpp.getAttributeValue(null, "name");
                        }
                        else if(eventType == XmlPullParser.END_TAG) {
                            // An empty entry ends here, so the whitespace after it is no value.
                            key = "";
                        }
                        else if(eventType == XmlPullParser.TEXT) {
                            String text = "";
                            if (xpp.getText() == null)
                                text = "";
                            else
                                text = xpp.getText();
                            if (key.length() > 0) {
                                if (isDefaultTranslations)
                                    defaultTranslations.put(key, text); // add to default translations
                                else
                                    translations.put(key, text);
                            }
                            key = "";
                        }
                        eventType = xpp.next();
                    }
                } catch (XmlPullParserException e) {
                } finally {
                    // The stream is closed whether parsing finished or an XML error stopped it;
                    // entries read before an error stay in the table.
                    istr.close();
                }
            } catch (IOException e) { // language not found, load parent language if possible
                // For example, a missing "pt-BR" retries "pt". If that is missing too, it retries
                // "EN". A missing "EN" stops the chain. Default loads never fall back.
                if (lang.length() > 2 && !isDefaultTranslations)
                    loadLanguage(lang.substring(0, 2), false);
                else if (!lang.equalsIgnoreCase("en") && !isDefaultTranslations)
                    loadLanguage("EN", false);
            }
        }
    }

    public String translate(String label, String... replacements) {
        String translation;
        if (translations.containsKey(label)) // check for same language
            translation = translations.get(label);
        else { // not in same language
            // In English there is no further table to try, so a missing label comes back as
            // "*LABEL*".
            if (this.language.equalsIgnoreCase("en")) // already English
                return "*" + label +  "*";
            else { // not in English, more checks
                // An empty default table triggers a load on this miss; if the English file cannot
                // be read, the table stays empty and the next miss tries again.
                if (defaultTranslations.size() == 0) // Not English, default translations not loaded yet, load default translations
                    loadLanguage("EN", true);
                if (defaultTranslations.containsKey(label)) // string exists in default translations, return English translation
                    translation = defaultTranslations.get(label);
                else // not present in English translations either, don't translate
                    return "*" + label +  "*";
            }
        }

        // replace any placeholders in translation string with passed replacements
        for (int x = 0; x < replacements.length; x++)
            translation = translation.replace("%" + (x + 1) + "$@", replacements[x]);

        // cleanup escapes and leftover numbered placeholders
        translation = translation.replaceAll("\\%\\d{1,}\\$\\@", "").replace("\\\"", "\"").replace("\\'", "'");
        // Turns the literal backslash-n sequence from the XML into the platform line separator.
        translation = translation.replace("\\n", System.getProperty("line.separator")); // fix newlines

        return translation;
    }
}
