/*
 * Builds binary game resources from text sources, for reading by the game's own loader. main reads
 * each source in sorted path order, line by line: text files go straight into pack l0_0, and data
 * lines feed an Entry that collects one entry's bytes. An Entry is closed by the next "@" line or
 * the end of its file; closing patches its label offsets and stores its bytes in the shared packs
 * or raw maps. Once all files are read, raw entries are written unchanged and each pack is written
 * with its header and offset table. Any error throws with the file and line held in where.
 */
import java.awt.image.BufferedImage;
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.stream.*;
import javax.imageio.ImageIO;

/**
 * Packs the sources in <datadir> (every *.txt, sorted by path) into the game's resource files in <outdir>:
 *   java tools/Pack.java src/main/data target/classes
 * Text files (first non-comment line "%texts"): "<id> <text>" lines, one writeUTF each in pack l0_0.
 * Data files: "@pack/entry" (pack file r<pack>) or "@/name" (file at the JAR root) starts an entry, then
 * u8/s8/u16/s16/s32 values (decimal, 0x hex, or pack:entry ids), utf "text", "label:", o16 label,
 * png W H RRGGBB [AA], wav MS, mid; "#" starts a comment.
 * A pack file is: s32 file length, s32 N, s32 offset[N] (from the file start), then the entries.
 */
public class Pack {
    /**
     * Pack file name to its entries, keyed by entry index; TreeMap keeps indexes sorted, so
     * lastKey gives the highest one.
     */
    static Map<String, TreeMap<Integer, byte[]>> packs = new TreeMap<>();
    static Map<String, byte[]> raw = new TreeMap<>();
    /**
     * The file and 1-based line being read, so fail can name the spot.
     */
    static String where;

    public static void main(String[] args) throws Exception {
        List<Path> files;
        try (Stream<Path> s = Files.walk(Paths.get(args[0]))) {
            files = s.filter(p -> p.toString().endsWith(".txt")).sorted().collect(Collectors.toList());
        }
        for (Path f : files) {
            List<String> lines = Files.readAllLines(f, StandardCharsets.UTF_8);
            // Only the first non-blank, non-comment line decides text mode, so "%texts" must come
            // before any data.
            boolean texts = lines.stream().map(String::trim).filter(l -> !l.isEmpty() && !l.startsWith("#"))
                .findFirst().orElse("").equals("%texts");
            Entry e = null;
            for (int i = 0; i < lines.size(); i++) {
                where = f + ":" + (i + 1);
                String l = lines.get(i).trim();
                if (l.isEmpty() || l.startsWith("#") || l.equals("%texts")) continue;
                if (texts) {
                    String[] p = l.split("[ \t]", 2);
                    put("l0_0", Integer.parseInt(p[0]), utf(p.length > 1 ? p[1] : ""));
                } else if (l.startsWith("@")) {
                    if (e != null) e.close();
                    // The name ends at the first space, tab or '#', so "@3/7 # note" gives "3/7".
                    e = new Entry(l.split("[ \t#]")[0].substring(1));
                } else {
                    if (e == null) fail("data before any @entry");
                    e.line(l);
                }
            }
            // Entries never span files: a file's last entry is closed here.
            if (e != null) e.close();
        }
        Path out = Paths.get(args[1]);
        Files.createDirectories(out);
        for (Map.Entry<String, byte[]> r : raw.entrySet()) Files.write(out.resolve(r.getKey()), r.getValue());
        for (Map.Entry<String, TreeMap<Integer, byte[]>> p : packs.entrySet()) {
            // Index gaps still get offset slots. Example: entries 0 (3 bytes) and 2 (5 bytes) give
            // n=3 and off=20, offsets 20, 23, 23, and a stored length of 28; entry 1 has zero
            // length.
            int n = p.getValue().lastKey() + 1, off = 8 + 4 * n;
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            int[] offs = new int[n];
            for (int i = 0; i < n; i++) {
                offs[i] = off + body.size();
                body.write(p.getValue().getOrDefault(i, new byte[0]));
            }
            ByteArrayOutputStream file = new ByteArrayOutputStream();
            DataOutputStream d = new DataOutputStream(file);
            d.writeInt(off + body.size());
            d.writeInt(n);
            for (int o : offs) d.writeInt(o);
            body.writeTo(d);
            Files.write(out.resolve(p.getKey()), file.toByteArray());
        }
    }

    static void fail(String msg) {
        throw new RuntimeException(where + ": " + msg);
    }

    static void put(String pack, int entry, byte[] data) {
        // TreeMap.put returns the previous value, so a non-null result means the index was already
        // taken.
        if (packs.computeIfAbsent(pack, k -> new TreeMap<>()).put(entry, data) != null) fail("entry defined twice");
    }

    static byte[] utf(String s) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        new DataOutputStream(b).writeUTF(s);
        return b.toByteArray();
    }

    /**
     * "a:b" packs a pack id into the high 16 bits and an entry id into the low ones: "3:5" gives
     * 0x30005. Hex goes through Long, so "0xFFFFFFFF" becomes -1.
     */
    static int num(String t) {
        int c = t.indexOf(':');
        if (c > 0) return num(t.substring(0, c)) << 16 | num(t.substring(c + 1));
        if (t.startsWith("0x")) return (int) Long.parseLong(t.substring(2), 16);
        return Integer.parseInt(t);
    }

    /**
     * Collects the bytes of one entry. Labels and o16 references are local to the entry and are
     * resolved only at close, so a label may be used before it is defined.
     */
    static class Entry {
        String name;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(buf);
        Map<String, Integer> labels = new HashMap<>();
        Map<Integer, String> fixups = new HashMap<>();

        Entry(String name) {
            this.name = name;
        }

        void line(String l) throws IOException {
            // Checked before '#' stripping, so a '#' inside the quotes stays in the text.
            if (l.startsWith("utf ")) {
                String s = l.substring(4).trim();
                StringBuilder t = new StringBuilder();
                int i = 1;
                if (!s.startsWith("\"")) fail("utf needs a quoted string");
                for (; s.charAt(i) != '"'; i++) {
                    // Only \" is an escape; any other backslash is kept as is.
                    if (s.charAt(i) == '\\' && s.charAt(i + 1) == '"') i++;
                    t.append(s.charAt(i));
                }
                out.writeUTF(t.toString());
                return;
            }
            int h = l.indexOf('#');
            String[] t = (h < 0 ? l : l.substring(0, h)).trim().split("\\s+");
            String op = t[0];
            if (t.length == 1 && op.endsWith(":")) {
                // A lone token ending in ':' marks the current byte offset and writes nothing.
                labels.put(op.substring(0, op.length() - 1), buf.size());
            } else if (op.equals("o16")) {
                // A zero placeholder is written now and its position is remembered; close
                // overwrites it with the label's offset.
                fixups.put(buf.size(), t[1]);
                out.writeShort(0);
            } else if (op.equals("png")) {
                BufferedImage img = new BufferedImage(num(t[1]), num(t[2]),
                    t.length > 4 ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
                // With no alpha given, the alpha is 255 and the image has no alpha channel.
                int argb = (t.length > 4 ? Integer.parseInt(t[4], 16) : 255) << 24 | Integer.parseInt(t[3], 16);
                for (int y = 0; y < img.getHeight(); y++)
                    for (int x = 0; x < img.getWidth(); x++) img.setRGB(x, y, argb);
                ImageIO.write(img, "png", out);
            } else if (op.equals("wav")) {
                // At 8000 Hz, one byte per sample, each millisecond is 8 bytes: "wav 250" gives
                // 2000 data bytes and a RIFF size of 2036.
                int n = num(t[1]) * 8;
                out.write(new byte[] {'R', 'I', 'F', 'F'});
                // DataOutputStream writes big-endian, so reverseBytes gives the little-endian
                // fields WAV needs.
                out.writeInt(Integer.reverseBytes(36 + n));
                out.write("WAVEfmt ".getBytes());
                out.writeInt(Integer.reverseBytes(16));
                out.writeInt(0x01000100); // PCM, mono (little-endian shorts)
                out.writeInt(Integer.reverseBytes(8000));
                out.writeInt(Integer.reverseBytes(8000));
                out.writeInt(0x01000800); // block align 1, 8 bits
                out.write("data".getBytes());
                out.writeInt(Integer.reverseBytes(n));
                // 0x80 is the midpoint of unsigned 8-bit PCM, so the clip is silent.
                for (int i = 0; i < n; i++) out.write(0x80);
            } else if (op.equals("mid")) {
                out.write("MThd".getBytes());
                // A format-0 MIDI header with one track and 96 ticks per quarter note; the track
                // holds only the end-of-track event.
                out.write(new byte[] {0, 0, 0, 6, 0, 0, 0, 1, 0, 96});
                out.write("MTrk".getBytes());
                out.write(new byte[] {0, 0, 0, 4, 0, (byte) 0xFF, 0x2F, 0});
            } else {
                for (int i = 1; i < t.length; i++) {
                    int v = num(t[i]);
                    switch (op) {
                        // writeByte and writeShort keep only the low 8 or 16 bits, so u8 and s8
                        // write the same byte.
                        case "u8": case "s8": out.writeByte(v); break;
                        case "u16": case "s16": out.writeShort(v); break;
                        case "s32": out.writeInt(v); break;
                        default: fail("unknown token " + op);
                    }
                }
            }
        }

        void close() throws IOException {
            byte[] b = buf.toByteArray();
            for (Map.Entry<Integer, String> f : fixups.entrySet()) {
                Integer v = labels.get(f.getValue());
                if (v == null) fail("undefined label " + f.getValue() + " in @" + name);
                // The offset is stored big-endian in two bytes, so offsets above 65535 are cut to
                // their low 16 bits.
                b[f.getKey()] = (byte) (v >> 8);
                b[f.getKey() + 1] = (byte) (int) v;
            }
            // "@/name" becomes a file at the output root, and "@pack/entry" becomes entry number
            // entry of file r<pack>.
            if (name.startsWith("/")) {
                if (raw.put(name.substring(1), b) != null) fail("entry defined twice");
            } else {
                String[] p = name.split("/");
                put("r" + p[0], num(p[1]), b);
            }
        }
    }
}
