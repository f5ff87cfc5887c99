/*
 * Runs text through a Lucene analyzer and writes each token to a PDataStream as its position
 * increment (a VInt) followed by its term bytes. No token count or end marker is written.
 */
package de.rennevio.catalogsearch.lucene.index;

import de.rennevio.util.PDataStream;

import java.io.IOException;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.tokenattributes.PositionIncrementAttribute;
import org.apache.lucene.analysis.tokenattributes.TermToBytesRefAttribute;
import org.apache.lucene.util.BytesRef;

public class PMemoryIndexWriter {
    private final PDataStream byteStream;

    public PMemoryIndexWriter(PDataStream stream) {
        this.byteStream = stream;
    }

    public void addField(String fieldName, String text, Analyzer analyzer) {
        try {
            TokenStream stream = analyzer.tokenStream(fieldName, text);
            // getAttribute throws if the analyzer's stream lacks a term attribute; addAttribute
            // adds the increment attribute when missing.
            TermToBytesRefAttribute termAtt = stream.getAttribute(TermToBytesRefAttribute.class);
            PositionIncrementAttribute posIncrAttribute = stream.addAttribute(PositionIncrementAttribute.class);

            // TokenStream requires reset before the first incrementToken.
            stream.reset();

            while (stream.incrementToken()){
                int posIncr = posIncrAttribute.getPositionIncrement();
                // An increment of 0 stacks a token on the previous position; values above 1 mark
                // skipped positions.
                byteStream.writeVInt(posIncr);
                BytesRef data = termAtt.getBytesRef();
                byteStream.write(data);
            }

            stream.end();
            stream.close();
        }
        catch (IOException ex) {

        }
    }
}
