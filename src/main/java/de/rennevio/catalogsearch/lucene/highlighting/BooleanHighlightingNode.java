package de.rennevio.catalogsearch.lucene.highlighting;

import de.rennevio.util.PIntPair;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;

/**
 * This class is responsible for decomposing the clauses of a boolean query and sends them to the receiver.
 * With bool logic activated, the highlighting is applied as follows:
 *
 * SHOULD nodes always contribute their positions<br/>
 * and<br/>
 * MUST and MUST_NOT nodes contribute their positions only if<br/>
 * every MUST node has positions<br/>
 * and<br/>
 * no MUST_NOT node has positions<br/>
 */
public class BooleanHighlightingNode extends HighlightingNode {
    private final BooleanQuery booleanQuery;

    public BooleanHighlightingNode(BooleanQuery bq, HighlightingNode parent) {
        super("", "", parent);
        this.booleanQuery = bq;
    }

    @Override
    public void transmitNodes(IHighlightingInfoReceiver receiver) {
        //handling sub clauses
        for (BooleanClause clause : booleanQuery.clauses()) {
            // Order matters: the clause is decomposed first, then its occur is passed to the
            // receiver as the last node's occur.
            QueryDecomposerFactory.decompose(clause.getQuery(), receiver, this);
            receiver.setLastNodeOccur(clause.getOccur());
        }
        HighlightUtils.collectMisplacedHighlighting(this);
        // Positions are computed after misplaced highlighting has been collected and before the
        // receiver gets this node, so it sees the final merged positions.
        highlightPositions = getBoolLogicPositions(receiver.isBoolLogicActivated());
        receiver.receiveNode(this);
        // allMatch is true for an empty child list, so a node without children counts as
        // highlighted.
        highlighted = children.stream().allMatch(HighlightingNode::isHighlighted);
    }

    /**
     * Getting all position entries of the child nodes, merged into one int based map.
     * @param activateBoolLogic if set, the occur of the children is respected as described at {@link #incorrectANDNOTNode(HighlightingNode, boolean)};
     * otherwise the positions of all children are gathered.
     * @return all child positions
     */
    Int2ObjectMap<List<PIntPair>> getBoolLogicPositions(boolean activateBoolLogic) {
        Collection<Int2ObjectMap.Entry<List<PIntPair>>> objectList = new ArrayList<>();

        // The child's map itself is returned, not a copy, and its occur is ignored even with bool
        // logic active. With no children the merge yields an empty map.
        if (children.size() == 1) {// this node is not necessary as the child will take over the parent position
            return children.get(0).highlightPositions;
        } else if (!activateBoolLogic) {
            // Without bool logic, every child contributes regardless of its occur.
            children.forEach(highlightingNode -> objectList.addAll(highlightingNode.highlightPositions.int2ObjectEntrySet()));
        } else {
            applyBoolLogicAndGatherEntries(objectList);
        }

        return removeDuplicated(objectList);
    }

    private void initLogicNodeLists(Collection<HighlightingNode> andNotNodes, Collection<Int2ObjectMap.Entry<List<PIntPair>>> objectList) {
        for (HighlightingNode child : children) {
            // Children with any other occur, such as FILTER or none, contribute no positions at
            // all.
            if (BooleanClause.Occur.MUST == child.occur || BooleanClause.Occur.MUST_NOT == child.occur) {
                andNotNodes.add(child);
            } else if (BooleanClause.Occur.SHOULD == child.occur) {
                objectList.addAll(child.highlightPositions.int2ObjectEntrySet());
            }
        }
    }

    /**
     * Validating the used node based on the occur kind.<p/>
     * <b>must_not logic</b>: MUST_NOT nodes are not correct if there are highlighting positions because matching elements will not be displayed.<br/>
     * <b>must logic</b>: MUST nodes are not correct if no highlighting positions are found because no matching elements were detected.
     * @param node which should be valid
     * @param notNode kind of the node
     * @return if one of the described logic cases is true.
     */
    private boolean incorrectANDNOTNode(HighlightingNode node, boolean notNode) {
        // Null is treated like an empty map. A MUST node with no positions or a MUST_NOT node with
        // any position makes this true.
        return (node.highlightPositions == null || node.highlightPositions.isEmpty()) && !notNode ||
                (node.highlightPositions != null && !node.highlightPositions.isEmpty() && notNode);
    }

    private Collection<Int2ObjectMap.Entry<List<PIntPair>>> analyseAndNotNodesAndGetResult(Collection<HighlightingNode> andNotNodes) {
        Collection<Int2ObjectMap.Entry<List<PIntPair>>> tempObjectList = new ArrayList<>();
        for (HighlightingNode node : andNotNodes) {
            boolean notNode = BooleanClause.Occur.MUST_NOT == node.occur;

            // One failing node discards all MUST and MUST_NOT positions, while SHOULD positions
            // gathered earlier are kept. The break is required because iterating on after clear()
            // would throw ConcurrentModificationException.
            if (incorrectANDNOTNode(node, notNode)) {
                andNotNodes.clear();// empty return values to prevent misplaced highlighting
                tempObjectList.clear();// DITTO
                break;
            } else {
                // A MUST_NOT node reaches this point only with an empty map, so in effect only
                // MUST positions are added.
                tempObjectList.addAll(node.highlightPositions.int2ObjectEntrySet());
            }
        }
        return tempObjectList;
    }

    private void applyBoolLogicAndGatherEntries(Collection<Int2ObjectMap.Entry<List<PIntPair>>> objectList) {
        Collection<HighlightingNode> andNotNodes = new ArrayList<>();

        initLogicNodeLists(andNotNodes, objectList);
        objectList.addAll(analyseAndNotNodesAndGetResult(andNotNodes));
    }

    /**
     * Merges the entries of the possibly multiple lists.
     *
     * @param objectList  the collection to be converted.
     * @return merged positions per key.
     */
    private Int2ObjectMap<List<PIntPair>> removeDuplicated(final Iterable<Int2ObjectMap.Entry<List<PIntPair>>> objectList) {
        final Int2ObjectMap<List<PIntPair>> returnValue = new Int2ObjectOpenHashMap<>(); // primitive keys avoid Integer wrapper instances

        // Entries for the same key from different children end up in one list, with each pair
        // merged in by updateExistingHighlightMapping.
        for (Int2ObjectMap.Entry<List<PIntPair>> entry : objectList) {// merge possibly overlapping highlighting ranges
            List<PIntPair> list = returnValue.computeIfAbsent(entry.getIntKey(), f -> new ArrayList<>());
            for (PIntPair pair : entry.getValue()) {
                HighlightUtils.updateExistingHighlightMapping(list, pair);
            }
        }
        return returnValue;
    }

    /**
     * Removing the given child node from the internal list.
     * @param child to be removed.
     */
    @Override
    public void onChildDetached(HighlightingNode child) {
        this.children.remove(child);
    }
}
