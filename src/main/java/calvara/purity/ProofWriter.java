/*
 * Writes a text proof log, but only when built with a path that opens; otherwise every method does
 * nothing. setModified records the current modified object and its call stack. Their header lines
 * are written only on the first setImpure that follows, so a modified object with no impure
 * positions leaves nothing in the file. Each setImpure then adds one "Non Pure" line. writePath
 * adds a raw line, and writes are flushed straight away.
 */
package calvara.purity;

import java.io.FileWriter;
import java.io.IOException;

import joe.util.ParamPosition;

/**
 * This class is responsible for writing proofs to a file.
 * For each modified instance it writes
 * <p>
 * "Modified instance:" followed by the instance<br>
 * "Call Stack:" followed by the call stack<br>
 * "Non Pure " followed by each impure parameter position
 */
public class ProofWriter<AnalysisInstance, AnalysisHeapObject>{

	/**
	 * Static, so it is shared by every writer; setImpure checks it as a substring of a position's
	 * signature string.
	 */
	public static String methodToTrack = null;
    
    /**
     * Null when no path was given or opening failed, and isWithProof tests exactly this.
     */
    private FileWriter output = null;
    private AnalysisHeapObject currModified;
    /**
     * Stays true until the header for currModified has been written.
     */
    private boolean firstImpureObjectForModified;
    private String callStack;
	private IHeap<AnalysisInstance> heap;
    
    /**
     * An IOException on opening is reported to stderr, and the writer goes on in no-proof mode.
     */
    public ProofWriter(String output_proof_path, IHeap<AnalysisInstance> heap) {
        if (output_proof_path!=null) {
            try {
                output = new FileWriter(output_proof_path);
            } catch (IOException e) {
                System.err.println("Couldn't create proof writer for the dynamic anaylsis " +
                "using path "+output_proof_path+ " Continuing without writing proofs");
            }
        }
		this.heap = heap;
    }
    

    /**
     * Checks for null only in proof mode; an IO failure on flush becomes a RuntimeException.
     */
    public void setModified (AnalysisHeapObject object, String callStack) {
    	if (isWithProof()) {
    		if (callStack == null || object == null) {throw new IllegalArgumentException("Instance and callStack cannnot be null");}
    		currModified = object;
	    	this.callStack = callStack;
	    	firstImpureObjectForModified = true;
	    	try {
				output.flush();
			} catch (IOException e) {
				e.printStackTrace();
				throw new RuntimeException("This exception should not happen");
			}
    	}
    }

    /**
     * Example: setModified(o, s), then setImpure(x, p1) and setImpure(y, p2), writes the Modified
     * instance and Call Stack lines once, then "Non Pure p1" and "Non Pure p2"; causeOfImpureObj
     * is never written.
     */
    public void setImpure(AnalysisHeapObject causeOfImpureObj, ParamPosition paramPosition) {
    	if (isWithProof()) {
    		if ( paramPosition == null) {throw new IllegalArgumentException("paramPosition cannnot be null");}
    		try {
    			if (firstImpureObjectForModified) {
    				output.append("Modified instance:"+ currModified + "\n");
    				output.append("Call Stack: \n"+ callStack + "\n");
    				firstImpureObjectForModified = false;
    			}
    			if (methodToTrack != null && paramPosition.getSignature().asString().contains(methodToTrack)) {
    			}
    			output.append("Non Pure "+ paramPosition + "\n");
    			output.flush();
    		} catch (IOException e) {
    			e.printStackTrace();
    			throw new RuntimeException("This exception should not happen");
    		}
    	}
    }
    
	public boolean isWithProof() {
		return output != null;
	}

	/**
	 * Adds the string as its own line and flushes it, in proof mode only.
	 */
	public void writePath(String path) {
		if (isWithProof()) {
			try {
				output.append(path+"\n");
				output.flush();
			} catch (IOException e) {
				e.printStackTrace();
				throw new RuntimeException("This exception should not happen");
			}
		}
	}
}
