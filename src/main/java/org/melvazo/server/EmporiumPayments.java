/*
 * Runs a loopback web store that starts PayPal checkouts and credits them when the buyer returns.
 * A purchase, from the /buy form or issueEstate, goes through order, which asks PayPal's REST API
 * for an order, saves its fields as a Properties file named by PayPal's order id and returns the
 * approval address the buyer is sent to. PayPal then sends the buyer to /return with the order id
 * as token, and notice captures the payment and calls Credit or EstateCredit, moving the order's
 * state from created to captured to credited. Each request is answered through page, which shows
 * IllegalArgumentException refusals as a 400 message page.
 */
package org.melvazo.server;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutionException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.melvazo.shared.ClanLandPackages;
import org.melvazo.shared.TitaniumPackages;

/** The Emporium checkout. It creates PayPal orders for Titanium packages and clan-land plans through the REST API
 *  named in paypal.properties (api, client, secret; store = the web store's public address, for PayPal's return),
 *  keeps each order in ordersDir as ORDER-ID.properties, serves the web store pages of websiteDir on a loopback port,
 *  and credits an order once, when PayPal captures it on the buyer's return to the store. */
final class EmporiumPayments {
    /**
     * Gets the account name, PayPal capture id and Titanium amount of a paid Titanium order.
     */
    interface Credit { void credit(String characterName, String paypalCaptureId, int titanium) throws Exception; }
    /**
     * Gets the order id, clan, capture id and plan id of a paid clan-land order.
     */
    interface EstateCredit { void credit(String order, String clan, String captureId, String planId) throws Exception; }
    /**
     * Turns the name typed in the store form into the account the order is for; an
     * IllegalArgumentException it throws is shown to the buyer.
     */
    interface Resolver { String resolve(String typedName) throws Exception; }

    /**
     * Set after construction; notice calls it for every order that carries a plan.
     */
    EstateCredit estateCredit;
    private final Path orders, website; private final Properties paypal; private final Credit credit; private final Resolver resolveName;
    /**
     * One shared client with a 10 second connect timeout; each request also sets its own 20 second
     * timeout.
     */
    private final HttpClient http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();
    /**
     * store is the base for PayPal's return and cancel addresses and is set by listen.
     */
    private HttpServer server; private String store = "";

    EmporiumPayments(Path ordersDir, Path websiteDir, Properties paypal, Credit credit, Resolver resolveName) throws IOException {
        orders = Files.createDirectories(ordersDir); website = websiteDir; this.paypal = paypal; this.credit = credit; this.resolveName = resolveName;
    }

    /**
     * Checkout needs all three of api, client and secret to be nonblank.
     */
    boolean enabled() { return !paypal.getProperty("api", "").isBlank() && !paypal.getProperty("client", "").isBlank() && !paypal.getProperty("secret", "").isBlank(); }

    /** Serves the web store and PayPal's return on this machine only; a public address reaches it through a reverse proxy. */
    void listen(int port) throws IOException {
        // Bound to the loopback address with a backlog of 16 pending connections.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 16);
        // Without a store property the address uses the bound port; trailing slashes are cut so
        // "/return" joins cleanly.
        store = paypal.getProperty("store", "http://localhost:" + server.getAddress().getPort()).replaceAll("/+$", "");
        server.createContext("/", exchange -> page(exchange, () -> {
            if (!exchange.getRequestURI().getPath().matches("/(index\\.html)?")) return new Page(404, message("Page not found."), null);
            // The {packages} placeholder becomes one option per Titanium package, valued by
            // package id.
            return new Page(200, Files.readString(website.resolve("index.html")).replace("{packages}", TitaniumPackages.ALL.stream().map(p -> "<option value=\"" + p.id() + "\">" + p.titanium() + " Titanium, $" + p.usd() + " USD</option>").collect(Collectors.joining("\n"))), null);
        }));
        server.createContext("/buy", exchange -> page(exchange, () -> {
            // Only the form's POST starts a checkout.
            if (!exchange.getRequestMethod().equals("POST")) return new Page(405, message("Use the store's form."), null);
            Map<String, String> form = form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // Answers 303 with PayPal's approval address as Location.
            return new Page(303, "", issue(resolveName.resolve(form.getOrDefault("name", "").strip()), form.getOrDefault("package", "")));
        }));
        // PayPal appends the order id as the token query parameter.
        server.createContext("/return", exchange -> page(exchange, () -> new Page(200, message(notice(form(exchange.getRequestURI().getRawQuery()).getOrDefault("token", ""))), null)));
        server.createContext("/cancel", exchange -> page(exchange, () -> new Page(200, message("Checkout cancelled. Nothing was charged."), null)));
        server.start();
    }

    String issue(String account, String packageId) {
        // An unknown package id is a refusal shown on the message page.
        TitaniumPackages.Package item = TitaniumPackages.ALL.stream().filter(p -> p.id().equals(packageId)).findFirst().orElseThrow(() -> new IllegalArgumentException("Unknown Titanium package."));
        // Fields alternate key and value and become the order file's properties.
        return order(item.usd(), item.titanium() + " Titanium for " + account, "account", account, "titanium", item.titanium() + "");
    }

    String issueEstate(String account, String clan, String plan) {
        ClanLandPackages.Plan item = ClanLandPackages.get(plan);
        return order(item.usd(), item.title() + " for clan " + clan, "account", account, "clan", clan, "plan", plan);
    }

    void close() { if (server != null) server.stop(0); }

    /** Creates the PayPal order, records it and returns PayPal's approval address; a refusal is an IllegalArgumentException. */
    private String order(String usd, String description, String... fields) {
        if (!enabled()) throw new IllegalArgumentException("PayPal checkout is not configured.");
        try {
            // Quotes, backslashes and control characters are stripped so the description cannot
            // end the JSON string early.
            HttpResponse<String> answer = paypal("/v2/checkout/orders", "{\"intent\":\"CAPTURE\",\"purchase_units\":[{\"description\":\"" + description.replaceAll("[\"\\\\\\p{Cntrl}]", "") + "\",\"amount\":{\"currency_code\":\"USD\",\"value\":\"" + usd
                + "\"}}],\"application_context\":{\"return_url\":\"" + store + "/return\",\"cancel_url\":\"" + store + "/cancel\"}}");
            // Read with regexes rather than a JSON parser; the approval address is the href whose
            // rel is approve or payer-action.
            String id = find(answer.body(), "\"id\"\\s*:\\s*\"([A-Z0-9]{1,40})\""), approve = find(answer.body(), "\"href\"\\s*:\\s*\"([^\"]+)\"\\s*,\\s*\"rel\"\\s*:\\s*\"(?:approve|payer-action)\"");
            // A non-2xx answer or a missing id or link becomes an IOException, turned below into
            // the generic refusal.
            if (answer.statusCode() / 100 != 2 || id == null || approve == null) throw new IOException("PayPal answered " + answer.statusCode());
            Properties order = new Properties();
            for (int i = 0; i < fields.length; i += 2) order.setProperty(fields[i], fields[i + 1]);
            order.setProperty("usd", usd); order.setProperty("state", "created"); order.setProperty("created", System.currentTimeMillis() + "");
            // The file is written before the buyer is sent to PayPal, so notice can find it on
            // return.
            save(id, order);
            return approve;
        } catch (IOException | InterruptedException failure) {
            // Restores the interrupt flag that catching InterruptedException cleared.
            if (failure instanceof InterruptedException) Thread.currentThread().interrupt();
            System.err.println("PayPal checkout failed: " + failure);
            throw new IllegalArgumentException("PayPal checkout is unavailable right now. Please try again later.");
        }
    }

    /** PayPal's return for an order: captures it and credits it once; a capture PayPal refuses leaves it unpaid. */
    synchronized String notice(String id) throws Exception {
        Path file = orders.resolve(id + ".properties");
        // A token not matching the id pattern is refused before any file is checked.
        if (!id.matches("[A-Z0-9]{1,40}") || !Files.isRegularFile(file)) return "Unknown order.";
        Properties order = new Properties();
        try (Reader reader = Files.newBufferedReader(file)) { order.load(reader); }
        // A credited order is never credited again.
        if (order.getProperty("state").equals("credited")) return "This order has already been credited.";
        // A saved capture id means an earlier return captured but did not finish crediting; the
        // capture is then skipped and only the credit retried.
        if (!order.containsKey("capture")) {
            HttpResponse<String> answer = paypal("/v2/checkout/orders/" + id + "/capture", "{}");
            // Takes the id of the first entry in the captures array.
            String capture = find(answer.body(), "\"captures\"\\s*:\\s*\\[\\s*\\{[^{]*\"id\"\\s*:\\s*\"([A-Z0-9]{8,40})\"");
            // The first status field in the answer must be COMPLETED, otherwise the order stays
            // unpaid and can be retried.
            if (answer.statusCode() / 100 != 2 || !"COMPLETED".equals(find(answer.body(), "\"status\"\\s*:\\s*\"([A-Z_]+)\"")) || capture == null) return "PayPal has not confirmed this payment. Nothing was credited.";
            // The capture is saved before crediting, so a failed credit does not capture twice.
            order.setProperty("capture", capture); order.setProperty("state", "captured"); save(id, order);
        }
        if (order.containsKey("plan")) estateCredit.credit(id, order.getProperty("clan"), order.getProperty("capture"), order.getProperty("plan"));
        else credit.credit(order.getProperty("account"), order.getProperty("capture"), Integer.parseInt(order.getProperty("titanium")));
        // Marked credited only after the callback returns without throwing.
        order.setProperty("state", "credited"); save(id, order);
        return "Payment received. Thank you! " + (order.containsKey("plan") ? "The clan land is ready." : order.getProperty("titanium") + " Titanium has been credited to " + order.getProperty("account") + ".");
    }

    private HttpResponse<String> paypal(String path, String json) throws IOException, InterruptedException {
        // Credentials are stripped and Base64-encoded as client:secret for Basic authentication.
        String api = paypal.getProperty("api").strip().replaceAll("/+$", ""), basic = Base64.getEncoder().encodeToString((paypal.getProperty("client").strip() + ":" + paypal.getProperty("secret").strip()).getBytes(StandardCharsets.UTF_8));
        // Each call fetches a new OAuth token with the client-credentials grant before the actual
        // request.
        HttpResponse<String> token = http.send(HttpRequest.newBuilder(URI.create(api + "/v1/oauth2/token")).timeout(Duration.ofSeconds(20)).header("Authorization", "Basic " + basic)
            .header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString("grant_type=client_credentials")).build(), HttpResponse.BodyHandlers.ofString());
        String access = find(token.body(), "\"access_token\"\\s*:\\s*\"([^\"]+)\"");
        if (token.statusCode() != 200 || access == null) throw new IOException("PayPal refused the credentials (" + token.statusCode() + ")");
        return http.send(HttpRequest.newBuilder(URI.create(api + path)).timeout(Duration.ofSeconds(20)).header("Authorization", "Bearer " + access)
            .header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(json)).build(), HttpResponse.BodyHandlers.ofString());
    }

    private void save(String id, Properties order) throws IOException {
        // Overwrites the order file with the full current properties.
        try (Writer writer = Files.newBufferedWriter(orders.resolve(id + ".properties"))) { order.store(writer, "Emporium order " + id); }
    }

    /**
     * Returns the first match's first group, or null when nothing matches.
     */
    private static String find(String text, String regex) { Matcher m = Pattern.compile(regex).matcher(text); return m.find() ? m.group(1) : null; }

    private static Map<String, String> form(String encoded) {
        Map<String, String> form = new HashMap<>();
        // Pairs without '=' are dropped, a repeated key keeps its last value, and a null query
        // gives an empty map.
        if (encoded != null) for (String pair : encoded.split("&")) { String[] kv = pair.split("=", 2); if (kv.length == 2) form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), URLDecoder.decode(kv[1], StandardCharsets.UTF_8)); }
        return form;
    }

    /**
     * A null location means no Location header is sent.
     */
    private record Page(int status, String html, String location) {}
    private interface Handler { Page handle() throws Exception; }

    private String message(String text) throws IOException {
        // '&' is escaped first so the entities added after it are not escaped again.
        return Files.readString(website.resolve("message.html")).replace("{message}", text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;"));
    }

    /** Answers one store request; a refusal (an IllegalArgumentException, also from the resolver) is shown on the message page. */
    private void page(HttpExchange exchange, Handler handler) throws IOException {
        Page page;
        try { page = handler.handle(); }
        catch (Exception failure) {
            // An ExecutionException is unwrapped so the refusal it carries is judged by its cause.
            Throwable cause = failure instanceof ExecutionException && failure.getCause() != null ? failure.getCause() : failure;
            if (!(cause instanceof IllegalArgumentException)) System.err.println("Emporium store error: " + cause);
            // Refusals show their own message with 400; anything else is logged and shown as a
            // generic 500 page.
            page = new Page(cause instanceof IllegalArgumentException ? 400 : 500, message(cause instanceof IllegalArgumentException ? cause.getMessage() : "The store could not complete this request. Please try again later."), null);
        }
        byte[] body = page.html().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        if (page.location() != null) exchange.getResponseHeaders().set("Location", page.location());
        // An empty body, as for the 303 redirect, is sent with length -1, which means no response
        // body.
        exchange.sendResponseHeaders(page.status(), body.length == 0 ? -1 : body.length);
        try (var out = exchange.getResponseBody()) { out.write(body); }
    }
}
