package harpoon.Main;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.analysis.Analyzer;
import org.objectweb.asm.tree.analysis.AnalyzerException;
import org.objectweb.asm.tree.analysis.BasicInterpreter;
import org.objectweb.asm.tree.analysis.BasicValue;
import org.objectweb.asm.tree.analysis.Interpreter;
import org.objectweb.asm.tree.analysis.Value;

/**
 * Plain stand-in for the external static purity program harpoon.Main.Purity, the pointer-analysis
 * compiler of the JPPA purity kit (lib/purity-kit/purity.jar), which no package registry serves.
 * AbstractRunJppa starts it as
 * <code>harpoon.Main.Purity &lt;main&gt; &lt;classpath&gt; --purity-output-analyzed-methods
 * &lt;file&gt; --joe-purity-file &lt;file&gt;</code>.
 * <p>
 * It reads, with ASM, the classes reachable from the main class through the class references of
 * their bytecode, as far as the given class path holds them (the JDK is not analysed), and writes:
 * the analysed methods (every constructor and method with a body, but class initializers and
 * compiler-made methods), one signature per line; and, in purity-file format, the immutable
 * positions of each: the receiver and the reference parameters that the method's own bytecode never
 * writes through (no field or array store into the object or into objects read from its fields
 * and arrays), and GS when it stores into no static field and into no object read from one.
 * Calls are not followed. A main class that the class path does not hold ends it with status 1,
 * and with no files (those of an earlier run removed).
 */
public final class Purity {

    private Purity() {
        throw new IllegalStateException("no instances");
    }

    /**
     * Bit of the objects read from static fields.
     */
    private static final long GLOBAL = 1L << 63;

    public static void main(String[] args) throws IOException {
        String methodsFile = null;
        String purityFile = null;
        for (int i = 2; i + 1 < args.length; i += 2) {
            if (args[i].equals("--purity-output-analyzed-methods"))
                methodsFile = args[i + 1];
            else if (args[i].equals("--joe-purity-file"))
                purityFile = args[i + 1];
        }
        // the files of an earlier run go first, so that a failed run leaves none to be read
        new File(methodsFile).delete();
        new File(purityFile).delete();
        List<URL> urls = new ArrayList<URL>();
        for (String entry : args[1].split(File.pathSeparator)) {
            if (entry.length() != 0)
                urls.add(new File(entry).toURI().toURL());
        }
        URLClassLoader classPath = new URLClassLoader(urls.toArray(new URL[0]), null);
        if (classPath.findResource(args[0].replace('.', '/') + ".class") == null) {
            System.err.println("Class not found on the class path " + args[1] + ": " + args[0]);
            System.exit(1);
        }

        List<String> methods = new ArrayList<String>();
        List<String> immutables = new ArrayList<String>();
        Deque<String> toRead = new ArrayDeque<String>();
        Set<String> seen = new HashSet<String>();
        toRead.add(args[0].replace('.', '/'));
        while (!toRead.isEmpty()) {
            String name = toRead.pop();
            URL url = classPath.findResource(name + ".class");
            if (!seen.add(name) || url == null)
                continue;
            ClassReader reader;
            try (InputStream in = url.openStream()) {
                reader = new ClassReader(in);
            }
            char[] buffer = new char[reader.getMaxStringLength()];
            for (int i = 1; i < reader.getItemCount(); i++) {
                int offset = reader.getItem(i);
                if (offset > 0 && reader.readByte(offset - 1) == 7) { // CONSTANT_Class
                    Type t = Type.getObjectType(reader.readUTF8(offset, buffer));
                    t = t.getSort() == Type.ARRAY ? t.getElementType() : t;
                    if (t.getSort() == Type.OBJECT)
                        toRead.add(t.getInternalName());
                }
            }
            ClassNode cn = new ClassNode();
            reader.accept(cn, 0);
            for (MethodNode m : cn.methods) {
                analyse(cn.name, m, methods, immutables);
            }
        }
        write(methods, methodsFile);
        write(immutables, purityFile);
    }

    private static void analyse(String owner, MethodNode m, List<String> methods, List<String> immutables) {
        if (m.name.equals("<clinit>") || (m.access & (Opcodes.ACC_ABSTRACT | Opcodes.ACC_NATIVE | Opcodes.ACC_SYNTHETIC)) != 0)
            return;
        Type[] params = Type.getArgumentTypes(m.desc);
        StringBuilder sig = new StringBuilder(owner.replace('/', '.')).append('.').append(m.name).append('(');
        for (int i = 0; i < params.length; i++) {
            sig.append(i == 0 ? "" : ",").append(params[i].getClassName());
        }
        sig.append(')');
        Writes writes = new Writes(m);
        try {
            new Analyzer<Origin>(writes).analyze(owner, m);
        } catch (AnalyzerException e) {
            System.err.println("Not analysed: " + sig + ": " + e.getMessage());
            return;
        }
        methods.add(sig.toString());
        StringBuilder line = new StringBuilder(sig);
        if ((m.access & Opcodes.ACC_STATIC) == 0 && (writes.written & 1) == 0)
            line.append(" RC");
        for (int i = 0; i < params.length; i++) {
            if (params[i].getSort() >= Type.ARRAY && (writes.written & (1L << (i + 1))) == 0)
                line.append(' ').append(i);
        }
        if ((writes.written & GLOBAL) == 0)
            line.append(" GS");
        if (line.length() > sig.length())
            immutables.add(line.toString());
    }

    private static void write(List<String> lines, String fileName) throws IOException {
        Collections.sort(lines);
        try (PrintStream out = new PrintStream(fileName)) {
            for (String line : lines) {
                out.println(line);
            }
        }
    }

    /**
     * A value with the positions (bit 0 the receiver, bit i+1 parameter i, GLOBAL the static
     * fields) whose objects it may reach through fields and array elements.
     */
    private static final class Origin implements Value {
        private final int size;
        private final long positions;

        Origin(int size, long positions) {
            this.size = size;
            this.positions = positions;
        }

        public int getSize() {
            return size;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Origin && ((Origin) o).size == size && ((Origin) o).positions == positions;
        }

        @Override
        public int hashCode() {
            return size * 31 + Long.hashCode(positions);
        }
    }

    /**
     * Follows the positions through the method and collects those written through; the value sizes
     * come from a BasicInterpreter.
     */
    private static final class Writes extends Interpreter<Origin> {
        private final BasicInterpreter basic = new BasicInterpreter();
        private final long[] slotPositions;
        long written;

        Writes(MethodNode m) {
            super(Opcodes.ASM9);
            slotPositions = new long[Math.max(1, m.maxLocals)];
            int slot = 0;
            if ((m.access & Opcodes.ACC_STATIC) == 0)
                slotPositions[slot++] = 1;
            Type[] params = Type.getArgumentTypes(m.desc);
            for (int i = 0; i < params.length; i++) {
                slotPositions[slot] = 1L << Math.min(i + 1, 62);
                slot += params[i].getSize();
            }
        }

        private static Origin of(BasicValue v, long positions) {
            return v == null ? null : new Origin(v.getSize(), positions);
        }

        private static BasicValue basic(Origin v) {
            return v.getSize() == 2 ? BasicValue.LONG_VALUE : BasicValue.REFERENCE_VALUE;
        }

        @Override
        public Origin newValue(Type type) {
            return of(basic.newValue(type), 0);
        }

        @Override
        public Origin newParameterValue(boolean isInstanceMethod, int local, Type type) {
            return of(basic.newValue(type), slotPositions[local]);
        }

        @Override
        public Origin newOperation(AbstractInsnNode insn) throws AnalyzerException {
            return of(basic.newOperation(insn), insn.getOpcode() == Opcodes.GETSTATIC ? GLOBAL : 0);
        }

        @Override
        public Origin copyOperation(AbstractInsnNode insn, Origin value) {
            return value;
        }

        @Override
        public Origin unaryOperation(AbstractInsnNode insn, Origin value) throws AnalyzerException {
            int op = insn.getOpcode();
            if (op == Opcodes.PUTSTATIC)
                written |= GLOBAL;
            return of(basic.unaryOperation(insn, basic(value)),
                    op == Opcodes.GETFIELD || op == Opcodes.CHECKCAST ? value.positions : 0);
        }

        @Override
        public Origin binaryOperation(AbstractInsnNode insn, Origin value1, Origin value2) throws AnalyzerException {
            if (insn.getOpcode() == Opcodes.PUTFIELD)
                written |= value1.positions;
            return of(basic.binaryOperation(insn, basic(value1), basic(value2)),
                    insn.getOpcode() == Opcodes.AALOAD ? value1.positions : 0);
        }

        @Override
        public Origin ternaryOperation(AbstractInsnNode insn, Origin value1, Origin value2, Origin value3) {
            written |= value1.positions; // an array store
            return null;
        }

        @Override
        public Origin naryOperation(AbstractInsnNode insn, List<? extends Origin> values) throws AnalyzerException {
            // Arguments passed to a call never count as written, and results carry no positions;
            // the real JPPA analysis follows calls into their callees.
            return of(basic.naryOperation(insn, null), 0);
        }

        @Override
        public void returnOperation(AbstractInsnNode insn, Origin value, Origin expected) {
        }

        @Override
        public Origin merge(Origin value1, Origin value2) {
            Origin merged = new Origin(value1.size == value2.size ? value1.size : 1, value1.positions | value2.positions);
            return merged.equals(value1) ? value1 : merged;
        }
    }
}
