// Stand-in for the monitoring agent (stubs/): not the real agent.
package standin;

import java.io.File;
import java.io.InputStream;
import java.lang.instrument.Instrumentation;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

/**
 * -javaagent:agent.jar=plugin.jar|classes-dir[,...]: reads the hook classes of each plug-in as
 * bytes and merges them into the library classes as these load. A plug-in jar is also added to
 * the application's class loader, after the libraries; a classes directory must be on the class
 * path already.
 */
public class Premain {
    public static void premain(String args, Instrumentation instrumentation) throws Exception {
        List<Hook> hooks = new ArrayList<Hook>();
        for (String path : args.split(",")) {
            File file = new File(path);
            if (file.isDirectory()) {
                try (Stream<Path> files = Files.walk(file.toPath())) {
                    for (Object each : files.filter(p -> p.toString().endsWith(".class")).toArray()) {
                        Hook.read(Files.readAllBytes((Path) each), hooks);
                    }
                }
            } else {
                JarFile jar = new JarFile(file);
                for (Enumeration<JarEntry> entries = jar.entries(); entries.hasMoreElements(); ) {
                    JarEntry entry = entries.nextElement();
                    if (entry.getName().endsWith(".class")) {
                        try (InputStream in = jar.getInputStream(entry)) {
                            Hook.read(Weaver.readAll(in), hooks);
                        }
                    }
                }
                instrumentation.appendToSystemClassLoaderSearch(jar);
            }
        }
        System.out.println("[agent] " + hooks.size() + " hooks from " + args);
        instrumentation.addTransformer(new Weaver(hooks));
    }
}
