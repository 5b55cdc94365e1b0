// Stands in for ModLauncher's API, which the real launcher provides at run time.
package cpw.mods.modlauncher.api;

/**
 * A transformer's answer to whether it rewrites the class at hand.
 */
public enum TransformerVoteResult {
    /**
     * ModLauncher also has NO, DEFER and REJECT.
     */
    YES
}
