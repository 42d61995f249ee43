// Stand-in for the monitoring agent (stubs/): not the real agent.
package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.instrument.ClassFileTransformer;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.commons.ClassRemapper;
import org.objectweb.asm.commons.SimpleRemapper;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.LabelNode;
import org.objectweb.asm.tree.LdcInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.TryCatchBlockNode;
import org.objectweb.asm.tree.VarInsnNode;

/** Merges the hooks into the classes they apply to as those load. */
final class Weaver implements ClassFileTransformer, Opcodes {
    private static final String RECORDER = "com/tingyun/agent/proxy/Agent";

    private final List<Hook> hooks;

    Weaver(List<Hook> hooks) {
        this.hooks = hooks;
    }

    @Override
    public byte[] transform(ClassLoader loader, String name, Class<?> redefined, ProtectionDomain domain, byte[] bytes) {
        if (name == null || name.matches("(java|javax|jdk|sun|com/sun|org/objectweb/asm|standin|com/tingyun)/.*")) {
            return null;
        }
        try {
            ClassReader reader = new ClassReader(bytes);
            Set<String> annotations = annotationsOf(reader);
            ClassNode target = null;
            boolean changed = false;
            for (Hook hook : hooks) {
                if (hook.appliesTo(reader, annotations)) {
                    if (target == null) {
                        target = new ClassNode();
                        reader.accept(target, 0);
                    }
                    if (hook.target == null ? traceAll(hook, target) : merge(hook, target)) {
                        System.out.println("[agent] merged " + hook.name + " into " + name);
                        changed = true;
                    }
                }
            }
            if (!changed) {
                return null;
            }
            ClassWriter writer = new FrameWriter(loader);
            target.accept(writer);
            return writer.toByteArray();
        } catch (Throwable t) {
            System.out.println("[agent] could not merge hooks into " + name + ": " + t);
            return null;
        }
    }

    private static Set<String> annotationsOf(ClassReader reader) {
        final Set<String> annotations = new HashSet<String>();
        reader.accept(new ClassVisitor(ASM9) {
            @Override
            public AnnotationVisitor visitAnnotation(String desc, boolean visible) {
                annotations.add(desc);
                return null;
            }
        }, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
        return annotations;
    }

    /** @InspectWithAnnotation: traces every method that the class declares. */
    private static boolean traceAll(Hook hook, ClassNode target) {
        for (MethodNode method : target.methods) {
            if (!method.name.startsWith("<") && (method.access & (ACC_ABSTRACT | ACC_NATIVE | ACC_SYNTHETIC)) == 0) {
                trace(target, method, hook.trace, hook.businessCode);
            }
        }
        return true;
    }

    /** @Inspect: merges the hook, or leaves the class as it is when the hook does not fit it. */
    private static boolean merge(Hook hook, ClassNode target) {
        ClassNode source = new ClassNode();
        new ClassReader(hook.bytes).accept(new ClassRemapper(source, new SimpleRemapper(hook.name, target.name)), 0);
        List<MethodNode> constructors = new ArrayList<MethodNode>();
        for (MethodNode method : source.methods) {
            if (method.name.equals("<init>") && !isSuperCallOnly(method)) {
                if (constructorsFitting(method, target).isEmpty()) {
                    return false;
                }
                constructors.add(method);
            } else if (callsOriginal(method) && find(target, method.name, method.desc) == null) {
                return false;
            }
        }
        for (FieldNode field : source.fields) {
            if (Hook.find(field.invisibleAnnotations, "Lcom/tingyun/api/agent/inspect/NewField;") != null) {
                field.invisibleAnnotations = null;
                target.fields.add(field);
            }
        }
        for (MethodNode method : source.methods) {
            if (method.name.startsWith("<") || (method.access & ACC_ABSTRACT) != 0) {
                continue;
            }
            MethodNode original = find(target, method.name, method.desc);
            if (callsOriginal(method)) {
                method.access = original.access;
                original.name = original.name + "$original";
                original.access = original.access & ~(ACC_PUBLIC | ACC_PROTECTED) | ACC_PRIVATE;
                replaceCallOriginal(target, method, original.name);
            } else if (original != null) {
                continue;
            }
            target.methods.add(method);
            AnnotationNode trace = Hook.find(method.invisibleAnnotations, Hook.TRACE);
            if (trace != null) {
                trace(target, method, trace, false);
            }
        }
        for (MethodNode constructor : constructors) {
            appendConstructor(target, constructor);
        }
        return true;
    }

    private static MethodNode find(ClassNode target, String name, String desc) {
        for (MethodNode method : target.methods) {
            if (method.name.equals(name) && method.desc.equals(desc)) {
                return method;
            }
        }
        return null;
    }

    private static boolean callsOriginal(MethodNode method) {
        for (AbstractInsnNode insn : method.instructions) {
            if (isCallOriginal(insn)) {
                return true;
            }
        }
        return false;
    }

    private static boolean isCallOriginal(AbstractInsnNode insn) {
        return insn instanceof MethodInsnNode && ((MethodInsnNode) insn).name.equals("callOriginal")
                && ((MethodInsnNode) insn).owner.equals("com/tingyun/api/agent/inspect/Inspecter");
    }

    /** The constructor Java adds: this, super(), return. */
    private static boolean isSuperCallOnly(MethodNode constructor) {
        int count = 0;
        for (AbstractInsnNode insn : constructor.instructions) {
            count += insn.getOpcode() >= 0 ? 1 : 0;
        }
        return count == 3;
    }

    /** The slot shift (0, or 1 after an inner class's outer instance) of each fitting constructor. */
    private static List<Object[]> constructorsFitting(MethodNode hook, ClassNode target) {
        List<Object[]> fitting = new ArrayList<Object[]>();
        String outer = "(L" + target.name.replaceAll("\\$[^$]*$", "") + ";";
        for (MethodNode method : target.methods) {
            if (method.name.equals("<init>") && method.desc.equals(hook.desc)) {
                fitting.add(new Object[]{method, 0});
            } else if (method.name.equals("<init>") && method.desc.startsWith(outer)
                    && method.desc.replace(outer, "(").equals(hook.desc)) {
                fitting.add(new Object[]{method, 1});
            }
        }
        return fitting;
    }

    /**
     * The hook constructor's body, less its super() call, becomes a private method that each
     * fitting constructor calls before it returns, with its parameters' current values.
     */
    private static void appendConstructor(ClassNode target, MethodNode hook) {
        List<Object[]> fitting = constructorsFitting(hook, target);
        for (AbstractInsnNode insn = hook.instructions.getFirst(); insn != null; ) {
            AbstractInsnNode next = insn.getNext();
            boolean superCall = insn.getOpcode() == INVOKESPECIAL && ((MethodInsnNode) insn).name.equals("<init>");
            if (insn.getOpcode() >= 0) {
                hook.instructions.remove(insn);
            }
            insn = superCall ? null : next;
        }
        hook.name = "hook$init$" + target.methods.size();
        hook.access = ACC_PRIVATE;
        target.methods.add(hook);
        for (Object[] each : fitting) {
            MethodNode constructor = (MethodNode) each[0];
            for (AbstractInsnNode insn : constructor.instructions.toArray()) {
                if (insn.getOpcode() == RETURN) {
                    InsnList call = loadArguments(hook.desc, 1 + (Integer) each[1], true);
                    call.add(new MethodInsnNode(INVOKESPECIAL, target.name, hook.name, hook.desc, false));
                    constructor.instructions.insertBefore(insn, call);
                }
            }
        }
    }

    private static InsnList loadArguments(String desc, int slot, boolean withThis) {
        InsnList load = new InsnList();
        if (withThis) {
            load.add(new VarInsnNode(ALOAD, 0));
        }
        for (Type argument : Type.getArgumentTypes(desc)) {
            load.add(new VarInsnNode(argument.getOpcode(ILOAD), slot));
            slot += argument.getSize();
        }
        return load;
    }

    /** Each callOriginal() runs the original, renamed, and yields its result boxed, or null. */
    private static void replaceCallOriginal(ClassNode target, MethodNode method, String original) {
        boolean isStatic = (method.access & ACC_STATIC) != 0;
        for (AbstractInsnNode insn : method.instructions.toArray()) {
            if (isCallOriginal(insn)) {
                InsnList call = loadArguments(method.desc, isStatic ? 0 : 1, !isStatic);
                call.add(new MethodInsnNode(isStatic ? INVOKESTATIC : INVOKESPECIAL, target.name, original, method.desc, false));
                Type result = Type.getReturnType(method.desc);
                if (result.getSort() == Type.VOID) {
                    call.add(new InsnNode(ACONST_NULL));
                } else if (result.getSort() < Type.ARRAY) {
                    Type boxed = Type.getType(box(result));
                    call.add(new MethodInsnNode(INVOKESTATIC, boxed.getInternalName(), "valueOf",
                            Type.getMethodDescriptor(boxed, result), false));
                }
                method.instructions.insert(insn, call);
                method.instructions.remove(insn);
            }
        }
    }

    private static String box(Type primitive) {
        String[] boxes = {"Ljava/lang/Boolean;", "Ljava/lang/Character;", "Ljava/lang/Byte;", "Ljava/lang/Short;",
                "Ljava/lang/Integer;", "Ljava/lang/Float;", "Ljava/lang/Long;", "Ljava/lang/Double;"};
        return boxes[primitive.getSort() - Type.BOOLEAN];
    }

    /** Wraps the method in a traced method of the current action, on return and on a throw alike. */
    private static void trace(ClassNode target, MethodNode method, AnnotationNode trace, boolean businessCode) {
        int handle = method.maxLocals++;
        InsnList enter = new InsnList();
        enter.add(new LdcInsnNode("Java/" + target.name.replace('/', '.') + "/" + method.name));
        enter.add(new LdcInsnNode(Hook.value(trace, "actionType", "")));
        enter.add(new InsnNode((Boolean) Hook.value(trace, "async", false) ? ICONST_1 : ICONST_0));
        enter.add(new InsnNode(businessCode ? ICONST_1 : ICONST_0));
        enter.add(new MethodInsnNode(INVOKESTATIC, RECORDER, "enter",
                "(Ljava/lang/String;Ljava/lang/String;ZZ)Ljava/lang/Object;", false));
        enter.add(new VarInsnNode(ASTORE, handle));
        LabelNode start = new LabelNode();
        LabelNode end = new LabelNode();
        LabelNode handler = new LabelNode();
        enter.add(start);
        for (AbstractInsnNode insn : method.instructions.toArray()) {
            if (insn.getOpcode() >= IRETURN && insn.getOpcode() <= RETURN) {
                method.instructions.insertBefore(insn, exit(handle));
            }
        }
        method.instructions.insert(enter);
        method.instructions.add(end);
        method.instructions.add(handler);
        method.instructions.add(exit(handle));
        method.instructions.add(new InsnNode(ATHROW));
        method.tryCatchBlocks.add(new TryCatchBlockNode(start, end, handler, null));
    }

    private static InsnList exit(int handle) {
        InsnList exit = new InsnList();
        exit.add(new VarInsnNode(ALOAD, handle));
        exit.add(new MethodInsnNode(INVOKESTATIC, RECORDER, "exit", "(Ljava/lang/Object;)V", false));
        return exit;
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /** Computes frames reading supertypes through the loader's resources, never loading a class. */
    private static final class FrameWriter extends ClassWriter {
        private final ClassLoader loader;

        FrameWriter(ClassLoader loader) {
            super(COMPUTE_FRAMES);
            this.loader = loader != null ? loader : ClassLoader.getSystemClassLoader();
        }

        /**
         * Supertypes are found by reading class files as resources, and a type whose file the
         * loader cannot find ends its chain there, so the answer then falls back to
         * java/lang/Object. ASM's own ClassWriter does otherwise: it loads both classes with
         * Class.forName and throws TypeNotPresentException when one of them is missing.
         */
        @Override
        protected String getCommonSuperClass(String first, String second) {
            List<String> chain = new ArrayList<String>();
            for (String type = first; type != null; type = superOf(type)) {
                chain.add(type);
            }
            for (String type = second; type != null; type = superOf(type)) {
                if (chain.contains(type)) {
                    return type;
                }
            }
            return "java/lang/Object";
        }

        private String superOf(String type) {
            try (InputStream in = loader.getResourceAsStream(type + ".class")) {
                return in == null ? null : new ClassReader(readAll(in)).getSuperName();
            } catch (IOException e) {
                return null;
            }
        }
    }
}
