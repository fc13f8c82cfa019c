/*
 * A JPPA analysis whose main class name is read, trimmed, from a file named dynamic-class in the
 * input directory. Read failures become an IllegalStateException. The abbreviation gains an H when
 * computeMutables is on.
 */
package calvara.purity.framework.analyses;

import java.io.File;
import java.io.IOException;
import java.util.List;

import joe.util.Files;

public final class RunJppa extends AbstractRunJppa {

    public String abbreviation() {
        return computeMutables() ? "JPPAH" : "JPPA";
    }

    protected String getMainClassName(List<String> targetClasses, File inDir) {
        return getContents(new File(inDir, "dynamic-class"));
    }

    private static String getContents(File file) {
        try {
            return Files.getFileContents(file).trim();
        }
        catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

}
