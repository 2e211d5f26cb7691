/*
 * Bundles one request for a module file for the type handlers: the path context that locates the
 * file, the servlet request and response, and the path after the file. getCurrentFile and
 * getFileAttribute defer to the path context, so each attribute read loads the properties file
 * beside the file again.
 */
package org.zaltenia;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.vfs.FileObject;

/**
 * One request for a file of a module, as the type handlers see it.
 */
public class Zaltenia {
    private final PathContext pathContext;
    private final HttpServletRequest request;
    private final HttpServletResponse response;
    private final String pathInfo;

    public Zaltenia(PathContext pathContext, HttpServletRequest request, HttpServletResponse response, String pathInfo) {
        this.pathContext = pathContext;
        this.request = request;
        this.response = response;
        this.pathInfo = pathInfo;
    }

    public PathContext getPathContext() {
        return pathContext;
    }

    public HttpServletRequest getRequest() {
        return request;
    }

    public HttpServletResponse getResponse() {
        return response;
    }

    public FileObject getCurrentFile() {
        return pathContext.getFile();
    }

    /**
     * What follows the file in the request path, or null.
     */
    public String getPathInfo() {
        return pathInfo;
    }

    public Object getFileAttribute(String name) throws IOException {
        return pathContext.getAttribute(name);
    }

    @Override
    public String toString() {
        // Shows only the servlet path, not anything from the request.
        return "Zaltenia(" + pathContext.getServletPath() + ")";
    }
}
