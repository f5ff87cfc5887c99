package de.rennevio.catalogsearch.lucene.highlighting;

/**
 * Grows one span of adjacent terms across calls, where buffer[start] holds the end offset; the
 * state lasts until reset or addSpanToBuffer.
 */
public class PositionSpanSearcher {

    private int adjacentTerms = 0;
    private int lastWordEndIndex = -1;
    private int lastWordStartIndex = -1;

    enum ProximityOperation {
        START,
        AT_END,
        AT_START,
        DEFAULT
    }

    private ProximityOperation isAtStartOrDefault(int startOffset) {
        return isAtStart(startOffset) ? ProximityOperation.AT_START : ProximityOperation.DEFAULT;
    }

    private boolean isAtStart(int startOffset) {
        // Allows up to two characters of gap before the span: with start 10, offsets 10, 9 and 8
        // match.
        return lastWordStartIndex == startOffset || lastWordStartIndex - 1 == startOffset || lastWordStartIndex - 2 == startOffset;
    }

    private boolean isAtEnd(int startOffset, int endOffset) {
        // With end 10, a term ending at 10 or starting at 10, 11 or 12 counts as following the
        // span.
        return lastWordEndIndex == endOffset || lastWordEndIndex == startOffset || lastWordEndIndex + 1 == startOffset || lastWordEndIndex + 2 == startOffset;
    }

    /**
     * Define which operation is needed for the given Term.
     * 3 cases:
     * 1. The Term is located at the end of the previously observed, means the index matches highlighting index from the previous word
     * 2. The term is located at the start of a previously observed, meaning the index next to the highlighting index from the prev. word matches
     * 3. None of the two above. Setting the word as the start word. (Might be an irrelevant false positive)
     *
     * @param startOffset start offset of the term
     * @param endOffset end offset of the term
     * @return Based on the above return the operation needed
     */
    private ProximityOperation defineOperation(int startOffset, int endOffset) {
        // AT_END is checked first, so a term that matches both sides extends the end.
        return isAtEnd(startOffset, endOffset) ? ProximityOperation.AT_END : isAtStartOrDefault(startOffset);
    }

    /**
     * Set the start and end word positions depending on the currently observed and previously observed Term.
     *
     * @param startOffset start offset of the current term
     * @param previousBuffer current highlighting buffer
     */
    public void doSpanSearch(int startOffset, int[] previousBuffer) {
        // startOffset must be a valid index; the buffer maps a start offset to its end offset.
        int endOffset = previousBuffer[startOffset];
        ProximityOperation op = adjacentTerms == 0
                ? ProximityOperation.START
                : defineOperation(startOffset, endOffset);
        switch (op) {
            case START:
                lastWordEndIndex = endOffset;
                lastWordStartIndex = startOffset;
                adjacentTerms++;
                break;
            case AT_START:
                lastWordStartIndex = startOffset;
                adjacentTerms++;
                break;
            case AT_END:
                lastWordEndIndex = endOffset;
                adjacentTerms++;
                break;
            case DEFAULT:
                lastWordStartIndex = startOffset;
                lastWordEndIndex = endOffset;
                // A term that is not adjacent starts a new one-term span and drops the previous
                // one.
                adjacentTerms = 1;
                break;
        }
    }

    public void reset() {
        adjacentTerms = 0;
        lastWordEndIndex = -1;
        lastWordStartIndex = -1;
    }

    private boolean isBiggerSpan(int stemmedSearchTermsSize) {
        return (adjacentTerms >= 2 || stemmedSearchTermsSize == 1)
            && lastWordStartIndex != -1
            && lastWordEndIndex != -1;
    }

    /**
     * Checks if the span between lastWordStart and lastWordEnd is at least as long as the search length
     * and covers enough adjacent terms.
     *
     * @param searchLength       The length of the search query.
     * @param stemmedSearchTermsSize The number of stemmed search terms.
     * @return True if the span is long enough and consists of at least two adjacent terms or the search has a single term.
     */
    public boolean foundSpan(int searchLength, int stemmedSearchTermsSize) {
        // For example, a span from 4 to 15 has length 11 and satisfies a searchLength of 11.
        return lastWordEndIndex - lastWordStartIndex >= searchLength && isBiggerSpan(stemmedSearchTermsSize);
    }

    /**
     * Add the found span to the buffer at position lastWordStart and reset the searcher
     */
    public void addSpanToBuffer(int[] buffer) {
        // Call this only after foundSpan has returned true, because after a reset the start index
        // is -1.
        buffer[lastWordStartIndex] = lastWordEndIndex;
        reset();
    }
}
