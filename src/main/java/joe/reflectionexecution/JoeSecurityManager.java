package joe.reflectionexecution;

import java.security.Permission;

/**
 * Security manager under which generated code runs. It allows everything, except that while ON
 * it keeps the code from exiting the JVM.
 */
public class JoeSecurityManager extends SecurityManager {

    public enum Status { OFF, ON }

    public Status status;

    public JoeSecurityManager(Status status) {
        this.status = status;
    }

    @Override
    public void checkPermission(Permission perm) {
        // everything is allowed
    }

    @Override
    public void checkPermission(Permission perm, Object context) {
        // everything is allowed
    }

    /**
     * While ON, a System.exit in generated code throws here, and Sequence.execute returns that
     * exception instead of letting the JVM stop.
     */
    @Override
    public void checkExit(int code) {
        if (status == Status.ON)
            throw new SecurityException("Generated code may not exit the JVM (status " + code + ")");
    }
}
