/*
 * Indexes a token stream that was serialized as position increments and terms as a field of a
 * Lucene MemoryIndex. addField wraps the stream in a TokenStream, and the superclass consumes the
 * tokens of that TokenStream.
 */
package de.rennevio.catalogsearch.lucene.index;

import de.rennevio.util.PDataStream;

import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.tokenattributes.BytesTermAttribute;
import org.apache.lucene.analysis.tokenattributes.PositionIncrementAttribute;
import org.apache.lucene.util.AttributeFactory;
import org.apache.lucene.util.BytesRef;

/**
 * Lucene's MemoryIndex, fed with the tokens PMemoryIndexWriter wrote to a stream.
 */
public class MemoryIndex extends org.apache.lucene.index.memory.MemoryIndex {

    // tokens {VInt posIncr, VInt len, len bytes term} until the end of the stream
    private static class DataStreamTokens extends TokenStream {
        private final BytesTermAttribute termAtt = addAttribute(BytesTermAttribute.class);
        private final PositionIncrementAttribute posIncrAtt = addAttribute(PositionIncrementAttribute.class);
        private final PDataStream stream;

        DataStreamTokens(PDataStream stream) {
            super(AttributeFactory.DEFAULT_ATTRIBUTE_FACTORY);
            this.stream = stream;
        }

        @Override
        public boolean incrementToken() {
            // Checked before each read, so an exhausted or empty stream yields no further tokens.
            if (stream.atEnd()) {
                return false;
            }
            // Resets the attributes left from the previous token before this token's increment and
            // term are set.
            clearAttributes();
            posIncrAtt.setPositionIncrement(stream.readVInt());
            BytesRef term = new BytesRef();
            stream.readBytes(term);
            // deepCopyOf gives the attribute its own byte array, trimmed to the term, that is not
            // shared with term.
            termAtt.setBytesRef(BytesRef.deepCopyOf(term));
            return true;
        }
    }

    public void addField(String fieldName, PDataStream stream) {
        addField(fieldName, new DataStreamTokens(stream));
    }
}
