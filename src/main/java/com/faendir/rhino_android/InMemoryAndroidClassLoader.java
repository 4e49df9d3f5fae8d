package com.faendir.rhino_android;

import com.android.dex.Dex;

import java.nio.ByteBuffer;

import dalvik.system.InMemoryDexClassLoader;

/**
 * Uses a in memory dex buffer to load the android classes.
 * Does not produce files to disk.
 */
class InMemoryAndroidClassLoader extends BaseAndroidClassLoader {
    private Dex last;

    public InMemoryAndroidClassLoader(ClassLoader parent) {
        super(parent);
    }

    @Override
    protected Class<?> loadClass(Dex dex, String classname) throws ClassNotFoundException {
        last = dex;
        // Each call builds a new InMemoryDexClassLoader from the dex bytes, so classes from
        // separate calls never share a loader.
        return new InMemoryDexClassLoader(ByteBuffer.wrap(dex.getBytes()),getParent()).loadClass(classname);
    }

    @Override
    protected Dex getLastDex() {
        return last;
    }

    @Override
    protected void reset() {
        last = null;
    }
}
