/*
 * Sample program for the purity analyses in which each write goes through a JDK collection or
 * StringBuilder call, or through a Shape reference whose runtime class is Square; main calls each
 * method once.
 */
package calvara.sample;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Program whose methods write only through calls into the JDK, or through an abstract type.
 */
public class JdkCalls {
    private final List<String> items = new ArrayList<String>();

    public void keep(String s) { items.add(s); }
    public static void count(Map<String, Integer> counts, String key) { counts.put(key, 1); }
    public static void label(StringBuilder sb, String s) { sb.append(' ').append(s); }

    /**
     * Only reads its list and sums the lengths of its strings, so for main's list holding "a" it
     * returns 1.
     */
    public static int total(List<String> l) {
        int n = 0;
        for (int i = 0; i < l.size(); i++)
            n += l.get(i).length();
        return n;
    }

    public static abstract class Shape {
        public abstract void grow(int[] size);
    }

    public static class Square extends Shape {
        public void grow(int[] size) { size[0]++; }
    }

    public static void main(String[] args) {
        JdkCalls calls = new JdkCalls();
        calls.keep("a");
        count(new HashMap<String, Integer>(), "b");
        label(new StringBuilder(), "c");
        total(calls.items);
        Shape shape = new Square();
        shape.grow(new int[1]);
    }
}
