package calvara.model;

import java.io.Serializable;

/**
 * Internal label; the labels are used to identify {@link MethodSequenceOutcome}
 * s.
 * 
 */
public final class Label
implements Serializable {
    /**
     * Changing this value makes previously serialized labels unreadable.
     */
    private static final long serialVersionUID = -4753319350289053011L;

    /**
     * String representation of the label. There are no restrictions on the
     * format of the string.
     */
    private final String text; // not null

    /**
     * Creates new label.
     *
     * @param text
     *            the text used to create the label. Cannot be null.
     */
    public Label(String text) {
        // A null text is rejected so that equals and hashCode can always use it.
        if (text == null)
            throw new IllegalStateException("Label should have a text");
        this.text = text;
    }

    /**
     * Returns the text of this label.
     */
    @Override
    public String toString() {
        return this.text;
    }

    /**
     *
     * Returns true if the specified object is another label with the same
     * string representation.
     *
     * @param obj
     *            Object that this label is tested against
     * @return true if and only if <tt>obj</tt> is a label with the same
     *         string representation.
     */
    @Override
    public boolean equals(Object obj) {
        // Labels compare by text alone. Two outcomes may carry equal labels and still be different
        // nodes.
        return (obj instanceof Label)
        && ((Label) obj).text.equals(this.text);
    }

    /**
     * Returns hash code dependining only on the string representation.
     */
    @Override
    public int hashCode() {
        // The hash depends only on the text, which keeps it consistent with equals.
        return 0x61 ^ this.text.hashCode();
    }

    /**
     * Returns the internal string representation of this label.
     *
     *
     */
    public String getText() {
        return this.text;
    }

}
