package tests;

import java.io.File;
import java.io.IOException;

import joe.util.Files;

import org.junit.Assert;

/**
 * Assertions shared by the tests.
 */
public final class Utils {

    private Utils() {
        throw new IllegalStateException("no instances");
    }

    /**
     * Fails unless the file's text equals actual once all line breaks are removed from both.
     */
    public static void assertEqualIgnoreLineBreaks(File expected, String actual) throws IOException {
        // The file name leads the failure message. Removing both \r and \n lets CRLF and LF files
        // compare equal, but it also joins lines with no separator.
        Assert.assertEquals("compared with " + expected,
                Files.getFileContents(expected).replaceAll("[\r\n]", ""),
                actual.replaceAll("[\r\n]", ""));
    }
}
