/*
 * Example host for the quote events, standing in for the org.ofbiz ERP web framework that calls
 * them: a Jetty server over an in-memory entity store loaded from a data file.
 */
package org.ofbiz.quotehost;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.ofbiz.base.util.UtilMisc;
import org.ofbiz.entity.GenericDelegator;
import org.ofbiz.entity.GenericValue;
import org.ofbiz.order.quote.QuoteComparison;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * QuoteHost PORT DATAFILE. The data file's elements are entities, <ENTITY field="value" .../>.
 * /EVENT calls that QuoteComparison event, with the store as the request attribute "delegator"; a
 * USERNAME parameter first logs that UserLogin in to the session. The answer is the event's result,
 * its error or event message, and the store's values, one a line.
 */
public class QuoteHost extends HttpServlet {
	private final GenericDelegator delegator;

	public QuoteHost(GenericDelegator delegator) {
		this.delegator = delegator;
	}

	public static void main(String[] args) throws Exception {
		start(Integer.parseInt(args[0]), new File(args[1]), new GenericDelegator()).join();
	}

	public static Server start(int port, File data, GenericDelegator delegator) throws Exception {
		Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(data).getDocumentElement();
		for (Node node = root.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node.getNodeType() != Node.ELEMENT_NODE)
				continue;
			Map<String, Object> fields = new HashMap<String, Object>();
			NamedNodeMap attributes = node.getAttributes();
			for (int i = 0; i < attributes.getLength(); i++)
				fields.put(attributes.item(i).getNodeName(), attributes.item(i).getNodeValue());
			delegator.create(delegator.makeValue(node.getNodeName(), fields));
		}
		Server server = new Server(port);
		ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
		context.addServlet(new ServletHolder(new QuoteHost(delegator)), "/*");
		server.setHandler(context);
		server.start();
		return server;
	}

	@Override
	protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
		Method event;
		try {
			event = QuoteComparison.class.getMethod(request.getPathInfo().substring(1), HttpServletRequest.class,
					HttpServletResponse.class);
		} catch (NoSuchMethodException e) {
			response.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}
		String result;
		try {
			String username = request.getParameter("USERNAME");
			if (username != null) {
				GenericValue userLogin = delegator.findByPrimaryKey("UserLogin", UtilMisc.toMap("userLoginId", username));
				request.getSession().setAttribute("userLogin", userLogin);
			}
			request.setAttribute("delegator", delegator);
			result = (String) event.invoke(null, request, response);
		} catch (Exception e) {
			throw new IOException(e);
		}
		response.setContentType("text/plain; charset=UTF-8");
		PrintWriter out = response.getWriter();
		out.println(result);
		Object message = request.getAttribute("_ERROR_MESSAGE_");
		out.println(message != null ? message : request.getAttribute("_EVENT_MESSAGE_"));
		out.print(delegator);
	}
}
