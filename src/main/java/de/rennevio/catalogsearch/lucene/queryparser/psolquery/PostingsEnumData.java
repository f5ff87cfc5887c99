package de.rennevio.catalogsearch.lucene.queryparser.psolquery;

import org.apache.lucene.index.PostingsEnum;
import org.apache.lucene.index.Term;

/**
 * Bundles a postings enum with the term it was opened for, which may be null, and a match cost.
 */
public class PostingsEnumData {
	public final PostingsEnum postings;
	public final Term term;
	public final float        matchCost;
	
	public PostingsEnumData(PostingsEnum postings,	Term term, float matchCost) {
		this.postings  = postings;
		this.term      = term;
		this.matchCost = matchCost;
	}
}
