package de.rennevio.catalogsearch.lucene.queryparser.psolquery;

import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.ints.IntList;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.index.PostingsEnum;
import org.apache.lucene.search.ConjunctionUtils;
import org.apache.lucene.search.DocIdSetIterator;
import org.apache.lucene.search.Explanation;
import org.apache.lucene.search.Scorer;

/**
 * Scores the documents on which all items match: the sum of the best boost of every item.
 * Positions can be read only once, so the values of the current document are kept.
 */
public class PSolScorer extends Scorer {

	private final PostingsEnumData[] plist;
	private final DocIdSetIterator iterator;
	private final boolean checkInCommonField;

	// values of the document scoreDoc
	private int scoreDoc = -1;
	private float score;
	private boolean inCommonField;
	private IntList referencedDocs;

	// set by bestBoost(): the best match of the item is in a common field
	private boolean itemInCommonField;

	PSolScorer(PSolWeight weight, PostingsEnumData[] plist, LeafReaderContext context, boolean checkInCommonField) {
		super(weight);
		this.plist = plist;
		this.checkInCommonField = checkInCommonField;

		// A single item uses its postings directly; with more, they are intersected, so only
		// documents where every item matches are visited.
		if (plist.length == 1) {
			iterator = plist[0].postings;
		} else {
			List<DocIdSetIterator> iterators = new ArrayList<>(plist.length);
			for (PostingsEnumData p : plist)
				iterators.add(p.postings);
			iterator = ConjunctionUtils.intersectIterators(iterators);
		}
	}

	@Override
	public DocIdSetIterator iterator() {
		return iterator;
	}

	@Override
	public int docID() {
		return iterator.docID();
	}

	@Override
	public float getMaxScore(int upTo) {
		// No upper bound is known, so no document can be skipped by its score.
		return Float.MAX_VALUE;
	}

	@Override
	public float score() throws IOException {
		// Values are cached per document because bestBoost() consumes the positions; a second pass
		// on the same document would find none.
		if (scoreDoc != docID()) {
			scoreDoc = docID();
			score = 0;
			// With the check disabled, inCommonField starts false and stays false for the
			// document.
			inCommonField = checkInCommonField;
			referencedDocs = null;
			for (PostingsEnumData p : plist) {
				score += bestBoost(p, null, null);
				inCommonField &= itemInCommonField;
			}
		}
		return score;
	}

	/**
	 * Returns true if the best match of every item of the current document is in a common field.
	 * Only checked if enabled, otherwise false.
	 */
	public boolean foundInCommonField() {
		return inCommonField;
	}

	/**
	 * Returns the documents referenced by the matches of the current document, or null.
	 */
	public IntList getReferencedDocList() throws IOException {
		// score() fills referencedDocs for the current document, so the list is current even if
		// score() was not called yet.
		score();
		return referencedDocs;
	}

	Explanation explain(LeafReaderContext context, int doc) throws IOException {
		if (iterator.advance(doc) != doc)
			return null;

		List<Explanation> details = new ArrayList<>(plist.length);
		float sum = 0;
		for (PostingsEnumData p : plist)
			sum += bestBoost(p, context, details);
		return Explanation.match(sum, "sum of:", details);
	}

	// walks the positions of the item on the current document and returns the best boost;
	// with details given, the explanation of the best position is added
	private float bestBoost(PostingsEnumData data, LeafReaderContext context, List<Explanation> details) throws IOException {
		PostingsEnum p = data.postings;
		itemInCommonField = false;

		// Postings that are not a PostingsEnumBase carry no boost and count 1.
		if (!(p instanceof PostingsEnumBase base)) {
			if (details != null)
				details.add(Explanation.match(1, data.term.toString()));
			return 1.0f;
		}

		// best stays below 0 when no position was read; the boost of the document itself is then
		// used below.
		float best = -1;
		Explanation bestExplanation = null;
		// freq() is counted lazily by some postings: read it again after every position
		for (int k = 0; k < p.freq(); k++) {
			if (p.nextPosition() == PostingsEnumBase.NO_MORE_POSITIONS)
				break;
			addReferencedDocs(base.getReferencedDocList());
			float boost = base.getBoost();
			if (boost > best) {
				best = boost;
				itemInCommonField = base.foundInCommonField();
				if (details != null)
					bestExplanation = base.explain(context, docID());
			}
		}
		if (best < 0) {  // no positions
			addReferencedDocs(base.getReferencedDocList());
			best = base.getBoost();
			itemInCommonField = base.foundInCommonField();
			if (details != null)
				bestExplanation = base.explain(context, docID());
		}
		if (bestExplanation != null)
			details.add(bestExplanation);
		return best;
	}

	/**
	 * Adds without duplicates and keeps first-seen order: [3, 5] then [5, 7] gives [3, 5, 7].
	 * contains() is linear, so the cost grows with the square of the list length.
	 */
	private void addReferencedDocs(IntList docs) {
		if (docs == null)
			return;
		if (referencedDocs == null)
			referencedDocs = new IntArrayList();
		for (int doc : docs) {
			if (!referencedDocs.contains(doc))
				referencedDocs.add(doc);
		}
	}
}
