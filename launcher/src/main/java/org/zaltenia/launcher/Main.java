/*
 * Launches the program from an install root by parsing command-line options, building a classpath
 * and native-library search path from one of two directory layouts, and loading a named container
 * class that is then configured, initialised and run. When instrumentation is on, each jar or zip
 * on the classpath whose name starts with "zaltenia" is rewritten into a temporary copy with every
 * class passed through an Instrumenter, and the copies replace the originals before the final
 * class loader is built. The per-thread InstrumenterHolder keeps the instrumentation settings and
 * the final loader so other code can create instrumenters through getInstrumenter.
 */
package org.zaltenia.launcher;

import gnu.getopt.Getopt;
import gnu.getopt.LongOpt;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class Main extends AbstractGnuoptContainer {
	/**
	 * Directory schemes for an install root: SVN reads a source-tree build with per-module lib and
	 * build/lib folders, while UNIX reads a packaged install under lib/support, lib/zaltenia and
	 * lib/native.
	 */
	public enum Layout {
		SVN {
			@Override
			protected File instrumenterFile(File root) {
				return new File(new File(root, "build"), "zaltenia-instrumentation.dat");
			}

			@Override
			protected void addLibraryPath(List<File> paths, File root) throws IOException {
				paths.add(getFile(root, "lib/jnotify"));
			}

			protected void add2LevelJarDirs(List<URL> paths, File root, String subPath) throws IOException {
				File[] subDirs = root.listFiles();
				if (subDirs != null)
					for (File subDir : subDirs)
						addAllJars(paths, getFile(subDir, subPath), true);
			}

			@Override
			protected void addInstrumentingClasspath(List<URL> paths, File root) throws IOException {
				addAllJars(paths, getFile(root, "lib"), true);
				add2LevelJarDirs(paths, getFile(root, "base"), "lib");
				add2LevelJarDirs(paths, getFile(root, "extension"), "lib");
				addFile(paths, getFile(root, "build/lib/zaltenia-instrumentation.jar"));
			}

			@Override
			protected void addClasspath(List<URL> paths, File root) throws IOException {
				// The instrumentation jars are added first, so they come before the main jars on
				// the resulting classpath.
				addInstrumentingClasspath(paths, root);
				addFile(paths, getFile(root, "build/lib/zaltenia.jar"));
				add2LevelJarDirs(paths, getFile(root, "base"), "build/lib");
				add2LevelJarDirs(paths, getFile(root, "extension"), "build/lib");
			}

			@Override
			protected File moduleRoot(File root) throws IOException {
				return new File(root, "modules");
			}
		},
		UNIX {
			@Override
			protected File instrumenterFile(File root) {
				return new File(root, "zaltenia-instrumentation.dat");
			}

			@Override
			protected void addLibraryPath(List<File> paths, File root) throws IOException {
				paths.add(getFile(root, "lib/native"));
			}

			@Override
			protected void addInstrumentingClasspath(List<URL> paths, File root) throws IOException {
				addAllJars(paths, getFile(root, "lib/support"));
				addFile(paths, getFile(root, "lib/zaltenia/zaltenia-instrumentation.jar"));
			}

			@Override
			protected void addClasspath(List<URL> paths, File root) throws IOException {
				addInstrumentingClasspath(paths, root);
				addAllJars(paths, getFile(root, "lib/zaltenia"));
			}

			@Override
			protected File moduleRoot(File root) throws IOException {
				return new File(root, "modules");
			}
		};

		protected abstract File instrumenterFile(File root);

		protected abstract void addLibraryPath(List<File> paths, File root) throws IOException;

		protected abstract void addInstrumentingClasspath(List<URL> paths, File root) throws IOException;

		protected abstract void addClasspath(List<URL> paths, File root) throws IOException;

		protected abstract File moduleRoot(File root) throws IOException;
	}

	public final static void addAllJars(Collection<URL> paths, File dir) throws IOException {
		addAllJars(paths, dir, false);
	}

	/**
	 * Returns without adding anything when dir is not a directory; otherwise adds every .jar and
	 * .zip file it finds, descending into subdirectories.
	 */
	public final static void addAllJars(Collection<URL> paths, File dir, boolean recurse) throws IOException {
		if (!dir.isDirectory())
			return;

		for (File child : dir.listFiles())
			if (child.isDirectory())
				addAllJars(paths, child, true);
			else if (child.isFile()) {
				String name = child.getName();
				if (name.endsWith(".jar") || name.endsWith(".zip"))
					paths.add(child.toURL());
			}
	}

	/**
	 * Splits on "/" and rebuilds the path with File, so "lib/native" under root yields
	 * root/lib/native with the platform separator; canonicalising resolves "." and ".." and can
	 * throw IOException.
	 */
	public final static File getFile(File dir, String path) throws IOException {
		String parts[] = path.split("/");
		for (String part : parts)
			dir = new File(dir, part);
		return dir.getCanonicalFile();
	}

	/**
	 * Missing files are skipped silently; directories are added whatever their name, plain files
	 * only when they end in .jar or .zip.
	 */
	public final static void addFile(Collection<URL> paths, File file) throws IOException {
		if (!file.exists())
			return;

		if (file.isDirectory())
			paths.add(file.toURL());
		else {
			String name = file.getName();
			if (name.endsWith(".jar") || name.endsWith(".zip"))
				paths.add(file.toURL());
		}
	}

	/**
	 * Copies in 4096-byte chunks until end of stream and closes neither stream; callers own both.
	 */
	public final static void copy(InputStream in, OutputStream out) throws IOException {
		byte buf[] = new byte[4096];
		int r;
		while ((r = in.read(buf)) != -1)
			out.write(buf, 0, r);
	}

	public static final Instrumenter getInstrumenter() {
		return InstrumenterHolder.getInstrumenter();
	}

	public static final class InstrumenterHolder {
		/**
		 * Inheritable, so threads started by the thread that built the holder see the same
		 * settings and loader.
		 */
		private static final ThreadLocal<InstrumenterHolder> tl = new InheritableThreadLocal<InstrumenterHolder>();

		/**
		 * Registers itself for the constructing thread; Main creates one in its field initialiser,
		 * so that thread has a holder from the start.
		 */
		protected InstrumenterHolder() {
			tl.set(this);
		}

		private boolean instrument = true;
		private String instrumenterClass = "org.zaltenia.instrumentation.CoberturaInstrumenter";

		private ClassLoader loader;

		/**
		 * Returns null when the current thread has no holder or instrumentation is off; otherwise
		 * creates a new instance on each call from loader, which is null until processRest sets
		 * it. Checked failures are wrapped in InternalError with the cause kept, while runtime
		 * exceptions pass through unchanged.
		 */
		public static Instrumenter getInstrumenter() {
			InstrumenterHolder holder = tl.get();
			if (holder == null)
				return null;
			if (!holder.instrument)
				return null;

			try {
				return (Instrumenter) holder.loader.loadClass(holder.instrumenterClass).newInstance();
			} catch (RuntimeException e) {
				throw e;
			} catch (Exception e) {
				throw (InternalError) new InternalError(e.getMessage()).initCause(e);
			}
		}
	}

	protected final ClassLoader createClassLoader() throws Exception {
		final List<URL> paths = new ArrayList<URL>();

		// Loads the container from an interim loader first so it can adjust the classpath before
		// any jar is rewritten.
		layout.addClasspath(paths, root);

		System.err.println("paths=" + paths);

		String containerName = getContainerName();
		if (shortNames.containsKey(containerName))
			containerName = shortNames.get(containerName);

		container = (Container) new URLClassLoader(paths.toArray(new URL[paths.size()]), Main.class.getClassLoader())
				.loadClass(containerName).newInstance();
		container.modifyClassPath(this, paths);

		if (holder.instrument) {
			final List<URL> tmpPaths = new ArrayList<URL>();
			layout.addInstrumentingClasspath(tmpPaths, root);
			ClassLoader tmpLoader = new URLClassLoader(paths.toArray(new URL[paths.size()]), Main.class
					.getClassLoader());

			Instrumenter instrumenter = (Instrumenter) tmpLoader.loadClass(holder.instrumenterClass).newInstance();

			// Deleting first means the instrumenter starts from an empty data file rather than one
			// left by an earlier run.
			getInstrumenterFile().delete();

			instrumenter.open(getInstrumenterFile(), true);

			// replace each zaltenia jar/zip with an instrumented temporary copy
			for (int i = 0; i < paths.size(); ++i) {
				URL url = paths.get(i);

				String path = url.getPath();

				// Only jar or zip files whose own name starts with "zaltenia" match; e.g.
				// ".../lib/zaltenia-core.jar" gives the temp-file prefix "zaltenia-core-" and
				// suffix ".jar".
				if (path.matches(".*/zaltenia[^/]*\\.(jar|zip)")) {
					// The regex guarantees a four-character ".jar" or ".zip" ending, so cutting
					// four characters removes exactly the extension.
					String prefix = path.substring(0, path.length() - 4);

					int slash = prefix.lastIndexOf("/");
					if (slash != -1)
						prefix = prefix.substring(slash + 1);

					prefix += '-';

					File zipTmp = File.createTempFile(prefix, path.substring(path.length() - 4));
					// Rewritten copies exist only for this JVM run.
					zipTmp.deleteOnExit();

					ZipInputStream zin = new ZipInputStream(url.openConnection().getInputStream());
					ZipOutputStream zout = new ZipOutputStream(new FileOutputStream(zipTmp));
					ZipEntry entry;

					while ((entry = zin.getNextEntry()) != null) {
						InputStream in;
						long size;

						if (entry.getName().endsWith(".class")) {
							System.err.println("instrumentClass(" + entry.getName() + ")");
							ByteArrayOutputStream baos = new ByteArrayOutputStream();
							// A class entry is read fully into memory because the instrumented
							// bytes can differ in length from the original.
							copy(zin, baos);

							byte bytes[] = instrumenter.instrumentClass(baos.toByteArray());
							size = bytes.length;
							in = new ByteArrayInputStream(bytes);
						} else {
							in = zin;
							size = entry.getSize();
						}

						ZipEntry newEntry = new ZipEntry(entry);
						newEntry.setSize(size);
						// The source compressed size no longer fits once data is recompressed, so
						// it is cleared and the output stream computes its own.
						newEntry.setCompressedSize(-1);

						zout.putNextEntry(newEntry);

						copy(in, zout);

						// Only the in-memory stream for a class entry is closed; closing zin here
						// would end reading of every later entry in the archive.
						if (entry.getName().endsWith(".class"))
							in.close();
					}

					zout.close();
					zin.close();

					// The temporary copy takes the original's slot, so classpath order is kept.
					paths.set(i, zipTmp.toURL());
				}
			}

			instrumenter.close();
		}

		final List<File> libPaths = new ArrayList<File>();
		layout.addLibraryPath(libPaths, root);

		// Called a second time so the container sees the list after instrumented copies have
		// replaced the originals.
		container.modifyClassPath(this, paths);

		ClassLoader loader = new URLClassLoader(paths.toArray(new URL[paths.size()]), Main.class.getClassLoader()) {
			@Override
			protected String findLibrary(String name) {
				// Each library directory is tried in order, first for lib<name>.so and then
				// <name>.dll; e.g. name "jnotify" looks for libjnotify.so, then jnotify.dll, and
				// the first existing file wins, with null returned if none exists.
				super.findLibrary(name);
				File check;
				for (File file : libPaths) {
					check = new File(file, "lib" + name + ".so");
					if (check.exists())
						return check.getPath();
					check = new File(file, name + ".dll");
					if (check.exists())
						return check.getPath();
				}

				return null;
			}
		};

		if (holder.instrument) {
			// A fresh instrumenter from the final loader opens the same data file with false,
			// unlike the true used while rewriting.
			Instrumenter instrumenter = (Instrumenter) loader.loadClass(holder.instrumenterClass).newInstance();

			instrumenter.open(getInstrumenterFile(), false);
		}

		Bootstrap.run(loader);

		return loader;
	}

	/**
	 * Creating the holder here binds it to the thread that constructs Main.
	 */
	private InstrumenterHolder holder = new InstrumenterHolder();
	private String containerName = "run";
	private File instrumenterFile = null;
	/**
	 * Defaults give a UNIX layout under this root running the "run" container, with
	 * instrumentation on.
	 */
	private File root = new File("/usr/share/zaltenia");
	private File moduleRoot;
	private Layout layout = Layout.UNIX;
	private boolean helpRequested;

	private Container container;

	public File getRoot() {
		return root;
	}

	public void setRoot(String path) {
		setRoot(new File(path));
	}

	public void setRoot(File root) {
		this.root = root;
	}

	/**
	 * An explicitly set module root wins; otherwise the layout decides, which for both layouts is
	 * root/modules.
	 */
	public File getModuleRoot() throws IOException {
		if (moduleRoot != null)
			return moduleRoot;
		return getLayout().moduleRoot(getRoot());
	}

	public void setModuleRoot(String moduleRoot) {
		setModuleRoot(new File(moduleRoot));
	}

	public void setModuleRoot(File moduleRoot) {
		this.moduleRoot = moduleRoot;
	}

	public Layout getLayout() {
		return layout;
	}

	public void setLayout(Layout layout) {
		this.layout = layout;
	}

	public String getContainerName() {
		return containerName;
	}

	public void setContainerName(String containerName) {
		this.containerName = containerName;
	}

	public boolean getInstrument() {
		return holder.instrument;
	}

	public void setInstrument(boolean instrument) {
		this.holder.instrument = instrument;
	}

	public String getInstrumenterClass() {
		return holder.instrumenterClass;
	}

	public void setInstrumenterClass(String instrumenterClass) {
		this.holder.instrumenterClass = instrumenterClass;
	}

	public File getInstrumenterFile() {
		// Without an explicit file, UNIX uses root/zaltenia-instrumentation.dat and SVN
		// root/build/zaltenia-instrumentation.dat.
		return instrumenterFile != null ? instrumenterFile : layout.instrumenterFile(root);
	}

	public void setInstrumenterFile(String path) {
		setInstrumenterFile(new File(path));
	}

	public void setInstrumenterFile(File instrumenterFile) {
		this.instrumenterFile = instrumenterFile;
	}

	public void showHelp(PrintStream out) throws IOException {
		out.println("Main help");
		// The container is only set once class loading has happened, so earlier calls print just
		// the launcher line.
		if (container != null)
			container.showHelp(out);
	}

	public void requestHelp() {
		helpRequested = true;
	}

	/**
	 * Short aliases for container classes; any other container name is used as a fully qualified
	 * class name.
	 */
	private final static HashMap<String, String> shortNames = new HashMap<String, String>();

	/**
	 * Array order matters: processOneArg tells the value-less long options apart by their index, 3
	 * to 7.
	 */
	private final static LongOpt[] longOpts = new LongOpt[] { new LongOpt("help", LongOpt.NO_ARGUMENT, null, 'h'),
			new LongOpt("root-layout", LongOpt.REQUIRED_ARGUMENT, null, 'L'),
			new LongOpt("root", LongOpt.REQUIRED_ARGUMENT, null, 'R'),
			new LongOpt("instrument", LongOpt.NO_ARGUMENT, null, 0), new LongOpt("no-instrument", LongOpt.NO_ARGUMENT, null, 0),
			new LongOpt("instrumenter-class", LongOpt.REQUIRED_ARGUMENT, null, 0),
			new LongOpt("instrumenter-file", LongOpt.REQUIRED_ARGUMENT, null, 0),
			new LongOpt("module-root", LongOpt.REQUIRED_ARGUMENT, null, 0), };

	static {
		// At JVM exit, prints memory and thread counts to stderr before and after running
		// finalization and garbage collection, where used memory is total minus free.
		Runtime.getRuntime().addShutdownHook(new Thread() {
			@Override
			public void run() {
				printInfo("Shutdown(before)");
				System.runFinalization();
				System.gc();
				printInfo("Shutdown(after)");
			}

			protected void printInfo(String label) {
				Runtime runtime = Runtime.getRuntime();
				long freeMem = runtime.freeMemory();
				long totalMem = runtime.totalMemory();
				long maxMem = runtime.maxMemory();
				long usedMem = totalMem - freeMem;

				System.err.format("Memory Info(%s): used(%d) free(%d) total(%d) max(%d) thread count(%d)\n", label, usedMem, freeMem,
						totalMem, maxMem, Thread.activeCount());
			}
		});

		shortNames.put("run", "org.zaltenia.containers.RunContainer");
		shortNames.put("test", "org.zaltenia.containers.TestContainer");
	}

	@Override
	protected Getopt getGetopt(String[] args) {
		// "hL:R:" accepts -h with no argument and -L and -R each with a required argument.
		return new Getopt("zaltenia", args, "hL:R:", longOpts);
	}

	@Override
	protected int processOneArg(int c, Getopt g) {
		switch (c) {
		case 'h':
			requestHelp();
			break;
		case 'L':
			String layout = g.getOptarg();
			// Values other than "svn" and "unix" leave the current layout unchanged.
			if ("svn".equals(layout))
				setLayout(Layout.SVN);
			else if ("unix".equals(layout))
				setLayout(Layout.UNIX);
			return 0;
		case 'R':
			setRoot(g.getOptarg());
			break;
		// Long options declared with value 0 all arrive here, so getLongind picks which one
		// matched: 3 instrument, 4 no-instrument, 5 instrumenter-class, 6 instrumenter-file, 7
		// module-root.
		case 0:
			switch (g.getLongind()) {
			case 3:
				setInstrument(true);
				return 0;
			case 4:
				setInstrument(false);
				return 0;
			case 5:
				setInstrumenterClass(g.getOptarg());
				return 0;
			case 6:
				setInstrumenterFile(g.getOptarg());
				return 0;
			case 7:
				setModuleRoot(g.getOptarg());
				return 0;
			default:
				break;
			}
			break;

		default:
			break;
		}

		return -1;
	}

	@Override
	protected boolean processRest(List<String> rest) throws Exception {
		// The first argument not starting with "-" names the container and is removed, so the
		// container receives only the remaining arguments.
		for (int i = 0; i < rest.size(); ++i) {
			String arg = rest.get(i);
			if (!arg.startsWith("-")) {
				setContainerName(arg);
				rest.remove(i);
				break;
			}
		}

		holder.loader = createClassLoader();

		// Setting the context loader lets code that loads through the thread context find classes
		// on the built classpath, including rewritten copies.
		Thread.currentThread().setContextClassLoader(holder.loader);

		String containerName = getContainerName();
		if (shortNames.containsKey(containerName))
			containerName = shortNames.get(containerName);

		container = (Container) holder.loader.loadClass(containerName).newInstance();
		// Help is shown after the container loads so its own help is included; returning false
		// makes main skip init and run.
		if (helpRequested) {
			showHelp(System.out);
			return false;
		}

		return container.configure(this, rest.toArray(new String[rest.size()]));
	}

	public void init() throws Exception {
		container.init();
	}

	public void run() throws Exception {
		container.run();
	}

	public void help(PrintStream out) throws IOException {
	}

	public static void main(String[] args) throws Exception {
		Main main = new Main();

		// init and run only happen when configuration reports success.
		if (main.configure(main, args)) {
			main.init();
			main.run();
		}
	}
}
