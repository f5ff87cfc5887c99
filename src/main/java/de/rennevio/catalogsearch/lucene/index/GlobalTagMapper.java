/*
 * Maps tags to synonyms per language. The first request for a language loads a semicolon-separated
 * CSV and caches its mapping. The singleton's lookup is synchronized, so each language's file is
 * loaded once.
 */
package de.rennevio.catalogsearch.lucene.index;

import de.rennevio.util.PFile;

import it.unimi.dsi.fastutil.objects.Object2ObjectMap;
import it.unimi.dsi.fastutil.objects.Object2ObjectOpenHashMap;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

public class GlobalTagMapper {
    /**
     * Language to (lowercased tag to synonym). Entries are never evicted, and a missing file is
     * cached as an empty map and not retried.
     */
    private final Object2ObjectMap<String, Object2ObjectMap<String, String>> languages = new Object2ObjectOpenHashMap<>();

    private static GlobalTagMapper instance = null;

    public static synchronized GlobalTagMapper getInstance() {
        if (instance == null) {
            instance = new GlobalTagMapper();
        }
        return instance;
    }

    private GlobalTagMapper() {

    }

    public synchronized String getSynonymForTag(String tag, String language) {
        Object2ObjectMap<String, String> mapping = languages.computeIfAbsent(language, (key) -> {
            Object2ObjectMap<String, String> tag2syn = new Object2ObjectOpenHashMap<>();
            String path = "$CADENAS_DATA/datasetup/taglist/taglist_" + language + ".csv";
            byte[] fileData = PFile.readFileContents(path);
            if (fileData != null && fileData.length > 0) {
                // An IOException ends reading, and the entries read so far stay cached.
                try (ByteArrayInputStream inputStream = new ByteArrayInputStream(fileData)) {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
                    String line;
                    while ((line = reader.readLine()) != null) {
                        String[] lineParts = line.split(";");
                        // Lines with fewer than five fields are skipped; column one is the tag and
                        // column five the synonym.
                        if (lineParts.length < 5) {
                            continue;
                        }
                        // For duplicate tags, compared in lowercase, the first line wins.
                        tag2syn.computeIfAbsent(lineParts[0].toLowerCase(), (m) -> lineParts[4]);
                    }
                } catch (IOException e) {
                }

            }
            return tag2syn;
        });

        // The tag is not lowercased here, so callers must pass it in lowercase; an unknown tag
        // gives null.
        return mapping.get(tag);
    }
}
