package de.rennevio.catalogsearch.lucene.highlighting;

import de.rennevio.catalogsearch.lucene.queryparser.psolquery.PSolQueryItemExact;
import de.rennevio.catalogsearch.lucene.queryparser.psolquery.PSolQueryItemTerm;

import org.apache.lucene.index.Term;

/**
 * This class highlights only whole matching words and not simply containing occurrences
 */
public class ExactHighlightingNode extends HighlightingNode {
    public ExactHighlightingNode(PSolQueryItemExact exactItem, HighlightingNode parent) {
        PSolQueryItemTerm termQuery = exactItem.getTermQuery();
        Term term = termQuery.getTerm();
        this.field = term.field();
        this.value = term.text();
        setParent(parent);
        // parent must not be null; it receives the length of the exact value as its query length.
        parent.setQueryLength(value.length());
        addFieldValue(field, value);
    }

    /**
     * The token must equal the search token (ignoring case) and have the length of the value.
     */
    protected boolean matchHighlightCriteria(String searchToken, HighlightTokenContainer.HighlightToken fragmentToken) {
        // The length check rejects tokens whose source text differs in length from the value: for
        // "abc", a token "ABC" at offsets 10 to 13 matches, while one spanning 10 to 15 does not.
        return searchToken.equalsIgnoreCase(fragmentToken.term()) && this.value.length() == (fragmentToken.endOffset() - fragmentToken.startOffset());
    }

    @Override
    public void standardHighlight(HighlightTokenContainer fragmentTokenContainer, HighlightTokenContainer stemmedSearchTerms, int[] highlightingBuffer) {
        for (HighlightTokenContainer.HighlightToken fragmentToken : fragmentTokenContainer.tokens) {
            if (matchHighlightCriteria(this.value, fragmentToken)) {
                // The buffer maps a start offset to an end offset and must be longer than the
                // largest start offset. Because of the break, only the first matching token is
                // marked.
                highlightingBuffer[fragmentToken.startOffset()] = fragmentToken.endOffset();
                break;
            }
        }
    }

    /**
     * Passes this node to the receiver.
     *
     * @param receiver the receiver which should be managing all transmitted nodes.
     */
    @Override
    public void transmitNodes(IHighlightingInfoReceiver receiver) {
        receiver.receiveNode(this);
    }
}
