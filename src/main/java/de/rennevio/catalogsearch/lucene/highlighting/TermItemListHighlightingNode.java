/*
 * Groups the terms of one term list under a single node. It builds a child TermHighlightingNode
 * for each term and merges all of their highlight positions into its own.
 */
package de.rennevio.catalogsearch.lucene.highlighting;

import de.rennevio.catalogsearch.lucene.queryparser.psolquery.PSolQueryItemTermList;

import java.util.ArrayList;
import java.util.List;

public class TermItemListHighlightingNode extends HighlightingNode{

    private final List<TermHighlightingNode> itemList = new ArrayList<>();

    public TermItemListHighlightingNode(PSolQueryItemTermList termListItem, HighlightingNode parent) {
        super(termListItem.getSearchField(), termListItem.toString(), parent);

        for(PSolQueryItemTermList.TermItem item : termListItem.getTermList()){
            // Each child's parent is this list node, not the node above it.
            itemList.add(new TermHighlightingNode(item.getTerm(), this));
        }
    }

    @Override
    public void resolveHighlightPositions() {
        // Every child is highlighted with this node's fragmentInventory, so the inventory must
        // already be set. Positions from all the terms are merged into this node's
        // highlightPositions one term at a time.
        for (TermHighlightingNode item : itemList) {
            item.highlightWith(fragmentInventory);
            HighlightUtils.mergeHighlightingPositions(this.highlightPositions, item.highlightPositions);
        }
    }

}
