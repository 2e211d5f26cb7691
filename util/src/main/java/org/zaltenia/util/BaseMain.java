/*
 * Walks a command-line argument array one element at a time, passing each to the subclass until it
 * reports completion; the shared index lets an option consume the following element as its value.
 */
package org.zaltenia.util;

public abstract class BaseMain
{
	protected String[] args;
	protected int i;

	public BaseMain(final String[] args)
	{
		this.args = args;
		this.i = 0;
	}

	/**
	 * Handles both "-o=x" and "-o x": for "-o=x" it returns "x"; otherwise it advances the shared
	 * index onto the next element and returns it, throwing when none is left.
	 */
	protected String getValue(final String optName, final String arg)
	{
		if (arg.substring(optName.length()).startsWith("="))
		{
			return arg.substring(optName.length() + 1);
		}
		else
		{
			if ((this.i + 1) == this.args.length) throw new IllegalArgumentException(
			        "no value");
			return this.args[++this.i];
		}
	}

	public void run()
			throws Exception
	{
		this.i = 0;
		while (this.i < this.args.length)
		{
			final String arg = this.args[this.i];
			if (processArg(arg)) break;
			this.i++;
		}
	}

	/**
	 * @return <b>true</b> if all args processed
	 */
	protected abstract boolean processArg(String arg)
			throws Exception;

}
