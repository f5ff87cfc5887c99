/*
 * Holds one lexer token: its text, type, optional source offsets and a flag for preceding
 * whitespace, plus conversions of the text to a number, an integer or a comparison operator.
 */
package de.rennevio.catalogsearch.lucene.queryparser;

import de.rennevio.util.NumUtils;

/**
 * A single token produced by the {@link QueryLexer}.
 */
public class LexerToken {

    enum Operator {
        EQ, LT, LE, GT, GE, NE, RANGE, INVALID
    }

    public String data = "", unit = "";

    /**
     * NaN means not converted yet; toNumber fills it from data on the first call, and tries again
     * on later calls while the parse still gives NaN.
     */
    public double number = Double.NaN;
    public TokenType type = TokenType.TT_UNKNOWN;
    public boolean whitespacePrefix = false;

    /**
     * Offsets into the query string; they stay -1 for tokens built without them.
     */
    public int begin = -1, end = -1;

    public LexerToken(String data, TokenType type) {
        this.data = data;
        this.type = type;
    }

    public LexerToken(String data, TokenType type, int begin, int end) {
        this.data = data;
        this.type = type;
        this.begin = begin;
        this.end = end;
    }

    public LexerToken(char data, TokenType type) {
        this.data = String.valueOf(data);
        this.type = type;
    }

    void setWhitespacePrefix() {
        whitespacePrefix = true;
    }

    public double toNumber() {
        if (Double.isNaN(number)) {
            number = NumUtils.getNumeric(data);
        }

        return number;
    }

    public int toInteger() {
        return NumUtils.getInteger(data);
    }

    /**
     * Maps operator spellings to Operator and also accepts reversed forms such as "=<"; any other
     * text, e.g. "<<", gives INVALID.
     */
    public Operator toOperator() {
        return switch (data) {
            case "=", "==" -> Operator.EQ;
            case "<" -> Operator.LT;
            case "<=", "=<" -> Operator.LE;
            case ">" -> Operator.GT;
            case ">=", "=>" -> Operator.GE;
            case "<>", "!=" -> Operator.NE;
            case "x-y" -> Operator.RANGE;
            default -> Operator.INVALID;
        };

    }

    @Override
    public String toString() {
        return data;
    }

}
