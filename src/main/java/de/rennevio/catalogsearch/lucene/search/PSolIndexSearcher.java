package de.rennevio.catalogsearch.lucene.search;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;

import org.apache.lucene.index.IndexReaderContext;
import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.search.IndexSearcher;

/**
 * Searcher that runs every segment as its own slice, so each segment is collected by a separate
 * collector from the collector managers.
 */
public class PSolIndexSearcher extends IndexSearcher {

	public PSolIndexSearcher(IndexReaderContext context, ExecutorService executor) {
		super(context, executor);
	}

	// one slice per segment: PSolTopScoreDocCollector must see exactly one leaf per collector
	// (called from the super constructor, so no instance fields here)
	@Override
	protected LeafSlice[] slices(List<LeafReaderContext> leaves) {
		LeafSlice[] slices = new LeafSlice[leaves.size()];
		for (int i = 0; i < slices.length; i++) {
			slices[i] = new LeafSlice(Collections.singletonList(leaves.get(i)));
		}
		return slices;
	}
}
