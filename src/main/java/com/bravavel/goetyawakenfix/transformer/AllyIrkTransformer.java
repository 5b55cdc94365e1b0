/*
 * Points references to the AllyIrk type in compiled classes at its new internal name under the
 * raider subpackage. ModLauncher calls targets() to learn which classes to send and castVote() to
 * ask whether to go ahead. It then passes each class as an ASM tree to transform(), which edits
 * that tree in place. transform() checks the superclass, the interfaces, field and method
 * signatures, then each instruction, and passes lambda bootstrap arguments and loaded constants to
 * moveConstant(). After construction nothing changes, so one instance can handle every class it is
 * given.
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

public class AllyIrkTransformer implements ITransformer<ClassNode> {
    /**
     * These are JVM internal names with slashes, because they are matched against the internal
     * names and descriptors stored in ASM nodes. The new path does not contain the old one as a
     * substring, so a string that was already rewritten never matches again.
     */
    private static final String OLD_ALLYIRK_PATH = "com/Polarice3/Goety/common/entities/ally/illager/AllyIrk";
    private static final String NEW_ALLYIRK_PATH = "com/Polarice3/Goety/common/entities/ally/illager/raider/AllyIrk";
    
    /**
     * Dotted binary names of the classes to patch. The constructor fills the set and only
     * targets() reads it. Nested classes use '$', as in VizierServant$HealGoal, because each one
     * compiles to its own class file and has to be listed separately.
     */
    private final Set<String> targetClasses;
    
    public AllyIrkTransformer() {
        this.targetClasses = new HashSet<>();
        
        targetClasses.add("com.k1sak1.goetyawaken.common.entities.ally.illager.CroneServant");
        targetClasses.add("com.k1sak1.goetyawaken.common.entities.ally.illager.PreacherServant");
        targetClasses.add("com.k1sak1.goetyawaken.common.entities.ally.illager.VizierServant");
        targetClasses.add("com.k1sak1.goetyawaken.common.entities.ally.illager.VizierServant$HealGoal");
    }
    
    /**
     * Edits input in place and returns the same node. The order of the steps does not matter,
     * because each step touches a different part of the class and a rewritten string no longer
     * contains the old path.
     */
    @Override
    public ClassNode transform(ClassNode input, ITransformerVotingContext context) {
        // The superclass and interface entries hold bare internal names, so only an exact match is
        // rewritten here.
        if (input.superName != null && input.superName.equals(OLD_ALLYIRK_PATH)) {
            input.superName = NEW_ALLYIRK_PATH;
        }
        if (input.interfaces != null) {
            for (int i = 0; i < input.interfaces.size(); i++) {
                if (input.interfaces.get(i).equals(OLD_ALLYIRK_PATH)) {
                    input.interfaces.set(i, NEW_ALLYIRK_PATH);
                }
            }
        }
        if (input.fields != null) {
            for (FieldNode field : input.fields) {
                // A descriptor wraps the name as L...;, so the test uses contains(). For example,
                // "L.../illager/AllyIrk;" becomes "L.../illager/raider/AllyIrk;". The generic
                // signature below gets the same treatment, as in
                // "Ljava/util/List<L.../AllyIrk;>;".
                if (field.desc != null && field.desc.contains(OLD_ALLYIRK_PATH)) {
                    field.desc = field.desc.replace(OLD_ALLYIRK_PATH, NEW_ALLYIRK_PATH);
                }
                if (field.signature != null && field.signature.contains(OLD_ALLYIRK_PATH)) {
                    field.signature = field.signature.replace(OLD_ALLYIRK_PATH, NEW_ALLYIRK_PATH);
                }
            }
        }
        for (MethodNode method : input.methods) {
            // replace() rewrites every occurrence, so "(L.../AllyIrk;)L.../AllyIrk;" has both the
            // parameter and the return type moved in one call.
            if (method.desc != null && method.desc.contains(OLD_ALLYIRK_PATH)) {
                method.desc = method.desc.replace(OLD_ALLYIRK_PATH, NEW_ALLYIRK_PATH);
            }
            
            if (method.signature != null && method.signature.contains(OLD_ALLYIRK_PATH)) {
                method.signature = method.signature.replace(OLD_ALLYIRK_PATH, NEW_ALLYIRK_PATH);
            }
            
            if (method.instructions != null) {
                // Instructions are only edited and never added or removed, so indexing up to
                // size() stays valid for the whole loop.
                for (int i = 0; i < method.instructions.size(); i++) {
                    AbstractInsnNode insn = method.instructions.get(i);
                    
                    if (insn instanceof TypeInsnNode typeInsn) {
                        // Type instructions hold a bare internal name, so a prefix test also
                        // catches nested classes. For example, ".../illager/AllyIrk$Inner" becomes
                        // ".../illager/raider/AllyIrk$Inner".
                        if (typeInsn.desc != null && typeInsn.desc.startsWith(OLD_ALLYIRK_PATH)) {
                            typeInsn.desc = typeInsn.desc.replace(OLD_ALLYIRK_PATH, NEW_ALLYIRK_PATH);
                        }
                    }
                    
                    if (insn instanceof MethodInsnNode methodInsn) {
                        // The owner is an internal name and is tested by prefix. The call
                        // descriptor can name the type anywhere in its text, so it is tested with
                        // contains().
                        if (methodInsn.owner != null && methodInsn.owner.startsWith(OLD_ALLYIRK_PATH)) {
                            methodInsn.owner = methodInsn.owner.replace(OLD_ALLYIRK_PATH, NEW_ALLYIRK_PATH);
                        }
                        if (methodInsn.desc != null && methodInsn.desc.contains(OLD_ALLYIRK_PATH)) {
                            methodInsn.desc = methodInsn.desc.replace(OLD_ALLYIRK_PATH, NEW_ALLYIRK_PATH);
                        }
                    }
                    
                    if (insn instanceof FieldInsnNode fieldInsn) {
                        if (fieldInsn.owner != null && fieldInsn.owner.startsWith(OLD_ALLYIRK_PATH)) {
                            fieldInsn.owner = fieldInsn.owner.replace(OLD_ALLYIRK_PATH, NEW_ALLYIRK_PATH);
                        }
                        if (fieldInsn.desc != null && fieldInsn.desc.contains(OLD_ALLYIRK_PATH)) {
                            fieldInsn.desc = fieldInsn.desc.replace(OLD_ALLYIRK_PATH, NEW_ALLYIRK_PATH);
                        }
                    }
                    
                    // A lambda or method reference names the type in its call site's descriptor and
                    // in the handles and method types among its bootstrap arguments.
                    if (insn instanceof InvokeDynamicInsnNode indyInsn) {
                        indyInsn.desc = indyInsn.desc.replace(OLD_ALLYIRK_PATH, NEW_ALLYIRK_PATH);
                        // Each argument is replaced by whatever moveConstant returns, so arguments
                        // that are neither a Type nor a Handle stay the same objects.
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
     * Returns a rewritten copy for the two constant kinds that can carry a type name, and returns
     * anything else, such as strings or numbers, unchanged. A Type's descriptor is edited as text
     * and parsed again, so "(L.../AllyIrk;)V" comes back as a method type and not as an object
     * type. A Handle is rebuilt with its tag, name and interface flag kept and its owner and
     * descriptor edited.
     */
    private static Object moveConstant(Object constant) {
        if (constant instanceof Type type) {
            return Type.getType(type.getDescriptor().replace(OLD_ALLYIRK_PATH, NEW_ALLYIRK_PATH));
        }
        if (constant instanceof Handle handle) {
            return new Handle(handle.getTag(), handle.getOwner().replace(OLD_ALLYIRK_PATH, NEW_ALLYIRK_PATH),
                    handle.getName(), handle.getDesc().replace(OLD_ALLYIRK_PATH, NEW_ALLYIRK_PATH),
                    handle.isInterface());
        }
        return constant;
    }
    
    /**
     * Always votes YES and never looks at the context, so every class returned by targets() goes
     * through transform().
     */
    @Override
    public TransformerVoteResult castVote(ITransformerVotingContext context) {
        return TransformerVoteResult.YES;
    }
    
    /**
     * Builds a new set on every call and turns each dotted name into the slash form the launcher
     * matches on. For example, "com.k1sak1.goetyawaken....CroneServant" becomes
     * "com/k1sak1/goetyawaken/.../CroneServant", and '$' in nested names is kept.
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
