/*
 * Includes a servlet registered with the container by name, taking that name from the current
 * file's servlet-name attribute. run gets a named dispatcher from the servlet context and fails
 * with a ServletException if there is none. It then sets the include attributes and the Zaltenia
 * attribute, calls include, and restores the previous values in a finally block.
 */
package org.zaltenia.types;

import java.io.IOException;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import org.zaltenia.TypeHandler;
import org.zaltenia.Zaltenia;

public class servletMapping extends TypeHandler {

    public String getName() {
        return "Servlet Mapping";
    }

    /**
     * Returns the prior value so run can restore it after the include.
     */
    protected Object setAndGet(ServletRequest request, String name, Object newValue) {
        Object oldValue = request.getAttribute(name);
        request.setAttribute(name, newValue);
        return oldValue;
    }

    public Object run(Zaltenia zaltenia) throws IOException, ServletException {
        ServletRequest request = zaltenia.getRequest();
        ServletResponse response = zaltenia.getResponse();
        String servletName = (String) zaltenia.getFileAttribute("servlet-name");
        RequestDispatcher dispatcher = getContext().getNamedDispatcher(servletName);
        // A null dispatcher means the container knows no servlet by that name. This is reported
        // before any request attribute is touched, so nothing needs restoring.
        if (dispatcher == null)
            throw new ServletException("Couldn't load servlet("+servletName+") on resource "+zaltenia);
        Object servletPath = setAndGet(request, "javax.servlet.include.servlet_path", zaltenia.getCurrentFile().getName().getPath());
        Object queryString = setAndGet(request, "javax.servlet.include.query_string", null);
        // path_info is cleared here rather than taken from the Zaltenia.
        Object pathInfo = setAndGet(request, "javax.servlet.include.path_info", null);
        Object oldZaltenia = setAndGet(request, "org.zaltenia.Zaltenia", zaltenia);
        try {
            dispatcher.include(request, response);
        } finally {
            // Restoring in finally keeps the caller's attributes intact even when the included
            // servlet throws.
            request.setAttribute("javax.servlet.include.servlet_path", servletPath);
            request.setAttribute("javax.servlet.include.query_string", queryString);
            request.setAttribute("javax.servlet.include.path_info", pathInfo);
            request.setAttribute("org.zaltenia.Zaltenia", oldZaltenia);
        }
        // The included servlet writes to the response itself, so nothing is returned.
        return null;
    }

}
