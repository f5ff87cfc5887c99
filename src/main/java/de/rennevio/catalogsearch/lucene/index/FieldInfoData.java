/*
 * Holds an index dump, with document counts and, per field, its terms, their documents, positions
 * and payloads. toBinary flattens it with PDataStream into a nested layout in which each list is
 * prefixed by its size. A null list is written as a single 0, so a reader cannot tell null from
 * empty.
 */
package de.rennevio.catalogsearch.lucene.index;

import de.rennevio.util.Containers;
import de.rennevio.util.PDataStream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;

public class FieldInfoData {
    public static class Doc {
        public int id = -1;
        public int freq = 0;
        /**
         * Positions and payloads are parallel: one payload per position.
         */
        public Containers.IntList positions = null;
        public Containers.IntList payloads = null;
    }

    public static class Term {
        public String term;
        public List<Doc> documents = null;
    }

    public static class Item {
        public String fieldName = "";
        public List<Term> terms = null;

        @Override
        public String toString() {
            return this.fieldName;
        }
    }

    public int numDocs = 0;
    public int numDeletedDocs = 0;
    public List<Item> fields = null;

    public byte[] toBinary() throws IOException {
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        PDataStream stream = new PDataStream(outStream);
        stream.write(numDocs);
        stream.write(numDeletedDocs);
        if (fields != null) {
            // Field count, then per field its name followed by its term list.
            stream.write(fields.size());
            for (Item field : fields) {
                stream.write(field.fieldName);
                if (field.terms != null) {
                    stream.write(field.terms.size());
                    for (Term term : field.terms) {
                        stream.write(term.term);
                        if (term.documents != null) {
                            stream.write(term.documents.size());
                            for (Doc doc : term.documents) {
                                stream.write(doc.id);
                                stream.write(doc.freq);
                                // Writes the position count, all positions, then the payloads with
                                // no count of their own. Payloads must therefore be non-null and
                                // as long as positions. For example, id 3, freq 2, positions
                                // [1,5], payloads [0,0] writes 3,2,2,1,5,0,0.
                                if (doc.positions != null) {
                                    stream.write(doc.positions.size());
                                    for (int pos : doc.positions) {
                                        stream.write(pos);
                                    }
                                    for (int payload : doc.payloads) {
                                        stream.write(payload);
                                    }
                                } else {
                                    // Without positions only a 0 count follows; freq was still
                                    // written above.
                                    stream.write(0);
                                }
                            }
                        } else {
                            stream.write(0);
                        }
                    }
                } else {
                    stream.write(0);
                }
            }
        } else {
            stream.write(0);
        }
        return outStream.toByteArray();
    }

}
