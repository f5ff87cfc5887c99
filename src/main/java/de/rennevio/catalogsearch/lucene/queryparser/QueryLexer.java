/*
 * Splits a query string into LexerTokens in one pass, which the constructor runs; the tokens are
 * stored in _tokens for getTokens. lexNextToken skips whitespace, notes whether it skipped any,
 * and dispatches on the next character: parentheses, brackets, plus and minus become one-character
 * tokens, readOperator reads runs of comparison characters, readQuoted reads "..." and {...} text,
 * and readTerm reads everything else. All readers share the cursor _pos and leave it on the first
 * character they did not consume. A '!' attached to the preceding text changes the type of the
 * last token instead of producing a token of its own.
 */
package de.rennevio.catalogsearch.lucene.queryparser;

import de.rennevio.util.NumUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Lexer: Tokenisiert den query string
 */
public class QueryLexer {

    private String _query;
    /**
     * _len caches the query length; _pos is the index of the next unread character.
     */
    private int _len = 0, _pos = 0;
    private List<LexerToken> _tokens = new ArrayList<>();


    /**
     * Called with _pos already past the first operator character, which starts the buffer; it
     * appends each following '=', '<' or '>' and stops before any other character, e.g. "<=5"
     * gives "<=" with _pos left on '5'.
     */
    private LexerToken readOperator() {
        StringBuilder buf = new StringBuilder(String.valueOf(_query.charAt(_pos - 1)));
        char ch;

        while (_pos < _len) {
            ch = _query.charAt(_pos++);
            switch(ch) {
                case '=':
                case '<':
                case '>':
                    buf.append(ch);
                    break;

                default:
                    _pos--;
                    return new LexerToken(buf.toString(), TokenType.TT_OPERATOR);
            }
        }
        return new LexerToken(buf.toString(), TokenType.TT_OPERATOR);
    }

    /*
     * tt     = token type of the enclosed text, e.g. TT_QUOTED, TT_EXACT
     * prefixType = token type if the closing char is followed by '*' (prefix search)
     */
    private LexerToken readQuoted(char endChar,
            TokenType tt,
            TokenType prefixType)
    {
        // Reached when the opening character is the last one in the query; returning null lets
        // lexNextToken's loop finish and end the stream.
        if (_pos == _len) {
            return null;
        }

        int begin = _pos;

        StringBuilder builder = new StringBuilder();
        char ch, nch;
        // bgn marks the start of the run of plain characters not yet copied; the run is copied in
        // one piece when an escape or the end character is met.
        int bgn = _pos;


        while (_pos < _len) {
            ch = _query.charAt(_pos++);

            // A backslash escapes only the end character or another backslash, e.g. \" becomes "
            // inside quotes. Before any other character the backslash is kept and that character
            // is then read normally, and a backslash at the very end is kept as well.
            if (ch == '\\') {
                builder.append(_query, bgn, _pos - 1);
                bgn = _pos;

                if (_pos >= _len) {
                    builder.append(ch);
                    break;
                }

                nch = _query.charAt(_pos);
                if (nch == endChar || nch == '\\') {
                    _pos++;
                    bgn = _pos;
                    builder.append(nch);
                } else {
                    builder.append(ch);
                }
            } else if (ch == endChar) {
                builder.append(_query, bgn, _pos - 1);
                // A '*' right after the closing character is consumed and selects prefixType, so
                // "ab"* gives TT_QUOTED_PREFIX with data ab and end past the star.
                if ((_pos < _len) && (_query.charAt(_pos) == '*')) {
                    _pos++;
                    return new LexerToken(builder.toString(), prefixType, begin, _pos);
                } else {
                    return new LexerToken(builder.toString(), tt, begin, _pos); //no star '*', i.e. exact/quoted search
                }
            }
        }
        // Unterminated text runs to the end of the query and is typed tt, never the prefix type.
        if (bgn < _len) {
            builder.append(_query, bgn, _len);
        }

        return new LexerToken(builder.toString(), tt, begin, _pos);
    }

    /**
     * Reads an unquoted term up to whitespace or one of = < > " [ ] ) and leaves that character
     * unread. lexNextToken never hands it a stop character first, so each call consumes at least
     * one character and the lexer cannot stall.
     */
    private LexerToken readTerm() {
        StringBuilder sb = new StringBuilder();
        char ch;

        int asterixCount = 0;
        int questionMarkCount = 0;
        boolean cancelLoop = false;

        int begin = _pos;
        String buf;

        while ((_pos < _len) && !cancelLoop) {
            ch = _query.charAt(_pos++);
            if (Character.isWhitespace(ch)) //we must keep the whitespaces betwen terms! otherwise we merge terms that belong together
            {
                _pos--;
                break;
            }

            switch (ch) {
                case '*':
                    asterixCount++;
                    sb.append(ch);

                    break;

                case '?':
                    questionMarkCount++;
                    sb.append(ch);

                    break;

                case '=':
                case '<':
                case '>':
                case '"':
                case '[':
                case ']':
                case ')':
                    _pos--;
                    cancelLoop = true;
                    break;

                // Before one of \ + - ! ( ) " * the backslash and that character are both kept in
                // data, and an escaped '*' is not counted as a wildcard; before any other
                // character, or at the end of the query, the backslash is dropped.
                case '\\': {
                    if (_pos >= _len) {
                        break;
                    }
                    String nch = String.valueOf(_query.charAt(_pos));
                    final String allowedChars = "\\+-!()\"*";

                    if (allowedChars.contains(nch)) {
                        sb.append("\\").append(nch);
                        _pos++;
                    }
                }
                break;

                default:
                    sb.append(ch);
            }
        }

        buf = sb.toString();
        // The order of the checks matters: any '?' makes a wildcard, a lone "*" matches all,
        // exactly one '*' at the end gives a prefix term without the star (ab* gives ab), and
        // other uses of '*' such as a*b give a wildcard. After that come the case-sensitive
        // keywords AND, &&, OR, || and NOT, then numbers, then plain terms.
        if (questionMarkCount>0)
        {
            return new LexerToken(buf, TokenType.TT_TERM_WILDCARD, begin, _pos);
        }
        else
        if ((asterixCount == 1) && (buf.length()==1)) //only one '*' asterix
        {
            return new LexerToken(buf, TokenType.TT_TERM_MATCHALL, begin, _pos);
        }
        else
        if ((asterixCount == 1) && buf.endsWith("*"))  //one * at the end = prefix search
        {
            return new LexerToken(buf.substring(0, buf.length() - 1),
                    TokenType.TT_TERM_PREFIX, begin, _pos);
        }
        else
        if (asterixCount > 0)  //more than one '*'
        {
            return new LexerToken(buf, TokenType.TT_TERM_WILDCARD, begin, _pos);
        } else if ((buf.compareTo("AND") == 0) || (buf.compareTo("&&") == 0)) {
            return new LexerToken(buf, TokenType.TT_AND, begin, _pos);
        } else if ((buf.compareTo("OR") == 0) || (buf.compareTo("||") == 0)) {
            return new LexerToken(buf, TokenType.TT_OR, begin, _pos);
        } else if (buf.compareTo("NOT") == 0) {
            return new LexerToken(buf, TokenType.TT_NOT, begin, _pos);
        }

        // A term whose NumUtils.getNumeric result is not NaN is typed as a number.
        boolean isNum = ! Double.isNaN(NumUtils.getNumeric(buf));
        if (isNum)
        {
            return new LexerToken(buf, TokenType.TT_TERM_NUMBER, begin, _pos);
        }

        return new LexerToken(buf, TokenType.TT_TERM, begin, _pos);
    }

    private LexerToken lexNextToken() {
        char ch;
        boolean wsPrefix = false;

        while (_pos < _len) {
            ch = _query.charAt(_pos++);
            if (Character.isWhitespace(ch)) {
                wsPrefix = true;
            } else {
                LexerToken token = null;
                switch (ch) {
                    case '<':
                    case '=':
                    case '>':
                        token = readOperator();
                        break;

                    case '(':
                        token = new LexerToken(ch, TokenType.TT_LPAREN);
                        break;

                    case ')':
                        token = new LexerToken(ch, TokenType.TT_RPAREN);
                        break;

                    case '+':
                        token = new LexerToken(ch, TokenType.TT_PLUS);
                        break;

                    case '-':
                        token = new LexerToken(ch, TokenType.TT_MINUS);
                        break;

                    case '!':
                        // A '!' attached to the previous character is a suffix, not a NOT: it
                        // turns a quoted token into TT_QUOTED_ONLY, an exact token into
                        // TT_EXACT_ONLY and a plain term into TT_QUOTED_ONLY, and produces no
                        // token, so scanning continues. At the start of the query or after
                        // whitespace, as in "a !b", it becomes a NOT token.
                        if ((_pos > 1) && !Character.isWhitespace(_query.charAt(_pos - 2))) {

                            if (_tokens.isEmpty()) {
                                break;
                            }
                            LexerToken last = _tokens.get(_tokens.size() - 1);
                            if (last.type == TokenType.TT_QUOTED) {
                                last.type = TokenType.TT_QUOTED_ONLY;
                            } else if (last.type == TokenType.TT_EXACT) {
                                last.type = TokenType.TT_EXACT_ONLY;
                            } else if (last.type == TokenType.TT_TERM) {
                                last.type = TokenType.TT_QUOTED_ONLY;
                            }

                        } else {
                            token = new LexerToken(ch, TokenType.TT_NOT);
                        }

                        break;

                    case '[':
                        token = new LexerToken(ch, TokenType.TT_LBRACKET);
                        break;

                    case ']':
                        token = new LexerToken(ch, TokenType.TT_RBRACKET);
                        break;

                    case '"':
                        token = readQuoted('"', TokenType.TT_QUOTED, TokenType.TT_QUOTED_PREFIX);
                        // Quoted text that parses as a number becomes TT_QUOTED_NUMBER; the prefix
                        // form keeps its own type.
                        if ((token != null)
                                && (token.type == TokenType.TT_QUOTED)
                                && ! Double.isNaN(NumUtils.getNumeric(token.data))) {
                            token.type = TokenType.TT_QUOTED_NUMBER;
                        }

                        break;

                    case '{':
                        token = readQuoted('}', TokenType.TT_EXACT, TokenType.TT_EXACT_PREFIX);
                        break;

                    default:
                        // Step back so that readTerm sees the first character. readTerm keeps '!'
                        // inside terms, so a plain term ending in one, e.g. foo!, loses the '!'
                        // here and becomes TT_QUOTED_ONLY.
                        _pos--;
                        token = readTerm();
                        if ((token != null) && (token.type == TokenType.TT_TERM)
                                && token.data.endsWith("!")) {
                            token.data = token.data.substring(0, token.data.length() - 1);
                            token.type = TokenType.TT_QUOTED_ONLY;
                        }

                        break;
                }

                // A token is null here only after a suffix '!' or an opening quote at the very
                // end; scanning then continues.
                if (token != null) {
                    // whitespacePrefix records whether whitespace came between this token and
                    // whatever preceded it.
                    if (wsPrefix) {
                        token.setWhitespacePrefix();
                    }

                    return token;
                }
            }
        }
        return null;
    }

    private void tokenize() {
        while (true) {
            LexerToken token = lexNextToken();
            if (token == null) {
                return;
            }

            _tokens.add(token);
        }
    }

    public QueryLexer(String query) {
        _query = query;
        _len = _query.length();
        tokenize();
    }

    /**
     * Returns the internal list itself, so changes made by callers change this lexer's tokens.
     */
    public List<LexerToken> getTokens() {
        return _tokens;
    }

}
