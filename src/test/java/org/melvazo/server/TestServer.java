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
            return request("END", "EMAIL_CREATE", name, "Human", 10, 10, 10, 10, "Male", 1);
        }

        /** Sends an account request and reads up to this op or an EMAIL_ERROR; sent again while the server is still finishing the previous request, which a player is never quick enough to meet. */
        List<Wire.Frame> request(String end, String op, Object... fields) throws IOException {
            List<Wire.Frame> read;
            do { send(op, fields); read = until(end, "EMAIL_ERROR"); } while (read.getLast().at(0).equals("An account request is already in progress."));
            return read;
        }

        @Override public void close() throws IOException { socket.close(); }
    }
}
