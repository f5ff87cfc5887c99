/*
 * Turns a search request into Lucene queries. createQuery parses the query text and adds the
 * request's filters as non-scoring clauses: parts, an ERP filter query for LinkDb searches,
 * licence exclusions and one path filter. createDrillDownQuery then applies the facet term and
 * range filters, either directly to that base query or as dimensions of a DrillDownQuery for
 * drill-sideways counting. It also checks that any ERP variables used in filters are visible to
 * the request's ERP group. PartFilterQuery resolves the requested parts to doc ids for each leaf
 * through the index manager.
 */
package de.rennevio.catalogsearch.lucene.search;

import de.rennevio.catalogsearch.api.IDocIdIndex;
import de.rennevio.catalogsearch.api.IIndexManager;
import de.rennevio.catalogsearch.api.ISearchRequest;
import de.rennevio.catalogsearch.api.ServiceFactory;
import de.rennevio.catalogsearch.api.impl.FacetsRequestImpl;
import de.rennevio.catalogsearch.lucene.FieldDefinitions;
import de.rennevio.catalogsearch.lucene.analysis.FieldAwareAnalyzer;
import de.rennevio.catalogsearch.lucene.exceptions.UserInputException;
import de.rennevio.catalogsearch.lucene.exceptions.VariableNotAllowedException;
import de.rennevio.catalogsearch.lucene.index.ErpConfiguration;
import de.rennevio.catalogsearch.lucene.queryparser.QueryParser;
import de.rennevio.util.PGenericPair;

import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.ints.IntList;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.lucene.document.IntPoint;
import org.apache.lucene.facet.DrillDownQuery;
import org.apache.lucene.facet.FacetsConfig;
import org.apache.lucene.facet.range.DoubleRange;
import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.ConstantScoreQuery;
import org.apache.lucene.search.ConstantScoreScorer;
import org.apache.lucene.search.ConstantScoreWeight;
import org.apache.lucene.search.DoubleValuesSource;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.MatchAllDocsQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.QueryVisitor;
import org.apache.lucene.search.ScoreMode;
import org.apache.lucene.search.Scorer;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.Weight;
import org.apache.lucene.util.DocIdSetBuilder;

/**
 * Creates the Lucene queries of a search request: the parsed query text restricted by the filters of the request.
 */
public class QueryFactory
{
    /**
     * Prefix of numeric facet dims and of their double doc values fields; range filter dims may
     * arrive with or without it.
     */
    private static final String NUMERIC_FACET_PREFIX = "facet_var_";

    public static class DrillDownQueryContainer
    {
        /**
         * The base query plus every filter that stays outside the drill-down dims.
         */
        public Query modifiedBaseQuery;
        /**
         * Null when no filter remains as a drill-down dim.
         */
        public DrillDownQuery ddq;
        // range filter dim -> query of its sideways docs
        public Map<String, Query> specialNumericQueries;
    }

    /**
     * The query of a request, or null if there is nothing to search.
     *
     * @param erpGroup the erp group of a LinkDb search, null for the fulltext index
     */
    public static Query createQuery(ISearchRequest req, String erpGroup) throws UserInputException
    {
        Query query = createQuery(req.getQuery(), req.getLanguageList(), erpGroup, req.searchDocuments());
        // an empty query text searches the lines of the part filter
        if (query == null && req.getPartFilter() == null)
            return null;

        // Every filter clause is FILTER or MUST_NOT, so only the parsed query text contributes to
        // the score.
        List<BooleanClause> filters = new ArrayList<>();
        if (req.getPartFilter() != null)
            filters.add(new BooleanClause(new PartFilterQuery(req.getPartFilter()), BooleanClause.Occur.FILTER));

        String erpFilterQuery = req.getErpFilterQuery();
        // A null erpGroup marks a fulltext search, which skips the ERP filter even if the request
        // carries one.
        if (erpGroup != null && erpFilterQuery != null && !erpFilterQuery.isEmpty())
        {
            // Parsed without document search.
            Query erpFilter = createQuery(erpFilterQuery, req.getLanguageList(), erpGroup, false);
            // wrapped: LuceneSearchService counts the PSolQueries of the search query
            if (erpFilter != null)
                filters.add(new BooleanClause(new ConstantScoreQuery(erpFilter), BooleanClause.Occur.FILTER));
        }

        // Every licence range adds its own exclusion, so a line survives only if no range excludes
        // it.
        for (ISearchRequest.LicenseRange range : req.getLicenseRange())
            filters.add(new BooleanClause(createLicenseExclusion(range), BooleanClause.Occur.MUST_NOT));

        // like the IndexManager: the second path filter is the one of the LinkDb index
        List<ISearchRequest.PathFilter> pathFilters = req.getPathFilters();
        if (pathFilters != null && !pathFilters.isEmpty())
        {
            boolean linkDb = erpGroup != null && !erpGroup.isEmpty();
            // Example: erpGroup "a" with two path filters uses the second; an empty erpGroup, or a
            // single filter, uses the first.
            addPathFilter(filters, pathFilters.get(linkDb && pathFilters.size() > 1 ? 1 : 0));
        }

        // Here query cannot be null: a null query without a part filter has already returned, and
        // a part filter always adds a clause.
        if (filters.isEmpty())
            return query;

        BooleanQuery.Builder builder = new BooleanQuery.Builder();
        // A part filter without query text uses MatchAllDocsQuery as the required clause, so the
        // parts alone decide the hits.
        builder.add(query != null ? query : new MatchAllDocsQuery(), BooleanClause.Occur.MUST);
        for (BooleanClause filter : filters)
            builder.add(filter);
        return builder.build();
    }

    /**
     * The parsed query text, without filters, or null if there is nothing to search.
     */
    public static Query createQuery(String text, List<String> languages, String erpGroup, boolean searchDocuments)
            throws UserInputException
    {
        QueryParser parser = new QueryParser(new FieldAwareAnalyzer(false));
        parser.setSearchDocuments(searchDocuments);
        return parser.parse(text, languages, erpGroup);
    }

    /**
     * Applies the term and range filters of the request to the base query.
     * Term filters of one dimension are or'ed unless they ask for the and conjunction, dimensions are and'ed.
     *
     * @param filtersIntoBase true: all filters go into the modified base query,
     *                        false: the filters become the dimensions of a DrillDownQuery (and conjunctions stay in the base query)
     */
    public static DrillDownQueryContainer createDrillDownQuery(ISearchRequest req, Query base, boolean filtersIntoBase)
            throws VariableNotAllowedException
    {
        FacetsConfig config = FieldDefinitions.getFacetsConfig();
        String erpGroup = req.getErpGroupName();

        List<Query> baseFilters = new ArrayList<>();
        // dim -> queries or'ed within the dim
        Map<String, List<Query>> dimQueries = new LinkedHashMap<>();

        for (ISearchRequest.TermFilter filter : req.getTermFilters())
        {
            String dim = filter.getDim();
            // Only ERP term dims with the "facet_erp_" prefix are checked; FieldDefinitions
            // derives the variable name.
            if (filter.isErpFilter() && dim.startsWith("facet_erp_"))
                checkErpVariable(FieldDefinitions.getVarNameFromErpFacet(dim), erpGroup);

            Query termQuery = new TermQuery(DrillDownQuery.term(config.getDimConfig(dim).indexFieldName, dim, filter.getValue()));
            // And-conjunction terms each become a separate base filter, so all of them must match.
            if (filter.useAndConjunction())
                baseFilters.add(termQuery);
            else
                dimQueries.computeIfAbsent(dim, k -> new ArrayList<>()).add(termQuery);
        }

        for (ISearchRequest.RangeFilter filter : req.getRangeFilters())
        {
            String dim = filter.getDim();
            // Example: dim "facet_var_Weight@kg" gives label "Weight@kg", checked variable
            // "Weight", key "facet_var_weight@kg" and field "facet_var_Weight@kg". A dim without
            // the prefix is used as the label itself.
            String label = dim.startsWith(NUMERIC_FACET_PREFIX) ? dim.substring(NUMERIC_FACET_PREFIX.length()) : dim;
            if (filter.isErpFilter())
                checkErpVariable(label.split("@")[0], erpGroup);

            // the key the facet counting expects; the doc values field keeps the case of the variable
            String key = NUMERIC_FACET_PREFIX + label.toLowerCase();
            // A NaN bound leaves that side open: a filter with only a high bound of 5 matches
            // every value up to and including 5.
            double low = Double.isNaN(filter.getLow()) ? Double.NEGATIVE_INFINITY : filter.getLow();
            double high = Double.isNaN(filter.getHigh()) ? Double.POSITIVE_INFINITY : filter.getHigh();
            // With a null fast-match query, the range reads the double field's value for each
            // candidate doc.
            Query rangeQuery = new DoubleRange(key, low, true, high, true)
                    .getQuery(null, DoubleValuesSource.fromDoubleField(NUMERIC_FACET_PREFIX + label));
            // Range filters always become dims; several ranges on the same key share one dim.
            dimQueries.computeIfAbsent(key, k -> new ArrayList<>()).add(rangeQuery);
        }

        DrillDownQueryContainer container = new DrillDownQueryContainer();
        if (filtersIntoBase)
        {
            // Each dim becomes a SHOULD-only query added as FILTER, so a doc must match at least
            // one value of every dim.
            for (List<Query> queries : dimQueries.values())
            {
                BooleanQuery.Builder dimQuery = new BooleanQuery.Builder();
                for (Query query : queries)
                    dimQuery.add(query, BooleanClause.Occur.SHOULD);
                baseFilters.add(dimQuery.build());
            }
            // Cleared so that no DrillDownQuery is built in this mode.
            dimQueries.clear();
        }

        container.modifiedBaseQuery = base;
        if (!baseFilters.isEmpty())
        {
            BooleanQuery.Builder builder = new BooleanQuery.Builder();
            builder.add(base, BooleanClause.Occur.MUST);
            for (Query filter : baseFilters)
                builder.add(filter, BooleanClause.Occur.FILTER);
            container.modifiedBaseQuery = builder.build();
        }

        if (!dimQueries.isEmpty())
        {
            // The DrillDownQuery wraps the modified base query, so and-conjunction filters also
            // restrict the sideways counts.
            container.ddq = new DrillDownQuery(config, container.modifiedBaseQuery);
            dimQueries.forEach((dim, queries) -> queries.forEach(query -> container.ddq.add(dim, query)));
        }
        return container;
    }

    private static void checkErpVariable(String varName, String erpGroup) throws VariableNotAllowedException
    {
        ErpConfiguration erpConfig = ErpConfiguration.getInstance();
        // Variables that are not ERP variables always pass; ERP variables must be visible to the
        // given group.
        if (erpConfig.isErpVariable(varName) && !erpConfig.isVariableVisible(varName, erpGroup))
            throw new VariableNotAllowedException(varName);
    }

    // the lines of the catalog whose licence range lies outside the requested one
    private static Query createLicenseExclusion(ISearchRequest.LicenseRange range)
    {
        // The catalog term is required, and the two SHOULD clauses with a minimum of 1 pick lines
        // lying entirely above or below the range. Example: requested [10, 20] excludes lines with
        // licence range [21, 30] or [5, 9] but keeps [15, 25].
        BooleanQuery.Builder builder = new BooleanQuery.Builder();
        builder.add(new TermQuery(new Term(FieldDefinitions.FIELD_CATALOG, range.getCatalog())), BooleanClause.Occur.FILTER);
        builder.add(IntPoint.newRangeQuery(FieldDefinitions.FIELD_LIC_LOW, range.getUpper() + 1, Integer.MAX_VALUE),
                BooleanClause.Occur.SHOULD);
        builder.add(IntPoint.newRangeQuery(FieldDefinitions.FIELD_LIC_UP, Integer.MIN_VALUE, range.getLower() - 1),
                BooleanClause.Occur.SHOULD);
        builder.setMinimumNumberShouldMatch(1);
        return builder.build();
    }

    // lines below one of the tree paths or in one of the projects, and below none of the excluded tree paths
    private static void addPathFilter(List<BooleanClause> filters, ISearchRequest.PathFilter pathFilter)
    {
        // Tree paths and project paths are or'ed into a single FILTER clause.
        BooleanQuery.Builder included = new BooleanQuery.Builder();
        if (pathFilter.getTreeList() != null)
        {
            for (String tree : pathFilter.getTreeList())
                included.add(new TermQuery(new Term(FieldDefinitions.FIELD_TREEPATH, tree)), BooleanClause.Occur.SHOULD);
        }
        if (pathFilter.getPathList() != null)
        {
            for (PGenericPair<String, String> path : pathFilter.getPathList())
                included.add(new TermQuery(new Term(FieldDefinitions.FIELD_PATH, path.first + "/" + path.second)),
                        BooleanClause.Occur.SHOULD);
        }
        BooleanQuery includedQuery = included.build();
        // Skipped when empty, because an empty BooleanQuery used as FILTER would match nothing.
        if (!includedQuery.clauses().isEmpty())
            filters.add(new BooleanClause(includedQuery, BooleanClause.Occur.FILTER));

        if (pathFilter.getExcludeList() != null)
        {
            // Each excluded tree path is its own MUST_NOT clause.
            for (String tree : pathFilter.getExcludeList())
                filters.add(new BooleanClause(new TermQuery(new Term(FieldDefinitions.FIELD_TREEPATH, tree)),
                        BooleanClause.Occur.MUST_NOT));
        }
    }

    /**
     * Matches the lines of the given parts, looked up in the doc id index of each catalog
     * (keys: catalog names, PartId.classId: project path).
     */
    private static class PartFilterQuery extends Query
    {
        private final Map<String, List<FacetsRequestImpl.PartId>> parts;

        PartFilterQuery(Map<String, List<FacetsRequestImpl.PartId>> parts)
        {
            this.parts = parts;
        }

        @Override
        public Weight createWeight(IndexSearcher searcher, ScoreMode scoreMode, float boost)
        {
            return new ConstantScoreWeight(this, boost)
            {
                @Override
                public Scorer scorer(LeafReaderContext context) throws IOException
                {
                    // Parts are looked up per parent reader, since the doc id index works with
                    // reader doc ids.
                    IIndexManager.IIndexReaderData readerData = ServiceFactory.getIndexManager().findReaderData(context.parent.reader());
                    if (readerData == null)
                        return null;

                    List<FacetsRequestImpl.PartId> partList = new ArrayList<>();
                    for (String catalog : readerData.getUsedCatalogNames())
                    {
                        List<FacetsRequestImpl.PartId> catalogParts = parts.get(catalog);
                        if (catalogParts != null)
                            partList.addAll(catalogParts);
                    }
                    // A reader whose catalogs have no requested parts contributes no matches.
                    if (partList.isEmpty())
                        return null;

                    // reader doc ids
                    IntList docIds = new IntArrayList();
                    IDocIdIndex docIdIndex = readerData.getDocIdIndex();
                    for (FacetsRequestImpl.PartId partId : partList)
                        docIdIndex.collectDocIds(partId.classId, partId.lineId, partId.lineSubId, docIds, true);

                    int maxDoc = context.reader().maxDoc();
                    DocIdSetBuilder builder = new DocIdSetBuilder(maxDoc);
                    for (int doc : docIds)
                    {
                        int leafDoc = doc - context.docBaseInParent;
                        // Only ids inside this leaf are kept. With docBaseInParent 500 and maxDoc
                        // 200, reader doc 650 becomes leaf doc 150, while 720 and 480 belong to
                        // other leaves.
                        if (leafDoc >= 0 && leafDoc < maxDoc)
                            builder.grow(1).add(leafDoc);
                    }
                    // Every match gets the weight's constant score.
                    return new ConstantScoreScorer(this, score(), scoreMode, builder.build().iterator());
                }

                @Override
                public boolean isCacheable(LeafReaderContext context)
                {
                    // The matches come from index manager lookups, not from the leaf alone, so
                    // per-leaf caching is turned off.
                    return false;
                }
            };
        }

        @Override
        public void visit(QueryVisitor visitor)
        {
            visitor.visitLeaf(this);
        }

        @Override
        public String toString(String field)
        {
            // Only the catalog names appear in the text form; equals and hashCode use the full
            // part lists.
            return "parts:" + parts.keySet();
        }

        @Override
        public boolean equals(Object other)
        {
            return sameClassAs(other) && parts.equals(((PartFilterQuery) other).parts);
        }

        @Override
        public int hashCode()
        {
            return 31 * classHash() + parts.hashCode();
        }
    }
}
