package com.dalbevel.rhino_android;

import org.mozilla.javascript.ContextFactory;
import org.mozilla.javascript.GeneratedClassLoader;

/**
 * Enters Rhino contexts whose generated classes are loaded from in-memory dex files, since
 * Android can't load JVM bytecode. Scripts run interpreted (optimization level -1) rarely need
 * that.
 */
public class RhinoAndroidHelper {
    /**
     * Shared by all helpers; it holds no state of its own.
     */
    private static final ContextFactory contextFactory = new ContextFactory() {
        @Override
        protected GeneratedClassLoader createClassLoader(ClassLoader parent) {
            return new InMemoryAndroidClassLoader(parent);
        }
    };

    /**
     * Classes are kept in memory, so nothing is needed from the context.
     */
    public RhinoAndroidHelper(android.content.Context context) {
    }

    /**
     * Enters a context on the calling thread, or returns the one already entered there.
     */
    public org.mozilla.javascript.Context enterContext() {
        return contextFactory.enterContext();
    }
}
