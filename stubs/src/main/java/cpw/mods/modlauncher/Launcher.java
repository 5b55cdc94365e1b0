// Stands in for ModLauncher, the host that loads this mod when the game starts: a plain launcher that
// does the host's part and no more. It finds the transformation services, loads a game's classes through
// their transformers and runs the game's main class.
package cpw.mods.modlauncher;

import cpw.mods.modlauncher.api.IEnvironment;
import cpw.mods.modlauncher.api.ITransformationService;
import cpw.mods.modlauncher.api.ITransformer;
import cpw.mods.modlauncher.api.ITransformerVotingContext;
import cpw.mods.modlauncher.api.TransformerVoteResult;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.Set;
import java.util.stream.Collectors;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.tree.ClassNode;

/**
 * Arguments: a game classpath (entries split on the platform's path separator), a main class, and that
 * main's own arguments.
 */
public class Launcher {
    public static void main(String[] args) throws Throwable {
        if (args.length < 2) {
            System.err.println("usage: Launcher GAME_CLASSPATH MAIN_CLASS ARGS...");
            System.exit(2);
        }
        IEnvironment environment = new IEnvironment() { };
        List<ITransformationService> services = new ArrayList<>();
        ServiceLoader.load(ITransformationService.class, Launcher.class.getClassLoader()).forEach(services::add);
        for (ITransformationService service : services) {
            service.onLoad(environment, services.stream().filter(other -> other != service)
                    .map(ITransformationService::name).collect(Collectors.toSet()));
        }
        services.forEach(service -> service.initialize(environment));
        services.forEach(service -> service.beginScanning(environment));
        Map<ITransformer<ClassNode>, Set<ITransformer.Target>> transformers = new LinkedHashMap<>();
        for (ITransformationService service : services) {
            for (ITransformer<ClassNode> transformer : service.<ClassNode>transformers()) {
                transformers.put(transformer, transformer.targets());
            }
        }

        String[] entries = args[0].split(File.pathSeparator);
        URL[] urls = new URL[entries.length];
        for (int i = 0; i < entries.length; i++) {
            urls[i] = Path.of(entries[i]).toUri().toURL();
        }
        GameClassLoader loader = new GameClassLoader(urls, Launcher.class.getClassLoader(), transformers);
        Thread.currentThread().setContextClassLoader(loader);
        try {
            // ModLauncher starts a named launch handler service, not a main class given on the
            // command line.
            Class.forName(args[1], true, loader).getMethod("main", String[].class)
                    .invoke(null, (Object) Arrays.copyOfRange(args, 2, args.length));
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }

    /**
     * Defines the game's classes, each one that a transformer targets after handing it to every such
     * transformer that votes YES.
     */
    private static final class GameClassLoader extends URLClassLoader {
        private final Map<ITransformer<ClassNode>, Set<ITransformer.Target>> transformers;
        private final ITransformerVotingContext context = new ITransformerVotingContext() { };

        GameClassLoader(URL[] urls, ClassLoader parent, Map<ITransformer<ClassNode>, Set<ITransformer.Target>> transformers) {
            super(urls, parent);
            this.transformers = transformers;
        }

        @Override
        protected Class<?> findClass(String name) throws ClassNotFoundException {
            String internalName = name.replace('.', '/');
            URL url = findResource(internalName + ".class");
            if (url == null) {
                throw new ClassNotFoundException(name);
            }
            byte[] bytes;
            try (InputStream in = url.openStream()) {
                bytes = in.readAllBytes();
            } catch (IOException e) {
                throw new ClassNotFoundException(name, e);
            }
            ITransformer.Target target = ITransformer.Target.targetClass(internalName);
            ClassNode node = null;
            for (Map.Entry<ITransformer<ClassNode>, Set<ITransformer.Target>> entry : transformers.entrySet()) {
                // Only a YES vote is handled here; ModLauncher also has NO, DEFER and REJECT
                // votes.
                if (entry.getValue().contains(target) && entry.getKey().castVote(context) == TransformerVoteResult.YES) {
                    if (node == null) {
                        node = new ClassNode();
                        new ClassReader(bytes).accept(node, 0);
                    }
                    node = entry.getKey().transform(node, context);
                }
            }
            if (node != null) {
                // The transformers leave stack-map frames naming the old classes, so frames are computed
                // again, with common superclasses looked up among the game's classes.
                ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_FRAMES) {
                    @Override
                    protected ClassLoader getClassLoader() {
                        return GameClassLoader.this;
                    }
                };
                node.accept(writer);
                bytes = writer.toByteArray();
            }
            return defineClass(name, bytes, 0, bytes.length);
        }
    }
}
