/*
 * Combines queries one at a time into a Lucene BooleanQuery, each with the occur chosen at
 * construction (MUST by default). Each add holds the new query as pending and first flushes the
 * previous one through processLastQuery, so a negate flag or boost applies only to the query it
 * came with. build flushes the last pending query and returns either that lone query unwrapped or
 * the built BooleanQuery; clear resets everything for reuse.
 */
package de.rennevio.catalogsearch.lucene.queryparser;

import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.BoostQuery;
import org.apache.lucene.search.MatchAllDocsQuery;
import org.apache.lucene.search.Query;

/**
 * Collects queries into a BooleanQuery, each added with the configured occur.
 */
public class BooleanQueryBuilder {

        public static final int CONJ_NONE         = 0;
        public static final int CONJ_AND          = 1;
        public static final int CONJ_OR           = 2;

        public static final int         MOD_NONE    = 0;
        public static final int MOD_NOT = 10;

        /**
         * Created on the first flush; while it is null at most one plain query has been added,
         * which lets build return that query unwrapped.
         */
        private BooleanQuery.Builder  builder     = null;

        /**
         * The pending query, kept out of builder until the next add or build flushes it.
         */
        private Query                 query       = null;

        /**
         * Whether the pending query is negated; every flush resets it to false.
         */
        private boolean negate    = false;

        private BooleanClause.Occur occur;

        public BooleanQueryBuilder(){
                this(BooleanClause.Occur.MUST);
        }

        public BooleanQueryBuilder(BooleanClause.Occur occurrence) {
                super();
                this.occur= occurrence;
        }

        public void clear() {
                builder   = null;
                query     = null;
                negate    = false;
        }

        public void add(Query pq) {
                if (pq == null)
                    return;

                processLastQuery();

                query = pq;
        }

        public void add(Query pq, boolean not) {
                if (pq == null)
                    return;

                processLastQuery();

                query = pq;
                negate = not;
        }

        /**
         * A boost of exactly 1.0 adds the query as is; any other value, e.g. 2.5, wraps it as
         * BoostQuery(pq, 2.5). The query is added without negation.
         */
        public void add(Query pq, float boost) {
                if (pq == null)
                    return;

                processLastQuery();

                Query q;
                if (boost != 1.0f)
                    q = new BoostQuery(pq, boost);
                else
                    q = pq;

                query = q;
        }

        public boolean isEmpty()
        {
                return (query == null);
        }

        public Query build()
        {
                // With no flush yet and no negation, the single added query, or null if nothing
                // was added, comes back without a BooleanQuery around it.
                if ((builder == null) && !negate)
                    return query;

                processLastQuery();

                // negated clauses alone match nothing: take them from all documents
                if (builder.build().clauses().stream().allMatch(BooleanClause::isProhibited))
                        builder.add(new MatchAllDocsQuery(), BooleanClause.Occur.MUST);

                return builder.build();

        }

        private void processLastQuery()
        {
                if (query != null)
                {
                        if (this.builder == null) {
                            this.builder = new BooleanQuery.Builder();
                        }

                        // Under MUST, a negated query becomes a MUST_NOT clause. Under any other
                        // occur it becomes (all documents MUST, query MUST_NOT) and is added with
                        // that occur, so it adds matches rather than only excluding them; e.g.
                        // with SHOULD, add(a) then add(b, true) gives a SHOULD and (*:* -b)
                        // SHOULD.
                        var oc = occur;
                        if (negate)
                        {
                                if (occur == BooleanClause.Occur.MUST){
                                    oc = BooleanClause.Occur.MUST_NOT;
                                } else
                                {
                                        var notBuilder = new BooleanQueryBuilder();
                                        var mad = new MatchAllDocsQuery();
                                        notBuilder.add(mad);
                                        notBuilder.add(query, true);
                                        query = notBuilder.build();
                                }
                        }
                        this.builder.add(query, oc);
                        query = null;
                        negate = false;
                }
        }

}
