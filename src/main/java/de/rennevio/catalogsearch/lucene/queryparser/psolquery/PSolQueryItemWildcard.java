/*
 * Matches every term of the field that fits the term text as a pattern, through a WildcardQuery
 * that the automaton base class enumerates.
 */
package de.rennevio.catalogsearch.lucene.queryparser.psolquery;

import java.util.concurrent.atomic.AtomicLong;

import org.apache.lucene.index.Term;
import org.apache.lucene.search.AutomatonQuery;
import org.apache.lucene.search.WildcardQuery;

/**
 * All terms matching the pattern of the term ('*' and '?').
 */
public class PSolQueryItemWildcard extends PSolQueryItemAutomaton {

	public PSolQueryItemWildcard(Term term, AtomicLong costLimit) {
		super(term, costLimit);
	}

	@Override
	AutomatonQuery createQuery() {
		return new WildcardQuery(term);
	}
}
