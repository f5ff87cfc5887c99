/*
 * Carries the settings for loading one index: type, catalog name, path, preload and search-only
 * flags, and a boost. They are set once through the constructor and returned unchanged by the
 * getters.
 */
package de.rennevio.catalogsearch.api.impl;

import de.rennevio.catalogsearch.api.IIndexLoadRequest;
import de.rennevio.catalogsearch.lucene.FieldDefinitions;

public class IndexLoadRequestImpl implements IIndexLoadRequest {

	/**
	 * These fields are package-private and not final, so code in this package can still change
	 * them after construction.
	 */
	FieldDefinitions.IndexType indexType;
	String catalogName;
	String indexPath;
	boolean preload;
	boolean onlySearchIndex;
	float boost;

	/**
	 * Arguments map one to one onto the fields in the same order; onlySearchIndex is what
	 * getLoadOnlySearchIndex returns.
	 */
	public IndexLoadRequestImpl(FieldDefinitions.IndexType indexType, String catalogName, String indexPath, boolean preload, boolean onlySearchIndex, float boost) {
		this.indexType = indexType;
		this.catalogName = catalogName;
		this.indexPath = indexPath;
		this.preload = preload;
		this.onlySearchIndex = onlySearchIndex;
		this.boost = boost;
	}

	@Override
	public FieldDefinitions.IndexType getIndexType() {
		return indexType;
	}

	@Override
	public String getCatalogName() {
		return catalogName;
	}

	@Override
	public String getIndexPath() {
		return indexPath;
	}

	@Override
	public boolean getPreload() {
		return preload;
	}

	@Override
	public boolean getLoadOnlySearchIndex() {
		return onlySearchIndex;
	}

	@Override
	public float getBoost() {
		return boost;
	}
}
