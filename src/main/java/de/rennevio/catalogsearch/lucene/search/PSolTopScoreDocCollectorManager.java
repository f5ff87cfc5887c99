/*
 * Creates one configured PSolTopScoreDocCollector per search slice and combines them after the
 * search. A single collector is returned as is. Several collectors are merged into a new collector
 * that also gathers project groups and child folder names.
 */
package de.rennevio.catalogsearch.lucene.search;

import java.util.Collection;

import org.apache.lucene.search.CollectorManager;

public class PSolTopScoreDocCollectorManager
		implements CollectorManager<PSolTopScoreDocCollector, PSolTopScoreDocCollector> {

	private final int numHits;
	private final boolean collectFacets;
	private final boolean boostCatalogs;
	private final boolean collectProjects;
	private final boolean checkInCommonField;
	private final String childFolderFilter;

	public PSolTopScoreDocCollectorManager(final int numHits, final boolean collectFacets, boolean boostCatalogs,
			final boolean collectProjects, final boolean checkInCommonField, final String childFolderFilter) {
		this.numHits = numHits;
		this.collectFacets = collectFacets;
		this.boostCatalogs = boostCatalogs;
		this.collectProjects = collectProjects;
		this.checkInCommonField = checkInCommonField;
		this.childFolderFilter = childFolderFilter;
	}

	@Override
	public PSolTopScoreDocCollector newCollector() {

		PSolTopScoreDocCollector collector = new PSolTopScoreDocCollector(numHits, collectFacets, checkInCommonField);
		collector.setBoostCatalogs(boostCatalogs);
		collector.setCollectProjects(collectProjects);
		collector.setChildFolderFilter(childFolderFilter);
		return collector;
	}

	@Override
	public PSolTopScoreDocCollector reduce(Collection<PSolTopScoreDocCollector> collectors) {

		// No collectors give an empty collector with default boost, project and folder settings.
		if (collectors == null || collectors.isEmpty()) {
			return new PSolTopScoreDocCollector(numHits, collectFacets, checkInCommonField);
		} else if (collectors.size() == 1) {
			return collectors.iterator().next();
		}
		
		PSolTopScoreDocCollector reduced = new PSolTopScoreDocCollector(numHits, collectFacets, checkInCommonField);
		reduced.setCollectProjects(collectProjects);
		// Child folder names of all collectors are gathered into this one set during merge.
		reduced.setCollectChildFolders();
		
		int totalHits = 0;
		for (PSolTopScoreDocCollector collector : collectors) {
			totalHits += collector.getTotalHits();
		}
		// Pre-sizes the flat list to the combined hit count so merge does not regrow it.
		reduced.reserve(totalHits);

		for (PSolTopScoreDocCollector collector : collectors) {
			reduced.merge(collector);
		}

		return reduced;
	}

}
