/*
 * JUnit tests that drive the framework programs end to end on fwsample.Sample. They run
 * RunFramework over nested analysis structures, ListAnalyses, CompareClassifications with both
 * summarizers, and RunFramework in a child JVM for RunJppaFakeMain. setUp writes a fresh input
 * directory of small text files for each test, and tearDown deletes the whole temporary tree, so
 * no test sees another's output. Results are checked by reading the classification lists and
 * timing files that the programs write under the output directory, one subdirectory per analysis
 * node name.
 */
package calvara.purity.framework;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import joe.util.Files;
import joe.util.XMLException;

import junit.framework.TestCase;

/**
 * Runs the pipeline programs on fwsample.Sample: set writes through its parameter, get does not,
 * never is not run.
 */
public class FrameworkTests extends TestCase {

    /**
     * Each prefix ends in a space, so appending a position such as "0" or "RC" gives one line of a
     * classification file.
     */
    private static final String GET = "fwsample.Sample.get(fwsample.Sample) ";
    private static final String SET = "fwsample.Sample.set(fwsample.Sample) ";
    private static final String NEVER = "fwsample.Sample.never(fwsample.Sample) ";

    private File dir;
    private File in;
    private File out;

    @Override
    protected void setUp() throws IOException {
        dir = java.nio.file.Files.createTempDirectory("framework").toFile();
        in = new File(dir, "in");
        out = new File(dir, "out");
        in.mkdir();
        write(in, "target-classes", "fwsample.Sample");
        write(in, "dynamic-class", "fwsample.Sample");
        write(in, "dynamic-param", "");
        // The baseline lists get's receiver and parameter as immutable. The alex list adds set's
        // receiver, and alex-methods names all three methods.
        write(in, "baseline-immutable", GET + "RC 0");
        write(in, "alex-immutable", GET + "RC 0\n" + SET + "RC");
        write(in, "alex-methods", GET + "\n" + SET + "\n" + NEVER);
    }

    @Override
    protected void tearDown() {
        Files.deleteDir(dir);
    }

    /**
     * Always appends a newline, so each file holds complete lines.
     */
    private static void write(File d, String name, String text) throws IOException {
        Files.writeToFile(text + "\n", new File(d, name));
    }

    /**
     * Wraps the nodes in the <structure> root that ListAnalyses requires. s.xml is overwritten on
     * every call.
     */
    private String structure(String analyses) throws IOException {
        write(dir, "s.xml", "<structure>" + analyses + "</structure>");
        return new File(dir, "s.xml").getPath();
    }

    private List<String> read(String path) throws IOException {
        return Files.readWhole(new File(out, path));
    }

    public void testRunFramework() throws Exception {
        // The six nodes of this tree map, in the order of the array below, to the names Perfect,
        // LoadJPPAH, LoadJPPA, LoadJPPA-DMDH, LoadJPPA-DMDH-DCOM and SDMD. Dynamic sits under the
        // second AlexImmutable, and DynamicCompletion under Dynamic.
        RunFramework.main(new String[] { "--structure=" + structure("<analysis class='BaselineImmutable'/>"
                + "<analysis class='AlexImmutable'/><analysis class='AlexImmutable' args='--computeMutables=false'>"
                + "<analysis class='Dynamic'><analysis class='DynamicCompletion'/></analysis></analysis>"
                + "<analysis class='SoundDynamic'/>"), "--inputDirectory=" + in, "--outputDirectory=" + out });
        // every node classifies the same positions, the primitive parameter of Sample(int) not among them
        Set<Integer> counts = new HashSet<Integer>();
        for (String n : new String[] { "Perfect", "LoadJPPAH", "LoadJPPA", "LoadJPPA-DMDH", "LoadJPPA-DMDH-DCOM", "SDMD" }) {
            assertTrue(n, new File(out, "timings/" + n).exists());
            int count = 0;
            for (String k : new String[] { "mutable", "immutable", "unknown" })
                count += read("classifications/" + n + "/" + k).size();
            counts.add(count);
        }
        // A single distinct total means the mutable, immutable and unknown lists of each node
        // together hold the same number of positions.
        assertEquals(counts.toString(), 1, counts.size());
        assertTrue(read("classifications/Perfect/mutable").contains(SET + "0"));
        assertTrue(read("classifications/LoadJPPAH/mutable").contains(SET + "0"));
        // With --computeMutables=false, set's parameter stays unknown instead of mutable.
        assertTrue(read("classifications/LoadJPPA/unknown").contains(SET + "0"));
        // Both dynamic nodes mark the executed set as mutable and leave never unknown. Each also
        // writes executedMethods plus a humanReadable text form.
        for (String n : new String[] { "LoadJPPA-DMDH", "SDMD" }) {
            assertTrue(read("classifications/" + n + "/mutable").contains(SET + "0"));
            assertTrue(read("classifications/" + n + "/unknown").contains(NEVER + "0"));
            assertTrue(new File(out, "classifications/" + n + "/executedMethods").exists());
            assertTrue(read("classifications/" + n + "/executedMethods.humanReadable").contains(NEVER + "0"));
        }
        // Completion moves get's parameter to immutable, while never stays unknown.
        assertTrue(read("classifications/LoadJPPA-DMDH-DCOM/immutable").contains(GET + "0"));
        assertTrue(read("classifications/LoadJPPA-DMDH-DCOM/unknown").contains(NEVER + "0"));
    }

    public void testListAnalyses() throws Exception {
        PrintStream stdout = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            ListAnalyses.main(new String[] { structure("<analysis class='BaselineImmutable'>"
                    + "<analysis class='AlexImmutable' args='--computeMutables=false'/></analysis>") });
        } finally {
            System.setOut(stdout);
        }
        // The child's name is its parent's name joined with "-", so the nested AlexImmutable
        // prints as "Perfect-LoadJPPA".
        assertEquals(Arrays.asList("Perfect", "Perfect-LoadJPPA"), Arrays.asList(printed.toString().trim().split("\\s+")));
        // A file whose root is not <structure> must fail with exactly this message.
        write(dir, "bad.xml", "<analysis class='BaselineImmutable'/>");
        try {
            ListAnalyses.main(new String[] { new File(dir, "bad.xml").getPath() });
            fail();
        } catch (XMLException e) {
            assertEquals("document root must be <structure>!", e.getMessage());
        }
    }

    public void testCompareAndSummarize() throws Exception {
        String s = structure("<analysis class='BaselineImmutable'/><analysis class='AlexImmutable'/>");
        String o = "--outputDirectory=" + out;
        RunFramework.main(new String[] { "--structure=" + s, "--inputDirectory=" + in, o });
        String[] both = { "--firstStructure=" + s, "--secondStructure=" + s, o };
        // Comparing a structure with itself writes one directory per ordered pair of node names.
        CompareClassifications.main(both);
        // For this pair, the file lists exactly set's receiver.
        assertEquals(Arrays.asList(SET + "RC"), read("comparisons/LoadJPPAH/Perfect/mutable-immutable"));
        // Nine entries equal the 3 × 3 pairs of mutable, immutable and unknown.
        assertEquals(9, new File(out, "comparisons/Perfect/LoadJPPAH").list().length);
        SummarizeClassification.main(new String[] { "--structure=" + s, o, out.getPath() });
        // Deleting summary.tex here makes the later existence check prove that SummarizeComparison
        // writes it again.
        assertTrue(new File(out, "summary.tex").delete());
        SummarizeComparison.main(new String[] { both[0], both[1], o, out.getPath() });
        for (String f : new String[] { "summary.html", "summary.tex", "summaryShort.tex", "precisionRecall.tex" })
            assertTrue(f, new File(out, f).exists());
        // two directories with the same Perfect timing: the summed table counts both, 1.5 s twice
        File out2 = new File(dir, "out2");
        RunFramework.main(new String[] { "--structure=" + s, "--inputDirectory=" + in, "--outputDirectory=" + out2 });
        for (File d : new File[] { out, out2 })
            write(new File(d, "timings"), "Perfect", "1500");
        File sum = new File(dir, "sum");
        // Output directories given as extra arguments are summed into a separate directory.
        SummarizeClassification.main(new String[] { "--structure=" + s, "--outputDirectory=" + sum, out.getPath(), out2.getPath() });
        assertTrue(Files.getFileContents(new File(sum, "summary.tex")).contains("& 3.0   & 3.0   \\\\"));
    }

    /**
     * Runs RunFramework from two levels below a project root that holds the input directory and
     * that classpath-append names the sample's classes from.
     */
    public void testRunJppaFakeMain() throws Exception {
        // The child JVM starts in a/b, two levels below dir, with copies of the JDK lists under
        // experiments/resources there.
        File wd = new File(dir, "a/b/experiments/resources");
        wd.mkdirs();
        for (String jdk : new String[] { "jdk.pure", "jdk.nonPure" })
            java.nio.file.Files.copy(new File("experiments/resources", jdk).toPath(), new File(wd, jdk).toPath());
        File classes = new File(fwsample.Sample.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        // The sample's classes location is written relative to dir, the project root of the child
        // run.
        write(in, "classpath-append", dir.toPath().relativize(classes.toPath()).toString());
        // The input directory is on the child's class path, so the generated FakeMain.class can be
        // loaded.
        ProcessBuilder pb = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
                System.getProperty("java.class.path") + File.pathSeparator + in, RunFramework.class.getName(),
                "--structure=" + structure("<analysis class='RunJppaFakeMain'/>"
                        + "<analysis class='RunJppaFakeMain' args='--computeMutables=false'/>"),
                "--inputDirectory=" + in, "--outputDirectory=" + out);
        // The child must exit with 0; inheritIO shows its output in the test log.
        assertEquals(0, pb.directory(new File(dir, "a/b")).inheritIO().start().waitFor());
        assertTrue(new File(in, "FakeMain.class").exists());
        for (String n : new String[] { "JPPAFMH", "JPPAFM" }) {
            List<String> immutable = read("classifications/" + n + "/immutable");
            // Both nodes must classify get's parameter, set's receiver and never's receiver as
            // immutable, but never set's parameter.
            assertTrue(immutable.containsAll(Arrays.asList(GET + "0", SET + "RC", NEVER + "RC")));
            assertFalse(immutable.contains(SET + "0"));
        }
        // Only the default run, which computes mutables, marks set's parameter mutable; the other
        // leaves it unknown.
        assertTrue(read("classifications/JPPAFMH/mutable").contains(SET + "0"));
        assertTrue(read("classifications/JPPAFM/unknown").contains(SET + "0"));
    }
}
