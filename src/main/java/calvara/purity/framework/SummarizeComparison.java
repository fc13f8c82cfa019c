/*
 * Compares the analyses of two pipeline structure files and writes reports for each input
 * directory. For each directory it builds per-node comparison summaries of the first structure
 * against the second and loads run timings through the second structure. It then writes four files
 * into that directory: an HTML table, a full LaTeX table, a short LaTeX table and a LaTeX
 * precision/recall table. Results from every directory are gathered per node, and when several
 * directories are given, the counts and timings are summed and the same four reports go to the
 * output directory. The static option fields must be set by parseCommandLine before anything else
 * reads them.
 */
package calvara.purity.framework;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import joe.util.KeyToMultiSet;
import joe.util.XMLException;

import utilMDE.Option;
import utilMDE.Options;

public class SummarizeComparison {
    /**
     * Filled in by Options from the command-line flag of the same name; parseCommandLine exits if
     * any of the three stays null.
     */
    @Option("First pipeline structure file")
    public static File firstStructure = null;
    
    @Option("Secomd pipeline structure file")
    public static File secondStructure = null;
    
    @Option("Output directory")
    public static File outputDirectory = null;
    
    /**
     * Prefixed to alternate rows of the LaTeX tables; its length is also used to indent the other
     * rows by the same amount.
     */
    private static final String GRAYROWSTRING = "\\grayrow ";
    
    /**
     * Each LaTeX cell is written as "& value" padded to this many characters; longer cells are
     * left unpadded, not cut.
     */
    private static final int COLUMN_WIDTH = 8;
    
    public static void main(String[] args) throws XMLException, IOException {
        // Must run first, because it sets the static structure and output fields read on the next
        // lines.
        List<File> dirs = parseCommandLine(args);
        AnalysisStructure firstAS = AnalysisStructure.createFromFile(firstStructure);
        AnalysisStructure secondAS = AnalysisStructure.createFromFile(secondStructure);
        KeyToMultiSet<AnalysisNode, ComparisonSummary> totalSummaries = new KeyToMultiSet<AnalysisNode, ComparisonSummary>();
        KeyToMultiSet<AnalysisNode, Long> totalTimings = new KeyToMultiSet<AnalysisNode, Long>();
        for (File dir : dirs) {
            // The summaries come from the first structure, while the timings on the next lines are
            // loaded through the second structure only.
            Map<AnalysisNode, ComparisonSummary> summaries = firstAS.buildSummaries(dir, secondAS);
            totalSummaries.addAll(summaries);
            Map<AnalysisNode, Long> timings = secondAS.loadTimingsFromFiles(dir);
            totalTimings.addAll(timings);
            // Links are turned on because each directory holds the comparison files the HTML
            // points into.
            writeHTMLSummaries(dir, summaries, timings, true);
            writeLaTeXSummaries(dir, summaries, timings);
            writeLaTeXSummariesShort(dir, summaries, timings);
            writeLaTeXPrecisionRecall(dir, summaries);
        }
        // With a single directory, the combined report would only repeat that directory's numbers,
        // so it is skipped.
        if (dirs.size() > 1) {
            Map<AnalysisNode, ComparisonSummary> summedSummaries = new LinkedHashMap<AnalysisNode, ComparisonSummary>();
            for (AnalysisNode n : totalSummaries.keySet()) {
                summedSummaries.put(n, ComparisonSummary.sumSummaries(totalSummaries.getValues(n)));
            }
            Map<AnalysisNode, Long> summedTimings = new LinkedHashMap<AnalysisNode, Long>();
            for (AnalysisNode n : totalTimings.keySet()) {
                // sum gives null when any directory lacks a timing for the node, so that node's
                // time shows as n/a.
                summedTimings.put(n, sum(totalTimings.getValues(n)));
            }
            // The output directory may not exist yet; the writers open files in it directly.
            outputDirectory.mkdirs();
            // Links are off here because the summed figures span several directories rather than
            // one directory's comparison files.
            writeHTMLSummaries(outputDirectory, summedSummaries, summedTimings, false);
            writeLaTeXSummaries(outputDirectory, summedSummaries, summedTimings);
            writeLaTeXSummariesShort(outputDirectory, summedSummaries, summedTimings);
            writeLaTeXPrecisionRecall(outputDirectory, summedSummaries);
        }
    }

    // Returns null if any of the timings is missing.
    private static Long sum(Collection<Long> values) {
        // Starts at zero, so an empty collection sums to 0, not null.
        Long result = 0L;
        for (Long l : values) {
            if (l == null) {
                return null;
            } 
            result += l;
        }
        return result;
    }

    private static List<File> parseCommandLine(String[] args) {
        Options options =
            new Options(new Object[] { SummarizeComparison.class });
        // Fills the @Option fields from the flags and returns the leftover arguments, which are
        // taken as input directory names.
        String[] inputDirNames = options.parse_and_usage(args);
        if (inputDirNames.length == 0) {
            // No directories means nothing to summarize, so it prints usage and exits with status
            // 1.
            options.print_usage("No classifications specified!", (Object[])args);
            System.exit(1);
        }
        if (firstStructure == null || secondStructure == null || outputDirectory == null) {
            options.print_usage(SummarizeComparison.class.getName(), (Object[])args);
            System.exit(1);
        }
        List<File> inputDirs = new ArrayList<File>();
        for (String dirName : inputDirNames) {
            inputDirs.add(new File(dirName));
        }
        return inputDirs;
    }

    /**
     * Writes summary.html with one heading and table per node in summaries. Each row is another
     * analysis, with one count column per pair in ClassificationPair.ALL_PAIRS, then the total,
     * the time and the time beyond the parent.
     */
    private static void writeHTMLSummaries(File outDir, Map<AnalysisNode, ComparisonSummary> summaries, Map<AnalysisNode, Long> timings, boolean doLinks) throws IOException {
        PrintStream html = startHTMLSummary(outDir);
        for (AnalysisNode myNode : summaries.keySet()) {
            ComparisonSummary summary = summaries.get(myNode);
            html.println("<h1>Comparison to " + myNode.getFullAbbreviatedName());
            if (doLinks) {
                myNode.linkToClassification(html, outDir);
            }
            html.println("</h1>");
            html.println("<table><tr><th></th>");
            for (ClassificationPair pair : ClassificationPair.ALL_PAIRS) {
                // In the tooltip, the pair's second classification belongs to myNode and its first
                // to the other analysis.
                String explanation = myNode.getFullAbbreviatedName() + " is " + pair.getSecond() + ", other is " + pair.getFirst();
                html.println("<th><abbr title=\"" + explanation + "\">" + pair.getFirstInitial() + pair.getSecondInitial() + "</abbr></th>");
            }
            html.println("<th>total</th>");
            html.println("<th>time</th>");
            html.println("<th>time delta</th>");
            html.println("</tr>");
            for (AnalysisNode otherNode : summary.getFromAnalyses()) {
                html.println("<tr><th>" + otherNode.getFullAbbreviatedName());
                if (doLinks) {
                    otherNode.linkToClassification(html, outDir);
                }
                html.println("</th>");
                // The comparison directory is built from outDir, so the file paths taken from it
                // already start with outDir.
                File compDir = myNode.getComparisonDirectory(outDir, otherNode);
                for (ClassificationPair pair : ClassificationPair.ALL_PAIRS) {
                    html.print("<td>");
                    if (doLinks) {
                        File which = pair.getOutputFile(compDir);
                        // The link goes up two levels from summary.html and then follows the path,
                        // which already includes outDir.
                        html.print("<a href=\"../../" + which.getPath() + "\">");
                    }
                    html.print(summary.getComparison(otherNode, pair));
                    if (doLinks) {
                        html.print("</a>");
                    }
                    html.println("</td>");
                }
                html.println("<td>" + summary.getTotal(otherNode) + "</td>");
                writeTime(timings, html, otherNode);
                writeTimeDelta(timings, html, otherNode);
                html.println("</tr>");
            }
            html.println("</table>");
        }
        finishHTMLSummary(html);
    }

    /**
     * Converts milliseconds to seconds with one decimal, e.g. 12345 ms gives "12.3", and prints
     * n/a when no timing was loaded.
     */
    private static void writeTime(Map<AnalysisNode, Long> timings, PrintStream html, AnalysisNode analysis) {
        Long timeMS = timings.get(analysis);
        if (timeMS == null) {
            html.println("<td>n/a</td>");
        } else {
            html.println("<td>" + round(div(timeMS, 1000)) + "</td>");
        }
    }

    // Writes the time spent beyond the parent analysis; a node's time includes its parent's.
    private static void writeTimeDelta(Map<AnalysisNode, Long> timings, PrintStream html, AnalysisNode analysis) {
        AnalysisNode parent = analysis.getParent();
        // A root node has no parent to subtract, so its full time is printed as the delta.
        if (parent == null) { 
            writeTime(timings, html, analysis);
            return;
        }
        Long timeMS = timings.get(analysis);
        Long parentTimeMS = timings.get(parent);
        // Each node's time is expected to include its parent's, so a larger parent time is treated
        // as inconsistent data and throws, rather than printing a negative delta.
        if (timeMS != null && parentTimeMS != null && parentTimeMS > timeMS) {
            throw new IllegalStateException("Node:" + analysis.getFullAbbreviatedName() + "Time:" + timeMS + " parentTime:" + parentTimeMS);
        }
        if (timeMS != null && parentTimeMS != null) {
            // Example: a child at 5000 ms with a parent at 3200 ms prints "1.8".
            html.println("<td>" + round(div(timeMS - parentTimeMS, 1000)) + "</td>");
        } else {
            html.println("<td>n/a</td>");
        }
    }
    
    private static PrintStream startHTMLSummary(File outDir) throws FileNotFoundException {
        // Overwrites any existing summary.html; the stream stays open until finishHTMLSummary
        // closes it.
        PrintStream ps = new PrintStream(new File(outDir, "summary.html"));
        ps.println("<html><head><title>Purity Comparisons</title></head>");
        ps.println("<style>table { border: 1px black outset; } td { border: 1px black inset; } </style>");
        ps.println("<body>");
        return ps;
    }
    
    private static void finishHTMLSummary(PrintStream ps) {
        ps.println("</body></html>");
        ps.close();
    }
    
    /**
     * Writes precisionRecall.tex with one row per (node, other analysis). Precision counts pairs
     * whose first classification matches (II over II and IM; MM over MM and MI); recall counts
     * pairs whose second classification matches (II over II, UI and MI). Example: ii=40, im=10,
     * ui=30, mi=10 gives an immutability precision of 80.0 and a recall of 50.0.
     */
    private static void writeLaTeXPrecisionRecall(File outDir, Map<AnalysisNode, ComparisonSummary> summaries) throws FileNotFoundException {
        PrintStream ps = startLaTeXPrecisionRecall(outDir);
        boolean isGray = false;
        for (AnalysisNode myNode : summaries.keySet()) {
            ComparisonSummary summary = summaries.get(myNode);
            for (AnalysisNode otherNode : summary.getFromAnalyses()) {
                // The shading alternates on every row across all nodes and is not reset for each
                // node.
                isGray = !isGray;
                ps.print(pad(35, lineHeader(otherNode.getFullAbbreviatedName(), isGray)));
                int ii = summary.getComparison(otherNode, ClassificationPair.II);
                int mm = summary.getComparison(otherNode, ClassificationPair.MM);
                int ui = summary.getComparison(otherNode, ClassificationPair.UI);
                int um = summary.getComparison(otherNode, ClassificationPair.UM);
                int mi = summary.getComparison(otherNode, ClassificationPair.MI);
                int im = summary.getComparison(otherNode, ClassificationPair.IM);
                double immPrecision = percent(ii, ii + im);
                double immRecall = percent(ii, ii + ui  + mi);
                double mutPrecision = percent(mm, mm + mi);
                double mutRecall = percent(mm, mm + um + im);
                printPrecisionRecall(ps, immPrecision, immRecall);
                printPrecisionRecall(ps, mutPrecision, mutRecall);
                ps.println("\\\\");
            }
        }
        finishLaTeXPrecisionRecall(ps);
    }

    private static void printPrecisionRecall(PrintStream ps, double precision, double recall) {
        // Precision is 0/0, and so NaN, when no pairs fall under the first classification; that
        // case is printed as 0.0.
        if (Double.isNaN(precision)) {
            printInColumn(ps, round(0));
        } else {
            printInColumn(ps, round(precision));
        }
        printInColumn(ps, round(recall));
    }

    private static PrintStream startLaTeXPrecisionRecall(File outDir) throws FileNotFoundException {
        PrintStream ps = new PrintStream(new File(outDir, "precisionRecall.tex"));
        // Opens the five-column table with its two header lines; the rows and the closing line
        // come from the other methods.
        ps.println("\\begin{tabular}{|l||c|c||c|c||}");
        ps.println("\\hline");
        ps.println("{\\bf Analysis} & \\multicolumn{2}{c||}{\\bf immutability \\%} & \\multicolumn{2}{c||}{\\bf mutability \\%} \\\\");
        ps.println("                &  {\\bf precision }  & {\\bf recall } & {\\bf precision } & {\\bf recall }                 \\\\");
        ps.println("\\hline");
        return ps;
    }
    
    private static void finishLaTeXPrecisionRecall(PrintStream ps) {
        ps.println("\\end{tabular}");
        ps.close();
    }
    
    /**
     * Writes summary.tex with one section per node. Each row gives nine percentages of the row's
     * total, three groups each followed by their sum, and then the time in seconds. Example:
     * total=200 and ii=50 prints 25.0 in the first column.
     */
    private static void writeLaTeXSummaries(File outDir, Map<AnalysisNode, ComparisonSummary> summaries, Map<AnalysisNode, Long> timings) throws IOException {
        PrintStream ps = startLaTeXSummary(outDir);
        boolean isGray = false;
        for (AnalysisNode myNode : summaries.keySet()) {
            ComparisonSummary summary = summaries.get(myNode);
            // Ten ampersands fill the remaining ten columns, so this heading takes up one full
            // table row.
            ps.println("{\\bf Comparison to " + myNode.getFullAbbreviatedName() + "} &&&&&&&&&&\\\\");
            for (AnalysisNode otherNode : summary.getFromAnalyses()) {
                isGray = !isGray;
                ps.print(pad(50, lineHeader(otherNode.getFullAbbreviatedName(), isGray)));
                int total = summary.getTotal(otherNode);
                int ii = summary.getComparison(otherNode, ClassificationPair.II);
                int mm = summary.getComparison(otherNode, ClassificationPair.MM);
                int ui = summary.getComparison(otherNode, ClassificationPair.UI);
                int um = summary.getComparison(otherNode, ClassificationPair.UM);
                int mi = summary.getComparison(otherNode, ClassificationPair.MI);
                int im = summary.getComparison(otherNode, ClassificationPair.IM);
                // The correct, imprecise and misclassified groups match the column groups in
                // startLaTeXSummary's header.
                int correct = ii + mm;
                int imprecise = ui + um;
                int misclassified = mi + im;
                printPercent(ps, ii, total);
                printPercent(ps, mm, total);
                printPercent(ps, correct, total);
                printPercent(ps, ui, total);
                printPercent(ps, um, total);
                printPercent(ps, imprecise, total);
                printPercent(ps, mi, total);
                printPercent(ps, im, total);
                printPercent(ps, misclassified, total);
                printTime(ps, timings, otherNode);
                ps.println("\\\\");

            }
            ps.println("\\hline");
        }
        finishLaTeXSummary(ps);
    }

    /**
     * Same rows as writeLaTeXSummaries, written to summaryShort.tex, but with only the three group
     * sums and no time column.
     */
    private static void writeLaTeXSummariesShort(File outDir, Map<AnalysisNode, ComparisonSummary> summaries, Map<AnalysisNode, Long> timings) throws IOException {
        PrintStream ps = startLaTeXSummaryShort(outDir);
        boolean isGray = false;
        for (AnalysisNode myNode : summaries.keySet()) {
            ComparisonSummary summary = summaries.get(myNode);
            for (AnalysisNode otherNode : summary.getFromAnalyses()) {
                // The flag is reset to false before every row, so no row in this table is shaded.
                isGray = false;
                ps.print(pad(50, lineHeader(otherNode.getFullAbbreviatedName(), isGray)));
                int total = summary.getTotal(otherNode);
                int ii = summary.getComparison(otherNode, ClassificationPair.II);
                int mm = summary.getComparison(otherNode, ClassificationPair.MM);
                int ui = summary.getComparison(otherNode, ClassificationPair.UI);
                int um = summary.getComparison(otherNode, ClassificationPair.UM);
                int mi = summary.getComparison(otherNode, ClassificationPair.MI);
                int im = summary.getComparison(otherNode, ClassificationPair.IM);
                int correct = ii + mm;
                int imprecise = ui + um;
                int misclassified = mi + im;
                printPercent(ps, correct, total);
                printPercent(ps, imprecise, total);
                printPercent(ps, misclassified, total);
                ps.println("\\\\");
            }
            ps.println("\\hline");
        }
        finishLaTeXSummary(ps);
    }
    
    private static void printTime(PrintStream ps, Map<AnalysisNode, Long> timings, AnalysisNode analysis) {
        Long timeMS = timings.get(analysis);
        if (timeMS == null) {
            printInColumn(ps, "n/a");
        } else {
            printInColumn(ps, round(div(timeMS, 1000)));
        }
    }
    
    /**
     * Strings longer than width come back unchanged, so spaces is never called with a negative
     * count from here.
     */
    private static String pad(int width, String s) {
        if (s.length() > width) {
            return s;
        }
        return s + spaces(width - s.length());
    }
    
    private static String spaces(int count) {
        // A negative count would make the char array size invalid, so it is rejected here with a
        // clearer message.
        if (count < 0) {
            throw new IllegalArgumentException("Argument must be > 0 but was " + count);
        }
        char[] cs = new char[count];
        Arrays.fill(cs, ' ');
        return new String(cs);
    }
    
    /**
     * Rows that are not shaded get blank space as wide as the shading command, so all analysis
     * names start in the same column.
     */
    private static String lineHeader(String name, boolean grayRow) {
        return (grayRow ? GRAYROWSTRING : spaces(GRAYROWSTRING.length())) + name;
    }
    
    private static PrintStream startLaTeXSummary(File outDir) throws FileNotFoundException {
        PrintStream ps = new PrintStream(new File(outDir, "summary.tex"));
        // Declares the eleven columns that match the nine percentages, the time and the name
        // column written by writeLaTeXSummaries.
        ps.println("\\begin{tabular}{|l||c|c|c||c|c|c||c|c|c|c|c||}");
        ps.println("\\hline");
        ps.println("{\\bf Analysis} & \\multicolumn{3}{c||}{\\bf correct \\%} & \\multicolumn{3}{c||}{\\bf imprecise \\%} & \\multicolumn{3}{c||}{\\bf misclassified \\%} & {\\bf time} \\\\");
        ps.println("               &  {\\bf imm/imm }   & {\\bf mut/mut } & sum & {\\bf unk/imm } & {\\bf unk/mut } & sum & {\\bf mut/imm } & {\\bf imm/mut } & sum      & {\\bf (s)}   \\\\");
        ps.println("\\hline");
        return ps;
    }

    private static PrintStream startLaTeXSummaryShort(File outDir) throws FileNotFoundException {
        // Written to summaryShort.tex; it is closed by the shared finishLaTeXSummary.
        PrintStream ps = new PrintStream(new File(outDir, "summaryShort.tex"));
        ps.println("\\begin{tabular}{|l||c|c|c|c|}");
        ps.println("\\hline");
        ps.println("{\\bf Analysis } & \\multicolumn{1}{c|}{\\bf correct \\%} & \\multicolumn{1}{c|}{\\bf imprecise \\%} & \\multicolumn{2}{c|}{\\bf misclassified \\%} \\\\");
        ps.println("\\hline");
        return ps;
    }
    
    /**
     * Converting to double avoids integer truncation; a zero denominator gives NaN or infinity
     * instead of throwing.
     */
    private static double div(long numerator, long denominator) {
        return ((double)numerator / (double)denominator);
    }
    
    /**
     * Example: a count of 3 out of 8 gives 37.5.
     */
    private static double percent(int count, int total) {
        return div(count, total) * 100.0;
    }

    private static void printPercent(PrintStream ps, int stat, int total) {
        printInColumn(ps, round(percent(stat, total)));
    }
    
    private static void printInColumn(PrintStream ps, String s) {
        // Starts each cell with the LaTeX column separator, e.g. "& 37.5" padded to eight
        // characters.
        ps.print(pad(COLUMN_WIDTH, "& " + s));
    }
    
    private static String round(double d) {
        // Formats with exactly one decimal, e.g. 37.46 becomes "37.5".
        return String.format("%.1f", d);
    }

    private static void finishLaTeXSummary(PrintStream ps) {
        // Shared by the full and short summary tables, which both end the same way.
        ps.println("\\end{tabular}");
        ps.close();
    }
    
}
