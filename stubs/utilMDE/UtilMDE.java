// Stand-in for the utilMDE library's UtilMDE: only the members Calvara calls.
package utilMDE;

import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;

/**
 * File utilities.
 */
public final class UtilMDE {
    private UtilMDE() {
    }

    /** Opens the named file for reading by lines, counting line numbers. */
    public static LineNumberReader lineNumberFileReader(String fileName) throws IOException {
        return new LineNumberReader(new FileReader(fileName));
    }
}
