/*
 * Starts a Jetty server for the run command. configure keeps the Main and lets the Getopt loop set
 * the port. init builds one web application per folder of the module root, each with a Dispatcher
 * on "/". run starts the server and blocks. init must follow configure, since it reads both main
 * and port.
 */
package org.zaltenia.containers;

import gnu.getopt.Getopt;
import gnu.getopt.LongOpt;

import java.io.File;
import java.io.PrintStream;
import java.util.List;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.webapp.WebAppContext;
import org.zaltenia.launcher.AbstractGnuoptContainer;
import org.zaltenia.launcher.Main;

/**
 * run [-p PORT]: a web server that serves each folder of the module root as a web application at
 * /FOLDER, its files answered by the Dispatcher.
 */
public class RunContainer extends AbstractGnuoptContainer {
	private Main main;
	private int port = 8080;
	private Server server;

	@Override
	public boolean configure(Main main, String[] args) throws Exception {
		this.main = main;
		return super.configure(main, args);
	}

	@Override
	protected Getopt getGetopt(String[] args) {
		return new Getopt("run", args, "p:", new LongOpt[] { new LongOpt("port", LongOpt.REQUIRED_ARGUMENT, null, 'p') });
	}

	@Override
	protected int processOneArg(int c, Getopt g) {
		// -1 only marks the option as unhandled here; the superclass loop carries on regardless.
		if (c != 'p')
			return -1;
		// A value that is not a number throws NumberFormatException out of configure.
		port = Integer.parseInt(g.getOptarg());
		return 0;
	}

	@Override
	protected boolean processRest(List<String> rest) {
		// Leftover arguments are ignored, and the command always goes on to init and run.
		return true;
	}

	public void init() throws Exception {
		server = new Server(port);
		ContextHandlerCollection contexts = new ContextHandlerCollection();
		// listFiles gives null when the module root is not a readable folder; the server then
		// starts with no contexts.
		File[] modules = main.getModuleRoot().listFiles();
		if (modules != null)
			for (File module : modules)
				if (module.isDirectory()) {
					WebAppContext context = new WebAppContext(module.getPath(), "/" + module.getName());
					context.setDefaultsDescriptor(null);
					context.addServlet(new ServletHolder(new Dispatcher(module)), "/");
					contexts.addHandler(context);
				}
		server.setHandler(contexts);
	}

	public void run() throws Exception {
		server.start();
		// join blocks the calling thread until the server stops.
		server.join();
	}

	@Override
	public void help(PrintStream out) {
		out.println("run [-p|--port PORT]: serves the modules over HTTP, on port 8080 by default");
	}
}
