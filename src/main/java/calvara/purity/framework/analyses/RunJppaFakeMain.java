/*
 * Supplies a generated main class for the inherited JPPA run. getMainClassName writes
 * FakeMain.java into the input directory using MainMethodCreator and the target classes, compiles
 * it with javac against getClasspathAppend(inDir), and returns the name FakeMain. Each call
 * overwrites any earlier FakeMain there. Failures in either step become an IllegalStateException
 * that keeps the cause.
 */
package calvara.purity.framework.analyses;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintStream;
import java.util.List;

import joe.main.utilities.MainMethodCreator;
import joe.util.Command2;

/**
 * RunJppa analysis using a <i>fake main</i> created via
 * JOE's utility MainMethodCreator.
 * Needed for programs that don't have a main method.
 *
 * @see DynamicOnJoe
 *
 */
public final class RunJppaFakeMain extends AbstractRunJppa {

    private static final String FAKE_MAIN = "FakeMain";

    public String abbreviation() {
        return computeMutables() ? "JPPAFMH" : "JPPAFM";
    }

    @Override
    protected String getMainClassName(List<String> targetClasses, File inDir) {
        // The source must be written before it is compiled, and both must finish before the class
        // name is used.
        createFakeMain(targetClasses, inDir);
        compileFakeMain(inDir);
        return FAKE_MAIN;
    }

    private void compileFakeMain(File inDir) {
        try {
            String javaFile = inDir.getCanonicalPath() + File.separator + FAKE_MAIN + ".java";
            // getCanonicalPath can throw IOException, which is why this method has a catch.
            String[] compileCommand = { "javac", "-J-Xmx1024M", "-cp", getClasspathAppend(inDir), javaFile };
            System.out.println("COMPILING " + String.join(" ", compileCommand));
            Command2.exec(compileCommand, true);
        }
        catch (IOException e) {
            throw new IllegalStateException("Cannot compile " + FAKE_MAIN, e);
        }
    }

    private void createFakeMain(List<String> targetClasses, File inDir) {
        try {
            PrintStream out = new PrintStream(new File(inDir, FAKE_MAIN + ".java"));
            MainMethodCreator.createMain(targetClasses, out);
            out.close();
        }
        catch (FileNotFoundException e) {
            throw new IllegalStateException("Cannot create " + FAKE_MAIN, e);
        }
    }
}
