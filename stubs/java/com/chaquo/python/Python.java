/*
 * Stand-in for Chaquopy's com.chaquo.python.Python, whose native runtime exists only for Android.
 * It runs Debian's CPython 3.11 inside the JVM through jpy, with the members that the app calls.
 */
package com.chaquo.python;

import org.jpy.PyLib;
import org.jpy.PyModule;

import java.io.File;

public class Python {

    public static abstract class Platform {}

    private static Python instance;

    public static synchronized boolean isStarted() {
        return instance != null;
    }

    /**
     * Starts CPython with sys.path holding the app's Python source folder (Chaquopy's
     * src/main/python), this stand-in's Python side (the java module) and Debian's site packages.
     */
    public static synchronized void start(Platform platform) {
        if (instance != null) throw new IllegalStateException("Python already started");
        // The platform argument is ignored, whereas Chaquopy's start sets Python up from it.
        String multiarch = System.getProperty("os.arch").equals("aarch64")
                ? "aarch64-linux-gnu" : "x86_64-linux-gnu";
        String dist = "/usr/lib/python3/dist-packages";
        setDefault("jpy.jpyLib", dist + "/jpy.cpython-311-" + multiarch + ".so");
        setDefault("jpy.jdlLib", dist + "/jdl.cpython-311-" + multiarch + ".so");
        setDefault("jpy.pythonLib", "/usr/lib/" + multiarch + "/libpython3.11.so.1.0");
        if (!PyLib.isPythonRunning()) {
            PyLib.startPython(new File("src/main/python").getAbsolutePath(),
                    new File("stubs/python").getAbsolutePath(), dist);
        }
        instance = new Python();
    }

    private static void setDefault(String key, String value) {
        if (System.getProperty(key) == null) System.setProperty(key, value);
    }

    public static synchronized Python getInstance() {
        if (instance == null) throw new IllegalStateException("Python is not started");
        return instance;
    }

    public PyObject getModule(String name) {
        return new PyObject(PyModule.importModule(name));
    }
}
