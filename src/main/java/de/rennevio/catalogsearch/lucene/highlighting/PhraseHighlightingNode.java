/*
 * Wraps a phrase query item for highlighting. The constructor turns each phrase item into a list
 * of candidate terms paired with a "found" flag, joins the item values into this node's value and,
 * when the parent is an OrHighlightingNode, sets that parent's phrase, strict and numerical flags.
 * resolveHighlightPositions stems each fragment of the node's field and calls
 * findHighlightPositions, which runs phraseHighlight to mark matching tokens, join neighbouring
 * matches and keep only joined spans that contain a term of every item. Positions are committed
 * only when every item's flag is set, and the flags are then reset for the next fragment.
 * transmitNodes passes the field and value up to the parent and hands the node to the receiver.
 */
package de.rennevio.catalogsearch.lucene.highlighting;

import de.rennevio.catalogsearch.HighlightingRequest;
import de.rennevio.catalogsearch.lucene.queryparser.psolquery.PSolQueryItem;
import de.rennevio.catalogsearch.lucene.queryparser.psolquery.PSolQueryItemAutomaton;
import de.rennevio.catalogsearch.lucene.queryparser.psolquery.PSolQueryItemBoost;
import de.rennevio.catalogsearch.lucene.queryparser.psolquery.PSolQueryItemExact;
import de.rennevio.catalogsearch.lucene.queryparser.psolquery.PSolQueryItemPhrase;
import de.rennevio.catalogsearch.lucene.queryparser.psolquery.PSolQueryItemTerm;
import de.rennevio.catalogsearch.lucene.queryparser.psolquery.PSolQueryItemTermList;
import de.rennevio.util.NumUtils;
import de.rennevio.util.PGenericPair;
import de.rennevio.util.PLogger;

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.ints.IntList;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PhraseHighlightingNode extends HighlightingNode {
    private final PSolQueryItemPhrase phraseItem;
    /**
     * Holds the parent only when it is an OrHighlightingNode, and is null otherwise, so the flag
     * updates in processPhraseQueryElements are skipped for other parents.
     */
    private final OrHighlightingNode parentRef;

    private static final PLogger logger = new PLogger(PhraseHighlightingNode.class.getSimpleName());

    /**
     * One entry per phrase item, in item order. The list holds the item's candidate terms, and the
     * Boolean is set once that item has been found in the fragment currently being processed. This
     * state is shared across fragments, so it has to be reset after each one.
     */
    private final List<PGenericPair<List<String>, Boolean>> queryItemList = new ArrayList<>();

    public PhraseHighlightingNode(PSolQueryItemPhrase phraseItem, HighlightingNode parent) {
        super(phraseItem.getSearchField(), "", parent);
        createItemList(phraseItem);
        this.phraseItem = phraseItem;
        if (parent instanceof OrHighlightingNode orParent) {
            parentRef = orParent;
        } else {
            parentRef = null;
        }
        // This must run last: it reads phraseItem, parentRef and field, so both of those fields
        // have to be assigned first.
        processPhraseQueryElements();
    }

    private void createItemList(PSolQueryItemPhrase phraseItem) {
        for (PSolQueryItem item : phraseItem.getItemList()) {
            queryItemList.add(createSearchTermsItem(item));
        }
    }

    /**
     * Boost items are unwrapped recursively. An exact item contributes the text after the first
     * colon of its toString(), up to any second colon. A term list contributes all of its terms,
     * sorted shortest first. An automaton item contributes nothing, and any other item type is
     * only logged. A term list that stays empty can never have its flag set.
     */
    private PGenericPair<List<String>, Boolean> createSearchTermsItem(PSolQueryItem item) {
        List<String> searchTerms = new ArrayList<>();
        if (item instanceof PSolQueryItemBoost boostItem) {
            return createSearchTermsItem(boostItem.getChildItem());
        } else if (item instanceof PSolQueryItemExact exactNode) {
            searchTerms.add(exactNode.toString().split(":")[1]);
        } else if (item instanceof PSolQueryItemTerm termNode) {
            searchTerms.add(termNode.getTerm().text());
        } else if (item instanceof PSolQueryItemTermList termListNode) {
            for (PSolQueryItemTermList.TermItem termItem : termListNode.getTermList()) {
                searchTerms.add(termItem.getTerm().text());
            }
            searchTerms.sort(Comparator.comparingInt(String::length));
        } else if (item instanceof PSolQueryItemAutomaton) {
            // Automaton items contribute no search terms
        } else {
            if (item == null) {
                logger.error("PSolQueryItem was null, when creating search Terms for Node!");
            } else {
                logger.error(item.toString());
            }
        }
        return new PGenericPair<>(searchTerms, false);
    }

    @Override
    public void resolveHighlightPositions() {
        // Without any fragment indices for this field, no positions are resolved and the highlight
        // positions are left unchanged.
        IntList fragmentIndices = fragmentInventory.getFragmentIndicesForLangField(field);
        if (fragmentIndices == null) {
            return;
        }
        for (Integer index : fragmentIndices) {
            HighlightingRequest.Fragment frag = fragmentInventory.request.fragments.get(index);
            int fragmentValueLength = frag.value.length();
            Map<String, List<String>> singleValueMap = new HashMap<>();
            // A map holding only this field and this one value makes the stemmer tokenize just the
            // current fragment.
            singleValueMap.put(field, new ArrayList<>(Collections.singleton(frag.value)));
            HighlightTokenContainer searchValues = stemmer.stemValues(singleValueMap, fragmentInventory).get(field);

            int[] highlightingBuffer = findHighlightPositions(searchValues, field, frag.value, fragmentValueLength);
            // Only highlight if every item of the phrase was found
            if (queryItemList.stream().allMatch(item -> item.second)) {
                // The buffer is discarded unless phraseHighlight has flagged every phrase item for
                // this fragment.
                updateHighlights(highlightingBuffer, index);
            }
            //reset
            for (PGenericPair<List<String>, Boolean> item : queryItemList) {
                // The flags are shared across fragments, so they are cleared here so that one
                // fragment's matches cannot count towards the next.
                item.second = false;
            }
        }
    }

    /**
     * Creates a highlighting buffer for the fragment and fills it with the positions of the phrase.
     *
     * @param fragmentTokenContainer The fragment value stemmed and tokenized.
     * @param field The name of the field being processed.
     * @param fragmentValue The value of the fragment being processed.
     * @param fragmentValueLength The length of the fragment value.
     * @return An array representing highlighting positions.
     */
    @Override
    public int[] findHighlightPositions(HighlightTokenContainer fragmentTokenContainer, String field, String fragmentValue, int fragmentValueLength) {
        // Each index is a start offset and holds the end offset of the span starting there. Every
        // other index holds NON_VALID_INDEX.
        int[] highlightingBuffer = new int[fragmentValueLength];
        Arrays.fill(highlightingBuffer, NON_VALID_INDEX);

        try {
            // If an IOException occurs, the buffer is returned as far as it was filled.
            phraseHighlight(fragmentTokenContainer, highlightingBuffer);
        } catch (IOException ignored) {
        }
        return highlightingBuffer;
    }


    /**
     * Marks the fragment tokens matching the phrase items, joins adjacent matches and keeps only
     * the joined fragments that contain all phrase items.
     */
    public void phraseHighlight(HighlightTokenContainer fragmentTokenContainer, int[] highlightingBuffer) throws IOException {
        Int2ObjectOpenHashMap<HighlightTokenContainer.HighlightToken> foundFragments = new Int2ObjectOpenHashMap<>();
        for (HighlightTokenContainer.HighlightToken fragmentToken : fragmentTokenContainer.tokens) {
            for (PGenericPair<List<String>, Boolean> tokenList : queryItemList) {
                for (String searchToken : tokenList.first) {
                    // A match only overwrites the buffer entry when it extends further than the
                    // stored end offset. As a result, both the buffer and foundFragments keep the
                    // longest token for each start offset.
                    if (searchToken.equals(fragmentToken.term()) && highlightingBuffer[fragmentToken.startOffset()] < fragmentToken.endOffset()) {
                        highlightingBuffer[fragmentToken.startOffset()] = fragmentToken.endOffset();
                        tokenList.second = true;
                        foundFragments.put(fragmentToken.startOffset(), fragmentToken);
                    }
                }
            }
        }
        // Without any match the buffer stays empty, and every item flag stays false.
        if (foundFragments.size() == 0) {
            return;
        }

        List<HighlightTokenContainer.HighlightToken> sortedFragments = new ArrayList<>(foundFragments.values());
        sortedFragments.sort(Comparator.comparingInt(HighlightTokenContainer.HighlightToken::startOffset));

        List<HighlightTokenContainer.HighlightToken> adjacentFragments = new ArrayList<>();
        HighlightTokenContainer.HighlightToken previousFragment = null;
        for (HighlightTokenContainer.HighlightToken fragment : sortedFragments) {
            // A gap of more than two characters starts a new group. For example, with a previous
            // end of 5, a token starting at 8 gives 5 < 6, so it opens a new group, while a token
            // starting at 7 gives 5 < 5, which is false, so it is merged.
            if (previousFragment == null || previousFragment.endOffset() < fragment.startOffset() - 2) {
                adjacentFragments.add(fragment);
                previousFragment = fragment;
                continue;
            }
            String newTerm;
            // This branch handles tokens that touch or overlap the previous group, as opposed to
            // those separated by a gap of one or two characters.
            if (previousFragment.endOffset() >= fragment.startOffset()) {
                if (previousFragment.endOffset() < previousFragment.term().length()) {
                    newTerm = previousFragment.term().substring(0, previousFragment.endOffset());
                    newTerm = newTerm.concat(fragment.term());
                } else if (previousFragment.endOffset() == fragment.startOffset()) {
                    newTerm = previousFragment.term();
                    newTerm = newTerm.concat(fragment.term());
                } else {
                    // When the overlapping token is already contained at the start of the group,
                    // or at its end with the same end offset, the group is left as it is.
                    if (previousFragment.term().startsWith(fragment.term())
                            || (previousFragment.term().endsWith(fragment.term())
                            && previousFragment.endOffset() == fragment.endOffset())) {
                        continue;
                    }
                    // The group's text is kept up to where the new token starts and the token is
                    // appended. For example, "abcd" at 10-14 and "cdef" at 12-16 give substring(0,
                    // 2) = "ab", and then "abcdef".
                    newTerm = previousFragment.term().substring(0, fragment.startOffset() - previousFragment.startOffset());
                    newTerm = newTerm.concat(fragment.term());
                }
                // If the joined text is shorter than the previous group's text, the remainder of
                // that text is appended so that none of the group is lost.
                if (newTerm.length() < previousFragment.term().length()) {
                    newTerm = newTerm.concat(previousFragment.term().substring(newTerm.length()));
                }
            } else {
                // With a gap of one or two characters, the terms are concatenated without any
                // separator.
                newTerm = previousFragment.term().concat(fragment.term());
            }
            // The merged token spans from the group start to the new token's end, and it counts as
            // a complete word if either part does.
            previousFragment = new HighlightTokenContainer.HighlightToken(
                    newTerm,
                    previousFragment.startOffset(),
                    fragment.endOffset(),
                    previousFragment.completeWord() || fragment.completeWord());
            // The merged token replaces the group's last entry rather than adding a new one.
            adjacentFragments.set(adjacentFragments.size() - 1, previousFragment);
        }

        List<String> adjacentFragmentStrings = new ArrayList<>();
        for (HighlightTokenContainer.HighlightToken fragment : adjacentFragments) {
            adjacentFragmentStrings.add(fragment.term());
        }
        List<HighlightTokenContainer.HighlightToken> notCompleteFragments = new ArrayList<>();
        for (PGenericPair<List<String>, Boolean> itemListEntry : queryItemList) {
            for (int i = 0; i < adjacentFragmentStrings.size(); i++) {
                int finalI = i;
                // Umlauts are replaced on both sides before the substring test, so either spelling
                // matches.
                if (itemListEntry.first.stream().anyMatch(entryString -> HighlightUtils.replaceUmlaut(adjacentFragmentStrings.get(finalI)).contains(HighlightUtils.replaceUmlaut(entryString)))) {
                    itemListEntry.second = true;
                } else {
                    // A group lacking a term of this item is queued for removal. It can be queued
                    // once per missing item, and removeAll drops every copy.
                    notCompleteFragments.add(adjacentFragments.get(i));
                }
            }
        }

        if (!notCompleteFragments.isEmpty()) {
            /*
             Exact or term searches could match fragments that do not contain the whole phrase.
             Those fragments are not highlighted.
             */
            adjacentFragments.removeAll(notCompleteFragments);
        }
        // Only the groups that contain a term of every item are written into the buffer.
        HighlightUtils.mergeHighlightTokenPositions(highlightingBuffer, adjacentFragments);
    }

    private void processPhraseQueryElements() {
        // The query counts as numerical only while every item value yields a non-NaN result from
        // NumUtils.getNumeric.
        boolean isNumericalPhraseQuery = true;
        int queryLength = INVALID_LENGTH;
        StringBuilder valueBuilder = new StringBuilder();
        for (PSolQueryItem item : phraseItem.getItemList()) {
            String[] relevantInformation = item.toString().split(":");
            String itemValue = "";
            // A value without a colon is taken whole, and one with exactly one colon gives the
            // part after it. A value with more colons gives an empty string, which is left out of
            // the node's value.
            if (relevantInformation.length == 1) {
                itemValue = relevantInformation[0];
            } else if (relevantInformation.length == 2) {
                itemValue = relevantInformation[1];
            }
            if (this.field.endsWith("_exact") || this.field.contains("cls_standards")) {
                // Adding 1 to each term length to account for the whitespaces between them.
                queryLength = Math.max(queryLength, itemValue.length() + 1);
            }
            // Non-empty item values are joined with single spaces to form the node's value.
            if (!itemValue.isEmpty()) {
                if (valueBuilder.isEmpty()) {
                    valueBuilder.append(itemValue);
                } else {
                    valueBuilder.append(" ").append(itemValue);
                }
            }
            isNumericalPhraseQuery = isNumericalPhraseQuery && !Double.isNaN(NumUtils.getNumeric(itemValue));
        }
        value = valueBuilder.toString();
        if (parentRef != null) {
            // Only fields ending in "_lang" set the phrase flags on the parent, and a strict
            // phrase sets the strict flag instead of the phrase flag.
            if (this.field.endsWith("_lang")) {
                if (phraseItem.isStrict()) {
                    parentRef.hasStrictHighlightingNode = true;
                } else {
                    parentRef.hasPhraseHighlightingNode = true;
                }
            }
            // This is set for every field and overwrites any value left by an earlier sibling
            // phrase node.
            parentRef.hasNumericalPhraseQuery = isNumericalPhraseQuery;
        }
    }

    @Override
    public void transmitNodes(IHighlightingInfoReceiver receiver) {
        // This needs a non-null parent, which receives this node's field and joined value.
        parent.addFieldValue(field, value);
        receiver.receiveNode(this);
    }
}
