// Stands in for ModLauncher's API, which the real launcher provides at run time; only the members
// that this mod and the stand-in Launcher call are here.
package cpw.mods.modlauncher.api;

import java.util.List;
import java.util.Set;

/**
 * A service the launcher finds with java.util.ServiceLoader and asks for its transformers.
 */
public interface ITransformationService {
    String name();

    void initialize(IEnvironment environment);

    List<Resource> beginScanning(IEnvironment environment);

    /**
     * ModLauncher's onLoad may throw IncompatibleEnvironmentException; this stub declares none.
     */
    void onLoad(IEnvironment env, Set<String> otherServices);

    @SuppressWarnings("rawtypes")
    List<ITransformer> transformers();

    /**
     * Something a service hands the launcher to scan; this stand-in scans nothing.
     */
    final class Resource {
    }
}
