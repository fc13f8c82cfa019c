package calvara.purity.framework;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import joe.util.Files;
import joe.util.SerializationHelper;
import joe.util.Timer;

import calvara.purity.callgraph.CallGraphGenerator;
import calvara.purity.callgraph.ParameterGraph;

import utilMDE.Option;
import utilMDE.Options;

/**
 * Taking an input directory which represents the input for a particular phase of the analysis,
 * this class generates the parameter graphs.  It also records the total time required to perform that
 * task in a single file.
 */
public class BuildParameterGraphs {

    public static final String PARAM_GRAPH_ALIASED = "param-graph-aliased";
    public static final String PARAM_GRAPH_UNALIASED = "param-graph-unaliased";
    
    /**
     * The file name is shared between main, which writes it, and readBuildTime, which reads it.
     */
    private static final String GRAPH_CREATION_TIME = "param-graphs-time";

    /** Only option: Input directory */
    @Option("Directory containing input files")
    public static File inputDirectory = null;
    
    public static void main(String[] args) throws IOException {
        parseCommandLine(args);
        
        // This file name matches the one AnalysisStructure reads.
        File targetClasses = new File(inputDirectory, "target-classes");
        File unaliased = new File(inputDirectory, PARAM_GRAPH_UNALIASED);
        File aliased = new File(inputDirectory, PARAM_GRAPH_ALIASED);
        
        List<String> classes = Files.readWhole(targetClasses);
        
        // start timing
        Timer timer = new Timer();
        // The timing covers building and serializing both graphs.
        timer.startTiming();
        
        ParameterGraph pgUnaliased = new CallGraphGenerator(classes)
                                                .generateParameterGraph();
        // The second generator gets the flag set to true, which produces the aliased graph.
        ParameterGraph pgAliased = new CallGraphGenerator(classes, true)
                                                .generateParameterGraph();
        
        // save them
        SerializationHelper.writeSerialized(unaliased, pgUnaliased);
        // Both graph files are written before the time, so the time file is only written after a
        // full build.
        SerializationHelper.writeSerialized(aliased, pgAliased);
        
        // stop timing
        timer.stopTiming();
        // The time is written in milliseconds as plain text, which readBuildTime parses.
        Files.writeToFile(String.valueOf(timer.getTimeElapsedMillis()), timeFile(inputDirectory));
    }
    
	/** Returns time in milliseconds */
	public static Long readBuildTime(File inDir) {
		Long time = Files.readLongFromFile(timeFile(inDir));
        // This returns null when the file is missing; negative values are rejected.
        if( time != null && time < 0 ) throw new IllegalStateException("Negative time:" + time);
        return time;
	}

	/**
	 * Returns a file where time is saved.
	 */
	private static File timeFile(File inDir) {
		return new File(inDir, GRAPH_CREATION_TIME);
	}
    
    /**
     * Parses the command line; prints usage and exits on unknown options or a missing input directory.
     */
    private static void parseCommandLine(String[] args) {
        Options options = new Options(new Object[]{BuildParameterGraphs.class});
        String[] strings = options.parse_and_usage(args);
        // Leftover arguments are treated as unknown options and end the process.
        if( strings.length != 0 ) {
            options.print_usage("Unknown options: " + Arrays.toString(strings), (Object[])args);
            System.exit(1);
        }
        
        // The input directory is required; without it, usage is printed and the process exits with
        // status 1.
        if( inputDirectory == null ) {
            options.print_usage(BuildParameterGraphs.class.getName(),(Object[])args);
            System.exit(1);
        }
    }
    
}
