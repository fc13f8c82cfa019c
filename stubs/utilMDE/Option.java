// Stand-in for the utilMDE library's Option annotation: only the members Calvara calls.
package utilMDE;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a field that {@link Options} sets from a command-line option named like the field.
 * The value is the option's description in the usage message.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Option {
    String value();
}
