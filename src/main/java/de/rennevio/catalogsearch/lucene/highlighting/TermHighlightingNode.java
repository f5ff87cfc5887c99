package de.rennevio.catalogsearch.lucene.highlighting;

import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.TermQuery;

/**
 * Leaf node for one field and term, whose query length is the length of the term text.
 */
public class TermHighlightingNode extends HighlightingNode{

    private final OrHighlightingNode parentRef;


    /**
     * Creates a new highlighting node for the defined search term
     *
     * @param term the search term referrerd by the node
     */
    public TermHighlightingNode(Term term, HighlightingNode parent) {
        super(term.field(), term.text(), parent);
        this.queryLength = term.text().length();

        // A typed reference is kept only for an Or parent, so that setup can clear its strict
        // flag; otherwise it stays null.
        if(parent instanceof OrHighlightingNode pRef){
            this.parentRef = pRef;
        }else{
            this.parentRef = null;
        }
    }

    /**
     * Creates a new highlighting node for the defined search term
     *
     * @param termQuery the term query referring the term used by the node
     */
    public TermHighlightingNode(TermQuery termQuery, HighlightingNode parent) {
        super(termQuery.getTerm().field(), termQuery.getTerm().text(), parent);
        this.queryLength = termQuery.getTerm().text().length();

        if(parent instanceof OrHighlightingNode pRef){
            this.parentRef = pRef;
        }else{
            this.parentRef = null;
        }
    }

    /**
     * Requires a non-null parent. Tag cloud fields force the parent to SHOULD and hand it this
     * node's field. The field value is always registered with the parent.
     */
    public void setup(){
        //Tagcloud
        if (field.startsWith("col_text_tags")) {
            if(parentRef != null) { parentRef.hasStrictHighlightingNode = false; }
            this.parent.occur = BooleanClause.Occur.SHOULD;
            this.isTagCloud = true;
            parent.field = this.field;
        }
        parent.addFieldValue(field, value);
    }


    @Override
    public void transmitNodes(IHighlightingInfoReceiver receiver) {
        // Setup runs first so the parent already holds this node's field value before
        // transmission.
        setup();
        super.transmitNodes(receiver);
    }
}
