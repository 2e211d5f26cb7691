/*
 * Immutable position made of a source, a line and a column. Positions sort by source first, then
 * line, then column, and print as Name(source:line:column), where subclasses can change the name.
 */
package org.zaltenia.util;

import java.io.Serializable;

public class Source<T extends Comparable<T>> implements Comparable<Source<T>>,
        Serializable
{
	private final T source;
	private final int line;
	private final int column;

	public Source(final T source, final int line, final int column)
	{
		this.source = source;
		this.line = line;
		this.column = column;
	}

	public T getSource()
	{
		return this.source;
	}

	public int getLine()
	{
		return this.line;
	}

	public int getColumn()
	{
		return this.column;
	}

	/**
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode()
	{
		return this.source.hashCode() ^ this.line ^ this.column;
	}

	/**
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(final Object o)
	{
		// Requiring the exact same class means a subclass instance never equals a base one, which
		// keeps equals symmetric.
		if (!(o instanceof Source) || !this.getClass().equals(o.getClass()))
			return false;
		final Source other = (Source) o;
		return getSource().equals(other.getSource()) && getLine() == other.getLine()
		        && getColumn() == other.getColumn();
	}

	public int compareTo(final Source<T> other)
	{
		int r = getSource().compareTo(other.getSource());
		if (r != 0) return r;
		r = getLine() - other.getLine();
		if (r != 0) return r;
		return getColumn() - other.getColumn();
	}

	/**
	 * Subclasses override this to change the prefix that toString prints.
	 */
	protected String getImplementationName()
	{
		return "Source";
	}

	@Override
	public String toString()
	{
		return getImplementationName() + "(" + getSource() + ':' + getLine() + ':'
		        + getColumn() + ')';
	}
}
