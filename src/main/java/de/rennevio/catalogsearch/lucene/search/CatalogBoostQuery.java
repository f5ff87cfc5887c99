/*
 * Wraps another query and multiplies each score it yields by a factor taken from the catalog range
 * that contains the leaf's docBase. The same factor also scales the per-block maximum score and
 * the explanation value. The factor is looked up once per leaf in scorer and again in explain, so
 * both see the same value for a leaf. Leaves outside every range keep factor 1.
 */
package de.rennevio.catalogsearch.lucene.search;

import de.rennevio.catalogsearch.api.IIndexManager;

import java.io.IOException;
import java.util.Arrays;

import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.Explanation;
import org.apache.lucene.search.FilterScorer;
import org.apache.lucene.search.FilterWeight;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.QueryVisitor;
import org.apache.lucene.search.ScoreMode;
import org.apache.lucene.search.Scorer;
import org.apache.lucene.search.Weight;

/**
 * Multiplies the score of a query with the boost of the catalog a document belongs to,
 * as PSolTopScoreDocCollector does, so that explanations rank like the search.
 */
public class CatalogBoostQuery extends Query
{
    /**
     * Kept unrewritten for visit, toString and equals; it is rewritten against the searcher only
     * when a weight is created.
     */
    private final Query query;
    // sorted by low, half-open ranges [low, up) of top-level doc ids
    private final IIndexManager.BoostRange[] boosts;

    public CatalogBoostQuery(Query query, IIndexManager.BoostRange[] boosts)
    {
        this.query = query;
        this.boosts = boosts;
    }

    public Query getQuery()
    {
        return query;
    }

    // a leaf lies within the range of its catalog
    private float getBoost(LeafReaderContext context)
    {
        // Linear scan that returns the first range containing docBase. With ranges [0,100) boost 2
        // and [100,250) boost 0.5, a leaf at docBase 120 gets 0.5 and one at docBase 250 falls
        // through to 1.
        for (IIndexManager.BoostRange range : boosts)
        {
            if (context.docBase >= range.low && context.docBase < range.up)
                return range.boost;
        }
        return 1.0f;
    }

    @Override
    public Weight createWeight(IndexSearcher searcher, ScoreMode scoreMode, float boost) throws IOException
    {
        // The incoming boost goes to the inner weight, so a hit scores inner score times that
        // boost times the catalog factor.
        Weight innerWeight = searcher.createWeight(searcher.rewrite(query), scoreMode, boost);
        return new FilterWeight(this, innerWeight)
        {
            @Override
            public Scorer scorer(LeafReaderContext context) throws IOException
            {
                Scorer scorer = in.scorer(context);
                // A null inner scorer means the leaf has no hits, so nothing is wrapped.
                if (scorer == null)
                    return null;

                float factor = getBoost(context);
                return new FilterScorer(scorer, this)
                {
                    @Override
                    public float score() throws IOException
                    {
                        return in.score() * factor;
                    }

                    @Override
                    public float getMaxScore(int upTo) throws IOException
                    {
                        // The upper bound is scaled by the same factor as score(), so it stays in
                        // step with the scores the wrapper reports.
                        return in.getMaxScore(upTo) * factor;
                    }
                };
            }

            @Override
            public Explanation explain(LeafReaderContext context, int doc) throws IOException
            {
                Explanation explanation = in.explain(context, doc);
                // Non-matching explanations pass through unscaled.
                if (!explanation.isMatch())
                    return explanation;

                float factor = getBoost(context);
                return Explanation.match(explanation.getValue().floatValue() * factor, "product of:", explanation,
                        Explanation.match(factor, "catalog boost"));
            }
        };
    }

    @Override
    public void visit(QueryVisitor visitor)
    {
        // Visited as a required sub-clause, so visitors that gather terms or queries reach the
        // wrapped query.
        query.visit(visitor.getSubVisitor(BooleanClause.Occur.MUST, this));
    }

    @Override
    public String toString(String field)
    {
        return "CatalogBoost(" + query.toString(field) + ")";
    }

    @Override
    public boolean equals(Object other)
    {
        return sameClassAs(other) && query.equals(((CatalogBoostQuery) other).query)
                && Arrays.equals(boosts, ((CatalogBoostQuery) other).boosts);
    }

    @Override
    public int hashCode()
    {
        // Only the wrapped query feeds the hash. Queries that are equal also have equal wrapped
        // queries, so this agrees with equals even though equals also compares the ranges.
        return 31 * classHash() + query.hashCode();
    }
}
