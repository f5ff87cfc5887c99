/*
 * Describes one searchable index field for the query parser: its name, flags fixed at construction
 * (language, tokenized, optional, common), flags that can change later (doc field, exact,
 * compound, fulltext) and up to five boost handlers. Every shorter constructor chains down to the
 * eight-argument one and fills the omitted flags with defaults. Apart from the field boost passed
 * in, the boost handlers start null and are attached later through setters. clone deep-copies all
 * of them, so a copy can be retuned without touching the original.
 */
package de.rennevio.catalogsearch.lucene.queryparser;

import de.rennevio.catalogsearch.lucene.queryparser.boost.PSolExactBoost;
import de.rennevio.catalogsearch.lucene.queryparser.boost.PSolFieldBoost;
import de.rennevio.catalogsearch.lucene.queryparser.boost.PSolStandardBoost;

public class SearchField implements Cloneable {
    private String name;
    /**
     * Position-dependent field weight. It may be null, and getBoost then falls back to 1.0.
     */
    private PSolFieldBoost boost;
    private final boolean languageField;
    private final boolean tokenized;
    /**
     * Not a constructor argument: it starts false and changes only through setIsDocField.
     */
    private boolean docField;
    private final boolean optional;
    private boolean exact;
    /**
     * Also not a constructor argument: it starts false and changes only through
     * setIsCompoundField.
     */
    private boolean compound;
    private boolean fulltext;
    private final boolean isCommonField;
    private PSolExactBoost exactTermBoost;
    /**
     * Used instead of exactTermBoost for numeric terms when it is set; see getExactTermBoost.
     */
    private PSolExactBoost numericExactTermBoost;
    private PSolExactBoost synTermBoost;
    private PSolStandardBoost standardBoost;

    public SearchField(String name, PSolFieldBoost boost, boolean languageField, boolean tokenized,
                       boolean optional, boolean exact, boolean fulltext, boolean isCommonField)  {
        this.name = name;
        this.boost = boost;
        this.languageField = languageField;
        this.tokenized = tokenized;
        this.docField = false;
        this.optional = optional;
        this.exact = exact;
        this.compound = false;
        this.fulltext = fulltext;
        this.exactTermBoost = null;
        this.numericExactTermBoost = null;
        this.synTermBoost = null;
        this.standardBoost = null;
		this.isCommonField = isCommonField;
    }

    public SearchField(String name, PSolFieldBoost boost, boolean languageField, boolean tokenized,
                       boolean optional, boolean exact, boolean fulltext)  {
        // Defaults isCommonField to false.
        this(name, boost, languageField, tokenized, optional, exact, fulltext, false);
    }

    public SearchField(String name, PSolFieldBoost boost, boolean languageField, boolean tokenized,
                       boolean optional, boolean exact)  {
        this(name, boost, languageField, tokenized, optional, exact, false);
    }

    public SearchField(String name, PSolFieldBoost boost, boolean languageField, boolean tokenized,
                       boolean optional)  {
        this(name, boost, languageField, tokenized, optional, false);
    }

    /**
     * Assumes a tokenized field that is not optional, exact, fulltext or common; the six-, seven-
     * and eight-argument constructors in the chain supply those defaults.
     */
    public SearchField(String name, PSolFieldBoost boost, boolean languageField)  {
        this(name, boost, languageField, true, false, false);
    }

    public SearchField(String name, PSolFieldBoost boost)  {
        this(name, boost, false);
    }

    /**
     * Wraps the number in a fixed PSolFieldBoost without position handling, so every position gets
     * this same factor and getBoost returns it.
     */
    public SearchField(String name, float boost)  {
        this(name, new PSolFieldBoost(boost, false), false);
    }

    /**
     * A null boost handler makes getBoost report 1.0.
     */
    public SearchField(String name)  {
        this(name, null);
    }

    /**
     * super.clone copies fields shallowly, so each non-null boost handler is cloned again. Without
     * this, the copy and the original would share mutable handlers, and a call such as setFixBoost
     * on one would change both.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        SearchField cloned = (SearchField) super.clone();
        if (cloned.boost != null) {
            cloned.boost = (PSolFieldBoost) cloned.boost.clone();
        }
        if (cloned.exactTermBoost != null) {
            cloned.exactTermBoost = (PSolExactBoost) cloned.exactTermBoost.clone();
        }
        if (cloned.numericExactTermBoost != null) {
            cloned.numericExactTermBoost = (PSolExactBoost) cloned.numericExactTermBoost.clone();
        }
        if (cloned.synTermBoost != null) {
            cloned.synTermBoost = (PSolExactBoost) cloned.synTermBoost.clone();
        }
        if (cloned.standardBoost != null) {
            cloned.standardBoost = (PSolStandardBoost) cloned.standardBoost.clone();
        }
        return cloned;
    }

    /**
     * Produces an independent copy that differs only in its name; the final flags are carried over
     * by the underlying clone.
     */
    public SearchField clone(String newName) throws CloneNotSupportedException {
        SearchField field = (SearchField) this.clone();
        field.name = newName;
        return field;
    }

    public String getName() {
        return name;
    }

    /**
     * Reports the handler's default value, which for PSolFieldBoost is its starting value og, not
     * a position-specific factor.
     */
    public float getBoost() {
        if (this.boost != null) {
            return this.boost.defaultBoost();
        }
        return 1.0f;
    }

    public PSolFieldBoost getBoostHandler() {
        return this.boost;
    }


    public boolean isLanguageField() {
        return languageField;
    }

    public boolean isTokenized() {
        return tokenized;
    }

    // mark this field as a field which is used for indexing documents to
    // represent our "document fields" model
    public void setIsDocField(boolean yesno) {
        this.docField = yesno;
    }

    public boolean isDocField() {
        return this.docField;
    }

    public boolean isOptional() {
        return optional;
    }


    public void setIsExact(boolean yesno) {
        this.exact = yesno;
    }

    public boolean isExact() {
        return exact;
    }


    public void setIsCompoundField(boolean yesno) {
        this.compound = yesno;
    }

    public boolean isCompoundField() {
        return this.compound;
    }


    public boolean isFulltext() {
        return fulltext;
    }

    public boolean isCommonField(){
    	return this.isCommonField;
    }

    /**
     * Returns this, so the call can be chained directly after a constructor.
     */
    public SearchField setFulltext(boolean yesno) {
        this.fulltext = yesno;
        return this;
    }


    public void setExactTermBoost(PSolExactBoost boost) {
        this.exactTermBoost = boost;
    }

    public void setNumericExactTermBoost(PSolExactBoost boost) {
        this.numericExactTermBoost = boost;
    }

    /**
     * With numeric true, the numeric boost is returned only when it is set. Otherwise, and for
     * non-numeric terms, exactTermBoost is returned, which is itself null until setExactTermBoost
     * is called.
     */
    public PSolExactBoost getExactTermBoost(boolean numeric) {
        if (numeric && numericExactTermBoost != null) {
            return numericExactTermBoost;
        }
        return exactTermBoost;
    }

    public void setSynTermBoost(PSolExactBoost boost) {
        this.synTermBoost = boost;
    }

    public PSolExactBoost getSynTermBoost() {
        return synTermBoost;
    }


    public void setStandardBoost(PSolStandardBoost boost) {
        this.standardBoost = boost;
    }

    public PSolStandardBoost getStandardBoost() {
        return standardBoost;
    }

    /**
     * Prints just the field name, so the field reads as that name when concatenated into text.
     */
    @Override
    public String toString() {
        return name;
    }

}
