package org.zaltenia.launcher;

import gnu.getopt.Getopt;

import java.io.IOException;
import java.io.PrintStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A container whose options are read by Getopt; the arguments that are left go to processRest.
 */
public abstract class AbstractGnuoptContainer implements Container {
	public boolean configure(Main main, String[] args) throws Exception {
		Getopt g = getGetopt(args);
		int c;
		// The answer of processOneArg is not a stop: -1 only says the option wasn't handled there.
		while ((c = g.getopt()) != -1)
			processOneArg(c, g);
		List<String> rest = new ArrayList<String>(Arrays.asList(args).subList(g.getOptind(), args.length));
		return processRest(rest);
	}

	protected abstract Getopt getGetopt(String[] args);

	protected abstract int processOneArg(int c, Getopt g) throws Exception;

	protected abstract boolean processRest(List<String> rest) throws Exception;

	public abstract void help(PrintStream out) throws IOException;

	public void showHelp(PrintStream out) throws IOException {
		help(out);
	}

	public void modifyClassPath(Main main, List<URL> paths) throws IOException {
	}
}
