/*
 * Standalone entry point that DynamicOnJoe.generateTests launches in a child JVM. main parses four
 * static options, loads the classes listed in classesFile, runs a ContractCheckingExplorer under a
 * JoeSecurityManager with statement choice weighted from methodWeightsFile, then writes the normal
 * sequences as JoeGeneratedTests JUnit files into outputDirectory. Options must be parsed first,
 * since every later step reads these static fields.
 */
package calvara.purity.framework.analyses;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;

import joe.main.GenErrorRevealingTests;
import joe.reflectionexecution.JoeSecurityManager;
import joe.sequence.decorations.contractfailure.ContractFailureDecoration;
import joe.sequence.generators.ContractCheckingExplorer;
import joe.sequence.writers.JunitFileWriter;
import joe.statements.StatementCollectionWeighted;
import joe.util.Reflection;

import utilMDE.Option;
import utilMDE.Options;

public class JoeExecution {
    
    /**
     * Field names match the --numOfTests, --classesFile, --outputDirectory and --methodWeightsFile
     * flags built in DynamicOnJoe.generateTests.
     */
    @Option("num of tests")
    public static int numOfTests; 

    @Option("application classes")
    public static String classesFile;

    @Option("directory where the tests will be created")
    public static String outputDirectory;

    @Option("weights for methods for random generation")
    public static String methodWeightsFile;

    public static void main(String[] args) {
        parseArgs(args);

        List<Class<?>> classes = null;
        try {
            classes = Reflection.loadClassesFromFile(new File(classesFile));
        } catch (IOException e1) {
            e1.printStackTrace();
            System.out.println("Classes were not found in " + classesFile);
            throw new IllegalStateException("Can't find classes file");
        }

        System.out.println("Starting random sequences generation for " + numOfTests + " tests...");

        // The previous manager is saved so that it can be restored after explore. The restrictive
        // manager is active only while sequences run.
        SecurityManager old = System.getSecurityManager();
        JoeSecurityManager joeSecurityManager = new JoeSecurityManager(JoeSecurityManager.Status.ON);
        System.setSecurityManager(joeSecurityManager);

        ContractCheckingExplorer explorer = new ContractCheckingExplorer(classes, 180000L, numOfTests);
        explorer.onlyNormal = true;
        explorer.use_null_if_no_other_choice=true;

        FileInputStream stream=null;
        try {
            // A missing weight file aborts generation before exploring.
            stream = new FileInputStream(methodWeightsFile);
        }
        catch (FileNotFoundException e) {
            throw new IllegalStateException("Can't read methods from "+ methodWeightsFile);
        }
        // Wraps the explorer's statements in a weighted collection read from the method/weight
        // line pairs that createMethodWeightFile writes.
        explorer.statements=new StatementCollectionWeighted(explorer.statements,stream);
        GenErrorRevealingTests.weighted_inputs = true;

        explorer.explore();
        joeSecurityManager.status = JoeSecurityManager.Status.OFF;
        System.setSecurityManager(old);

        System.out.println("Random sequences generation done. Creating unit tests...");
        
        // The base name must match what DynamicOnJoe compiles and executes.
        JunitFileWriter<ContractFailureDecoration> fileWriter = new JunitFileWriter ("JoeGeneratedTests");
        JunitFileWriter.with_test_number=true;
        JunitFileWriter.with_test_timeout=true;
        fileWriter.setOutputDirectoryName(outputDirectory);

        fileWriter.createJunitFiles(explorer.getNormal(), numOfTests);

        // System.exit ends this JVM even if threads started by explored code are still alive.
        System.exit(0);
    }
    


    public static void parseArgs(String[] args) {
        // Passing the class object binds the static @Option fields.
        Options options = new Options(new Object[] { JoeExecution.class });
        try {
            String[] strings = options.parse(args);
            if (strings.length != 0) {
                throw new Options.ArgException("remaining unknown options " + strings);
            }
        }
        catch (Options.ArgException e) {
            options.print_usage("Unknown options to joe execution analysis: " + args);
            throw new IllegalStateException("Unknown options");
        }
    }
}
