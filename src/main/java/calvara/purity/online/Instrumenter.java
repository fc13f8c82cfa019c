package calvara.purity.online;

import java.lang.instrument.ClassFileTransformer;
import java.security.ProtectionDomain;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.IntInsnNode;
import org.objectweb.asm.tree.LdcInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.TypeInsnNode;
import org.objectweb.asm.tree.VarInsnNode;

/**
 * Instruments the application classes so that they report to {@link PurityRuntime}: entry and
 * exit around every call they make, their instance field reads and writes, static field writes
 * and array loads and stores. The inserted code has no branches, so the existing stack map
 * frames stay valid; it keeps its values in new local variables after the method's own.
 */
final class Instrumenter implements ClassFileTransformer, Opcodes {

    private static final String RUNTIME = "calvara/purity/online/PurityRuntime";

    /**
     * Packages of the JDK and of this tool (with the libraries it uses), never instrumented.
     */
    private static final String[] EXCLUDED = { "java/", "javax/", "jdk/", "sun/", "com/sun/", "calvara/events/",
            "calvara/parse/", "calvara/trace/", "calvara/model/", "calvara/purity/", "joe/", "jpaul/", "utilMDE/",
            "purity/", "harpoon/", "org/objectweb/asm/", "soot/", "junit/", "org/junit/", "org/hamcrest/" };

    /**
     * Internal name of the class whose main method starts the program.
     */
    private final String mainClass;

    Instrumenter(String mainClass) {
        this.mainClass = mainClass.replace('.', '/');
    }

    public byte[] transform(ClassLoader loader, String className, Class<?> redefined, ProtectionDomain domain,
            byte[] bytes) {
        // Returning null keeps the class bytes unchanged. Classes of the bootstrap loader, classes
        // without a name and redefinitions are left alone.
        if (loader == null || className == null || redefined != null)
            return null;
        for (String prefix : EXCLUDED)
            if (className.startsWith(prefix))
                return null;
        try {
            ClassNode cn = new ClassNode();
            new ClassReader(bytes).accept(cn, 0);
            for (MethodNode m : cn.methods)
                if (m.instructions.size() > 0)
                    instrument(m, cn.name.equals(mainClass) && m.name.equals("main")
                            && m.desc.equals("([Ljava/lang/String;)V"));
            // COMPUTE_MAXS recomputes max stack and locals for the added values. Frames are not
            // recomputed, so the inserted code must stay branch-free.
            ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_MAXS);
            cn.accept(writer);
            return writer.toByteArray();
        } catch (Throwable t) {
            // the class is then loaded as it is
            System.err.println("Could not instrument " + className + ": " + t);
            return null;
        }
    }

    /**
     * Locals used, from the method's first free one t: t the argument array, t+1 (two slots) the
     * call handle, t+3 a receiver or array, t+4 an index, t+5 on the values.
     */
    private void instrument(MethodNode m, boolean main) {
        // First free local slot. Inserted code uses t to t+5 plus argument slots, which
        // COMPUTE_MAXS then covers.
        int t = m.maxLocals;
        // In a constructor, fields of "this" may be accessed before the super constructor call; the
        // object cannot be handed out then. Constructor calls after a NEW are for other objects.
        boolean initialized = !m.name.equals("<init>");
        // NEWs whose constructor call has not yet been seen. An <init> call with none pending is
        // this constructor's super or this call.
        int pendingNew = 0;
        InsnList code = m.instructions;
        // Iterates over a snapshot so the inserted instructions are not visited.
        for (AbstractInsnNode insn : code.toArray()) {
            int op = insn.getOpcode();
            if (op == NEW) {
                pendingNew++;
            } else if (insn instanceof MethodInsnNode) {
                MethodInsnNode call = (MethodInsnNode) insn;
                instrumentCall(code, call, t);
                if (call.name.equals("<init>")) {
                    if (pendingNew > 0)
                        pendingNew--;
                    else
                        initialized = true;
                }
            } else if (op == PUTSTATIC) {
                FieldInsnNode f = (FieldInsnNode) insn;
                InsnList before = new InsnList();
                // Copies the value being stored (two slots for long and double), so PUTSTATIC
                // still gets it.
                before.add(new InsnNode(Type.getType(f.desc).getSize() == 2 ? DUP2 : DUP));
                box(before, Type.getType(f.desc));
                before.add(new LdcInsnNode(fieldName(f)));
                before.add(runtime("putstatic", "(Ljava/lang/Object;Ljava/lang/String;)V"));
                code.insertBefore(insn, before);
            } else if ((op == GETFIELD || op == PUTFIELD) && initialized) {
                instrumentField(code, (FieldInsnNode) insn, t);
            } else if (op >= IALOAD && op <= SALOAD) {
                code.insertBefore(insn, new InsnNode(DUP2));
                code.insertBefore(insn, runtime("arrayload", "(Ljava/lang/Object;I)V"));
            } else if (op >= IASTORE && op <= SASTORE) {
                // Byte, boolean, char and short stores take an int value, so they share INT_TYPE.
                Type value = op == AASTORE ? Type.getType(Object.class)
                        : op == LASTORE ? Type.LONG_TYPE
                        : op == FASTORE ? Type.FLOAT_TYPE : op == DASTORE ? Type.DOUBLE_TYPE : Type.INT_TYPE;
                InsnList before = new InsnList();
                // The stack is array, index, value. The value is parked at t+5 to reach array and
                // index, which are copied to t+4 and t+3, and then it is pushed back.
                before.add(new VarInsnNode(value.getOpcode(ISTORE), t + 5));
                before.add(new InsnNode(DUP2));
                before.add(new VarInsnNode(ISTORE, t + 4));
                before.add(new VarInsnNode(ASTORE, t + 3));
                before.add(new VarInsnNode(value.getOpcode(ILOAD), t + 5));
                code.insertBefore(insn, before);
                InsnList after = new InsnList();
                // Reported after the store, from the saved array and index.
                after.add(new VarInsnNode(ALOAD, t + 3));
                after.add(new VarInsnNode(ILOAD, t + 4));
                after.add(runtime("arraystore", "(Ljava/lang/Object;I)V"));
                code.insert(insn, after);
            }
        }
        // Inserted at the very start of main, ahead of any other reporting in it.
        if (main)
            code.insert(runtime("mainStarted", "()V"));
    }

    private void instrumentField(InsnList code, FieldInsnNode f, int t) {
        Type type = Type.getType(f.desc);
        InsnList before = new InsnList();
        InsnList after = new InsnList();
        // Saves the object reference in t+3 before the read consumes it. Afterwards getfield gets
        // the value, the object and the field name.
        if (f.getOpcode() == GETFIELD) {
            before.add(new InsnNode(DUP));
            before.add(new VarInsnNode(ASTORE, t + 3));
            // DUP2 for long and double, which take two stack slots.
            after.add(new InsnNode(type.getSize() == 2 ? DUP2 : DUP));
            box(after, type);
            after.add(new VarInsnNode(ALOAD, t + 3));
            after.add(new LdcInsnNode(fieldName(f)));
            after.add(runtime("getfield", "(Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/String;)V"));
        } else {
            // The stack is object, value. The value is parked at t+5 so the object can be copied
            // into t+3. putfield is then told the object, the value and the field name, the
            // reverse of getfield's order.
            before.add(new VarInsnNode(type.getOpcode(ISTORE), t + 5));
            before.add(new InsnNode(DUP));
            before.add(new VarInsnNode(ASTORE, t + 3));
            before.add(new VarInsnNode(type.getOpcode(ILOAD), t + 5));
            after.add(new VarInsnNode(ALOAD, t + 3));
            after.add(new VarInsnNode(type.getOpcode(ILOAD), t + 5));
            box(after, type);
            after.add(new LdcInsnNode(fieldName(f)));
            after.add(runtime("putfield", "(Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/String;)V"));
        }
        code.insertBefore(f, before);
        code.insert(f, after);
    }

    /**
     * Stores the arguments (and a copy of the receiver), reports the entry, reloads the arguments
     * and after the call reports the exit. The receiver of a constructor is not yet an object at
     * entry; the copy kept in the local is the new object once the constructor returns.
     */
    private void instrumentCall(InsnList code, MethodInsnNode call, int t) {
        Type[] args = Type.getArgumentTypes(call.desc);
        Type result = Type.getReturnType(call.desc);
        boolean isStatic = call.getOpcode() == INVOKESTATIC;
        StringBuilder desc = new StringBuilder(isStatic ? "static " : "");
        desc.append(Type.getObjectType(call.owner).getClassName()).append('.').append(call.name).append('(');
        int[] slots = new int[args.length];
        // Arguments get consecutive slots from t+5, two each for long and double: (int, long,
        // Object) use t+5, t+6 and t+8.
        int next = t + 5;
        for (int i = 0; i < args.length; i++) {
            desc.append(i == 0 ? "" : ",").append(args[i].getClassName());
            slots[i] = next;
            next += args[i].getSize();
        }
        desc.append(')');

        InsnList before = new InsnList();
        // The last argument is on top of the stack, so the arguments are stored in reverse.
        for (int i = args.length - 1; i >= 0; i--)
            before.add(new VarInsnNode(args[i].getOpcode(ISTORE), slots[i]));
        if (!isStatic) {
            before.add(new InsnNode(DUP));
            before.add(new VarInsnNode(ASTORE, t + 3));
        }
        before.add(new IntInsnNode(SIPUSH, args.length));
        before.add(new TypeInsnNode(ANEWARRAY, "java/lang/Object"));
        for (int i = 0; i < args.length; i++) {
            before.add(new InsnNode(DUP));
            before.add(new IntInsnNode(SIPUSH, i));
            before.add(new VarInsnNode(args[i].getOpcode(ILOAD), slots[i]));
            box(before, args[i]);
            before.add(new InsnNode(AASTORE));
        }
        before.add(new VarInsnNode(ASTORE, t));
        // A receiver not yet initialized cannot be passed to a method, so constructors report null
        // at entry.
        before.add(isStatic || call.name.equals("<init>") ? new InsnNode(ACONST_NULL) : new VarInsnNode(ALOAD, t + 3));
        before.add(new VarInsnNode(ALOAD, t));
        before.add(new LdcInsnNode(desc.toString()));
        before.add(runtime("enter", "(Ljava/lang/Object;[Ljava/lang/Object;Ljava/lang/String;)J"));
        // The long handle from enter takes slots t+1 and t+2 and is handed back to exit.
        before.add(new VarInsnNode(LSTORE, t + 1));
        // Reloaded in original order so the call sees its stack as before.
        for (int i = 0; i < args.length; i++)
            before.add(new VarInsnNode(args[i].getOpcode(ILOAD), slots[i]));
        code.insertBefore(call, before);

        InsnList after = new InsnList();
        if (result.getSort() == Type.VOID) {
            // Void calls report the runtime's VOID object as their result, so they differ from a
            // null return.
            after.add(new FieldInsnNode(GETSTATIC, RUNTIME, "VOID", "Ljava/lang/Object;"));
        } else {
            after.add(new InsnNode(result.getSize() == 2 ? DUP2 : DUP));
            box(after, result);
        }
        after.add(isStatic ? new InsnNode(ACONST_NULL) : new VarInsnNode(ALOAD, t + 3));
        after.add(new VarInsnNode(ALOAD, t));
        after.add(new LdcInsnNode(desc.toString()));
        after.add(new VarInsnNode(LLOAD, t + 1));
        after.add(runtime("exit", "(Ljava/lang/Object;Ljava/lang/Object;[Ljava/lang/Object;Ljava/lang/String;J)V"));
        // Placed right after the call: if the call throws, no exit is reported for it.
        code.insert(call, after);
    }

    private static String fieldName(FieldInsnNode f) {
        return Type.getObjectType(f.owner).getClassName() + "." + f.name;
    }

    private static MethodInsnNode runtime(String name, String desc) {
        return new MethodInsnNode(INVOKESTATIC, RUNTIME, name, desc, false);
    }

    /**
     * Turns the primitive value on top of the stack into its wrapper object.
     */
    private static void box(InsnList code, Type type) {
        if (type.getSort() == Type.OBJECT || type.getSort() == Type.ARRAY)
            return;
        Type wrapper = Type.getType(type.getSort() == Type.BOOLEAN ? Boolean.class
                : type.getSort() == Type.CHAR ? Character.class
                : type.getSort() == Type.BYTE ? Byte.class
                : type.getSort() == Type.SHORT ? Short.class
                : type.getSort() == Type.INT ? Integer.class
                : type.getSort() == Type.FLOAT ? Float.class
                : type.getSort() == Type.LONG ? Long.class : Double.class);
        // Example: for int this calls Integer.valueOf(I)Ljava/lang/Integer;.
        code.add(new MethodInsnNode(INVOKESTATIC, wrapper.getInternalName(), "valueOf",
                Type.getMethodDescriptor(wrapper, type), false));
    }
}
