package org.zaltenia;

import java.io.IOException;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;

/**
 * Answers the requests for the files of one type, named by the extension; one instance serves
 * each module.
 */
public abstract class TypeHandler {
    private ServletContext context;

    public abstract String getName();

    public abstract Object run(Zaltenia zaltenia) throws IOException, ServletException;

    public ServletContext getContext() {
        return context;
    }

    public void setContext(ServletContext context) {
        this.context = context;
    }
}
