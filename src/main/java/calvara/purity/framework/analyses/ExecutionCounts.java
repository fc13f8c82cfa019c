/*
 * Stores per-method invocation counts keyed by MethodOrCtorSignature, built from a map or from a
 * Java-serialized file that save writes. add sums another instance's counts, limited to named
 * classes. getExecutionCount returns null for methods never recorded, which DynamicOnJoe treats as
 * zero.
 */
package calvara.purity.framework.analyses;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import joe.main.utilities.ListOfMethods;
import joe.util.MethodOrCtorSignature;

/**
 * Keeps track of how many times methods were called during a test suite execution.
 * These counts are used by analyses to learn from previous executions runs.
 *
 */
public class ExecutionCounts {
    private final Map<MethodOrCtorSignature, Integer> counts;

    public ExecutionCounts(Map<MethodOrCtorSignature, Integer> counts) {
        // Copied, so later changes to the caller's map do not affect these counts.
        this.counts = new LinkedHashMap<>(counts);
    }

    public ExecutionCounts(String serializedCountsPath) {
        System.out.println("Loading execution counts from " + serializedCountsPath);
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(serializedCountsPath))) {
            // Unchecked cast: the file must hold a map written by save. Any failure, such as a
            // missing file or a wrong class, becomes an IllegalStateException and the cause is
            // dropped.
            counts = (Map<MethodOrCtorSignature, Integer>) in.readObject();
            System.out.println("Find counts for " + counts.size() + " methods");
        }
        catch (Exception e) {
            throw new IllegalStateException("Can't load counts file from " + serializedCountsPath);
        }
    }

    /**
     * Only entries whose declaring class name is in classes are merged. Counts add up: 3 here plus
     * 4 in other gives 7, and a method absent here starts from 0, giving 4.
     */
    public void add(ExecutionCounts other, List<String> classes) {
        for (Map.Entry<MethodOrCtorSignature, Integer> entry : other.counts.entrySet()) {
            MethodOrCtorSignature method = entry.getKey();
            if (!classes.contains(method.getDeclaredClass().getName()))
                continue;
            Integer methodCount = counts.get(method);
            if (methodCount == null)
                methodCount = new Integer(0);
            methodCount += entry.getValue();
            counts.put(method, methodCount);
        }
    }

    public void save(String serializedCountsPath) {
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(serializedCountsPath))) {
            // Writes the map as one object, in the form the String constructor reads.
            out.writeObject(counts);
        }
        catch (Exception e) {
            e.printStackTrace();
            throw new IllegalStateException("Can't write counts file to " + serializedCountsPath);
        }
    }

    /**
     * Debug method to write counts in human readable format.
     */
    public void saveHumanReadbale(String currentDynamicAnalysisPath, List<String> classes) {
        // Starts from every method of the classes; each recorded method is removed below, so what
        // is left has no count.
        Set<String> allMethods = new LinkedHashSet<String>(ListOfMethods.getMethods(classes, false));

        try {
            FileWriter hrMethods = new FileWriter(currentDynamicAnalysisPath + ".humanReadable");

            for (Map.Entry<MethodOrCtorSignature, Integer> entry: counts.entrySet()) {
                MethodOrCtorSignature method = entry.getKey();
                // Removed before the class filter, so recorded methods of other classes never
                // reach the zero list.
                allMethods.remove(method.asString());
                if (!classes.contains(entry.getKey().getDeclaredClass().getName()))
                    continue;
                hrMethods.write(entry.getKey().asString()+" "+entry.getValue()+"\n");
            }

            // methods with no recorded executions are written with a count of 0
            for (String method : allMethods) {
                MethodOrCtorSignature m = MethodOrCtorSignature.getMethodDefinition(method);
                // Abstract methods are skipped; non-public ones are marked "not public".
                if (m.isAbstract())
                    continue;
                hrMethods.write(method+" "+0+(m.isPublic()?"":" not public")+"\n");
            }
            hrMethods.close();
        }
        catch (IOException e) {
            e.printStackTrace();
            throw new IllegalStateException ("Can't write counts in human readble format");
        }
    }

    public Map<MethodOrCtorSignature, Integer> getCounts() {
        // A read-only view; changes go through add.
        return Collections.unmodifiableMap(counts);
    }

    public Integer getExecutionCount(MethodOrCtorSignature key) { return counts.get(key); }

    public String toString() {
        StringBuilder s = new StringBuilder();
        for (Map.Entry<MethodOrCtorSignature, Integer> entry : counts.entrySet())
            s.append(entry.getKey() + " executed:" + entry.getValue() + "\n");
        return s.toString();
    }
}
