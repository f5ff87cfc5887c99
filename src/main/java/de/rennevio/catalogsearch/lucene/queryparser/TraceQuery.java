package de.rennevio.catalogsearch.lucene.queryparser;

import org.apache.lucene.search.Query;

/**
 * Marks a query for tracing; searches like the wrapped query.
 */
public class TraceQuery extends QueryWrapper
{
    /**
     * Only the class type carries the trace mark; this class keeps no state of its own.
     */
    public TraceQuery(Query query) {
        super(query);
    }
}
