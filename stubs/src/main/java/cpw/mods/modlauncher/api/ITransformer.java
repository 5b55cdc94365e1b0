// Stands in for ModLauncher's API, which the real launcher provides at run time; only the members
// that this mod and the stand-in Launcher call are here.
package cpw.mods.modlauncher.api;

import java.util.Set;

/**
 * Rewrites the classes named by its targets as the launcher loads them.
 */
public interface ITransformer<T> {
    T transform(T input, ITransformerVotingContext context);

    TransformerVoteResult castVote(ITransformerVotingContext context);

    Set<Target> targets();

    /**
     * A class to transform, by its internal name ("a/b/C$D"); equal names make equal targets.
     */
    record Target(String className) {
        /**
         * Only class targets here; ModLauncher also has method and field targets.
         */
        public static Target targetClass(String className) {
            return new Target(className);
        }
    }
}
