/*
 * Rewrites the bytecode of a fixed set of classes so that their references to one raider servant
 * type use its new package path. ModLauncher calls targets() to learn which classes to intercept.
 * castVote() always accepts them, and transform() then edits each ClassNode in place: superclass,
 * interfaces, field and method descriptors and generic signatures, and the owners, descriptors and
 * constants of method-body instructions. Every rename is plain substring substitution on internal
 * names. The new path does not contain the old one, so a second pass finds nothing left to change.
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

public class RaiderServantTransformer implements ITransformer<ClassNode> {

    /**
     * Internal slash-separated names as they appear in descriptors, e.g.
     * Lcom/.../illager/RaiderServant; becomes Lcom/.../illager/raider/RaiderServant;.
     */
    private static final String OLD_RAIDER_PATH = "com/Polarice3/Goety/common/entities/ally/illager/RaiderServant";
    private static final String NEW_RAIDER_PATH = "com/Polarice3/Goety/common/entities/ally/illager/raider/RaiderServant";

    /**
     * Dotted binary names of the classes to patch; nested classes use $ and are listed on their
     * own, as each is a separate class file.
     */
    private final Set<String> targetClasses;

    public RaiderServantTransformer() {
        this.targetClasses = new HashSet<>();

        this.targetClasses.add("com.k1sak1.goetyawaken.common.entities.ally.illager.CustomWitchServant");
        this.targetClasses.add("com.k1sak1.goetyawaken.common.entities.ally.illager.RoyalguardServant");
        this.targetClasses.add("com.k1sak1.goetyawaken.common.entities.ally.illager.MinisterServant");
        this.targetClasses.add("com.k1sak1.goetyawaken.common.entities.ally.illager.VizierServant");
        this.targetClasses.add("com.k1sak1.goetyawaken.common.entities.ally.illager.EnviokerServant$EnviokerTramplerSpellGoal");
        this.targetClasses.add("com.k1sak1.goetyawaken.common.entities.ally.golem.MushroomMonstrosity");
        this.targetClasses.add("com.k1sak1.goetyawaken.common.events.ApostleUpgradeEvents");
        this.targetClasses.add("com.k1sak1.goetyawaken.common.events.SpecialServantEvents");
        this.targetClasses.add("com.k1sak1.goetyawaken.common.items.ObsidianTear");
    }

    @Override
    public ClassNode transform(ClassNode input, ITransformerVotingContext context) {
        // Superclass and interfaces are compared whole, so only the exact type is renamed there.
        if (input.superName != null && input.superName.equals(OLD_RAIDER_PATH)) {
            input.superName = NEW_RAIDER_PATH;
        }

        if (input.interfaces != null) {
            for (int i = 0; i < input.interfaces.size(); i++) {
                if (input.interfaces.get(i).equals(OLD_RAIDER_PATH)) {
                    input.interfaces.set(i, NEW_RAIDER_PATH);
                }
            }
        }

        if (input.fields != null) {
            for (FieldNode field : input.fields) {
                if (field.desc != null && field.desc.contains(OLD_RAIDER_PATH)) {
                    // Also covers arrays, e.g. [Lcom/.../illager/RaiderServant; keeps its [ prefix
                    // and gets the new path.
                    field.desc = field.desc.replace(OLD_RAIDER_PATH, NEW_RAIDER_PATH);
                }
                // Generic signatures are stored apart from desc, e.g. a List of the servant type,
                // so they need their own replace.
                if (field.signature != null && field.signature.contains(OLD_RAIDER_PATH)) {
                    field.signature = field.signature.replace(OLD_RAIDER_PATH, NEW_RAIDER_PATH);
                }
            }
        }

        for (MethodNode method : input.methods) {
            // 方法描述符
            if (method.desc != null && method.desc.contains(OLD_RAIDER_PATH)) {
                // Rewrites parameter and return types; the method name is left as is.
                method.desc = method.desc.replace(OLD_RAIDER_PATH, NEW_RAIDER_PATH);
            }

            // 方法签名
            if (method.signature != null && method.signature.contains(OLD_RAIDER_PATH)) {
                method.signature = method.signature.replace(OLD_RAIDER_PATH, NEW_RAIDER_PATH);
            }

            if (method.instructions != null) {
                for (int i = 0; i < method.instructions.size(); i++) {
                    AbstractInsnNode insn = method.instructions.get(i);

                    // TypeInsnNode (new, checkcast, instanceof, anewarray)
                    if (insn instanceof TypeInsnNode typeInsn) {
                        // startsWith plus replace also moves nested types named after the old
                        // class, such as the old name followed by $ and an inner name.
                        if (typeInsn.desc != null && typeInsn.desc.startsWith(OLD_RAIDER_PATH)) {
                            typeInsn.desc = typeInsn.desc.replace(OLD_RAIDER_PATH, NEW_RAIDER_PATH);
                        }
                    }

                    // MethodInsnNode (invokevirtual, invokespecial, invokestatic, invokeinterface)
                    if (insn instanceof MethodInsnNode methodInsn) {
                        if (methodInsn.owner != null && methodInsn.owner.startsWith(OLD_RAIDER_PATH)) {
                            methodInsn.owner = methodInsn.owner.replace(OLD_RAIDER_PATH, NEW_RAIDER_PATH);
                        }
                        // contains is used because the type may appear as any parameter or as the
                        // return type.
                        if (methodInsn.desc != null && methodInsn.desc.contains(OLD_RAIDER_PATH)) {
                            methodInsn.desc = methodInsn.desc.replace(OLD_RAIDER_PATH, NEW_RAIDER_PATH);
                        }
                    }

                    // FieldInsnNode (getfield, putfield, getstatic, putstatic)
                    if (insn instanceof FieldInsnNode fieldInsn) {
                        if (fieldInsn.owner != null && fieldInsn.owner.startsWith(OLD_RAIDER_PATH)) {
                            fieldInsn.owner = fieldInsn.owner.replace(OLD_RAIDER_PATH, NEW_RAIDER_PATH);
                        }
                        if (fieldInsn.desc != null && fieldInsn.desc.contains(OLD_RAIDER_PATH)) {
                            fieldInsn.desc = fieldInsn.desc.replace(OLD_RAIDER_PATH, NEW_RAIDER_PATH);
                        }
                    }

                    // A lambda or method reference names the type in its call site's descriptor and
                    // in the handles and method types among its bootstrap arguments.
                    if (insn instanceof InvokeDynamicInsnNode indyInsn) {
                        // Example: a lambda capturing a servant may have desc
                        // (Lcom/.../illager/RaiderServant;)Ljava/util/function/Predicate;, which
                        // gets the raider path.
                        indyInsn.desc = indyInsn.desc.replace(OLD_RAIDER_PATH, NEW_RAIDER_PATH);
                        for (int j = 0; j < indyInsn.bsmArgs.length; j++) {
                            // Each argument is stored back into the array because moveConstant
                            // returns new Type and Handle objects rather than editing them.
                            indyInsn.bsmArgs[j] = moveConstant(indyInsn.bsmArgs[j]);
                        }
                    }

                    // A class literal is loaded as a type constant.
                    if (insn instanceof LdcInsnNode ldcInsn) {
                        // Example: RaiderServant.class loads the Type
                        // Lcom/.../illager/RaiderServant;, which becomes the raider path. String
                        // and numeric constants come back unchanged.
                        ldcInsn.cst = moveConstant(ldcInsn.cst);
                    }
                }
            }
        }

        return input;
    }

    /**
     * Returns a rebuilt Type or Handle with the old name replaced, or the same object for any
     * other constant. A method Type is rebuilt from its whole descriptor, so parameters and return
     * type move together. A Handle keeps its tag, name and interface flag and gets a new owner and
     * descriptor.
     */
    private static Object moveConstant(Object constant) {
        if (constant instanceof Type type) {
            return Type.getType(type.getDescriptor().replace(OLD_RAIDER_PATH, NEW_RAIDER_PATH));
        }
        if (constant instanceof Handle handle) {
            return new Handle(handle.getTag(), handle.getOwner().replace(OLD_RAIDER_PATH, NEW_RAIDER_PATH),
                    handle.getName(), handle.getDesc().replace(OLD_RAIDER_PATH, NEW_RAIDER_PATH),
                    handle.isInterface());
        }
        return constant;
    }

    @Override
    public TransformerVoteResult castVote(ITransformerVotingContext context) {
        // Always YES, so every class listed by targets() is transformed.
        return TransformerVoteResult.YES;
    }

    @Override
    public Set<Target> targets() {
        Set<Target> targets = new HashSet<>();
        for (String className : targetClasses) {
            // Targets take internal names: dots become slashes and any $ is kept, e.g.
            // a.b.Outer$Inner becomes a/b/Outer$Inner.
            targets.add(Target.targetClass(className.replace('.', '/')));
        }
        return targets;
    }
}
