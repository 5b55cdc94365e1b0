/*
 * Tests that the mod's transformers rewrite references to a set of Goety illager classes so that
 * they point into the "raider/" or "cultist/" subpackages. classUsing builds a synthetic class
 * that names the given classes in its superclass, interfaces, field and method descriptors and
 * signatures, and instructions. names reads those same places back, and assertMoved checks that no
 * old name is left and that the new one appears. The tests cover the service found by
 * ServiceLoader, each transformer's target set and rewrite, and the rule that only an exact
 * superclass name moves.
 */
package com.bravavel.goetyawakenfix.transformer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.objectweb.asm.Opcodes.ACC_PUBLIC;
import static org.objectweb.asm.Opcodes.GETFIELD;
import static org.objectweb.asm.Opcodes.H_INVOKESTATIC;
import static org.objectweb.asm.Opcodes.INVOKEVIRTUAL;
import static org.objectweb.asm.Opcodes.NEW;

import cpw.mods.modlauncher.api.ITransformationService;
import cpw.mods.modlauncher.api.ITransformer;
import cpw.mods.modlauncher.api.TransformerVoteResult;

import java.util.ArrayList;
import java.util.List;
import java.util.ServiceLoader;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;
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

class TransformersTest {
    private static final String P = "com/Polarice3/Goety/common/entities/ally/illager/";
    private static final String A = "com/k1sak1/goetyawaken/";
    private static final String I = A + "common/entities/ally/illager/";

    /** A class that extends the first name and holds each name in every place the transformers cover. */
    private static ClassNode classUsing(String name, String... olds) {
        ClassNode c = new ClassNode();
        c.name = name;
        // Only olds[0] becomes the superclass, so the superclass rewrite is checked for the first
        // name alone.
        c.superName = olds[0];
        for (String old : olds) {
            c.interfaces.add(old);
            // Naming fields and methods by the current list size gives f0, f1 and m0, m1, one per
            // old name, so their names stay unique.
            c.fields.add(new FieldNode(ACC_PUBLIC, "f" + c.fields.size(), "[L" + old + ";",
                    "Ljava/util/List<L" + old + ";>;", null));
            MethodNode m = new MethodNode(ACC_PUBLIC, "m" + c.methods.size(), "(L" + old + ";)V",
                    "(Ljava/util/List<L" + old + ";>;)V", null);
            m.instructions.add(new TypeInsnNode(NEW, old));
            // The owner is a nested name beginning with the old one, so prefix matches are covered
            // too; the last test expects RaiderServant$Goal$Goal to become
            // raider/RaiderServant$Goal$Goal.
            m.instructions.add(new MethodInsnNode(INVOKEVIRTUAL, old + "$Goal", "m", "(L" + old + ";)V"));
            m.instructions.add(new FieldInsnNode(GETFIELD, old, "f", "L" + old + ";"));
            Handle lambda = new Handle(H_INVOKESTATIC, old, "m", "(L" + old + ";)V", false);
            // The bootstrap arguments are a Handle then a Type, the order names() reads them back
            // in through bsmArgs[0] and bsmArgs[1].
            m.instructions.add(new InvokeDynamicInsnNode("run", "(L" + old + ";)Ljava/lang/Runnable;", null,
                    lambda, Type.getType(lambda.getDesc())));
            m.instructions.add(new LdcInsnNode(Type.getObjectType(old)));
            c.methods.add(m);
        }
        return c;
    }

    /** Every name a class holds in the places the transformers cover. */
    private static List<String> names(ClassNode c) {
        List<String> names = new ArrayList<>(c.interfaces);
        names.add(c.superName);
        c.fields.forEach(f -> names.addAll(List.of(f.desc, f.signature)));
        for (MethodNode m : c.methods) {
            names.addAll(List.of(m.desc, m.signature));
            for (AbstractInsnNode insn : m.instructions) {
                if (insn instanceof TypeInsnNode t) names.add(t.desc);
                if (insn instanceof MethodInsnNode x) names.addAll(List.of(x.owner, x.desc));
                if (insn instanceof FieldInsnNode x) names.addAll(List.of(x.owner, x.desc));
                if (insn instanceof InvokeDynamicInsnNode x) {
                    // These casts rely on the shape classUsing builds; an invokedynamic with other
                    // bootstrap arguments would throw ClassCastException here.
                    Handle h = (Handle) x.bsmArgs[0];
                    names.addAll(List.of(x.desc, h.getOwner(), h.getDesc(), ((Type) x.bsmArgs[1]).getDescriptor()));
                }
                if (insn instanceof LdcInsnNode x) names.add(((Type) x.cst).getDescriptor());
            }
        }
        return names;
    }

    private static void assertMoved(List<String> names, String old, String moved) {
        // This is a substring check, and it cannot match the moved name: after "illager/", P plus
        // "raider/RaiderServant" continues with "raider/", never with "RaiderServant".
        assertTrue(names.stream().noneMatch(n -> n.contains(old)), () -> old + " left in " + names);
        assertTrue(names.stream().anyMatch(n -> n.contains(moved)), () -> moved + " missing in " + names);
    }

    @Test
    void serviceFoundByServiceLoaderMovesAllNamesInVizierServant() {
        // This takes whichever service the loader lists first, then checks that it is the one
        // named "goetyawakenfix".
        ITransformationService service = ServiceLoader.load(ITransformationService.class).findFirst().orElseThrow();
        assertEquals("goetyawakenfix", service.name());
        ClassNode vizier = classUsing(I + "VizierServant", P + "RaiderServant", P + "AllyIrk", P + "AllyVex");
        for (ITransformer<ClassNode> t : service.<ClassNode>transformers()) {
            // Mirrors the launcher's filter: a transformer runs only if its targets include the
            // class and it votes YES. A null context is passed because this service's votes are
            // cast with it.
            if (t.targets().contains(ITransformer.Target.targetClass(vizier.name))
                    && t.castVote(null) == TransformerVoteResult.YES) {
                // Each transformer receives the previous one's output, so all three renames build
                // up on the same node.
                vizier = t.transform(vizier, null);
            }
        }
        // RaiderServant was the first name given, so it is the superclass that must move.
        assertEquals(P + "raider/RaiderServant", vizier.superName);
        for (String old : List.of("RaiderServant", "AllyIrk", "AllyVex")) {
            assertMoved(names(vizier), P + old, P + "raider/" + old);
        }
    }

    static Stream<Arguments> transformers() {
        return Stream.of(
                Arguments.of(new RaiderServantTransformer(), "RaiderServant", "raider/RaiderServant", List.of(
                        I + "CustomWitchServant", I + "RoyalguardServant", I + "MinisterServant", I + "VizierServant",
                        I + "EnviokerServant$EnviokerTramplerSpellGoal", A + "common/entities/ally/golem/MushroomMonstrosity",
                        A + "common/events/ApostleUpgradeEvents", A + "common/events/SpecialServantEvents",
                        A + "common/items/ObsidianTear")),
                Arguments.of(new CultistServantTransformer(), "CultistServant", "cultist/CultistServant", List.of(
                        A + "client/model/illager/ApostleServantModel", A + "client/renderer/illager/ApostleServantRenderer",
                        A + "client/renderer/illager/ApostleServantRenderer$1",
                        A + "client/renderer/illager/ApostleServantRenderer$MonolithLayer",
                        I + "ApostleServant", I + "SpellCastingCultistServant")),
                Arguments.of(new AllyIrkTransformer(), "AllyIrk", "raider/AllyIrk", List.of(
                        I + "CroneServant", I + "PreacherServant", I + "VizierServant", I + "VizierServant$HealGoal")),
                Arguments.of(new AllyVexTransformer(), "AllyVex", "raider/AllyVex", List.of(
                        I + "CroneServant", I + "PreacherServant", I + "VizierServant", I + "VizierServant$HealGoal")));
    }

    @ParameterizedTest
    @MethodSource("transformers")
    void movesItsNameEverywhereInItsTargets(ITransformer<ClassNode> t, String old, String moved, List<String> targets) {
        // The target set must match the list exactly, with nothing extra and nothing missing.
        assertEquals(targets.stream().map(ITransformer.Target::targetClass).collect(Collectors.toSet()), t.targets());
        ClassNode c = t.transform(classUsing(targets.get(0), P + old), null);
        assertEquals(P + moved, c.superName);
        List<String> names = names(c);
        assertMoved(names, P + old, P + moved);
        // With a single old name, every collected string came from that name, so each one must now
        // carry the moved name.
        assertTrue(names.stream().allMatch(n -> n.contains(P + moved)), () -> names.toString());
    }

    @Test
    void superclassMovesOnlyOnExactNameAndOtherTransformersNamesStay() {
        String goal = P + "RaiderServant$Goal";
        // The superclass is RaiderServant$Goal, which is not the exact name RaiderServant, so it
        // must stay as it is.
        ClassNode c = new RaiderServantTransformer().transform(classUsing(I + "VizierServant", goal), null);
        assertEquals(goal, c.superName);
        // Index 1 is the MethodInsnNode, after the NEW at index 0. Its owner starts with the old
        // name followed by "$", so it is still rewritten.
        assertEquals(P + "raider/RaiderServant$Goal$Goal", ((MethodInsnNode) c.methods.get(0).instructions.get(1)).owner);

        ClassNode irk = classUsing(I + "VizierServant", P + "AllyIrk");
        List<String> before = names(irk);
        // The list comparison checks order as well as content, so RaiderServantTransformer must
        // leave the AllyIrk names exactly as they were.
        assertEquals(before, names(new RaiderServantTransformer().transform(irk, null)));
    }
}
