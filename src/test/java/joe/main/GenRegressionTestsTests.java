/*
 * Checks the regression test generator end to end, and checks that it refuses an unknown option.
 * The first test writes a trace, an empty purity file and the modelled class list, builds a model
 * from them, then generates, compiles and loads the tests. It runs them before and after changing
 * Counter.shift. The second test starts the generator in its own JVM.
 */
package joe.main;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;

import javax.tools.ToolProvider;

import joe.main.utilities.CreateModel;
import joe.util.Files;

import junit.framework.TestCase;
import junit.framework.TestResult;
import junit.framework.TestSuite;

import regsample.Counter;

public class GenRegressionTestsTests extends TestCase {

    /**
     * Prefers the surefire.test.class.path property and falls back to java.class.path; it serves
     * both for compiling the generated tests and for the child JVM.
     */
    private static final String CP = System.getProperty("surefire.test.class.path",
            System.getProperty("java.class.path"));

    /**
     * Models a trace of new Counter(5).add(2), generates regression tests from the model, compiles
     * and runs them: they pass, and fail once getCount returns other values.
     */
    public void testRegressionTestsFromModel() throws Exception {
        File dir = java.nio.file.Files.createTempDirectory("regression").toFile();
        String c = "regsample.Counter";
        // The trace records the constructor called with 5, then add called with 2 on the object #1
        // the constructor returned, so the count observed afterwards is 7.
        Files.writeToFile("ENTER #0:uninit " + c + ".<init>(int) 5:int [0]\n"
                + "EXIT #1:" + c + " " + c + ".<init>(int) 5:int [0]\n"
                + "ENTER #1:" + c + " " + c + ".add(int) 2:int [1]\n"
                + "EXIT #1:" + c + " " + c + ".add(int) 2:int [1]\n", dir + "/t.trace");
        Files.writeToFile("", dir + "/t.pure");
        Files.writeToFile(c + "\n", dir + "/t.modeled");
        CreateModel.createModel(dir + "/t.trace", dir + "/t.pure", dir + "/t.modeled", dir + "/t");
        GenRegressionTests.main(new String[] {"--model=" + dir + "/t.joemodel.calvara",
            "--testclasses=" + dir + "/t.modeled", "--testtime=1", "--outputdir=" + dir,
            "--regressionclass=CounterTest"});
        String code = Files.getFileContents(new File(dir, "CounterTest0.java"));
        assertTrue(code, code.contains("int v2 = 2;") && code.contains("assertEquals(7, v1.getCount())"));
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-cp", CP,
                dir + "/CounterTest.java", dir + "/CounterTest0.java"));
        Class<?> tests = new URLClassLoader(new URL[] {dir.toURI().toURL()},
                getClass().getClassLoader()).loadClass("CounterTest0");
        // With shift 0 the generated tests must all pass, since they assert the value 7.
        assertEquals(0, failures(tests));
        Counter.shift = 1;
        try {
            // With shift 1, getCount returns 8 instead of 7, so every test case of the suite must
            // fail or error. The finally block restores shift and removes the directory even when
            // this check fails.
            assertEquals(new TestSuite(tests.asSubclass(TestCase.class)).countTestCases(), failures(tests));
        } finally {
            Counter.shift = 0;
            Files.deleteDir(dir);
        }
    }

    private static int failures(Class<?> tests) {
        TestResult result = new TestResult();
        new TestSuite(tests.asSubclass(TestCase.class)).run(result);
        // Failures and errors count alike, so a test that throws counts the same as one whose
        // assertion fails.
        return result.failureCount() + result.errorCount();
    }

    /** An option the generator does not know, here eclipsec's timelimit, ends it with the usage. */
    public void testUnknownOptionRefused() throws Exception {
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", CP,
                GenRegressionTests.class.getName(), "--testtime=1", "--timelimit=10000")
                .redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        assertEquals(out, 1, p.waitFor());
        assertTrue(out, out.contains("--timelimit") && out.contains("--omitmethods="));
    }
}
