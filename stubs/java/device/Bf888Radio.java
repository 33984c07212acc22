/*
 * Stand-in for a handheld radio (a device) that speaks the clone protocol of CHIRP's
 * "Baofeng BF-888" driver: programming-mode handshake and ident, 8-byte block reads answered
 * from its own memory, block writes stored into it, exit. What it holds is its memory image.
 */
package device;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class Bf888Radio implements SerialDevice {

    public static final int MEMORY_SIZE = 0x3E0;
    private static final byte STX = 0x02, ACK = 0x06;
    private static final byte[] PROGRAM = "\u0002PROGRAM".getBytes(StandardCharsets.US_ASCII);
    private static final byte[] IDENT = {'P', '3', '1', '0', '7', 0, 0, 0};

    private enum Mode { IDLE, HANDSHAKE, IDENT, PROGRAMMING }

    private final byte[] memory;
    private final ByteArrayOutputStream pending = new ByteArrayOutputStream();
    private Mode mode = Mode.IDLE;

    public Bf888Radio(byte[] memory) {
        if (memory.length != MEMORY_SIZE) throw new IllegalArgumentException("memory is 0x3E0 bytes");
        this.memory = memory.clone();
    }

    @Override
    public synchronized byte[] receive(byte[] data) {
        pending.write(data, 0, data.length);
        byte[] in = pending.toByteArray();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int used = 0, step;
        while ((step = command(in, used, out)) > 0) used += step;
        pending.reset();
        pending.write(in, used, in.length - used);
        return out.toByteArray();
    }

    /** Answers the command at in[at] into out; returns the bytes it took, 0 while it is incomplete. */
    private int command(byte[] in, int at, ByteArrayOutputStream out) {
        int left = in.length - at;
        if (left == 0) return 0;
        byte first = in[at];
        switch (mode) {
            case IDLE:
                if (first != STX) return 1;
                if (left < PROGRAM.length) return 0;
                if (!Arrays.equals(in, at, at + PROGRAM.length, PROGRAM, 0, PROGRAM.length)) return 1;
                out.write(ACK);
                mode = Mode.HANDSHAKE;
                return PROGRAM.length;
            case HANDSHAKE:
                if (first == STX) {
                    out.write(IDENT, 0, IDENT.length);
                    mode = Mode.IDENT;
                }
                return 1;
            case IDENT:
                if (first == ACK) {
                    out.write(ACK);
                    mode = Mode.PROGRAMMING;
                }
                return 1;
            default:
                if (first == ACK) {
                    out.write(ACK);
                    return 1;
                }
                if (first == 'E') {
                    mode = Mode.IDLE;
                    return 1;
                }
                if (first != 'R' && first != 'W') return 1;
                if (left < 4) return 0;
                int address = ((in[at + 1] & 0xFF) << 8) | (in[at + 2] & 0xFF);
                int size = in[at + 3] & 0xFF;
                boolean inside = address + size <= MEMORY_SIZE;
                if (first == 'R') {
                    if (inside) {
                        out.write('W');
                        out.write(in, at + 1, 3);
                        out.write(memory, address, size);
                    }
                    return 4;
                }
                if (left < 4 + size) return 0;
                if (inside) {
                    System.arraycopy(in, at + 4, memory, address, size);
                    out.write(ACK);
                }
                return 4 + size;
        }
    }
}
