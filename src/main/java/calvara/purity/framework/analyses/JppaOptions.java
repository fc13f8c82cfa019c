/*
 * Holds the options for the JPPA-based analyses: one flag, computeMutables, which defaults to
 * true. create parses an option string onto a fresh default instance. It returns plain defaults
 * for null or empty input, and prints usage and throws IllegalStateException on leftover options.
 * equals and hashCode depend only on the flag.
 */
package calvara.purity.framework.analyses;

import java.io.Serializable;

import utilMDE.Option;
import utilMDE.Options;

public final class JppaOptions implements Serializable {
    private static final long serialVersionUID = -2095572048386817536L;

    @Option("Compute the set of mutable params. If false, evething not immutable will be unknown.")
    public boolean computeMutables = true;

    /**
     * Instances come only from create or getDefault.
     */
    private JppaOptions() {
    }

    public static JppaOptions create(String args) {
        if (args != null && !args.equals("")) {
            JppaOptions jppaOptions = getDefault();
            Options options = new Options(new Object[] { jppaOptions });
            try {
                String[] strings = options.parse(args);
                if (strings.length != 0) {
                    throw new Options.ArgException("remaining unknown options " + strings);
                }
                return jppaOptions;
            } catch (Options.ArgException e) {
                options.print_usage("Unknown options to dynamic analysis: " + args);
                throw new IllegalStateException("Unknown options");
            }
        } else {
            return getDefault();
        }
    }

    public static JppaOptions getDefault() {
        return new JppaOptions();
    }

    public String getOptionsAbbr() {
        // An empty suffix when the flag is off keeps the two settings' abbreviations distinct.
        return computeMutables ? "Sound" : "";
    }

    public String toString() {
        return "JppaOptions(computeMutables:" + computeMutables + ")";
    }

    public boolean equals(Object obj) {
        if (!(obj instanceof JppaOptions))
            return false;
        JppaOptions other = (JppaOptions)obj;
        return this.computeMutables == other.computeMutables;
    }

    public int hashCode() {
        // Consistent with equals, which compares only computeMutables.
        return computeMutables ? 7 : 11;
    }
}
