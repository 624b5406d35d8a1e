/*
 * Tests the Emporium checkout over real HTTP: start builds a TestGame, can start a PayPalStandIn
 * on a free port with the settings pointing at it, then serves EmporiumPayments on a second free
 * port. Checkouts begin in the game (EMPORIUM_BUY, ESTATE_BUY), with payments.issue or through the
 * web store's /buy form, and end at /return with the order token. The order checked is: a return
 * before payment credits nothing, markPaid on the PayPal side, a return credits once, and later
 * returns report it already credited. stop closes both servers after each test.
 */
package org.melvazo.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigInteger;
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
import org.melvazo.net.Wire;
import org.melvazo.stubs.PayPalStandIn;

/** The Emporium checkout against the PayPal stand-in, wired into a Game as Server.main wires it (without the engine thread). */
class EmporiumPaymentsTest {
    /**
     * The temporary directory holds both the world saves and the payments directory.
     */
    @TempDir Path home;
    private final HttpClient http = HttpClient.newHttpClient();
    private TestGame world;
    private PayPalStandIn payPal;
    private EmporiumPayments payments;
    private int port;

    /**
     * Without PayPal settings the properties stay empty, which the game reports as checkout not
     * configured; a null credit selects the normal PaymentCredits.apply.
     */
    private void start(boolean payPalSettings, EmporiumPayments.Credit credit) throws Exception {
        world = new TestGame(home);
        Game game = world.game;
        Properties settings = new Properties();
        if (payPalSettings) {
            // Port 0 lets the system pick a free port, read back with port(); the client and
            // secret given here match the settings.
            payPal = new PayPalStandIn(0, "client", "secret");
            settings.setProperty("api", "http://localhost:" + payPal.port()); settings.setProperty("client", "client"); settings.setProperty("secret", "secret");
        }
        // Opens a socket on port 0 only to learn a free port number, and closes it so that listen
        // can bind that port.
        try (ServerSocket free = new ServerSocket(0)) { port = free.getLocalPort(); }
        // The same object is set on game.payments so that in-game commands reach it; the name
        // resolver turns a typed name into the stored name or fails with the message the web store
        // shows.
        payments = game.payments = new EmporiumPayments(home.resolve("payments"), Path.of("website-store"), settings,
            credit != null ? credit : (name, capture, titanium) -> PaymentCredits.apply(game, name, capture, titanium),
            name -> { String found = game.store.resolveName(name); Game.require(game.store.load(found) != null, "No character exists with that name."); return found; });
        // Paid land plans go to the estates with the current time.
        payments.estateCredit = (order, clan, capture, plan) -> game.estates.fulfil(clan, capture, plan, System.currentTimeMillis());
        payments.listen(port);
    }

    /**
     * Each field is checked for null, since a test without PayPal settings never creates payPal.
     */
    @AfterEach void stop() { if (payments != null) payments.close(); if (payPal != null) payPal.close(); }

    private HttpResponse<String> store(String path, String form) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://localhost:" + port + path));
        // A null form sends a GET; otherwise the form is POSTed URL-encoded.
        if (form != null) request.header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(form));
        // The HttpClient does not follow redirects by default, so a 303 from /buy stays visible.
        return http.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    /** PayPal's return to the store for the order of this checkout address. */
    private String paypalReturn(String checkout) throws Exception { return store("/return?token=" + order(checkout), null).body(); }

    /**
     * The greedy pattern removes everything up to the last token=, so "…/pay?token=ABC" gives
     * "ABC".
     */
    private static String order(String checkout) { return checkout.replaceFirst(".*token=", ""); }

    /**
     * Returns field 0 of the first CHECKOUT_URL frame, and the failure message shows all frames as
     * text.
     */
    private static String checkout(List<Wire.Frame> frames) { return frames.stream().filter(f -> f.op().equals("CHECKOUT_URL")).findFirst().orElseThrow(() -> new AssertionError(TestGame.text(frames))).at(0); }

    @Test
    void aTitaniumPackageIsCreditedOnceWhenPayPalConfirmsThePayment() throws Exception {
        start(true, null);
        TestGame.Client ann = world.join("ann");
        // The EMPORIUM frame's first field is true when PayPal is configured.
        assertEquals("true", ann.send("EMPORIUM_OPEN").stream().filter(f -> f.op().equals("EMPORIUM")).findFirst().orElseThrow().at(0));
        String checkout = checkout(ann.send("EMPORIUM_BUY", "titanium-500"));
        // Opening the checkout address before payment shows the order as unpaid.
        assertTrue(http.send(HttpRequest.newBuilder(URI.create(checkout)).build(), HttpResponse.BodyHandlers.ofString()).body().contains("unpaid"));
        assertTrue(paypalReturn(checkout).contains("Nothing was credited"));
        // A return before payment leaves the Titanium at zero.
        assertEquals(BigInteger.ZERO, ann.account().platinum);
        payPal.markPaid(order(checkout));
        assertTrue(paypalReturn(checkout).contains("500 Titanium has been credited to ann"));
        assertTrue(ann.text().contains("PayPal payment received: +500 Titanium"));
        // A third return does not credit twice: the balance stays at 500.
        assertTrue(paypalReturn(checkout).contains("already been credited"));
        assertEquals(BigInteger.valueOf(500), ann.account().platinum);
    }

    @Test
    void aClanLandPlanIsCreditedToTheClanWhenPaid() throws Exception {
        start(true, null);
        TestGame.Client ann = world.join("ann");
        ann.account().platinum = BigInteger.valueOf(1000);
        assertTrue(ann.say("\\clan_create Oaks").contains("founded"), ann.text());
        String clan = ClanCommands.clan(world.game.store.clans(), "ann"), checkout = checkout(ann.send("ESTATE_BUY", "rent"));
        assertTrue(paypalReturn(checkout).contains("Nothing was credited"));
        // Before payment the clan has no land plan.
        assertEquals("", world.game.store.clans().getProperty(ClanEstates.key(clan) + "plan", ""));
        payPal.markPaid(order(checkout));
        assertTrue(paypalReturn(checkout).contains("clan land is ready"));
        assertTrue(paypalReturn(checkout).contains("already been credited"));
        // The paid plan name is stored under the clan's estate key.
        assertEquals("rent", world.game.store.clans().getProperty(ClanEstates.key(clan) + "plan"));
        assertTrue(ann.text().contains("Your clan's Oathbound Sanctuary is ready."));
    }

    @Test
    void theWebStoreSellsToTheCharacterTheBuyerNamesAndRefusesAnUnknownName() throws Exception {
        start(true, null);
        TestGame.Client ann = world.join("ann");
        assertTrue(store("/", null).body().contains("<option value=\"titanium-100\">"));
        // An unknown name gets status 400 with the resolver's message, and no checkout is made.
        HttpResponse<String> unknown = store("/buy", "name=Nobody&package=titanium-100");
        assertEquals(400, unknown.statusCode());
        assertTrue(unknown.body().contains("No character exists with that name."));
        // The name ANN resolves to the character ann, who receives the credit.
        HttpResponse<String> bought = store("/buy", "name=ANN&package=titanium-100");
        // A good purchase redirects with 303 to the PayPal checkout in the Location header.
        assertEquals(303, bought.statusCode());
        String checkout = bought.headers().firstValue("Location").orElseThrow();
        payPal.markPaid(order(checkout));
        assertTrue(paypalReturn(checkout).contains("100 Titanium has been credited to ann"));
        assertEquals(BigInteger.valueOf(100), ann.account().platinum);
    }

    @Test
    void aCheckoutWithoutPayPalSettingsIsRefusedWithoutDroppingThePlayer() throws Exception {
        start(false, null);
        TestGame.Client ann = world.join("ann");
        assertEquals("false", ann.send("EMPORIUM_OPEN").stream().filter(f -> f.op().equals("EMPORIUM")).findFirst().orElseThrow().at(0));
        assertEquals("ERROR PayPal checkout is not configured.", TestGame.text(ann.send("EMPORIUM_BUY", "titanium-500")));
        // The refusal is a plain error, and the player stays connected.
        assertFalse(ann.closed);
    }

    @Test
    void aCheckoutWhilePayPalIsUnreachableIsRefusedWithoutDroppingThePlayer() throws Exception {
        start(true, null);
        // PayPal is closed before the purchase, so the checkout cannot reach it.
        payPal.close();
        TestGame.Client ann = world.join("ann");
        assertTrue(TestGame.text(ann.send("EMPORIUM_BUY", "titanium-500")).startsWith("ERROR PayPal checkout is unavailable right now."));
        assertFalse(ann.closed);
    }

    @Test
    void aCreditThatFailsIsRetriedWithTheSameCaptureOnTheNextNotice() throws Exception {
        List<String> credits = new ArrayList<>();
        boolean[] failNext = {true};
        // The credit callback throws once and then records each credit as name, capture id and
        // Titanium.
        start(true, (name, capture, titanium) -> { if (failNext[0]) { failNext[0] = false; throw new IllegalStateException("engine busy"); } credits.add(name + " " + capture + " " + titanium); });
        // The order is issued directly for ann, with no client in the game.
        String checkout = payments.issue("ann", "titanium-500");
        payPal.markPaid(order(checkout));
        // The first return after payment fails in the credit and reports that it could not
        // complete.
        assertTrue(paypalReturn(checkout).contains("could not complete"));
        assertTrue(paypalReturn(checkout).contains("500 Titanium has been credited to ann"));
        assertEquals(1, credits.size());
        // Exactly one credit was recorded, with a 17-character capture id of capital letters and
        // digits.
        assertTrue(credits.get(0).matches("ann [A-Z0-9]{17} 500"));
    }

    @Test
    void aReturnForAnOrderThatIsNotOnFileCreditsNothing() throws Exception {
        start(true, null);
        // A token with encoded parent-directory segments and a well-formed token never issued both
        // match no order on file.
        assertTrue(store("/return?token=..%2F..%2Fsecret", null).body().contains("Unknown order."));
        assertTrue(store("/return?token=ABCDEF123", null).body().contains("Unknown order."));
    }
}
