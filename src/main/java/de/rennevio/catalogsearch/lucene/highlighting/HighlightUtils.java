package de.rennevio.catalogsearch.lucene.highlighting;

import de.rennevio.catalogsearch.lucene.FieldDefinitions;
import de.rennevio.util.PIntPair;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.lucene.search.BooleanClause;

/**
 * Class containing miscellaneous utility functions for highlighting
 */
public final class HighlightUtils {

    private HighlightUtils() {
        // This should not be instantiated
    }

    /**
     * Merges the given adjacent tokens into one range of the index buffer.
     * The buffer is reset to -1 and the position of the first token's start offset
     * receives the largest end offset of all tokens.
     *
     * @param previousIndexBuffer      buffer to be reset with the merged values
     * @param adjacentFragments list containing highlighting positions which will be merged
     */
    public static void mergeHighlightTokenPositions(int[] previousIndexBuffer,
                                                    List<HighlightTokenContainer.HighlightToken> adjacentFragments) {
        // The whole buffer is reset, so only one slot holds a span afterwards. Example: tokens
        // [3,7) and [8,12) give buffer[3] = 12. An empty list leaves every slot at -1.
        Arrays.fill(previousIndexBuffer, HighlightingNode.NON_VALID_INDEX);
        int firstStartOffset = -1;
        for (HighlightTokenContainer.HighlightToken fragment : adjacentFragments) {
            if (firstStartOffset == -1) {
                firstStartOffset = fragment.startOffset();
            }
            if (previousIndexBuffer[firstStartOffset] < fragment.endOffset()) {
                previousIndexBuffer[firstStartOffset] = fragment.endOffset();
            }
        }
    }


    /**
     * Merges adjacent search spans of previous buffer.
     *
     * @param previousBuffer      buffer to be reset with the merged values
     * @param stemmedSearchTermsSize size of stemmed search terms
     * @param node        HighlightingNode
     */
    public static void mergeAdjacentSearchSpans(int[] previousBuffer, int stemmedSearchTermsSize,
                                                HighlightingNode node) {
        // The same searcher is reused for every valid start position in the buffer.
        PositionSpanSearcher pSpan = new PositionSpanSearcher();

        for (int i = 0; i < previousBuffer.length; i++) {
            if (previousBuffer[i] != HighlightingNode.NON_VALID_INDEX) { // -1 marks positions without a match
                pSpan.doSpanSearch(i, previousBuffer);
                if (pSpan.foundSpan(node.getQueryLength(), stemmedSearchTermsSize)) {
                    pSpan.addSpanToBuffer(previousBuffer);
                }
            }
        }
    }


    /**
     * This method collects into one collector node all must queries for each field referenced by the children
     * of the parent node.
     *
     * @param parent node whose must children are collected
     */
    public static void collectMisplacedHighlighting(HighlightingNode parent) {
        // Groups the MUST children by field. Only fields with two or more such children are
        // regrouped below.
        var nodesForField = new HashMap<String, List<HighlightingNode>>();
        for (var childNode : parent.children) {
            if (childNode.occur == BooleanClause.Occur.MUST) {
                putIntoListMap(nodesForField, childNode.field, childNode);
            }
        }

        for (var entry : nodesForField.entrySet()) {
            if (entry.getValue().size() > 1) {
                // The repeated children become SHOULD inside the joiner node, and the joiner node
                // itself is MUST. A field then counts as matched if any one of its values
                // highlights.
                var joinerNode = new BooleanHighlightingNode(null, parent);
                for (HighlightingNode repeatedNode : entry.getValue()) {
                    repeatedNode.occur = BooleanClause.Occur.SHOULD;
                    joinerNode.children.add(repeatedNode);
                    parent.children.remove(repeatedNode);
                }
                joinerNode.highlightPositions = joinerNode.getBoolLogicPositions(false);
                if (!joinerNode.highlightPositions.isEmpty()) {
                    joinerNode.highlighted = true;
                }
                joinerNode.occur = BooleanClause.Occur.MUST;
            }
        }
        // After regrouping, equal peers share their highlighted flag.
        parent.organizePeers();
    }

    /**
     * Checks, if two intervals (pairs) intersect
     *
     * @param firstPair  pair a
     * @param secondPair pair b
     * @return true if the pairs intersect, false otherwise
     */
    public static boolean doesIntersect(PIntPair firstPair, PIntPair secondPair) {
        // The ranges are closed, so touching ends count as intersecting. For example, [1,3] and
        // [3,5] intersect. The third clause covers the second pair fully containing the first.
        return (secondPair.first >= firstPair.first && secondPair.first <= firstPair.second)
                || (secondPair.second >= firstPair.first && secondPair.second <= firstPair.second)
                || (secondPair.first <= firstPair.first && secondPair.second >= firstPair.second);
    }

    /**
     * Removes the language group from language group fields.
     * Example: textvalues_prefix_de_lang -> textvalues_prefix
     *
     * @param lField The field that should be cut down
     * @return The shortened field as described above, if it ends with _lang, otherwise the unaltered lField
     */
    public static String removeLanguageGroup(String lField) {
        // Example with a two-letter language: "textvalues_prefix_de_lang" has length 25. The
        // "_lang" suffix starts at 20, and 20 - 2 - 1 = 17, so the result is "textvalues_prefix".
        if (lField.endsWith("_lang")) {
            int lastUnderScoreIndex = lField.length() - "_lang".length();
            int underScoreBeforeLanguageGroup = lastUnderScoreIndex - FieldDefinitions.getLanguageOfField(lField).length() - 1;
            return lField.substring(0, underScoreBeforeLanguageGroup);
        }
        return lField;
    }


    /**
     * Merge a string matching range (pair) into a collection of pairs. All pairs intersecting the new pair
     * (which grows while merging) are removed and replaced by one pair spanning all of them together with
     * the new pair. Pairs which are separate from it are left in place.
     *
     * @param newPositionValue     pair to be added/merged
     * @param currentPositionValue list pair is to be added/merged to
     */
    public static void mergeIntersectingPositions(PIntPair newPositionValue, Collection<PIntPair> currentPositionValue) {
        var pair = newPositionValue;
        // Removals are collected and applied after the loop. Removing from the collection while
        // iterating over it would break the iteration.
        Collection<PIntPair> positionsToRemove = new ArrayList<>();
        for (var currentPosition : currentPositionValue) {
            if (doesIntersect(currentPosition, pair)) {
                pair = new PIntPair(Math.min(currentPosition.first, pair.first),
                        Math.max(currentPosition.second, pair.second));
                positionsToRemove.add(currentPosition);
            }
        }

        currentPositionValue.removeAll(positionsToRemove);
        // The merged pair is appended at the end, so the collection is not kept in order. Example:
        // [1,3], [5,8] plus [2,6] gives [1,8].
        currentPositionValue.add(pair);
    }

    /**
     * Replaces umlaut vowels and sharp s with their plain variants (upper or lower case).
     *
     * @param input the String which may contain the umlaut vocals
     * @return String with replaced umlauts (ü -> u, Ü -> U, ß -> ss)
     */
    public static String replaceUmlaut(String input) {

        // "ß" becomes two characters, so the output can be longer than the input. Offsets in the
        // result then no longer line up one to one with the input.
        String output = input.replace("ü", "u")
                .replace("ö", "o")
                .replace("ä", "a")
                .replace("ß", "ss");

        // An upper-case umlaut followed by lower case or a space becomes the single plain capital,
        // as in "Über" to "Uber". The next step turns the remaining ones, such as those in
        // all-caps words, into the same letter.
        output = output
                .replaceAll("Ü(?=[a-zäöüß ])", "U")
                .replaceAll("Ö(?=[a-zäöüß ])", "O")
                .replaceAll("Ä(?=[a-zäöüß ])", "A");

        output = output
                .replace("Ü", "U")
                .replace("Ö", "O")
                .replace("Ä", "A");

        return output;
    }

    /**
     * This method adds all the int arraylists from the Int2ObjectOpenHashMap childMap to the
     * Int2ObjectOpenHashMap parentMap. If the same key is found in both sets, the value arraylist will
     * be merged, producing a unique set of all the nodes added for both highlightPositions map objects.
     *
     * @param parentMap  Int2ObjectOpenHashMap into which the values are merged
     * @param childMap   Int2ObjectOpenHashMap whose values are merged into parentMap
     */
    public static void mergeHighlightingPositions(Int2ObjectMap<List<PIntPair>> parentMap,
                                                  Int2ObjectMap<List<PIntPair>> childMap) {

        for (var entry :
                childMap.int2ObjectEntrySet()) {
            // For an absent key, the child's own list object is stored. Later changes to that list
            // are seen through both maps.
            boolean isKeyNotPresent = !parentMap.containsKey(entry.getIntKey());
            if (isKeyNotPresent) {
                parentMap.put(entry.getIntKey(), entry.getValue());
            } else {
                var childPositions = entry.getValue();
                // Each child position is merged into the parent's current list one at a time. The
                // list is changed in place.
                for (int i = 0; i < childPositions.size(); i++) {
                    var value = entry.getValue().get(i);
                    var replacement = updateExistingHighlightMapping(parentMap.get(entry.getIntKey()), value);

                    if (!replacement.isEmpty()) {
                        parentMap.replace(entry.getIntKey(), replacement);
                    } else {
                        parentMap.remove(entry.getIntKey());
                    }

                }
            }
        }
    }

    /**
     * Adds newPositionValue to the given list, merging it with any pairs it intersects. The list
     * is changed in place and returned.
     */
    public static List<PIntPair> updateExistingHighlightMapping(List<PIntPair> currentPositionValues,
                                                               PIntPair newPositionValue) {

        if (currentPositionValues.stream()
                .anyMatch(pIntPair -> doesIntersect(pIntPair, newPositionValue))) {
            mergeIntersectingPositions(newPositionValue, currentPositionValues);
        } else {
            currentPositionValues.add(newPositionValue);
        }

        return currentPositionValues.isEmpty() ? Collections.emptyList() : currentPositionValues;
    }

    public static void addNotPresentPositions(Iterable<Int2ObjectMap.Entry<List<PIntPair>>> objectList,
                                              Int2ObjectMap<List<PIntPair>> highlightPositions) {
        for (var entry : objectList
        ) {
            var key = entry.getIntKey();

            // When the key was absent, the entry's own list is inserted. Every pair then
            // intersects itself, so the next call adds nothing twice.
            highlightPositions.computeIfAbsent(key, v -> entry.getValue());
            addNonIntersectingPositions(highlightPositions, entry, key);
        }
    }

    private static void addNonIntersectingPositions(Int2ObjectMap<List<PIntPair>> highlightPositions,
                                                    Int2ObjectMap.Entry<List<PIntPair>> entry, int key) {
        List<PIntPair> currentValue = highlightPositions.get(key);
        // Only pairs that overlap no existing pair are added. Overlapping pairs are dropped, not
        // merged. currentValue must be mutable.
        List<PIntPair> addableValues =
                entry.getValue().stream()
                .filter(entryPair -> currentValue.stream()
                .noneMatch(currentPair -> doesIntersect(currentPair, entryPair)))
                .toList();

        currentValue.addAll(addableValues);
        highlightPositions.replace(key, currentValue);
    }

    public static <S, T> void putIntoListMap(Map<S, List<T>> map, S key, T object) {
        // The list is created on first use. A value already in it, by equals, is not added again,
        // so first-insertion order is kept.
        var list = map.computeIfAbsent(key, k -> new ArrayList<>());

        if (!list.contains(object)) {
            list.add(object);
        }
    }

    /**
     * Records the span from index to highlightingBuffer[index] for the fragment, merging it with
     * overlapping spans already stored.
     */
    public static void updateHighlightMap(Int2ObjectMap<List<PIntPair>> highlightMap, int fragIndex, int[] highlightingBuffer,
                                          int index) {
        if (highlightMap.containsKey(fragIndex)) {
            var replacement = HighlightUtils.updateExistingHighlightMapping(
                    highlightMap.get(fragIndex), new PIntPair(index, highlightingBuffer[index]));

            if (replacement.isEmpty()) {
                highlightMap.remove(fragIndex);
            } else {
                highlightMap.replace(fragIndex, replacement);
            }
        } else {
            highlightMap.put(fragIndex, createNewHighlightMapping(index, highlightingBuffer[index]));
        }
    }

    private static List<PIntPair> createNewHighlightMapping(int start, int end) {
        List<PIntPair> intList = new ArrayList<>();
        intList.add(new PIntPair(start, end));
        return intList;
    }

    /**
     * This function checks if all of the characters in sql like query match characters in a given string value.
     * In contrast to a regular prefix test (startWith), this function will explicitly only check if all characters
     * of the string will be matched by the prefix based on the rules of glob-like syntax as with the following syntaxes:
     * <table border="1" cellpadding="3">
     * <tr><th>Syntax</th> <th>Description</th></tr>
     * <tr><td><code>{@code *}</code></td><td>Matches arbitrarily many instances of arbitrary
     * characters</td></tr>
     * <tr><td><code>{@code ?}</code></td><td>Matches exactly one instance of an arbitrary
     * character</td></tr>
     * <tr><td><code>{@literal..}</code></td><td>Matches all other characters literally</td></tr>
     * </table>
     * <br>
     * (The syntax is thus differing from sql in the fact that %, _ are not a special character in this test)
     * <p>
     *
     * @param text        The test string
     * @param glob        The glob matching string
     * @param valuePrefix Bool which specifies if glob matching is a value- or key-prefix
     * @return if all characters of value are matched by glob
     */
    public static boolean matchGlob(CharSequence text, CharSequence glob, boolean valuePrefix) {
        // saveIndex and saveWild remember the text position and the glob position just after the
        // last '*'. On a mismatch, the '*' takes one more character and matching restarts from
        // there. Only the last '*' is ever backtracked to.
        int saveIndex = -1, saveWild = -1;
        int textPos = 0, queryPos = 0;
        while (textPos != text.length() && queryPos != glob.length()) {
            switch (glob.charAt(queryPos)) {
                case '*' -> { // save current string position and 'after *'
                    queryPos++;
                    saveIndex = textPos; // set back-point to last wildcard-occurrence
                    saveWild = queryPos;
                }
                case '?' -> {
                    textPos++;
                    queryPos++;
                }
                default -> {
                    if (glob.charAt(queryPos) != text.charAt(textPos)) {
                        if (saveWild == -1) {
                            return false;
                        } else {
                            // Example: glob "a*c" against "abbc". 'b' fails against 'c', so the
                            // '*' takes one more 'b' each time until 'c' lines up.
                            textPos = saveIndex + 1; // go back to back-point
                            queryPos = saveWild; // and to after-back-point
                            saveIndex = textPos; // set new back-point to the one after the last wildcard which matched
                        }
                    } else {
                        textPos++;
                        queryPos++;
                    }
                }
            }
        }
        // skip trailing * in query
        while (queryPos != glob.length() && glob.charAt(queryPos) == '*') {
            queryPos++;
        }
        // Leftover text fails unless valuePrefix is set or the glob ended with '*'. In that case
        // saveWild equals the glob length. Examples: "bolt" matches "bolts" only with valuePrefix.
        // "bolt*" matches "bolts" either way.
        if (!valuePrefix && textPos != text.length() && saveWild != glob.length()) {
            return false;
        } else {
            return glob.length() == queryPos;
        }
    }
}
