/*
 * Serves files from one directory over HTTP. A GET path is resolved against the directory's real
 * path, and only regular files inside it are sent; other methods get 405 and anything else 404.
 * The server starts in the constructor on virtual threads, port reports the bound port, and close
 * stops it without delay.
 */
package org.melvazo.server;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Executors;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/** Serves the client releases in the public updates folder over plain HTTP GET, for org.melvazo.update.Releases. */
final class UpdateHost {
  private final Path root;
  private final HttpServer http;
  UpdateHost(Path directory, String bindHost, int port) throws IOException {
    // A real path, so the containment check compares paths with links already followed.
    root = directory.toRealPath();
    http = HttpServer.create(new InetSocketAddress(bindHost, port), 0);
    http.createContext("/", this::serve); http.setExecutor(Executors.newVirtualThreadPerTaskExecutor()); http.start();
  }
  int port() { return http.getAddress().getPort(); }
  void close() { http.stop(0); }
  private void serve(HttpExchange exchange) throws IOException {
    try (exchange) {
      Path file = null;
      // Drops the leading slash and resolves to a real path; a missing file or a bad path leaves
      // file null, which is answered 404.
      try { file = root.resolve(exchange.getRequestURI().getPath().substring(1)).toRealPath(); } catch (IOException | RuntimeException missing) { }
      if (!exchange.getRequestMethod().equals("GET")) exchange.sendResponseHeaders(405, -1);
      else if (file == null || !file.startsWith(root) || !Files.isRegularFile(file)) exchange.sendResponseHeaders(404, -1);
      else { exchange.sendResponseHeaders(200, Files.size(file)); Files.copy(file, exchange.getResponseBody()); }
    }
  }
}
