package org.zaltenia.launcher;

import java.util.ServiceLoader;

/**
 * Runs the start-up hooks that the jars of the runtime loader declare as java.lang.Runnable
 * services.
 */
public final class Bootstrap {
	public static void run(ClassLoader loader) {
		for (Runnable hook : ServiceLoader.load(Runnable.class, loader))
			hook.run();
	}
}
