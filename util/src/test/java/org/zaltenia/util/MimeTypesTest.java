/*
 * Tests MimeTypes loading a types text, editing its entries, writing and reloading them, and main
 * loading a file.
 */
package org.zaltenia.util;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.StringReader;
import java.util.Arrays;

import org.junit.Test;

public class MimeTypesTest
{
	/**
	 * A # starts a comment anywhere on a line, and htm is claimed by two types while text/plain is
	 * listed twice; the first test checks both cases.
	 */
	private static final String TYPES = "# comment\n" + "text/html html htm # trailing\n"
	        + "text/plain txt\n" + "text/x-web htm shtml\n" + "text/plain text\n";

	@Test
	public void loadsLinesAndMovesClaimedExtensions()
			throws Exception
	{
		final MimeTypes types = new MimeTypes();
		types.load(new StringReader(TYPES));
		// The later text/x-web line takes htm from text/html, and the second text/plain line
		// leaves txt unmapped with text as its primary extension.
		assertEquals("text/x-web", types.getMimeType("htm"));
		assertArrayEquals(new String[] { "html" }, types.getExtensions("text/html"));
		assertNull(types.getMimeType("txt"));
		assertEquals("text", types.getPrimaryExtension("text/plain"));
		assertNull(types.getMimeType("comment"));
	}

	@Test
	public void editsAndWritesWhatLoadsBack()
			throws Exception
	{
		final MimeTypes types = new MimeTypes();
		types.load(new StringReader(TYPES));
		// Adding shtml to text/html takes it away from text/x-web, which keeps only htm.
		types.addExtension("text/html", "shtml");
		assertEquals("text/html", types.getMimeType("shtml"));
		assertArrayEquals(new String[] { "htm" }, types.getExtensions("text/x-web"));
		types.addMimeType("application/x-empty");
		// Adding a type that already exists returns its entry, whose changes then show through
		// types.
		final MimeTypes.MimeTypeEntry entry = types.addMimeType("text/html");
		entry.setPrimaryExtension("shtml");
		assertEquals("shtml", types.getPrimaryExtension("text/html"));
		entry.removeExtension("html");
		assertNull(types.getMimeType("html"));
		try
		{
			// txt is not an extension of text/html, so it can't be made primary.
			entry.setPrimaryExtension("txt");
			fail();
		}
		catch (final IllegalArgumentException e)
		{
		}

		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		types.write(out, false);
		final MimeTypes reloaded = new MimeTypes();
		reloaded.load(new ByteArrayInputStream(out.toByteArray()));
		// Writing and then loading again must reproduce the same text form.
		assertEquals(types.toString(), reloaded.toString());
		assertNull(reloaded.getPrimaryExtension("application/x-empty"));
		assertTrue(Arrays.asList(reloaded.getExtensions("text/html")).contains("shtml"));
	}

	@Test
	public void mainLoadsAFile()
			throws Exception
	{
		final File file = File.createTempFile("mime", ".types");
		file.deleteOnExit();
		final FileOutputStream out = new FileOutputStream(file);
		out.write(TYPES.getBytes("UTF-8"));
		out.close();
		// This only checks that main loads the file without throwing.
		MimeTypes.main(new String[] { file.getPath() });
	}
}
