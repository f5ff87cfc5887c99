/*
 * Decodes a binary highlighting request into a query, a requester name, highlight tags, a language
 * list and fragments, giving each fragment the index field names it should be matched in.
 * fromBinary reads the stream in a fixed order and builds field names from typeMap and langFields.
 * mergeFields appends one language-specific name per language after the fixed names. Each
 * fragment's own language joins the request's language list only after all fragments are built.
 */
package de.rennevio.catalogsearch;

import de.rennevio.util.PDataStream;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public class HighlightingRequest
{
    /**
     * One value to highlight, with the index fields to look in; convertedValue stays NaN unless
     * the stream carried a number.
     */
    public static class Fragment
    {
        public String[] fieldNames;
        public String value;
        public double convertedValue = Double.NaN;
        public int physicalQuantity = 0;

        @Override
        public String toString()
        {
            return value;
        }
    }

    public String searchQuery;
    public String requesterName;
    public List<Fragment> fragments = null;
    public String preTag = "";
    public String postTag = "";
    public List<String> languageList = null;
    
    /**
     * Maps a fragment type to fixed field names. When a type has more than one name and a variable
     * name is given, fromBinary appends that name to the last entry, so "nn" with "len" gives
     * "nn_exactlen".
     */
    private final static Map<String, String[]> typeMap = new HashMap<>();
    private static final Map<String, String[]> langFields;
    
    static
    {
        typeMap.put("catalog", new String[]{"catalog"} );
        typeMap.put("nn", new String[]{"col_text_tags", "nn_exact"});
        typeMap.put("nt", new String[]{"col_text_tags", "nt_exact"});
        typeMap.put("nb", new String[]{"col_text_tags", "nb_exact"});
        typeMap.put("text", new String[]{"numbervalues", "textvalues_exact", "col_text_", "col_number_"});
        typeMap.put("numeric", new String[]{"numbervalues", "textvalues_exact", "col_number_"});
        typeMap.put("classid", new String[]{"classid"});
        typeMap.put("topo", new String[]{"topoanyvalue"});
        
        // The % in each template is later replaced by a language code, so "nn_%_lang" becomes
        // "nn_de_lang" for "de".
        final String langPostfix = "_%_lang";
        langFields = new HashMap<>();
        langFields.put("nn", new String[]{"nn" + langPostfix});
        langFields.put("nt", new String[]{"nt" + langPostfix});
        langFields.put("nb", new String[]{"nb" + langPostfix});
        langFields.put("text", new String[]{"textvalues" + langPostfix});
    }
    
    public static HighlightingRequest fromBinary(byte[] data)
    {
        HighlightingRequest request = new HighlightingRequest();
        // The values below are read in the order the writer wrote them; changing any read shifts
        // every later value.
        PDataStream stream = new PDataStream(data, 0, data.length);
        request.searchQuery = Objects.requireNonNullElse(stream.readString(), "");
        request.requesterName = Objects.requireNonNullElse(stream.readString(), "");
        request.preTag = Objects.requireNonNullElse(stream.readString(), "");
        request.postTag = Objects.requireNonNullElse(stream.readString(), "");
        request.languageList = new ArrayList<>();
        List<String> languages = stream.readStringList();
        // Null, empty and repeated languages are dropped, and the first-seen order is kept.
        if (languages != null)
            for (String lang : languages)
                if (lang != null && !lang.isEmpty())
                    if (!request.languageList.contains(lang))
                        request.languageList.add(lang);
        if (request.preTag.isEmpty())
            request.preTag = "<b>";
        if (request.postTag.isEmpty())
            request.postTag = "</b>";

        // A count of zero or less leaves fragments null, not an empty list.
        int countFragments = stream.readInt();
        if (countFragments > 0)
        {
            Set<String> additionalLanguages = new HashSet<>(); // add every found language to make sure they can be found in the index
            request.fragments = new ArrayList<>();
            for (int i = 0; i < countFragments; i++)
            {
                String fieldType = stream.readString();
                if (fieldType == null || fieldType.isEmpty())
                    fieldType = "text";
                String value = Objects.requireNonNullElse(stream.readString(), "");
                String variableName = Objects.requireNonNullElse(stream.readString(), "").toLowerCase();
                String language = Objects.requireNonNullElse(stream.readString(), "");
                double convertedValue = Double.NaN;
                // The double is present only when the flag before it is true.
                if (stream.readBool())
                    convertedValue = stream.readDouble();
                int pq = stream.readInt();
                if (!language.isEmpty())
                    additionalLanguages.add(language);

                // Types absent from typeMap give null here. If langFields has no entry either,
                // mergeFields returns null and the fragment is dropped, so there can be fewer
                // fragments than the count read.
                String[] fixNames = typeMap.getOrDefault(fieldType, null);
                if (!variableName.isEmpty() && fixNames != null && fixNames.length > 1) // selected fields (according to typeMap)
                {
                    ArrayList<String> fixList = new ArrayList<>(Arrays.asList(fixNames));
                    // Example: type "text", variable "len", languages [de, en] and fragment
                    // language "fr" give numbervalues, textvalues_exact, col_text_,
                    // col_number_len, then col_text_len_de_lang, col_text_len_en_lang and
                    // col_text_len_fr_lang. mergeFields then adds textvalues_de_lang,
                    // textvalues_en_lang and textvalues_fr_lang.
                    fixList.set(fixList.size() - 1, fixList.get(fixList.size() - 1) + variableName);
                    // add searches by variableName for every language
                    for (String lang : request.languageList)
                        fixList.add("col_text_" + variableName + "_" + lang + "_lang");
                    // add searches by variableName for also the languge of the attribute if it is not in languageList
                    if (!language.isEmpty() && !request.languageList.contains(language))
                        fixList.add("col_text_" + variableName + "_" + language + "_lang");
                    fixNames = fixList.toArray(new String[0]);
                }

                String[] langNames = langFields.getOrDefault(fieldType, null);
                String[] fieldNames = mergeFields(fixNames, langNames, request.languageList, language);
                if (fieldNames != null)
                {
                    Fragment frag = new Fragment();
                    frag.fieldNames = fieldNames;
                    frag.value = value;
                    frag.convertedValue = convertedValue;
                    frag.physicalQuantity = pq;
                    request.fragments.add(frag);
                }
            }
            request.languageList.addAll(additionalLanguages);
        }
        return request;
    }
    
    /**
     * Puts fixNames first. Then, for each template, it adds one name per listed language, followed
     * by the additional language when that is non-empty and not already listed. The array size is
     * computed beforehand to match exactly. With no templates, fixNames comes back unchanged,
     * possibly null. languageList and additionalLanguage must not be null. Example: one fixed
     * name, template "nt_%_lang", languages [de, en] and extra "fr" give 1 + 2 + 1 = 4 names.
     */
    public static String[] mergeFields(String[] fixNames, String[] langNames, List<String> languageList, String additionalLanguage)
    {
        if (langNames == null)
            return fixNames;
        
        int count = 0;
        if (fixNames != null)
            count = fixNames.length;
        count += langNames.length * languageList.size();
        boolean addLang = !additionalLanguage.isEmpty() && !languageList.contains(additionalLanguage);
        if (addLang)
            count += langNames.length;
        
        String[] result = new String[count];
        int pos = 0;
        
        if (fixNames != null)
        {
            System.arraycopy(fixNames, 0, result, 0, fixNames.length);
            pos = fixNames.length;
        }
        
        for (String lname : langNames)
        {
            for (String language : languageList)
                result[pos++] = lname.replace("%", language);
            if (addLang)
                result[pos++] = lname.replace("%", additionalLanguage);
        }
        
        return result;
    }
}
