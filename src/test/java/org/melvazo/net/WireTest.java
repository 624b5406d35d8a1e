/*
 * Round-trips Wire frames through in-memory streams: Unicode, tabs, newlines and empty fields
 * survive write and read, numbers and booleans come back as text, a clean or cut end of stream
 * gives EOFException, and malformed or oversized input gives IOException.
 */
package org.melvazo.net;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class WireTest {
    private static byte[] bytes(Wire.Frame... frames) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(buffer);
        // Frames go back to back on one stream, so each read must stop exactly at its frame's end
        // for the next one to parse.
        for (Wire.Frame frame : frames) Wire.write(out, frame);
        out.flush();
        return buffer.toByteArray();
    }

    private static DataInputStream in(byte[] bytes) {
        return new DataInputStream(new ByteArrayInputStream(bytes));
    }

    @Test
    void anyTextSurvivesWriteAndRead() throws IOException {
        Wire.Frame event = Wire.of("EVENT", "Daily ledger\tgold\n1 — 2 · ✨", "", 42, true);
        DataInputStream in = in(bytes(event, Wire.of("QUIT")));
        assertEquals(event, Wire.read(in));
        // The int argument is read back as its text, "42".
        assertEquals("42", event.at(2));
        assertEquals(Wire.of("QUIT"), Wire.read(in));
        // Reading past the last whole frame reports EOF rather than an empty frame.
        assertThrows(EOFException.class, () -> Wire.read(in));
    }

    @Test
    void aCutStreamEndsInEof() throws IOException {
        byte[] whole = bytes(Wire.of("SAY", "hello"));
        // Dropping the last two bytes leaves a frame cut inside its data.
        assertThrows(EOFException.class, () -> Wire.read(in(Arrays.copyOf(whole, whole.length - 2))));
    }

    @Test
    void malformedOrOversizedInputIsAnIoException() {
        assertThrows(IOException.class, () -> Wire.read(in(new byte[] {0, 0, 0, 0})));
        assertThrows(IOException.class, () -> Wire.read(in(new byte[] {0x7f, 0, 0, 0})));
        assertThrows(IOException.class, () -> Wire.read(in(new byte[] {0, 0, 0, 1, 0x7f, 0, 0, 0})));
        assertThrows(IOException.class, () -> Wire.read(in(new byte[] {0, 0, 0, 1, 0, 0, 0, 1, (byte) 0xff})));
    }
}
