package joe.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import calvara.purity.callgraph.LocalPositionsBuilder;

import soot.G;
import soot.Local;
import soot.PackManager;
import soot.Scene;
import soot.SootClass;
import soot.SootMethod;
import soot.Transform;
import soot.Type;
import soot.Value;
import soot.jimple.ArrayRef;
import soot.jimple.InstanceFieldRef;
import soot.options.Options;

/**
 * Sets up and runs Soot for the static analyses, and converts between Soot's and this program's
 * representations.
 */
public final class SootUtils {

    private SootUtils() {
        // static utilities only
    }

    /**
     * Clears all of Soot's global state (options, scene, packs), so that a new run starts fresh.
     */
    public static void resetSoot() {
        // G holds Soot's singletons (Options, Scene, PackManager), so after this their v() methods
        // return fresh instances. A builder added before the reset is dropped.
        G.reset();
    }

    /**
     * Registers a new {@link LocalPositionsBuilder} in the Shimple transformation pack, so that
     * {@link #runSoot(List, boolean)} passes every target method's Shimple body through it.
     */
    public static LocalPositionsBuilder addLocalPositionsBuilder(boolean blurMethodCalls) {
        LocalPositionsBuilder builder = new LocalPositionsBuilder(blurMethodCalls);
        // "stp" runs only when Shimple bodies are built, which runSoot always arranges in one of
        // its two modes. Add the builder after resetSoot and before runSoot.
        PackManager.v().getPack("stp").add(new Transform("stp.lpb", builder));
        return builder;
    }

    /**
     * Loads the named classes as application classes and runs Soot's packs over them. The JDK
     * and the classes of <code>java.class.path</code> make up Soot's class path; JDK bodies are
     * not loaded and missing classes become phantoms.
     * 
     * @param wholeProgram
     *            if true, runs in whole-program Shimple mode with every concrete method of the
     *            classes as an entry point, so that {@link Scene#getCallGraph()} is built on the
     *            same Shimple bodies that the Shimple packs see. If false, only the body packs
     *            run, via Shimple.
     */
    public static void runSoot(List<String> classNames, boolean wholeProgram) {
        Options o = Options.v();
        // Puts Soot's default class path (the JDK) ahead of java.class.path, so JDK classes
        // resolve without listing them.
        o.set_prepend_classpath(true);
        o.set_soot_classpath(System.getProperty("java.class.path"));
        o.set_allow_phantom_refs(true);
        o.set_exclude(Arrays.asList("java.*", "javax.*", "sun.*", "jdk.*"));
        // Classes in the excluded packages get no bodies. Calls into them end at methods that
        // cannot be analysed further.
        o.set_no_bodies_for_excluded(true);
        o.set_output_format(Options.output_format_none);
        o.set_whole_program(wholeProgram);
        // These two are set as opposites, so exactly one Shimple mode is active in either case.
        o.set_whole_shimple(wholeProgram);
        o.set_via_shimple(!wholeProgram);
        // Names must be registered before loadNecessaryClasses, which loads them as application
        // classes.
        o.classes().addAll(classNames);
        Scene.v().loadNecessaryClasses();

        List<SootMethod> entryPoints = new ArrayList<SootMethod>();
        for (String name : classNames) {
            for (SootMethod m : Scene.v().getSootClass(name).getMethods()) {
                // Abstract and native methods have no body, so they cannot be entry points.
                if (m.isConcrete()) {
                    entryPoints.add(m);
                }
            }
        }
        // Entry points must be set after loading and before runPacks, since call-graph
        // construction in runPacks reads them.
        Scene.v().setEntryPoints(entryPoints);
        PackManager.v().runPacks();
    }

    /**
     * Returns the signature of the given method, constructor or class initializer.
     */
    public static MethodOrCtorSignature methodOrCtorSignatureFromSootMethod(SootMethod m) {
        // Example: foo(int, String[]) in a.B gives "a.B.foo(int,java.lang.String[])". Parameters
        // are joined by "," with no space, the form the trace signatures use, e.g.
        // "calvara.B.m2(calvara.A)".
        StringBuilder b = new StringBuilder(m.getDeclaringClass().getName());
        b.append('.').append(m.getName()).append('(');
        String separator = "";
        for (Type t : m.getParameterTypes()) {
            b.append(separator).append(t);
            separator = ",";
        }
        return MethodOrCtorSignature.getMethodDefinition(b.append(')').toString());
    }

    /**
     * Returns the local itself, or the base local of an instance field or array reference, else
     * null.
     */
    public static Local findLocal(Value v) {
        // Example: x.f and x[i] both give x. A static field reference or a constant gives null.
        Value base = isInstanceFieldOrArrayRef(v) ? getRefBase(v) : v;
        return base instanceof Local ? (Local) base : null;
    }

    /**
     * Static field references are left out because they have no base local.
     */
    public static boolean isInstanceFieldOrArrayRef(Value v) {
        return v instanceof InstanceFieldRef || v instanceof ArrayRef;
    }

    /**
     * Returns the base of an instance field reference <code>x.f</code> or array reference
     * <code>x[i]</code>.
     */
    public static Value getRefBase(Value v) {
        if (v instanceof InstanceFieldRef) {
            return ((InstanceFieldRef) v).getBase();
        }
        // Precondition: v is an InstanceFieldRef or ArrayRef; anything else fails this cast.
        return ((ArrayRef) v).getBase();
    }
}
