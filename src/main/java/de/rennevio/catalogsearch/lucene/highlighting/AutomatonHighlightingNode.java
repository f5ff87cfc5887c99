/*
 * Highlighting node for automaton and prefix query items: it turns the item's term into a field
 * and a glob value, then marks matching fragment tokens in a shared offset buffer, widening a
 * match over tokens that overlap it.
 */
package de.rennevio.catalogsearch.lucene.highlighting;

import de.rennevio.catalogsearch.lucene.queryparser.psolquery.PSolQueryItemAutomaton;
import de.rennevio.catalogsearch.lucene.queryparser.psolquery.PSolQueryItemPrefix;

import java.util.List;

/**
 * This class aggregates all automaton based node information for highlighting which currently are:
 *      PSolQueryItemAutomaton,
 *      PSolQueryItemPrefix
 */
public class AutomatonHighlightingNode extends HighlightingNode {

    private boolean valuePrefix = false;
    public AutomatonHighlightingNode(PSolQueryItemAutomaton automatonItem, HighlightingNode parent) {
        super(automatonItem.getTerm().field(), automatonItem.getTerm().text(), parent);
        // Prefix items get a trailing "*" on the value; col_text_ fields of other automaton items
        // are moved to the col_number_ name with the language group removed, and are then matched
        // as a prefix as well.
        if (automatonItem instanceof PSolQueryItemPrefix) {
            valuePrefix = true;
            value += "*";
        } else if (field.startsWith("col_text_")) {
            field = HighlightUtils.removeLanguageGroup(field.replace("col_text_", "col_number_"));
            valuePrefix = true;
        }

        addFieldValue(field, value);
    }

    @Override
    public void analyseFragmentStream(HighlightTokenContainer fragmentTokenContainer, HighlightTokenContainer stemmedSearchTerms, int[] previousIndexBuffer) {
        List<HighlightTokenContainer.HighlightToken> fragmentTokens = fragmentTokenContainer.tokens;
        boolean matchFound = false;
        int lastEndOffset = -1;
        int lastStartOffset = -1;
        for (HighlightTokenContainer.HighlightToken fragmentToken : fragmentTokens) {
            // Continues a match: a token starting at or before the current end widens it, e.g. a
            // match at 4..9 followed by a token at 7..12 sets buffer[4] to 12.
            if (matchFound && lastStartOffset != -1 && fragmentToken.startOffset() <= lastEndOffset) {
                lastEndOffset = Math.max(lastEndOffset, fragmentToken.endOffset());
                previousIndexBuffer[lastStartOffset] = lastEndOffset;
                continue;
            }
            matchFound = false;
            lastEndOffset = -1;
            lastStartOffset = -1;
            // A new match is recorded only if it reaches further than the end already stored at
            // its start offset, so a longer earlier mark is never shortened.
            if (HighlightUtils.matchGlob(fragmentToken.term(), value, valuePrefix) && previousIndexBuffer[fragmentToken.startOffset()] < fragmentToken.endOffset()) {
                previousIndexBuffer[fragmentToken.startOffset()] = fragmentToken.endOffset();
                lastStartOffset = fragmentToken.startOffset();
                lastEndOffset = fragmentToken.endOffset();
                matchFound = true;
            }
        }
    }
}
