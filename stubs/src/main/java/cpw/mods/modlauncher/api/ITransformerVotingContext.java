// Stands in for ModLauncher's API, which the real launcher provides at run time.
package cpw.mods.modlauncher.api;

/**
 * What the launcher hands a transformer with each class; no member of it is called here.
 */
public interface ITransformerVotingContext {
}
