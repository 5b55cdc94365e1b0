/*
 * Moves references to the AllyVex type from its old internal path to the raider subpackage in a
 * fixed set of compiled classes. The launcher gets the class list from targets(), gets a YES from
 * castVote(), and then calls transform() on each matching class tree. transform() rewrites
 * class-level names and signatures first, then goes through every method instruction. It sends
 * bootstrap arguments and loaded constants to moveConstant(), which rebuilds the constants that
 * hold a type.
 */
package com.bravavel.goetyawakenfix.transformer;

import cpw.mods.modlauncher.api.ITransformer;
import cpw.mods.modlauncher.api.ITransformerVotingContext;
import cpw.mods.modlauncher.api.TransformerVoteResult;

import java.util.HashSet;
import java.util.Set;

import org.objectweb.asm.Handle;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.FieldNode;
import org.objectweb.asm.tree.InvokeDynamicInsnNode;
import org.objectweb.asm.tree.LdcInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.TypeInsnNode;

public class AllyVexTransformer implements ITransformer<ClassNode> {
    /**
     * These are slash-separated internal names, the form used inside class files. The new path
     * does not contain the old one, so running a rewrite again changes nothing.
     */
    private static final String OLD_ALLYVEX_PATH = "com/Polarice3/Goety/common/entities/ally/illager/AllyVex";
    private static final String NEW_ALLYVEX_PATH = "com/Polarice3/Goety/common/entities/ally/illager/raider/AllyVex";
    /**
     * Dotted names of the classes to patch. Only the constructor fills this set and only targets()
     * reads it. The nested HealGoal class is listed on its own because it compiles to a separate
     * class file.
     */
    private final Set<String> targetClasses;
    public AllyVexTransformer() {
        this.targetClasses = new HashSet<>();
        targetClasses.add("com.k1sak1.goetyawaken.common.entities.ally.illager.CroneServant");
        targetClasses.add("com.k1sak1.goetyawaken.common.entities.ally.illager.PreacherServant");
        targetClasses.add("com.k1sak1.goetyawaken.common.entities.ally.illager.VizierServant");
        targetClasses.add("com.k1sak1.goetyawaken.common.entities.ally.illager.VizierServant$HealGoal");
    }
    /**
     * Works directly on the given tree and returns it. The launcher receives the same object back,
     * now changed.
     */
    @Override
    public ClassNode transform(ClassNode input, ITransformerVotingContext context) {
        // Superclass and interface entries are plain internal names, so they are compared for
        // equality and not searched.
        if (input.superName != null && input.superName.equals(OLD_ALLYVEX_PATH)) {
            input.superName = NEW_ALLYVEX_PATH;
        }
        if (input.interfaces != null) {
            for (int i = 0; i < input.interfaces.size(); i++) {
                if (input.interfaces.get(i).equals(OLD_ALLYVEX_PATH)) {
                    input.interfaces.set(i, NEW_ALLYVEX_PATH);
                }
            }
        }
        if (input.fields != null) {
            for (FieldNode field : input.fields) {
                // A field's descriptor holds the name inside L...;. For example,
                // "L.../illager/AllyVex;" becomes "L.../illager/raider/AllyVex;". The generic
                // signature is searched the same way, for type arguments such as List<AllyVex>.
                if (field.desc != null && field.desc.contains(OLD_ALLYVEX_PATH)) {
                    field.desc = field.desc.replace(OLD_ALLYVEX_PATH, NEW_ALLYVEX_PATH);
                }
                if (field.signature != null && field.signature.contains(OLD_ALLYVEX_PATH)) {
                    field.signature = field.signature.replace(OLD_ALLYVEX_PATH, NEW_ALLYVEX_PATH);
                }
            }
        }
        for (MethodNode method : input.methods) {
            // Every occurrence in the descriptor is replaced, so a method taking and returning the
            // type has both parts moved.
            if (method.desc != null && method.desc.contains(OLD_ALLYVEX_PATH)) {
                method.desc = method.desc.replace(OLD_ALLYVEX_PATH, NEW_ALLYVEX_PATH);
            }
            if (method.signature != null && method.signature.contains(OLD_ALLYVEX_PATH)) {
                method.signature = method.signature.replace(OLD_ALLYVEX_PATH, NEW_ALLYVEX_PATH);
            }
            if (method.instructions != null) {
                // The list's size never changes because instructions are edited in place, so
                // indexing by position is stable.
                for (int i = 0; i < method.instructions.size(); i++) {
                    AbstractInsnNode insn = method.instructions.get(i);
                    if (insn instanceof TypeInsnNode typeInsn) {
                        // Type instructions carry a bare internal name, so a prefix check also
                        // moves nested classes such as ".../AllyVex$Goal" to
                        // ".../raider/AllyVex$Goal".
                        if (typeInsn.desc != null && typeInsn.desc.startsWith(OLD_ALLYVEX_PATH)) {
                            typeInsn.desc = typeInsn.desc.replace(OLD_ALLYVEX_PATH, NEW_ALLYVEX_PATH);
                        }
                    }
                    if (insn instanceof MethodInsnNode methodInsn) {
                        // The owner is checked by prefix because it is an internal name, and the
                        // descriptor is checked with contains() because the type may appear among
                        // the parameters or as the return type.
                        if (methodInsn.owner != null && methodInsn.owner.startsWith(OLD_ALLYVEX_PATH)) {
                            methodInsn.owner = methodInsn.owner.replace(OLD_ALLYVEX_PATH, NEW_ALLYVEX_PATH);
                        }
                        if (methodInsn.desc != null && methodInsn.desc.contains(OLD_ALLYVEX_PATH)) {
                            methodInsn.desc = methodInsn.desc.replace(OLD_ALLYVEX_PATH, NEW_ALLYVEX_PATH);
                        }
                    }
                    if (insn instanceof FieldInsnNode fieldInsn) {
                        if (fieldInsn.owner != null && fieldInsn.owner.startsWith(OLD_ALLYVEX_PATH)) {
                            fieldInsn.owner = fieldInsn.owner.replace(OLD_ALLYVEX_PATH, NEW_ALLYVEX_PATH);
                        }
                        if (fieldInsn.desc != null && fieldInsn.desc.contains(OLD_ALLYVEX_PATH)) {
                            fieldInsn.desc = fieldInsn.desc.replace(OLD_ALLYVEX_PATH, NEW_ALLYVEX_PATH);
                        }
                    }

                    // A lambda or method reference names the type in its call site's descriptor and
                    // in the handles and method types among its bootstrap arguments.
                    if (insn instanceof InvokeDynamicInsnNode indyInsn) {
                        indyInsn.desc = indyInsn.desc.replace(OLD_ALLYVEX_PATH, NEW_ALLYVEX_PATH);
                        // Arguments that moveConstant does not recognise come back unchanged, so
                        // the array keeps its length and order.
                        for (int j = 0; j < indyInsn.bsmArgs.length; j++) {
                            indyInsn.bsmArgs[j] = moveConstant(indyInsn.bsmArgs[j]);
                        }
                    }

                    // A class literal is loaded as a type constant.
                    if (insn instanceof LdcInsnNode ldcInsn) {
                        ldcInsn.cst = moveConstant(ldcInsn.cst);
                    }
                }
            }
        }
        return input;
    }

    /**
     * Handles only Type and Handle constants and returns any other value, such as a string or a
     * number, unchanged. A Type's descriptor text is edited and parsed again, so both object types
     * and method types keep their kind. A new Handle is built with the same tag, name and
     * interface flag, and with its owner and descriptor edited.
     */
    private static Object moveConstant(Object constant) {
        if (constant instanceof Type type) {
            return Type.getType(type.getDescriptor().replace(OLD_ALLYVEX_PATH, NEW_ALLYVEX_PATH));
        }
        if (constant instanceof Handle handle) {
            return new Handle(handle.getTag(), handle.getOwner().replace(OLD_ALLYVEX_PATH, NEW_ALLYVEX_PATH),
                    handle.getName(), handle.getDesc().replace(OLD_ALLYVEX_PATH, NEW_ALLYVEX_PATH),
                    handle.isInterface());
        }
        return constant;
    }
    /**
     * Votes YES without checking the context, so every targeted class gets transformed.
     */
    @Override
    public TransformerVoteResult castVote(ITransformerVotingContext context) {
        return TransformerVoteResult.YES;
    }
    /**
     * Returns a new set on each call and maps each dotted name to its slash form, so
     * "...illager.VizierServant$HealGoal" becomes ".../illager/VizierServant$HealGoal".
     */
    @Override
    public Set<ITransformer.Target> targets() {
        Set<ITransformer.Target> targets = new HashSet<>();
        for (String className : targetClasses) {
            targets.add(ITransformer.Target.targetClass(className.replace('.', '/')));
        }
        return targets;
    }
}
