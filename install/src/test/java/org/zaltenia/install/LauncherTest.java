package org.zaltenia.install;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.jar.JarOutputStream;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;

import net.sourceforge.cobertura.coveragedata.ClassData;
import net.sourceforge.cobertura.coveragedata.CoverageDataFileHandler;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.zaltenia.io.Charsets;
import org.zaltenia.io.IOUtil;
import org.zaltenia.launcher.Instrumenter;
import org.zaltenia.launcher.Main;

/**
 * Starts the zaltenia command from the install root that the build lays out, as the README says.
 */
public class LauncherTest {
	/**
	 * Resolved against the working directory; the build must have laid out target/zaltenia before
	 * these tests run.
	 */
	static final File ROOT = new File("target/zaltenia").getAbsoluteFile();

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private int status;

	/**
	 * Shared with RunTest; merging stderr into stdout lets one read collect every message the
	 * child prints.
	 */
	static ProcessBuilder command(String... args) {
		List<String> command = new ArrayList<String>(Arrays.asList(new File(System.getProperty("java.home"), "bin/java")
				.getPath(), "-cp", ROOT + "/lib/*", Main.class.getName()));
		command.addAll(Arrays.asList(args));
		return new ProcessBuilder(command).redirectErrorStream(true);
	}

	private String start(String... args) throws Exception {
		Process process = command(args).start();
		// The output is read to its end before waitFor, so the child never blocks on a full pipe.
		String out = IOUtil.readString(process.getInputStream(), Charsets.UTF8);
		status = process.waitFor();
		return out;
	}

	public static class Passes {
		@Test
		public void passes() {
		}
	}

	public static class Fails {
		@Test
		public void fails() {
			fail("meant to fail");
		}
	}

	/**
	 * Listed in the jar as a java.lang.Runnable service, so Bootstrap runs it at start-up. It
	 * prints each UnsatisfiedLinkError message, where the test looks for the jnotify file paths.
	 */
	public static class Hook implements Runnable {
		public void run() {
			System.out.println("hook ran");
			for (String name : new String[] { "a", "b" })
				try {
					System.loadLibrary(name);
				} catch (UnsatisfiedLinkError e) {
					System.out.println(e.getMessage());
				}
		}
	}

	/**
	 * Chosen with --instrumenter-class. It prints the flag that open receives and returns each
	 * class unchanged, so the test can see one instance opened to instrument and one opened at
	 * runtime.
	 */
	public static class Other implements Instrumenter {
		public void open(File file, boolean instrumenting) {
			System.out.println("other instrumenter open(" + instrumenting + ")");
		}

		public byte[] instrumentClass(byte[] bytes) {
			return bytes;
		}

		public void close() {
		}
	}

	/**
	 * A tree as Layout.SVN reads it: the root's lib folders, lib/jnotify for native libraries and
	 * build/lib/zaltenia.jar with this test's classes and a start-up hook.
	 */
	private File svnTree() throws Exception {
		File root = tmp.newFolder("svn");
		File lib = new File(root, "lib");
		new File(lib, "jnotify").mkdirs();
		new File(lib, "jnotify/liba.so").createNewFile();
		new File(lib, "jnotify/b.dll").createNewFile();
		// The links point lib/support and lib/zaltenia at the built install root, so the svn tree
		// gets those jars without copying them.
		Files.createSymbolicLink(new File(lib, "support").toPath(), new File(ROOT, "lib/support").toPath());
		Files.createSymbolicLink(new File(lib, "zaltenia").toPath(), new File(ROOT, "lib/zaltenia").toPath());
		new File(root, "build/lib").mkdirs();
		JarOutputStream jar = new JarOutputStream(new FileOutputStream(new File(root, "build/lib/zaltenia.jar")));
		// Each class's bytes come from this test's own class loader and are stored under their
		// resource path, so the child loads the same classes from build/lib/zaltenia.jar.
		for (Class<?> c : new Class<?>[] { LauncherTest.class, Passes.class, Fails.class, Hook.class, Other.class }) {
			String name = c.getName().replace('.', '/') + ".class";
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			Main.copy(getClass().getClassLoader().getResourceAsStream(name), bytes);
			put(jar, name, bytes.toByteArray());
		}
		// One class name per line, the format ServiceLoader reads; the trailing newline ends that
		// line.
		put(jar, "META-INF/services/java.lang.Runnable", (Hook.class.getName() + "\n").getBytes("UTF-8"));
		jar.close();
		return root;
	}

	/**
	 * Stored with its size, which the launcher's copy of an instrumented jar reads from the entry.
	 */
	private static void put(JarOutputStream jar, String name, byte[] bytes) throws Exception {
		ZipEntry entry = new ZipEntry(name);
		// A STORED entry needs its size and CRC set before putNextEntry, or JarOutputStream throws
		// a ZipException.
		entry.setMethod(ZipEntry.STORED);
		entry.setSize(bytes.length);
		CRC32 crc = new CRC32();
		crc.update(bytes);
		entry.setCrc(crc.getValue());
		jar.putNextEntry(entry);
		jar.write(bytes);
	}

	@Test
	public void helpPrintsMainsThenTheContainers() throws Exception {
		File data = new File(tmp.getRoot(), "none.dat");
		// --no-instrument together with --instrumenter-file: the assert below checks that the data
		// file is never written.
		String out = start("-L", "unix", "-R", ROOT.getPath(), "--no-instrument", "--instrumenter-file", data.getPath(), "--help",
				"test");
		// Main's help comes before the container's line for test.
		assertTrue(out, out.contains("Main help\ntest CLASS...: runs the JUnit 4 test classes\n"));
		assertEquals(0, status);
		assertFalse(data.exists());
	}

	@Test
	public void svnTreeRunsHooksFindsNativeLibrariesAndTests() throws Exception {
		File root = svnTree();
		// Arguments after "--" go to the container, here the name of the passing test class.
		String out = start("-L", "svn", "-R", root.getPath(), "--no-instrument", "test", "--", Passes.class.getName());
		assertTrue(out, out.contains("hook ran"));
		assertTrue(out, out.contains(new File(root, "lib/jnotify/liba.so").getPath()));
		assertTrue(out, out.contains(new File(root, "lib/jnotify/b.dll").getPath()));
		assertTrue(out, out.contains("OK (1 test)"));
		assertEquals(0, status);

		// The container is named by its class instead of "test". Instrumentation is on, so Other
		// is opened once with each flag value. The failing test makes TestContainer exit with
		// status 1.
		out = start("-L", "svn", "-R", root.getPath(), "--instrumenter-class", Other.class.getName(),
				"org.zaltenia.containers.TestContainer", "--", Fails.class.getName());
		assertTrue(out, out.contains("other instrumenter open(true)"));
		assertTrue(out, out.contains("other instrumenter open(false)"));
		assertTrue(out, out.contains("meant to fail"));
		assertTrue(out, out.contains("Tests run: 1,  Failures: 1"));
		assertEquals(1, status);
	}

	@Test
	public void unknownOptionIsReportedAndUnknownContainerEndsTheStart() throws Exception {
		// Getopt reports --bogus but the start goes on, until the container class fails to load
		// and the child ends with a nonzero status.
		String out = start("-R", ROOT.getPath(), "--no-instrument", "--bogus", "org.nope.Container");
		assertTrue(out, out.contains("unrecognized option '--bogus'"));
		assertTrue(out, out.contains("java.lang.ClassNotFoundException: org.nope.Container"));
		assertTrue(status != 0);
	}

	@Test
	public void instrumentedStartSavesTheLineHits() throws Exception {
		File data = new File(tmp.getRoot(), "hits.dat");
		// With instrumentation on, the output names each class passed to instrumentClass. The hits
		// saved when the child ends must show some of TestContainer's lines covered.
		String out = start("-R", ROOT.getPath(), "--instrumenter-file", data.getPath(), "test");
		assertTrue(out, out.contains("instrumentClass(org/zaltenia/containers/TestContainer.class)"));
		assertTrue(out, out.contains("OK (0 tests)"));
		ClassData hits = CoverageDataFileHandler.loadCoverageData(data).getClassData("org.zaltenia.containers.TestContainer");
		assertTrue(hits.getNumberOfCoveredLines() > 0);
	}
}
