package org.melvazo.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.melvazo.stubs.PayPalStandIn;

class EmporiumPaymentsTest {
    @TempDir Path orders;
    private final List<String> credits = new ArrayList<>();
    private PayPalStandIn payPal;
    private EmporiumPayments payments;
    private int port;

    private EmporiumPayments start(Properties settings, EmporiumPayments.Credit credit) throws Exception {
        try (ServerSocket free = new ServerSocket(0)) { port = free.getLocalPort(); }
        payments = new EmporiumPayments(orders, Path.of("website-store"), settings, credit, name -> name);
        payments.listen(port);
        return payments;
    }

    private Properties standIn() throws Exception {
        payPal = new PayPalStandIn(0, "client", "secret");
        Properties settings = new Properties();
        settings.setProperty("api", "http://localhost:" + payPal.port()); settings.setProperty("client", "client"); settings.setProperty("secret", "secret");
        return settings;
    }

    private String get(String path) throws Exception {
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://localhost:" + port + path)).build(), HttpResponse.BodyHandlers.ofString()).body();
    }

    @AfterEach void stop() { if (payments != null) payments.close(); if (payPal != null) payPal.close(); }

    @Test
    void checkoutWithoutPayPalSettingsOrWithPayPalDownIsARefusal() throws Exception {
        assertThrows(IllegalArgumentException.class, () -> start(new Properties(), (name, capture, titanium) -> {}).issue("Alice", "titanium-500"));
        Properties settings = standIn(); payPal.close(); payments.close();
        assertThrows(IllegalArgumentException.class, () -> start(settings, (name, capture, titanium) -> {}).issue("Alice", "titanium-500"));
    }

    @Test
    void aCreditThatFailsIsRetriedWithTheSameCaptureOnTheNextNotice() throws Exception {
        boolean[] failNext = {true};
        start(standIn(), (name, capture, titanium) -> { if (failNext[0]) { failNext[0] = false; throw new IllegalStateException("engine busy"); } credits.add(name + " " + capture + " " + titanium); });
        String order = payments.issue("Alice", "titanium-500").replaceFirst(".*token=", "");
        payPal.markPaid(order);
        assertTrue(get("/return?token=" + order).contains("could not complete"));
        assertTrue(get("/return?token=" + order).contains("500 Titanium has been credited to Alice"));
        assertEquals(1, credits.size());
        assertTrue(credits.get(0).matches("Alice [A-Z0-9]{17} 500"));
    }

    @Test
    void aReturnForAnOrderThatIsNotOnFileCreditsNothing() throws Exception {
        start(standIn(), (name, capture, titanium) -> credits.add(name));
        assertTrue(get("/return?token=..%2F..%2Fsecret").contains("Unknown order."));
        assertTrue(get("/return?token=ABCDEF123").contains("Unknown order."));
        assertEquals(List.of(), credits);
    }
}
