/*
 * Turns analyzed text into a list of tokens with their term, offsets and complete-word flag for
 * highlighting. Strings are analyzed per field with a FieldAwareAnalyzer and the result is cached
 * in the given HighlightingAddressBook under the text plus field name; a ready TokenStream can
 * also be wrapped directly without caching.
 */
package de.rennevio.catalogsearch.lucene.highlighting;

import de.rennevio.catalogsearch.lucene.analysis.FieldAwareAnalyzer;
import de.rennevio.catalogsearch.lucene.analysis.helper.TokenFlags;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.analysis.tokenattributes.FlagsAttribute;
import org.apache.lucene.analysis.tokenattributes.OffsetAttribute;

public class HighlightTokenContainer {

    /**
     * Matches an optional minus, digits and an optional fraction, e.g. "-12.5" but not "12." or
     * "1e3"; it is applied to the whole term.
     */
    private static final Pattern pattern = Pattern.compile("-?\\d+(\\.\\d+)?");

    public static class HighlightToken {
        /**
         * The value of this token.
         */
        private final String term;
        /**
         * The token start offset.
         */
        private final int startOffset;
        /**
         * The token end offset
         */
        private final int endOffset;

        /**
         * Whether the term is numeric is determined lazily on the first request and cached.
         */
        private boolean numericAnalysed = false;
        private boolean isNumeric = false;

        /**
         * Taken from the CompleteWord token flag when the token is read.
         */
        private boolean isCompleteWord = false;

        public HighlightToken(String term, int startOffset, int endOffset, boolean isCompleteWord) {
            this.term = term;
            this.startOffset = startOffset;
            this.endOffset = endOffset;
            this.isCompleteWord = isCompleteWord;
        }

        public boolean termIsNumeric() {
            if (!numericAnalysed) {
                isNumeric = pattern.matcher(term).matches();
                numericAnalysed = true;
            }
            return isNumeric;
        }

        public String term() {
            return term;
        }

        public int startOffset() {
            return startOffset;
        }

        public int endOffset() {
            return endOffset;
        }

        /**
         * Measured from the source offsets, not from the term text.
         */
        public int length() {return endOffset - startOffset;}

        public boolean completeWord() {
            return isCompleteWord;
        }

        @Override
        public String toString() {
            return term+ " " + startOffset + " : " + endOffset;
        }
    }

    public List<HighlightToken> tokens = new ArrayList<>();

    private HighlightTokenContainer(TokenStream stream) {
        parseTokenStream(stream);
    }

    /**
     * Attributes are added before reset so the stream exposes them; each token's values are copied
     * out because the attribute objects are reused for the next token.
     */
    private void parseTokenStream(TokenStream stream) {
        CharTermAttribute termAttribute = stream.addAttribute(CharTermAttribute.class);
        OffsetAttribute offsetAttribute = stream.addAttribute(OffsetAttribute.class);
        FlagsAttribute flagsAttribute = stream.addAttribute(FlagsAttribute.class);

        try {
            stream.reset();
            while (stream.incrementToken()) {
                tokens.add(new HighlightToken(termAttribute.toString(),
                        offsetAttribute.startOffset(),
                        offsetAttribute.endOffset(),
                        TokenFlags.isSet(TokenFlags.Flag.CompleteWord, flagsAttribute)));
            }
            stream.close();
        }catch(Exception e) {
            // Any failure while reading empties the list, so callers see either all tokens or
            // none.
            tokens.clear();
        }
    }

    public static HighlightTokenContainer build(String buildingString, String field, HighlightingAddressBook storage) {
        // The key joins text and field name, so the same text under another field is analyzed
        // separately.
        String cacheKey = buildingString.concat(field);
        HighlightTokenContainer container = storage.tokenCache.get(cacheKey);
        if (container != null) {
            return container;
        }

        // A new analyzer is made on each cache miss and closed by try-with-resources once the
        // tokens are read.
        try (FieldAwareAnalyzer searchTermAnalyzer = new FieldAwareAnalyzer(false)) {
            TokenStream stream = searchTermAnalyzer.tokenStream(field, buildingString);
            container = new HighlightTokenContainer(stream);

            // feed cache for later lookups
            storage.tokenCache.put(cacheKey, container);
        }
        return container;
    }

    /**
     * No caching here; the given stream is reset, read to the end and, on success, closed by the
     * constructor.
     */
    public static HighlightTokenContainer build(TokenStream stream) throws IOException {
        return new HighlightTokenContainer(stream);
    }


}
