/*
 * Matches every term of the field that begins with the term text, through a PrefixQuery that the
 * automaton base class enumerates.
 */
package de.rennevio.catalogsearch.lucene.queryparser.psolquery;

import java.util.concurrent.atomic.AtomicLong;

import org.apache.lucene.index.Term;
import org.apache.lucene.search.AutomatonQuery;
import org.apache.lucene.search.PrefixQuery;

/**
 * All terms starting with the text of the term.
 */
public class PSolQueryItemPrefix extends PSolQueryItemAutomaton {

	public PSolQueryItemPrefix(Term term, AtomicLong costLimit) {
		super(term, costLimit);
	}

	@Override
	AutomatonQuery createQuery() {
		return new PrefixQuery(term);
	}
}
