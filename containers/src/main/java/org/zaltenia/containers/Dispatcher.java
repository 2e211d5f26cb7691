package org.zaltenia.containers;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.vfs.FileObject;
import org.apache.commons.vfs.FileType;
import org.apache.commons.vfs.cache.NullFilesCache;
import org.apache.commons.vfs.impl.StandardFileSystemManager;
import org.zaltenia.PathContext;
import org.zaltenia.TypeHandler;
import org.zaltenia.Zaltenia;

/**
 * Serves a module at "/": the request path names a file of the module, whose extension names its
 * type handler, org.zaltenia.types.EXTENSION; what follows the file is the path info.
 */
public class Dispatcher extends HttpServlet {
	private final File module;
	private final HashMap<String, TypeHandler> handlers = new HashMap<String, TypeHandler>();
	private FileObject root;

	public Dispatcher(File module) {
		this.module = module;
	}

	@Override
	public void init() throws ServletException {
		try {
			StandardFileSystemManager manager = new StandardFileSystemManager();
			// Nothing is cached, so each request sees the files as they are now.
			manager.setFilesCache(new NullFilesCache());
			manager.init();
			root = manager.createVirtualFileSystem(manager.resolveFile(module.getAbsolutePath()));
		} catch (IOException e) {
			throw new ServletException(e);
		}
	}

	@Override
	protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		String path = request.getServletPath() + (request.getPathInfo() != null ? request.getPathInfo() : "");
		FileObject file = root;
		int at = 0;
		while (at < path.length() && file.getType() == FileType.FOLDER) {
			int next = path.indexOf('/', at + 1);
			if (next == -1)
				next = path.length();
			file = file.resolveFile(path.substring(at + 1, next));
			at = next;
		}
		TypeHandler handler = file.getType() == FileType.FILE ? getHandler(file.getName().getExtension()) : null;
		if (handler == null) {
			response.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}
		PathContext pc = new PathContext(file.getName().getPath(), file);
		handler.run(new Zaltenia(pc, request, response, at < path.length() ? path.substring(at) : null));
	}

	/**
	 * Made once for each extension; null where no class is named after it.
	 */
	protected synchronized TypeHandler getHandler(String extension) throws ServletException {
		if (!handlers.containsKey(extension)) {
			TypeHandler handler = null;
			try {
				handler = (TypeHandler) getServletContext().getClassLoader().loadClass("org.zaltenia.types." + extension)
						.newInstance();
				handler.setContext(getServletContext());
			} catch (ClassNotFoundException e) {
			} catch (Exception e) {
				throw new ServletException(e);
			}
			handlers.put(extension, handler);
		}
		return handlers.get(extension);
	}
}
