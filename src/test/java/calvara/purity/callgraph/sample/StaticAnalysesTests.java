/*
 * JUnit tests that run the static purity programs on the Box sample. They build the serialized
 * parameter graphs, print the call graph in DOT form, and run the framework with an intra-method
 * analysis followed by propagation. The input directory and its graphs are built lazily into the
 * static field on the first call to in(). Every test that needs them shares that one build,
 * whichever runs first.
 */
package calvara.purity.callgraph.sample;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.util.List;

import joe.util.Files;
import joe.util.MethodOrCtorSignature;
import joe.util.Position;
import joe.util.SerializationHelper;

import calvara.purity.callgraph.CallGraphGenerator;
import calvara.purity.callgraph.ParameterGraph;
import calvara.purity.framework.BuildParameterGraphs;
import calvara.purity.framework.RunFramework;

import junit.framework.TestCase;

/**
 * Runs the static analyses' programs on {@link Box}.
 */
public class StaticAnalysesTests extends TestCase {

    private static final String BOX = Box.class.getName();

    private static File in;

    private static String sig(String method) {
        // Builds the full signature of a Box method taking one Box, e.g. "…Box.write(…Box)". The
        // no-argument methods count and countTwice are written out in full where they are used.
        return BOX + "." + method + "(" + BOX + ")";
    }

    /** The input directory, whose parameter graphs are built once for all tests. */
    private static File in() throws IOException {
        if (in == null) {
            in = java.nio.file.Files.createTempDirectory("calvara").toFile();
            // target-classes names Box as the only class to analyse.
            Files.writeToFile(BOX, new File(in, "target-classes"));
            // Writes the param-graph-unaliased and param-graph-aliased files and the build time
            // into the directory.
            BuildParameterGraphs.main(new String[] { "--inputDirectory=" + in });
        }
        return in;
    }

    public void testBuildParameterGraphs() throws IOException {
        File dir = in();
        assertTrue(BuildParameterGraphs.readBuildTime(dir) >= 0);
        // In both graph variants, parameter 0 of write must record exactly one invocation: from
        // pass with its parameter 0, since pass hands b straight to write.
        for (String name : new String[] { "unaliased", "aliased" }) {
            ParameterGraph g = (ParameterGraph) SerializationHelper
                    .readSerialized(new File(dir, "param-graph-" + name));
            assertEquals("[" + sig("pass") + " 0]", g.getParameterNode(MethodOrCtorSignature
                    .getMethodDefinition(sig("write")), new Position(0)).getInvocations().toString());
        }
    }

    public void testCallGraphGeneratorPrintsDot() {
        PrintStream stdout = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out));
        try {
            CallGraphGenerator.main(new String[] { "--blur", BOX });
        } finally {
            System.setOut(stdout);
        }
        // The expected DOT edge runs from write's parameter node to pass's parameter node.
        assertTrue(out.toString(), out.toString().contains(
                "\"" + sig("write") + " 0\" -> \"" + sig("pass") + " 0\";"));
    }

    public void testRunFrameworkSeedsAndPropagates() throws Exception {
        File dir = in();
        File out = new File(dir, "out");
        File structure = new File(dir, "structure");
        // Propagation is nested inside IntraMethod, and its results appear under the name ISA-PROP
        // next to the parent's ISA.
        Files.writeToFile("<structure><analysis class=\"IntraMethod\">"
                + "<analysis class=\"Propagation\"/></analysis></structure>", structure);
        RunFramework.main(new String[] { "--structure=" + structure, "--inputDirectory=" + dir,
                "--outputDirectory=" + out });
        List<String> isa = Files.readWhole(new File(out, "classifications/ISA/mutable"));
        List<String> prop = Files.readWhole(new File(out, "classifications/ISA-PROP/mutable"));
        // The intra-method step finds only the direct field write in write. Propagation then adds
        // pass, which forwards its argument, but not read.
        assertTrue(isa.toString(), isa.contains(sig("write") + " 0") && !isa.contains(sig("pass") + " 0"));
        assertTrue(prop.toString(), prop.contains(sig("write") + " 0") && prop.contains(sig("pass") + " 0")
                && !prop.contains(sig("read") + " 0"));
        // The same holds for static state: count writes counter itself, while countTwice is marked
        // only once propagation runs.
        assertTrue(isa.toString(), isa.contains(BOX + ".count() GS") && !isa.contains(BOX + ".countTwice() GS"));
        assertTrue(prop.toString(), prop.contains(BOX + ".countTwice() GS"));
        // The child's timing must be at least the graph build time plus the parent's timing.
        assertTrue(Files.readLongFromFile(new File(out, "timings/ISA-PROP")) >= BuildParameterGraphs
                .readBuildTime(dir) + Files.readLongFromFile(new File(out, "timings/ISA")));
    }
}
