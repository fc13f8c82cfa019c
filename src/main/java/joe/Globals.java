package joe;

import java.util.Set;

import joe.util.Files;
import joe.util.ParamPosition;

import calvara.purity.PurityFileReader;

/**
 * Settings and shipped data shared by the whole program.
 */
public final class Globals {

    private Globals() {
        // Throwing also stops instances made by reflection.
        throw new IllegalStateException("no instances");
    }

    /**
     * Purity file of JDK methods with known mutable positions.
     */
    public static final String JDK_MUTABLE = Files.addProjectPath("experiments/resources/jdk.nonPure");

    /**
     * Purity file of JDK methods with known immutable positions.
     */
    public static final String JDK_IMMUTABLE = Files.addProjectPath("experiments/resources/jdk.pure");

    /**
     * When true, class models skip their representation checks.
     */
    public static boolean nochecks = false;

    /**
     * Positions come from the shipped JDK_MUTABLE file.
     */
    public static Set<ParamPosition> jdkMutables() {
        return PurityFileReader.getPositions(JDK_MUTABLE);
    }

    /**
     * Positions come from the shipped JDK_IMMUTABLE file.
     */
    public static Set<ParamPosition> jdkImmutables() {
        return PurityFileReader.getPositions(JDK_IMMUTABLE);
    }
}
