/*
 * Records, for each hit, the referenced doc ids reported by those PSolScorer instances in the
 * scorer tree that sit on that hit. setScorer finds these scorers for each leaf. collect shifts
 * the hit and referenced ids by the leaf's docBase into top-level ids and stores them, without
 * duplicates, in a map keyed by hit.
 */
package de.rennevio.catalogsearch.lucene.search;

import de.rennevio.catalogsearch.lucene.queryparser.psolquery.PSolScorer;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.ints.IntList;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.search.Collector;
import org.apache.lucene.search.LeafCollector;
import org.apache.lucene.search.Scorable;
import org.apache.lucene.search.ScoreMode;

/**
 * Collects for every hit line the attached-document docs whose text matched (top-level doc ids).
 */
public class DocumentResolveCollector implements Collector, LeafCollector {

	/**
	 * Top-level hit doc id -> top-level ids of its referenced docs, each id at most once per list.
	 */
	private final Int2ObjectMap<IntList> referencedDocs = new Int2ObjectOpenHashMap<>();
	private final List<PSolScorer> psolScorers = new ArrayList<>();
	private int docBase = 0;

	public Int2ObjectMap<IntList> getReferencedDocs() {
		return referencedDocs;
	}

	void merge(DocumentResolveCollector collector) {
		referencedDocs.putAll(collector.referencedDocs);
	}

	@Override
	public LeafCollector getLeafCollector(LeafReaderContext context) {
		this.docBase = context.docBase;
		return this;
	}

	@Override
	public ScoreMode scoreMode() {
		// Scores are needed and no hit may be skipped, since every hit must be checked against the
		// scorers.
		return ScoreMode.COMPLETE;
	}

	@Override
	public void setScorer(Scorable scorer) throws IOException {
		psolScorers.clear();
		findPSolScorers(scorer);
	}

	private void findPSolScorers(Scorable scorer) throws IOException {
		if (scorer == null) {
			return;
		}
		// The walk stops at a PSolScorer and does not descend into it; every other scorer is
		// searched through getChildren recursively.
		if (scorer instanceof PSolScorer) {
			psolScorers.add((PSolScorer) scorer);
			return;
		}
		for (var child : scorer.getChildren()) {
			findPSolScorers(child.child);
		}
	}

	@Override
	public void collect(int doc) throws IOException {
		for (PSolScorer psolScorer : psolScorers) {
			// Inside a disjunction some PSolScorers may sit on other docs; only those positioned
			// on the current hit contributed to it.
			if (psolScorer.docID() != doc) {
				continue;
			}
			IntList refs = psolScorer.getReferencedDocList();
			if (refs == null || refs.isEmpty()) {
				continue;
			}
			// Example: docBase 1000, hit 5 and refs [7, 7, 9] give key 1005 with the list [1007,
			// 1009].
			IntList docList = referencedDocs.computeIfAbsent(doc + docBase, k -> new IntArrayList());
			for (int ref : refs) {
				if (!docList.contains(ref + docBase)) {
					docList.add(ref + docBase);
				}
			}
		}
	}
}
