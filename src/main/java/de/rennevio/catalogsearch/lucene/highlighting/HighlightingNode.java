/*
 * Models one node of a tree that mirrors a query, and works out which character spans of the
 * request fragments match that node's field values. Creating a node records its field and value,
 * split by whether the field is language-specific, and appends the node to its parent's children.
 * highlightWith stores the address book and runs resolveHighlightPositions. That method analyses
 * the recorded values per requested language, picks the fragments whose field names fit, tokenises
 * each one and marks matching tokens in a buffer indexed by start offset, then stores the hits per
 * fragment index. The first language that yields a hit locks out the remaining languages and the
 * non-language values.
 */
package de.rennevio.catalogsearch.lucene.highlighting;

import de.rennevio.catalogsearch.HighlightingRequest;
import de.rennevio.catalogsearch.lucene.FieldDefinitions;
import de.rennevio.util.PIntPair;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.ints.IntList;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;
import org.apache.lucene.search.BooleanClause;

public abstract class HighlightingNode {
    /**
     * Marks a buffer slot that holds no span; it stays below any non-negative end offset, so an
     * unmarked start does not block matchHighlightCriteria.
     */
    public static final int NON_VALID_INDEX = -1;
    /**
     * queryLength starts at this value, so every non-empty fragment passes the length check and
     * validTermLength accepts any token, since -1 - 2 is below every length.
     */
    public static final int INVALID_LENGTH = -1;
    public static final int LENGTH_ALLOWANCE = 2;
    /**
     * un stemmed values for exclusivity
     */
    Int2ObjectMap<Map<String, List<String>>> unStemmedLanguageValues = new Int2ObjectOpenHashMap<>();
    /**
     * Values of fields without the _lang suffix, keyed by field; they are highlighted only when no
     * language pass found a hit.
     */
    Map<String, List<String>> unStemmedNonLanguageValues = new HashMap<>();
    /**
     * fragmentIndex : highlightingPositions
     */
    Int2ObjectMap<List<PIntPair>> highlightPositions = new Int2ObjectOpenHashMap<>();
    /**
     * Set by highlightWith; every highlight step reads the request and the fragment indices from
     * it, so it must be set before resolveHighlightPositions runs.
     */
    HighlightingAddressBook fragmentInventory;
    final HighlightingNodeStemmer stemmer = new HighlightingNodeStemmer();
    /**
     * Starts as Default; addFieldValue switches it to the group of the first _lang field, and
     * resolveHighlightPositions overwrites it with each requested language in turn, which steers
     * both the fragment lookup and the analysed field name.
     */
    FieldDefinitions.LanguageGroup languageOfChoice = FieldDefinitions.LanguageGroup.Default;

    // unit and attribute/file fields shall not be highlighted
    private final Collection<String> undesiredFieldStarters = new ArrayList<>(Arrays.asList(
            new String[]{"col_text_unit",
                    "col_text_attr_and_files"})
    );
    BooleanClause.Occur occur = BooleanClause.Occur.SHOULD;
    HighlightingNode parent = null;
    final List<HighlightingNode> children = new ArrayList<>();
    String field;
    String value;
    int queryLength = INVALID_LENGTH;
    boolean isTagCloud = false;
    /**
     * Changes during query execution
     */
    boolean highlighted = false;
    /**
     * Becomes true once any fragment token matches; it ends the language loop and skips the
     * non-language values.
     */
    boolean languageLocked = false;

    HighlightingNode() {
        this.field = "";
        this.value = "";
    }

    HighlightingNode(String field, String value, HighlightingNode parent) {
        this.field = field;
        this.value = value;
        // The field and value go into the value maps first, then the node is appended to the
        // parent's children list.
        addFieldValue(field, value);
        setParent(parent);
    }

    /**
     * Overloads rather than overrides equals(Object), so only calls whose argument is statically a
     * HighlightingNode reach it; it compares every non-transient field by reflection, with none
     * excluded.
     */
    public boolean equals(HighlightingNode other) {
        return EqualsBuilder.reflectionEquals(this, other, new HashSet<>());
    }

    @Override
    public String toString() {
        return new ToStringBuilder(this, ToStringStyle.NO_CLASS_NAME_STYLE)
                .append("value", value)
                .append("field", field)
                .append("highlighted", highlighted)
                .append("occur", occur)
                .append("queryLength", queryLength)
                .append("highlightingPositions", highlightPositions.size())
                .toString();
    }

    /**
     * Correct Tree structure is important for correct highlighting
     * !!! Don't call when iterating over !!!
     * !! highlighting must be resolved  on leave it is pointless !!
     */
    public void detachFromParent() {
        // Requires a parent. The parent drops this node and, if that leaves it childless, detaches
        // from its own parent, so removal cascades upward until it reaches a node that still has
        // children or has no parent.
        parent.onChildDetached(this);
        // The cascade has already removed this node from the parent's list, so the removal inside
        // setParent finds nothing and only the link is cleared.
        setParent(null);
    }

    /**
     * Correct Tree structure is important for correct highlighting
     * !!! Don't call when iterating over !!!
     * !! highlighting must be resolved  on leave it is pointless !!
     */
    public void onChildDetached(HighlightingNode child) {
        children.remove(child);
        if (children.isEmpty() && parent != null) {
            detachFromParent();
        }
    }

    public void transmitNodes(IHighlightingInfoReceiver receiver) {
        // Nodes on unit or attribute/file fields are cut from the tree instead of being reported,
        // which can also prune ancestors that are left empty.
        if (filterNode()) {
            detachFromParent();
            return;
        }
        receiver.receiveNode(this);
    }

    public boolean filterNode() {
        // A prefix test: col_text_unit_x is filtered, col_text_name is not.
        return undesiredFieldStarters.stream()
                .anyMatch(undesiredFieldStarter -> field.startsWith(undesiredFieldStarter));
    }

    /**
     * Changing parent changes tree structure and not reentrant, synchronization strongly recommended
     */
    public void setParent(HighlightingNode parent) {
        if (this.parent != null) {
            // List.remove uses equals(Object), which this class does not override, so the node is
            // removed by identity even when a sibling is reflection-equal.
            this.parent.children.remove(this);
        }
        this.parent = parent;
        if (parent != null) {
            parent.children.add(this);
        }
    }

    public void highlightWith(HighlightingAddressBook fragmentInventory) {
        // Stored first because resolveHighlightPositions reads the request and the fragment
        // indices through it.
        this.fragmentInventory = fragmentInventory;
        resolveHighlightPositions();
    }

    public void resolveHighlightPositions() {
        // Languages are tried in request order; each pass analyses only the values recorded under
        // that language's group, or an empty map when there are none.
        for (String language : fragmentInventory.request.languageList) {
            languageOfChoice = FieldDefinitions.getLanguageGroup(language);
            highlight(stemmer.stemValues(unStemmedLanguageValues.getOrDefault(languageOfChoice.ordinal(), new HashMap<>()), fragmentInventory));
            // A hit in this language stops the loop, so later languages are not tried.
            if (languageLocked) {
                break;
            }
        }
        // Non-language values are highlighted only if no language pass produced a hit.
        if (!languageLocked) {
            highlight(stemmer.stemValues(unStemmedNonLanguageValues, fragmentInventory));
        }
        // The flag reflects the positions gathered over all passes of this call.
        highlighted = !highlightPositions.isEmpty();
    }

    /**
     * enable peers to evaluate highlighting
     * set same field same value multiple times
     */
    public void organizePeers() {
        // Compares every ordered pair of distinct children with the reflection-based overload and
        // ORs the first child's highlighted flag into any sibling it equals.
        for (HighlightingNode child : children) {
            for (HighlightingNode otherChild : children) {
                if (child == otherChild) {
                    continue;
                }
                if (child.equals(otherChild)) {
                    otherChild.highlighted = otherChild.highlighted || child.highlighted;
                }
            }
        }
    }

    /**
     * Find all highlighting information
     */
    public void highlight(Map<String, HighlightTokenContainer> valueMap) {
        for (Map.Entry<String, HighlightTokenContainer> entry : valueMap.entrySet()) {
            String valueField = entry.getKey();
            HighlightTokenContainer searchTerms = entry.getValue();
            // The language-specific index is checked first, then the non-language index for the
            // same field name; a field absent from both is skipped.
            IntList indices = fragmentInventory.getFragmentIndicesForLangField(languageOfChoice, valueField);
            if (indices == null) {
                indices = fragmentInventory.getFragmentIndicesForNonLangField(valueField);
            }
            if (indices == null) {
                continue;
            }
            for (Integer index :
                    indices) {

                HighlightingRequest.Fragment fragment = fragmentInventory.request.fragments.get(index);
                int fragmentValueLength = fragment.value.length();

                // A fragment qualifies if its value is long enough for queryLength and it lists
                // this exact field among its field names.
                boolean validNode = attemptNodeHighlight(fragment, valueField, fragmentValueLength);
                if (!validNode) {
                    String reformattedField;
                    // Second try: non-tag fields have their language group stripped and col_text_
                    // swapped for col_number_; tag fields use the bare col_text_ prefix, which
                    // accepts any fragment that carries a col_text_ field.
                    if (!valueField.startsWith("col_text_tags_")) {
                        reformattedField = HighlightUtils.removeLanguageGroup(valueField)
                                .replace("col_text_", "col_number_");
                    } else {
                        reformattedField = "col_text_";
                    }
                    validNode = attemptNodeHighlight(fragment, reformattedField, fragmentValueLength);
                }
                if (validNode) {
                    // Analysis uses the original valueField even when the fragment was accepted
                    // under the reformatted field name.
                    int[] highlightingBuffer = findHighlightPositions(searchTerms, valueField, fragment.value, fragmentValueLength);
                    // A number field with no hit at all is analysed again as the matching
                    // col_text_ field, and that result replaces the empty buffer.
                    if (valueField.startsWith("col_number_") && Arrays.stream(highlightingBuffer).allMatch(v -> v == NON_VALID_INDEX)) {
                        // nothing found in the number field, retry as text field
                        highlightingBuffer = findHighlightPositions(searchTerms, valueField.replace("col_number_", "col_text_"), fragment.value, fragmentValueLength);
                    }
                    updateHighlights(highlightingBuffer, index);
                    // Any marked slot locks the current language for resolveHighlightPositions.
                    languageLocked = languageLocked ||
                            Arrays.stream(highlightingBuffer).anyMatch(i -> i != NON_VALID_INDEX);
                }
            }
        }
    }

    public boolean attemptNodeHighlight(HighlightingRequest.Fragment frag,
                                        String field, int fragLength) {
        // Fails on an empty fragment value or an empty field name; otherwise the field must appear
        // exactly in fieldNames, or be col_text_ with some field name containing it.
        return fragAndFieldValueLengthValid(frag.value, field, fragLength)
                && (
                Arrays.asList(frag.fieldNames).contains(field) ||
                        (field.equals("col_text_")
                                && Arrays.stream(frag.fieldNames).anyMatch(lField ->
                                lField.contains("col_text_")))
        );
    }

    /**
     * Only slots holding an end offset are passed on, each with its start index i in the buffer.
     */
    protected void updateHighlights(int[] highlightingBuffer, int fragIndex) {
        for (int i = 0; i < highlightingBuffer.length; i++) {
            if (highlightingBuffer[i] != NON_VALID_INDEX) {
                HighlightUtils.updateHighlightMap(highlightPositions, fragIndex, highlightingBuffer, i);
            }
        }
    }

    public int[] findHighlightPositions(HighlightTokenContainer searchTerms,
                                        String field, String fragmentValue, int fragmentValueLength) {
        // positions -> end offset
        int[] highlightingBuffer = new int[fragmentValueLength];
        // Slots are indexed by start offset within the fragment value and hold that span's end
        // offset, or -1.
        Arrays.fill(highlightingBuffer, NON_VALID_INDEX);
        determineHighlightSpans(field, fragmentValue, searchTerms, highlightingBuffer);
        // If analysis failed, the buffer can still be all -1, and the caller then records nothing.
        return highlightingBuffer;
    }

    public boolean fragAndFieldValueLengthValid(CharSequence value, CharSequence field, int valueLength) {
        return !value.isEmpty()
                && valueLength >= getQueryLength()
                && !field.isEmpty();
    }

    private void determineHighlightSpans(String field, String fragmentValue, HighlightTokenContainer stemmedSearchTerms, int[] previousIndexBuffer) {
        // An IOException from tokenising is swallowed, which leaves the buffer as it was filled up
        // to that point.
        try {
            String analyzableField = field;
            // Text fields are analysed in their language variant, the field name plus _, the
            // lower-cased group text and _lang; Default and non-text fields keep their name.
            if (languageOfChoice != FieldDefinitions.LanguageGroup.Default
                    && field.startsWith("col_text_")) {
                analyzableField = analyzableField + "_" + languageOfChoice.toString().toLowerCase() + "_lang";
            }
            HighlightTokenContainer tokenContainer = HighlightTokenContainer.build(fragmentValue, analyzableField, fragmentInventory);
            analyseFragmentStream(tokenContainer, stemmedSearchTerms, previousIndexBuffer);
        } catch (IOException ignored) {
        }
    }

    public void analyseFragmentStream(HighlightTokenContainer fragmentTokenContainer, HighlightTokenContainer stemmedSearchTerms, int[] previousIndexBuffer) throws IOException {
        // Subclasses can override this hook to change matching; the base behaviour is
        // standardHighlight.
        standardHighlight(fragmentTokenContainer, stemmedSearchTerms, previousIndexBuffer);
    }

    private boolean validTermLength(HighlightTokenContainer.HighlightToken highlightToken) {
        // Tokens may be up to LENGTH_ALLOWANCE characters shorter than queryLength: with
        // queryLength 6, a 4-character search token passes and a 3-character one fails.
        return getQueryLength() - LENGTH_ALLOWANCE <= highlightToken.length();
    }

    /**
     * General highlighting criterion
     *
     * @param searchToken      search term
     * @param fragmentToken    highlight detection candidate
     * @param highlightingBuffer start offset -> end offset of spans already highlighted
     * @return true if current highlightToken matches search term
     */
    protected boolean matchHighlightCriteria(HighlightTokenContainer.HighlightToken searchToken,
                                             HighlightTokenContainer.HighlightToken fragmentToken,
                                             int[] highlightingBuffer) {
        if (!validTermLength(searchToken)) {
            return false;
        }
        // it is possible if search term contains
        // more than one word on the same offsets
        // each search term needs its own highlighting span(s)
        if (highlightingBuffer[fragmentToken.startOffset()] >= fragmentToken.endOffset()) {
            // A span already recorded at this start that reaches this token's end or beyond blocks
            // a repeat match.
            return false;
        }
        String searchWord = searchToken.term();
        String fragmentWord = fragmentToken.term();
        double adjustmentFactor = 0.75;
        int searchLength = searchWord.length();

        double adjustedFragmentLength = fragmentWord.length() * adjustmentFactor;
        // A prefix match counts only for fragment tokens not flagged as complete words, and only
        // when the search word covers at least 75% of the fragment word: abcd (4) matches abcde (5
        // x 0.75 = 3.75) but not abcdef (6 x 0.75 = 4.5).
        boolean correctLength = !fragmentToken.completeWord()
                && fragmentWord.startsWith(searchWord)
                && searchLength >= adjustedFragmentLength;
        return searchWord.equals(fragmentWord) || correctLength;
    }

    public void standardHighlight(HighlightTokenContainer fragmentTokenContainer, HighlightTokenContainer stemmedSearchTerms, int[] highlightingBuffer) {

        // Each fragment token is checked against every search token; a match writes the token's
        // end into its start slot, which then blocks a later search token on the same span.
        for (HighlightTokenContainer.HighlightToken fragmentToken : fragmentTokenContainer.tokens) {
            for (HighlightTokenContainer.HighlightToken searchToken : stemmedSearchTerms.tokens) {
                if (matchHighlightCriteria(searchToken, fragmentToken, highlightingBuffer)) {
                    highlightingBuffer[fragmentToken.startOffset()] = fragmentToken.endOffset();
                }
            }
        }
    }

    public boolean isHighlighted() {
        return highlighted;
    }

    public void setQueryLength(int length) {
        // Keeps the largest length seen: after 3 and then 5, a later 4 leaves 5.
        if (length < queryLength) {
            return;
        }
        queryLength = length;
    }

    public int getQueryLength() {
        return queryLength;
    }

    public void addFieldValue(String field, String value) {
        if (field.endsWith("_lang")) {
            // The language group is derived from the language part of the field name.
            FieldDefinitions.LanguageGroup lang = FieldDefinitions.getLanguageGroup(FieldDefinitions.getLanguageOfField(field));
            if (languageOfChoice == FieldDefinitions.LanguageGroup.Default) {
                // use the language of this node as this node prevails
                languageOfChoice = lang;
            }
            // getOrDefault hands back a fresh map that is stored only while empty, so the list map
            // filled below is the one kept under this group's ordinal.
            Map<String, List<String>> valueMap = unStemmedLanguageValues.getOrDefault(lang.ordinal(), new HashMap<>());
            if (valueMap.isEmpty()) {
                unStemmedLanguageValues.put(lang.ordinal(), valueMap);
            }
            HighlightUtils.putIntoListMap(valueMap, field, value);
        } else {
            HighlightUtils.putIntoListMap(unStemmedNonLanguageValues, field, value);
        }
    }
}
