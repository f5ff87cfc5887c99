package de.rennevio.catalogsearch.lucene.highlighting;

import de.rennevio.catalogsearch.lucene.queryparser.psolquery.PSolQuery;

/**
 * Node that contains the PSolQuery
 */
public class PSolHighlightingNode extends HighlightingNode {
    private final PSolQuery pSolQuery;
    private boolean useBoolLogic = false;

    public PSolHighlightingNode(PSolQuery psolQuery, HighlightingNode parent) {
        setParent(parent);
        pSolQuery = psolQuery;
    }

    @Override
    public void transmitNodes(IHighlightingInfoReceiver receiver) {
        pSolQuery.getQueryItems().forEach(pSolQueryItem -> QueryDecomposerFactory.decompose(pSolQueryItem, receiver, this));
        // The root node stops after decomposing its items; it is neither merged nor passed to the
        // receiver.
        if (parent == null) {
            return;
        }
        HighlightUtils.collectMisplacedHighlighting(this);
        // resolveHighlightPositions reads this flag; it stays false when the early return above is
        // taken.
        useBoolLogic = receiver.isBoolLogicActivated();
        for (HighlightingNode child : children) {
            HighlightUtils.mergeHighlightingPositions(highlightPositions, child.highlightPositions);
        }

        receiver.receiveNode(this);
    }

    /**
     * Resolves the highlight positions and decides whether this node is highlighted.
     * Without children the node is never highlighted.
     * If it is not highlighted, the {@link HighlightingNode#highlightPositions} are cleared.
     */
    @Override
    public void resolveHighlightPositions() {
        super.resolveHighlightPositions();
        // With one child, or only Or-children, any remaining position is enough to highlight this
        // node.
        this.highlighted = children.isEmpty() ? false :
            useBoolLogic && !children.stream().allMatch(child -> child instanceof OrHighlightingNode) && children.size() > 1
            // In the BoolLogic mode with several children that are not all Or-Nodes, every child has to be highlighted
                ? children.stream().allMatch(HighlightingNode::isHighlighted) : !highlightPositions.isEmpty();
        if (!highlighted) {
            highlightPositions.clear();
        }
    }
}
