/*
 * Mutable record of one hit, returned through the ISearchResultItem getters; score is a public
 * field because SearchResultImpl.merge rescales it in place.
 */
package de.rennevio.catalogsearch.api.impl;

import de.rennevio.catalogsearch.api.ISearchResultItem;

import java.util.List;

public class SearchResultItemImpl implements ISearchResultItem {

	public double score = 0;
	public String explanation = null;
	public String path = null;
	public String catalog = null;
	public int lineId = -1;
	public int lineSubId = -1;
	public String varset = null;
	public boolean hidesOriginalLine = true;
	public List<DocumentInfo> documentInfos = null;

	@Override
	public double getScore() {
		return score;
	}

	@Override
	public String getExplanation() {
		return explanation;
	}

	@Override
	public String getPath() {
		return path;
	}

	@Override
	public String getCatalog() {
		return catalog;
	}

	@Override
	public int getLineId() {
		return lineId;
	}

	@Override
	public int getLineSubId() {
		return lineSubId;
	}

	@Override
	public String getVarset() {
		return varset;
	}

	@Override
	public boolean hidesOriginalLine() {
		return hidesOriginalLine;
	}

	@Override
	public List<DocumentInfo> getDocumentInfos() {
		return documentInfos;
	}

	/**
	 * Joins score, catalog, path, both line ids and varset with '#', printing null as "null". For
	 * example, score 1.5, catalog "c", path "p", lineId 3, an unset sub id and an unset varset
	 * give 1.5#c#p#3#-1#null.
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(score);
		sb.append("#");
		sb.append(catalog);
		sb.append("#");
		sb.append(path);
		sb.append("#");
		sb.append(lineId);
		sb.append("#");
		sb.append(lineSubId);
		sb.append("#");
		sb.append(varset);
		return sb.toString();
	}
}
