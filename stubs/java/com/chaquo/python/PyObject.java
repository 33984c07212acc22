/*
 * Stand-in for Chaquopy's com.chaquo.python.PyObject: a Python object held through jpy, with the
 * members that the app calls. Equality and hash follow Python's, so it serves as a dict key.
 */
package com.chaquo.python;

import org.jpy.PyInputMode;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PyObject {

    private static org.jpy.PyObject identity;

    private final org.jpy.PyObject object;

    PyObject(org.jpy.PyObject object) {
        this.object = object;
    }

    /** The Python object that jpy makes of obj: str for String, int for Integer, and so on. */
    public static synchronized PyObject fromJava(Object obj) {
        if (identity == null) identity = org.jpy.PyObject.executeCode("lambda x: x", PyInputMode.EXPRESSION);
        return new PyObject(identity.call("__call__", obj));
    }

    public PyObject callAttr(String key, Object... args) {
        // A Python None result is wrapped here like any other object and is never returned as
        // null, whereas Chaquopy's callAttr returns null for None.
        return new PyObject(object.call(key, args));
    }

    public List<PyObject> asList() {
        // Copies the items into a new list, whereas Chaquopy's asList is a live view.
        List<PyObject> list = new ArrayList<>();
        for (org.jpy.PyObject item : object.asList()) list.add(new PyObject(item));
        return list;
    }

    public Map<PyObject, PyObject> asMap() {
        Map<PyObject, PyObject> map = new LinkedHashMap<>();
        for (Map.Entry<org.jpy.PyObject, org.jpy.PyObject> entry : object.asDict().entrySet()) {
            map.put(new PyObject(entry.getKey()), new PyObject(entry.getValue()));
        }
        return map;
    }

    public boolean toBoolean() {
        return object.getBooleanValue();
    }

    public int toInt() {
        return object.getIntValue();
    }

    public long toLong() {
        return object.getLongValue();
    }

    public double toDouble() {
        return object.getDoubleValue();
    }

    /** None gives null; for Object or PyObject, any other object gives itself. */
    public <T> T toJava(Class<T> klass) {
        if (object.isNone()) return null;
        return klass.cast(klass.isInstance(this) ? this : object.getObjectValue());
    }

    @Override
    public String toString() {
        return object.str();
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof PyObject && object.eq(((PyObject) other).object);
    }

    @Override
    public int hashCode() {
        return Long.hashCode(object.hash());
    }
}
