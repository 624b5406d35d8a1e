package org.melvazo.server;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import org.melvazo.net.TransportSecurity;
import org.melvazo.net.Wire;

/** Test helper: a real Server on a free loopback port over the shipped data/, saves under home/runtime, and Wire connections to it. */
final class TestServer implements AutoCloseable {
    final Server server;

    TestServer(Path home) throws IOException {
        server = new Server(Path.of("data"), home.resolve("runtime/accounts"), 0, LocalDate.parse("2012-12-31"), false);
    }

    Connection connect() throws IOException { return new Connection(server.port(), ""); }

    @Override public void close() { server.close(); }

    static final class Connection implements AutoCloseable {
        final Socket socket;
        final DataInputStream in;
        final DataOutputStream out;

        Connection(int port, String pin) throws IOException {
            socket = TransportSecurity.connect("127.0.0.1", port, pin);
            socket.setSoTimeout(15_000);
            in = new DataInputStream(socket.getInputStream());
            out = new DataOutputStream(socket.getOutputStream());
            assertEquals("HELLO", Wire.read(in).op());
        }

        void send(String op, Object... fields) throws IOException {
            Wire.write(out, Wire.of(op, fields));
            out.flush();
        }

        /** Reads frames up to and including the first of one of these ops; the last frame read is that one. */
        List<Wire.Frame> until(String... ops) throws IOException {
            List<Wire.Frame> read = new ArrayList<>();
            for (;;) {
                Wire.Frame frame = Wire.read(in);
                read.add(frame);
                if (List.of(ops).contains(frame.op())) return read;
            }
        }

        /** Makes an email account and a Human character on it, and enters the world; returns the frames up to the first END. */
        List<Wire.Frame> register(String email, String name) throws IOException {
            send("EMAIL_REQUEST", "REGISTER", email, "password-1");
            assertEquals("EMAIL_READY", until("EMAIL_READY", "EMAIL_ERROR").getLast().op());
            send("EMAIL_CREATE", name, "Human", 10, 10, 10, 10, "Male", 1);
            return until("END");
        }

        @Override public void close() throws IOException { socket.close(); }
    }
}
