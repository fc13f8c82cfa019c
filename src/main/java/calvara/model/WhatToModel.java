package calvara.model;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Which classes a model covers: every class of which the trace shows an object, or the classes
 * of a list.
 */
public final class WhatToModel {

    /**
     * Names (Class.getName()) of the modelled classes; null for every class.
     */
    private final Set<String> classNames;

    private WhatToModel(Set<String> classNames) {
        this.classNames = classNames;
    }

    /**
     * Models every class of which the trace shows an object.
     */
    public static WhatToModel defaultOption() {
        return new WhatToModel(null);
    }

    /**
     * Models the classes named in the list, separated by white space (a file with one class per
     * line gives such a list).
     */
    public static WhatToModel createFromList(String list) {
        // Example: " A\n B A " gives [A, B]. Repeated names count once and the first order is
        // kept.
        Set<String> names = new LinkedHashSet<String>(Arrays.asList(list.trim().split("\\s+")));
        // A blank list splits into one empty name. Removing it leaves no class modelled, not every
        // class.
        names.remove("");
        return new WhatToModel(Collections.unmodifiableSet(names));
    }

    public boolean isModelled(Class<?> c) {
        return classNames == null || classNames.contains(c.getName());
    }
}
