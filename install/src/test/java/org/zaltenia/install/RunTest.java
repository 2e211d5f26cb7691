/*
 * Lays out a module of .servlet and .servletMapping files plus a WEB-INF holding EchoServlet, then
 * starts the run container in a child JVM on a free port. Over HTTP it checks: servlet output with
 * init parameters and path info, a reload after a file changes, a web.xml mapping, compile and
 * load errors as 500, and 404 for anything not served. The child's coverage data must show
 * Dispatcher's lines hit.
 */
package org.zaltenia.install;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;

import net.sourceforge.cobertura.coveragedata.CoverageDataFileHandler;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.zaltenia.io.Charsets;
import org.zaltenia.io.IOUtil;
import org.zaltenia.launcher.Main;

/**
 * Starts the run container from the install root and asks it for a module's files over HTTP.
 */
public class RunTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private int port;
	private int status;

	/**
	 * The module's .servlet files hold this body with WORD replaced. It prints the word, the
	 * greeting init parameter and the include path info.
	 */
	static final String BODY = "public void doGet(javax.servlet.http.HttpServletRequest q, javax.servlet.http.HttpServletResponse r)"
			+ " throws java.io.IOException { r.getWriter().println(\"WORD \" + getInitParameter(\"greeting\") + \" \""
			+ " + q.getAttribute(\"javax.servlet.include.path_info\")); }";

	static void write(File dir, String name, String content) throws IOException {
		File file = new File(dir, name);
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		out.write(content.getBytes("UTF-8"));
		out.close();
	}

	private String get(String path) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
		status = connection.getResponseCode();
		// Error answers are read from the error stream, since getInputStream throws for 4xx and
		// 5xx codes.
		InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
		return IOUtil.readString(in, Charsets.UTF8);
	}

	@Test
	public void runServesServletsAndMappings() throws Exception {
		File module = tmp.newFolder("modules", "m");
		write(module, "hello.servlet", BODY.replace("WORD", "hello"));
		write(module, "hello.servlet.properties", "servlet-init-greeting=hi\n");
		write(module, "a-b/1.servlet", BODY.replace("WORD", "one"));
		write(module, "bad.servlet", "public void doGet(");
		write(module, "named.servletMapping", "");
		write(module, "named.servletMapping.properties", "servlet-name=echo\n");
		write(module, "nope.servletMapping", "");
		write(module, "nope.servletMapping.properties", "servlet-name=nope\n");
		write(module, "readme.txt", "");
		write(module, "WEB-INF/web.xml", "<web-app><servlet><servlet-name>echo</servlet-name><servlet-class>"
				+ EchoServlet.class.getName() + "</servlet-class></servlet></web-app>");
		String echo = EchoServlet.class.getName().replace('.', '/') + ".class";
		File classFile = new File(module, "WEB-INF/classes/" + echo);
		classFile.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(classFile);
		Main.copy(getClass().getClassLoader().getResourceAsStream(echo), out);
		out.close();

		// Binding port 0 picks a free port; the socket is closed so the child server can bind it.
		ServerSocket socket = new ServerSocket(0);
		port = socket.getLocalPort();
		socket.close();
		File data = new File(tmp.getRoot(), "hits.dat");
		File log = new File(tmp.getRoot(), "run.log");
		Process process = LauncherTest.command("-R", LauncherTest.ROOT.getPath(), "--module-root", module.getParent(),
				"--instrumenter-file", data.getPath(), "run", "--", "--port", String.valueOf(port)).redirectOutput(log).start();
		try {
			String answer = null;
			// Polls up to 600 times, 100 ms apart, about a minute, while connections are refused
			// during start-up.
			for (int i = 0; answer == null && i < 600; i++)
				try {
					answer = get("/m/hello.servlet/extra");
				} catch (IOException e) {
					Thread.sleep(100);
				}
			// The properties line servlet-init-greeting=hi becomes the greeting, and "/extra"
			// after the file name becomes the path info.
			assertEquals("hello hi /extra\n", answer);
			// No properties file and no path info give null for both.
			assertEquals("one null null\n", get("/m/a-b/1.servlet"));

			write(module, "hello.servlet", BODY.replace("WORD", "changed"));
			// The modification time is set two seconds ahead, so the rewritten file's time surely
			// differs from the one seen at the first request.
			new File(module, "hello.servlet").setLastModified(System.currentTimeMillis() + 2000);
			Thread.sleep(1100);
			assertEquals("changed hi /x\n", get("/m/hello.servlet/x"));

			// servlet-name=echo sends the request to the servlet named echo in web.xml, which
			// prints the included servlet path.
			assertEquals("echo /named.servletMapping\n", get("/m/named.servletMapping"));

			String error = get("/m/bad.servlet");
			assertEquals(500, status);
			// The broken body gives a 500 page naming the file and line, with its apostrophes
			// HTML-escaped.
			assertTrue(error, error.contains("File &apos;/bad.servlet&apos;, Line 1"));
			error = get("/m/nope.servletMapping");
			assertEquals(500, status);
			assertTrue(error, error.contains("Couldn&apos;t load servlet(nope)"));

			// Each must be 404: a missing file, a folder, a file whose extension names no handler
			// class, and a module that does not exist.
			for (String missing : new String[] { "/m/missing.servlet", "/m/a-b", "/m/readme.txt", "/other/hello.servlet" }) {
				get(missing);
				assertEquals(missing, 404, status);
			}
		} finally {
			// The child is ended in finally, so a failed assert does not leave the server running;
			// the hit data is read only after the process has ended.
			process.destroy();
			process.waitFor();
		}
		assertTrue(CoverageDataFileHandler.loadCoverageData(data).getClassData("org.zaltenia.containers.Dispatcher")
				.getNumberOfCoveredLines() > 0);
	}
}
