/*
 * Contract for mapping MIME types to file extensions and back. Entries iterate over their
 * extensions, a writable entry can be edited, and any lookup query may throw IOException.
 */
package org.zaltenia.util;

import java.io.IOException;

public interface MimeTypeLookup<E extends MimeTypeLookup.MimeTypeEntry> extends Iterable<E>
{
	public static interface MimeTypeEntry extends Iterable<String>
	{
		String getMimeType();
		String[] getExtensions();
		String getPrimaryExtension();
	}

	public static interface WritableMimeTypeEntry extends MimeTypeEntry
	{
		void setPrimaryExtension(String extension);
		void addExtension(String extension);
		void removeExtension(String extension);
	}

	String getMimeType(String extension)
	        throws IOException;

	String getPrimaryExtension(String mimeType)
	        throws IOException;

	String[] getExtensions(String mimeType)
	        throws IOException;
}
