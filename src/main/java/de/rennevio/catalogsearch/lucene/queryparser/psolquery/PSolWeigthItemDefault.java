/*
 * Abstract item that returns the search field of the PSolQueryItem it was built with, leaving
 * postings and term extraction to subclasses.
 */
package de.rennevio.catalogsearch.lucene.queryparser.psolquery;

public abstract class PSolWeigthItemDefault extends  PSolWeightItem {

	private final PSolQueryItem item;
	
	PSolWeigthItemDefault(PSolQueryItem item) {
		this.item = item;
	}

	@Override
	public String getSearchField() {
		return item.getSearchField();
	}
	

}
