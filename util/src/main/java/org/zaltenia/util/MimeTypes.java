/*
 * Keeps a two-way table between MIME types and file extensions, read from and written to text
 * lines of the form "type ext ext ..." with # comments. One hash map holds a single entry per
 * type, and another maps each extension to the one entry that owns it. Entries are inner objects
 * that edit the extension map themselves, so adding an extension to one type takes it away from
 * the type that held it before. Loading a type that already exists replaces its old entry and
 * drops the old entry's extensions from the table.
 */
package org.zaltenia.util;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.URL;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;

import org.zaltenia.io.Charsets;
import org.zaltenia.lang.GenericsUtil;

public class MimeTypes implements MimeTypeLookup<MimeTypes.MimeTypeEntry>
{
	public static interface MimeTypeEntry extends MimeTypeLookup.WritableMimeTypeEntry
	{
	}

	/**
	 * Parses the file named by the first argument and closes it; the result is discarded, so the
	 * only outcome is any exception the parse raises.
	 */
	public static void main(final String[] args)
			throws IOException
	{
		new MimeTypes().load(new FileInputStream(args[0]), true);
	}

	/**
	 * Each extension key points to the entry whose array holds it; load and addExtension remove an
	 * extension from its previous owner, so it stays in one entry's array.
	 */
	protected final HashMap<String, MimeTypeEntryImpl> byExtension = new HashMap<String, MimeTypeEntryImpl>();
	protected final HashMap<String, MimeTypeEntryImpl> byMimeType = new HashMap<String, MimeTypeEntryImpl>();

	public Iterator<MimeTypes.MimeTypeEntry> iterator()
	{
		// The values are MimeTypeEntryImpl, so the iterator is cast to the public entry type;
		// iteration follows HashMap order.
		return GenericsUtil.<Iterator<MimeTypes.MimeTypeEntry>> cast(this.byMimeType
		        .values().iterator());
	}

	/**
	 * Merges every URL without clearing and closes each stream, so a type or extension in a later
	 * URL overrides an earlier one.
	 */
	public void load(final Enumeration<URL> urls)
			throws IOException
	{
		while (urls.hasMoreElements())
		{
			final URL url = urls.nextElement();

			load(url.openStream(), true, false);
		}
	}

	public void load(final InputStream in)
			throws IOException
	{
		load(in, true);
	}

	public void load(final InputStream in, final boolean close)
			throws IOException
	{
		load(new InputStreamReader(in, Charsets.UTF8), close);
	}

	public void load(final InputStream in, final boolean close, final boolean clear)
			throws IOException
	{
		load(new InputStreamReader(in, Charsets.UTF8), close, clear);
	}

	public void load(final Reader in)
			throws IOException
	{
		load(in, true);
	}

	/**
	 * Clearing is the default here, so a load from a single reader replaces the whole table.
	 */
	public void load(final Reader in, final boolean close)
			throws IOException
	{
		load(in, close, true);
	}

	public void load(final Reader in, final boolean close, final boolean clear)
			throws IOException
	{
		if (clear)
		{
			this.byExtension.clear();
			this.byMimeType.clear();
		}
		final BufferedReader br = in instanceof BufferedReader ? (BufferedReader) in
		        : new BufferedReader(in);
		String line;
		while ((line = br.readLine()) != null)
		{
			// Trimming before the comment cut means a line such as "  # note" becomes empty and is
			// skipped.
			line = line.trim();
			final int hash = line.indexOf("#");
			if (hash != -1)
			{
				line = line.substring(0, hash);
			}
			if (line.length() == 0) continue;
			// For "text/html htm html", parts is [text/html, htm, html], giving extensions [htm,
			// html] with htm as primary; split drops the trailing empty string left after a
			// comment.
			final String[] parts = line.split("[ \t]+");
			final String mimeType = parts[0];
			MimeTypeEntryImpl newEntry;
			if (parts.length > 1)
			{
				final String[] extensions = new String[parts.length - 1];
				System.arraycopy(parts, 1, extensions, 0, extensions.length);
				newEntry = new MimeTypeEntryImpl(mimeType, extensions);
			}
			else
			{
				newEntry = new MimeTypeEntryImpl(mimeType);
			}
			// A redefined type first removes all of its old extensions from the map, so extensions
			// left out of the new line stop resolving.
			MimeTypeEntryImpl oldEntry = this.byMimeType.put(mimeType, newEntry);
			if (oldEntry != null)
			{
				oldEntry.removeAll();
			}
			for (final String extension : newEntry.getExtensions())
			{
				oldEntry = this.byExtension.put(extension, newEntry);
				if (oldEntry != null)
				{
					// The previous owner shrinks its array, but the map already points at the new
					// entry, so removeExtension leaves that mapping in place.
					oldEntry.removeExtension(extension);
				}
			}
		}
		// Closing the reader that was passed in also closes the stream beneath it; the wrapping
		// BufferedReader needs no separate close.
		if (close) in.close();
	}

	public void write(final OutputStream out, final boolean close)
			throws IOException
	{
		write(new OutputStreamWriter(out, Charsets.UTF8), close);
	}

	public void write(final Writer out, final boolean close)
			throws IOException
	{
		final StringBuilder line = new StringBuilder();
		for (final Iterator<MimeTypeEntryImpl> i = this.byMimeType.values().iterator(); i.hasNext();)
		{
			final MimeTypeEntry entry = i.next();
			final String mimeType = entry.getMimeType();
			line.append(mimeType);
			int length = mimeType.length();
			final String[] extensions = entry.getExtensions();
			for (int ii = 0; ii < extensions.length; ii++)
			{
				// The first extension is padded with tabs, counting 8 columns each, until column
				// 48: "text/html" (9) gets five tabs, 9 to 49; types of 48 characters or more get
				// one space instead.
				if (ii != 0 || length >= 48)
				{
					line.append(' ');
				}
				else while (length < 48)
				{
					line.append('\t');
					length += 8;
				}
				line.append(extensions[ii]);
			}
			// A type with no extensions is written as its name alone.
			line.append('\n');
			out.write(line.toString());
			line.setLength(0);
		}
		// Left open, the writer is flushed so that buffered text still reaches the stream.
		if (close) out.close();
		else out.flush();
	}

	/**
	 * This and the other lookups return null for unknown keys; getExtensions hands back the
	 * entry's own array.
	 */
	public String getMimeType(final String extension)
	{
		final MimeTypeEntry entry = this.byExtension.get(extension);
		return entry != null ? entry.getMimeType() : null;
	}

	public String[] getExtensions(final String mimeType)
	{
		final MimeTypeEntry entry = this.byMimeType.get(mimeType);
		return entry != null ? entry.getExtensions() : null;
	}

	public String getPrimaryExtension(final String mimeType)
	{
		final MimeTypeEntry entry = this.byMimeType.get(mimeType);
		return entry != null ? entry.getPrimaryExtension() : null;
	}

	/**
	 * An existing entry is returned unchanged, with its extensions kept.
	 */
	public MimeTypeEntry addMimeType(final String mimeType)
	{
		MimeTypeEntryImpl entry = this.byMimeType.get(mimeType);
		if (entry == null)
		{
			entry = new MimeTypeEntryImpl(mimeType);
			this.byMimeType.put(mimeType, entry);
		}
		return entry;
	}

	/**
	 * Creates the type when it is missing; the extension then moves from whatever type held it
	 * before.
	 */
	public MimeTypeEntry addExtension(final String mimeType, final String extension)
	{
		MimeTypeEntryImpl entry = this.byMimeType.get(mimeType);
		if (entry == null)
		{
			entry = new MimeTypeEntryImpl(mimeType);
			this.byMimeType.put(mimeType, entry);
		}
		entry.addExtension(extension);
		return entry;
	}

	@Override
	public String toString()
	{
		final StringBuilder sb = new StringBuilder();
		for (final Iterator<MimeTypeEntryImpl> i = this.byMimeType.values().iterator(); i
		        .hasNext();)
		{
			final MimeTypeEntry entry = i.next();
			sb.append(entry);
			// Entries are joined by a newline and a tab, with no separator after the last one.
			if (i.hasNext()) sb.append("\n\t");
		}
		return sb.toString();
	}

	/**
	 * A non-static inner class, so each entry can update the owning table's extension map while
	 * its own array changes.
	 */
	protected class MimeTypeEntryImpl implements MimeTypeEntry
	{
		protected final String mimeType;
		protected String[] extensions;

		protected MimeTypeEntryImpl(final String mimeType)
		{
			this(mimeType, new String[0]);
		}

		protected MimeTypeEntryImpl(final String mimeType, final String[] extensions)
		{
			this.mimeType = mimeType;
			this.extensions = extensions;
		}

		public Iterator<String> iterator()
		{
			return Arrays.asList(this.extensions).iterator();
		}

		public String getMimeType()
		{
			return this.mimeType;
		}

		public String[] getExtensions()
		{
			return this.extensions;
		}

		public String getPrimaryExtension()
		{
			return this.extensions.length > 0 ? this.extensions[0] : null;
		}

		/**
		 * Copies around the matching index, e.g. [a, b, c] without b becomes [a] then [a, c]; an
		 * extension that is not present leaves the entry unchanged.
		 */
		public void removeExtension(final String extension)
		{
			for (int i = 0; i < this.extensions.length; i++)
			{
				if (!this.extensions[i].equals(extension)) continue;
				final String[] newExtensions = new String[this.extensions.length - 1];
				System.arraycopy(this.extensions, 0, newExtensions, 0, i);
				if (i + 1 < this.extensions.length)
				{
					System.arraycopy(this.extensions, i + 1, newExtensions, i,
					        newExtensions.length - i);
				}
				this.extensions = newExtensions;
				final MimeTypeEntryImpl existing = MimeTypes.this.byExtension
				        .get(extension);
				// The map key is removed only when this entry still owns it, so losing an
				// extension to another type does not erase that type's mapping.
				if (existing != this) break;
				MimeTypes.this.byExtension.remove(extension);
				break;
			}
		}

		/**
		 * Swaps the match with index 0, so [a, b, c] with primary c becomes [c, b, a]; an
		 * extension the entry lacks raises IllegalArgumentException.
		 */
		public void setPrimaryExtension(final String extension)
		{
			for (int i = 0; i < this.extensions.length; i++)
			{
				if (this.extensions[i].equals(extension))
				{
					if (i != 0)
					{
						final String tmp = this.extensions[0];
						this.extensions[0] = this.extensions[i];
						this.extensions[i] = tmp;
					}
					return;
				}
			}
			throw new IllegalArgumentException("Extension(" + extension
			        + ") not found for mime type(" + getMimeType() + ")");
		}

		/**
		 * An extension already present is a no-op; otherwise it is appended, claimed in the map,
		 * and dropped from the previous owner.
		 */
		public void addExtension(final String extension)
		{
			for (final String ext : this.extensions)
			{
				if (ext.equals(extension)) return;
			}
			final String[] newExtensions = new String[this.extensions.length + 1];
			System.arraycopy(this.extensions, 0, newExtensions, 0, this.extensions.length);
			newExtensions[this.extensions.length] = extension;
			this.extensions = newExtensions;
			final MimeTypeEntryImpl old = MimeTypes.this.byExtension.put(extension, this);
			if (old == null) return;
			old.removeExtension(extension);
		}

		/**
		 * Drops every own extension from the map without an ownership check; load calls this on a
		 * replaced entry before the new one claims its extensions.
		 */
		protected void removeAll()
		{
			for (final String extension : this.extensions)
			{
				MimeTypes.this.byExtension.remove(extension);
			}
			this.extensions = new String[0];
		}

		@Override
		public String toString()
		{
			final StringBuilder sb = new StringBuilder();
			// Produces e.g. "MT(text/html:htm html)", or "MT(type)" when there are no extensions.
			sb.append("MT(").append(getMimeType());
			final String[] extensions = getExtensions();
			if (extensions.length > 0)
			{
				sb.append(':');
				for (int i = 0; i < extensions.length; i++)
				{
					if (i != 0) sb.append(' ');
					sb.append(extensions[i]);
				}
			}
			sb.append(')');
			return sb.toString();
		}
	}
}
