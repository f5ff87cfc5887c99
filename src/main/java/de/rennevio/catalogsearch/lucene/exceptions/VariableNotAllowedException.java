/*
 * Rejects a query that uses a variable, keeping its name as argument.
 */
package de.rennevio.catalogsearch.lucene.exceptions;

public class VariableNotAllowedException extends UserInputException
{
	public VariableNotAllowedException(String varName)
	{
		super(ID.NotAllowedError, NO.VariableNotAllowed, varName);
	}
}
