/*
 * Steps through the documents of the lead item and, on each one, moves the optional item up to the
 * same document so its fixed boost can be added when it matches there too. Frequency, offsets,
 * payload, phrase end and the base boost come from the score item, but only while that item sits
 * on the current document. None of the calls here move the score item, so it is matched only when
 * it already rests on the lead's document.
 */
package de.rennevio.catalogsearch.lucene.queryparser.psolquery;

import it.unimi.dsi.fastutil.ints.IntList;

import java.io.IOException;

import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.search.DocIdSetIterator;
import org.apache.lucene.search.Explanation;
import org.apache.lucene.util.BytesRef;

/**
 * Follows the lead item's documents and adds the optional item's boost where it matches too.
 */
public class PostingsEnumOpt extends PostingsEnumBase {

    /**
     * Drives iteration: every document returned by nextDoc and advance comes from this item alone.
     */
    protected PostingsEnumDisjunct leadItem;
    /**
     * Never decides which documents match; it only adds optBoost on documents it shares with the
     * lead.
     */
    protected PostingsEnumDisjunct optItem;
    /**
     * Supplies the per-document match data and the base boost; it counts only when its docID
     * equals doc.
     */
    protected PostingsEnumDisjunct scoreItem;

    protected float optBoost;

    /**
     * Starts at -1, the usual value before iteration begins, and ends at NO_MORE_DOCS once the
     * lead is exhausted.
     */
    protected int doc;

    PostingsEnumOpt(PostingsEnumDisjunct leadItem, PostingsEnumDisjunct optItem, PostingsEnumDisjunct scoreItem, float optBoost) {
        this.leadItem = leadItem;
        this.optItem = optItem;
        this.scoreItem = scoreItem;
        this.optBoost = optBoost;
        doc = -1;
    }

    @Override
    public int docID() {
        return doc;
    }

    @Override
    public int nextDoc() throws IOException {
        doc = leadItem.nextDoc();
        if (doc != DocIdSetIterator.NO_MORE_DOCS) {
            // Puts the optional item on the first document at or after doc; it counts as matching
            // only if it lands exactly on doc.
            optItem.advance(doc);
        }
        return doc;
    }

    @Override
    public int advance(int target) throws IOException {
        doc = leadItem.advance(target);
        if (doc != DocIdSetIterator.NO_MORE_DOCS) {
            optItem.advance(doc);
        }
        return doc;
    }

    @Override
    public long cost() {
        // The sum of both costs, although only the lead's documents are ever returned.
        return leadItem.cost() + optItem.cost();
    }

    @Override
    public int freq() throws IOException {
        // Gives 0 when the score item is not on this document, so a document matched only through
        // the lead reports no occurrences.
        if (scoreItem.docID() == doc) {
            return scoreItem.freq();
        } else {
            return 0;
        }
    }

    @Override
    public int nextPosition() throws IOException {
        // Unlike the other accessors, this one has no docID check and always reads the score item.
        return scoreItem.nextPosition();
    }

    @Override
    public int startOffset() throws IOException {
        if (scoreItem.docID() == doc) {
            return scoreItem.startOffset();
        } else {
            return -1;
        }
    }

    @Override
    public int endOffset() throws IOException {
        if (scoreItem.docID() == doc) {
            return scoreItem.endOffset();
        } else {
            return -1;
        }
    }

    @Override
    public BytesRef getPayload() throws IOException {
        if (scoreItem.docID() == doc) {
            return scoreItem.getPayload();
        } else {
            return null;
        }
    }

    @Override
    public int getPhraseEnd() {
        if (scoreItem.docID() == doc) {
            return scoreItem.getPhraseEnd();
        } else {
            return -1;
        }
    }

    @Override
    public boolean foundInCommonField() {
        if (scoreItem.docID() == doc) {
            return scoreItem.foundInCommonField();
        } else {
            return false;
        }
    }

    @Override
    public float getBoost() {
        // Sums the two parts. Example: a score item boost of 2.0 and an optBoost of 0.5 give 2.5
        // when both are on doc, and only 0.5 when just the optional item is.
        float boost = 0;
        if (scoreItem.docID() == doc) {
            boost += scoreItem.getBoost();
        }
        if (optItem.docID() == doc) {
            boost += optBoost;
        }
        return boost;
    }

    @Override
    public Explanation explain(LeafReaderContext context, int doc) {
        Explanation expl = null;
        if (scoreItem.docID() == doc) {
            expl = scoreItem.explain(context, doc);
        }
        if (optItem.docID() == doc) {
            Explanation explOpt = Explanation.match(optBoost, "exact term was found");
            // With both parts present, the explanation's value comes from getBoost(), which checks
            // against the field doc rather than the doc parameter.
            expl = expl == null ? explOpt : Explanation.match(getBoost(), "sum of:", explOpt, expl);
        }
        return expl;
    }

    @Override
    public IntList getReferencedDocList() {
        // Returns null when no score item was given.
        if (scoreItem != null) {
            return scoreItem.getReferencedDocList();
        } else {
            return null;
        }
    }

    /**
     * True only while the optional item rests on the current document.
     */
    public boolean optMatches() {
        return optItem.docID() == doc;
    }

    public float getOptBoost() {
        return optBoost;
    }

}
