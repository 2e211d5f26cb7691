/*
 * Runs JUnit 4 classes for the test command, which takes no options. Each leftover argument is
 * loaded as a class name during configure. run hands all the classes to one JUnitCore with a text
 * listener on standard output, and exits the JVM with status 1 when any test fails.
 */
package org.zaltenia.containers;

import gnu.getopt.Getopt;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.internal.TextListener;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.zaltenia.launcher.AbstractGnuoptContainer;

/**
 * test CLASS...: runs JUnit 4 classes, loaded through the context class loader; a failure ends the
 * command with status 1.
 */
public class TestContainer extends AbstractGnuoptContainer {
	private final List<Class<?>> classes = new ArrayList<Class<?>>();

	@Override
	protected Getopt getGetopt(String[] args) {
		return new Getopt("test", args, "");
	}

	@Override
	protected int processOneArg(int c, Getopt g) {
		// No option is ever handled, since the option string given to Getopt is empty.
		return -1;
	}

	@Override
	protected boolean processRest(List<String> rest) throws Exception {
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		for (String name : rest)
			classes.add(loader.loadClass(name));
		return true;
	}

	public void init() {
	}

	public void run() {
		JUnitCore core = new JUnitCore();
		core.addListener(new TextListener(System.out));
		// With no classes the run succeeds with zero tests.
		Result result = core.run(classes.toArray(new Class<?>[classes.size()]));
		if (!result.wasSuccessful())
			System.exit(1);
	}

	@Override
	public void help(PrintStream out) {
		out.println("test CLASS...: runs the JUnit 4 test classes");
	}
}
