package org.zaltenia;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.commons.vfs.FileObject;

/**
 * A file of a module and its path there. Its attributes are the entries of the properties file
 * beside it, named after it with ".properties" added, read each time one is asked for.
 */
public class PathContext {
    private final String servletPath;
    private final FileObject file;

    public PathContext(String servletPath, FileObject file) {
        this.servletPath = servletPath;
        this.file = file;
    }

    public String getServletPath() {
        return servletPath;
    }

    public FileObject getFile() {
        return file;
    }

    public Object getAttribute(String name) throws IOException {
        FileObject attributes = file.getParent().resolveFile(file.getName().getBaseName() + ".properties");
        if (!attributes.exists())
            return null;
        Properties properties = new Properties();
        InputStream in = attributes.getContent().getInputStream();
        try {
            properties.load(in);
        } finally {
            in.close();
        }
        return properties.getProperty(name);
    }
}
