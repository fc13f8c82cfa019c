package joe.main.utilities;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import joe.util.Files;
import joe.util.SerializationHelper;
import joe.util.Util;

/**
 * Compares the state counts that {@link CreateModel} wrote for two runs.
 */
public final class CompareStatesCount {

    private CompareStatesCount() {
        throw new IllegalStateException("no instances");
    }

    /**
     * Writes to outFile one line per class of either file: the class name, its state count in
     * originalInstances, then in testInstances (0 where the class is missing).
     */
    public static void compare(String originalInstances, String testInstances, String outFile) {
        Map<String, Integer> original = read(originalInstances);
        Map<String, Integer> test = read(testInstances);
        // Classes of the original file come first, in its order, then those found only in the test
        // file.
        Set<String> classes = new LinkedHashSet<String>(original.keySet());
        classes.addAll(test.keySet());
        StringBuilder b = new StringBuilder();
        for (String c : classes) {
            b.append(c).append(' ').append(count(original, c)).append(' ').append(count(test, c))
                .append(Util.newLine);
        }
        try {
            Files.writeToFile(b.toString(), outFile);
        } catch (IOException e) {
            // The write failure is wrapped, so compare declares no checked exception.
            throw new IllegalStateException("Cannot write " + outFile, e);
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Integer> read(String path) {
        // Only the cast to Map is checked here. A map with other key or value types fails later,
        // where an entry is used.
        return (Map<String, Integer>) SerializationHelper.readSerialized(new File(path));
    }

    private static int count(Map<String, Integer> counts, String c) {
        Integer n = counts.get(c);
        return n == null ? 0 : n;
    }
}
