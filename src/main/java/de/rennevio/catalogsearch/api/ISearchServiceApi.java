/*
 * Entry points of the search service, each receiving the index manager it reads indexes through.
 * They cover full search, facet retrieval, result-count estimation, highlighting, spell check,
 * related words and explanation of results. Results from executeSearch carry a search id, and
 * releaseSearch takes such an id.
 */
package de.rennevio.catalogsearch.api;

import de.rennevio.catalogsearch.HighlightingRequest;
import de.rennevio.catalogsearch.api.impl.FacetsRequestImpl;
import de.rennevio.catalogsearch.lucene.index.ExplanationData;
import de.rennevio.catalogsearch.lucene.related.RelatedWord;
import de.rennevio.catalogsearch.lucene.related.RelatedWordsRequest;
import de.rennevio.catalogsearch.lucene.spell.SpellCheckRequest;
import de.rennevio.util.PGenericPair;

import java.util.List;
import java.util.Set;

public interface ISearchServiceApi
{
    /**
     * Pairs a total hit count with a set of used catalog names, as returned by
     * estimateResultCount.
     */
    public static record CountingResult( int totalHitCount, Set<String> usedCatalogs)
    {
    }

    ISearchResult executeSearch( ISearchRequest request, IIndexManager indexManager ) throws Exception;

    void releaseSearch( int searchId );

    IFacetsResult retrieveFacets( FacetsRequestImpl request, IIndexManager indexManager ) throws Exception;

    CountingResult estimateResultCount( ISearchRequest request, IIndexManager indexManager ) throws Exception;

    PGenericPair<List<String>, Boolean> executeHighlighting( HighlightingRequest request, IIndexManager indexManager ) throws Exception;

    String[] executeSpellCheck( SpellCheckRequest request, IIndexManager indexManager ) throws Exception;

    List<RelatedWord> executeRelatedWordSearch( RelatedWordsRequest request, IIndexManager indexManager ) throws Exception;

    ExplanationData explainSearchResults( ISearchRequest request, IIndexManager indexManager ) throws Exception;
}
