/*
 * Creates one DocumentResolveCollector per slice. On reduce it returns a lone collector as is, or
 * merges the referenced-doc maps of several collectors into a new one.
 */
package de.rennevio.catalogsearch.lucene.search;

import java.util.Collection;

import org.apache.lucene.search.CollectorManager;

public class DocumentResolveCollectorManager
		implements CollectorManager<DocumentResolveCollector, DocumentResolveCollector> {

	@Override
	public DocumentResolveCollector newCollector() {
		return new DocumentResolveCollector();
	}

	@Override
	public DocumentResolveCollector reduce(Collection<DocumentResolveCollector> collectors) {
		if (collectors.size() == 1) {
			return collectors.iterator().next();
		}
		DocumentResolveCollector reduced = new DocumentResolveCollector();
		for (DocumentResolveCollector collector : collectors) {
			reduced.merge(collector);
		}
		return reduced;
	}
}
