/*
 * Describes rejected user input by a coarse category (ID) and a specific reason (NO), plus the
 * constructor arguments converted to strings.
 */
package de.rennevio.catalogsearch.lucene.exceptions;

import java.io.IOException;

public class UserInputException extends IOException
{
	enum  ID {ParseError, NotAllowedError};
	
	public enum NO {InvalidQuery, InvalidOperator, TextualRangesNotAllowed, 
		EmptyToken, MissingRValue, MissingBracket, NumericRangeOnTextField, PrefixQueryOnNumericField, 
		WildcardQueryOnNumericField, QuotedQueryOnNumericField, ExactQueryOnNumericField,
		PostfixQueryOnNotAllowedField, WildcardToMuchResults, VariableNotAllowed};

	private ID id;
	private NO no;
	private String[] arguments;
	
	/**
	 * Package-private; each argument goes through String.valueOf, so a null argument is stored as
	 * the text null.
	 */
	UserInputException(ID id, NO no, Object... args)
	{
		this.id = id;
		this.no = no;
		arguments = new String[args.length];
		for (int l=0; l < args.length; l++)
		{
			arguments[l] = String.valueOf(args[l]);
		}
	}
	
	public String getID()
	{
		return id.toString();
	}
	
	public NO getNO()
	{
		return no;
	}
	
	public String[] getArguments()
	{
		return arguments;
	}
	
	/**
	 * The base class carries no extra detail and returns an empty array.
	 */
	public String[] getData()
	{
		return new String[] {};
	}
}
