package org.melvazo.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import org.melvazo.net.Wire;

/** Test helper: a Game on the shipped data/ with its saves in a test folder, and signed-in characters whose frames are kept. */
final class TestGame {
    final Game game;

    TestGame(Path saves) throws IOException { this(saves, "test-rooms.tsv"); }

    TestGame(Path saves, String world) throws IOException { this(saves, Path.of("data"), world); }

    /** A Game on another data folder, such as a test's changed copy of data/. */
    TestGame(Path saves, Path data, String world) throws IOException {
        game = new Game(data, saves.resolve("accounts"), new Rules(LocalDate.parse("2012-12-31")), 1, world);
    }

    /** Registers a Human character (password "password-1") and signs it in. */
    Client join(String name) {
        Client client = new Client();
        assertTrue(client.send("REGISTER", name, "password-1", "Human").stream().anyMatch(f -> f.op().equals("WELCOME")), client.text());
        return client;
    }

    final class Client implements Game.Peer {
        final List<Wire.Frame> frames = new ArrayList<>();
        boolean closed;

        @Override public void send(List<Wire.Frame> rows) { frames.addAll(rows); }

        @Override public void close() { closed = true; }

        /** Runs a command as this client and returns the frames that it sent back to this client. */
        List<Wire.Frame> send(String op, Object... fields) {
            int from = frames.size();
            game.command(this, Wire.of(op, fields));
            return List.copyOf(frames.subList(from, frames.size()));
        }

        /** Walks to a room through WALK, one step a game tick, and checks that it arrived. */
        void walk(int room) {
            send("WALK", room);
            for (int i = 0; i < 30 && !player().route.isEmpty(); i++) game.tick();
            assertEquals(room, account().room, text());
        }

        /** Says a chat text or command and returns the EVENT and ERROR texts it sent back to this client. */
        String say(String text) { return TestGame.text(send("SAY", text)); }

        Game.Player player() { return game.players.get(this); }

        Account account() { return player().account; }

        /** The texts of all EVENT and ERROR frames this client received so far. */
        String text() { return TestGame.text(frames); }

        /** Uploads a blank PNG of this size through ART_PUT and returns the stored file name that ART_UPLOADED gives, or null. */
        String upload(String kind, int width, int height) throws IOException {
            ByteArrayOutputStream png = new ByteArrayOutputStream(); ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", png);
            Wire.Frame done = send("ART_PUT", kind, 0, 1, Base64.getEncoder().encodeToString(png.toByteArray())).stream().filter(f -> f.op().equals("ART_UPLOADED")).findFirst().orElse(null);
            return done == null ? null : done.at(1);
        }

        /** The last frame of this op that this client received, or null. */
        Wire.Frame last(String op) { return frames.reversed().stream().filter(f -> f.op().equals(op)).findFirst().orElse(null); }
    }

    static String text(List<Wire.Frame> rows) {
        return rows.stream().filter(f -> f.op().equals("EVENT") || f.op().equals("ERROR")).map(f -> f.op() + " " + f.at(0)).collect(Collectors.joining("\n"));
    }
}
