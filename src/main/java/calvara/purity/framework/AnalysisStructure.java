package calvara.purity.framework;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import joe.util.CollectionsExt;
import joe.util.Files;
import joe.util.ParamPosition;
import joe.util.Timer;
import joe.util.Util;
import joe.util.XMLDocumentReader;
import joe.util.XMLDocumentWriter;
import joe.util.XMLException;

import jpaul.Graphs.BiDiNavigator;
import jpaul.Graphs.DiGraph;
import jpaul.Misc.Action;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The structure of analyses: a forest of {@link AnalysisNode}s, where each child
 * analysis runs on the classification produced by its parent.
 */
public final class AnalysisStructure {

    /**
     * Only top-level nodes are stored here; the rest are reached through getChildren.
     */
    private final List<AnalysisNode> roots = new ArrayList<AnalysisNode>();

    /** Name of the file in the input directory listing the target classes */
    private static final String TARGET_CLASSES_FILENAME = "target-classes";

    public List<AnalysisNode> getRoots() {
        return Collections.unmodifiableList(roots);
    }
    
    /**
     * Executes each visited analysis node and records its accumulated running time.
     */
    private final class AnalysisExecutor implements Action<AnalysisNode> {

        private final File inDir;
        private final File outDir;
        private final File tempDir;
        private final Set<ParamPosition> mutable;
        private final List<String> classes;
        private final Set<ParamPosition> immutable;

        /** Keeps track of cumulative accumulation of times along the way. */
        private final Map<AnalysisNode, Long> times
                = new LinkedHashMap<AnalysisNode, Long>();
		/**
		 * This is null when no graph build time was recorded, in which case the time cannot be
		 * adjusted for analyses that use graphs.
		 */
		private final Long pdgCreationTime;

        private AnalysisExecutor(File inDir, File outDir, File tempDir,
                Set<ParamPosition> mutable, List<String> classes, Set<ParamPosition> immutable) {
            this.inDir = inDir;
            this.outDir = outDir;
            this.tempDir = tempDir;
            this.mutable = mutable;
            this.classes = classes;
            this.immutable = immutable;
            // The build time is read once per executor, from the input directory, not the output
            // directory.
            pdgCreationTime = BuildParameterGraphs.readBuildTime(inDir);
        }

        public void action(AnalysisNode n) {
            Timer timer = new Timer();
            timer.startTiming();
            // The measured time covers reading the input, running the analysis and saving the
            // result for this node only.
            n.execute(this.classes, this.mutable, this.immutable, outDir, inDir, tempDir);
            timer.stopTiming();
            
            recordAndSaveTime(n,timer.getTimeElapsedMillis());
        }

		private void recordAndSaveTime(AnalysisNode n, long timeMS) {
			// The time is recorded before saving, so children can add to it even if saving is
			// skipped below.
			Long time = recordAccumulatedTime(n, timeMS);
			
			File timingsFile = n.getTimingsFile(outDir);
			if( timingsFile.exists() ) {
				// The old file is removed first, so a missing graph build time leaves no timing
				// file behind instead of an old value.
				timingsFile.delete(); // just get rid of the old version
			}
			
			if (n.usesParameterGraphs()) {
                // Without the graph build time, no time is saved for this node; the executor still
                // records it in memory.
                if( pdgCreationTime == null ) {
					System.err.println("Time for PDG generation is needed but not found");
					return;
				}
				// The graph build time is added only to the saved value, not to the times map, so
				// it is counted once per saved value and not carried down to children.
				time += pdgCreationTime;
			}
			
			// Put the accumulated time in the record
			saveTimeInFile(n, time);
		}

		private void saveTimeInFile(AnalysisNode n, Long time) {
			try {
				File timingsFile = n.getTimingsFile(outDir);
				// getParentFile is never null here, because the file is always built under
				// timings/.
				timingsFile.getParentFile().mkdirs(); // ensure timings directory exists
				Files.writeToFile(String.valueOf(time), timingsFile);
			} catch( IOException e ) {
				throw new IllegalStateException("Problem writing to timings file", e);
			}
		}

        @SuppressWarnings("boxing")
        private Long recordAccumulatedTime(AnalysisNode n, long timeMS) {
            // Each node may be timed only once per run.
            if( this.times.containsKey(n) ) {
                throw new IllegalStateException("Time already measured for "
                        + n.getFullAbbreviatedName() + " in " + this.times);
            }

            // if no parent, then just save the actual time
            if( n.getParent() == null ) {
                this.times.put(n, timeMS);
            }
            else {
                AnalysisNode p = n.getParent();
                // The parent must be timed first; the depth-first traversal has to visit parents
                // before children.
                if( !this.times.containsKey(p) ) {
                    throw new IllegalStateException("Parent time missing for " + n.getFullAbbreviatedName() + " in " + this.times);
                }

                // The time adds up along the path. For example, parent 100 ms and child 30 ms save
                // 130 ms for the child.
                this.times.put(n, this.times.get(p) + timeMS);
            }
            
            // return the generated time
            return this.times.get(n);
        }
        
    }

    /**
     * Navigates through the hierarchy of AnalysisNodes.
     * This class always returns an immutable {@link List} for {@link #next(AnalysisNode)}
     * and {@link #prev(AnalysisNode)}.
     */
    private static class AnalysisNav implements BiDiNavigator<AnalysisNode> {
        public List<AnalysisNode> next(AnalysisNode n) {
            return n.getChildren();
        }

        public List<AnalysisNode> prev(AnalysisNode n) {
            AnalysisNode parent = n.getParent();
            // Roots have no predecessors.
            if (parent == null)
                return Collections.emptyList();
            return Collections.singletonList(parent);
        }
    }
    
    
    /**
     * Returns a {@link DiGraph} of the analysis hierarchy.
     */
    private DiGraph<AnalysisNode> getGraph() {
        return DiGraph.diGraph(this.getRoots(), new AnalysisNav());
    }

    private List<String> readTargetClasses(File inputDirectory) throws IOException {
        return Files.readWhole(new File(inputDirectory, TARGET_CLASSES_FILENAME));
    }
    
    /**
     * Gives all potential nodes in this structure.  Don't mess
     * with the set or its contents; they're part of the structure
     * itself.
     */
    private Set<AnalysisNode> getAllNodes() {
        // This gives the nodes reachable from the roots.
        return this.getGraph().vertices();
    }

    /**
     * Runs every analysis of this structure, parents before children.
     * @arg precalculatedMutable parameters known to be mutable beforehand
     * @arg precalculatedImmutable parameters known to be immutable beforehand
     * @arg outputDirectory the directory where results are written
     * @arg inputDirectory the directory from which the target classes file can be read
     */
	public void executeAllAnalyses(
	        Set<ParamPosition> precalculatedMutable,
	        Set<ParamPosition> precalculatedImmutable,
            File outputDirectory, File inputDirectory) throws IOException {
	    
	    List<String> targetClasses = readTargetClasses(inputDirectory);

	    outputDirectory.mkdirs();

	    // create an empty extra-params file
	    File extraParams = new File(outputDirectory, "extra-params");
	    // The file is cleared at the start because findExtraParameters only appends.
	    extraParams.delete();
	    extraParams.createNewFile();
	    
	    // create a clean temp directory, just in case
        File tempDirectory = new File("temp"); 
        // The temp directory is relative to the working directory, not to the output directory.
        Files.deleteDir(tempDirectory);
        tempDirectory.mkdir();
	    
	    // recursively execute the nodes
	    this.getGraph().dfs(new AnalysisExecutor(inputDirectory, outputDirectory,
	                                             tempDirectory, precalculatedMutable,
	                                             targetClasses, precalculatedImmutable), null);

	    // A non-empty file means some analysis classified library parameters that were not
	    // precalculated.
	    if (extraParams.length() != 0) {
	        System.err.println(
	                "\n\n\n*** Some analyses classified library parameters " +
	                                "that were not precalculated; see extra-params file. ***\n");
	    }
	}
	
	/**
	 * Intended to load all the times for an entire structure.
	 */
	public Map<AnalysisNode, Long> loadTimingsFromFiles(File outputDirectory) {
	    Map<AnalysisNode, Long> result = new LinkedHashMap<AnalysisNode, Long>();
	    for( AnalysisNode n : this.getAllNodes() ) {
	        File timingsFile = n.getTimingsFile(outputDirectory);
	        Long time = Files.readLongFromFile(timingsFile);
	        // A missing timing file gives null, which is stored as it is, so callers must handle
	        // null times.
	        if( time != null && time < 0 ) throw new IllegalStateException("Negative time:" + time);
	        result.put(n,time);
	    }
	    return result;
	}
	
	/**
	 * Builds summaries for all the nodes in this analysis and given analysis.
	 */
	public Map<AnalysisNode, ComparisonSummary> buildSummaries(File outputDirectory, AnalysisStructure other) throws IOException {
	    Set<AnalysisNode> toNodes = this.getAllNodes();
	    Set<AnalysisNode> fromNodes = other.getAllNodes();
	    
	    Map<AnalysisNode, ComparisonSummary> summaries = new LinkedHashMap<AnalysisNode, ComparisonSummary>();

	    // for each row, create a summary
	    for( AnalysisNode toNode : toNodes ) {
	        ComparisonSummary summary = new ComparisonSummary(toNode);

	        // for each column, retrieve results
	        for( AnalysisNode fromNode : fromNodes ) {
	            File compDir = toNode.getComparisonDirectory(outputDirectory, fromNode);

	            for( ClassificationPair pair : ClassificationPair.ALL_PAIRS ) {
	                // read each type of result in a pair
	                int size = Files.readWhole(pair.getOutputFile(compDir)).size();
	                // add it to the summary
	                summary.addComparison(fromNode, pair, size);
	            }
	        }
	        summaries.put(toNode, summary);
	    }

	    // return the map
	    return summaries;
	}
	
	
	/**
	 * Builds summaries for all the nodes in this analysis.
	 */
	public Map<AnalysisNode, ClassificationSummary> buildClassificationSummaries(File outputDirectory) throws IOException {
	    Set<AnalysisNode> nodes = this.getAllNodes();
	    
	    Map<AnalysisNode, ClassificationSummary> summaries = new LinkedHashMap<AnalysisNode, ClassificationSummary>();
	    
	    // for each row, create a summary
	    for( AnalysisNode n : nodes ) {
	        File classDir = n.getClassificationDirectory(outputDirectory);

	        // read results
            int m = Files.readWhole(new File(classDir, "mutable")).size();
            int i = Files.readWhole(new File(classDir, "immutable")).size();
            int u = Files.readWhole(new File(classDir, "unknown")).size();
            
            // add it to the summary
            summaries.put(n, new ClassificationSummary(m, i, u));
	    }

	    // return the map
	    return summaries;
	}

	
	/**
	 * Every pair is compared, including a node with itself when the other structure is this one. A
	 * null file means no class filtering.
	 */
	public void compareAllPairs(File outputDirectory, AnalysisStructure other, File handCheckedFile) throws IOException {
	    Set<AnalysisNode> myNodes = this.getAllNodes();
	    Set<AnalysisNode> otherNodes = other.getAllNodes();
	    
	    List<String> handCheckedClasses = null;
	    if( handCheckedFile != null ) {
	        handCheckedClasses = Files.readWhole(handCheckedFile);
	    }
	    
	    for( AnalysisNode myNode : myNodes ) {
	        for( AnalysisNode otherNode : otherNodes ) {
	            myNode.doComparison(outputDirectory, otherNode, handCheckedClasses);
	        }
	    }
	}
    
    public static AnalysisStructure createFromFile(File file) throws XMLException {
        // This takes the first child, not the first element, so leading comments or whitespace
        // make the cast or the tag check fail.
        Element root = (Element)XMLDocumentReader.parseXMLFile(file).getFirstChild();
        if( !root.getTagName().equals("structure") ) throw new XMLException("document root must be <structure>!");
        
        AnalysisStructure as = new AnalysisStructure();
        for( Element child : XMLDocumentReader.elementChildren(root) ) {
            // require all children to be <analysis> tags
            if( !child.getTagName().equals("analysis") ) {
                throw new XMLException("expected <analysis>");
            }
            
            // Each root and its whole subtree are built recursively.
            as.roots.add(AnalysisNode.createFromElement(child));
        }
        
        
        return as;
    }

    public Element toXMLElement(Document D) {
        Element E = D.createElement("structure");
        for( AnalysisNode root : this.getRoots() ) {
            E.appendChild(root.toXMLElement(D));
        }
        return E;
    }
    
    public String toXMLString() throws XMLException {
        Document d = XMLDocumentWriter.newDocument();
        Element elt = this.toXMLElement(d);
        return XMLDocumentWriter.toXMLString(elt);
    }

    @Override
    public String toString() {
        Collection<?> c = this.getAllNodes();
        // The empty case is handled on its own, so join is never called with no lines.
        if (c.isEmpty())
            return "";
        // The sorted lines give an output that does not depend on the traversal order.
        return CollectionsExt.join(Util.newLine,
                                   CollectionsExt.sort(
                                   CollectionsExt.toStringLines(c)));
    }
}
