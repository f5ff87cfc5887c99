/*
 * Wraps a Lucene query so that it can be turned off per index segment: where isDisabled returns
 * true, every document in the segment matches with a constant score of 1.0, and elsewhere the
 * inner query's weight is used unchanged. As shown, isDisabled always returns false, so the
 * wrapper behaves like the inner query unless a subclass overrides it. Equality, hashing and
 * visiting all delegate to the inner query.
 */
package de.rennevio.catalogsearch.lucene.queryparser;

import java.io.IOException;

import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.search.ConstantScoreScorer;
import org.apache.lucene.search.DocIdSetIterator;
import org.apache.lucene.search.Explanation;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.QueryVisitor;
import org.apache.lucene.search.ScoreMode;
import org.apache.lucene.search.Scorer;
import org.apache.lucene.search.Weight;

/**
 * Wraps a query; on segments where {@link #isDisabled} is true, all documents match.
 */
public class QueryWrapper extends  Query
{
    private final Query query;

    public QueryWrapper(Query query) {
        this.query = query;
    }

    public Query getQuery() {
        return query;
    }

    @Override
    public void visit(QueryVisitor visitor) {
        query.visit(visitor);
    }

    @Override
    public Weight createWeight(IndexSearcher searcher, ScoreMode scoreMode, float boost)
            throws IOException {
        // The inner weight is built once with the caller's score mode and boost; disabled segments
        // ignore that boost.
        final Weight innerWeight = searcher.createWeight(query, scoreMode, boost);
        return new Weight(this) {

            @Override
            public Explanation explain(LeafReaderContext leafReaderContext, int doc) throws IOException {
                if (isDisabled(leafReaderContext)) {
                    // Documents in a disabled segment get no explanation.
                    return null;
                }
                return innerWeight.explain(leafReaderContext, doc);
            }

            @Override
            public Scorer scorer(LeafReaderContext leafReaderContext) throws IOException {
                if (isDisabled(leafReaderContext)) {
                    int md = leafReaderContext.reader().maxDoc();
                    return new ConstantScoreScorer(this, 1.0f, ScoreMode.COMPLETE, DocIdSetIterator.all(md));   // match all docs of this segment
                }
                return innerWeight.scorer(leafReaderContext);
            }

            // Never cacheable, so Lucene's query cache cannot reuse per-segment results, and
            // isDisabled is consulted again on each search.
            @Override
            public boolean isCacheable(LeafReaderContext leafReaderContext) {
                return false;
            }
        };
    }

    @Override
    public String toString(String field) {
        return "Wrapper(" + query.toString(field) + ")";
    }

    @Override
    public boolean equals(Object other) {
        // Two wrappers are equal when they are of the same class and wrap equal queries; hashCode
        // follows the same rule.
        return sameClassAs(other) && query.equals(((QueryWrapper) other).query);
    }

    @Override
    public int hashCode() {
        return 31 * classHash() + query.hashCode();
    }

    public boolean isDisabled(LeafReaderContext leafReaderContext) {
        return false;
    }

}
