/*
 * Sends a verification or password reset code as one email through an SMTP server on the loopback
 * address. Settings come from a properties file; without the file, or with enabled set to false,
 * send fails before connecting. send validates every value it writes into the dialogue, then runs
 * a fixed command sequence. reply checks each response's code and reads both single-line and
 * multi-line responses.
 */
package org.melvazo.server;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;

/** Loopback-only SMTP delivery for account verification and password reset codes. */
final class LocalAccountMail {
  final Properties config = new Properties();

  LocalAccountMail(Path file) throws IOException {
    // A missing file leaves the config empty, so enabled returns false.
    if (!Files.isRegularFile(file)) return;
    try (InputStream in = Files.newInputStream(file)) { config.load(in); }
  }

  boolean enabled() { return Boolean.parseBoolean(config.getProperty("enabled", "false")); }

  static String address(String value) {
    // The value is trimmed and lowercased, then must have a local part, "@", and a domain ending
    // in a label of 2–63 letters; 254 characters is the length cap.
    String text = value.strip().toLowerCase(Locale.ROOT);
    if (text.length() > 254 || !text.matches("[a-z0-9.!#$%&'*+/=?^_`{|}~-]+@"
        + "[a-z0-9](?:[a-z0-9.-]*[a-z0-9])?\\.[a-z]{2,63}"))
      throw new IllegalArgumentException("Enter a valid email address.");
    return text;
  }

  void send(String recipient, String purpose, String code) throws IOException {
    if (!enabled()) throw new IOException("Account email is not configured on this server.");
    String from = address(config.getProperty("from", ""));
    recipient = address(recipient);
    String helo = config.getProperty("helo", "localhost");
    // These pattern checks keep CR and LF out of every value sent, so no value can start a new
    // SMTP line or header.
    if (!helo.matches("[a-zA-Z0-9.-]{1,253}")) throw new IOException("Invalid mail server name.");
    if (!Set.of("verification", "password reset")
        .contains(purpose) || !code.matches("[A-Za-z0-9_-]{32}"))
      throw new IOException("Invalid account message.");
    int port = Integer.parseInt(config.getProperty("port", "25"));
    if (port < 1 || port > 65535) throw new IOException("Invalid local SMTP port.");
    try (var socket = new Socket()) {
      socket.connect(new InetSocketAddress(
          InetAddress.getByName("127.0.0.1"), port), 5000);
      socket.setSoTimeout(10_000);
      var in = new BufferedReader(new InputStreamReader(
          socket.getInputStream(), StandardCharsets.US_ASCII));
      var out = new BufferedWriter(new OutputStreamWriter(
          socket.getOutputStream(), StandardCharsets.US_ASCII));
      reply(in, 220); command(out, in, "EHLO " + helo, 250);
      command(out, in, "MAIL FROM:<" + from + ">", 250);
      command(out, in, "RCPT TO:<" + recipient + ">", 250);
      command(out, in, "DATA", 354);
      String body = "TitanSwords & Sorcery account " + purpose + "\r\n\r\n"
          + "Your code is:\r\n" + code + "\r\n\r\nEnter it in the game client within"
          + " 15 minutes. Do not share this code.\r\nIf you did not request this,"
          + " ignore this email.\r\n";
      out.write("From: TitanSwords & Sorcery <" + from + ">\r\nTo: <" + recipient
          + ">\r\nSubject: TitanSwords account " + purpose + "\r\nDate: "
          + DateTimeFormatter.RFC_1123_DATE_TIME.format(
          ZonedDateTime.now(ZoneOffset.UTC))
          + "\r\nMessage-ID: <" + UUID.randomUUID() + "@"
          + from.substring(from.indexOf('@') + 1) + ">\r\nMIME-Version: 1.0\r\n"
          + "Content-Type: text/plain; charset=UTF-8\r\nContent-Transfer-Encoding: base64\r\n\r\n"
          + Base64.getMimeEncoder(76, new byte[] {'\r', '\n'}).encodeToString(
          body.getBytes(StandardCharsets.UTF_8)) + "\r\n.\r\n");
      out.flush(); reply(in, 250);
      // The 250 above means the message was accepted, so a failure while quitting is ignored.
      try { out.write("QUIT\r\n"); out.flush(); } catch (IOException ignored) {}
    }
  }

  private static void command(BufferedWriter out, BufferedReader in,
      String command, int expected) throws IOException {
    out.write(command + "\r\n"); out.flush(); reply(in, expected);
  }

  private static void reply(BufferedReader in, int expected) throws IOException {
    for (int lines = 0; lines < 100; lines++) {
      String line = in.readLine();
      // Every line must start with the expected three-digit code and be at most 2048 characters,
      // or the whole send fails.
      if (line == null || line.length() > 2048 || line.length() < 3
          || !line.substring(0, 3).equals(Integer.toString(expected)))
        throw new IOException("Local mail service rejected the request.");
      // A dash after the code marks a continuation line, while a space or a bare code ends the
      // reply; an EHLO reply of "250-host", "250-SIZE", "250 OK" reads three lines.
      if (line.length() == 3 || line.charAt(3) == ' ') return;
      if (line.charAt(3) != '-') throw new IOException("Invalid SMTP reply.");
    }
    throw new IOException("SMTP reply exceeded limit.");
  }
}
