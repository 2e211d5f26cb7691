package org.zaltenia.launcher;

import java.io.IOException;
import java.io.PrintStream;
import java.net.URL;
import java.util.List;

/**
 * What the zaltenia command runs: configured from its arguments, then initialised and run.
 */
public interface Container {
	/**
	 * @return whether to go on to init and run
	 */
	boolean configure(Main main, String[] args) throws Exception;

	void init() throws Exception;

	void run() throws Exception;

	void showHelp(PrintStream out) throws IOException;

	void modifyClassPath(Main main, List<URL> paths) throws IOException;
}
