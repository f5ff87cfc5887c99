/*
 * Builds a highlighting node from a PSolQueryItemDoc, using getSearchField() as the node's field
 * and getDocIdField() as its value.
 */
package de.rennevio.catalogsearch.lucene.highlighting;

import de.rennevio.catalogsearch.lucene.queryparser.psolquery.PSolQueryItemDoc;

public class ItemDocHighlightingNode extends HighlightingNode {

    public ItemDocHighlightingNode(PSolQueryItemDoc docItem, HighlightingNode parent) {
        super(docItem.getSearchField(), docItem.getDocIdField(), parent);
    }

}
