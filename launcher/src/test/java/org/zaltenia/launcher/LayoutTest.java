/*
 * Checks Main's class-path helpers on temporary folders. addAllJars collects .jar and .zip files
 * through subfolders and skips a missing folder. getFile resolves a slash-separated path under a
 * root to its canonical file. addFile accepts folders and existing archives only.
 */
package org.zaltenia.launcher;

import static org.junit.Assert.*;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LayoutTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void addAllJarsSearchesSubfoldersForJarsAndZips() throws Exception {
		File dir = tmp.newFolder("lib");
		new File(dir, "sub").mkdir();
		File jar = new File(dir, "a.jar");
		File zip = new File(dir, "sub/b.zip");
		jar.createNewFile();
		zip.createNewFile();
		new File(dir, "c.txt").createNewFile();
		List<URL> paths = new ArrayList<URL>();
		Main.addAllJars(paths, dir);
		assertEquals(2, paths.size());
		assertTrue(paths.contains(jar.toURI().toURL()));
		assertTrue(paths.contains(zip.toURI().toURL()));
		Main.addAllJars(paths, new File(dir, "missing"));
		// A missing folder adds nothing and throws nothing.
		assertEquals(2, paths.size());
	}

	@Test
	public void getFileSplitsAndCanonicalises() throws Exception {
		File root = tmp.getRoot();
		// The ".." is resolved away, so "lib/native/.." names lib itself.
		assertEquals(new File(root, "lib").getCanonicalFile(), Main.getFile(root, "lib/native/.."));
		assertEquals(new File(new File(root, "a"), "b").getCanonicalFile(), Main.getFile(root, "a/b"));
	}

	@Test
	public void addFileTakesFoldersAndArchivesOnly() throws Exception {
		File dir = tmp.newFolder("classes");
		File jar = tmp.newFile("x.jar");
		File text = tmp.newFile("x.txt");
		List<URL> paths = new ArrayList<URL>();
		Main.addFile(paths, dir);
		Main.addFile(paths, jar);
		Main.addFile(paths, text);
		// A .jar name that does not exist is skipped like the text file.
		Main.addFile(paths, new File(dir, "missing.jar"));
		assertEquals(2, paths.size());
		// The folder's URL ends in a slash, which URLClassLoader needs to treat it as a folder
		// rather than as a jar.
		assertTrue(paths.get(0).getPath().endsWith("/classes/"));
	}
}
