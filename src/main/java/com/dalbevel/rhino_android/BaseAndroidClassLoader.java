package com.dalbevel.rhino_android;

import com.android.dex.Dex;
import com.android.dx.cf.direct.DirectClassFile;
import com.android.dx.cf.direct.StdAttributeFactory;
import com.android.dx.command.dexer.DxContext;
import com.android.dx.dex.DexOptions;
import com.android.dx.dex.cf.CfOptions;
import com.android.dx.dex.cf.CfTranslator;
import com.android.dx.dex.file.DexFile;

import org.mozilla.javascript.GeneratedClassLoader;

/**
 * Lets Rhino define classes it generated as JVM bytecode on Android: each class is translated to
 * a dex with dx, and subclasses decide how that dex is loaded.
 */
abstract class BaseAndroidClassLoader extends ClassLoader implements GeneratedClassLoader {

    public BaseAndroidClassLoader(ClassLoader parent) {
        super(parent);
    }

    @Override
    public Class<?> defineClass(String name, byte[] data) {
        try {
            DexOptions dexOptions = new DexOptions();
            DexFile dexFile = new DexFile(dexOptions);
            DirectClassFile classFile = new DirectClassFile(data, name.replace('.', '/') + ".class", true);
            classFile.setAttributeFactory(StdAttributeFactory.THE_ONE);
            // Parses and checks the class file header before translating.
            classFile.getMagic();
            dexFile.add(CfTranslator.translate(new DxContext(), classFile, data, new CfOptions(),
                    dexOptions, dexFile));
            Dex dex = new Dex(dexFile.toDex(null, false));
            return loadClass(dex, name);
        } catch (Exception e) {
            throw new RuntimeException("Failed to define class " + name, e);
        }
    }

    /**
     * Nothing to link: classes loaded from a dex are ready to use.
     */
    @Override
    public void linkClass(Class<?> aClass) {
    }

    /**
     * Asks the parent first, then the dex of the last defined class, where classes generated
     * together with it are found.
     */
    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        Class<?> loadedClass = findLoadedClass(name);
        if (loadedClass == null) {
            try {
                ClassLoader parent = getParent();
                loadedClass = parent != null ? parent.loadClass(name) : findSystemClass(name);
            } catch (ClassNotFoundException e) {
                Dex dex = getLastDex();
                if (dex == null)
                    throw e;
                loadedClass = loadClass(dex, name);
            }
        }
        if (resolve)
            resolveClass(loadedClass);
        return loadedClass;
    }

    /**
     * Loads the class with that name from the dex.
     */
    protected abstract Class<?> loadClass(Dex dex, String name) throws ClassNotFoundException;

    /**
     * Returns the dex most recently loaded, or null.
     */
    protected abstract Dex getLastDex();

    /**
     * Forgets the dex most recently loaded.
     */
    protected abstract void reset();
}
