package joe.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

/**
 * Serialization of reflection objects, which are not serializable themselves, and of whole
 * objects to files. A class is written as its name, a constructor as its declaring class and
 * parameter type names, a method also with its name; reading resolves them with
 * {@link Reflection#classForName(String)}.
 */
public final class SerializationHelper {

    private SerializationHelper() {
        throw new IllegalStateException("no instances");
    }

    public static void serializeClass(ObjectOutputStream out, Class<?> c) throws IOException {
        // null is written as a null name and read back as null.
        out.writeObject(c == null ? null : c.getName());
    }

    /**
     * Reads a class written by {@link #serializeClass}.
     */
    public static Class<?> deserializeClass(ObjectInputStream in) throws IOException,
            ClassNotFoundException {
        String name = (String) in.readObject();
        return name == null ? null : Reflection.classForName(name);
    }

    public static void serializeConstructor(ObjectOutputStream out, Constructor<?> c)
            throws IOException {
        // Write order must match the reads in deserializeConstructor: class name, then parameter
        // names.
        out.writeObject(c.getDeclaringClass().getName());
        // Binary names, e.g. "[Ljava.lang.String;", so classForName resolves them.
        out.writeObject(typeNames(c.getParameterTypes()));
    }

    /**
     * Reads a constructor written by {@link #serializeConstructor}; null if the class no longer
     * declares it.
     */
    public static Constructor<?> deserializeConstructor(ObjectInputStream in) throws IOException,
            ClassNotFoundException {
        // An unknown class throws IllegalArgumentException here, not a null result.
        Class<?> c = Reflection.classForName((String) in.readObject());
        Class<?>[] params = classes((String[]) in.readObject());
        try {
            // Finds constructors of any access, but only ones the class declares itself.
            return c.getDeclaredConstructor(params);
        } catch (NoSuchMethodException e) {
            return null;
        }
    }

    public static void serializeMethod(ObjectOutputStream out, Method m) throws IOException {
        // Order: class name, method name, parameter names; deserializeMethod reads them in the
        // same order.
        out.writeObject(m.getDeclaringClass().getName());
        out.writeObject(m.getName());
        out.writeObject(typeNames(m.getParameterTypes()));
    }

    /**
     * Reads a method written by {@link #serializeMethod}; null if the class no longer declares
     * it.
     */
    public static Method deserializeMethod(ObjectInputStream in) throws IOException,
            ClassNotFoundException {
        Class<?> c = Reflection.classForName((String) in.readObject());
        String name = (String) in.readObject();
        Class<?>[] params = classes((String[]) in.readObject());
        try {
            // Declared methods only; a method inherited from a superclass gives null.
            return c.getDeclaredMethod(name, params);
        } catch (NoSuchMethodException e) {
            return null;
        }
    }

    /**
     * Writes the object to the file with Java serialization.
     */
    public static void writeSerialized(File file, Object o) throws IOException {
        // close in finally also flushes the stream; without it the file may be cut short.
        ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file));
        try {
            out.writeObject(o);
        } finally {
            out.close();
        }
    }

    /**
     * Reads an object written by {@link #writeSerialized}.
     */
    public static Object readSerialized(File file) {
        try {
            // Opening sits inside the try so a missing file is wrapped too.
            ObjectInputStream in = new ObjectInputStream(new FileInputStream(file));
            try {
                return in.readObject();
            } finally {
                in.close();
            }
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read " + file, e);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("Cannot read " + file, e);
        }
    }

    private static String[] typeNames(Class<?>[] types) {
        String[] names = new String[types.length];
        for (int i = 0; i < types.length; i++) {
            // getName, not getTypeName, so arrays come out as binary names that classForName can
            // read.
            names[i] = types[i].getName();
        }
        return names;
    }

    private static Class<?>[] classes(String[] names) {
        Class<?>[] types = new Class<?>[names.length];
        for (int i = 0; i < names.length; i++) {
            types[i] = Reflection.classForName(names[i]);
        }
        return types;
    }
}
