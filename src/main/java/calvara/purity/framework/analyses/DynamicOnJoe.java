/*
 * Runs the dynamic analysis on randomly generated tests rather than on given ones. run calls
 * generateAndRunTests, which, unless reuseTests is set, writes a method weight file, starts
 * JoeExecution in a child JVM to write JoeGeneratedTests sources into the input directory,
 * compiles them with javac, and then hands the same parameters to the inherited run. In iterative
 * mode run repeats this cycle, feeding each output classification back in as the input, until no
 * non-GS unknowns remain or a round removes less than 1% of them. parseArgs must be called before
 * abbreviation or run, because both read the option objects it creates.
 */
package calvara.purity.framework.analyses;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import joe.main.utilities.ListOfMethods;
import joe.main.utilities.ParameterClassification;
import joe.util.Command;
import joe.util.Command2;
import joe.util.Files;
import joe.util.MethodOrCtorSignature;
import joe.util.Reflection;

import calvara.purity.DynamicAnalysisOptions;
import calvara.purity.DynamicOnJoeAnalysisOptions;
import calvara.purity.framework.AnalysisParameters;

import utilMDE.Options;

/**
 * A variation of {@link Dynamic} that instead of relying on given tests,
 * generates its own.
 * 
 * Generation is based on Joes ContractCheckingExplorer.
 */
public class DynamicOnJoe extends Dynamic {

    /**
     * Generation options, such as iterative and reuseTests; null until parseArgs assigns them.
     */
    protected DynamicOnJoeAnalysisOptions dynamicOnJoeOptions; 

    @Override
    public String abbreviation() {
        return "DMDR" + dynamicOnJoeOptions.getOptionsAbbr() + dynamicOptions.getOptionsAbbr();
    }

    @Override
    protected String getClassToExecute(File unusedInDir) {
        // Must match the JunitFileWriter base name in JoeExecution and the source file that
        // compileTests compiles.
        return "JoeGeneratedTests"; // will be generated
    }
    @Override
    protected String getParameter(File unused) {
        return "";
    }
    @Override
    protected String getMessage() { return super.getMessage() + " on random generated tests"; }


    /**
     * Static, so it is shared by all instances and never reset. It is incremented only after a
     * generation, and it makes each weight file name unique.
     */
    static int iteration = 0;

    @Override
    public ParameterClassification run(AnalysisParameters parameters) {

        ParameterClassification outClassification = generateAndRunTests(parameters);

        // In non-iterative mode there is a single generate, compile and run cycle.
        if (!dynamicOnJoeOptions.iterative) return outClassification;

        // The baseline is the input classification, so the first comparison measures what the
        // first round achieved.
        int prevNumOfUnknown = parameters.inClassification.getNonGSUnknown().size();
        int currNumOfUnknown = outClassification.getNonGSUnknown().size();

        while (true) {
                
            System.out.println("**Number of unknown in last execution " + 
                               prevNumOfUnknown + 
                               " number of unknowns after this iteration " + 
                               currNumOfUnknown);

            // Stops when unknowns reach zero or fall by less than 1%. For example, prev 200 and
            // curr 199 stops because 199 >= 198, while curr 150 runs another round.
            if (currNumOfUnknown == 0 || currNumOfUnknown >= 0.99 * prevNumOfUnknown)
                return outClassification;

            // Same targets and directories, but the latest output becomes the input, so the next
            // weight file is built from the unknowns that remain.
            AnalysisParameters params = new AnalysisParameters(parameters.targetClasses,
                                                               outClassification,
                                                               parameters.inputDirectory,
                                                               parameters.outputDirectory,
                                                               parameters.tempDirectory);
            long start = System.currentTimeMillis();
            outClassification = generateAndRunTests(params);
            System.out.println("Random iteration " + iteration + " took " + 
                               (System.currentTimeMillis() - start) / 1000 + " sec");

            prevNumOfUnknown = currNumOfUnknown;
            currNumOfUnknown = outClassification.getNonGSUnknown().size();
        }
    }


    /**
     * With reuseTests set, no weight file is written and iteration is not advanced. Whatever
     * JoeGeneratedTests sources already sit in inputDirectory are compiled and run.
     */
    private ParameterClassification generateAndRunTests(AnalysisParameters parameters) {
        if (!dynamicOnJoeOptions.reuseTests) {
            //create methods weight file
            String methodsFile = parameters.tempDirectory.getPath() +
                "/TempMethodsForJoe" + iteration;
            
            List<Class<?>> visibleTargetClasses = Reflection.loadClassesFromLines(parameters.targetClasses);
            // Filters the list in place; the return value is not needed because the argument
            // itself is changed.
            removeNonVisible(visibleTargetClasses);

            // The count is of all visible application methods, not only weighted ones. The test
            // limit passed to generateTests is at least 500: 120 methods give 500 tests, 800
            // methods give 800. inputDirectory is the generation output, so the tests land where
            // compileTests and super.run look.
            int numOfMethods = createMethodWeightFile(visibleTargetClasses,
                                                      parameters.inClassification,
                                                      methodsFile, parameters.outputDirectory);
            
            //generate tests
            generateTests(Math.max(500, numOfMethods), visibleTargetClasses, parameters.inputDirectory,
                          methodsFile, parameters.tempDirectory);
            iteration++;
        }
        else {
            System.out.println("Reusing previously created tests");
        }

        // Runs on both paths, so reused sources are recompiled as well.
        compileTests(parameters.inputDirectory);

        return super.run(parameters);
    }


    /**
     * Uses Iterator.remove so that elements can be dropped while traversing without a
     * ConcurrentModificationException.
     */
    private static List<Class<?>> removeNonVisible(List<Class<?>> classes) {
        Iterator<Class<?>> iter = classes.iterator();
        while (iter.hasNext()) {
            Class<?> c = iter.next();
            if (!Reflection.isVisible(c)) {
                iter.remove();
            }
        }
        return classes;
    }

    private void compileTests(File inputDirectory) {

        System.out.print("Compiling unit tests ...");

        String junitTestPath = inputDirectory + "/JoeGeneratedTests.java";
        String junitTestPath2 = inputDirectory + "/JoeGeneratedTests0.java";
        // Uses the current JVM's class path so that the target classes and test libraries resolve.
        // -J-Xmx sets the heap of javac's own JVM.
        String[] commands = { "javac", "-J-Xmx1024M", "-cp", System.getProperty("java.class.path"), junitTestPath, junitTestPath2 };

        Command2.exec(commands,true);

        System.out.println("Done Compiling");
    }
   
    /**
     * Writes two lines per method: its signature, then its weight. Weight is 1 + unknowns. When
     * counts exist and unknowns > 0, add 20 if the method never ran, otherwise 10 - min(10,
     * executions). Constructors get +5. Examples: 3 unknowns and 4 runs give 1+3+6 = 10; 2
     * unknowns never run give 23; a constructor with no unknowns gives 6.
     */
    int createMethodWeightFile(List<Class<?>> visibleTargetClasses, ParameterClassification inClassification,
                               String file, File outputDirectory) {
        System.out.println("Creating weight for the methods for random generation");

        FileWriter methodsForJoe;
        ExecutionCounts counts = null;
            

        try {
            methodsForJoe = new FileWriter(file);
        } catch (IOException e) {
            throw new IllegalStateException ("Can't create tempory methods weight file for joe. exiting....");
        }

        try {
            // Looks up counts for this analysis node first, then for its parent. If neither
            // exists, counts stays null and weights use unknowns alone.
            counts = DynamicCompletion.getCounts(outputDirectory, node);
        }
        catch (CountNotFoundException e1) {
            try {
                counts = DynamicCompletion.getCounts(outputDirectory, node.getParent());
            }
            catch (CountNotFoundException e) {
                // no counts - probably 1st execution - allowed to continue without counts
                System.out.println("No previous execution counts found. Calculation methods weights based on unknowns only");
            }
        }

        Set<String> allApplicationMethods = new LinkedHashSet<String>(ListOfMethods.getMethods(new LinkedHashSet(visibleTargetClasses)));

        System.out.printf("Found %s Methods in the application \n", allApplicationMethods.size());

        Map<MethodOrCtorSignature, Integer> classifiedMethods = inClassification.getNumberOfUnknownPerMethodWithoutGSUnknown();

        for (Map.Entry<MethodOrCtorSignature, Integer> entry :classifiedMethods.entrySet()) {
            String method = entry.getKey().asString();

            Integer numOfUnkowns = entry.getValue();
            Integer numOfPreviousExecutions = null;
            if (counts != null) {
                numOfPreviousExecutions = counts.getExecutionCount(entry.getKey());
                if (numOfPreviousExecutions == null)
                    numOfPreviousExecutions = Integer.valueOf(0);
            }

            // Methods outside the visible target classes are left out of the weight file.
            if (allApplicationMethods.contains(method)) {
                try {
                    int methodWeight = 1 + numOfUnkowns;
                    //add weight to methods that still have unknowns but were rarely executed
                    if (counts != null && numOfUnkowns > 0) {
                        if (numOfPreviousExecutions == 0)
                            methodWeight+=20;
                        else // add weight based on number of executions
                            methodWeight+= (10-Math.min(10,numOfPreviousExecutions));
                    }
                    
                    if (entry.getKey().isConstructor())
                        methodWeight+=5;

                    methodsForJoe.append(method+"\n");
                    methodsForJoe.append(methodWeight+"\n");
                } catch (IOException e) {
                    // The partly written file is deleted so that no truncated weights remain.
                    Files.deleteFile(file);
                    throw new IllegalStateException ("Can't write methods to weight file for joe. exiting....");
                }
            }
        }    
        try {
            methodsForJoe.close();
        } catch (IOException e) {
            throw new IllegalStateException ("Can't close methods File. exiting....");
        }

        // Returns the size of the method list, which can differ from the number of entries
        // written.
        return allApplicationMethods.size();
    }

    public void generateTests(int joeTestLimit, List<Class<?>> classes, File outputDirectory, String methodWeightsFile, File tempDirectory) {
        
        // Fixed name, so each call overwrites the previous class list.
        String classFile = tempDirectory.getPath() + "/classesFile";
        try {
            Reflection.saveClassesToFile(classes, classFile);
        }
        catch (IOException e) {
            e.printStackTrace();
            throw new IllegalStateException("Can't create classes file for joe " + classFile);
        }
        String[] commands = {
                System.getProperty("java.home") + "/bin/java", "-Xmx2024m", "-cp", System.getProperty("java.class.path"),
                JoeExecution.class.getName(),
                "--numOfTests=" + joeTestLimit,
                "--classesFile=" + classFile,
                "--outputDirectory=" + outputDirectory.getPath(),
                "--methodWeightsFile=" + methodWeightsFile};
        
        System.out.println(Arrays.toString(commands));
        Command.exec(commands);        
    }


    @Override
    public void parseArgs(String args) {
        // Defaults are reset on every call, so earlier parses leave no trace.
        dynamicOptions = DynamicAnalysisOptions.getDefaultDynamicOptions();
        dynamicOnJoeOptions = DynamicOnJoeAnalysisOptions.getDefaultDynamicOptions();
        if (args!=null && !args.equals("")) {
            // One Options object fills both option instances, so a single args string can set
            // fields of either.
            Options options = new Options(new Object[] { dynamicOptions, dynamicOnJoeOptions });
            try {
                String[] strings = options.parse(args);
                if (strings.length != 0) {
                    throw new Options.ArgException("remaining unknown options " + strings);
                }
            }
            catch (Options.ArgException e) {
                options.print_usage("Unknown options to dynamic on joe analysis: " + args);
                throw new IllegalStateException("Unknown options");
            }
        }
    }
}
