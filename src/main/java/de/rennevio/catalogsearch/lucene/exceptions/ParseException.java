/*
 * Query parse failure carrying the offending field and position; getData returns both as strings,
 * with position defaulting to -1.
 */
package de.rennevio.catalogsearch.lucene.exceptions;

public class ParseException extends UserInputException
{
	String field = null;
	int pos = -1;
	
	public ParseException(NO no, String field, int pos, Object ... args)
	{
		super(ID.ParseError, no, args);
		this.field = field;
		this.pos = pos;
	}
	
	@Override
	public String[] getData()
	{
		return new String[] {field, String.valueOf(pos)};
	}
}
