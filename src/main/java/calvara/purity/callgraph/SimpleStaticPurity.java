package calvara.purity.callgraph;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import joe.main.utilities.ParameterClassification;
import joe.util.MethodOrCtorSignature;
import joe.util.ParamPosition;
import joe.util.Position;
import joe.util.SootUtils;

import soot.Body;
import soot.BodyTransformer;
import soot.PackManager;
import soot.Transform;
import soot.Unit;
import soot.Value;
import soot.jimple.DefinitionStmt;
import soot.jimple.StaticFieldRef;

/**
 * Intraprocedural static seeding of a classification: a position is mutable if one of its
 * method's statements stores into a field or array element of a local that holds the position's
 * object itself (depth 0 in {@link LocalPositionsBuilder}). A store into a static field makes the
 * method's global state mutable.
 */
public final class SimpleStaticPurity {

    private final List<String> targetClassNames;

    public SimpleStaticPurity(List<String> targetClassNames) {
        this.targetClassNames = targetClassNames;
    }

    /**
     * Returns a copy of <code>in</code> in which the positions that the target classes' methods
     * write through are mutable. Positions that <code>in</code> holds immutable stay so, and
     * constructor receivers, which the constructor initializes, are left out.
     */
    public ParameterClassification doSeeding(ParameterClassification in) {
        SootUtils.resetSoot();
        final LocalPositionsBuilder builder = SootUtils.addLocalPositionsBuilder(false);
        // A set, so a position written by several statements is recorded once, in first-write
        // order.
        final Set<ParamPosition> written = new LinkedHashSet<ParamPosition>();
        // Runs after the builder in the same pack, so each body's positions are complete.
        PackManager.v().getPack("stp").add(new Transform("stp.ssp", new BodyTransformer() {
            protected void internalTransform(Body body, String phaseName,
                    Map<String, String> options) {
                MethodOrCtorSignature mocs = SootUtils
                        .methodOrCtorSignatureFromSootMethod(body.getMethod());
                // Methods with no signature form are skipped.
                if (mocs == null) {
                    return;
                }
                for (Unit unit : body.getUnits()) {
                    if (unit instanceof DefinitionStmt) {
                        Value left = ((DefinitionStmt) unit).getLeftOp();
                        // Static stores in a class initializer do not make its global state
                        // mutable.
                        if (left instanceof StaticFieldRef && !mocs.isClassInit()) {
                            written.add(ParamPosition.getParamPosition(Position.globalStatePosition, mocs));
                        } else if (SootUtils.isInstanceFieldOrArrayRef(left)) {
                            written.addAll(builder.getLocalDepth0ParamPositions(mocs,
                                    SootUtils.findLocal(left)));
                        }
                    }
                }
            }
        }));
        SootUtils.runSoot(targetClassNames, false);

        Set<ParamPosition> mutable = new LinkedHashSet<ParamPosition>();
        for (ParamPosition pp : written) {
            // A constructor writing its own receiver's fields is initializing them, so that
            // receiver stays out.
            if (!(pp.getSignature().isConstructor() && pp.getPosition().isReceiver())) {
                mutable.add(pp);
            }
        }
        // Removed before adding, so positions already immutable in in stay immutable.
        mutable.removeAll(in.getImmutable());
        ParameterClassification out = new ParameterClassification(in);
        out.addAllMutable(mutable);
        return out;
    }
}
