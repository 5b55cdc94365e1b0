// Stands in for ModLauncher's API, which the real launcher provides at run time.
package cpw.mods.modlauncher.api;

/**
 * The launcher's environment, handed to each service; no member of it is called here.
 */
public interface IEnvironment {
}
