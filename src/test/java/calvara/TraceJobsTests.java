/*
 * JUnit tests for the trace tools, run on small hand-written traces or on one recorded run. They
 * cover reporting unmatched ENTER and EXIT lines, listing the classes a main class depends on,
 * writing the .pure, .notpure and .observers files, repeated passes of the offline purity
 * analyzer, and a sample that calls into the JDK. Most tests write their input with traceFile, run
 * one tool, then compare captured stdout or the files read back through PurityFileReader.
 */
package calvara;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;

import joe.Globals;
import joe.main.utilities.CreatePurityFiles;
import joe.main.utilities.FindUnmatchedEntriesAndExitsInTrace;
import joe.util.Files;
import joe.util.MethodOrCtorSignature;
import joe.util.ParamPosition;

import junit.framework.TestCase;

import calvara.events.Event;
import calvara.events.GCEvent;
import calvara.parse.ExtractClasses;
import calvara.purity.PurityFileReader;
import calvara.purity.reachability.OfflinePurityAnalyzer;
import calvara.trace.Trace;

public class TraceJobsTests extends TestCase {

  /**
   * Joins the lines with "\n", adds a final newline and returns the path of a temporary file that
   * is deleted when the JVM exits.
   */
  private static String traceFile(String... lines) throws Exception {
    File f = File.createTempFile("trace", ".txt");
    f.deleteOnExit();
    Files.writeToFile(String.join("\n", lines) + "\n", f);
    return f.getPath();
  }

  public void testUnmatchedEntriesAndExits() throws Exception {
    // A.<init> is left by an exception; A.foo's EXIT has no ENTER.
    String trace = traceFile("ENTER #1:calvara.B calvara.B.m1() [1]",
        "  ENTER  #0:uninit calvara.A.<init>() [2]",
        "EXIT #1:calvara.B  calvara.B.m1() =#2:calvara.A [1]",
        "EXIT #2:calvara.A calvara.A.foo() [3]");
    // stdout is swapped for an in-memory stream because the tool reports by printing. The finally
    // block restores it, so later tests print normally even if the tool throws.
    PrintStream out = System.out;
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    System.setOut(new PrintStream(printed, true));
    try {
      FindUnmatchedEntriesAndExitsInTrace.findUnmatchedEntriesExits(trace);
    } finally {
      System.setOut(out);
    }
    // Entry [1] and exit [1] pair up; entry [2] never exits and exit [3] never entered. The
    // expected entry line drops the trace line's leading indentation but keeps its inner double
    // space.
    assertEquals(Arrays.asList("Unmatched entry: ENTER  #0:uninit calvara.A.<init>() [2]",
        "Unmatched exit: EXIT #2:calvara.A calvara.A.foo() [3]"), Arrays.asList(printed.toString().split("\n")));
  }

  public void testDependentClasses() throws Exception {
    // Calls nested in main count, the String[] argument gives String, A.foo runs after main.
    String trace = traceFile("ENTER static calvara.C.main(java.lang.String[]) #1:[Ljava.lang.String; [0]",
        "  ENTER #0:uninit calvara.B.<init>() [1]",
        "    ENTER #0:uninit java.lang.Object.<init>() [2]",
        "    EXIT #2:calvara.B java.lang.Object.<init>() [2]",
        "  EXIT #2:calvara.B calvara.B.<init>() [1]",
        "EXIT static calvara.C.main(java.lang.String[]) #1:[Ljava.lang.String; [0]",
        "ENTER #3:calvara.A calvara.A.foo() [3]",
        "EXIT #3:calvara.A calvara.A.foo() [3]");
    // Comparing as a list also fixes the iteration order of the returned collection: String, then
    // B, then Object. The main class C itself is not part of it.
    assertEquals(Arrays.asList("java.lang.String", "calvara.B", "java.lang.Object"),
        new ArrayList<String>(ExtractClasses.getDependentClasses(Files.getFileReader(trace), "calvara.C")));
  }

  public void testCreatePureFile() throws Exception {
    // main stores into its array argument and a static field; m2 writes a field of its receiver;
    // m4 only reads.
    String trace = traceFile("ENTER static calvara.C.main(java.lang.String[]) #3:[Ljava.lang.String; [0]",
        "ARRAYSTORE #3:[Ljava.lang.String; [0] \"a \\\"b\":java.lang.String",
        "ENTER #1:calvara.B calvara.B.m2(calvara.A) #2:calvara.A [1]",
        "WRITE calvara.B.a #1:calvara.B #2:calvara.A",
        "EXIT #1:calvara.B calvara.B.m2(calvara.A) #2:calvara.A [1]",
        "ENTER #1:calvara.B calvara.B.m4(calvara.A) #2:calvara.A [2]",
        "READ calvara.B.a #1:calvara.B #2:calvara.A",
        "EXIT #1:calvara.B calvara.B.m4(calvara.A) #2:calvara.A [2]",
        "ENTER #1:calvara.B calvara.B.m3() [3]",
        "ENTER #1:calvara.B calvara.B.m3() [4]",
        "EXIT #1:calvara.B calvara.B.m3() [4]",
        "WRITE calvara.B.a #1:calvara.B #2:calvara.A",
        "EXIT #1:calvara.B calvara.B.m3() [3]",
        "WRITE java.lang.System.out static #4:java.io.PrintStream",
        "GC #2",
        "EXIT static calvara.C.main(java.lang.String[]) #3:[Ljava.lang.String; [0]");
    // Removing the four characters of ".txt" gives the prefix that createPureFile extends with
    // each output extension. Those outputs are marked for deletion before they exist.
    String prefix = trace.substring(0, trace.length() - 4);
    for (String ext : new String[] { ".pure", ".notpure", ".observers" })
      new File(prefix + ext).deleteOnExit();
    CreatePurityFiles.createPureFile(trace, Globals.JDK_MUTABLE, Globals.JDK_IMMUTABLE, prefix);
    MethodOrCtorSignature main = MethodOrCtorSignature.getMethodDefinition("calvara.C.main(java.lang.String[])");
    MethodOrCtorSignature m2 = MethodOrCtorSignature.getMethodDefinition("calvara.B.m2(calvara.A)");
    MethodOrCtorSignature m4 = MethodOrCtorSignature.getMethodDefinition("calvara.B.m4(calvara.A)");
    PurityFileReader notPure = PurityFileReader.createFromFile(prefix + ".notpure");
    // Three methods are not pure: main, m2 and m3. m4, which only reads, is absent.
    assertEquals(3, notPure.size());
    // Position 0 is main's array argument #3, which the ARRAYSTORE changes. GS comes from the
    // static write to System.out.
    assertEquals("0 GS", notPure.getInstancePositionSet(main).asFileFormat());
    assertEquals("RC", notPure.getInstancePositionSet(m2).asFileFormat());
    // m3 writes its receiver after a recursive call with the same receiver has returned
    assertEquals("RC", notPure.getInstancePositionSet(sig("calvara.B.m3()")).asFileFormat());
    PurityFileReader pure = PurityFileReader.createFromFile(prefix + ".pure");
    // main has no receiver, and both its parameter and GS are not pure, so no position of it is
    // left for the .pure file.
    assertNull(pure.getInstancePositionSet(main));
    // m2 writes only its receiver, so its argument #2 and static state stay pure.
    assertEquals("0 GS", pure.getInstancePositionSet(m2).asFileFormat());
    // m4 only reads, so all three of its positions are pure.
    assertEquals("0 RC GS", pure.getInstancePositionSet(m4).asFileFormat());
    // m4 is the only method here with no not-pure position, and it is the only one listed as an
    // observer.
    assertEquals(Arrays.asList(m4), new ArrayList<MethodOrCtorSignature>(
        PurityFileReader.createFromFile(prefix + ".observers").getMethods()));
    // Also checks that a "GC" line parses to a GCEvent carrying object id 2.
    assertEquals(Integer.valueOf(2), ((GCEvent) Event.createFromTraceLine("GC #2")).getObjectId());
  }

  public void testBackwardsPasses() throws Exception {
    // outer passes its receiver to inner, which writes a receiver only in a later call; a second
    // pass starts with inner's receiver mutable, and so finds outer's receiver mutable too.
    String trace = traceFile("ENTER #1:calvara.B calvara.B.outer() [1]",
        "ENTER #1:calvara.B calvara.B.inner() [2]",
        "EXIT #1:calvara.B calvara.B.inner() [2]",
        "EXIT #1:calvara.B calvara.B.outer() [1]",
        "ENTER #4:calvara.B calvara.B.inner() [3]",
        "WRITE calvara.B.a #4:calvara.B #2:calvara.A",
        "EXIT #4:calvara.B calvara.B.inner() [3]");
    // Both JDK position sets are empty, so only the trace itself decides the result.
    Set<ParamPosition> none = Collections.emptySet();
    // outer is expected with RC although no write happens between its own ENTER and EXIT.
    assertEquals("[calvara.B.inner() RC, calvara.B.outer() RC]",
        new OfflinePurityAnalyzer(trace, none, none, true).getNonPureMethods().toString());
  }

  public void testCallsIntoTheJdk() throws Exception {
    File trace = File.createTempFile("JdkCalls", ".trace");
    // Removing the six characters of ".trace" gives the prefix for the purity files, which are all
    // marked for deletion up front.
    String prefix = trace.getPath().substring(0, trace.getPath().length() - 6);
    for (File f : new File[] { trace, new File(prefix + ".pure"), new File(prefix + ".notpure"), new File(prefix + ".observers") })
      f.deleteOnExit();
    // Records a real run of the sample class, using the test's class path, into the temporary
    // trace file.
    Trace.trace(trace.getPath(), "calvara.sample.JdkCalls", "", System.getProperty("java.class.path"));
    CreatePurityFiles.createPureFile(trace.getPath(), Globals.JDK_MUTABLE, Globals.JDK_IMMUTABLE, prefix);
    PurityFileReader notPure = PurityFileReader.createFromFile(prefix + ".notpure");
    // For keep the receiver is expected not pure. For count, label and Square.grow it is parameter
    // 0; for total, both its list parameter and static state are expected pure.
    assertEquals("RC", notPure.getInstancePositionSet(sig("calvara.sample.JdkCalls.keep(java.lang.String)")).asFileFormat());
    assertEquals("0", notPure.getInstancePositionSet(sig("calvara.sample.JdkCalls.count(java.util.Map,java.lang.String)")).asFileFormat());
    assertEquals("0", notPure.getInstancePositionSet(sig("calvara.sample.JdkCalls.label(java.lang.StringBuilder,java.lang.String)")).asFileFormat());
    assertEquals("0", notPure.getInstancePositionSet(sig("calvara.sample.JdkCalls$Square.grow(int[])")).asFileFormat());
    PurityFileReader pure = PurityFileReader.createFromFile(prefix + ".pure");
    assertEquals("0 GS", pure.getInstancePositionSet(sig("calvara.sample.JdkCalls.total(java.util.List)")).asFileFormat());
  }

  private static MethodOrCtorSignature sig(String text) {
    return MethodOrCtorSignature.getMethodDefinition(text);
  }
}
