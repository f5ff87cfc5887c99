/*
 * Holds the parser's state for one query: a cursor over the lexer's tokens, the language list and
 * erpGroup, and one list of search fields for each kind of search. The token methods take, peek at
 * or skip tokens at pos, and past the end they return a shared end-of-input token instead of
 * failing. Each field list is loaded from FieldDefinitions the first time it is requested and then
 * cached, unless a setter supplied it first.
 */
package de.rennevio.catalogsearch.lucene.queryparser;

import de.rennevio.catalogsearch.lucene.FieldDefinitions;

import java.util.ArrayList;
import java.util.List;

/**
 * Token stream and search field settings used while parsing a query.
 */
public class QueryParserData {
    private final List<LexerToken> tokens;
    private final List<String> languageList;
    private final String erpGroup;
    /**
     * Index of the next token; it is package-visible, so code in this package can read or reset
     * it.
     */
    int pos;

    /**
     * Each flag records that its list has been set or loaded, so a list that was set to null stays
     * null and is not reloaded from the defaults.
     */
    private boolean
            textSearchFieldsSet = false,
            numSearchFieldsSet  = false,
            exactSearchFieldsSet  = false,
            phraseSearchFieldsSet  = false,
            wildcardFieldsSet  = false;

    private List<SearchField>
            textSearchFields = null,
            numSearchFields  = null,
            exactSearchFields = null,
            phraseSearchFields = null,
            wildcardFields = null;

    /**
     * Sentinel with null data that is returned past the end; it is static and shared by every
     * instance, so callers must not change it.
     */
    private final static LexerToken eofToken = new LexerToken(null, TokenType.TT_EOF);

    QueryParserData(List<LexerToken> tok, List<String> llist, String erpGroup) {
        tokens = tok;
        languageList = llist;
        pos = 0;
        this.erpGroup= erpGroup;
    }

    public boolean isEof() {
        return pos >= tokens.size();
    }

    public LexerToken takeNextToken() {
        if (pos < tokens.size()) {
            return tokens.get(pos++);
        }

        return eofToken;
    }

    /**
     * Collects tokens up to but not including the first one of type until, which stays unconsumed
     * at pos; if there is none, all remaining tokens are taken and pos reaches the end. An empty
     * result means the next token already has that type or no tokens are left.
     */
    public List<LexerToken> takeTokensUntil(TokenType until) {
        List<LexerToken> result = new ArrayList<>();

        while ((pos < tokens.size()) && (tokens.get(pos).type != until)) {
            result.add(tokens.get(pos));
            pos++;
        }

        return result;
    }

    public LexerToken peekNextToken() {
        if (pos < tokens.size()) {
            return tokens.get(pos);
        }

        return eofToken;
    }

    /**
     * Looks offset tokens ahead without moving pos; peekNextToken(0) gives the same result as
     * peekNextToken().
     */
    public LexerToken peekNextToken(int offset) {
        if ((pos + offset) < tokens.size()) {
            return tokens.get(pos + offset);
        }

        return eofToken;
    }

    /**
     * Past the end it returns TT_EOF, the same type as the sentinel token.
     */
    public TokenType peekNextTokenType() {
        if (pos < tokens.size()) {
            return tokens.get(pos).type;
        }

        return TokenType.TT_EOF;
    }

    /**
     * Skips one token; it has no effect at the end.
     */
    public void removeNextToken() {
        if (pos < tokens.size()) {
            pos++;
        }
    }

    public List<String> getLanguageList() {
        return languageList;
    }

    public String getErpGroup() {
        return erpGroup;
    }

    public void setTextSearchFields(List<SearchField> fields) {
        this.textSearchFields = fields;
        textSearchFieldsSet = true;
    }

    public void setNumericSearchFields(List<SearchField> fields) {
        this.numSearchFields = fields;
        numSearchFieldsSet = true;
    }

    public void setWildcardFields(List<SearchField> fields)
    {
        this.wildcardFields = fields;
        wildcardFieldsSet= true;
    }

    public void setExactFields(List<SearchField> fields)
    {
        this.exactSearchFields = fields;
        exactSearchFieldsSet = true;
    }

    public void setPhraseFields(List<SearchField> fields)
    {
        this.phraseSearchFields = fields;
        phraseSearchFieldsSet = true;
    }


    /**
     * Loaded once for the language list and erpGroup and then cached; the numeric list below
     * depends only on erpGroup, and the wildcard list on neither.
     */
    public List<SearchField> getTextSearchFields() {
        if (textSearchFieldsSet) {
            return textSearchFields;
        }

        textSearchFieldsSet = true;
        textSearchFields = FieldDefinitions.getTextualFields(languageList, erpGroup);

        return textSearchFields;
    }

    public List<SearchField> getNumericSearchFields() {
        if (numSearchFieldsSet) {
            return numSearchFields;
        }

        numSearchFieldsSet = true;
        numSearchFields = FieldDefinitions.getNumericFields( erpGroup);

        return numSearchFields;
    }

    public List<SearchField> getExactSearchFields()
    {
        if (exactSearchFieldsSet) {
            return exactSearchFields;
        }

        exactSearchFieldsSet = true;
        exactSearchFields = FieldDefinitions.getExactFields(languageList, erpGroup);

        return exactSearchFields;
    }

    public List<SearchField> getPhraseSearchFields()
    {
        if (phraseSearchFieldsSet) {
            return phraseSearchFields;
        }

        phraseSearchFieldsSet = true;
        phraseSearchFields = FieldDefinitions.getPhraseFields(languageList, erpGroup);

        return  phraseSearchFields;
    }

    public List<SearchField> getWildcardFields()
    {
        if (wildcardFieldsSet) {
            return this.wildcardFields;
        }

        wildcardFieldsSet = true;
        wildcardFields = FieldDefinitions.getWildcardFields();  //WildcardFields are not language specific atm

        return wildcardFields;
    }


    /**
     * Returns a new list holding list1's entries followed by list2's; a null list counts as empty,
     * duplicates are kept, and neither input is changed.
     */
    public static List<SearchField> merge(List<SearchField> list1, List<SearchField> list2) {
        List<SearchField> result = new ArrayList<>();

        if (list1 != null) {
            result.addAll(list1);
        }

        if (list2 != null) {
            result.addAll(list2);
        }

        return result;
    }


}
