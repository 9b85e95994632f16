/*
 * Keeps one shared set of translation tables, one per language code. setTranslations fills them
 * directly, and loadTranslationFile fills them from an XML asset. translate reads them, falling
 * back from the current language to the "" table. getContext stays null until the first
 * setTranslations call.
 */
package e4;

import android.content.Context;
import android.util.Log;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Translation tables per language. The default table ("") comes from the string resources;
 * a language file is an XML file of {@code <string name="key">text</string>} entries.
 */
public class TranslationManager {

    private static final TranslationManager INSTANCE = new TranslationManager();

    public volatile String currentLanguage = "";
    private final Map<String, Map<String, String>> tables = new ConcurrentHashMap<>();
    private Context context;

    public static TranslationManager getInstance() {
        return INSTANCE;
    }

    public Context getContext() {
        return context;
    }

    public void setTranslations(String language, Map<String, String> texts, Context context) {
        this.context = context.getApplicationContext();
        // Merges into the existing table: a key given again takes the newer text, and keys not
        // given keep their old text.
        table(language).putAll(texts);
    }

    public void loadTranslationFile(String language, String assetPath, Context context) {
        Map<String, String> texts = new HashMap<>();
        try (InputStream in = context.getAssets().open(assetPath)) {
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
            NodeList entries = doc.getElementsByTagName("string");
            for (int i = 0; i < entries.getLength(); i++) {
                Element entry = (Element) entries.item(i);
                texts.put(entry.getAttribute("name"), entry.getTextContent());
            }
        } catch (Exception e) {
            Log.e("TranslationManager", "cannot load " + assetPath + ": " + e.getMessage());
            // On any read or parse failure nothing is stored and the context is left as it was.
            return;
        }
        setTranslations(language, texts, context);
    }

    /** The text in the current language, else in the default table, else null. */
    public String translate(String key) {
        String text = table(currentLanguage).get(key);
        return text != null ? text : table("").get(key);
    }

    private Map<String, String> table(String language) {
        // Creates an empty table on first lookup, so translating into a language that was never
        // loaded finds nothing there and falls back.
        return tables.computeIfAbsent(language, l -> new ConcurrentHashMap<>());
    }
}
