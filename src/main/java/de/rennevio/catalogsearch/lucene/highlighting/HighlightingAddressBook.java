package de.rennevio.catalogsearch.lucene.highlighting;

import de.rennevio.catalogsearch.HighlightingRequest;
import de.rennevio.catalogsearch.lucene.FieldDefinitions;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.ints.IntList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * This object stores all the context necessary between HighlightingNodes for finding tokens.
 * <p>
 * This means the indices of matching fragments and all respective field names corresponding to fragments requested from
 * the client.
 */
public class HighlightingAddressBook {

    /**
     * Tracks whether the per-language field map of a language group has been built yet.
     */
    private enum GenerationState {
        NOT_GENERATED,
        GENERATED
    }

    public Map<String, HighlightTokenContainer> tokenCache = new HashMap<>();
    /**
     * Maps language group ordinal to field to fragment indices. Each entry is built lazily in
     * generateValuesForLang.
     */
    Int2ObjectMap<Map<String, IntList>> fragmentsForLanguage = new Int2ObjectOpenHashMap<>();
    Map<String, IntList> nonLanguageFragments = new HashMap<>();
    private final Int2ObjectMap<IntList> languageIndices = new Int2ObjectOpenHashMap<>();
    /**
     * Only groups from request.languageList get a state here.
     */
    private final Int2ObjectMap<GenerationState> languageGenerationNeedStates = new Int2ObjectOpenHashMap<>();
    private boolean nonLanguageFragmentsGenerated = false;

    final HighlightingRequest request;

    public HighlightingAddressBook(HighlightingRequest request) {
        this.request = request;
        // collect the fragment indices per language group of their language fields
        for (int index = 0; index < request.fragments.size(); index++) {
            HighlightingRequest.Fragment fragment = request.fragments.get(index);
            for (String field : fragment.fieldNames) {
                // A fragment index is added once per _lang field. A fragment with two fields in
                // the same group is listed twice.
                if (field.endsWith("_lang")) {
                    FieldDefinitions.LanguageGroup lang =
                            FieldDefinitions.getLanguageGroup(FieldDefinitions.getLanguageOfField(field));
                    languageIndices.computeIfAbsent(lang.ordinal(), k -> new IntArrayList()).add(index);
                }
            }
        }
        for (String lang : request.languageList) {
            FieldDefinitions.LanguageGroup langGroup = FieldDefinitions.getLanguageGroup(lang);
            // putIfAbsent, because several requested languages can share one group and need only
            // one state.
            languageGenerationNeedStates.putIfAbsent(langGroup.ordinal(), GenerationState.NOT_GENERATED);
        }
    }

    /**
     * Gets a IntArrayList of fragment indices for a normal or language field.
     *
     * @param field Field to search fragment indices in. E.g. "textvalues_prefix_de_lang" or "isbn"
     * @return A {@link IntList}
     */
    public IntList getFragmentIndicesForLangField(String field) {
        FieldDefinitions.LanguageGroup lang =
                FieldDefinitions.getLanguageGroup(FieldDefinitions.getLanguageOfField(field));
        return getFragmentIndicesForLangField(lang, field);
    }

    /**
     * Gets a IntArrayList of fragment indices for a normal or language field.
     *
     * @param lang  Language group in which's map to search the indices
     * @param field Field to search fragment indices in. E.g. "textvalues_prefix_de_lang" or "isbn"
     * @return A {@link IntList}
     */
    public IntList getFragmentIndicesForLangField(FieldDefinitions.LanguageGroup lang, String field) {
        // A group missing from request.languageList has no state, so get returns null. Its map is
        // then never built, and the lookups below fall through to the fallbacks.
        if (languageGenerationNeedStates.get(lang.ordinal()) == GenerationState.NOT_GENERATED) {
            generateValuesForLang(lang);
        }

        IntList result = null;

        Map<String, IntList> fragmentMap = fragmentsForLanguage.get(lang.ordinal());
        if (fragmentMap != null) {
            result = fragmentMap.get(field);
        }

        // special case: these fields collect the fragments of other fields (nb, nn, nt and, except for
        // standards, textvalues) of the same language
        if (result == null && (field.startsWith("col_text_tags_") || field.contains("cls_standards"))) {
            // The indices of the listed fields are concatenated. A fragment that carries several
            // of these fields appears more than once.
            result = new IntArrayList();
            String textLang = lang.toString().toLowerCase();
            // The suffix is built from the lower-cased group name, the same way
            // generateValuesForLang matches fields.
            String langPostFix = "_" + textLang + "_lang";
            ArrayList<String> listOfFields = new ArrayList<>(Arrays.asList("nb", "nn", "nt"));
            if (!field.contains("cls_standards")) {
                listOfFields.add("textvalues");

            }
            for (String fieldPrefix : listOfFields) {
                Map<String, IntList> fragments = fragmentsForLanguage.get(lang.ordinal());
                if (fragments != null) {
                    IntList tempList = fragments.get(fieldPrefix + langPostFix);
                    if (tempList != null) {
                        result.addAll(tempList);
                    }
                }
            }
            if (field.contains("cls_standards")) {
                IntList additionalDataFragments = getFragmentIndicesForNonLangField(field);
                if (additionalDataFragments != null) {
                    result.addAll(additionalDataFragments);
                }
            }
        }

        if (result == null && field.startsWith("textvalues")) {
            // fall back to the exact text values, which are not stored per language
            result = getFragmentIndicesForNonLangField("textvalues_exact");
        }


        // col_text_tags_ fields never get here, because the special case above always sets result.
        if (result == null && field.startsWith("col_text_")) {
            // The col_number_ field without its language group is looked up in the language map
            // first, then among the non-language fields.
            String newField = HighlightUtils.removeLanguageGroup(field.replace("col_text_", "col_number_"));

            Map<String, IntList> fragments = fragmentsForLanguage.get(lang.ordinal());
            if (fragments != null) {
                result = fragments.get(newField);
            }
            if (result == null) {
                result = getFragmentIndicesForNonLangField(newField);
            }
        }
        return result;
    }

    /**
     * Gets a IntArrayList of fragment indices for a non-language-group field.
     *
     * @param field    Field to search fragment indices in. E.g. "isbn"
     * @return A {@link IntList}
     */
    public IntList getFragmentIndicesForNonLangField(String field) {
        // Built once, on the first lookup, over all fragments.
        if (!nonLanguageFragmentsGenerated) {
            generateNonLangValues();
        }
        return nonLanguageFragments.get(field);
    }


    /**
     * If no fragment has a field in this group, the state stays NOT_GENERATED. This check then
     * runs again on every lookup.
     */
    private void generateValuesForLang(FieldDefinitions.LanguageGroup lang) {
        IntList langValueIndices = languageIndices.get(lang.ordinal());
        if (langValueIndices == null) {
            return;
        }
        Map<String, IntList> fragmentsForLang = new HashMap<>();
        String stringLang = lang.toString().toLowerCase();
        for (int index : langValueIndices) {
            HighlightingRequest.Fragment fragment = request.fragments.get(index);
            for (String field : fragment.fieldNames) {
                // languageIndices lists a fragment for any _lang field in the group. This check
                // keeps only the fields with this group's own suffix.
                if (field.endsWith(stringLang + "_lang")) {
                    fragmentsForLang.computeIfAbsent(field, k -> new IntArrayList()).add(index);
                }
            }
        }
        fragmentsForLanguage.put(lang.ordinal(), fragmentsForLang);
        languageGenerationNeedStates.put(lang.ordinal(), GenerationState.GENERATED);
    }

    private void generateNonLangValues() {
        for (int index = 0; index < request.fragments.size(); index++) {
            HighlightingRequest.Fragment fragment = request.fragments.get(index);
            if (fragment != null) {
                for (String field : fragment.fieldNames) {
                    if (!field.endsWith("_lang")) {
                        nonLanguageFragments.computeIfAbsent(field, k -> new IntArrayList()).add(index);
                    }
                }
            }
        }
        nonLanguageFragmentsGenerated = true;
    }
}
