/*
 * Tests test generation with JoeExecution and the framework's dynamic analyses on sample.Cell,
 * each in a separate JVM. The first test generates 30 tests with a weight on copyTo, compiles them
 * with javac and runs them. The second runs RunFramework twice on the same input directory, the
 * second time with reuseTests, and checks how copyTo and get are classified.
 */
package joe.sequence;

import java.io.File;
import java.util.Collections;

import joe.util.Files;
import joe.util.Reflection;
import junit.framework.TestCase;

public class JoeExecutionTests extends TestCase {

    static final String CP = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));

    /** Runs a command in dir with CLASSPATH set to this JVM's classpath and returns its output. */
    static String run(File dir, String... command) throws Exception {
        ProcessBuilder pb = new ProcessBuilder(command).directory(dir).redirectErrorStream(true);
        // The child takes the class path from CLASSPATH, so JoeExecution and javac, started
        // without -cp, find the project classes.
        pb.environment().put("CLASSPATH", CP);
        Process p = pb.start();
        String out = new String(p.getInputStream().readAllBytes());
        // A non-zero exit status fails the test, with the child's output as the message.
        assertEquals(out, 0, p.waitFor());
        return out;
    }

    public void testGeneratesCompilableTests() throws Exception {
        File dir = java.nio.file.Files.createTempDirectory("joe").toFile();
        Reflection.saveClassesToFile(Collections.<Class<?>>singletonList(sample.Cell.class), dir + "/classes");
        // The weights file holds copyTo's signature followed by the number 50 on the next line.
        Files.writeToFile("sample.Cell.copyTo(sample.Cell)\n50\n", dir + "/weights");
        run(dir, System.getProperty("java.home") + "/bin/java",
            "calvara.purity.framework.analyses.JoeExecution", "--numOfTests=30",
            "--classesFile=" + dir + "/classes", "--outputDirectory=" + dir, "--methodWeightsFile=" + dir + "/weights");
        String tests = Files.getFileContents(new File(dir, "JoeGeneratedTests0.java"));
        assertTrue(tests, tests.contains("JoeGeneratedTests.testStartXXX();") && tests.contains(".copyTo("));
        run(dir, "javac", "JoeGeneratedTests.java", "JoeGeneratedTests0.java");
        // The runner's whole output must be this one line, reporting that none of the 30 tests
        // failed.
        assertEquals("0 of 30 tests failed\n", run(dir, System.getProperty("java.home") + "/bin/java", "-cp", dir + ":" + CP, "JoeGeneratedTests"));
    }

    /** Runs RunFramework in the project root on the given analyses, started with -cp and no CLASSPATH. */
    static void framework(File in, File out, String analyses) throws Exception {
        File structure = new File(out, "structure.xml");
        Files.writeToFile("<structure>" + analyses + "</structure>", structure);
        ProcessBuilder pb = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", CP,
            "calvara.purity.framework.RunFramework", "--structure=" + structure, "--inputDirectory=" + in,
            "--outputDirectory=" + out).inheritIO();
        // CLASSPATH is removed so that the child sees only the class path given with -cp.
        pb.environment().remove("CLASSPATH");
        assertEquals(0, pb.start().waitFor());
    }

    public void testDynamicOnJoeClassifiesFromGeneratedTests() throws Exception {
        File in = java.nio.file.Files.createTempDirectory("in").toFile();
        File out = java.nio.file.Files.createTempDirectory("out").toFile();
        Files.writeToFile("sample.Cell\n", new File(in, "target-classes"));
        framework(in, out, "<analysis class='DynamicOnJoe' args='--iterative=false'/><analysis class='SoundDynamicOnJoe'/>");
        String copyTo = "sample.Cell.copyTo(sample.Cell) 0";
        File tests = new File(in, "JoeGeneratedTests0.java");
        // With reuseTests the second run must not rewrite the generated tests, so the file's
        // modification time must stay as the first run left it.
        long written = tests.lastModified();
        framework(in, out, "<analysis class='DynamicOnJoe' args='--reuseTests=true'/>");
        assertEquals(written, tests.lastModified());
        for (String c : new String[] {"DMDRNOIH", "SDMDR", "DMDRH"})
            assertTrue(c, Files.readWhole(new File(out, "classifications/" + c + "/mutable")).contains(copyTo));
        assertTrue(Files.readWhole(new File(out, "classifications/DMDRNOIH/immutable"))
            .contains("sample.Cell.get() RC"));
        assertTrue(Files.readWhole(new File(out, "classifications/SDMDR/unknown"))
            .contains("sample.Cell.get() RC"));
    }
}
