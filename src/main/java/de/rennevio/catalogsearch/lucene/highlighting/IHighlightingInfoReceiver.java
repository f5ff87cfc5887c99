package de.rennevio.catalogsearch.lucene.highlighting;

import org.apache.lucene.search.BooleanClause;

/**
 * Receives HighlightingNode objects and the BooleanClause.Occur of the last node.
 */
public interface IHighlightingInfoReceiver {
    /**
     * isHighlighted needed for correct logics
     *
     * @param node highlighting information
     */
    void receiveNode(HighlightingNode node);

    void setLastNodeOccur(BooleanClause.Occur occurType);

    boolean isBoolLogicActivated();

    boolean highlightingFinished();
}
