package de.rennevio.catalogsearch.lucene.highlighting;

import de.rennevio.catalogsearch.lucene.queryparser.psolquery.PSolQueryItem;
import de.rennevio.catalogsearch.lucene.queryparser.psolquery.PSolQueryItemOr;

import java.util.Arrays;
import java.util.List;

/**
 * Node for a disjunction. Its flags are set by PhraseHighlightingNode children while they are
 * constructed, so they are already final when highlighting runs.
 */
public class OrHighlightingNode extends HighlightingNode {
    private final PSolQueryItemOr orItem;
    /**
     * Package-private so that a PhraseHighlightingNode child can set these flags on its
     * OrHighlightingNode parent.
     */
    boolean hasPhraseHighlightingNode = false;
    boolean hasStrictHighlightingNode = false;
    boolean hasNumericalPhraseQuery = false;
    private static final double MAX_LENGTH_FACTOR = 1.5;

    public OrHighlightingNode(PSolQueryItemOr orItem, HighlightingNode parent) {
        super(orItem.getSearchField(), "", parent);
        this.orItem = orItem;
    }

    /**
     * Decomposes the {@link PSolQueryItemOr} that this node is wrapping.
     * Child nodes will be created for every sub query item of the disjunction.
     * Then the highlight positions of the children are merged and the node is sent to the receiver.
     */
    @Override
    public void transmitNodes(IHighlightingInfoReceiver receiver) {
        // A root disjunction neither decomposes its items nor sends itself to the receiver.
        if (parent == null) {
            return;
        }
        // Children must be decomposed first, because the merge below reads their highlight
        // positions.
        for (PSolQueryItem pSolQueryItem : orItem.getItemList()) {
            QueryDecomposerFactory.decompose(pSolQueryItem, receiver, this);
        }

        // Children with null or empty positions add nothing; all other children are merged into
        // this node's positions.
        if (children.stream().anyMatch(node -> node.highlightPositions != null && !node.highlightPositions.isEmpty())) {
            for (HighlightingNode child : children) {
                if (child.highlightPositions != null && !child.highlightPositions.isEmpty()) {
                    HighlightUtils.mergeHighlightingPositions(highlightPositions, child.highlightPositions);
                }
            }
        }
        // Sent only after the merge, so the receiver sees the combined positions of all children.
        receiver.receiveNode(this);
    }

    @Override
    public boolean equals(HighlightingNode other) {
        if (other instanceof OrHighlightingNode orOther) {
            // Equality goes by the string form of the disjunction, so two nodes for equal
            // disjunctions match even if they are different instances.
            return orItem.toString().equals(orOther.orItem.toString());
        }
        return false;
    }

    /**
     * Resolves the highlight positions and marks this node as highlighted if any position was found.
     */
    @Override
    public void resolveHighlightPositions() {
        super.resolveHighlightPositions();
        // Must run after super resolves the positions, because the flag is derived from them.
        // highlightPositions must not be null here.
        this.highlighted = !highlightPositions.isEmpty();
    }

    /**
     * Uses the special case highlighting if {@link OrHighlightingNode#hasNumericalPhraseQuery} and
     * {@link OrHighlightingNode#hasPhraseHighlightingNode} are both true and no query length is set yet,
     * else operates in the standard highlighting method.
     *
     * @param fragmentTokenContainer The tokenized fragment content
     * @param stemmedSearchTerms The stemmed search terms in a HighlightingTokenContainer
     * @param highlightingBuffer The highlighting buffer to write to
     */
    @Override
    public void analyseFragmentStream(HighlightTokenContainer fragmentTokenContainer, HighlightTokenContainer stemmedSearchTerms, int[] highlightingBuffer) {
        // The special case runs only until it sets a query length. Later fragments then use the
        // standard path. If no term qualifies, the length stays invalid and the next fragment
        // tries again.
        if (hasNumericalPhraseQuery && hasPhraseHighlightingNode && getQueryLength() == INVALID_LENGTH) {
            specialCaseHighlighting(fragmentTokenContainer, stemmedSearchTerms, highlightingBuffer);
        } else {
            standardHighlight(fragmentTokenContainer, stemmedSearchTerms, highlightingBuffer);
        }
    }

    /**
     * Finds the first fragment term that is contained in all search terms.
     * Its length is written to the first buffer position and used as the query length.
     *
     * @param fragmentTokenContainer The tokenized fragment content
     * @param stemmedSearchTerms The stemmed search terms in a HighlightingTokenContainer
     * @param highlightingBuffer The highlighting buffer to write to
     */
    private void specialCaseHighlighting(HighlightTokenContainer fragmentTokenContainer, HighlightTokenContainer stemmedSearchTerms, int[] highlightingBuffer) {
        for (HighlightTokenContainer.HighlightToken fragmentToken : fragmentTokenContainer.tokens) {
            String termWord = fragmentToken.term();
            boolean wordIsContainedInAll = true;
            for (HighlightTokenContainer.HighlightToken searchToken : stemmedSearchTerms.tokens) {
                String searchTerm = searchToken.term();
                // This is a substring test. The fragment term qualifies only if every search term
                // contains it. Example: fragment "12" with search terms "123" and "4123"
                // qualifies. With no search terms, the first fragment token always qualifies.
                wordIsContainedInAll = (searchTerm.contains(termWord)) && wordIsContainedInAll;
            }
            if (wordIsContainedInAll) {
                // Index 0 receives a length, which reads as a span from 0 to that length, whatever
                // the token's own offset is.
                highlightingBuffer[0] = termWord.length();
                setQueryLength(termWord.length());
                return;
            }
        }
    }

    /**
     * For every FragmentToken check if it matches any searchToken, if so set the value at startOffset of the highlighting buffer
     * to the endOffset of the fragment token.
     *
     * @param fragmentTokenContainer The tokenized fragment value.
     * @param stemmedSearchTerms The stemmed search terms.
     * @param highlightingBuffer A buffer to store the highlighting positions.
     */
    @Override
    public void standardHighlight(HighlightTokenContainer fragmentTokenContainer, HighlightTokenContainer stemmedSearchTerms, int[] highlightingBuffer) {
        List<HighlightTokenContainer.HighlightToken> fragmentTokens = fragmentTokenContainer.tokens;
        List<HighlightTokenContainer.HighlightToken> searchTokens = stemmedSearchTerms.tokens;

        for (HighlightTokenContainer.HighlightToken fragmentToken : fragmentTokens) {
            boolean isFirstToken = fragmentToken.startOffset() == 0;
            String currentTerm = fragmentToken.term();
            // A numeric token is skipped before the strict check below, so it never clears the
            // buffer.
            if (fragmentToken.termIsNumeric()) {
                // Do not match numeric terms.
                continue;
            }
            for (HighlightTokenContainer.HighlightToken searchToken : searchTokens) {
                String term = searchToken.term();
                // The terms must be equal. Outside a phrase context the search term must also be
                // at least queryLength - LENGTH_ALLOWANCE long. An entry is only overwritten by a
                // longer end offset.
                if (((getQueryLength() - LENGTH_ALLOWANCE <= term.length()) || hasPhraseHighlightingNode) && term.equals(currentTerm)
                    && highlightingBuffer[fragmentToken.startOffset()] < fragmentToken.endOffset()
                ) {
                    highlightingBuffer[fragmentToken.startOffset()] = fragmentToken.endOffset();
                    break;
                }
            }
            // The check comes after matching, so a match on the first token is written before any
            // later token can clear it.
            if (hasStrictHighlightingNode && !isFirstToken) {
                // For a strict node, only the first token may match; otherwise the whole buffer is cleared
                Arrays.fill(highlightingBuffer, NON_VALID_INDEX);
                return;
            }
        }

        // Reads the field queryLength directly, not getQueryLength().
        if (queryLength < 4 && Arrays.stream(highlightingBuffer).anyMatch(k -> k != NON_VALID_INDEX)) {
           /*
            For query lengths smaller than 4 characters, a highlighted span longer than 1.5 times the query length
            is considered as not relevant enough and the highlighting will be reset.
            */
            for (int i = 0; i < highlightingBuffer.length; i++) {
                // Entry i holds the end offset of a span starting at i, so the difference is the
                // span length. Example: queryLength 2 allows spans up to 3 characters, so a span
                // from 0 to 4 is reset.
                if (highlightingBuffer[i] - i > queryLength * MAX_LENGTH_FACTOR) {
                    highlightingBuffer[i] = NON_VALID_INDEX;
                }
            }
        }
    }

    @Override
    public int[] findHighlightPositions(HighlightTokenContainer searchTerms, String field, String fragmentValue, int fragmentValueLength) {
        int[] highlightingBuffer = super.findHighlightPositions(searchTerms, field, fragmentValue, fragmentValueLength);
        int stemmedSearchTermsSize = searchTerms.tokens.size();

        if (hasPhraseHighlightingNode) {
            // The adjacent spans are merged before the length filter, so the filter judges the
            // merged spans.
            HighlightUtils.mergeAdjacentSearchSpans(highlightingBuffer, stemmedSearchTermsSize, this);
            adjustHighlightingBuffer(stemmedSearchTermsSize, highlightingBuffer);
        }
        return highlightingBuffer;
    }

    /**
     * If the queryLength of this node is not -1
     * adjust the highlighting buffer and remove the highlight positions that do not match the expected query length.
     *
     * @param stemmedSearchTermsSize  The number of search terms after stemming.
     * @param previousBuffer The previous highlighting buffer.
     */
    private void adjustHighlightingBuffer(int stemmedSearchTermsSize, int[] previousBuffer) {
        if (getQueryLength() != INVALID_LENGTH) {
            for (int i = 0; i < previousBuffer.length; i++) {
                if (previousBuffer[i] != NON_VALID_INDEX) {
                    // Example: query length 5 with 2 stemmed search terms keeps spans of length 5
                    // to 7 and resets all others.
                    int termLength = previousBuffer[i] - i;
                    int minLength = getQueryLength();
                    int maxLength = getQueryLength() + stemmedSearchTermsSize;
                    if (termLength < minLength || termLength > maxLength) {
                        previousBuffer[i] = NON_VALID_INDEX;
                    }
                }
            }
        }
    }
}
