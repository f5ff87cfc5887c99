/*
 * Counts all hits of a search and gathers the names of the catalogs they fall into, with one
 * collector per slice. For each leaf the collector finds the reader data of the leaf's parent
 * reader. If that reader holds several catalogs, each hit's catalog is resolved through the doc id
 * index; otherwise the reader's single catalog name is used. reduce sums the counts and unions the
 * catalog sets.
 */
package de.rennevio.catalogsearch.lucene.search;

import de.rennevio.catalogsearch.api.IDocIdIndex;
import de.rennevio.catalogsearch.api.IIndexManager;
import de.rennevio.catalogsearch.api.ISearchServiceApi;
import de.rennevio.catalogsearch.api.ServiceFactory;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.search.Collector;
import org.apache.lucene.search.CollectorManager;
import org.apache.lucene.search.LeafCollector;
import org.apache.lucene.search.Scorable;
import org.apache.lucene.search.ScoreMode;

/**
 * Counts the hits and the catalogs they belong to.
 */
public class CountingCollectorManager
		implements CollectorManager<CountingCollectorManager.CountingCollector, ISearchServiceApi.CountingResult> {

	static class CountingCollector implements Collector, LeafCollector {
		private int totalHits = 0;
		private final Set<String> usedCatalogs = new HashSet<>();
		private IIndexManager.IIndexReaderData readerData = null;
		private IDocIdIndex docIdIndex = null;
		private int docBaseInParent = 0;

		@Override
		public LeafCollector getLeafCollector(LeafReaderContext context) {
			// Leaf doc plus docBaseInParent gives the doc id within the parent reader, which is
			// what findLineData is passed.
			docBaseInParent = context.docBaseInParent;
			readerData = ServiceFactory.getIndexManager().findReaderData(context.parent.reader());
			// Reset for every leaf, so a single-catalog reader never reuses the index left from a
			// previous leaf.
			docIdIndex = null;
			// a reader holding several catalogs (LinkDb): catalog per hit
			if (readerData != null && readerData.getUsedCatalogNames().size() > 1) {
				docIdIndex = readerData.getDocIdIndex();
			}
			return this;
		}

		@Override
		public ScoreMode scoreMode() {
			// Only counts are needed, so no scores are requested and setScorer ignores its
			// argument.
			return ScoreMode.COMPLETE_NO_SCORES;
		}

		@Override
		public void setScorer(Scorable scorer) {
		}

		@Override
		public void collect(int doc) {
			totalHits++;
			if (docIdIndex != null) {
				IDocIdIndex.LineData lineData = docIdIndex.findLineData(doc + docBaseInParent);
				// A hit without line data, or in a reader without reader data, is still counted
				// but adds no catalog.
				if (lineData != null) {
					usedCatalogs.add(lineData.catalogPath);
				}
			} else if (readerData != null) {
				usedCatalogs.add(readerData.getCatalogName());
			}
		}
	}

	@Override
	public CountingCollector newCollector() {
		return new CountingCollector();
	}

	@Override
	public ISearchServiceApi.CountingResult reduce(Collection<CountingCollector> collectors) {
		int totalHits = 0;
		Set<String> usedCatalogs = new HashSet<>();
		for (CountingCollector collector : collectors) {
			totalHits += collector.totalHits;
			usedCatalogs.addAll(collector.usedCatalogs);
		}
		return new ISearchServiceApi.CountingResult(totalHits, usedCatalogs);
	}
}
