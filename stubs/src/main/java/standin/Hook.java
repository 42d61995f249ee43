// Stand-in for the monitoring agent (stubs/): not the real agent.
package standin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodNode;

/** A hook class of a plug-in, kept as bytes, and the classes it applies to. */
final class Hook {
    static final String TRACE = "Lcom/tingyun/api/agent/Trace;";

    final byte[] bytes;
    final String name;
    /** For @Inspect: the class aimed at and how it is matched. */
    String target;
    String type = "ExactClass";
    /** For @InspectWithAnnotation: the annotations' descriptors and the marker's @Trace. */
    final List<String> annotations = new ArrayList<String>();
    boolean businessCode;
    AnnotationNode trace;

    private Hook(byte[] bytes, String name) {
        this.bytes = bytes;
        this.name = name;
    }

    static void read(byte[] bytes, List<Hook> hooks) {
        ClassNode node = new ClassNode();
        new ClassReader(bytes).accept(node, ClassReader.SKIP_CODE);
        Hook hook = new Hook(bytes, node.name);
        AnnotationNode inspect = find(node.invisibleAnnotations, "Lcom/tingyun/api/agent/inspect/Inspect;");
        AnnotationNode withAnnotation = find(node.invisibleAnnotations, "Lcom/tingyun/api/agent/inspect/InspectWithAnnotation;");
        if (inspect != null) {
            String original = (String) value(inspect, "originalName", "");
            hook.target = original.isEmpty() ? node.name : original.replace('.', '/');
            hook.type = ((String[]) value(inspect, "type", new String[]{"", "ExactClass"}))[1];
        } else if (withAnnotation != null) {
            for (Object annotation : (List<?>) value(withAnnotation, "annotationClasses", null)) {
                hook.annotations.add("L" + ((String) annotation).replace('.', '/') + ";");
            }
            hook.businessCode = (Boolean) value(withAnnotation, "businessCode", false);
            for (MethodNode method : node.methods) {
                if (find(method.invisibleAnnotations, "Lcom/tingyun/api/agent/inspect/InspectAllMethods;") != null) {
                    hook.trace = find(method.invisibleAnnotations, TRACE);
                }
            }
        } else {
            return;
        }
        hooks.add(hook);
    }

    static AnnotationNode find(List<AnnotationNode> annotations, String desc) {
        for (AnnotationNode annotation : annotations == null ? new ArrayList<AnnotationNode>() : annotations) {
            if (annotation.desc.equals(desc)) {
                return annotation;
            }
        }
        return null;
    }

    static Object value(AnnotationNode annotation, String name, Object otherwise) {
        for (int i = 0; annotation.values != null && i < annotation.values.size(); i += 2) {
            if (annotation.values.get(i).equals(name)) {
                return annotation.values.get(i + 1);
            }
        }
        return otherwise;
    }

    /** ExactClass: that class; Interface: its implementers; BaseClass: it and its direct subclasses. */
    boolean appliesTo(ClassReader reader, Set<String> classAnnotations) {
        if (target == null) {
            return !Collections.disjoint(annotations, classAnnotations);
        }
        if (type.equals("Interface")) {
            return Arrays.asList(reader.getInterfaces()).contains(target);
        }
        return reader.getClassName().equals(target) || type.equals("BaseClass") && target.equals(reader.getSuperName());
    }
}
