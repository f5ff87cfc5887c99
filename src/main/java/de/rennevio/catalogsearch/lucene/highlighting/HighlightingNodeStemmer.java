/*
 * Turns a node's raw values into analysed token containers, one per field, so that matching
 * compares analysed query values with analysed fragment tokens.
 */
package de.rennevio.catalogsearch.lucene.highlighting;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HighlightingNodeStemmer {
    public Map<String, HighlightTokenContainer> stemValues(Map<String, List<String>> unStemmedValues,
                                                           HighlightingAddressBook fragmentInventory) {
        Map<String, HighlightTokenContainer> stemmedValues = new HashMap<>();
        unStemmedValues.forEach(
                (field, valueList) -> {
                    // Sorts the caller's list in place, so the joined text does not depend on
                    // insertion order: values b and a become "a b".
                    valueList.sort(String::compareTo);
                    String buildingString = String.join(" ", valueList);
                    HighlightTokenContainer tokenContainer = HighlightTokenContainer.build(buildingString, field, fragmentInventory);
                    // Fields whose container comes back null are left out of the result.
                    if (tokenContainer != null) {
                        stemmedValues.put(field, tokenContainer);
                    }
                }
        );
        return stemmedValues;
    }
}
