/*
 * Wraps one postings enum and passes all iteration straight to it, remembering the last position
 * read so that getBoost and explain can score that position with a PSolBoost. When the child is a
 * PostingsEnumBase, its own boost is multiplied by the PSolBoost factor and its explanation is
 * nested under it. The phrase-end, common-field and referenced-doc queries are simply forwarded.
 */
package de.rennevio.catalogsearch.lucene.queryparser.psolquery;

import de.rennevio.catalogsearch.lucene.queryparser.boost.PSolBoost;

import it.unimi.dsi.fastutil.ints.IntList;

import java.io.IOException;

import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.index.PostingsEnum;
import org.apache.lucene.search.Explanation;
import org.apache.lucene.util.BytesRef;

/**
 * A PostingsEnum which returns a value that can be read by calling getBoost().
 * It does this by wrapping a real PostingsEnum and modifying the values that getBoost() returns.
 */
public class PostingsEnumBoost extends PostingsEnumBase {
	private final PostingsEnumData childData;
	private final PostingsEnum child;
	private final PSolBoost   boost;
	/**
	 * Holds the last value returned by nextPosition, or -1 before the first call; nextDoc and
	 * advance leave it unchanged.
	 */
	private int pos;
	
	PostingsEnumBoost(PostingsEnumData child, PSolBoost boost) {
		this.childData = child;
		this.child = child.postings;
		this.boost = boost;
		pos = -1;
	}

	@Override
	public int docID() {
		return child.docID();
	}

	@Override
	public int nextDoc() throws IOException {
		return child.nextDoc();
	}

	@Override
	public int advance(int target) throws IOException {
		return child.advance(target);
	}

	@Override
	public long cost() {
		return child.cost();
	}

	@Override
	public int freq() throws IOException {
		return child.freq();
	}

	@Override
	public int nextPosition() throws IOException {
		pos = child.nextPosition();
		return pos;
	}

	@Override
	public int startOffset() throws IOException {
		return child.startOffset();
	}

	@Override
	public int endOffset() throws IOException {
		return child.endOffset();
	}

	@Override
	public BytesRef getPayload() throws IOException {
		return child.getPayload();
	}
	
	@Override
	public int getPhraseEnd() {
		if (child instanceof PostingsEnumBase) {
			return ((PostingsEnumBase)child).getPhraseEnd();
		}
		return super.getPhraseEnd();
	}

	@Override
	public boolean foundInCommonField() {
		if (child instanceof PostingsEnumBase) {
			return ((PostingsEnumBase)child).foundInCommonField();
		}
		return super.foundInCommonField();
	}

	/**
	 * Returns the child boost times the PSolBoost factor at the remembered position; a child boost
	 * of 2 and a factor of 1.5 give 3. A child that is not a PostingsEnumBase counts as 1.
	 */
	@Override
	public float getBoost() {
		float score;
		if (child instanceof PostingsEnumBase) {
			score = ((PostingsEnumBase) child).getBoost();
		} else {
			score = 1.0f;
		}
		
		score *= boost.computeBoost(pos, child);
		
		return score;
	}

	@Override
	public Explanation explain(LeafReaderContext context, int doc) {
		Explanation expl;
		if (child instanceof PostingsEnumBase) {
			expl = ((PostingsEnumBase)child).explain(context, doc);
		} else if (childData.term != null) {
			expl = Explanation.match(1, childData.term.toString());
		} else {
			expl = null;
		}

		float score = boost.computeBoost(pos, child);
		// A factor of exactly 1 leaves the child explanation as it is, which may be null.
		// Otherwise a new node wraps it, scored as child value times factor, using 1 when there is
		// no child explanation.
		if (score != 1.0f) {
			float childScore = expl == null ? 1.0f : expl.getValue().floatValue();
			expl = Explanation.match(childScore * score, boost.explainBoost(pos,  child), expl);
		}
		
		return expl;
	}
	
	@Override
	public IntList getReferencedDocList() {
		if (child instanceof PostingsEnumBase) {
			return ((PostingsEnumBase)child).getReferencedDocList();
		}
		return super.getReferencedDocList();
	}
	
}
