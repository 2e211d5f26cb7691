/*
 * Turns a slash-separated path into a Java package and class name: the last part becomes the class
 * and the other non-empty parts become the package segments.
 */
package org.zaltenia.bsf;

import javax.lang.model.SourceVersion;

public final class Compiler
{
	public static final NameEncoder STANDARD_NAME_ENCODER = new NameEncoder();

	/**
	 * Makes a path's folders the package and its file name the class, each a legal Java
	 * identifier.
	 */
	public static class NameEncoder
	{
		public void makePackageClassName(final StringBuilder packageName,
		        final StringBuilder className, final String path)
		{
			final String[] parts = path.split("/");
			for (int i = 0; i < parts.length - 1; i++)
			{
				// Empty parts, such as the one before a leading slash, are skipped, so
				// "/a/1b/class" gives package a._1b and class class_ after the keyword check.
				if (parts[i].length() == 0) continue;
				if (packageName.length() > 0) packageName.append('.');
				packageName.append(encode(parts[i]));
			}
			className.append(encode(parts[parts.length - 1]));
		}

		protected String encode(final String name)
		{
			final StringBuilder sb = new StringBuilder();
			// A name that starts with a character no identifier may start with gets an underscore
			// first, so 1b becomes _1b, and any other illegal character becomes an underscore.
			if (!Character.isJavaIdentifierStart(name.charAt(0))) sb.append('_');
			for (int i = 0; i < name.length(); i++)
			{
				final char c = name.charAt(i);
				sb.append(Character.isJavaIdentifierPart(c) ? c : '_');
			}
			if (SourceVersion.isKeyword(sb)) sb.append('_');
			return sb.toString();
		}
	}
}
