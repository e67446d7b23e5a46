// Stand-in for the build API: serves the newest jar of each version from a builds folder,
// <builds>/<version>/<number>.jar. Arguments: the builds folder and the port, on loopback.
package updater;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class BuildApi {
    public static void main(String[] args) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[1])), 0);
        server.createContext("/v2/latestBuild", exchange -> {
            File folder = new File(args[0], exchange.getRequestURI().getQuery().replaceFirst("^branch=ver/", ""));
            String[] jars = folder.list((dir, name) -> name.matches("\\d+\\.jar"));
            int newest = -1;
            for (String jar : jars == null ? new String[0] : jars)
                newest = Math.max(newest, Integer.parseInt(jar.replace(".jar", "")));
            boolean download = exchange.getRequestURI().getPath().endsWith("/download");
            byte[] body = download ? Files.readAllBytes(new File(folder, newest + ".jar").toPath())
                    : (newest < 0 ? "{\"status\":\"NOT_FOUND\"}" : "{\"status\":\"SUCCESS\",\"number\":" + newest + "}").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }
}
