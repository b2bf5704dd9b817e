// Stand-in for the HrFiskalizator host: loads the plug-ins named in args, runs their main and
// serves their public static methods over HTTP at /<registered name>/<method>.
package fiskalizacija;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class HrFiskalizator {

    public static Logger logger = Logger.getLogger("HrFiskalizator");
    /** The host's settings, read from the Java system properties (-DRADNIFOLDER=..., -DPORT=...). */
    public static Properties p = System.getProperties();

    public static void main(String[] args) throws Exception {
        for (String name : args) {
            Class<?> plugin = Class.forName(name);
            logger.log(Level.INFO, plugin.getField("pluginName").get(null) + ": " + plugin.getField("info").get(null));
            plugin.getMethod("main", String[].class).invoke(null, (Object) new String[0]);
        }
        int port = Integer.parseInt(p.getProperty("PORT", "8080"));
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            String[] path = exchange.getRequestURI().getPath().split("/");
            Object[] response = {404, "Not found", "text/plain;charset=UTF-8"};
            try {
                Method method = Cfg.plugins.get(path[1]).getMethod(path[2], ReqParser.class);
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                response = (Object[]) method.invoke(null, new ReqParser(body));
            } catch (Exception e) {
                logger.log(Level.FINE, "No plug-in method for " + exchange.getRequestURI(), e);
            }
            byte[] bytes = String.valueOf(response[1]).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", String.valueOf(response[2]));
            exchange.sendResponseHeaders((Integer) response[0], bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        logger.log(Level.INFO, "Listening on http://127.0.0.1:" + port);
    }
}
