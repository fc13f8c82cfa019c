package calvara.events;

import java.util.ArrayList;
import java.util.List;

import joe.util.MethodOrCtorSignature;

import calvara.parse.Instance;

/**
 * One line of a trace: a call entry or exit, a field or array access, a static field write or a
 * collected object. Events are only built from their trace text by {@link #createFromTraceLine}.
 */
public abstract class Event {

    /**
     * The trimmed trace line this event was read from.
     */
    private final String text;

    protected Event(String text) {
        this.text = text;
    }

    /**
     * Reads one trace line (leading indentation and runs of spaces allowed) into its event.
     *
     * @throws IllegalArgumentException if the line does not start with a known keyword.
     */
    public static Event createFromTraceLine(String line) {
        // The trimmed text is kept for toString. Only spaces separate tokens; a tab inside the
        // line stays part of a token.
        String text = line.trim();
        List<String> tokens = tokenize(text);
        // An empty line gives the keyword "", so it falls through to the exception.
        String keyword = tokens.isEmpty() ? "" : tokens.get(0);
        if (keyword.equals("ENTER"))
            return new MethodOrCtorEntryEvent(text, tokens, calledMethod(tokens));
        if (keyword.equals("EXIT")) {
            MethodOrCtorSignature sig = calledMethod(tokens);
            // The exit of a constructor names the new object as its receiver.
            return sig.isConstructor() ? new CtorExitEvent(text, tokens, sig) : new MethodExitEvent(text, tokens, sig);
        }
        if (keyword.equals("READ"))
            return new FieldReadEvent(text, tokens);
        if (keyword.equals("WRITE"))
            return tokens.get(2).equals("static") ? new StaticFieldWriteEvent(text) : new FieldWriteEvent(text, tokens);
        if (keyword.equals("ARRAYLOAD"))
            return new ArrayLoadEvent(text, tokens);
        if (keyword.equals("ARRAYSTORE"))
            return new ArrayStoreEvent(text, tokens);
        if (keyword.equals("GC"))
            return new GCEvent(text, tokens);
        throw new IllegalArgumentException("Not a trace line: " + line);
    }

    /**
     * The method that the receiver's class dispatches to, as the online tracker looks it up; the
     * written signature for static calls and constructors.
     */
    private static MethodOrCtorSignature calledMethod(List<String> tokens) {
        String receiver = tokens.get(1);
        // Static calls, constant receivers and the object under construction use the written
        // signature. A built object's type resolves the dispatched method.
        if (!receiver.startsWith("#") || receiver.equals("#0:uninit"))
            return MethodOrCtorSignature.getMethodDefinition(tokens.get(2));
        return MethodOrCtorSignature.getMethodDefinition(Instance.getInstance(receiver, null).getTypeInfo(), tokens.get(2));
    }

    /**
     * Splits on runs of spaces. A string literal (a token starting with a quote, or with =
     * and a quote) runs to its closing unescaped quote, so it may hold spaces.
     */
    private static List<String> tokenize(String text) {
        List<String> tokens = new ArrayList<String>();
        StringBuilder current = new StringBuilder();
        boolean quoted = false;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (quoted) {
                current.append(c);
                // A backslash copies the next character too, so an escaped quote does not end the
                // literal.
                if (c == '\\' && i + 1 < text.length())
                    current.append(text.charAt(++i));
                else if (c == '"')
                    quoted = false;
            } else if (c == ' ') {
                if (current.length() > 0)
                    tokens.add(current.toString());
                current.setLength(0);
            } else {
                // A quote opens a literal only at a token's start or right after "=". For example,
                // ="a b" is one token, but a"b is not a literal.
                quoted = c == '"' && (current.length() == 0 || current.toString().equals("="));
                current.append(c);
            }
        }
        if (current.length() > 0)
            tokens.add(current.toString());
        return tokens;
    }

    /**
     * The number inside a bracketed token such as [3].
     */
    static int bracketed(String token) {
        // Drops the first and last character: "[3]" gives 3. A non-number inside throws
        // NumberFormatException.
        return Integer.parseInt(token.substring(1, token.length() - 1));
    }

    public abstract void accept(EventVisitor v);

    /**
     * @return the trace line of this event.
     */
    @Override
    public String toString() {
        return text;
    }
}
