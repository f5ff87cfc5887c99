/*
 * Builds highlighted text for the fragments of one request. The constructor sets up the shared
 * address book, decides on boolean logic, and decomposes the query into nodes under an invisible
 * root. The decomposer reports each node through receiveNode and setLastNodeOccur. The root then
 * merges its children's positions, and getHighlightedFragments wraps the resulting spans in the
 * request's pre and post tags.
 */
package de.rennevio.catalogsearch.lucene.highlighting;

import de.rennevio.catalogsearch.HighlightingRequest;
import de.rennevio.util.PIntPair;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.Query;

/**
 * Instance of this class are bonded to highlight one text (string fragment) by extracting highlighting information from
 * a query.
 */
public final class HighlightingInfoReceiverImpl implements IHighlightingInfoReceiver {

    private final HighlightingAddressBook highlightAddressBook;
    private final HighlightingRequest request;
    private final boolean activateBoolLogic;
    /**
     * Most recently received node, which setLastNodeOccur modifies; it starts as the root until
     * the first node arrives.
     */
    private HighlightingNode lastNode;

    /**
     * This subclass of HighlightingNode represents an invisible root node of the overall highlighting.
     * It inherits all nodes in the query and collects them together.
     * This approach allows to treat the rest of the tree as a whole and walk through it.
     */
    private static class RootHighlightingNode extends HighlightingNode {
        public void gatherHighlightingFromChildren() {
            Collection<Int2ObjectMap.Entry<List<PIntPair>>> positions = new ArrayList<>();
            for (HighlightingNode child : children) {
                Int2ObjectMap<List<PIntPair>> childPositions = child.highlightPositions;
                if (childPositions != null && !childPositions.int2ObjectEntrySet().isEmpty()) {
                    positions.addAll(child.highlightPositions.int2ObjectEntrySet());
                }
            }
            // A fragment key missing from the root takes the child's list as is; for an existing
            // key, only pairs that intersect none already present are appended, so earlier
            // children win overlaps.
            HighlightUtils.addNotPresentPositions(positions,this.highlightPositions);
        }
    }

    private final RootHighlightingNode invisibleRootNode = new RootHighlightingNode();

    public HighlightingInfoReceiverImpl(Query query, HighlightingRequest req) {
        lastNode = invisibleRootNode;
        request = req;
        highlightAddressBook = new HighlightingAddressBook(req);
        activateBoolLogic = useBooleanLogic(req);
        // Gathering must follow decomposition, because it reads positions that the children
        // compute while being received.
        QueryDecomposerFactory.decompose(query, this, invisibleRootNode);
        invisibleRootNode.gatherHighlightingFromChildren();
    }

    /**
     * Boolean logic is used as soon as any fragment has a field other than col_text_tags, catalog
     * or a field starting with nn, nt or nb.
     */
    private boolean useBooleanLogic(HighlightingRequest req) {
        for (HighlightingRequest.Fragment fragment : req.fragments) {
            for (String field : fragment.fieldNames) {
                if (!(field.equals("col_text_tags") ||
                        field.equals("catalog") ||
                        field.startsWith("nn") ||
                        field.startsWith("nt") ||
                        field.startsWith("nb"))) {
                    // Returns on the first field outside the listed set, without scanning the
                    // remaining fragments.
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void receiveNode(HighlightingNode node) {
        // Highlighting runs before lastNode is updated; a later setLastNodeOccur call then targets
        // this node.
        processNode(node);
        lastNode = node;
    }

    @Override
    public void setLastNodeOccur(BooleanClause.Occur occur) {
        // Tag cloud nodes keep their current occur and ignore the value passed in.
        if (!lastNode.isTagCloud) {
            lastNode.occur = occur;
        }
    }

    public void processNode(HighlightingNode node) {
        node.highlightWith(highlightAddressBook);
    }

    private String highlightFragmentValue(int fragmentIndex, String fragmentValue) {
        List<PIntPair> highlightSpans = invisibleRootNode.highlightPositions.get(fragmentIndex);
        // Sorting by start lets lastSpanEnd advance forward through the text. For example, spans
        // (5,8) and (0,3) on "abcdefghij" with tags <b> and </b> produce
        // "<b>abc</b>de<b>fgh</b>ij".
        highlightSpans.sort(Comparator.comparingInt(n -> n.first));
        StringBuilder builder = new StringBuilder();
        int lastSpanEnd = 0;
        for (var span : highlightSpans) {
            if (lastSpanEnd < span.first) {
                builder.append(fragmentValue, lastSpanEnd, span.first);
            }
            builder.append(request.preTag)
                    .append(fragmentValue, span.first, span.second)
                    .append(request.postTag);
            lastSpanEnd = span.second;
        }
        if (lastSpanEnd < fragmentValue.length()) {
            builder.append(fragmentValue, lastSpanEnd, fragmentValue.length());
        }
        return builder.toString();
    }

    public List<String> getHighlightedFragments() {
        List<String> result = new ArrayList<>();
        for (int fragmentIndex = 0; fragmentIndex < request.fragments.size(); fragmentIndex++) {
            HighlightingRequest.Fragment fragment = request.fragments.get(fragmentIndex);
            // Fragments without positions are returned unchanged, which keeps the result aligned
            // index for index with request.fragments.
            if (invisibleRootNode.highlightPositions.containsKey(fragmentIndex)) {
                result.add(highlightFragmentValue(fragmentIndex, fragment.value));
            } else {
                result.add(fragment.value);
            }
        }
        return result;
    }

    @Override
    public boolean isBoolLogicActivated() {
        return activateBoolLogic;
    }

    @Override
    public boolean highlightingFinished() {
        // Checks only direct children of the root; with no children, allMatch yields true.
        return invisibleRootNode.children.stream().allMatch(HighlightingNode::isHighlighted);
    }

}
