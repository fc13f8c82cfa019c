package joe.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Static helpers for reading and writing text files (UTF-8).
 */
public final class Files {

    private Files() {
        throw new IllegalStateException("no instances");
    }

    /**
     * Writes the content to the file, replacing what it held.
     */
    public static void writeToFile(String content, String fileName) throws IOException {
        writeToFile(content, new File(fileName));
    }

    /**
     * Writes the content to the file, replacing what it held.
     */
    public static void writeToFile(String content, File file) throws IOException {
        // UTF-8 whatever the platform default is. FileOutputStream empties an existing file before
        // the write.
        Writer w = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8);
        try {
            w.write(content);
        } finally {
            // Closing flushes the encoder, so without it the tail of the content could be lost.
            w.close();
        }
    }

    /**
     * The lines of the file, without line terminators; an empty list for an empty file.
     */
    public static List<String> readWhole(File file) throws IOException {
        List<String> lines = new ArrayList<String>();
        BufferedReader r = getFileReader(file.getPath());
        try {
            // readLine splits at \n, \r or \r\n. A last line without a terminator is still kept.
            for (String line = r.readLine(); line != null; line = r.readLine()) {
                lines.add(line);
            }
        } finally {
            r.close();
        }
        return lines;
    }

    /**
     * The whole text of the file.
     */
    public static String getFileContents(File file) throws IOException {
        // Reads the whole file into memory; bytes that are not valid UTF-8 are replaced, not
        // reported.
        return new String(java.nio.file.Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /**
     * The number the file holds, or null if the file does not exist.
     */
    public static Long readLongFromFile(File file) {
        if (!file.exists())
            return null;
        try {
            // trim lets the number be followed by a newline. Text that is not a number throws
            // NumberFormatException unwrapped.
            return Long.valueOf(getFileContents(file).trim());
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read " + file, e);
        }
    }

    /**
     * Deletes the directory with everything in it. A missing directory is no error.
     *
     * @return true if the directory is gone afterwards
     */
    public static boolean deleteDir(File dir) {
        // a link is removed, not the folder it points to
        File[] children = java.nio.file.Files.isSymbolicLink(dir.toPath()) ? null : dir.listFiles();
        // listFiles is null for a plain file or a failed listing; then only dir itself is deleted.
        if (children != null) {
            for (File child : children) {
                deleteDir(child);
            }
        }
        // A child that cannot be deleted leaves dir non-empty, so this returns false. A dir that
        // never existed gives true.
        return dir.delete() || !dir.exists();
    }

    /**
     * Deletes the file; returns true if it was deleted.
     */
    public static boolean deleteFile(String fileName) {
        return new File(fileName).delete();
    }

    /**
     * The absolute path of rel, resolved against the project root (the working directory). A
     * trailing '/' is kept, so that callers can append file names.
     */
    public static String addProjectPath(String rel) {
        // getAbsolutePath resolves against the working directory and drops a trailing separator:
        // "out/" becomes <cwd>/out, then the '/' is put back.
        String path = new File(rel).getAbsolutePath();
        return rel.endsWith("/") ? path + "/" : path;
    }

    /**
     * A reader of the file that counts lines.
     */
    public static LineNumberReader getFileReader(String path) throws IOException {
        // UTF-8 like writeToFile; the line count starts at 0.
        return new LineNumberReader(new InputStreamReader(new FileInputStream(path),
                StandardCharsets.UTF_8));
    }
}
