/*
 * Turns frames into an int count of strings, followed by each string as a length-prefixed UTF-8
 * byte block, and reads them back. of builds a frame from any values, write sends it, and read
 * parses it; the op travels as the first string, ahead of the fields. Reading enforces limits on
 * the string count and on the total byte size before allocating.
 */
package org.melvazo.net;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The game's frames: an op and its text fields. On the wire a frame is the
 * number of strings (op included), then each string as its UTF-8 byte length
 * and bytes, so any text (tabs, newlines, long ledgers) passes unchanged.
 */
public final class Wire {
    /**
     * MAX_FIELDS excludes the op, which is why read accepts up to MAX_FIELDS + 1 strings;
     * MAX_BYTES caps the sum of all string lengths in one frame at 1 MiB.
     */
    static final int MAX_FIELDS = 4096, MAX_BYTES = 1 << 20;

    public record Frame(String op, List<String> fields) {
        public Frame {
            // List.copyOf makes the fields immutable and rejects null elements.
            fields = List.copyOf(fields);
        }

        public String at(int index) {
            return fields.get(index);
        }
    }

    public static Frame of(String op, Object... fields) {
        List<String> text = new ArrayList<>(fields.length);
        for (Object field : fields) {
            // String.valueOf turns numbers into decimal text and a null value into "null".
            text.add(String.valueOf(field));
        }
        return new Frame(op, text);
    }

    public static Frame read(DataInputStream in) throws IOException {
        int count = in.readInt();
        // A count of zero or less, or above the field limit plus one, is rejected before any list
        // is sized.
        if (count < 1 || count > MAX_FIELDS + 1) {
            throw new IOException("Malformed frame: " + count + " strings");
        }
        long total = 0;
        List<String> strings = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            int length = in.readInt();
            // The running total is a long and is checked before each allocation: two strings of
            // 600,000 bytes fail on the second length, before its buffer exists, and a negative
            // length fails before new byte[].
            if (length < 0 || (total += length) > MAX_BYTES) {
                throw new IOException("Frame too large");
            }
            byte[] bytes = new byte[length];
            in.readFully(bytes);
            // The decoder reports invalid UTF-8 as CharacterCodingException, an IOException,
            // instead of replacing bad bytes.
            strings.add(decode(bytes));
        }
        if (strings.get(0).isEmpty()) {
            throw new IOException("Malformed frame: no op");
        }
        // The subList view is copied by the Frame constructor, so the frame does not share the
        // read buffer list.
        return new Frame(strings.get(0), strings.subList(1, count));
    }

    public static void write(DataOutputStream out, Frame frame) throws IOException {
        // No limits are checked while writing; a frame above MAX_FIELDS or MAX_BYTES is still
        // written, but read rejects it. Nothing is flushed here.
        out.writeInt(frame.fields().size() + 1);
        writeString(out, frame.op());
        for (String field : frame.fields()) {
            writeString(out, field);
        }
    }

    private static void writeString(DataOutputStream out, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        out.writeInt(bytes.length);
        out.write(bytes);
    }

    private static String decode(byte[] bytes) throws CharacterCodingException {
        return StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(bytes)).toString();
    }

    private Wire() {}
}
