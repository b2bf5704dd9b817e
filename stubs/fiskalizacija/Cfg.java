// Stand-in for the HrFiskalizator host's configuration: only the plug-in setup.
package fiskalizacija;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Cfg {

    /** Registered plug-ins: the name the host serves them under, and the class that registered it. */
    public static final Map<String, Class<?>> plugins = new ConcurrentHashMap<>();

    public static void aadToPluginsSetup(String name) {
        plugins.put(name, StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE).getCallerClass());
    }
}
