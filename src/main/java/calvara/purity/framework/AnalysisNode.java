package calvara.purity.framework;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import joe.main.utilities.ParameterClassification;
import joe.util.MethodOrCtorSignature;
import joe.util.ParamPosition;
import joe.util.XMLDocumentReader;
import joe.util.XMLException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A node formed as part of an {@link Analysis}.  An {@link Analysis} is a representation
 * of a particular technique or run configuration.
 * This class should be self-contained in that it should be able to give its various names,
 * and know what other AnalysisNodes it depends on.  
 * The structure of analyses are organized in an {@link AnalysisStructure}.
 * Every AnalysisNode must give a way to run it on a set of classes.
 */
public final class AnalysisNode {
	
	/** Subdirectory where comparisons between analysis pairs are saved */
	public static final String DIR_COMPARISONS = "comparisons";
	/** Subdirectory where parameter classifications are saved */
	public static final String DIR_CLASSIFICATIONS = "classifications";
	/** Subdirectory where timing information is saved */
	public static final String DIR_TIMINGS = "timings";

	
	/**
	 * The name to give the class that is an instance of {@link Analysis}
	 * to realize this node's analysis.  This can be either a fully-qualified
	 * class name, or just the final component of the name, in which case
	 * <code>calvara.purity.framework.analyses.</code> is automatically prefixed.
	 */
	private final String className;
	
	/** The parent of this node; null for a root */
	private final AnalysisNode parent;
	
	/** The nodes using this node as their parent */
	private final List<AnalysisNode> children = new ArrayList<AnalysisNode>();
	
	/**
	 * This is true when the skip attribute of the element is present and non-empty, whatever its
	 * value; a skipped node still takes part in the traversal.
	 */
	private final boolean skip;

    /** The argument string passed to the underlying analysis */
    private final String args;
    
    /** The abbreviation for this analysis; we buffer it to guarantee consistency */
    private String abbreviation;
    
    /** The actual analysis; instantiated the first time it's needed */
    private Analysis analysis;

	/**
	 * Please use {@link #addChild(String, boolean, String)}
	 * to create a new node.  {@link #createFromElement(Element)} does this for us.
	 */
	private AnalysisNode(String className, AnalysisNode parent, boolean skip, String args) {
		// A null name is rejected here, because getClassName, getFullName and hashCode all use it
		// without a check.
		if( className == null ) throw new IllegalArgumentException("Null className");
		this.className = className;
		this.parent = parent;
		this.skip = skip;
		this.args = args;
	}
	
	/**
     * Please use {@link #addChild(String, boolean, String)}
     * to create a new node.  {@link #createFromElement(Element)} does this for us.
	 */
	private AnalysisNode(String className, boolean skip, String args) {
	        // A node built without a parent is a root; getFullName and getInputPC both treat a
	        // null parent that way.
	        this(className,null,skip,args);
	    }
	
	/**
	 * A convenience method that will safely create the root
	 * of the tree.
	 * @param analysisClass name of the analysis to create
	 * @param skip true iff this analysis should be skipped
     * @param analysisArgs arguments to feed to analysis
     */
    private static AnalysisNode createRoot(String analysisClass, boolean skip, String analysisArgs) {
        return new AnalysisNode(analysisClass,skip,analysisArgs);
    }

    /**
     * Creates a new node, or possibly an entire tree, based on the information
     * contained in the given XML element.
     * @throw XMLException if <code>E</code> is not a valid representation of
     *   an AnalysisNode (including a recursive tree).
     */
    public static AnalysisNode createFromElement(Element E) throws XMLException {
        return createFromElement(E, null);
    }
    
	private static AnalysisNode createFromElement(Element E, AnalysisNode parent) throws XMLException {
		// sanity checking of arguments
		if( !E.getTagName().equals("analysis") )
			throw new XMLException("can only create analysis node from <analysis>!");
		
		// actually parse out the node
		String analysis = E.getAttribute("class");
		// getAttribute gives an empty string for a missing attribute, so the length test catches
		// both an absent and an empty class.
		if( analysis.length() == 0 )
			throw new XMLException("<analysis> needs a class attribute");

        // A missing args attribute becomes "", never null, which keeps equals and hashCode free of
        // null checks.
        String args = E.getAttribute("args");
        
        // Any non-empty skip value turns skipping on, so skip="false" still skips.
        boolean doSkip = ( E.getAttribute("skip").length() != 0 ); 
		
        AnalysisNode n;
		
		// if no parent, this is a root node
		if( parent == null )
		    n = createRoot(analysis, doSkip, args);

		// otherwise, add this node as a child of the given parent
		else
		    n = parent.addChild(analysis, doSkip, args);

		// Children are built after their parent exists, so each one can attach through addChild;
		// the document order gives the order of the children.
		for( Element child : XMLDocumentReader.elementChildren(E) ) {
			// require all children to be <analysis> tags
			if( !child.getTagName().equals("analysis") ) {
				// Any other element ends the whole parse, not just this subtree.
				throw new XMLException("expected <analysis>");
			}

			// recursively create new child analysis nodes
			createFromElement(child,n);
		}

		// Done.
		return n;
	}

	
	/**
	 * @return an XML representation of this node and all children.
	 */
	public Element toXMLElement(Document D) {
		Element E = D.createElement("analysis");
		E.setAttribute("class", className);
		// Empty args are left out, so writing and parsing again gives the same "" value back. Skip
		// is never written, so it is lost on a round trip.
		if (!"".equals(args))
		    E.setAttribute("args", args);
		for( AnalysisNode child : this.getChildren() ) {
			E.appendChild(child.toXMLElement(D));
		}
		return E;
	}

	
	
	public boolean getSkip() {
		return this.skip;
	}
	
	/**
	 * The name of the class implementing this particular analysis.
	 */
	public String getIndividualName() {
		return this.className;
	}
	
	/**
	 * The abbreviation used by this particular analysis.
	 */
	public String getAbbreviation() {
	    // The abbreviation is cached after the first call, so the same value is used later for
	    // directory and file names even if the analysis would give a different one.
	    if (this.abbreviation == null)
	        this.abbreviation = getAnalysis().abbreviation();
	    return this.abbreviation;
	}
	
	/**
	 * The fully-qualified name of the analysis corresponding to this node.
	 */
	public String getClassName() {
        // Any dot counts as qualified. For example, "Foo" becomes
        // calvara.purity.framework.analyses.Foo, while "a.Foo" is used as it stands.
        if( this.getIndividualName().contains(".") ) {
            return this.getIndividualName();
        }
        else {
            return "calvara.purity.framework.analyses." + this.getIndividualName();
        }
	}
	
	public AnalysisNode getParent() {
		return parent;
	}
	
	public List<AnalysisNode> getChildren() {
		// we don't want clients to be able to muck with our children
		return Collections.unmodifiableList(children);
	}
	
	/**
	 * Gives a unique name for every node.
	 * 
	 * @return A {@link String} consisting of every ancestor's
	 *         {@link #getIndividualName()}, separated by
	 *         hyphens (<code>-</code>).
	 */
	public String getFullName() {
		// This walks up to the root, for example Root-Child-Leaf; it is used by equals.
		if( this.parent == null )
			return this.getIndividualName();
		else
			return this.parent.getFullName() + "-" + this.getIndividualName();
	}
	
	/**
	 * Use this everywhere instead of the full-name if possible.
	 */
	public String getFullAbbreviatedName() {
		// Directory and timing-file names come from this path, so two sibling nodes with the same
		// abbreviation share output files.
		if( this.parent == null )
			return this.getAbbreviation();
		else
			return this.parent.getFullAbbreviatedName() + "-" + this.getAbbreviation();		
	}
	
	/**
	 * This is the only way to attach a child, because getChildren returns a read-only view.
	 */
	public AnalysisNode addChild(String name, boolean skip, String args) {
		AnalysisNode n = new AnalysisNode(name, this, skip, args);
		this.children.add(n);
		return n;
	}
	
	/**
	 * @return The result of {@link #getFullAbbreviatedName()}.
	 */
	@Override
	public String toString() {
		return this.getFullAbbreviatedName();
	}

	
	
	public Analysis getAnalysis() {
		// The analysis is created lazily and only once; later calls return the same instance.
		if( this.analysis != null ) {
		    return this.analysis;
		}
		else {
    		// try creating the analysis through Java's reflection
    	    try {
    			Class<?> Cls = Class.forName(this.getClassName());
    			// The class needs a public no-argument constructor. A class that is not an
    			// Analysis fails here with a ClassCastException.
    			Analysis A = (Analysis)Cls.newInstance();
    			A.init(this, this.args); // hand the args to the analysis
    			this.analysis = A;
    			return A;
    		} catch( ClassNotFoundException e ) {
    			// Every reflection failure is wrapped as an unchecked exception, so a bad class
    			// name only shows up on first use.
    			throw new IllegalStateException(e);
    		} catch( ClassCastException e ) {
    			throw new IllegalStateException(e);
    		} catch( InstantiationException e ) {
    			throw new IllegalStateException(e);
    		} catch( IllegalAccessException e ) {
    			throw new IllegalStateException(e);
    		}
		}
	}
	

	/**
	 * This method is used by a {@link AnalysisStructure} rather than run directly.
	 */
	public void execute(List<String> targetClasses,
	        Set<ParamPosition> precalculatedMutables,
	        Set<ParamPosition> precalculatedImmutables,
	        File outputDirectory, File inputDirectory, File tempDirectory) {

	    // defend against the children changing anything...
	    targetClasses = Collections.unmodifiableList(targetClasses);
	    
	    // The analysis is created even for a skipped node, so a bad class name fails the run even
	    // when the node is skipped.
	    try {
	        // short-circuit skip states
	        Analysis A = this.getAnalysis();
	        if( this.getSkip() ) {
	            System.err.println("SKIPPING: " + this.getFullAbbreviatedName());
	            // A skipped node writes no classification, so any child reading its parent's
	            // directory depends on what an earlier run left there.
	            return;
	        }
	        else {
	            System.err.println("RUNNING:  " + this.getFullAbbreviatedName());
	        }

	        // The input comes from the parent's saved classification on disk, so the parent must
	        // have run and saved first.
	        ParameterClassification inPC = this.getInputPC(outputDirectory, targetClasses);
	        // The precalculated sets are added after the parent's result, on top of what the
	        // parent decided.
	        inPC.addAllMutable(precalculatedMutables);
	        inPC.addAllImmutable(precalculatedImmutables);
	        System.out.println("Classification before analysis: " + inPC);

	        // create the classification directory
	        getClassificationDirectory(outputDirectory).mkdirs();
	        
	        // Targets, input classification and directories are bundled into one parameter object
	        // for the analysis.
	        ParameterClassification outPC = A.run(new AnalysisParameters(
	                targetClasses, inPC, inputDirectory, outputDirectory, tempDirectory));

	        // The disjointness check runs before any filtering, so every conflict is found,
	        // including conflicts in library parameters.
	        outPC.verifyDisjoint();

	        // Library parameters are logged before justTheseClasses drops them from the result.
	        findExtraParameters(outPC, targetClasses, precalculatedMutables,
	                                        precalculatedImmutables,
	                            new File(outputDirectory, "extra-params"));

	        // After this step the saved output covers only the target classes.
	        outPC.justTheseClasses(targetClasses);

	        // This keeps the mutable, immutable and unknown counts comparable between nodes.
	        outPC.ensureAllAreClassified(targetClasses);

	        // Can't have ClassInits messing up stats.
	        outPC.removeClassInits();

            System.out.println("Classification after analysis: " + outPC);
	        
	        // The result is saved only after all filtering, because children and comparisons read
	        // it from disk.
	        this.saveClassificationToDirectory(outputDirectory, outPC);
	    }
	    catch( IOException e ) {
	        // An I/O failure ends the whole traversal.
	        throw new IllegalStateException(e);
	    }
	}

    /**
     * Go through the given parameter classification; any parameters that are not in the class list
     * and that aren't found in the given precalculated values are written to the file.
     */
    private void findExtraParameters(ParameterClassification pc,
            List<String> targetClasses, Set<ParamPosition> precalculatedMutables,
            Set<ParamPosition> precalculatedImmutables, File outputFile)
            throws IOException {
        
        // The file is opened in append mode, so each node adds to the file that executeAllAnalyses
        // empties at the start.
        FileWriter fw = new FileWriter(outputFile, true);
        for(ParamPosition pp : pc.getMutable()) {
            MethodOrCtorSignature sig = pp.getSignature();
            Class<?> cls = sig.getDeclaredClass();
            String clsName = cls.getName();
            if (! targetClasses.contains(clsName) &&
                    ! precalculatedMutables.contains(pp)) {
                // Each line has the form "MUTABLE: <signature> <position>".
                fw.write("MUTABLE: " + sig.toString() + " " + pp.getPosition() + "\n");
            }
        }
        for(ParamPosition pp : pc.getImmutable()) {
            MethodOrCtorSignature sig = pp.getSignature();
            Class<?> cls = sig.getDeclaredClass();
            String clsName = cls.getName();
            if (! targetClasses.contains(clsName) &&
                    ! precalculatedImmutables.contains(pp)) {
                fw.write("IMMUTABLE: " + sig.toString() + " " + pp.getPosition() + "\n");
            }
        }
        // The writer is closed only when no write fails.
        fw.close();
    }

    private ParameterClassification getInputPC(File outputDirectory,
            List<String> targetClasses) throws IOException {
        // if we have no parent, then we have no entry-class classification...
        if( this.getParent() == null ) {
            // A root starts with every parameter of the target classes as unknown.
            return ParameterClassification.entirelyUnknown(targetClasses);
        }
        
        else {
            // The copy keeps the child's changes from altering the parent's loaded classification.
            return new ParameterClassification(
                    this.getParent().readClassificationFromDirectory(outputDirectory));
        }
    }
	
	public File getTimingsFile(File outputDirectory) {
		File fTimings = new File(outputDirectory, AnalysisNode.DIR_TIMINGS);
		// The timing file is named after the full abbreviated path, under timings/.
		return new File(fTimings, this.getFullAbbreviatedName());
	}
	
	public File getClassificationDirectory(File outputDirectory) {
        File fClasses = new File(outputDirectory, AnalysisNode.DIR_CLASSIFICATIONS);
        // Each node has its own directory at classifications/<full abbreviated name>.
        return new File(fClasses, this.getFullAbbreviatedName());
    }
	
	/**
	 * Reads the parameter classification of this analysis from the output directory.
	 */
	public ParameterClassification readClassificationFromDirectory(File outputDirectory) throws IOException {
	    // This needs the node's classification to have been saved earlier in the same output
	    // directory.
	    return ParameterClassification.readFromDirectory(getClassificationDirectory(outputDirectory));
	}
	
	/**
	 * Writes the given parameter classification.
	 */
	public void saveClassificationToDirectory(File outputDirectory, ParameterClassification pc) throws IOException {
	    File dir = getClassificationDirectory(outputDirectory);
	    // mkdirs is called again here, so saving does not depend on execute having created the
	    // directory.
	    dir.mkdirs();
	    
	    pc.saveToDirectory(dir);
	}
	
    /**
     * Prints links to the generated classifications of this analysis.
     * @arg ps The stream to print to.
     * @arg outputDirectory The outputDirectory of the analysis, used to find the actual files to link to.
     */
    void linkToClassification(PrintStream ps, File outputDirectory) {
        File classifications = this.getClassificationDirectory(outputDirectory);
        ps.print("(");
        for(String type : new String[]{"mutable","immutable","unknown"} ) {
            String mini = type.substring(0,1).toUpperCase();
            // The href goes up two levels, so it only resolves from a page two directories below
            // the place the relative path starts from.
            ps.print(" <a href=\"../../" + classifications.getPath() + "/" + type + "\">" + mini + "</a> ");
        }
        ps.print(")");
    }
	
	public File getComparisonDirectory(File outputDirectory, AnalysisNode other) {
        File fComparisons = new File(outputDirectory, AnalysisNode.DIR_COMPARISONS);
        // The path is comparisons/<this>/<other>; the pair is ordered, so A vs B and B vs A are
        // stored separately.
        File f1 = new File(fComparisons, this.getFullAbbreviatedName()); 
        return new File(f1, other.getFullAbbreviatedName());
    }

    public void doComparison(File outputDirectory, AnalysisNode other, List<String> handCheckedClasses)
            throws IOException {
        // Both nodes must already have saved classifications in this output directory.
        ParameterClassification myPC = this.readClassificationFromDirectory(outputDirectory);
        ParameterClassification otherPC = other.readClassificationFromDirectory(outputDirectory);
        
        // A null list means the whole classification is compared.
        if( handCheckedClasses != null ) {
            myPC.justTheseClasses(handCheckedClasses);
            otherPC.justTheseClasses(handCheckedClasses);
        }
        
        File compareDir = this.getComparisonDirectory(outputDirectory, other);
        // The directory is created before writing.
        compareDir.mkdirs(); // ensure it exists
        
        myPC.writeComparisonToDirectory(otherPC, compareDir, true);
    }
    
    
    
    /**
     * Two nodes are equal only if their ancestor chains and their args are equal. Skip is not
     * compared.
     */
    @Override
    public boolean equals(Object o) {
    	// The parent check only runs when this node has a parent; a root can still match a child
    	// through its full name.
    	if( !(o instanceof AnalysisNode) ) return false;
    	AnalysisNode n = (AnalysisNode)o;
    	
    	// must have the same parent
    	if( this.getParent() != null ) {
    		if( n.getParent() == null ) return false;
    		if( !this.getParent().equals(n.getParent()) ) return false;
    	}

    	// Comparing args here matters because nodes with the same full name but different args are
    	// different nodes.
    	return this.getFullName().equals(n.getFullName()) && this.args.equals(n.args);
    }
    
    /**
     * The hash multiplies the hashes of the class name, the parent and the args, in line with
     * equals. A zero factor makes the whole product zero.
     */
    @Override
    public int hashCode() {
    	// these are the only fields that define this particular node (and any potential ancestors)...
    	return this.className.hashCode()
    			*(this.getParent() == null ? 1 : this.getParent().hashCode())
    			*this.args.hashCode();
    }

    /**
     * Returns true iff this analysis or one of its potential ancestors
     * needs parameter graphs.
     */
    public boolean usesParameterGraphs() {
        // Graph use is inherited: if any ancestor needs parameter graphs, the timing must include
        // the graph build time.
        AnalysisNode p = getParent();
        if (p == null)
            return getAnalysis().usesParameterGraphs();
        else
            return getAnalysis().usesParameterGraphs() || p.usesParameterGraphs();
    }

}
