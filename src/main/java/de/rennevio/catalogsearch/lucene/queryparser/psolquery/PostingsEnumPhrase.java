/*
 * Matches a phrase built from several items by first taking candidate documents from an
 * approximation iterator and then keeping only those where a subclass finds at least one phrase
 * occurrence, which in strict mode must also pass a subclass check. A small state machine tracks
 * positions in the current document: entering a document resets every item, and each step asks
 * advanceToNextPosition for the next occurrence while counting them in freq. Offsets, payload and
 * the phrase end are read from the first or last item in the list. The boost is the mean of the
 * item boosts.
 */
package de.rennevio.catalogsearch.lucene.queryparser.psolquery;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.ints.IntList;
import it.unimi.dsi.fastutil.ints.IntOpenHashSet;
import it.unimi.dsi.fastutil.ints.IntSet;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.index.PostingsEnum;
import org.apache.lucene.index.Term;
import org.apache.lucene.index.Terms;
import org.apache.lucene.index.TermsEnum;
import org.apache.lucene.search.DocIdSetIterator;
import org.apache.lucene.search.Explanation;
import org.apache.lucene.util.BytesRef;

public abstract class PostingsEnumPhrase extends PostingsEnumBase {

    /**
     * Items in phrase order: the first one supplies start offset, payload and match start, the
     * last one supplies end offset and phrase end.
     */
    protected final List<Item> postList;
    /**
     * Candidate documents. It is not set here, and nextDoc, advance and cost all need it before
     * use.
     */
    protected DocIdSetIterator iterator;
    private int doc;
    private int freq;

    private final boolean strictMode;
    private final ContextCache contextCache;
    private final String searchField;

    /**
     * One phrase part: its postings plus the per-document position logic that subclasses supply.
     */
    public static abstract class Item {
        public enum State {
            Found,
            NotFound,
            Finished
        }

        public PostingsEnum postings;
        public Term term;

        public int freqState;
        public int postPos;

        public Item(PostingsEnum postings, Term term) {
            this.postings = postings;
            this.term = term;
        }

        public abstract DocIdSetIterator createApproximation();

        /**
         * Called for each item whenever a new document is entered, before any position is read.
         */
        public abstract void resetPosition(int docID) throws IOException;

        public abstract State nextPosition() throws IOException;

        public abstract State advancePosition(int target) throws IOException;

        public abstract int getMatchBgn();

        public abstract int getMatchEnd();

        /**
         * Postings that are themselves a PostingsEnumBase give their own boost; any other postings
         * count as 1.
         */
        public float getBoost() {
            float score = 0;
            if (postings instanceof PostingsEnumBase) {
                PostingsEnumBase basePost = (PostingsEnumBase) postings;
                score = basePost.getBoost();
            } else {
                score = 1;
            }
            return score;
        }

        /**
         * Adds nothing when the postings are not a PostingsEnumBase and the term is null.
         */
        public void getExplain(List<Explanation> subs, LeafReaderContext context, int doc) {
            Explanation expl = null;
            if (postings instanceof PostingsEnumBase) {
                PostingsEnumBase basePost = (PostingsEnumBase) postings;
                expl = basePost.explain(context, doc);
            } else if (term != null) {
                expl = Explanation.match(1, term.toString());
            }
            if (expl != null) {
                subs.add(expl);
            }
        }
    }

    /**
     * Map from document id to every position of any term of searchField; built once on first use
     * and then kept for this instance.
     */
    private Int2ObjectMap<IntSet> allTermPositions = null;

    private enum PositionState {
        uninitialized,
        uncalced,
        calced,
        noMorePositions
    }

    /**
     * Before the first nextDoc or advance, position queries find nothing and freq stays 0.
     */
    private PositionState positionState = PositionState.noMorePositions;

    PostingsEnumPhrase(List<Item> list, ContextCache contextCache, String searchField, boolean isStrict) {
        postList = list;
        iterator = null;
        doc = -1;
        freq = 0;
        this.contextCache = contextCache;
        this.searchField = searchField;
        this.strictMode = isStrict;
    }

    int countItems() {
        return postList.size();
    }

    Item getItem(int index) {
        return postList.get(index);
    }

    @Override
    public int docID() {
        return doc;
    }

    @Override
    public int nextDoc() throws IOException {
        // Skips documents the approximation accepts but where no phrase occurrence or strict check
        // succeeds, so the returned doc always has at least one match.
        do {
            doc = iterator.nextDoc();
            if (doc == DocIdSetIterator.NO_MORE_DOCS) {
                positionState = PositionState.noMorePositions;
                return doc;
            }
            positionState = PositionState.uninitialized;
        } while (!calculateNextPosition());
        return doc;
    }

    @Override
    public int advance(int target) throws IOException {
        do {
            doc = iterator.advance(target);
            if (doc == DocIdSetIterator.NO_MORE_DOCS) {
                positionState = PositionState.noMorePositions;
                return doc;
            }
            positionState = PositionState.uninitialized;
            if (calculateNextPosition()) {
                break;
            }
            // If the document fails, the search goes on from the next id so the same document is
            // not returned again.
            target = doc + 1;
        } while (true);
        return doc;
    }

    @Override
    public long cost() {
        return iterator.cost();
    }

    @Override
    public int freq() throws IOException {
        // Gives the occurrences found so far, plus one more if a step is pending. Example: after
        // nextDoc freq is 1; after one nextPosition, the next freq() call searches ahead and gives
        // 2 if a second occurrence exists.
        calculateNextPosition();
        return freq;
    }

    @Override
    public int nextPosition() throws IOException {
        if (calculateNextPosition()) {
            // Sets the state back to uncalced so the next call searches for a new occurrence
            // rather than returning this one again.
            positionState = PositionState.uncalced;
            return postList.get(0).getMatchBgn();
        } else {
            return NO_MORE_POSITIONS;
        }
    }

    @Override
    public int startOffset() throws IOException {
        return postList.get(0).postings.startOffset();
    }

    @Override
    public int endOffset() throws IOException {
        return postList.get(postList.size() - 1).postings.endOffset();
    }

    @Override
    public BytesRef getPayload() throws IOException {
        return postList.get(0).postings.getPayload();
    }

    @Override
    public IntList getReferencedDocList() {
        // An empty list, or a first item whose postings are not a PostingsEnumBase, gives null.
        if (!postList.isEmpty() && postList.get(0).postings instanceof PostingsEnumBase) {
            PostingsEnumBase pb = (PostingsEnumBase) postList.get(0).postings;
            return pb.getReferencedDocList();
        } else {
            return null;
        }
    }

    @Override
    public int getPhraseEnd() {
        return postList.get(postList.size() - 1).getMatchEnd();
    }

    /** Lazily collects all term positions of the search field per document. */
    protected IntSet getPositionsByDocId(int id) {
        if (allTermPositions == null) {
            allTermPositions = new Int2ObjectOpenHashMap<>();
            // With an empty searchField the map stays empty, so every lookup returns null.
            if (!searchField.isEmpty()) {
                // If an IOException occurs, the scan stops and the map keeps whatever was gathered
                // up to that point.
                try {
                    Terms terms = contextCache.getTerms(searchField);
                    if (terms != null) {
                        TermsEnum te = terms.iterator();
                        if (te != null) {
                            BytesRef br = te.next();
                            while (br != null) {
                                PostingsEnum pi = te.postings(null, PostingsEnum.POSITIONS);
                                for (int docId = pi.nextDoc(); docId != NO_MORE_DOCS; docId = pi.nextDoc()) {
                                    // A set, so positions shared by several terms in one document
                                    // are stored once.
                                    IntSet posList = allTermPositions.computeIfAbsent(docId, k -> new IntOpenHashSet());
                                    for (int freq = pi.freq(); freq-- > 0; ) {
                                        int pos = pi.nextPosition();
                                        posList.add(pos);
                                    }
                                }
                                br = te.next();
                            }
                        }
                    }
                } catch (IOException e) {
                }
            }
        }
        // Null for a document that has no positions in the field.
        return allTermPositions.get(id);
    }

    /**
     * In strict mode, a phrase that is found still fails unless the subclass accepts the whole
     * document.
     */
    private boolean calculateNextPosition() throws IOException {
        if (!calculateNextPhrasePosition()) return false;
        if (!strictMode) return true;
        return checkPhraseMatchesStrictMode(doc);
    }

    protected abstract boolean checkPhraseMatchesStrictMode(int docId);

    private boolean calculateNextPhrasePosition() throws IOException {
        // Entered once per document: resets the items and the count before the first search.
        if (positionState == PositionState.uninitialized) {
            resetPositions(doc);
            freq = 0;
            positionState = PositionState.uncalced;
        }
        if (positionState == PositionState.uncalced) {
            // Each success raises freq by one, so the count includes every occurrence reached so
            // far in this document.
            if (advanceToNextPosition()) {
                positionState = PositionState.calced;
                ++freq;
                return true;
            }
            // Once positions run out, later calls return false until a new document is entered.
            positionState = PositionState.noMorePositions;
        } else if (positionState == PositionState.calced) {
            return true;
        }
        return false;
    }

    private void resetPositions(int docID) throws IOException {
        for (Item item : postList) {
            item.resetPosition(docID);
        }
    }

    /**
     * Moves the items to the next phrase occurrence in doc; returns false when there is none.
     */
    protected abstract boolean advanceToNextPosition() throws IOException;

    @Override
    public float getBoost() {
        // Without this guard an empty list would divide 0 by 0 and give NaN.
        if (postList.isEmpty()) {
            return 0;
        }
        float score = 0f;
        for (Item item : postList) {
            score += item.getBoost();
        }
        // Mean of the item boosts. Example: items with boosts 1, 2 and 3 give 6 / 3 = 2.
        score = score / postList.size();
        return score;
    }

    @Override
    public Explanation explain(LeafReaderContext context, int doc) {
        List<Explanation> subs = new ArrayList<>();
        for (Item item : postList) {
            item.getExplain(subs, context, doc);
        }
        // The value shown is the mean boost, and each sub-explanation comes from one item.
        return Explanation.match(getBoost(), "phrase of:", subs);
    }

}
