/*
 * Runs a JDK HttpServer on loopback with three handlers that share the token set and the order
 * map. The token endpoint issues UUID bearer tokens, the orders handler checks a token and then
 * creates or captures an order, and the checkoutnow page reports an order's state.
 */
package org.melvazo.stubs;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/** STAND-IN for the PayPal REST API, an outside billing service that cannot be had here. It is not PayPal and takes
 *  no money: it serves only the calls EmporiumPayments makes (an OAuth token for the client id and secret it was
 *  started with, create an order, capture an order) and a page at each order's approval address. Every order stays
 *  unpaid, so a capture answers 422 ORDER_NOT_APPROVED; no request can change that. Only a test's own call of
 *  {@link #markPaid} does. Built with the tests (test sources); for a local run, on loopback:
 *  {@code ./jdk21 java -cp target/test-classes org.melvazo.stubs.PayPalStandIn 7780 CLIENT SECRET} */
public final class PayPalStandIn implements AutoCloseable {
    private record Order(String value, String state, String capture) {}
    private final Map<String, Order> orders = new ConcurrentHashMap<>();
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    private final SecureRandom random = new SecureRandom();
    private final String basic;
    private final HttpServer server;

    public PayPalStandIn(int port, String client, String secret) throws IOException {
        basic = "Basic " + Base64.getEncoder().encodeToString((client + ":" + secret).getBytes(StandardCharsets.UTF_8));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 16);
        // The request body is not read, so a missing or different grant_type still gets a token,
        // unlike PayPal, which requires grant_type=client_credentials.
        server.createContext("/v1/oauth2/token", exchange -> {
            if (!basic.equals(exchange.getRequestHeaders().getFirst("Authorization"))) { answer(exchange, 401, "{\"error\":\"invalid_client\"}"); return; }
            // Tokens are never removed from the set, so they never expire, unlike PayPal's, which
            // lapse after expires_in seconds.
            String token = UUID.randomUUID().toString(); tokens.add(token);
            answer(exchange, 200, "{\"token_type\":\"Bearer\",\"access_token\":\"" + token + "\",\"expires_in\":32400}");
        });
        server.createContext("/v2/checkout/orders", this::orders);
        server.createContext("/checkoutnow", exchange -> {
            Order order = orders.get(String.valueOf(exchange.getRequestURI().getQuery()).replaceFirst("^token=", ""));
            answer(exchange, order == null ? 404 : 200, order == null ? "Unknown order." : "PayPal stand-in: this order of USD " + order.value() + " is " + (order.state().equals("CREATED") ? "unpaid. No payment can be made here." : order.state().toLowerCase() + "."));
        });
        server.start();
    }

    public int port() { return server.getAddress().getPort(); }

    /** The only way an order becomes paid (approved by its buyer): a test calls this. */
    public void markPaid(String orderId) { orders.computeIfPresent(orderId, (id, order) -> order.state().equals("CREATED") ? new Order(order.value(), "APPROVED", null) : order); }

    @Override public void close() { server.stop(0); }

    private void orders(HttpExchange exchange) throws IOException {
        String authorization = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization")), body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        if (!authorization.startsWith("Bearer ") || !tokens.contains(authorization.substring(7))) { answer(exchange, 401, "{\"name\":\"AUTHENTICATION_FAILURE\"}"); return; }
        if (!exchange.getRequestMethod().equals("POST")) { answer(exchange, 405, "{}"); return; }
        String path = exchange.getRequestURI().getPath();
        if (path.equals("/v2/checkout/orders")) {
            Matcher value = Pattern.compile("\"value\"\\s*:\\s*\"(\\d+\\.\\d{2})\"").matcher(body);
            if (!body.contains("\"CAPTURE\"") || !value.find()) { answer(exchange, 400, "{\"name\":\"INVALID_REQUEST\"}"); return; }
            String id = id(17); orders.put(id, new Order(value.group(1), "CREATED", null));
            answer(exchange, 201, "{\"id\":\"" + id + "\",\"status\":\"CREATED\",\"links\":[{\"href\":\"http://" + exchange.getRequestHeaders().getFirst("Host") + "/checkoutnow?token=" + id + "\",\"rel\":\"approve\",\"method\":\"GET\"}]}");
            return;
        }
        Matcher capture = Pattern.compile("/v2/checkout/orders/([A-Z0-9]+)/capture").matcher(path);
        Order order = capture.matches() ? orders.get(capture.group(1)) : null;
        if (order == null) { answer(exchange, 404, "{\"name\":\"RESOURCE_NOT_FOUND\"}"); return; }
        if (!order.state().equals("APPROVED")) { answer(exchange, 422, "{\"name\":\"UNPROCESSABLE_ENTITY\",\"details\":[{\"issue\":\"" + (order.state().equals("CREATED") ? "ORDER_NOT_APPROVED" : "ORDER_ALREADY_CAPTURED") + "\"}]}"); return; }
        Order captured = new Order(order.value(), "COMPLETED", id(17)); orders.put(capture.group(1), captured);
        answer(exchange, 201, "{\"id\":\"" + capture.group(1) + "\",\"status\":\"COMPLETED\",\"purchase_units\":[{\"payments\":{\"captures\":[{\"id\":\"" + captured.capture() + "\",\"status\":\"COMPLETED\",\"amount\":{\"currency_code\":\"USD\",\"value\":\"" + order.value() + "\"}}]}}]}");
    }

    private String id(int length) {
        StringBuilder id = new StringBuilder();
        for (int i = 0; i < length; i++) id.append("ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789".charAt(random.nextInt(36)));
        return id.toString();
    }

    private static void answer(HttpExchange exchange, int status, String text) throws IOException {
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", text.startsWith("{") ? "application/json" : "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        try (var out = exchange.getResponseBody()) { out.write(body); }
    }

    public static void main(String[] arguments) throws IOException {
        PayPalStandIn standIn = new PayPalStandIn(Integer.parseInt(arguments[0]), arguments[1], arguments[2]);
        System.out.println("PayPal stand-in (no real payments; every order stays unpaid) listening locally on port " + standIn.port());
    }
}
