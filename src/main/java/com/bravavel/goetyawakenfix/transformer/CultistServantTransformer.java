/*
 * Rewrites compiled classes so that references to the CultistServant type under its old internal
 * path point to the cultist subpackage instead. Both client model and renderer classes and entity
 * classes are listed. The launcher calls targets() to choose the classes, castVote() to approve
 * the work, and transform() once per class tree. transform() changes the superclass, interfaces,
 * field and method signatures, and then each instruction. Constants inside lambda bootstrap
 * arguments and loaded constants are handled by moveConstant().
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

public class CultistServantTransformer implements ITransformer<ClassNode> {
    
    /**
     * Slash-separated internal names, matching what ASM nodes store. The new path does not contain
     * the old one as a substring, so a rewritten string is never matched again.
     */
    private static final String OLD_CULTIST_PATH = "com/Polarice3/Goety/common/entities/ally/illager/CultistServant";
    private static final String NEW_CULTIST_PATH = "com/Polarice3/Goety/common/entities/ally/illager/cultist/CultistServant";
    
    /**
     * Dotted binary names of the classes to patch. The constructor fills this set and only
     * targets() reads it.
     */
    private final Set<String> targetClasses;
    
    public CultistServantTransformer() {
        this.targetClasses = new HashSet<>();
        
        // Anonymous and nested classes such as ApostleServantRenderer$1 and $MonolithLayer compile
        // to their own class files. Each one needs its own entry, or its references would stay
        // unchanged.
        targetClasses.add("com.k1sak1.goetyawaken.client.model.illager.ApostleServantModel");
        targetClasses.add("com.k1sak1.goetyawaken.client.renderer.illager.ApostleServantRenderer");
        targetClasses.add("com.k1sak1.goetyawaken.client.renderer.illager.ApostleServantRenderer$1");
        targetClasses.add("com.k1sak1.goetyawaken.client.renderer.illager.ApostleServantRenderer$MonolithLayer");
        targetClasses.add("com.k1sak1.goetyawaken.common.entities.ally.illager.ApostleServant");
        targetClasses.add("com.k1sak1.goetyawaken.common.entities.ally.illager.SpellCastingCultistServant");
    }
    
    /**
     * Changes input in place and returns the same node. Each step touches a separate part of the
     * class, so the order of the steps does not matter.
     */
    @Override
    public ClassNode transform(ClassNode input, ITransformerVotingContext context) {
        // A subclass names its parent by bare internal name, so an exact comparison is enough for
        // the superclass and interface entries.
        if (input.superName != null && input.superName.equals(OLD_CULTIST_PATH)) {
            input.superName = NEW_CULTIST_PATH;
        }
        if (input.interfaces != null) {
            for (int i = 0; i < input.interfaces.size(); i++) {
                if (input.interfaces.get(i).equals(OLD_CULTIST_PATH)) {
                    input.interfaces.set(i, NEW_CULTIST_PATH);
                }
            }
        }
        if (input.fields != null) {
            for (FieldNode field : input.fields) {
                // A descriptor embeds the name as L...;. For example,
                // "L.../illager/CultistServant;" becomes "L.../illager/cultist/CultistServant;".
                // The generic signature check below covers type arguments such as
                // List<CultistServant>.
                if (field.desc != null && field.desc.contains(OLD_CULTIST_PATH)) {
                    field.desc = field.desc.replace(OLD_CULTIST_PATH, NEW_CULTIST_PATH);
                }
                if (field.signature != null && field.signature.contains(OLD_CULTIST_PATH)) {
                    field.signature = field.signature.replace(OLD_CULTIST_PATH, NEW_CULTIST_PATH);
                }
            }
        }
        for (MethodNode method : input.methods) {
            // replace() changes every occurrence, so a descriptor that names the type in several
            // parameters and in its return type is fixed in one call.
            if (method.desc != null && method.desc.contains(OLD_CULTIST_PATH)) {
                method.desc = method.desc.replace(OLD_CULTIST_PATH, NEW_CULTIST_PATH);
            }
            
            if (method.signature != null && method.signature.contains(OLD_CULTIST_PATH)) {
                method.signature = method.signature.replace(OLD_CULTIST_PATH, NEW_CULTIST_PATH);
            }
            
            if (method.instructions != null) {
                // Instructions are only edited and never inserted or removed, so looping up to
                // size() by index stays valid.
                for (int i = 0; i < method.instructions.size(); i++) {
                    AbstractInsnNode insn = method.instructions.get(i);
                    
                    if (insn instanceof TypeInsnNode typeInsn) {
                        // NEW, CHECKCAST and similar instructions hold a bare internal name, so a
                        // prefix test also moves nested classes. For example,
                        // ".../CultistServant$Inner" becomes ".../cultist/CultistServant$Inner".
                        if (typeInsn.desc != null && typeInsn.desc.startsWith(OLD_CULTIST_PATH)) {
                            typeInsn.desc = typeInsn.desc.replace(OLD_CULTIST_PATH, NEW_CULTIST_PATH);
                        }
                    }
                    
                    if (insn instanceof MethodInsnNode methodInsn) {
                        // Owners are internal names and are matched by prefix. Call descriptors
                        // can contain the name anywhere, so they are matched with contains().
                        if (methodInsn.owner != null && methodInsn.owner.startsWith(OLD_CULTIST_PATH)) {
                            methodInsn.owner = methodInsn.owner.replace(OLD_CULTIST_PATH, NEW_CULTIST_PATH);
                        }
                        if (methodInsn.desc != null && methodInsn.desc.contains(OLD_CULTIST_PATH)) {
                            methodInsn.desc = methodInsn.desc.replace(OLD_CULTIST_PATH, NEW_CULTIST_PATH);
                        }
                    }
                    
                    if (insn instanceof FieldInsnNode fieldInsn) {
                        // Field access follows the same split: the owner is matched by prefix and
                        // the field's type descriptor by substring.
                        if (fieldInsn.owner != null && fieldInsn.owner.startsWith(OLD_CULTIST_PATH)) {
                            fieldInsn.owner = fieldInsn.owner.replace(OLD_CULTIST_PATH, NEW_CULTIST_PATH);
                        }
                        if (fieldInsn.desc != null && fieldInsn.desc.contains(OLD_CULTIST_PATH)) {
                            fieldInsn.desc = fieldInsn.desc.replace(OLD_CULTIST_PATH, NEW_CULTIST_PATH);
                        }
                    }

                    // A lambda or method reference names the type in its call site's descriptor and
                    // in the handles and method types among its bootstrap arguments.
                    if (insn instanceof InvokeDynamicInsnNode indyInsn) {
                        indyInsn.desc = indyInsn.desc.replace(OLD_CULTIST_PATH, NEW_CULTIST_PATH);
                        // Arguments that are neither a Type nor a Handle come back unchanged, so
                        // the argument array keeps its length and order.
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
     * Rewrites the two constant kinds that can hold a type name and returns anything else
     * unchanged. A Type's descriptor is edited as text and parsed again, so
     * "(L.../CultistServant;)V" stays a method type. A Handle is rebuilt with its tag, name and
     * interface flag kept and its owner and descriptor edited.
     */
    private static Object moveConstant(Object constant) {
        if (constant instanceof Type type) {
            return Type.getType(type.getDescriptor().replace(OLD_CULTIST_PATH, NEW_CULTIST_PATH));
        }
        if (constant instanceof Handle handle) {
            return new Handle(handle.getTag(), handle.getOwner().replace(OLD_CULTIST_PATH, NEW_CULTIST_PATH),
                    handle.getName(), handle.getDesc().replace(OLD_CULTIST_PATH, NEW_CULTIST_PATH),
                    handle.isInterface());
        }
        return constant;
    }
    
    /**
     * Always answers YES, so every class listed by targets() is transformed.
     */
    @Override
    public TransformerVoteResult castVote(ITransformerVotingContext context) {
        return TransformerVoteResult.YES;
    }
    
    /**
     * Builds a new set on each call and converts dotted names to slash form, keeping '$'. For
     * example, "...renderer.illager.ApostleServantRenderer$1" becomes
     * ".../renderer/illager/ApostleServantRenderer$1".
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
