/*
 * STAND-IN for the Quavitor UHF RFID reader (a device; no hardware exists here). It is not the
 * reader's firmware: a plain simulated reader that speaks the framed protocol of
 * protocol/QuavitorFrame on a loopback TCP command port, and pushes CDC passive-upload packets on
 * the next port, so that the project's own transports run against it unchanged (serial, hidraw and
 * CDC through socat ptys). Every answer is computed from its state and the tag field it was given.
 *
 * Run: java -cp target/classes stubs/ReaderStandIn.java <field.txt> [port]   (default 27011)
 * Field file: one tag a line, "EPC TID [USER] [RESERVED]" in hex, '#' starts a comment.
 */
package stubs;

import com.quavitor.reader.protocol.CRC16MCRF4XX;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

public class ReaderStandIn implements Closeable {

    /** One tag of the field: its four banks, lock states of areas 0-4 and its EAS bit. */
    static final class Tag {
        byte[] epc, tid, user, reserved;
        final int[] lock = new int[5];
        boolean eas;

        /** EPC bank: CRC word, PC word (EPC word count in its upper 5 bits), EPC words. */
        byte[] epcBank() {
            byte[] b = new byte[4 + epc.length];
            int pc = (epc.length / 2) << 11;
            b[2] = (byte) (pc >> 8);
            System.arraycopy(epc, 0, b, 4, epc.length);
            int crc = CRC16MCRF4XX.calculate(b, 2, b.length - 2);
            b[0] = (byte) (crc >> 8);
            b[1] = (byte) crc;
            return b;
        }

        byte[] bank(int bank) {
            return switch (bank) {
                case 0 -> reserved;
                case 1 -> epcBank();
                case 2 -> tid;
                default -> user;
            };
        }

        boolean passwordIs(byte[] pwd, int offset) {
            return Arrays.equals(pwd, Arrays.copyOfRange(reserved, offset, offset + 4));
        }
    }

    private final List<Tag> field;
    private final ServerSocket commandServer;
    private final ServerSocket cdcServer;
    private final List<Closeable> open = new ArrayList<>();

    private int address = 0x00;
    private int band = 1, power = 26, scanTime = 10, antenna = 1, buzzer = 1;
    private byte[] gpio = new byte[0], antennaPower = new byte[0], netInfo = new byte[0], devicePara = new byte[0];
    private final Map<String, byte[]> buffer = new LinkedHashMap<>();

    public ReaderStandIn(Path fieldFile, int port) throws IOException {
        field = readField(fieldFile);
        InetAddress loopback = InetAddress.getLoopbackAddress();
        ServerSocket cmd = new ServerSocket(port, 50, loopback);
        ServerSocket cdc;
        // Port 0 picks a free command port; the CDC port must then be free too.
        while (true) {
            try {
                cdc = new ServerSocket(cmd.getLocalPort() + 1, 50, loopback);
                break;
            } catch (IOException e) {
                cmd.close();
                if (port != 0) throw e;
                cmd = new ServerSocket(0, 50, loopback);
            }
        }
        commandServer = cmd;
        cdcServer = cdc;
        accept(commandServer, this::serveCommands);
        accept(cdcServer, this::pushCdcPackets);
    }

    public int port() {
        return commandServer.getLocalPort();
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 27011;
        var standIn = new ReaderStandIn(Path.of(args[0]), port);
        System.out.printf("Reader stand-in: %d tag(s), commands on 127.0.0.1:%d, CDC upload on 127.0.0.1:%d%n",
                standIn.field.size(), standIn.port(), standIn.port() + 1);
        Thread.currentThread().join();
    }

    static List<Tag> readField(Path file) throws IOException {
        List<Tag> tags = new ArrayList<>();
        for (String line : Files.readAllLines(file)) {
            String[] p = line.replaceAll("#.*", "").trim().split("\\s+");
            if (p[0].isEmpty()) continue;
            Tag t = new Tag();
            t.epc = hex(p[0]);
            t.tid = hex(p[1]);
            t.user = p.length > 2 ? hex(p[2]) : new byte[8];
            t.reserved = p.length > 3 ? hex(p[3]) : new byte[8];
            tags.add(t);
        }
        return tags;
    }

    private static byte[] hex(String s) {
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        return b;
    }

    private void accept(ServerSocket server, Consumer<Socket> handler) {
        Thread t = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket s = server.accept();
                    synchronized (open) { open.add(s); }
                    Thread worker = new Thread(() -> handler.accept(s));
                    worker.setDaemon(true);
                    worker.start();
                } catch (IOException e) {
                    return;
                }
            }
        });
        t.setDaemon(true);
        t.start();
    }

    @Override
    public void close() throws IOException {
        commandServer.close();
        cdcServer.close();
        synchronized (open) {
            for (Closeable c : open) c.close();
        }
    }

    // ===== Command port: [Len][Adr][Cmd][Data][CRC lo][CRC hi] in, [Len][Adr][Cmd][Status][Data][CRC] out =====

    private void serveCommands(Socket s) {
        try (s) {
            var in = new DataInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            while (true) {
                int len = in.read();
                if (len < 0) return;
                if (len == 0) continue;   // zero padding of a hidraw report
                byte[] f = new byte[len + 1];
                f[0] = (byte) len;
                in.readFully(f, 1, len);
                if (len < 4) continue;
                int crc = CRC16MCRF4XX.calculate(f, 0, len - 1);
                if (crc != ((f[len - 1] & 0xFF) | (f[len] & 0xFF) << 8)) continue;
                int adr = f[1] & 0xFF;
                if (adr != address && adr != 0xFF) continue;
                byte[] response;
                synchronized (this) {
                    try {
                        response = answer(f[2], Arrays.copyOfRange(f, 3, len - 1));
                    } catch (RuntimeException e) {
                        response = frame(f[2], 0x06);   // data too short for the command
                    }
                }
                out.write(response);
                out.flush();
            }
        } catch (IOException e) {
            // connection closed
        }
    }

    private byte[] frame(byte cmd, int status, byte... data) {
        var f = new ByteArrayOutputStream();
        f.write(data.length + 5);
        f.write(address);
        f.write(cmd);
        f.write(status);
        f.writeBytes(data);
        int crc = CRC16MCRF4XX.calculate(f.toByteArray());
        f.write(crc & 0xFF);
        f.write(crc >> 8);
        return f.toByteArray();
    }

    private byte[] answer(byte cmd, byte[] d) {
        switch (cmd) {
            case 0x21:
                return frame(cmd, 0, (byte) 2, (byte) 1, (byte) 0x0F, (byte) 0x01, (byte) band, (byte) power,
                        (byte) scanTime, (byte) antenna, (byte) buzzer);
            case 0x22: band = d[0] & 0xFF; break;
            case 0x24: address = d[0] & 0xFF; break;
            case 0x25: scanTime = d[0] & 0xFF; break;
            case 0x28: break;
            case 0x2F:
                if ((d[0] & 0xFF) > 30) return frame(cmd, 0x06);
                power = d[0] & 0xFF;
                break;
            case 0x40: buzzer = d[0] & 0xFF; break;
            case 0x01: case 0x0F: case 0x18: {
                List<Tag> seen = new ArrayList<>();
                for (Tag t : field) {
                    if (d.length == 0 || matches(t.bank(d[0]), (d[1] & 0xFF) << 8 | d[2] & 0xFF, d[3] & 0xFF,
                            Arrays.copyOfRange(d, 4, d.length))) {
                        seen.add(t);
                    }
                }
                if (seen.isEmpty()) return frame(cmd, 0x01);
                if (cmd == 0x0F) seen = seen.subList(0, 1);
                var out = new ByteArrayOutputStream();
                out.write(antenna);
                out.write(seen.size());
                for (Tag t : seen) {
                    byte[] rec = record(t);
                    out.writeBytes(rec);
                    if (cmd == 0x18) buffer.put(Arrays.toString(t.epc), rec);
                }
                return frame(cmd, 0, out.toByteArray());
            }
            case 0x72: {
                var out = new ByteArrayOutputStream();
                buffer.values().forEach(out::writeBytes);
                return frame(cmd, 0, out.toByteArray());
            }
            case 0x73: buffer.clear(); break;
            case 0x02: case 0x15: case 0x03: case 0x16: case 0x07: {
                if (field.isEmpty()) return frame(cmd, 0x01);
                boolean extended = cmd == 0x15 || cmd == 0x16;
                int bank = d[4];
                int addr = extended ? (d[5] & 0xFF) << 8 | d[6] & 0xFF : d[5] & 0xFF;
                int words = d[extended ? 7 : 6] & 0xFF;
                if (bank < 0 || bank > 3) return frame(cmd, 0x06);
                byte[] pwd = Arrays.copyOf(d, 4);
                if (cmd == 0x02 || cmd == 0x15) {
                    byte[] b = field.get(0).bank(bank);
                    if ((addr + words) * 2 > b.length) return frame(cmd, 0x20);
                    return frame(cmd, 0, Arrays.copyOfRange(b, addr * 2, (addr + words) * 2));
                }
                byte[] data = cmd == 0x07 ? new byte[words * 2] : Arrays.copyOfRange(d, extended ? 8 : 7, d.length);
                return frame(cmd, write(field.get(0), bank, addr, data, pwd));
            }
            case 0x04:
                if (field.isEmpty()) return frame(cmd, 0x01);
                return frame(cmd, write(field.get(0), 1, 2, Arrays.copyOfRange(d, 5, d.length),
                        Arrays.copyOfRange(d, 1, 5)));
            case 0x06:
                if (field.isEmpty()) return frame(cmd, 0x01);
                return frame(cmd, lock(field.get(0), Arrays.copyOf(d, 4), d[4], d[5]));
            case 0x05: {
                if (field.isEmpty()) return frame(cmd, 0x01);
                Tag t = field.get(0);
                if (t.passwordIs(new byte[4], 0) || !t.passwordIs(Arrays.copyOf(d, 4), 0)) return frame(cmd, 0x0B);
                field.remove(t);
                break;
            }
            case 0x0C:
                if (field.isEmpty()) return frame(cmd, 0x01);
                field.get(0).eas = d[4] != 0;
                break;
            case 0x0D:
                return frame(cmd, field.stream().anyMatch(t -> t.eas) ? 0 : 0x01);
            case 0x46: gpio = d; break;
            case 0x47: return frame(cmd, 0, gpio);
            case 0x48: antennaPower = d; break;
            case 0x49: return frame(cmd, 0, antennaPower);
            case 0x4A: antenna = d[0] & 0xFF; break;
            case 0x4B: return frame(cmd, 0, (byte) antenna);
            case 0x56: netInfo = d; break;
            case 0x57: return frame(cmd, 0, netInfo);
            case 0x60: devicePara = d; break;
            case 0x61: return frame(cmd, 0, devicePara);
            case 0x62: return frame(cmd, 0, (byte) 2, (byte) 1, (byte) 0x0F, (byte) 0x01);
            case 0x63: return frame(cmd, 0, (byte) 2, (byte) 1, (byte) 0x0F, (byte) 0x01, (byte) band, (byte) address);
            default: return frame(cmd, 0x06);
        }
        return frame(cmd, 0);
    }

    /** Inventory record: EPC length, EPC, RSSI (weaker for tags further down the field). */
    private byte[] record(Tag t) {
        byte[] rec = new byte[t.epc.length + 2];
        rec[0] = (byte) t.epc.length;
        System.arraycopy(t.epc, 0, rec, 1, t.epc.length);
        // RSSI here is not measured as a physical reader's would be: it comes from the set power,
        // minus 5 for each place further down the field. With power 26, the first tag reports 66
        // and the second reports 61.
        rec[rec.length - 1] = (byte) (40 + power - 5 * field.indexOf(t));
        return rec;
    }

    /** True when bits [startBit, startBit + bits) of the bank equal the first bits of the mask. */
    static boolean matches(byte[] bank, int startBit, int bits, byte[] mask) {
        for (int i = 0; i < bits; i++) {
            int at = startBit + i;
            if (at / 8 >= bank.length || i / 8 >= mask.length) return false;
            if (((bank[at / 8] >> (7 - at % 8)) & 1) != ((mask[i / 8] >> (7 - i % 8)) & 1)) return false;
        }
        return true;
    }

    /** Lock area of a word: kill password (0), access password (1), EPC (2), TID (3), USER (4). */
    private static int area(int bank, int word) {
        return bank == 0 ? (word < 2 ? 0 : 1) : bank + 1;
    }

    /** Writes words to a bank; a write at EPC word 2 replaces the EPC. Returns the status. */
    static int write(Tag t, int bank, int addr, byte[] data, byte[] pwd) {
        for (int w = addr; w < addr + data.length / 2; w++) {
            int state = t.lock[area(bank, w)];
            if (state == 2 || state == 1 && !t.passwordIs(pwd, 4)) return 0x21;
        }
        if (bank == 1 && addr == 2) {
            t.epc = data.clone();
            return 0;
        }
        byte[] b = t.bank(bank);
        if (addr * 2 + data.length > b.length) return 0x20;
        System.arraycopy(data, 0, b, addr * 2, data.length);
        if (bank == 1) t.epc = Arrays.copyOfRange(b, 4, b.length);
        return 0;
    }

    /** Lock actions: 0 unlock, 1 lock, 2 permanent lock, 3 permanent unlock. Returns the status. */
    static int lock(Tag t, byte[] pwd, int area, int action) {
        if (area < 0 || area > 4 || action < 0 || action > 3) return 0x06;
        if (!t.passwordIs(pwd, 4)) return 0x0B;
        if (t.lock[area] >= 2 && t.lock[area] != action) return 0x21;
        t.lock[area] = action;
        return 0;
    }

    // ===== CDC port: one 27-byte passive-upload packet per tag every 100 ms =====

    private void pushCdcPackets(Socket s) {
        try (s) {
            OutputStream out = s.getOutputStream();
            while (true) {
                var burst = new ByteArrayOutputStream();
                synchronized (this) {
                    for (Tag t : field) {
                        byte[] p = new byte[27];
                        p[2] = (byte) 0xCF;
                        p[5] = (byte) antenna;
                        byte[] rec = record(t);
                        System.arraycopy(rec, 0, p, 12, rec.length);
                        burst.writeBytes(p);
                    }
                }
                out.write(burst.toByteArray());
                out.flush();
                Thread.sleep(100);
            }
        } catch (IOException | InterruptedException e) {
            // client gone
        }
    }
}
