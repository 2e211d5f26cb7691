package org.zaltenia.install;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The servlet that RunTest's module declares in its web.xml, from its WEB-INF/classes.
 */
public class EchoServlet extends HttpServlet {
	@Override
	protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
		response.getWriter().println("echo " + request.getAttribute("javax.servlet.include.servlet_path"));
	}
}
