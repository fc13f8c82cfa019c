package joe.sequence.writers;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import joe.sequence.Sequence;
import joe.util.Files;

/**
 * Writes sequences as JUnit tests in the default package: &lt;className&gt;0.java is a TestCase
 * with one method test&lt;n&gt; per sequence, and &lt;className&gt;.java is a main class that runs
 * them all and counts the ones that throw.
 *
 * @param <D> the kind of decoration of the sequences written
 */
public class JunitFileWriter<D> {

    /** Whether each test carries a comment with its number. */
    public static boolean with_test_number = false;

    /**
     * Whether each test starts by calling &lt;className&gt;.testStartXXX(), the marker at which the
     * dynamic analysis restarts its per-test timeout.
     */
    public static boolean with_test_timeout = false;

    private final String className;
    private String outputDirectoryName = ".";

    public JunitFileWriter(String className) {
        this.className = className;
    }

    public void setOutputDirectoryName(String dir) {
        this.outputDirectoryName = dir;
    }

    /**
     * Writes the first maxTests sequences and returns the two files written.
     */
    public List<File> createJunitFiles(List<Sequence> sequences, int maxTests) {
        // Writes fewer tests when fewer sequences are given.
        int n = Math.min(maxTests, sequences.size());
        StringBuilder tests = new StringBuilder("public class " + className + "0 extends junit.framework.TestCase {\n");
        for (int i = 0; i < n; i++) {
            tests.append("\n");
            if (with_test_number) tests.append("    // test number " + i + "\n");
            tests.append("    public void test" + i + "() throws Throwable {\n");
            // testStartXXX has an empty body. Only the call itself matters.
            if (with_test_timeout) tests.append("        " + className + ".testStartXXX();\n");
            tests.append(sequences.get(i).toCode("        ")).append("    }\n");
        }
        tests.append("}\n");
        // main builds each test object by reflection, so the dynamic analysis, which follows the
        // calls of generated code, does not count the test class among the methods run
        String main = "public class " + className + " {\n\n"
            + "    /** Marks the start of a test. */\n"
            + "    public static void testStartXXX() {\n    }\n\n"
            + "    public static void main(String[] args) throws Exception {\n"
            + "        int failed = 0;\n"
            + "        for (int i = 0; i < " + n + "; i++) {\n"
            + "            try {\n"
            + "                " + className + "0.class.getMethod(\"test\" + i).invoke(" + className + "0.class.getConstructor().newInstance());\n"
            + "            } catch (java.lang.reflect.InvocationTargetException e) {\n"
            + "                failed++;\n"
            + "            }\n"
            + "        }\n"
            + "        System.out.println(failed + \" of " + n + " tests failed\");\n"
            + "    }\n"
            + "}\n";
        List<File> files = new ArrayList<File>();
        // The main file comes first in the returned list, then the test class.
        files.add(write(className, main));
        files.add(write(className + "0", tests.toString()));
        return files;
    }

    private File write(String name, String text) {
        File file = new File(outputDirectoryName, name + ".java");
        try {
            // A write failure ends generation with an unchecked exception.
            Files.writeToFile(text, file.getPath());
        } catch (IOException e) {
            throw new IllegalStateException("Can't write " + file, e);
        }
        return file;
    }
}
