/*
 * Serves a fixed set of document ids without positions, each tied to the list of documents it was
 * added for. Callers fill it with addMatchList and must then call commit to sort and deduplicate
 * before iterating, because advance relies on binary search. pos indexes the sorted list, and
 * currentDocId holds the entry there.
 */
package de.rennevio.catalogsearch.lucene.queryparser.psolquery;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.ints.IntList;

import java.io.IOException;
import java.util.Collections;
import java.util.Iterator;

import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.search.Explanation;
import org.apache.lucene.util.BytesRef;

/**
 * A PostingsEnum which returns only the documentIds. It will not return any term positions.
 * The matchList tells which docIds match. For every matching docId the referencedDocs map
 * holds the documents it was added for.
 */
public class PostingsEnumDoc extends PostingsEnumBase {
	private final IntList matchDocList;
	private final Int2ObjectMap<IntList> referencedDocs;
	/**
	 * Index into matchDocList of the current document, or -1 before the first nextDoc.
	 */
	private int pos;
	private int currentDocId;
	private final float boost;

	PostingsEnumDoc(float boost) {
		matchDocList = new IntArrayList();
		referencedDocs = new Int2ObjectOpenHashMap<>();
		pos = -1;
		currentDocId = -1;
		this.boost = boost;
	}

	/**
	 * Ids are made segment-relative by subtracting docBase, so 105 with docBase 100 becomes 5.
	 * referencedDoc is stored as given, at most once per id.
	 */
	void addMatchList(IntList matchDocList, int referencedDoc, int docBase) {
		for (int docId : matchDocList) {
			this.matchDocList.add(docId-docBase);
		}

		for (int docId : matchDocList) {
			docId -= docBase;  // keyed like matchDocList
			IntList oldValue = referencedDocs.get(docId);
			if (oldValue == null) {
				oldValue = new IntArrayList();
				oldValue.add(referencedDoc);
				referencedDocs.put(docId, oldValue);
			} else if (!oldValue.contains(referencedDoc)) {
				oldValue.add(referencedDoc);
			}
		}
	}

	void commit() {
		Collections.sort(matchDocList);
		// Walks backwards over the sorted list so that removing an entry never shifts the ones
		// still to be checked; [3,1,3] sorts to [1,3,3] and ends as [1,3].
		for (int i = matchDocList.size() - 1; i > 0; i--)  // one entry per doc
			if (matchDocList.getInt(i) == matchDocList.getInt(i - 1))
				matchDocList.removeInt(i);
	}

	@Override
	public int docID() {
		return currentDocId;
	}

	@Override
	public int nextDoc() throws IOException {
		pos++;
		return moveToPos(pos);
	}

	@Override
	public int advance(int target) throws IOException {
		pos = Collections.binarySearch(matchDocList, target);
		if (pos < 0) {
			// On a miss, binarySearch returns -(insertion point)-1, so this yields the first entry
			// above target; in [2,5,9], target 6 gives -3, then pos 2, then doc 9.
			pos = (-1 - pos);
		}
		return moveToPos(pos);
	}

	/**
	 * Returns boost as it is defined in the query.
	 */
	@Override
	public float getBoost() {
		return boost;
	}

	private int moveToPos(int pos) {
		if (pos < matchDocList.size()) {
			currentDocId = matchDocList.getInt(pos);
		}	else {
			currentDocId = NO_MORE_DOCS;
		}

		return currentDocId;
	}

	@Override
	public long cost() {
		return matchDocList.size();
	}

	@Override
	public int freq() throws IOException {
		// A matching document counts as a single occurrence.
		if (referencedDocs.containsKey(currentDocId)) {
			return 1;
		}	else {
			return 0;
		}
	}

	@Override
	public int nextPosition() throws IOException {
		// There are no positions, so every call returns -1 and never NO_MORE_POSITIONS.
		return -1;
	}

	@Override
	public int startOffset() throws IOException {
		return -1;
	}

	@Override
	public int endOffset() throws IOException {
		return -1;
	}

	@Override
	public BytesRef getPayload() throws IOException {
		return null;
	}

	@Override
	public IntList getReferencedDocList() {
		if (currentDocId != -1) {
			return referencedDocs.get(currentDocId); 
		}
		return null;
	}
	
	@Override
	public Explanation explain(LeafReaderContext context, int doc) {
		return Explanation.match(boost,  "Found in document");
	}
}
