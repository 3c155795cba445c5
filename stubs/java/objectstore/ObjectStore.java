// Stand-in for the object store that collections are uploaded to, written for this project.
package objectstore;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * A small HTTP server on 127.0.0.1 that stores the body of each PUT under its path in a
 * directory and answers 200, or 404 when the path's bucket (its first segment) has no directory
 * there. Other methods get 405.
 * Usage: java -cp target/classes objectstore.ObjectStore <directory> <port>
 */
public class ObjectStore {

    public static void main(String[] args) throws IOException {
        HttpServer server = start(new File(args[0]), Integer.parseInt(args[1]));
        System.out.println("Object store stand-in on 127.0.0.1:" + server.getAddress().getPort() + " storing in " + args[0]);
    }

    /** Starts the server on the port (0 picks a free one) and returns it. */
    public static HttpServer start(File dir, int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath().replaceAll("^/+", "");
            File target = new File(dir, path);
            int code;
            try (InputStream body = exchange.getRequestBody()) {
                if (!exchange.getRequestMethod().equals("PUT")) {
                    code = 405;
                } else if (path.isEmpty() || !new File(dir, path.split("/")[0]).isDirectory()) {
                    code = 404;
                } else {
                    target.getParentFile().mkdirs();
                    Files.copy(body, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    code = 200;
                }
                body.readAllBytes();
            }
            System.out.println(exchange.getRequestMethod() + " /" + path + " " + code);
            exchange.sendResponseHeaders(code, -1);
            exchange.close();
        });
        server.start();
        return server;
    }
}
