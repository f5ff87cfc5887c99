package de.rennevio.catalogsearch.lucene.queryparser;

/**
 * Tokentypes: some are created only on lexing (e.g. bracket, and, not,
 * plus,...), and some in syntax analysis (to which we assign terms).
 */
public enum TokenType {
    /**
     * Operator tokens made while lexing. Reordering the constants changes ordinal() and compareTo
     * results.
     */
    TT_AND,                   /* AND */
    TT_OR,                    /* OR  */
    TT_NOT,                   /* NOT */
    TT_PLUS,                  /* +   */
    TT_MINUS,                 /* - */

    /**
     * From here on the types are assigned in syntax analysis, with terms attached.
     */
    TT_OPERATOR,
    TT_TERM,                  /* term                       */
    TT_TERM_NUMBER,           /* term_number                */
    TT_TERM_PREFIX,           /* term warentext: term*      */
    TT_TERM_WILDCARD,         /* wildcard                   */
    TT_TERM_MATCHALL,         /* term*                      */
    TT_QUOTED,                /* term phrase aus mehreren terms */
    TT_QUOTED_NUMBER,         /* "4711"                     */
    TT_QUOTED_PREFIX,         /* "4711*" oder "wa*"         */
    TT_QUOTED_ONLY,           /* "bla bla" aber nicht in Warengruppe:"bla bla" */
    TT_LPAREN,                /* (  */
    TT_RPAREN,                /* ) */
    TT_LBRACKET,              /* [ */
    TT_RBRACKET,              /* ] */
    TT_EXACT,                 /* etwas in Anführungszeichen */
    TT_EXACT_ONLY,            /* etwas in Anführungszeichen ohne Feldangabe */
    TT_EXACT_PREFIX,          /* "abd*" oder "abd bl*" oder "4711*"    */
    /**
     * Marks the end of the input.
     */
    TT_EOF,

    TT_UNKNOWN

}
