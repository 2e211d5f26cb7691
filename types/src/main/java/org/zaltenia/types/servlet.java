/*
 * Runs servlet source files as servlets: each file's text is compiled with Janino into a subclass
 * of HttpServlet, then instantiated, initialised and cached per servlet path. run gets the servlet
 * through getServlet, which asks the servlets cache. On a miss the cache builds a CompiledServlet,
 * whose generate calls compile and then init with itself as the ServletConfig, and whose
 * getTimestamp reports the file's modification time to TTLCachedObject. Around the call to
 * service, run swaps in the servlet-include request attributes and the Zaltenia attribute, then
 * restores the previous values afterwards.
 */
package org.zaltenia.types;

import java.io.IOException;
import java.io.StringReader;
import java.util.Enumeration;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.vfs.FileObject;
import org.codehaus.janino.ClassBodyEvaluator;
import org.zaltenia.PathContext;
import org.zaltenia.TypeHandler;
import org.zaltenia.Zaltenia;
import org.zaltenia.cache.ConcurrentFreezingCache;
import org.zaltenia.cache.Freezer;
import org.zaltenia.concurrent.GeneratedResult;
import org.zaltenia.concurrent.TTLCachedObject;
import org.zaltenia.concurrent.TTLObject;
import org.zaltenia.io.Charsets;
import org.zaltenia.io.IOUtil;

public class servlet extends TypeHandler {

    /**
     * Stores newValue under name and returns whatever was there before, so the caller can put it
     * back later; an absent attribute comes back as null.
     */
    protected static Object setAndGet(HttpServletRequest request, String name, Object newValue) {
        Object oldValue = request.getAttribute(name);
        request.setAttribute(name, newValue);
        return oldValue;
    }

    /**
     * Compiled servlets are cached and held softly. The Freezer reduces a PathContext to its
     * servlet path, so contexts with the same path share one entry. createValue only wraps the
     * context in a CompiledServlet; compiling happens later, when the object is requested.
     */
    protected final ConcurrentFreezingCache<PathContext, String, TTLCachedObject<HttpServlet>> servlets = new ConcurrentFreezingCache<PathContext, String, TTLCachedObject<HttpServlet>>(servlet.class, "servlets", null, ConcurrentFreezingCache.SOFT, new Freezer<PathContext, String>() {
        public String freeze(PathContext pc) {
            return pc.getServletPath();
        }
    }) {
        protected TTLCachedObject<HttpServlet> createValue(Object id, String path) {
            return new CompiledServlet((PathContext) id);
        }
    };

    static {
        // Sets the default time-to-live that TTLObject applies to every CompiledServlet to 1000.
        TTLObject.setDefaultTTLForClass(CompiledServlet.class, 1000L);
    }

    /**
     * Cached holder for one compiled servlet that is also that servlet's ServletConfig, answering
     * its name and init parameters from the same PathContext.
     */
    private final class CompiledServlet extends TTLCachedObject<HttpServlet> implements ServletConfig {
        private final PathContext pc;

        protected CompiledServlet(PathContext pc) {
            this.pc = pc;
        }

        protected long getTimestamp(HttpServlet old) throws IOException {
            FileObject file = pc.getFile();
            // A missing file reports Long.MIN_VALUE instead of failing, which is lower than any
            // real modification time.
            return file.exists() ? file.getContent().getLastModifiedTime() : Long.MIN_VALUE;
        }

        /**
         * init runs before the result is returned, so callers never receive an uninitialised
         * servlet. Because generate may only throw IOException, a ServletException from compile or
         * init is wrapped, keeping its message and cause.
         */
        protected GeneratedResult<HttpServlet> generate(HttpServlet old) throws IOException {
            try {
                GeneratedResult<HttpServlet> result = servlet.this.compile(pc);
                result.object.init(this);
                return result;
            } catch (IOException e) {
                throw e;
            } catch (ServletException e) {
                throw (IOException) new IOException(e.getMessage()).initCause(e);
            }
        }

        public String getServletName() {
            return pc.getServletPath();
        }

        public String getInitParameter(String name) {
            try {
                // Init parameters are path attributes with a servlet-init- prefix, so parameter
                // foo is read from servlet-init-foo; a failed lookup yields null, as for an absent
                // parameter.
                return (String) pc.getAttribute("servlet-init-"+name);
            } catch (IOException e) {
                return null;
            }
        }

        public Enumeration getInitParameterNames() {
            throw new UnsupportedOperationException();
        }

        public ServletContext getServletContext() {
            return servlet.this.getContext();
        }
    }

    public String getName() {
        return "Servlet";
    }

    protected HttpServlet getServlet(Zaltenia zaltenia) throws IOException, ServletException {
        try {
            // getObject on the cached holder may trigger a recompile. Runtime, I/O and servlet
            // exceptions pass through unchanged; any other exception is wrapped in a
            // ServletException with the original as cause.
            return servlets.get(zaltenia.getPathContext()).getObject();
        } catch (RuntimeException e) {
            throw e;
        } catch (IOException e) {
            throw e;
        } catch (ServletException e) {
            throw e;
        } catch (Exception e) {
            throw (ServletException) new ServletException(e.getMessage()).initCause(e);
        }
    }

    protected GeneratedResult<HttpServlet> compile(PathContext pc) throws IOException, ServletException {
        FileObject file = pc.getFile();
        String servletName = pc.getServletPath();
        long lastModifiedTime = file.getContent().getLastModifiedTime();
        String content = IOUtil.readString(file.getContent().getInputStream(), Charsets.UTF8);
        ClassBodyEvaluator cbe = new ClassBodyEvaluator();
        // The body is compiled as a class extending HttpServlet, resolving other classes through
        // the context's class loader.
        cbe.setExtendedType(HttpServlet.class);
        cbe.setParentClassLoader(getContext().getClassLoader());
        StringBuilder packageName = new StringBuilder();
        StringBuilder className = new StringBuilder();
        // The servlet path is encoded into a package and a simple class name, joined with a dot
        // unless the package is empty, to form the generated class's fully qualified name.
        org.zaltenia.bsf.Compiler.STANDARD_NAME_ENCODER.makePackageClassName(packageName, className, servletName);
        if (packageName.length() > 0)
            packageName.append('.');
        packageName.append(className);
        cbe.setClassName(packageName.toString());
        try {
            // The servlet path serves as the file name in compile diagnostics, and newInstance
            // needs the compiled body to keep an accessible no-argument constructor.
            cbe.cook(servletName, new StringReader(content));
            Class clz = cbe.getClazz();
            return new GeneratedResult<HttpServlet>(
                lastModifiedTime,
                (HttpServlet) clz.newInstance()
            );
        } catch (IOException e) {
            throw e;
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new ServletException(e.getMessage(), e);
        }
    }

    public Object run(Zaltenia zaltenia) throws IOException, ServletException {
        HttpServlet servletInstance = getServlet(zaltenia);
        HttpServletRequest request = zaltenia.getRequest();
        HttpServletResponse response = zaltenia.getResponse();
        // Each include attribute is swapped and its old value kept. servlet_path becomes the
        // current file's path, the query string is cleared, path_info comes from the Zaltenia, and
        // the Zaltenia itself goes under its class name.
        Object servletPath = setAndGet(request, "javax.servlet.include.servlet_path", zaltenia.getCurrentFile().getName().getPath());
        Object queryString = setAndGet(request, "javax.servlet.include.query_string", null);
        Object pathInfo = setAndGet(request, "javax.servlet.include.path_info", zaltenia.getPathInfo());
        Object oldZaltenia = setAndGet(request, "org.zaltenia.Zaltenia", zaltenia);
        try {
            servletInstance.service(request, response);
        } finally {
            request.setAttribute("javax.servlet.include.servlet_path", servletPath);
            request.setAttribute("javax.servlet.include.query_string", queryString);
            request.setAttribute("javax.servlet.include.path_info", pathInfo);
            request.setAttribute("org.zaltenia.Zaltenia", oldZaltenia);
        }
        // Output goes straight to the response, so nothing is returned.
        return null;
    }

}
