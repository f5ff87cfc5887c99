/*
 * Turns a user search string into a Lucene Query. The string is lexed into LexerTokens, and a
 * recursive-descent pass over a QueryParserData cursor turns each clause into a QueryItem. The
 * items are then folded into boolean queries: first runs of clauses with no operator between them,
 * then explicit AND, then explicit OR. Text clauses stay pending as SubQuery (token plus field
 * list) until combination, when they are expanded per field through the analyzer into
 * PSolQueryItem trees, or into plain term, prefix or wildcard queries for untokenized fields.
 * Numbers, bracketed ranges, inch fragments, units and comparison operators become ValueRangeQuery
 * or IntPoint queries. Variable clauses take their fields from FieldDefinitions and can be
 * rejected by ErpConfiguration for an erp group.
 */
package de.rennevio.catalogsearch.lucene.queryparser;

import de.rennevio.catalogsearch.lucene.FieldDefinitions;
import de.rennevio.catalogsearch.lucene.FieldDefinitions.KeyWordType;
import de.rennevio.catalogsearch.lucene.analysis.filter.WordDelimiterIterator;
import de.rennevio.catalogsearch.lucene.analysis.helper.TokenFlags;
import de.rennevio.catalogsearch.lucene.analysis.helper.TokenFlags.Flag;
import de.rennevio.catalogsearch.lucene.exceptions.ParseException;
import de.rennevio.catalogsearch.lucene.exceptions.UserInputException;
import de.rennevio.catalogsearch.lucene.exceptions.VariableNotAllowedException;
import de.rennevio.catalogsearch.lucene.index.ErpConfiguration;
import de.rennevio.catalogsearch.lucene.queryparser.LexerToken.Operator;
import de.rennevio.catalogsearch.lucene.queryparser.boost.PSolBoost;
import de.rennevio.catalogsearch.lucene.queryparser.boost.PSolExactBoost;
import de.rennevio.catalogsearch.lucene.queryparser.boost.PSolStandardBoost;
import de.rennevio.catalogsearch.lucene.queryparser.psolquery.PSolQuery;
import de.rennevio.catalogsearch.lucene.queryparser.psolquery.PSolQueryItem;
import de.rennevio.catalogsearch.lucene.queryparser.psolquery.PSolQueryItemBoost;
import de.rennevio.catalogsearch.lucene.queryparser.psolquery.PSolQueryItemDoc;
import de.rennevio.catalogsearch.lucene.queryparser.psolquery.PSolQueryItemExact;
import de.rennevio.catalogsearch.lucene.queryparser.psolquery.PSolQueryItemOr;
import de.rennevio.catalogsearch.lucene.queryparser.psolquery.PSolQueryItemPhrase;
import de.rennevio.catalogsearch.lucene.queryparser.psolquery.PSolQueryItemPrefix;
import de.rennevio.catalogsearch.lucene.queryparser.psolquery.PSolQueryItemTerm;
import de.rennevio.catalogsearch.lucene.queryparser.psolquery.PSolQueryItemTermList;
import de.rennevio.catalogsearch.lucene.queryparser.psolquery.PSolQueryItemTermList.TermItem;
import de.rennevio.catalogsearch.lucene.queryparser.psolquery.PSolQueryItemWildcard;
import de.rennevio.catalogsearch.lucene.queryparser.psolquery.PSolQueryItemWrapper;
import de.rennevio.catalogsearch.lucene.search.ValueRangeQuery;
import de.rennevio.util.NumUtils;
import de.rennevio.util.PGenericPair;
import de.rennevio.util.PLazyInit;
import de.rennevio.util.PLogger;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.analysis.tokenattributes.FlagsAttribute;
import org.apache.lucene.analysis.tokenattributes.PositionIncrementAttribute;
import org.apache.lucene.document.DoublePoint;
import org.apache.lucene.document.IntPoint;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BoostQuery;
import org.apache.lucene.search.DisjunctionMaxQuery;
import org.apache.lucene.search.DocValuesFieldExistsQuery;
import org.apache.lucene.search.MatchAllDocsQuery;
import org.apache.lucene.search.PrefixQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.WildcardQuery;
import org.apache.lucene.util.QueryBuilder;

/**
 * Main lucene query parser, which will parse the query strings to lucene queries.
 *
 */
public class QueryParser extends QueryBuilder
{
	private static final PLogger logger = new PLogger (QueryParser.class.getSimpleName());

	/**
	 * A text clause not yet turned into a Lucene query: the token plus the fields to search it in.
	 * It stays pending so that buildSubQuery can later join neighbouring text clauses into one
	 * PSolQuery.
	 */
	private static class SubQuery
	{
		LexerToken token;
		List <SearchField> fieldList;

		SubQuery (LexerToken token, List <SearchField> fieldList)
		{
			this.token = token;
			this.fieldList = fieldList;
		}
	}

	/**
	 * One entry of the list matchQuery builds. It is either an operator marker (conjunction set,
	 * nothing else) or a clause. A clause holds a finished query, a pending subQuery, or both;
	 * both occurs when a number is searched numerically and as text. negate marks a NOT clause.
	 */
	private static class QueryItem
	{
		public Query query;
		public SubQuery subQuery;
		public boolean negate;
		public int conjunction;

		QueryItem (Query q)
			{this (q, false);}

		QueryItem (Query q, boolean n)
		{
			query = q;
			subQuery = null;
			negate = n;
			// Clause items keep CONJ_NONE, so isOperator only returns true for items made by the
			// int constructor.
			conjunction = BooleanQueryBuilder.CONJ_NONE;
		}

		QueryItem (Query q, SubQuery s)
		{
			query = q;
			subQuery = s;
			negate = false;
			conjunction = BooleanQueryBuilder.CONJ_NONE;
		}

		QueryItem (SubQuery s)
		{
			query = null;
			subQuery = s;
			negate = false;
			conjunction = BooleanQueryBuilder.CONJ_NONE;
		}

		QueryItem (int c)
		{
			query = null;
			subQuery = null;
			negate = false;
			conjunction = c;
		}

		boolean isOperator()
			{return conjunction != BooleanQueryBuilder.CONJ_NONE;}
	}

	/**
	 * Result of a bracketed numeric expression. from and to stay NaN until parsed, and an empty
	 * unit means no unit conversion. operator stays EQ unless an upper bound was parsed, which
	 * switches it to RANGE.
	 */
	private static class NumericRangeData
	{
		double from = Double.NaN;
		double to = Double.NaN;
		String unit = "";
		Operator operator = Operator.EQ;
	}

	/**
	 * When false, buildSubQuery(QueryItem) skips every field marked as a doc field.
	 */
	private boolean searchDocuments = false;
	/**
	 * Created on the first getWildcardCostLimit call. The same AtomicLong instance is then handed
	 * to every prefix and wildcard item this parser builds, across all queries parsed with this
	 * instance.
	 */
	private AtomicLong wildcardCostLimit = null;

	public QueryParser (Analyzer analyzer)
	{
		super (analyzer);
	}

	public void setSearchDocuments (boolean searchDocuments)
		{this.searchDocuments = searchDocuments;}

	/**
	 * Parse string with user search query to lucene query.
	 *
	 * @param query user query string
	 * @param languageList list of languages for which text fields should be searched
	 * @param erpGroup erp group for which variables in the query are checked, maybe null
	 * @return lucene query
	 */
	public Query parse (String query, List <String> languageList, String erpGroup) throws UserInputException
	{
		// An empty string returns null before lexing. A null string throws NullPointerException
		// here.
		if (query.isEmpty())
			return null;

		QueryLexer lexer = new QueryLexer (query);

		List <LexerToken> tokens = lexer.getTokens();

		// If the lexer yields no tokens, the result is also null rather than an empty query.
		if (tokens.isEmpty())
			return null;

		return parse (tokens, languageList, erpGroup);
	}

	public Query parse (List <LexerToken> tokens, List <String> languageList, String erpGroup) throws UserInputException
	{
		// A lone wildcard token made only of '?' and '*' (e.g. "*?*") is rejected by returning
		// null. "a*" passes because 'a' sets valid.
		if (tokens.size() == 1)
		{
			LexerToken token = tokens.get (0);
			if (token.type == TokenType.TT_TERM_WILDCARD)
			{
				boolean valid = false;
				for (int i = 0; i < token.data.length(); ++i)
				{
					char ch = token.data.charAt (i);
					if (ch != '?' && ch != '*')
					{
						valid = true;
						break;
					}
				}
				if (!valid)
					return null;
			}
		}
		// matchQuery consumes the tokens and returns null when no clause produced an item.
		QueryItem result = matchQuery (new QueryParserData (tokens, languageList, erpGroup));
		if (result == null)
			return null;

		// Example: "NOT foo" yields one item with negate set. It is rebuilt as a boolean query
		// holding MatchAllDocsQuery plus foo added with the negate flag.
		if (result.negate && result.query != null)
		{
			/* Lucene is not able to query negative subqueries directly. Therefore
			   we have to add a MatchAllDocsQuery (*) to the query.
			 */
			BooleanQueryBuilder builder = new BooleanQueryBuilder();
			builder.add (new MatchAllDocsQuery(), false);
			builder.add (result.query, true);
			result.query = builder.build();
		}

		return result.query;
	}

	/**
	 * Parses clauses up to a closing parenthesis or the end, leaving the ')' for matchClause to
	 * consume. Each round reads an optional AND/OR, then an optional NOT, then one clause;
	 * operators are stored as marker items between clauses. Example "a b OR c AND d":
	 * [a,b,OR,c,AND,d] becomes [(a b),OR,c,AND,d] after the run pass, then [(a b),OR,(c AND d)]
	 * after the AND pass, then one OR item. AND therefore binds tighter than OR.
	 */
	private QueryItem matchQuery (QueryParserData data) throws UserInputException
	{
		List <QueryItem> subQueryList = new ArrayList <> ();

		// The loop stops at ')' without consuming it, so a nested call returns to matchClause,
		// which checks and removes the bracket.
		while (!data.isEof() && data.peekNextTokenType() != TokenType.TT_RPAREN)
		{
			int conjunction = matchConjunction (data);
			int modifier = matchModifier (data);

			// The operator is recorded before its clause is parsed. If that clause yields null,
			// two operators end up adjacent or one trails, and checkOperators rejects the list.
			if (conjunction != BooleanQueryBuilder.CONJ_NONE)
				subQueryList.add (new QueryItem (conjunction));

			QueryItem queryItem = matchClause (data);
			if (queryItem != null)
			{
				if (modifier == BooleanQueryBuilder.MOD_NOT)
					queryItem.negate = true;
				subQueryList.add (queryItem);
			}
		}

		// Examples rejected with InvalidOperator: "AND a", "a OR", "a AND OR b".
		if (!checkOperators (subQueryList))
			throw new ParseException (UserInputException.NO.InvalidOperator, "", -1);

		// bgn marks the first clause after the previous operator. Each operator closes the run
		// [bgn, i) of clauses written without an operator between them.
		int bgn = 0;
		for (int i = 0; i < subQueryList.size(); i++)
		{
			QueryItem queryItem = subQueryList.get (i);

			if (queryItem.isOperator())
			{
				// After checkOperators, every operator has at least one clause between it and the
				// previous operator, so this holds for each operator.
				if (i > bgn)
					i = combineQueryItems (subQueryList, bgn, i);

				bgn = i + 1;
			}
		}

		/* combine all items to an AND query which are started from last
		   operator till end of the query.
		 */
		combineQueryItems (subQueryList, bgn, subQueryList.size());

		// Running the AND pass before the OR pass is what gives AND higher precedence: "a OR b AND
		// c" becomes a OR (b AND c).
		combineANDQueries (subQueryList);
		combineORQueries (subQueryList);

		// More than one remaining item means the list could not be reduced to a single query.
		if (subQueryList.size() > 1)
			throw new ParseException (UserInputException.NO.InvalidQuery, "", -1);

		// An empty list, e.g. from "()" or from clauses that all yielded null, returns null.
		if (subQueryList.size() == 1)
			return subQueryList.get (0);

		return null;
	}

	/**
	 * Requires clauses and operators to alternate, with a clause at both ends. lastWasOp starts
	 * true, so a leading operator fails; two operators in a row fail; a trailing operator fails
	 * through the final return. Examples: [a,AND,b] passes, [a,AND] fails. An empty list passes.
	 */
	private boolean checkOperators (List <QueryItem> subQueryList)
	{
		if (subQueryList.isEmpty())
			return true;

		boolean lastWasOp = true;
		for (QueryItem queryItem: subQueryList)
		{
			if (queryItem.isOperator() && lastWasOp)
				return false;

			lastWasOp = queryItem.isOperator();
		}

		return !lastWasOp;
	}

	/**
	 * Replaces the clause items [start, end), none of them operators, with one item holding a
	 * boolean query of them, and returns start. Consecutive items with a pending subQuery are
	 * gathered and handed to addSubQuery as a sublist, so buildSubQuery can join them into one
	 * PSolQuery. An item with no subQuery (a finished query) or a negated item breaks the run and
	 * is added alone. Example [t1,t2,range,t3] gives clauses (t1 t2), range, (t3).
	 */
	private int combineQueryItems (List <QueryItem> subQueryList, int start, int end)
	{
		BooleanQueryBuilder builder = new BooleanQueryBuilder ();

		boolean negate = false;
		int bgn = start;
		for (int i = start; i < end; i++)
		{
			QueryItem queryItem = subQueryList.get (i);

			if (queryItem.subQuery == null || queryItem.negate)
			{
				// Flushes the run of pending text items collected before this breaking item.
				addSubQuery (builder, subQueryList.subList (bgn, i));

				// When the range holds only this negated item, the negation is not put inside the
				// boolean query. It stays on the resulting item instead, so parse or
				// combineANDorORQueries can apply it. "a NOT b" keeps NOT b inside; a lone "NOT b"
				// yields an item with negate set.
				if (queryItem.negate && end == start + 1)
				{
					negate = true;
					addSubQuery (builder, queryItem, false);
				} else
					addSubQuery (builder, queryItem, queryItem.negate);

				bgn = i + 1;
			}
		}

		// Adds the last run of pending items, after the final breaking item.
		addSubQuery (builder, subQueryList.subList (bgn, end));

		QueryItem newItem = new QueryItem (builder.build(), negate);

		// Inserting at start shifts the old items to start+1 .. end. Removing at start+1 exactly
		// end - start times then deletes them all.
		subQueryList.add (start, newItem);

		for (int i = start; i < end; i++)
			subQueryList.remove (start + 1);


		return start;
	}

	private void combineANDQueries (List <QueryItem> subQueryList)
	{
		combineANDorORQueries (subQueryList, BooleanQueryBuilder.CONJ_AND, BooleanClause.Occur.MUST);
	}

	private void combineORQueries (List <QueryItem> subQueryList)
	{
		combineANDorORQueries (subQueryList, BooleanQueryBuilder.CONJ_OR, BooleanClause.Occur.SHOULD);
	}

	/**
	 * Folds each run "x OP y OP z" of the given conjunction into one item whose boolean query uses
	 * occur for every operand, keeping each operand's negate flag. After the run pass, clauses sit
	 * at even indexes and operators at odd ones, so the scan starts at 1. Clause items carry
	 * CONJ_NONE and are stepped over like non-matching operators. Example with AND on
	 * [a,AND,b,OR,c]: a and b join, giving [(a AND b),OR,c].
	 */
	private void combineANDorORQueries (List <QueryItem> subQueryList, int conjunction, BooleanClause.Occur occur)
	{
		BooleanQueryBuilder builder = new BooleanQueryBuilder (occur);

		int i = 1;
		while (i + 1 < subQueryList.size())
		{
			QueryItem queryItem = subQueryList.get (i);

			if (queryItem.conjunction != conjunction)
			{
				i++;
				continue;
			}

			int iStart = i - 1;

			// Every clause here was produced by combineQueryItems, so its query field is set.
			builder.add (subQueryList.get (i - 1).query, subQueryList.get (i - 1).negate);
			builder.add (subQueryList.get (i + 1).query, subQueryList.get (i + 1).negate);

			// Extends the run while the next operator is the same conjunction. Each step adds the
			// operand after that operator and advances i by two.
			while (i + 2 < subQueryList.size())
			{
				if (subQueryList.get (i + 2).conjunction != conjunction)
					break;
				builder.add (subQueryList.get (i + 3).query, subQueryList.get (i + 3).negate);
				i += 2;
			}

			// Removes indexes iStart through i+1, the whole run of operands and operators, before
			// inserting the combined item at iStart.
			for (int c = iStart; c <= i + 1; c++)
				subQueryList.remove (iStart);

			Query subQuery = builder.build ();
			subQueryList.add (iStart, new QueryItem (subQuery));
			// The builder is reused for the next run, so it must be emptied here.
			builder.clear();

			// continue with the operator following the combined item
			i = iStart + 1;
		}
	}

	/**
	 * Consumes a NOT token only when one is next. matchQuery calls matchConjunction first, so "a
	 * AND NOT b" reads the operator and then the modifier.
	 */
	private int matchModifier (QueryParserData data)
	{
		if (data.isEof())
			return BooleanQueryBuilder.MOD_NONE;

		TokenType type = data.peekNextTokenType();

		if (type == TokenType.TT_NOT)
		{
			data.removeNextToken();
			return BooleanQueryBuilder.MOD_NOT;
		}
		return BooleanQueryBuilder.MOD_NONE;
	}

	/**
	 * Consumes AND or OR only when it is the next token. Otherwise nothing is consumed and
	 * CONJ_NONE is returned.
	 */
	private int matchConjunction (QueryParserData data)
	{
		if (data.isEof())
			return BooleanQueryBuilder.CONJ_NONE;

		TokenType type = data.peekNextTokenType();

		if (type == TokenType.TT_AND)
		{
			data.removeNextToken();
			return BooleanQueryBuilder.CONJ_AND;
		}

		if (type == TokenType.TT_OR)
		{
			data.removeNextToken();
			return BooleanQueryBuilder.CONJ_OR;
		}

		return BooleanQueryBuilder.CONJ_NONE;
	}

	/**
	 * A '(' opens a nested matchQuery, which stops before ')'. That bracket must follow, or
	 * MissingBracket is thrown; e.g. "(a" fails. Any other token is parsed as a single term
	 * clause.
	 */
	private QueryItem matchClause (QueryParserData data) throws UserInputException
	{
		if (data.isEof())
			return null;

		QueryItem queryItem = null;

		if (data.peekNextTokenType() == TokenType.TT_LPAREN)
		{
			data.removeNextToken();
			queryItem = matchQuery (data);
			if (data.peekNextTokenType() != TokenType.TT_RPAREN)  // missing bracket
				throw new ParseException (UserInputException.NO.MissingBracket, "", -1);
			data.removeNextToken();
		} else
		{
			queryItem = matchTerm (data);
		}
		return queryItem;
	}

	/**
	 * Takes the unit token, e.g. "mm" in "[2.5 mm]", and checks that ']' follows. The ']' is left
	 * for matchNumericQuery to consume.
	 */
	private String parseUnitInRange (QueryParserData data) throws UserInputException
	{
		LexerToken token = data.takeNextToken ();
		if (data.peekNextTokenType() != TokenType.TT_RBRACKET)  // missing bracket
			throw new ParseException (UserInputException.NO.MissingBracket, "", -1);

		return token.data;
	}

	/**
	 * Parses the part after '-' in a bracketed range, sets ret.to and switches ret.operator to
	 * RANGE, and leaves ']' unconsumed. The bound is a number or an inch fragment accepted by
	 * NumUtils.inchFragmentToDouble. A number may be followed by such a fragment, which is added
	 * to it, and then by a unit term. Anything else before ']' throws MissingBracket or
	 * InvalidQuery.
	 */
	private void parseNumericUpperRangePart (QueryParserData data, NumericRangeData ret) throws UserInputException
	{
		@SuppressWarnings ("unused")  // consume the minus token
		LexerToken token = data.takeNextToken();
		boolean preferInch = false;
		boolean negative = false;

		// peekNextToken(1) is the token after this minus. Without whitespace before it, as in
		// "-3", the minus is a sign on the upper bound.
		if (data.peekNextTokenType() == TokenType.TT_MINUS && !data.peekNextToken(1).whitespacePrefix)
		{
			data.takeNextToken();
			negative = true;
		}
		if (data.peekNextTokenType() == TokenType.TT_TERM_NUMBER)
		{
			ret.operator = Operator.RANGE;
			LexerToken secondNum = data.takeNextToken();
			ret.to = NumUtils.getNumeric (secondNum.data);
			if (data.peekNextTokenType() == TokenType.TT_TERM)
			{
				LexerToken numToken = convertToNumericToken (data.peekNextToken());
				if (numToken != null)
				{
					data.takeNextToken();
					// The fragment is added to the whole number parsed just before it, and its
					// presence later defaults the unit to inch.
					ret.to += numToken.number;
					preferInch = true;
					if (data.peekNextTokenType() == TokenType.TT_TERM)
						ret.unit = parseUnitInRange (data);
					else if (data.peekNextTokenType() != TokenType.TT_RBRACKET)
						throw new ParseException (UserInputException.NO.MissingBracket, "", -1);
				} else
				{
					ret.unit = parseUnitInRange (data);
				}
			}  else if (data.peekNextTokenType() != TokenType.TT_RBRACKET)
				throw new ParseException (UserInputException.NO.MissingBracket, "", -1);
		} else if (data.peekNextTokenType() == TokenType.TT_TERM)
		{
			LexerToken numToken = convertToNumericToken (data.peekNextToken());
			if (numToken == null)
				throw new ParseException (UserInputException.NO.InvalidQuery, "", -1);

			data.takeNextToken();
			preferInch = true;

			ret.operator = Operator.RANGE;
			ret.to = numToken.number;
			if (data.peekNextTokenType() == TokenType.TT_TERM)
				ret.unit = parseUnitInRange (data);
			else if (data.peekNextTokenType() != TokenType.TT_RBRACKET)
				throw new ParseException (UserInputException.NO.MissingBracket, "", -1);
		} else
			throw new ParseException (UserInputException.NO.MissingBracket, "", -1);

		// A bound that used an inch fragment but named no unit is read as inches.
		if (preferInch && ret.unit.isEmpty())
			ret.unit = "inch";

		// The sign is applied after the fragment was added, so it covers the whole sum.
		if (negative)
			ret.to *= -1;
	}

	/* Match a numeric query: [2"-3"-] or [2.5mm] or [3.2]
	 */
	private NumericRangeData matchNumericQuery (QueryParserData data) throws UserInputException
	{
		// Runs after '[' has been consumed. Reads an optional sign, the first value, then an
		// optional fragment or unit, then an optional "- upper" part, and finally consumes ']'.
		// Returns null when the first value is neither a number token nor a term.
		NumericRangeData ret = null;

		boolean preferInch = false;
		boolean negative = false;

		// A minus touching the following token is a sign on the lower value.
		if (data.peekNextTokenType() == TokenType.TT_MINUS && !data.peekNextToken(1).whitespacePrefix)
		{
			data.takeNextToken();
			negative = true;
		}

		if (data.peekNextTokenType() == TokenType.TT_TERM_NUMBER)
		{
			LexerToken firstNum = data.takeNextToken();
			ret = new NumericRangeData();
			ret.from = NumUtils.getNumeric (firstNum.data);
			// A term after the number is first tried as an inch fragment, which is added to the
			// number. If that fails, the term is taken as the unit.
			if (data.peekNextTokenType() == TokenType.TT_TERM)
			{
				LexerToken numToken = convertToNumericToken (data.peekNextToken());
				if (numToken != null)
				{
					data.takeNextToken();
					ret.from += numToken.number;
					preferInch = true;
					if (data.peekNextTokenType() == TokenType.TT_TERM)
						ret.unit = parseUnitInRange (data);
					else if (data.peekNextTokenType() == TokenType.TT_MINUS)
						parseNumericUpperRangePart (data, ret);
				} else
					ret.unit = parseUnitInRange (data);
			}  else if (data.peekNextTokenType() == TokenType.TT_MINUS)
				parseNumericUpperRangePart (data, ret);

		} else if (data.peekNextTokenType() == TokenType.TT_TERM)
		{
			// A term at the start is first tried as a whole "from-to" token. Otherwise the term is
			// taken as a unit and from stays NaN, which matchTerm rejects with InvalidQuery.
			ret = new NumericRangeData();

			// парсим диапазон типа 10-20
			PGenericPair <Double, Double> range = extractRangeFromToken (data.peekNextToken().data);
			if (range != null)
			{
				// Example "[10-20 mm]": from 10, to 20, operator RANGE, unit "mm".
				ret.from = range.first.doubleValue();
				ret.to = range.second.doubleValue();
				ret.operator = Operator.RANGE;

				data.takeNextToken();

				if (data.peekNextTokenType() == TokenType.TT_TERM)
					ret.unit = parseUnitInRange (data);
				else if (data.peekNextTokenType() != TokenType.TT_RBRACKET)
					throw new ParseException (UserInputException.NO.MissingBracket, "", -1);
			} else
				ret.unit = parseUnitInRange (data);
		}

		// consume the closing ']'
		data.takeNextToken ();

		// Same default as in the upper part: an inch fragment with no explicit unit means inches.
		if (ret != null && preferInch && ret.unit.isEmpty())
			ret.unit = "inch";

		// Only the lower value is negated here. "[-10-20]" lexed as a minus and the term "10-20"
		// gives from -10, to 20.
		if (ret != null && negative)
			ret.from *= -1;

		return ret;
	}


	// парсим диапазон числового значения типа 10-20 в формате строки
	private PGenericPair <Double, Double> extractRangeFromToken (String token)
	{
		int minusIdx = token.indexOf ('-', 1);
		if (minusIdx > 0 && minusIdx < token.length() - 1 )
		{
			int secondMinusIdx = token.indexOf ('-', minusIdx + 1);
			if (secondMinusIdx != -1)
			{
				if (secondMinusIdx == token.length() - 1)
					return null;

				if (!Character.isDigit (token.charAt (secondMinusIdx + 1)))
					return null;
			}

			String substr = token.substring (0, minusIdx);
			double d1 = NumUtils.getNumeric (substr);

			// A NaN from NumUtils.getNumeric means the part is not a number, so no range is
			// returned.
			if (!Double.isNaN (d1))
			{
				substr = token.substring (minusIdx + 1);
				double d2 = NumUtils.getNumeric (substr);

				if (!Double.isNaN (d2))
				{
					if (d1 > d2)
						return null;
					else
						return new PGenericPair <Double, Double> (d1, d2);
				}
			}
		}
		return null;
	}

	/**
	 * Consumes one clause token and turns it into a QueryItem, reading further tokens where the
	 * clause needs them. A unitless number becomes both a numeric query and a text SubQuery;
	 * ranges become numeric queries only. Quoted, prefix, wildcard and exact tokens become
	 * SubQueries over merged field lists. A term followed by an operator starts a variable clause.
	 */
	private QueryItem matchTerm (QueryParserData data) throws UserInputException
	{
		LexerToken token = data.takeNextToken ();

		// handleMinusToken returns either the following token with the minus glued on, or the
		// minus itself. A minus left alone reaches case TT_MINUS and the clause is dropped.
		if (token.type == TokenType.TT_MINUS)
			token = handleMinusToken (data, token);

		// handleNumberToken fills token.number and may consume an inch fragment and a "[unit]"
		// group. The switch below relies on token.unit being set.
		if (token.type == TokenType.TT_TERM_NUMBER)
			handleNumberToken (data, token);

		switch (token.type)
		{
			case TT_MINUS:
			case TT_NOT:
				return null;

			case TT_TERM_MATCHALL:
				// The match-all token becomes a query for documents that have doc values in the
				// "$facets" field.
				return new QueryItem (new DocValuesFieldExistsQuery ("$facets"));

			case TT_OPERATOR:
			{
				// An operator with no field name, e.g. ">5", compares against all numeric search
				// fields. An operator before anything but a number throws TextualRangesNotAllowed
				// with the operator's position.
				if (data.peekNextTokenType() == TokenType.TT_TERM_NUMBER)
				{

					Operator op = token.toOperator();
					LexerToken numToken = data.takeNextToken();
					handleNumberToken (data, numToken);
					Query query = createNumericRangeQuery (data.getNumericSearchFields(), op, numToken.number, 0, numToken.unit, false);
					return new QueryItem (query, false);
				} else
					throw new ParseException (UserInputException.NO.TextualRangesNotAllowed, "", token.begin);
			}

			case TT_TERM_NUMBER:
			{
				// "5 - 10" written as separate tokens becomes a RANGE using the lower value's
				// unit. Without an upper bound, control falls through to the single-number case.
				LexerToken upperToken = extractUpperToken (data);
				if (upperToken != null)
				{
					Query nquery = createNumericRangeQuery (data.getNumericSearchFields(), Operator.RANGE, token.toNumber(), upperToken.toNumber(), token.unit, false);
					return new QueryItem  (nquery, false);
				}
			}
			// fall through
			case TT_QUOTED_NUMBER:
			{
				Query query = null;
				SubQuery subQuery = null;

				// The numeric query is built only when numeric fields are configured. Otherwise
				// query stays null and only the text side remains.
				if (!data.getNumericSearchFields().isEmpty())
					query = createNumericRangeQuery (data.getNumericSearchFields(), Operator.EQ, token.toNumber(), 0, token.unit, false);

				// The text side is added only for a unitless value that is non-negative or quoted.
				// "12" searches numeric EQ 12 or text "12", while "-12" and "12 [mm]" search
				// numerically only.
				if (token.unit.isEmpty() && !data.getTextSearchFields().isEmpty() &&
					(token.number >= 0 || token.type == TokenType.TT_QUOTED_NUMBER))
				{
					subQuery = new SubQuery (token, data.getTextSearchFields());
				}

				return new QueryItem (query, subQuery);
			}

			case TT_LBRACKET:
			{
				// The '[' itself was consumed by takeNextToken at the top of this method.
				NumericRangeData rangeData = matchNumericQuery (data);
				if (rangeData == null || Double.isNaN (rangeData.from))
					throw new ParseException (UserInputException.NO.InvalidQuery, "", -1);

				Query query = createNumericRangeQuery (data.getNumericSearchFields(), rangeData.operator,
														rangeData.from, rangeData.to, rangeData.unit, false);

				return new QueryItem (query);
			}

			case TT_TERM:
			{
				// The "name op value" form: this token is the field or variable name.
				if (data.peekNextTokenType() == TokenType.TT_OPERATOR)
				{
					QueryItem queryItem = null;
					// UserInputException propagates to the caller. Any other failure is logged and
					// the clause yields null, which drops it from the query.
					try
					{
						queryItem = matchVariableSearchQuery (data, token.data);
					} catch (UserInputException e)
					{
						throw e;
					} catch (Exception e)
					{
						// other errors are logged and the clause yields no query
						logger.error (e);
					}

					return queryItem;

				} else
				{
					// A term that NumUtils.inchFragmentToDouble accepts is searched as a number.
					// An optional "[unit]" may follow, then an optional "- upper" bound.
					LexerToken numToken = convertToNumericToken (token);

					if (numToken != null)
					{
						String unit = "";
						if (data.peekNextTokenType() == TokenType.TT_LBRACKET)
						{
							data.takeNextToken();
							LexerToken unitToken = data.takeNextToken();
							unit = unitToken.data;

							if (data.peekNextTokenType() != TokenType.TT_RBRACKET)
								throw new ParseException (UserInputException.NO.MissingBracket, "", -1);
							data.takeNextToken();
						}

						Operator op = Operator.EQ;

						double upperValue = 0;
						LexerToken upperToken = extractUpperToken (data);
						if (upperToken != null)
						{
							upperValue = upperToken.toNumber();
							op = Operator.RANGE;
							// The unit of the upper bound replaces the earlier one. For example,
							// it becomes "inch" when the upper bound was a fragment term without a
							// bracket.
							unit = upperToken.unit;
						}

						Query rangeQuery = createNumericRangeQuery (data.getNumericSearchFields(), op, numToken.toNumber(), upperValue, unit, false);
						SubQuery subQuery = null;

						// The text search on the raw term is kept only when no unit applies.
						if (unit.isEmpty())
							subQuery = new SubQuery (token, data.getTextSearchFields());

						return new QueryItem (rangeQuery, subQuery);
					} else
						return new QueryItem (new SubQuery (token, data.getTextSearchFields()));
				}
			}

			case TT_LPAREN:
			case TT_RPAREN:
			case TT_EOF:
				return null;

			case TT_QUOTED_ONLY:
			case TT_QUOTED_PREFIX:
			case TT_QUOTED:
				// An empty quoted token is rejected, with its start position, before any query is
				// built.
				if (token.data == null || token.data.isEmpty())
					throw new ParseException (UserInputException.NO.EmptyToken, "", token.begin);

				// Quoted tokens search the text fields plus the phrase fields.
				return new QueryItem (new SubQuery (token, QueryParserData.merge (data.getTextSearchFields(), data.getPhraseSearchFields())));

			case TT_TERM_PREFIX:
			case TT_TERM_WILDCARD:
				if (token.data == null || token.data.isEmpty())
					throw new ParseException (UserInputException.NO.EmptyToken, "", token.begin);

				// Prefix and wildcard tokens search the text fields plus the wildcard fields.
				return new QueryItem (new SubQuery (token, QueryParserData.merge (data.getTextSearchFields(), data.getWildcardFields())));

			case TT_EXACT:
			case TT_EXACT_PREFIX:
			case TT_EXACT_ONLY:
				// Exact tokens search only the exact fields.
				return new QueryItem (new SubQuery (token, data.getExactSearchFields()));

			default:
				break;
		}

		return null;
	}

	@SuppressWarnings ("unused")
	private QueryItem matchVariableSearchQuery (QueryParserData data, String field) throws UserInputException
	{
		Query query = null;
		boolean negate = false;

		LexerToken opToken = data.takeNextToken ();
		Operator op = opToken.toOperator();

		if (op == Operator.NE)
		{
			op = Operator.EQ;
			negate = true;
		}

		LexerToken valueToken = data.takeNextToken();
		if (valueToken.type == TokenType.TT_EOF)
			throw new ParseException (UserInputException.NO.MissingRValue, field, valueToken.begin);

		// A lone minus that cannot join the next token is searched as the text term "-".
		if (valueToken.type == TokenType.TT_MINUS)
		{
			valueToken = handleMinusToken (data, valueToken);
			if (valueToken.type == TokenType.TT_MINUS)
			{
				/* Minus token could not be added to a number token. Convert minus token to a TERM token. */
				valueToken.type = TokenType.TT_TERM;
				valueToken.data = "-";
			}
		} else if (valueToken.type == TokenType.TT_TERM_NUMBER)
			handleNumberToken (data, valueToken);

		List <SearchField> textFields = null;
		List <SearchField> numFields = null;
		List <SearchField> intFields = null;
		List <SearchField> wildcardFields = null;
		List <SearchField> exactFields = null;
		List <SearchField> phraseFields = null;

		FieldDefinitions.KeyWordType keyType = KeyWordType.NoKeyWord;

		// "catalog" is accepted as an alias of the field "$catalog".
		if (field.equals ("catalog"))
			field = "$catalog";

		// A '$' prefix names an index field directly, and FieldDefinitions decides from its key
		// word type which single list it fills. Other names are variables resolved by
		// FieldDefinitions.getSearchFieldsForVariable.
		if (field.startsWith ("$"))
		{
			String keyWord = field.substring (1);

			if (keyWord.equals ("$facets"))
				valueToken.data = valueToken.data.replace (':', '\u001f');

			/* If an erp group name is given verify the used variable name.
			 * If the variable variable is invisible in the given erp group abort with exception. */
			String groupName = data.getErpGroup();
			if (groupName != null)
			{
				String variableName = null;

				if (keyWord.startsWith ("col_text_"))
				{
					// Example: "col_text_color_de_lang" has length 22. The search for '_' starts
					// at index 16, finds 14, and gives the variable name "color".
					if (keyWord.endsWith ("_lang"))
					{
						// skip the "_lang" suffix and search the separator in front of the language
						int pos = keyWord.lastIndexOf ('_', (keyWord.length() - 6));
						if (pos != (-1))
							variableName = keyWord.substring ("col_text_".length(), pos);
					} else
						variableName = keyWord.substring ("col_text_".length());
				} else if (keyWord.startsWith ("col_number_"))
					variableName = keyWord.substring ("col_number_".length());

				// Visibility is checked only for names ErpConfiguration knows as erp variables. A
				// variable invisible in the given group aborts with VariableNotAllowedException.
				if (variableName != null && ErpConfiguration.getInstance().isErpVariable (variableName))
				{
					if (!ErpConfiguration.getInstance().isVariableVisible (variableName, groupName))
						throw new VariableNotAllowedException (variableName);
				}
			}

			keyType = FieldDefinitions.getKeyWordType (keyWord);

			switch (keyType)
			{
				case StringKeyWord:
				{
					textFields = new ArrayList <> ();

					// Untokenized fields get one plain SearchField. Other fields take their
					// language settings when FieldDefinitions finds a language for the field name.
					if (FieldDefinitions.isUntokenizedField (keyWord))
						textFields.add (new SearchField (keyWord, null, false, false,false));
					else
					{
						@SuppressWarnings ("deprecation")
						SearchField searchField = new SearchField (keyWord);
						String fieldLanguage = FieldDefinitions.getLanguageOfField (keyWord);
						if (fieldLanguage != null)
							FieldDefinitions.evaluateLanguageFieldSettings (searchField, fieldLanguage);
						textFields.add (searchField);
					}

					// The exact list is derived from the text fields, so a '$' string field also
					// accepts exact values.
					exactFields = FieldDefinitions.toExactFields (textFields);

					break;
				}
				case NumericKeyWord:
				{
					numFields = new ArrayList <> ();
					numFields.add (new SearchField (keyWord));
					break;
				}
				case IntKeyWord:
				{
					intFields = new ArrayList <> ();
					intFields.add (new SearchField (keyWord));
					break;
				}
				default:
					break;
			}
		} else
		{
			/* If an erp group name is given verify the used variable name.
			 * If the variable variable is invisible in the given erp group abort with exception. */
			String groupName = data.getErpGroup();
			if (groupName != null)
			{
				if (ErpConfiguration.getInstance().isErpVariable (field))
				{
					if (!ErpConfiguration.getInstance().isVariableVisible (field, groupName))
						throw new VariableNotAllowedException (field);
				}
			}

			// The variable name is lowercased to build the extra "_exact" field used for exact
			// (boost 2.0), phrase (boost 1.2) and wildcard searches.
			textFields = FieldDefinitions.getSearchFieldsForVariable (field, data.getLanguageList(), false);
			numFields = FieldDefinitions.getSearchFieldsForVariable (field, data.getLanguageList(), true);

			exactFields = FieldDefinitions.toExactFields (textFields);
			exactFields.add (new SearchField ("col_text_" + field.toLowerCase() + "_exact", 2.0f));

			phraseFields = new ArrayList <> ();
			phraseFields.add (new SearchField ("col_text_" + field.toLowerCase() + "_exact", 1.2f));
			wildcardFields = new ArrayList <> ();
			wildcardFields.add (new SearchField ("col_text_" + field.toLowerCase() + "_exact"));
		}

		// A parenthesised value is parsed as a sub query restricted to this variable's fields.
		// Inside it, the match-all token becomes a wildcard token, so it searches these fields
		// instead of the "$facets" field.
		if (valueToken.type == TokenType.TT_LPAREN)
		{
			List <LexerToken> subTokens = data.takeTokensUntil (TokenType.TT_RPAREN);
			// takeTokensUntil stops before ')', so the next token must be that bracket.
			if (data.takeNextToken().type != TokenType.TT_RPAREN)
			{
				throw new ParseException (UserInputException.NO.MissingBracket, field, valueToken.begin);
			}

			if (subTokens.isEmpty() || subTokens.get (0).type != TokenType.TT_NOT)
			{
				for (LexerToken subTok: subTokens)
				{
					if (subTok.type == TokenType.TT_TERM_MATCHALL)
						subTok.type = TokenType.TT_TERM_WILDCARD;
				}
			} else
			{
				// wenn im subquery eine negation am Anfang steht müssen wir *und* dranhängen
				subTokens.add (0, new LexerToken ("AND", TokenType.TT_AND));
				subTokens.add (0, new LexerToken ("*", TokenType.TT_TERM_WILDCARD));
			}

			query = getSubTokensQuery (data, query, textFields, numFields, wildcardFields, exactFields, phraseFields, subTokens);

		} else if (valueToken.type == TokenType.TT_NOT)
		{
			// "name = NOT x" is rewritten as "* AND NOT x" on the variable's fields, so the
			// negation has something to subtract from.
			LexerToken nextValueToken = data.takeNextToken();
			if (nextValueToken == null)
				throw new ParseException (UserInputException.NO.InvalidQuery, field, valueToken.begin);

			List <LexerToken> subTokens = new ArrayList <> ();
			subTokens.add (new LexerToken ("*", TokenType.TT_TERM_WILDCARD));
			subTokens.add (new LexerToken ("AND", TokenType.TT_AND));
			subTokens.add (valueToken);
			subTokens.add (nextValueToken);

			query = getSubTokensQuery (data, query, textFields, numFields, wildcardFields, exactFields, phraseFields, subTokens);
		} else if (data.peekNextTokenType() == TokenType.TT_MINUS)
		{
			if (valueToken.type == TokenType.TT_TERM)
			{
				valueToken = convertToNumericToken (valueToken);
				if (valueToken == null)
					throw new ParseException (UserInputException.NO.TextualRangesNotAllowed, field, -1);
			}

			@SuppressWarnings ("unused")  // consume the minus token
			LexerToken valueUpToken = data.takeNextToken();

			valueUpToken = data.takeNextToken();
			if (valueUpToken.type == TokenType.TT_MINUS)
				valueUpToken = data.takeNextToken();
			// A number upper bound absorbs its fragment and unit here, and its unit is used for
			// the range.
			if (valueUpToken.type == TokenType.TT_TERM_NUMBER)
			{
				handleNumberToken (data, valueUpToken);
			} else if (valueUpToken.type == TokenType.TT_TERM)
			{
				valueUpToken = convertToNumericToken (valueUpToken);
				if (valueUpToken == null)
					throw new ParseException (UserInputException.NO.TextualRangesNotAllowed, field, -1);
			}

			if (valueToken.type != TokenType.TT_TERM_NUMBER || valueUpToken.type != TokenType.TT_TERM_NUMBER)
				throw new ParseException (UserInputException.NO.TextualRangesNotAllowed, field, -1);

			if (intFields != null)
				query = createIntRangeQuery (intFields, Operator.RANGE, valueToken.toInteger(), valueUpToken.toInteger());
			else if (numFields != null)
				query = createNumericRangeQuery (numFields, Operator.RANGE, valueToken.toNumber(), valueUpToken.toNumber(), valueUpToken.unit, false);
			else
				throw new ParseException (UserInputException.NO.NumericRangeOnTextField, field, valueToken.begin);

		} else if (valueToken.type == TokenType.TT_LBRACKET)
		{
			// For int fields, the range ends are cast to int, which truncates fractions (2.7
			// becomes 2).
			NumericRangeData rangeData = matchNumericQuery (data);
			if (rangeData == null)
				throw new ParseException (UserInputException.NO.InvalidQuery, field, -1);

			if (intFields != null)
				query = createIntRangeQuery (intFields, rangeData.operator, (int) rangeData.from, (int) rangeData.to);
			else if (numFields != null)
				query = createNumericRangeQuery (numFields, rangeData.operator, rangeData.from, rangeData.to, rangeData.unit, false);
			else
				throw new ParseException (UserInputException.NO.NumericRangeOnTextField, field, valueToken.begin);
		} else if (valueToken.type == TokenType.TT_TERM_PREFIX)
		{
			// Prefix values are searched on the text fields only; without them
			// PrefixQueryOnNumericField is thrown.
			if (textFields == null)
				throw new ParseException (UserInputException.NO.PrefixQueryOnNumericField, field, valueToken.begin);

			query = buildSubQuery (textFields, valueToken);

		} else if (valueToken.type == TokenType.TT_QUOTED_PREFIX)
		{
			if (textFields == null)
				throw new ParseException (UserInputException.NO.PrefixQueryOnNumericField, field, valueToken.begin);

			// create prefix and phrase query
			query = buildSubQuery (QueryParserData.merge (textFields, phraseFields), valueToken);

		} else if (valueToken.type == TokenType.TT_TERM_WILDCARD || valueToken.type == TokenType.TT_TERM_MATCHALL)
		{
			// create wildcard query
			if (textFields == null)
				throw new ParseException (UserInputException.NO.WildcardQueryOnNumericField, field, valueToken.begin);

			// Wildcard and match-all values search the text fields plus the variable's wildcard
			// fields.
			query = buildSubQuery (QueryParserData.merge (textFields, wildcardFields), valueToken);
		} else if (valueToken.type == TokenType.TT_QUOTED || valueToken.type == TokenType.TT_QUOTED_ONLY)
		{
			if (textFields == null)
				throw new ParseException (UserInputException.NO.QuotedQueryOnNumericField, field, -1);

			query = buildSubQuery (QueryParserData.merge (textFields, phraseFields), valueToken);

		} else if (valueToken.type == TokenType.TT_EXACT || valueToken.type == TokenType.TT_EXACT_ONLY)
		{
			// An exact value is searched on the exact fields and, if it parses as a number,
			// numerically with exactSearch set. When both apply, they are joined with SHOULD so
			// either may match.
			Query tquery = null, nquery = null;

			if (exactFields != null)
				tquery = buildSubQuery (exactFields, valueToken);

			if (numFields != null)
			{
				double numValue = NumUtils.getNumeric (valueToken.data);
				if (!Double.isNaN (numValue))
					nquery = createNumericRangeQuery (numFields, Operator.EQ, numValue, 0.0, "", true);
			}

			if (tquery == null)
				query = nquery;
			else if (nquery == null)
				query = tquery;
			else
			{
				BooleanQueryBuilder bq = new BooleanQueryBuilder (BooleanClause.Occur.SHOULD);
				bq.add (tquery);
				bq.add (nquery);
				query = bq.build ();
			}
		} else if (valueToken.type == TokenType.TT_EXACT_PREFIX)
		{
			if (exactFields == null)
				throw new ParseException (UserInputException.NO.ExactQueryOnNumericField, field, valueToken.begin);

			query = buildSubQuery (exactFields, valueToken);

		} else if (valueToken.type == TokenType.TT_TERM)
		{
			// A term value on a variable with numeric fields is first tried as an inch fragment.
			// If that works, an EQ numeric query is built, optionally with a "[unit]". When there
			// is no unit and there are text fields, it is ORed with the text query. Otherwise the
			// text query is used, and only for EQ.
			boolean executeTextSearch = true;

			if (numFields != null)
			{
				PGenericPair <Double, Double> range = null;
				Operator rangeOp = Operator.RANGE;

				LexerToken numToken = convertToNumericToken (valueToken);
				if (numToken != null)
				{
					range = new PGenericPair <Double, Double> (numToken.number, numToken.number);
					rangeOp = Operator.EQ;
				}

				if (range != null)
				{
					String unit = "";

					if (data.peekNextTokenType() == TokenType.TT_LBRACKET)
					{
						data.takeNextToken ();

						LexerToken unitToken = data.takeNextToken ();
						unit = unitToken.data;

						if (data.peekNextTokenType() != TokenType.TT_RBRACKET)
							throw new ParseException (UserInputException.NO.MissingBracket, "", -1);

						data.takeNextToken ();
					}

					Query rangeQuery = createNumericRangeQuery (numFields, rangeOp, range.first.doubleValue(), range.second.doubleValue(), unit, false);

					executeTextSearch = false;

					if (unit.isEmpty() && textFields != null)
					{
						query = buildSubQuery (textFields, valueToken);
						BooleanQueryBuilder builder = new BooleanQueryBuilder (BooleanClause.Occur.SHOULD);
						builder.add (query, 1.0f);
						builder.add (rangeQuery, 1.0f);
						query = builder.build ();
					} else
						query = rangeQuery;
				}
			}


			if (textFields != null && op == Operator.EQ && executeTextSearch)
				query = buildSubQuery (textFields, valueToken);

		} else if (valueToken.type == TokenType.TT_TERM_NUMBER || valueToken.type == TokenType.TT_QUOTED_NUMBER)
		{
			// Numeric queries express "not equal" directly, so negate is cleared and op becomes NE
			// again.
			if (negate)
			{
				negate = false;
				op = Operator.NE;
			}

			if (intFields != null)
				query = createIntRangeQuery (intFields, op, valueToken.toInteger(), 0);
			else if (numFields != null)
				query = createNumericRangeQuery (numFields, op, valueToken.toNumber(), 0, valueToken.unit, false);
			else if (textFields != null && op == Operator.EQ)
				query = buildSubQuery (textFields, valueToken);
		}

		return new QueryItem (query, negate);
	}

	/**
	 * Parses the given tokens in a fresh QueryParserData whose field lists are replaced by the
	 * variable's lists, so plain terms inside the parentheses search only those fields. The negate
	 * flag of the parsed result is not used. The incoming query is returned unchanged when nothing
	 * was parsed.
	 */
	private Query getSubTokensQuery (QueryParserData data, Query query, List <SearchField> textFields, List <SearchField> numFields,
										List <SearchField> wildcardFields, List <SearchField> exactFields, List <SearchField> phraseFields,
										List <LexerToken> subTokens) throws UserInputException
	{
		QueryParserData subData = new QueryParserData (subTokens, data.getLanguageList(), data.getErpGroup());
		subData.setTextSearchFields (textFields);
		subData.setNumericSearchFields (numFields);
		subData.setWildcardFields (wildcardFields);
		subData.setExactFields (exactFields);
		subData.setPhraseFields (phraseFields);

		QueryItem queryItem = matchQuery (subData);
		if (queryItem != null)
			query = queryItem.query;

		return query;
	}

	/**
	 * Joins a run of pending items into one query and adds it, or adds nothing when the run is
	 * empty or produced no query.
	 */
	private void addSubQuery (BooleanQueryBuilder builder, List <QueryItem> subQueryList)
	{
		Query query = buildSubQuery (subQueryList);

		if (query != null)
			builder.add (query, 1.0f);
	}

	/**
	 * A pending subQuery is expanded through buildSubQuery; otherwise the item's finished query is
	 * used. A null query adds nothing.
	 */
	private void addSubQuery (BooleanQueryBuilder builder, QueryItem queryItem, boolean negate)
	{
		Query query = null;

		if (queryItem.subQuery != null)
		{
			List <QueryItem> itemList = Collections.singletonList (queryItem);
			query = buildSubQuery (itemList);
		} else
			query = queryItem.query;

		if (query != null)
			builder.add (query, negate);
	}

	/**
	 * Wraps one token and field list as a single pending item, so it goes through the same
	 * expansion as clauses in a run.
	 */
	private Query buildSubQuery (List <SearchField> fieldList, LexerToken token)
	{
		List <QueryItem> itemList = Collections.singletonList (new QueryItem (new SubQuery (token, fieldList)));
		return buildSubQuery (itemList);
	}

	/**
	 * Expands pending items into one Lucene query. If no item uses a tokenized field, the fields
	 * come from the first item with a subQuery. For each field, every item's token becomes a term,
	 * prefix or wildcard query, joined with MUST and boosted by the field's boost. A single item
	 * with tokenized fields becomes a PSolQuery inside a MUST boolean query. Several items become
	 * one PSolQuery over all of them.
	 */
	private Query buildSubQuery (List <QueryItem> subQueryList)
	{
		if (subQueryList.isEmpty())
			return null;

		boolean hasTokenized = false;

		for (QueryItem qitem: subQueryList)
		{
			if (qitem.subQuery != null && hasTokenizedFields (qitem.subQuery.fieldList))
			{
				hasTokenized = true;
				break;
			}
		}

		if (!hasTokenized)
		{
				List <SearchField> fieldList = null;

				for (QueryItem qitem: subQueryList)
				{
					if (qitem.subQuery != null)
					{
						fieldList = qitem.subQuery.fieldList;
						break;
					}
				}

				List <Query> unTokQueryList = new ArrayList <> ();

				if (fieldList != null)
				{
					for (SearchField field: fieldList)
					{
						BooleanQueryBuilder bq = new BooleanQueryBuilder (BooleanClause.Occur.MUST);

						for (QueryItem queryItem: subQueryList)
						{
							Query tquery = buildUntokenizedQuery (field, queryItem.subQuery.token);
							bq.add (tquery, 1.0f);
						}

						Query unTokQuery = bq.build();

						if (unTokQuery != null)
							unTokQueryList.add (boostQuery (unTokQuery, field));
					}
				}

				if (unTokQueryList.size() == 1)
					return unTokQueryList.get (0);

				else if (unTokQueryList.size() > 0)
					return new DisjunctionMaxQuery (unTokQueryList, 0);

				return null;
			}

		if (subQueryList.size() <= 1)
		{
			BooleanQueryBuilder bq = new BooleanQueryBuilder (BooleanClause.Occur.MUST);
			for (QueryItem queryItem: subQueryList)
			{
				PSolQueryItem psQueryItem = buildSubQuery (queryItem);
				Query squery = new PSolQuery (psQueryItem);
				bq.add (squery, 1.0f);
			}
			return bq.build ();
		}

			/* Warning: if a query consists of more than one sub query, we have to put these queries to a
	        PSolQuery
	       */
		List <PSolQueryItem> psQueryList = new ArrayList <> ();
		for (QueryItem queryItem: subQueryList)
		{
			PSolQueryItem psQueryItem = buildSubQuery (queryItem);
			psQueryList.add (psQueryItem);
		}
		return new PSolQuery (psQueryList);
	}

	/**
	 * A boost of exactly 1.0f leaves the query unwrapped.
	 */
	private Query boostQuery (Query query, SearchField field)
	{
		if (field.getBoost() != 1.0f)
			return new BoostQuery (query, field.getBoost());

		return query;
	}

	private boolean hasTokenizedFields (List <SearchField> fieldList)
	{
		for (SearchField field: fieldList)
		{
			if (field.isTokenized())
				return true;
		}

		return false;
	}

	/**
	 * Builds an OR item from the subquery expanded on each field, plus the item's finished query
	 * if any. Each field item carries the field's boost handler, an offset of f * 1000000 (the
	 * second field gets 1000000), and the field's optional and common flags. The finished query
	 * gets offset 0 and no handler. Fields that produce no item, e.g. when analysis fails, are
	 * left out.
	 */
	private PSolQueryItem buildSubQuery (QueryItem subQuery)
	{
		List <PSolQueryItem> itemList = new ArrayList <> ();
		List <PSolQueryItemOr.ItemData> itemData = new ArrayList <> ();

		if (subQuery.subQuery != null)
		{
			List <SearchField> fieldList = subQuery.subQuery.fieldList;

			for (int f = 0; f < fieldList.size(); f++)
			{
				SearchField field = fieldList.get (f);

				// Doc fields are searched only when setSearchDocuments(true) was called. Their
				// items are wrapped with PSolQueryItemDoc keyed on "facet_document_id".
				if (field.isDocField() && !searchDocuments)
					continue;

				PSolQueryItem queryItem;

				if (field.isTokenized())
					queryItem = buildSubQuery (field, subQuery.subQuery.token);
				else
					queryItem = new PSolQueryItemWrapper (buildUntokenizedQuery (field, subQuery.subQuery.token));

				if (field.isDocField() && queryItem != null)
					queryItem = new PSolQueryItemDoc (queryItem, "facet_document_id");

				if (queryItem != null)
				{
					itemList.add (queryItem);
					itemData.add (new PSolQueryItemOr.ItemData (field.getBoostHandler(), f * 1000000, field.isOptional(), field.isCommonField()));
				}
			}
		}

		if (subQuery.query != null)
		{
			itemList.add (new PSolQueryItemWrapper (subQuery.query));
			itemData.add (new PSolQueryItemOr.ItemData (null, 0, false, false));
		}

		return new PSolQueryItemOr (itemList, itemData);
	}

	/**
	 * Maps the token type to the matching builder; the *_ONLY types select strict field queries.
	 * Any other token type throws IllegalArgumentException.
	 */
	private PSolQueryItem buildSubQuery (SearchField field, LexerToken token)
	{
		switch (token.type)
		{
			case TT_TERM_NUMBER:
			case TT_QUOTED_NUMBER:
			case TT_TERM:
			case TT_QUOTED:
			case TT_EXACT:
				return createFieldSubQuery (field.getName(), token.data, field.isExact(), field.isCompoundField(), false);
			case TT_QUOTED_PREFIX:
			case TT_TERM_PREFIX:
			case TT_EXACT_PREFIX:
				return createPrefixSubQuery (field.getName(), token.data, field.isExact(), field.isCompoundField());
			case TT_QUOTED_ONLY:
			case TT_EXACT_ONLY:
				return createFieldSubQuery (field.getName(), token.data, field.isExact(), field.isCompoundField(), true);
			case TT_TERM_WILDCARD:
			case TT_TERM_MATCHALL:
				return createWildcardSubQuery (field.getName(), token.data, field.isExact(), field.isCompoundField());
		}
		throw new IllegalArgumentException ("invalid field");
	}

	/**
	 * The token text is used unchanged, with no analysis, as a term, prefix or wildcard on the
	 * field.
	 */
	private Query buildUntokenizedQuery (SearchField field, LexerToken token)
	{
		switch (token.type)
		{
			case TT_TERM_NUMBER:
			case TT_QUOTED_NUMBER:
			case TT_TERM:
			case TT_QUOTED:
			case TT_QUOTED_ONLY:
			case TT_EXACT:
			case TT_EXACT_ONLY:
				return new TermQuery (new Term (field.getName(), token.data));
			case TT_QUOTED_PREFIX:
			case TT_TERM_PREFIX:
			case TT_EXACT_PREFIX:
				return new PrefixQuery (new Term (field.getName(), token.data));
			case TT_TERM_WILDCARD:
			case TT_TERM_MATCHALL:
				return new WildcardQuery (new Term (field.getName(), token.data));
		}
		throw new IllegalArgumentException ("invalid field");
	}

	/**
	 * One analyzer token with its flags. A primary token's altcount counts the tokens that follow
	 * it at the same position (isAltered set), so the list reads primary, its alternatives, next
	 * primary, and so on.
	 */
	static class TermToken
	{
		public String text;

		boolean isAltered = false;
		boolean isCompound = false;
		boolean isExact = false;
		boolean isSynonym = false;
		boolean hasWildcard = false;
		boolean isWildcard = false;
		boolean hasDigit = false;

		FieldDefinitions.WordPart wordPart = FieldDefinitions.WordPart.WordComplete;

		int altcount = 0;

		TermToken (String t)
			{this.text = t;}

		void incrementAlteredTokens()
			{altcount++;}
	}

	/**
	 * Runs the analyzer for fieldName over queryText and copies each token's flags. A position
	 * increment above 0 starts a new position. An increment of 0 adds an alternative to the last
	 * primary token; such a token before any primary is dropped. Example: a(inc 1), b(inc 0),
	 * c(inc 1) gives [a with altcount 1, b altered, c].
	 */
	private List <TermToken> buildTermTokens (String fieldName, String queryText) throws IOException
	{
		List <TermToken> list = new ArrayList <> ();

		boolean containsWildards = false;

		StringReader reader = new StringReader (queryText);

		try (TokenStream tokenStream = getAnalyzer().tokenStream (fieldName, reader))
		{
			CharTermAttribute termAttribute = tokenStream.addAttribute (CharTermAttribute.class);
			PositionIncrementAttribute posIncAttr = tokenStream.addAttribute (PositionIncrementAttribute.class);
			FlagsAttribute flagsAttr = tokenStream.addAttribute (FlagsAttribute.class);

			// The TokenStream contract requires reset before incrementToken. The
			// try-with-resources closes the stream.
			tokenStream.reset();

			TermToken ltoken = null;

			while (tokenStream.incrementToken())
			{
				TermToken ttoken = new TermToken (termAttribute.toString());

				if (TokenFlags.isSet (Flag.CompoundPart, flagsAttr))
					ttoken.isCompound = true;
				if (TokenFlags.isSet (Flag.ExactToken, flagsAttr))
					ttoken.isExact = true;
				if (TokenFlags.isSet (Flag.SynonymToken, flagsAttr))
					ttoken.isSynonym = true;
				if (TokenFlags.isSet (Flag.WildcardToken, flagsAttr))
					ttoken.hasWildcard = true;
				if (TokenFlags.isSet (Flag.WildcardChar, flagsAttr))
				{
					ttoken.isWildcard = true;
					containsWildards = true;
				}

				// Digit tokens later choose the numeric exact boost over the plain one.
				ttoken.hasDigit = (getStringType (ttoken.text) == StringType.Digit);

				if (TokenFlags.isSet (Flag.WordBgn, flagsAttr))
					ttoken.wordPart = FieldDefinitions.WordPart.WordBgn;
				else if (TokenFlags.isSet (Flag.WordEnd, flagsAttr))
					ttoken.wordPart = FieldDefinitions.WordPart.WordEnd;
				else if (TokenFlags.isSet (Flag.WordMid, flagsAttr))
					ttoken.wordPart = FieldDefinitions.WordPart.WordMid;

				if (posIncAttr.getPositionIncrement() > 0)
				{
					ltoken = ttoken;
					list.add (ttoken);
				} else if (ltoken != null)
				{
					ltoken.incrementAlteredTokens();
					ttoken.isAltered = true;
					list.add (ttoken);
				}
			}
		}

		// Wildcard characters arrive as separate tokens and are glued back to their neighbours
		// before query building.
		if (containsWildards)
			mergeWildcardTokens (list);

		return list;
	}

	enum StringType
	{
		None, Letter, Digit, Ideographic
	}

	/**
	 * Classifies text by its first character only: letter; digit or '.'; empty; anything else
	 * counts as Ideographic, which includes wildcard characters such as '*'.
	 */
	private StringType getStringType (String text)
	{
		if (text.isEmpty())
			return StringType.None;

		char ch = text.charAt (0);
		if (Character.isLetter (ch))
			return StringType.Letter;
		else if (ch == '.' || Character.isDigit (ch))
			return StringType.Digit;

		return StringType.Ideographic;
	}

	/**
	 * Glues each wildcard token to its neighbours, starting at index 1, so a wildcard in first
	 * place stays separate. When both neighbours have the same non-Ideographic type, all three
	 * merge: [ab,*,cd] gives [ab*cd]. When the types differ and the left one is not Ideographic,
	 * only the left merges: [ab,*,12] gives [ab*,12], and a trailing "*" gives [ab*]. An
	 * Ideographic left neighbour stays separate.
	 */
	private void mergeWildcardTokens (List <TermToken> list)
	{
		for (int i = 1; i < list.size();)
		{
			if (!list.get (i).isWildcard)
			{
				i++;
				continue;
			}

			StringType type1 = getStringType (list.get (i - 1).text);
			StringType type2 = StringType.None;

			if (i + 1 < list.size())
				type2 = getStringType (list.get (i + 1).text);

			if (type1 == type2)
			{
				if (type1 != StringType.Ideographic)
				{
					list.get (i - 1).text = list.get (i - 1).text + list.get (i).text + list.get (i + 1).text;
					list.get (i - 1).hasWildcard = true;
					list.remove (i + 1);
					list.remove (i);
					i++;
				} else
					i += 3;
			} else if (type1 == StringType.Ideographic)
				i += 2;
			else
			{
				list.get (i - 1).text = list.get (i - 1).text + list.get (i).text;
				list.get (i - 1).hasWildcard = true;
				list.remove (i);
			}
		}
	}

	/**
	 * Exact queries analyze with the "_ex" variant of the field name, but terms are built on
	 * fieldName itself. Any exception is logged and null is returned.
	 */
	public PSolQueryItem createFieldSubQuery (String fieldName, String queryText, boolean isExactQuery, boolean isCompoundField, boolean isStrict)
	{
		try
		{
			List <TermToken> tlist = buildTermTokens (isExactQuery ? fieldName + "_ex" : fieldName, queryText);
			return createFieldSubQuery (fieldName, tlist, isExactQuery, isCompoundField, isStrict);

		} catch (Exception ex)
		{
			logger.error (ex);
		}

		return null;
	}

	/**
	 * One token, not strict: a single term, wrapped as exact with its word part for exact queries,
	 * otherwise boosted by synonym, exact or standard boost. One position with alternatives, not
	 * strict: handled by createSubQueryHelper. Otherwise a phrase of one item per position,
	 * stepping over alternatives with altcount + 1. Strict queries always become phrases; an empty
	 * token list returns null.
	 */
	private PSolQueryItem createFieldSubQuery (String fieldName, List <TermToken> tlist, boolean isExactQuery, boolean isCompoundField, boolean isStrict)
	{
		if (tlist.size() == 1 && !isStrict)
		{
			TermToken ttoken = tlist.get (0);

			Term term = new Term (fieldName, ttoken.text);
			PSolQueryItemTerm termQuery = new PSolQueryItemTerm (term);

			PSolQueryItem query = termQuery;

			if (isExactQuery)
				query = new PSolQueryItemExact (termQuery, ttoken.wordPart);
			else if (ttoken.isSynonym)
				query = new PSolQueryItemBoost (query, FieldDefinitions.getSynTermBoost (fieldName));
			else if (ttoken.isExact)
				query = new PSolQueryItemBoost (query, FieldDefinitions.getExactTermBoost (fieldName, ttoken.hasDigit));
			else
				query = new PSolQueryItemBoost (query, FieldDefinitions.getStandardBoost (fieldName));

			return query;

		} else if (tlist.size() > 0)
		{
			int tokenCount = 0;

			for (TermToken token: tlist)
				if (!token.isAltered)
					tokenCount++;

			if (tokenCount == 1 && !isStrict)
			{
				return createSubQueryHelper (tlist, fieldName, isExactQuery, 0);
			}

			List <PSolQueryItem> spanList = new ArrayList <> (tokenCount);

			for (int t = 0; t < tlist.size(); t += tlist.get (t).altcount + 1)
			{
				spanList.add (createSubQueryHelper (tlist, fieldName, isExactQuery, t));
			}

			return new PSolQueryItemPhrase (spanList, isCompoundField, isStrict);
		}

		return null;
	}

	/**
	 * Builds the query item for the position starting at tlist[t]. The boosts are looked up
	 * lazily, so FieldDefinitions is only asked for the ones used. Without alternatives it builds
	 * a single term like createFieldSubQuery. With alternatives it builds a term list of the
	 * primary and each alternative, each with its own boost. Only the local t advances, so callers
	 * skip the alternatives themselves.
	 */
	private PSolQueryItem createSubQueryHelper (List <TermToken> tlist, String fieldName, boolean isExactQuery, int t)
	{
		PLazyInit <PSolExactBoost> exactBoost = new PLazyInit <> (() -> FieldDefinitions.getExactTermBoost (fieldName, false));
		PLazyInit <PSolExactBoost> numExactBoost = new PLazyInit <> (() -> FieldDefinitions.getExactTermBoost (fieldName, true));
		PLazyInit <PSolExactBoost> synBoost = new PLazyInit <> (() -> FieldDefinitions.getSynTermBoost (fieldName));
		PLazyInit <PSolStandardBoost> stdBoost = new PLazyInit <> (() -> FieldDefinitions.getStandardBoost (fieldName));

		TermToken ttoken = tlist.get (t);

		Term term = new Term (fieldName, ttoken.text);
		PSolQueryItem query;

		if (ttoken.altcount == 0)
		{
			PSolQueryItemTerm termQuery = new PSolQueryItemTerm (term);
			query = termQuery;
			if (isExactQuery)
				query = new PSolQueryItemExact (termQuery, ttoken.wordPart);
			else if (ttoken.isSynonym)
				query = new PSolQueryItemBoost (query, synBoost.get ());
			else if (ttoken.isExact)
				query = new PSolQueryItemBoost (query, ttoken.hasDigit ? numExactBoost.get () : exactBoost.get ());
			else
				query = new PSolQueryItemBoost (query, stdBoost.get ());
		} else
		{
			TermItem [] termList = new TermItem [ttoken.altcount + 1];

			PSolBoost boost;
			if (ttoken.isSynonym)
				boost = synBoost.get ();
			else if (ttoken.isExact)
				boost = ttoken.hasDigit ? numExactBoost.get () : exactBoost.get ();
			else
				boost = stdBoost.get ();

			termList [0] = new TermItem (term, boost);

			for (int s = 0; s < ttoken.altcount; s++)
			{
				t++;
				TermToken stoken = tlist.get (t);

				if (stoken.isSynonym)
					boost = synBoost.get ();
				else if (stoken.isExact)
					boost = stoken.hasDigit ? numExactBoost.get () : exactBoost.get ();
				else
					boost = stdBoost.get ();

				termList [s + 1] = new TermItem (new Term (fieldName, stoken.text), boost);
			}

			query = new PSolQueryItemTermList (termList);
		}

		// The compound flag comes from the primary token only.
		query.setCompoundPart (ttoken.isCompound);
		return query;
	}

	/**
	 * Analyzes with the "_pre" field variant ("_pre_ex" for exact). One token becomes a prefix
	 * item, or a plain term when the text ends with a separator. With several tokens, the last
	 * position and the last non-compound position become prefix items, alternatives included as an
	 * OR of prefixes. Every other position becomes a normal term item. For tokens [red, scre], red
	 * is a term and scre a prefix.
	 */
	private PSolQueryItem createPrefixSubQuery (String fieldName, String queryText, boolean isExactQuery, boolean isCompoundField)
	{
		try
		{
			String fullFieldName;
			if (isExactQuery)
				fullFieldName = fieldName + "_pre_ex";
			else
				fullFieldName = fieldName + "_pre";
			List <TermToken> tlist = buildTermTokens (fullFieldName, queryText);

			if (tlist.size() == 1)
			{
				Term term = new Term (fieldName, tlist.get (0).text);

				if (endsWithSeparator (queryText))
					return new PSolQueryItemTerm (term);

				return new PSolQueryItemPrefix (term, getWildcardCostLimit());
			} else if (tlist.size() > 0)
			{
				int tokenCount = 0, lastPos = 0, lastNoneCompound = 0;

				for (int i = 0; i < tlist.size(); i++)
				{
					TermToken token = tlist.get (i);
					if (!token.isAltered)
					{
						tokenCount++;
						lastPos = i;
						// lastNoneCompound starts at 0, so if every token is a compound part the
						// first position is also searched as a prefix.
						if (!token.isCompound)
							lastNoneCompound = i;
					}
				}

				// A trailing separator means the last word was finished, so no position is treated
				// as a prefix.
				boolean endWithSep = endsWithSeparator (queryText);

				List <PSolQueryItem> spanList = new ArrayList <> (tokenCount);

				for (int t = 0; t < tlist.size(); t++)
				{
					TermToken ttoken = tlist.get (t);
					Term term = new Term (fieldName, ttoken.text);

					if (!endWithSep && (t == lastPos || t == lastNoneCompound))
					{
						PSolQueryItem queryItem;

						if (ttoken.altcount == 0)
							queryItem = new PSolQueryItemPrefix (term, getWildcardCostLimit());
						else
						{
							List <PSolQueryItem> orList = new ArrayList <> (ttoken.altcount + 1);
							orList.add (new PSolQueryItemPrefix (term, getWildcardCostLimit()));

							for (int s = 0; s < ttoken.altcount; s++)
							{
								// Alternatives of a prefix position are consumed here, so the
								// loop's t++ moves on to the next position.
								t++;
								Term synTerm = new Term (fieldName, tlist.get (t).text);
								orList.add (new PSolQueryItemPrefix (synTerm, getWildcardCostLimit()));
							}

							queryItem = new PSolQueryItemOr (orList);
						}

						queryItem.setCompoundPart (ttoken.isCompound);
						spanList.add (queryItem);

					} else
					{
						PSolQueryItem queryItem = createSubQueryHelper (tlist, fieldName, isExactQuery, t);
						t += ttoken.altcount;
						spanList.add (queryItem);
					}
				}

				if (spanList.size() == 1)
					return spanList.get (0);
				else if (spanList.size() > 0)
					return new PSolQueryItemPhrase (spanList, isCompoundField, false);
			}
		} catch (Exception ex)
		{
			logger.error (ex);
		}

		return null;
	}

	/**
	 * Looks up the last char's code point in WordDelimiterIterator.DEFAULT_WORD_DELIM_TABLE.
	 * Values beyond the table and empty text count as no separator.
	 */
	private boolean endsWithSeparator (String text)
	{
		if (text.length() > 0)
		{
			int unicodeIndex = text.codePointAt (text.length() - 1);
			return unicodeIndex < WordDelimiterIterator.DEFAULT_WORD_DELIM_TABLE.length &&
					WordDelimiterIterator.DEFAULT_WORD_DELIM_TABLE [unicodeIndex] == WordDelimiterIterator.SUBWORD_DELIM;
		}
		return false;
	}

	/**
	 * Analyzes with the "_wld" field variant. One token becomes a wildcard item. With several
	 * tokens, those carrying hasWildcard (merged by mergeWildcardTokens) become wildcard items and
	 * the others normal term items, inside a phrase when more than one item results.
	 */
	private PSolQueryItem createWildcardSubQuery (String fieldName, String queryText, boolean isExactQuery, boolean isCompoundField)
	{
		try
		{
			List <TermToken> tlist = buildTermTokens (fieldName + "_wld", queryText);

			if (tlist.size() == 1)
			{
				return new PSolQueryItemWildcard (new Term (fieldName, tlist.get (0).text), getWildcardCostLimit());
			} else if (tlist.size() > 0)
			{
				int tokenCount = 0;

				for (TermToken token: tlist)
				{
					if (!token.isAltered)
						tokenCount++;
				}

				List <PSolQueryItem> spanList = new ArrayList <> (tokenCount);

				for (int t = 0; t < tlist.size(); t++)
				{
					TermToken ttoken = tlist.get (t);
					PSolQueryItem queryItem;

					if (ttoken.hasWildcard)
						queryItem = new PSolQueryItemWildcard (new Term (fieldName, ttoken.text), getWildcardCostLimit());
					else
					{
						queryItem = createSubQueryHelper (tlist, fieldName, isExactQuery, t);
						t += ttoken.altcount;
					}

					spanList.add (queryItem);
				}

				if (spanList.size() == 1)
					return spanList.get (0);
				else if (spanList.size() > 0)
					return new PSolQueryItemPhrase (spanList, isCompoundField, false);
			}
		} catch (Exception ex)
		{
			logger.error (ex);
		}

		return null;
	}


	/**
	 * Looks for "- upper" after a number. The '-' is consumed whenever present. If the next token
	 * touches the minus but the minus has whitespace before it, as in "5 -6", the minus is a sign:
	 * it is prepended to that token and null is returned, so 5 and -6 stay separate values. A
	 * number upper bound absorbs its fragment and unit; an inch-fragment term takes its "[unit]"
	 * or defaults to inch. Anything else yields null.
	 */
	private LexerToken extractUpperToken (QueryParserData data) throws UserInputException
	{
		if (data.peekNextTokenType() != TokenType.TT_MINUS)
			return null;

		LexerToken minusToken = data.takeNextToken();

		LexerToken nextToken = data.peekNextToken();
		if (!nextToken.whitespacePrefix && minusToken.whitespacePrefix)
		{
			nextToken.data = "-" + nextToken.data;
			return null;
		}
		if (nextToken.type == TokenType.TT_TERM_NUMBER)
		{
			LexerToken upperToken = data.takeNextToken();
			handleNumberToken (data, upperToken);
			return upperToken;
		} else if (nextToken.type == TokenType.TT_TERM)
		{
			LexerToken upperToken = convertToNumericToken (nextToken);

			if (upperToken == null)
				return null;

			data.takeNextToken();
			if (data.peekNextTokenType() == TokenType.TT_LBRACKET)
			{
				data.takeNextToken();
				LexerToken unitToken = data.takeNextToken();
				upperToken.unit = unitToken.data;

				if (data.peekNextTokenType() != TokenType.TT_RBRACKET)
					throw new ParseException (UserInputException.NO.MissingBracket, "", -1);
				data.takeNextToken();
			} else
				upperToken.unit = "inch";

			return upperToken;
		}

		return null;
	}

	/**
	 * Returns a new number token with the same text and the value from
	 * NumUtils.inchFragmentToDouble, or null when that value is NaN. The given token is left as it
	 * was.
	 */
	private LexerToken convertToNumericToken (LexerToken token)
	{
		double value = NumUtils.inchFragmentToDouble (token.data);
		if (Double.isNaN (value))
			return null;

		LexerToken numToken = new LexerToken (token.data, TokenType.TT_TERM_NUMBER);
		numToken.data = token.data;
		numToken.number = value;

		return numToken;
	}

	/**
	 * A non-empty unit converts value1 (and value2 for RANGE) to the unit's base unit and passes
	 * the unit's physical quantity on. RANGE queries get an extra factor of 0.25 on the field
	 * boost, e.g. field boost 2.0 gives 0.5. A single field is wrapped in BoostQuery only when the
	 * product differs from 1.0f; several fields are joined with SHOULD, each with its product.
	 */
	private Query createNumericRangeQuery (List <SearchField> fieldList, Operator op, double value1, double value2, String targetUnit, boolean exactSearch)
	{
		boolean searchConverted = false;
		int pq = 0;

		if (!targetUnit.isEmpty())
		{
			searchConverted = true;
			value1 = NumUtils.convertToBaseUnit (value1, targetUnit);
			pq = NumUtils.getUnitPhysicalQuantity (targetUnit);

			if (op.equals (Operator.RANGE))
				value2 = NumUtils.convertToBaseUnit (value2, targetUnit);
		}

		float extraBoost = 1.0f;
		if (op == Operator.RANGE)
			extraBoost = 0.25f;

		if (fieldList.size() == 1)
		{
			Query query =  createNumericRangeQuery (fieldList.get (0).getName(), op, value1, value2, searchConverted, pq, exactSearch);

			if (query != null)
			{
				// apply the boost configured for the field
				float boost = fieldList.get (0).getBoost() * extraBoost;

				if (boost != 1.0f)
					query = new BoostQuery (query, boost);
			}

			return query;
		}

		BooleanQueryBuilder bq = new BooleanQueryBuilder (BooleanClause.Occur.SHOULD);

		for (SearchField f: fieldList)
		{
			Query q =  createNumericRangeQuery (f.getName(), op, value1, value2, searchConverted, pq, exactSearch);
			bq.add (q, f.getBoost() * extraBoost);
		}

		return bq.build ();
	}

	/**
	 * EQ matches a window of ±0.000001 around the value, e.g. 5 gives [4.999999, 5.000001]. LT and
	 * GT exclude the value through DoublePoint.nextDown and nextUp. NE is the SHOULD union of the
	 * two open sides. value2 is only used for RANGE.
	 */
	private Query createNumericRangeQuery (String fieldName, Operator op, double value1, double value2, boolean searchConverted, int physicalQuantity, boolean exactSearch)
	{
		switch (op)
		{
			case EQ:
				return ValueRangeQuery.newIntersectsQuery (fieldName, value1 - 0.000001, value1 + 0.000001, value1, searchConverted, physicalQuantity, exactSearch);
			case NE:
				BooleanQueryBuilder bq = new BooleanQueryBuilder (BooleanClause.Occur.SHOULD);
				bq.add (ValueRangeQuery.newIntersectsQuery (fieldName, Double.NEGATIVE_INFINITY, DoublePoint.nextDown (value1), searchConverted, physicalQuantity));
				bq.add (ValueRangeQuery.newIntersectsQuery (fieldName, DoublePoint.nextUp (value1), Double.POSITIVE_INFINITY, searchConverted, physicalQuantity));
				return bq.build ();
			case LT:
				return ValueRangeQuery.newIntersectsQuery (fieldName, Double.NEGATIVE_INFINITY, DoublePoint.nextDown (value1), searchConverted, physicalQuantity);
			case LE:
				return ValueRangeQuery.newIntersectsQuery (fieldName, Double.NEGATIVE_INFINITY, value1, searchConverted, physicalQuantity);
			case GT:
				return ValueRangeQuery.newIntersectsQuery (fieldName, DoublePoint.nextUp (value1), Double.POSITIVE_INFINITY, searchConverted, physicalQuantity);
			case GE:
				return ValueRangeQuery.newIntersectsQuery (fieldName, value1, Double.POSITIVE_INFINITY, searchConverted, physicalQuantity);
			case RANGE:
				return ValueRangeQuery.newIntersectsQuery (fieldName, value1, value2, searchConverted, physicalQuantity);
		}

		return null;
	}

	/**
	 * Joins one int query per field with SHOULD, each carrying that field's boost.
	 */
	private Query createIntRangeQuery (List <SearchField> fieldList, Operator op, int value1, int value2)
	{
		BooleanQueryBuilder bq = new BooleanQueryBuilder (BooleanClause.Occur.SHOULD);

		for (SearchField f: fieldList)
		{
			Query q =  createIntRangeQuery (f.getName(), op, value1, value2);
			bq.add (q, f.getBoost());
		}

		return bq.build ();
	}

	/**
	 * LT and GT exclude the value by shifting one, e.g. LT 5 gives [MIN_VALUE, 4]. NE is the
	 * SHOULD union of both sides. value2 is only used for RANGE.
	 */
	private Query createIntRangeQuery (String fieldName, Operator op, int value1, int value2)
	{
		switch (op)
		{
			case EQ:
				return IntPoint.newExactQuery (fieldName, value1);
			case NE:
				BooleanQueryBuilder bq = new BooleanQueryBuilder (BooleanClause.Occur.SHOULD);
				bq.add (IntPoint.newRangeQuery (fieldName, Integer.MIN_VALUE, value1 - 1));
				bq.add (IntPoint.newRangeQuery (fieldName, value1 + 1, Integer.MAX_VALUE));
				return bq.build ();
			case LT:
				return IntPoint.newRangeQuery (fieldName, Integer.MIN_VALUE, value1 - 1);
			case LE:
				return IntPoint.newRangeQuery (fieldName, Integer.MIN_VALUE, value1);
			case GT:
				return IntPoint.newRangeQuery (fieldName, value1 + 1, Integer.MAX_VALUE);
			case GE:
				return IntPoint.newRangeQuery (fieldName, value1, Integer.MAX_VALUE);
			case RANGE:
				return IntPoint.newRangeQuery (fieldName, value1, value2);
		}

		return null;
	}

	/**
	 * Glues the minus to a following number, term, prefix or wildcard token when no whitespace
	 * separates them, e.g. "-5" becomes the number "-5". A following match-all token is glued
	 * whether or not whitespace precedes it, since it stands outside the whitespace test. A
	 * negative number followed by "[x]" takes x as its unit, unless x is a "from-to" token, which
	 * is left for a later bracket clause. Otherwise the minus token itself is returned.
	 */
	private LexerToken handleMinusToken (QueryParserData data, LexerToken minusToken) throws UserInputException
	{
		LexerToken nextToken = data.peekNextToken();

		if (!nextToken.whitespacePrefix &&
			(nextToken.type == TokenType.TT_TERM_NUMBER || nextToken.type == TokenType.TT_TERM ||
				nextToken.type == TokenType.TT_TERM_PREFIX || nextToken.type == TokenType.TT_TERM_WILDCARD) ||
			nextToken.type == TokenType.TT_TERM_MATCHALL)
		{
			LexerToken valueToken = data.takeNextToken();
			valueToken.data = minusToken.data + valueToken.data;

			if (valueToken.type == TokenType.TT_TERM_NUMBER && data.peekNextTokenType() == TokenType.TT_LBRACKET)
			{
				if (data.peekNextToken (1).type == TokenType.TT_TERM)
				{
					LexerToken unitToken = data.peekNextToken (1);
					PGenericPair <Double, Double> range = extractRangeFromToken (unitToken.data);
					if (range == null)
					{
						valueToken.unit = unitToken.data;
						data.takeNextToken ();
						data.takeNextToken ();

						if (data.peekNextTokenType() != TokenType.TT_RBRACKET)
							throw new ParseException (UserInputException.NO.MissingBracket, "", -1);

						data.takeNextToken ();
					}
				}
			}

			return valueToken;
		}

		return minusToken;
	}

	/**
	 * Parses the token's own number, then consumes an adjacent inch-fragment term, adding it and
	 * setting the unit to inch. A following "[unit]" group is then consumed and overrides the
	 * unit. Example "3 [mm]" gives unit "mm"; a missing ']' throws MissingBracket.
	 */
	private static void handleNumberToken (QueryParserData data, LexerToken numToken) throws UserInputException
	{
		numToken.number = NumUtils.getNumeric (numToken.data);

		LexerToken nextToken = data.peekNextToken();
		if (nextToken.type == TokenType.TT_TERM)
		{
			double numValue = NumUtils.inchFragmentToDouble (nextToken.data);
			if (Double.isNaN (numValue))
				return;

			data.takeNextToken();
			numToken.number += numValue;
			nextToken = data.peekNextToken();
			if (nextToken.type != TokenType.TT_LBRACKET)
				numToken.unit = "inch";
		}

		if (nextToken.type == TokenType.TT_LBRACKET)
		{
			data.takeNextToken();
			nextToken = data.takeNextToken();
			numToken.unit = nextToken.data;

			if (data.peekNextTokenType() != TokenType.TT_RBRACKET)
				throw new ParseException (UserInputException.NO.MissingBracket, "", -1);
			data.takeNextToken();
		}
	}

	/**
	 * Creates the shared limit on first use from FieldDefinitions.WILDCARD_COST_LIMIT; later calls
	 * return the same instance.
	 */
	AtomicLong getWildcardCostLimit()
	{
		if (wildcardCostLimit == null)
			wildcardCostLimit = new AtomicLong (FieldDefinitions.WILDCARD_COST_LIMIT);

		return wildcardCostLimit;
	}
}
