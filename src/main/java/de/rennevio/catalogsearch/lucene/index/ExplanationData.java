/*
 * Collects per-hit score explanations and serializes them with PDataStream: the item count, then
 * each item's seven fields in a fixed order.
 */
package de.rennevio.catalogsearch.lucene.index;

import de.rennevio.util.PDataStream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ExplanationData {
    /**
     * One explained hit; -1 and null mark values that were not set.
     */
    public static class ExplanationItem {
        public String catalog = null;
        public String path = null;
        public int lineId = -1;
        public int lineSubId = -1;
        public String varset = null;
        public double score = 0.0;
        public String explanation;
    }

    public List<ExplanationItem> items = new ArrayList<>();

    public byte[] toBinary() throws IOException {
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        PDataStream stream = new PDataStream(outStream);
        // A reader must consume the count, then catalog, path, lineId, lineSubId, varset, score
        // and explanation for each item.
        stream.write(items.size());
        for (ExplanationItem item : items) {
            stream.write(item.catalog);
            stream.write(item.path);
            stream.write(item.lineId);
            stream.write(item.lineSubId);
            stream.write(item.varset);
            stream.write(item.score);
            stream.write(item.explanation);
        }

        return outStream.toByteArray();
    }
}
