package joe.main.utilities;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import joe.util.ClassParameters;
import joe.util.Files;
import joe.util.MethodOrCtorSignature;
import joe.util.ParamPosition;
import joe.util.Position;

/**
 * A named classification of parameter positions into mutable, immutable and unknown. Adding a
 * position as mutable or immutable takes it out of unknown; it is not taken out of the other
 * classified set, so that {@link #verifyDisjoint()} finds conflicts.
 * <p>
 * A classification directory holds the files mutable, immutable and unknown, one
 * <code>&lt;signature&gt; &lt;position&gt;</code> line per entry, sorted.
 */
public final class ParameterClassification {

    private static final String MUTABLE = "mutable";
    private static final String IMMUTABLE = "immutable";
    private static final String UNKNOWN = "unknown";
    /**
     * This order gives the nine comparison file names, mutable-mutable through unknown-unknown.
     */
    private static final String[] KINDS = { MUTABLE, IMMUTABLE, UNKNOWN };

    private final String name;
    /**
     * The sets are not final because the read and set methods replace them.
     */
    private Set<ParamPosition> mutable = new LinkedHashSet<ParamPosition>();
    private Set<ParamPosition> immutable = new LinkedHashSet<ParamPosition>();
    private Set<ParamPosition> unknown = new LinkedHashSet<ParamPosition>();

    /**
     * An empty classification.
     */
    public ParameterClassification(String name) {
        this.name = name;
    }

    /**
     * A copy of other with sets of its own.
     */
    public ParameterClassification(ParameterClassification other) {
        this(other.name);
        mutable.addAll(other.mutable);
        immutable.addAll(other.immutable);
        unknown.addAll(other.unknown);
    }

    /**
     * Every parameter position of the classes is unknown.
     */
    public static ParameterClassification entirelyUnknown(List<String> targetClassNames) {
        ParameterClassification result = new ParameterClassification(UNKNOWN);
        result.unknown.addAll(ClassParameters.findAllParameters(targetClassNames));
        return result;
    }

    /**
     * Reads the classification that {@link #saveToDirectory(File)} wrote; the directory names it.
     */
    public static ParameterClassification readFromDirectory(File dir) throws IOException {
        ParameterClassification result = new ParameterClassification(dir.getName());
        result.mutable = read(new File(dir, MUTABLE));
        result.immutable = read(new File(dir, IMMUTABLE));
        result.unknown = read(new File(dir, UNKNOWN));
        return result;
    }

    private static Set<ParamPosition> read(File file) throws IOException {
        Set<ParamPosition> result = new LinkedHashSet<ParamPosition>();
        for (String line : Files.readWhole(file)) {
            // The position is whatever follows the last space; the signature before it may hold
            // spaces.
            int space = line.lastIndexOf(' ');
            String pos = line.substring(space + 1);
            // These tokens must match what ParamPosition.toString writes, since write produces
            // these files. Any other token must be an integer, or parseInt throws.
            Position p = pos.equals("RC") ? Position.receiverPosition
                    : pos.equals("GS") ? Position.globalStatePosition
                    : pos.equals("RV") ? Position.returnValuePosition
                    : new Position(Integer.parseInt(pos));
            result.add(ParamPosition.getParamPosition(p,
                    MethodOrCtorSignature.getMethodDefinition(line.substring(0, space))));
        }
        return result;
    }

    /**
     * Writes the files mutable, immutable and unknown into the existing directory.
     */
    public void saveToDirectory(File dir) throws IOException {
        write(mutable, new File(dir, MUTABLE));
        write(immutable, new File(dir, IMMUTABLE));
        write(unknown, new File(dir, UNKNOWN));
    }

    private static void write(Collection<ParamPosition> positions, File file) throws IOException {
        List<String> lines = new ArrayList<String>();
        for (ParamPosition pp : positions) {
            lines.add(pp.toString());
        }
        // Lines are sorted so the same sets always give the same file.
        Collections.sort(lines);
        StringBuilder text = new StringBuilder();
        for (String line : lines) {
            text.append(line).append('\n');
        }
        Files.writeToFile(text.toString(), file);
    }

    /**
     * Writes the nine files &lt;a&gt;-&lt;b&gt; into dir: the positions that other classifies as a
     * and this classification as b.
     *
     * @param missingAsUnknown if true, a position that only one of the two classifies counts as
     *        unknown in the other; if false, it is left out
     */
    public void writeComparisonToDirectory(ParameterClassification other, File dir,
            boolean missingAsUnknown) throws IOException {
        Set<ParamPosition> all = new LinkedHashSet<ParamPosition>();
        for (ParameterClassification pc : new ParameterClassification[] { this, other }) {
            all.addAll(pc.mutable);
            all.addAll(pc.immutable);
            all.addAll(pc.unknown);
        }
        for (String a : KINDS) {
            for (String b : KINDS) {
                Set<ParamPosition> pair = new LinkedHashSet<ParamPosition>();
                // other gives the first kind and this the second. For example, mutable-unknown
                // holds positions that other calls mutable and this calls unknown.
                for (ParamPosition pp : all) {
                    if (a.equals(other.kindOf(pp, missingAsUnknown))
                            && b.equals(kindOf(pp, missingAsUnknown)))
                        pair.add(pp);
                }
                write(pair, new File(dir, a + "-" + b));
            }
        }
    }

    /**
     * Mutable is checked first, so a position in both classified sets counts as mutable. A missing
     * position gives null when missingAsUnknown is false, matches no kind, and lands in no file.
     */
    private String kindOf(ParamPosition pp, boolean missingAsUnknown) {
        if (mutable.contains(pp))
            return MUTABLE;
        if (immutable.contains(pp))
            return IMMUTABLE;
        return unknown.contains(pp) || missingAsUnknown ? UNKNOWN : null;
    }

    public void addAllMutable(Collection<ParamPosition> positions) {
        // The copy keeps the argument from being emptied by removeAll when it is this object's own
        // unknown set.
        positions = new ArrayList<ParamPosition>(positions);
        unknown.removeAll(positions);
        mutable.addAll(positions);
    }

    public void addAllImmutable(Collection<ParamPosition> positions) {
        positions = new ArrayList<ParamPosition>(positions);
        unknown.removeAll(positions);
        immutable.addAll(positions);
    }

    public void addImmutable(ParamPosition position) {
        unknown.remove(position);
        immutable.add(position);
    }

    /**
     * A copy of the mutable positions.
     */
    public Set<ParamPosition> getMutable() {
        return new LinkedHashSet<ParamPosition>(mutable);
    }

    /**
     * A copy of the immutable positions.
     */
    public Set<ParamPosition> getImmutable() {
        return new LinkedHashSet<ParamPosition>(immutable);
    }

    /**
     * A copy of the unknown positions.
     */
    public Set<ParamPosition> getUnknown() {
        return new LinkedHashSet<ParamPosition>(unknown);
    }

    /**
     * Replaces the mutable positions by the given set, which this classification keeps and edits.
     */
    public void setMutable(Set<ParamPosition> positions) {
        // The given set is used as it is, not copied, so changes on either side show in both; the
        // same holds for the other two setters.
        mutable = positions;
    }

    public void setImmutable(Set<ParamPosition> positions) {
        immutable = positions;
    }

    public void setUnknown(Set<ParamPosition> positions) {
        unknown = positions;
    }

    /**
     * Drops the receivers of constructors from all three sets.
     */
    public void removeContructorReceivers() {
        for (Set<ParamPosition> set : sets()) {
            set.removeIf(pp -> pp.getSignature().isConstructor() && pp.getPosition().isReceiver());
        }
    }

    /**
     * Drops the positions of class initializers from all three sets.
     */
    public void removeClassInits() {
        for (Set<ParamPosition> set : sets()) {
            set.removeIf(pp -> pp.getSignature().isClassInit());
        }
    }

    /**
     * Keeps only the parameter positions of the named classes, those that
     * {@link ClassParameters#findAllParameters} gives: primitive parameters go too.
     */
    public void justTheseClasses(List<String> classNames) {
        // Positions outside the named classes are dropped from every set.
        Set<ParamPosition> all = ClassParameters.findAllParameters(classNames);
        for (Set<ParamPosition> set : sets()) {
            set.retainAll(all);
        }
    }

    /**
     * Adds every parameter position of the named classes that no set holds to unknown.
     */
    public void ensureAllAreClassified(List<String> classNames) {
        for (ParamPosition pp : ClassParameters.findAllParameters(classNames)) {
            if (!mutable.contains(pp) && !immutable.contains(pp))
                unknown.add(pp);
        }
    }

    /**
     * @throws IllegalStateException if a position is in more than one set
     */
    public void verifyDisjoint() {
        Set<ParamPosition> both = new LinkedHashSet<ParamPosition>(mutable);
        both.retainAll(immutable);
        // Conflicts are collected from mutable and immutable together, plus unknown positions that
        // are also in either set.
        for (ParamPosition pp : unknown) {
            if (mutable.contains(pp) || immutable.contains(pp))
                both.add(pp);
        }
        if (!both.isEmpty())
            throw new IllegalStateException(name + ": positions in more than one set: " + both);
    }

    /**
     * The unknown positions other than global state.
     */
    public Set<ParamPosition> getNonGSUnknown() {
        Set<ParamPosition> result = new LinkedHashSet<ParamPosition>();
        for (ParamPosition pp : unknown) {
            if (!pp.getPosition().equals(Position.globalStatePosition))
                result.add(pp);
        }
        return result;
    }

    /**
     * Every method of this classification, with its number of unknown positions other than global
     * state (possibly 0).
     */
    public Map<MethodOrCtorSignature, Integer> getNumberOfUnknownPerMethodWithoutGSUnknown() {
        Map<MethodOrCtorSignature, Integer> result = new LinkedHashMap<MethodOrCtorSignature, Integer>();
        for (Set<ParamPosition> set : sets()) {
            for (ParamPosition pp : set) {
                // Every method starts at 0. The count below therefore always finds an entry to add
                // to, and methods with no unknown positions stay listed.
                result.put(pp.getSignature(), 0);
            }
        }
        for (ParamPosition pp : getNonGSUnknown()) {
            result.put(pp.getSignature(), result.get(pp.getSignature()) + 1);
        }
        return result;
    }

    /**
     * The list holds the live sets, so removeIf and retainAll through it change this
     * classification.
     */
    private List<Set<ParamPosition>> sets() {
        List<Set<ParamPosition>> result = new ArrayList<Set<ParamPosition>>();
        result.add(mutable);
        result.add(immutable);
        result.add(unknown);
        return result;
    }

    @Override
    public String toString() {
        return name + "(mutable: " + mutable.size() + ", immutable: " + immutable.size()
                + ", unknown: " + unknown.size() + ")";
    }
}
