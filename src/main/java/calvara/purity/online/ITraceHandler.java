/*
 * Callbacks for events in an instrumented program: array loads and stores, field reads and writes,
 * static writes, method entry and exit (trace), plus stop, reset and output settings.
 */
package calvara.purity.online;

import java.io.PrintStream;

/**
 * Receives the trace events of the instrumented program.
 */

public interface ITraceHandler {

    public void arrayload(final Object val, final int idx, final Object array);

    public void getfield(Object val, Object base, String desc);

    public void arraystore(Object array, int idx, Object val);

    public void putfield(Object base, Object value, String name);

    public void putstatic(Object value, String desc);

    /**
     * Called on method entry; id is the call id that the matching trace call repeats.
     */
    public int enter(final int id, final Object base, final Object[] args, String desc);

    /**
     * Called on method exit; id ties this exit to its enter.
     */
    public void trace(Object result, Object thiz, Object[] args, String desc, int enter_indent, int id);

    public void stop();

    public void reset();

    public void setTraceFile(final PrintStream newPrintStream);

    public void setParameterize(boolean b);

    public void setOutputFileName(String name);

}
