/*
 * Writes a class list, an immutable-position file and a method list for Counter into a temporary
 * directory, then runs the full technique twice on them. The first run has the dynamic and Joe
 * phases on, and writes the seeding and propagation files and the dynamic classifications. The
 * second run reads those seeding files instead of computing them, and writes comparisons with
 * other classifications.
 */
package joe.main.utilities;

import java.io.File;
import java.io.IOException;
import java.util.List;

import joe.util.Files;

import junit.framework.TestCase;

import calvara.techniquesample.Counter;

/**
 * Runs {@link PurityFullTechnique} on {@link Counter} with the jolden driver's option set, then
 * with the sat4j driver's, which reads the seeding files the first run wrote.
 */
public class PurityFullTechniqueTests extends TestCase {

    private static final String C = Counter.class.getName();

    /**
     * Temporary directory with a trailing slash, set by the test before technique and read use it.
     */
    private static String d;

    private static String sig(String method, String params) {
        return C + "." + method + "(" + params + ")";
    }

    private static List<String> read(String file) throws IOException {
        return Files.readWhole(new File(d + file));
    }

    /**
     * Flag jolden turns onlyDynamicPhase and dynamicJoePhase on and usePrecalculaedSeedingProp
     * off. So only the first run computes the seeding, and the second reads what the first wrote
     * at the same paths.
     */
    private static void technique(String name, boolean jolden) {
        PurityFullTechnique.main(new String[] { "--alexImmutablePath=" + d + "alex", "--out=" + d + name,
                "--classListPath=" + d + "classes", "--verbose=true", "--seedingProp=true",
                "--dynamicPhase=true", "--onlyDynamicPhase=" + jolden, "--dynamicJoePhase=" + jolden,
                "--additionalProp=false", "--classToExecute=" + C, "--param=-l 3 -m",
                "--additionalClassPath=" + Counter.class.getProtectionDomain().getCodeSource().getLocation().getPath(),
                "--alexMethodsPath=" + d + "methods", "--allImmutablePath=" + d + "alex",
                "--usePrecalculaedSeedingProp=" + !jolden, "--seedingImmutablePath=" + d + "Seeding.immutable",
                "--seedingMutablePath=" + d + "Seeding.mutable",
                "--seedingPropImmutablePath=" + d + "SeedingProp.immutable",
                "--seedingPropMutablePath=" + d + "SeedingProp.mutable" });
    }

    public void testJoldenThenSat4jOptionSets() throws IOException {
        d = java.nio.file.Files.createTempDirectory("technique").toFile() + "/";
        String get = sig("get", C) + " 0";
        String bump = sig("bump", C);
        Files.writeToFile(C + "\n", d + "classes");
        // The alex file marks get's receiver and parameter 0 as immutable; both the alex and the
        // allImmutable options point at it.
        Files.writeToFile(sig("get", C) + " RC 0\n", d + "alex");
        Files.writeToFile(sig("get", C) + "\n" + bump + "\n", d + "methods");

        technique("jolden", true);
        assertTrue(read("Seeding.mutable").contains(sig("set", "int") + " RC"));
        // Seeding alone finds set's receiver written but not bump's parameter, which only
        // propagation through the call to set reveals.
        assertFalse(read("Seeding.mutable").contains(bump + " 0"));
        List<String> prop = read("SeedingProp.mutable");
        assertTrue(prop.contains(bump + " 0"));
        // Propagation neither marks bump's receiver mutable nor finds get immutable; only the run
        // shows both.
        assertFalse(prop.contains(bump + " RC") || read("SeedingProp.immutable").contains(get));
        // The dynamic phase classifies what the run shows.
        assertTrue(read("jolden-technique/classifications/ISA-PROP-DMDH/mutable").contains(bump + " RC"));
        assertTrue(read("jolden-technique/classifications/ISA-PROP-DMDH/immutable").contains(get));
        assertTrue(new File(d + "jolden-technique/input/JoeGeneratedTests.class").exists());
        assertTrue(new File(d + "jolden.unknown").exists());
        assertTrue(new File(d + "jolden-vs-Perfect/immutable-unknown").exists());

        technique("sat4j", false);
        assertTrue(read("sat4j.mutable").contains(bump + " RC"));
        assertTrue(read("sat4j.immutable").contains(get));
        assertTrue(read("sat4j-vs-LoadJPPAH/immutable-immutable").contains(get));
        assertTrue(read("sat4j-vs-Perfect/mutable-mutable").contains(bump + " RC"));
    }
}
