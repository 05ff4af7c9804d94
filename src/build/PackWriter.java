// Build-time resource writer (Java 11+ single-file program, not part of the game).
// Run from the project root:  java src/build/PackWriter.java src/main/packs <outputDir>
//
// Reads the plain text sources in src/main/packs and writes the game's resource files (no extension)
// into <outputDir>, the class-path root:
//   l<lang>_<pack>.txt -> l<lang>_<pack>  string pack, one writeUTF entry per line "entry = text"
//   p.txt              -> p               config records (byte n, writeUTF value), "n = value"
//   binary.txt         -> r<pack>         binary packs: placeholder animations, PNGs, MIDI, tables,
//                                         plus r17, the generated placeholder PNGs the animations use
// Pack file: u32 total length, u32 entry count, count x u32 absolute start offset, then the entries.
// Animation and cell record layout: see Animation.java and Cell.java.

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import javax.imageio.ImageIO;

/**
 * Runs three writers in a fixed order: strings, then config, then binaries. Each one parses its
 * source through readLines into Line records and validates them. Keyed byte entries are turned
 * into pack files by dense and pack. The first BuildError stops the run, so files written by
 * earlier stages stay in the output directory and later stages write nothing.
 */
public class PackWriter {
    /** Pack that holds the generated placeholder PNGs (entry k = picture k). */
    static final int ART_PACK = 17;

    public static void main(String[] args) throws Exception {
        // Exits with status 2 on a wrong argument count and 1 on a BuildError. An IOException is
        // not caught here and propagates out of main.
        if (args.length != 2) {
            System.err.println("usage: java src/build/PackWriter.java <sourceDir> <outputDir>");
            System.exit(2);
        }
        Path source = Paths.get(args[0]);
        Path output = Paths.get(args[1]);
        // Creates the output directory and any missing parents up front, so the later Files.write
        // calls can assume it exists.
        Files.createDirectories(output);
        try {
            int strings = writeStrings(source, output);
            writeConfig(source.resolve("p.txt"), output.resolve("p"));
            // The returned count includes the generated r17 pack, which is always written.
            int binaries = writeBinaries(source.resolve("binary.txt"), output);
            System.out.println("PackWriter: " + strings + " string packs, " + binaries + " binary packs and p in " + output);
        } catch (BuildError e) {
            System.err.println("PackWriter: " + e.getMessage());
            System.exit(1);
        }
    }

    /**
     * A checked exception whose message is already complete, usually the "file:line: text" form
     * built by Line.error. Only main catches it, which prints the message and stops.
     */
    static final class BuildError extends Exception {
        BuildError(String message) { super(message); }
    }

    // ------------------------------------------------------------------ text sources

    /** One "key = value" line of a source file. */
    static final class Line {
        final String file;
        final int number;
        final String key;
        final String value;
        Line(String file, int number, String key, String value) {
            this.file = file; this.number = number; this.key = key; this.value = value;
        }
        /**
         * Prefixes the source file name and the 1-based line number, so every parse error points
         * back at its source line.
         */
        BuildError error(String message) { return new BuildError(file + ":" + number + ": " + message); }
    }

    /** Lines "key = value"; blank lines and lines starting with '#' are skipped. */
    static List<Line> readLines(Path file) throws IOException, BuildError {
        List<Line> lines = new ArrayList<>();
        List<String> text = Files.readAllLines(file, StandardCharsets.UTF_8);
        for (int i = 0; i < text.size(); i++) {
            String s = text.get(i);
            // Readers.readAllLines keeps a UTF-8 byte order mark as U+FEFF at the start of the
            // first line. Without stripping it, the first key would carry that character and fail
            // to parse as a number.
            if (i == 0 && s.startsWith("\uFEFF")) s = s.substring(1);
            String t = s.trim();
            if (t.isEmpty() || t.startsWith("#")) continue;
            // Splits at the first '=', so a value may itself contain '='. For example, "5 = a=b"
            // gives key "5" and value "a=b". Both halves are trimmed, and the stored line number
            // is 1-based.
            int eq = s.indexOf('=');
            if (eq < 0) throw new BuildError(file.getFileName() + ":" + (i + 1) + ": expected 'key = value'");
            lines.add(new Line(file.getFileName().toString(), i + 1, s.substring(0, eq).trim(), s.substring(eq + 1).trim()));
        }
        return lines;
    }

    /** "\n" is a line break, kept as the two characters the game's text wrappers split on; "\\" a backslash. */
    static String unescape(Line line) throws BuildError {
        String s = line.value;
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // Example: the source text a\nb\\c becomes a, backslash, n, b, backslash, c. The \n
            // escape stays a two-character sequence, while a doubled backslash collapses to one.
            if (c != '\\') { b.append(c); continue; }
            // The pre-increment consumes the escape letter. A backslash at the very end has no
            // letter to consume and is rejected.
            if (++i == s.length()) throw line.error("lone backslash at the end");
            char e = s.charAt(i);
            if (e == 'n') b.append("\\n");
            else if (e == '\\') b.append('\\');
            else throw line.error("unknown escape \\" + e);
        }
        return b.toString();
    }

    static int parseInt(Line line, String s) throws BuildError {
        try {
            // Trims first, so " 7" and "7 " both parse. Integer.parseInt also accepts a leading
            // sign, so every caller checks its own range afterwards.
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            throw line.error("not a number: " + s);
        }
    }

    // ------------------------------------------------------------------ packs

    /** u32 total length, u32 count, count x u32 absolute offsets, data; null entries are empty. */
    static byte[] pack(List<byte[]> entries) throws IOException {
        // Computes the total size up front: an 8-byte header, 4 bytes per offset, then the data.
        // Example: entries of 3 bytes, null and 5 bytes give a header of 8 + 12 = 20, a total of
        // 28, and offsets 20, 23, 23. The null entry therefore starts where the next one does and
        // reads as zero length.
        int length = 8 + 4 * entries.size();
        for (byte[] e : entries) length += e == null ? 0 : e.length;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream(length);
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(length);
        out.writeInt(entries.size());
        // Offsets are absolute from the start of the file and begin right after the offset table.
        // Each entry ends where the next starts, and the last one ends at the total length.
        int offset = 8 + 4 * entries.size();
        for (byte[] e : entries) {
            out.writeInt(offset);
            offset += e == null ? 0 : e.length;
        }
        // Data is written in the same order as the offsets, and null entries add no bytes, so the
        // offsets computed above match.
        for (byte[] e : entries) if (e != null) out.write(e);
        out.flush();
        return bytes.toByteArray();
    }

    static List<byte[]> dense(TreeMap<Integer, byte[]> entries) {
        List<byte[]> list = new ArrayList<>();
        // Turns a sparse map into a list indexed 0..lastKey, with null in the gaps. Keys {0, 2}
        // give [e0, null, e2], and pack writes the null as an empty entry.
        int count = entries.isEmpty() ? 0 : entries.lastKey() + 1;
        for (int i = 0; i < count; i++) list.add(entries.get(i));
        return list;
    }

    static byte[] utf(String s) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // writeUTF writes a two-byte big-endian length and then modified UTF-8. A string longer
        // than 65535 encoded bytes makes it throw UTFDataFormatException.
        out.writeUTF(s);
        out.flush();
        return bytes.toByteArray();
    }

    // ------------------------------------------------------------------ strings

    static final Pattern STRING_FILE = Pattern.compile("l(\\d+)_(\\d+)\\.txt");

    /**
     * Gathers every l<lang>_<pack>.txt into a language → pack → entry map and checks that all
     * languages agree. It then writes one pack file per language and pack, and returns the number
     * of files written.
     */
    static int writeStrings(Path source, Path output) throws IOException, BuildError {
        // language -> pack -> entry -> text
        TreeMap<Integer, TreeMap<Integer, TreeMap<Integer, String>>> languages = new TreeMap<>();
        List<Path> files;
        // The listing is copied into a list so the loop below can throw the checked IOException
        // and BuildError, which a forEach lambda cannot. try-with-resources closes the directory
        // stream.
        try (Stream<Path> list = Files.list(source)) {
            files = new ArrayList<>();
            list.forEach(files::add);
        }
        for (Path file : files) {
            Matcher m = STRING_FILE.matcher(file.getFileName().toString());
            // Names that don't match the pattern are ignored, including p.txt and binary.txt in
            // the same directory.
            if (!m.matches()) continue;
            int language = Integer.parseInt(m.group(1));
            int pack = Integer.parseInt(m.group(2));
            TreeMap<Integer, String> entries = new TreeMap<>();
            for (Line line : readLines(file)) {
                int entry = parseInt(line, line.key);
                // Entry numbers are limited to 0..65535, the same range as the entry half of a
                // binary resource id.
                if (entry < 0 || entry > 0xFFFF) throw line.error("entry out of range: " + entry);
                // put returns the previous value, so a non-null result means this file gave the
                // same entry number twice.
                if (entries.put(entry, unescape(line)) != null) throw line.error("entry " + entry + " given twice");
            }
            languages.computeIfAbsent(language, k -> new TreeMap<>()).put(pack, entries);
        }
        if (languages.isEmpty()) throw new BuildError("no l<lang>_<pack>.txt files in " + source);

        // The language probe stops at the first missing l<i>_0, and readString uses the current language
        // for every id: languages must be 0..n-1 and all must hold the same packs and entries.
        TreeMap<Integer, TreeMap<Integer, String>> first = languages.firstEntry().getValue();
        // expected starts at 0 and the TreeMap iterates in ascending order. The lowest language
        // must therefore be 0 and each next one exactly one higher. Languages 0, 1, 3 fail at 3,
        // reporting l2 as missing.
        int expected = 0;
        for (Map.Entry<Integer, TreeMap<Integer, TreeMap<Integer, String>>> language : languages.entrySet()) {
            if (language.getKey() != expected++) throw new BuildError("languages must be numbered 0, 1, 2...: l" + (expected - 1) + "_*.txt missing");
            TreeMap<Integer, TreeMap<Integer, String>> packs = language.getValue();
            // Every language, the first included, is compared against the first language: first
            // the set of packs, then each pack's entry set.
            if (!packs.keySet().equals(first.keySet())) throw new BuildError("l" + language.getKey() + " has packs " + packs.keySet() + ", l" + languages.firstKey() + " has " + first.keySet());
            for (Integer pack : first.keySet()) {
                TreeSet<Integer> mine = new TreeSet<>(packs.get(pack).keySet());
                TreeSet<Integer> theirs = new TreeSet<>(first.get(pack).keySet());
                if (!mine.equals(theirs)) {
                    // Reports the difference in both directions: entries found only in the first
                    // language are missing, and entries found only in this one are extra.
                    TreeSet<Integer> missing = new TreeSet<>(theirs);
                    missing.removeAll(mine);
                    TreeSet<Integer> extra = new TreeSet<>(mine);
                    extra.removeAll(theirs);
                    throw new BuildError("l" + language.getKey() + "_" + pack + ".txt differs from l" + languages.firstKey() + "_" + pack + ".txt: missing entries " + missing + ", extra entries " + extra + " (every language needs every entry)");
                }
            }
            TreeMap<Integer, String> zero = packs.get(0);
            // After the pack-set check, zero can only be null if no language has pack 0. In that
            // case every language fails here.
            for (int entry : new int[] {0, 1, 23}) {
                if (zero == null || zero.get(entry) == null || zero.get(entry).isEmpty()) throw new BuildError("l" + language.getKey() + "_0.txt needs entry " + entry + " (language name 0, code 1, OK label 23)");
            }
        }

        int written = 0;
        for (Map.Entry<Integer, TreeMap<Integer, TreeMap<Integer, String>>> language : languages.entrySet()) {
            for (Map.Entry<Integer, TreeMap<Integer, String>> pack : language.getValue().entrySet()) {
                TreeMap<Integer, byte[]> entries = new TreeMap<>();
                // The count is lastKey + 1, so entries 0, 1 and 23 give 24 entries, 21 of them
                // empty. The entry-set check guarantees every language's copy of a pack has the
                // same count.
                int count = pack.getValue().isEmpty() ? 0 : pack.getValue().lastKey() + 1;
                for (int i = 0; i < count; i++) {
                    String text = pack.getValue().get(i);
                    entries.put(i, utf(text == null ? "" : text));   // unused entries between used ones: ""
                }
                // Output names have no extension, for example l0_0 from l0_0.txt.
                Files.write(output.resolve("l" + language.getKey() + "_" + pack.getKey()), pack(dense(entries)));
                written++;
            }
        }
        return written;
    }

    // ------------------------------------------------------------------ config

    static void writeConfig(Path file, Path target) throws IOException, BuildError {
        // The TreeMap writes records in ascending index order whatever their source order. An
        // empty p.txt gives an empty file, since no header or count precedes the records.
        TreeMap<Integer, String> values = new TreeMap<>();
        for (Line line : readLines(file)) {
            int n = parseInt(line, line.key);
            // Indices 1..25 fit the single byte that writeByte stores for each record.
            if (n < 1 || n > 25) throw line.error("config index must be 1..25");
            // Values go through the same unescape as string entries, so \n stays two characters
            // here as well.
            if (values.put(n, unescape(line)) != null) throw line.error("config " + n + " given twice");
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        for (Map.Entry<Integer, String> value : values.entrySet()) {
            out.writeByte(value.getKey());
            out.writeUTF(value.getValue());
        }
        out.flush();
        Files.write(target, bytes.toByteArray());
    }

    // ------------------------------------------------------------------ binaries

    static final Pattern BINARY_KEY = Pattern.compile("r(\\d+)#([0-9,\\-]+)");

    /**
     * Each line of binary.txt names one pack and one or more entries, and build makes the bytes
     * for each entry. Those maps, plus the r17 pictures collected along the way, are written as
     * r<pack> files. Returns the number of pack files, r17 included.
     */
    static int writeBinaries(Path file, Path output) throws IOException, BuildError {
        TreeMap<Integer, TreeMap<Integer, byte[]>> packs = new TreeMap<>();
        // A single Art instance is shared across all lines, so an identical placeholder picture is
        // stored once in r17, whichever animation asks for it.
        Art art = new Art();
        for (Line line : readLines(file)) {
            Matcher m = BINARY_KEY.matcher(line.key);
            if (!m.matches()) throw line.error("key must look like r8#1 or r9#35-62 or r16#0-7,18");
            int pack = Integer.parseInt(m.group(1));
            // r17 is reserved because the map for it is replaced by the generated pictures after
            // the loop.
            if (pack == ART_PACK) throw line.error("r" + ART_PACK + " is generated (placeholder pictures)");
            // Keeping the pack at or below 0x7FFF keeps pack << 16 positive. For example, r9#35
            // gives 9 × 65536 + 35 = 589859.
            if (pack > 0x7FFF) throw line.error("pack out of range");
            for (int entry : entryList(line, m.group(2))) {
                int id = pack << 16 | entry;
                // The value is built separately for each entry of a range. The entry's own id
                // feeds the default colour choice, so entries in one range can differ in colour.
                byte[] data = build(line, id, art);
                // Catches duplicates across lines as well as within a list, for example r9#1-5 on
                // one line and r9#3 on another, or r9#1,1.
                if (packs.computeIfAbsent(pack, k -> new TreeMap<>()).put(entry, data) != null) throw line.error("r" + pack + "#" + entry + " given twice");
            }
        }
        // Added after all lines are read, so r17 is written even when nothing used it; it is then
        // a pack with zero entries.
        packs.put(ART_PACK, art.entries);
        for (Map.Entry<Integer, TreeMap<Integer, byte[]>> pack : packs.entrySet()) {
            Files.write(output.resolve("r" + pack.getKey()), pack(dense(pack.getValue())));
        }
        return packs.size();
    }

    /**
     * Expands a list such as "0-7,18" to 0 through 7, then 18, in list order. A range whose start
     * is above its end, such as "5-3", is rejected.
     */
    static List<Integer> entryList(Line line, String spec) throws BuildError {
        List<Integer> entries = new ArrayList<>();
        for (String part : spec.split(",")) {
            // Catches "1,,2". String.split drops trailing empty strings, so a trailing comma
            // produces no empty part.
            if (part.isEmpty()) throw line.error("empty entry in list");
            int dash = part.indexOf('-');
            int from = parseInt(line, dash < 0 ? part : part.substring(0, dash));
            int to = dash < 0 ? from : parseInt(line, part.substring(dash + 1));
            if (from > to || to > 0xFFFF) throw line.error("bad entry range " + part);
            for (int e = from; e <= to; e++) entries.add(e);
        }
        return entries;
    }

    /** value = kind followed by arguments. */
    static byte[] build(Line line, int id, Art art) throws IOException, BuildError {
        // readLines already trimmed the value, so words[0] is the kind. An empty value gives kind
        // "" and falls to the default error.
        String[] words = line.value.split("\\s+");
        String kind = words[0];
        switch (kind) {
            case "anim": return animation(line, words, id, art);
            case "png": {
                Options o = new Options(line, words, 1);
                if (o.width <= 0) throw line.error("png needs a size WxH");
                // The fill is the colour of cell 0, and the border defaults to a darker shade of
                // that fill unless border= gives one.
                return Art.png(o.width, o.height, o.color(id, 0), o.border(Art.darker(o.color(id, 0))), o.hasBorder);
            }
            case "midi": {
                if (words.length != 2) throw line.error("midi needs one note number");
                return midi(parseInt(line, words[1]));
            }
            case "trig": {
                if (words.length != 1) throw line.error("trig takes no arguments");
                return trigTables();
            }
            // Takes the raw value after the three-letter kind, so inner spacing is kept. Unlike
            // string packs, no unescape is applied.
            case "utf": return utf(line.value.substring(3).trim());
            default: throw line.error("unknown kind '" + kind + "' (anim, png, midi, trig, utf)");
        }
    }

    // ------------------------------------------------------------------ placeholder animations

    /** Options of an anim/png line: size, origin and key=value settings. */
    static final class Options {
        int width, height;
        int spriteX = Integer.MIN_VALUE, spriteY;   // top-left of the sprite relative to the origin
        int cells = 1, ms = 500;
        boolean loop;
        String grow = "";
        int stepX, stepY;
        List<int[]> items = new ArrayList<>();
        List<Integer> colors = new ArrayList<>();
        Integer borderColor;
        boolean hasBorder = true;
        String origin = "c";

        /**
         * Reads words from index start; 1 skips the kind. The size test comes first, and a bare
         * origin code such as "c" is taken as an origin. A repeated option overrides the earlier
         * one, while item and color accumulate. A key without '=' gets value "", which fails in
         * parseInt.
         */
        Options(Line line, String[] words, int start) throws BuildError {
            for (int i = start; i < words.length; i++) {
                String w = words[i];
                int eq = w.indexOf('=');
                String key = eq < 0 ? w : w.substring(0, eq);
                String value = eq < 0 ? "" : w.substring(eq + 1);
                if (w.matches("\\d+x\\d+")) {
                    width = parseInt(line, w.substring(0, w.indexOf('x')));
                    height = parseInt(line, w.substring(w.indexOf('x') + 1));
                } else if (w.startsWith("@")) {
                    int[] xy = ints(line, w.substring(1), 2);
                    spriteX = xy[0];
                    spriteY = xy[1];
                } else if (w.matches("c|tl|tc|tr|cl|cr|bl|bc|br")) {
                    origin = w;
                } else if (key.equals("cells")) {
                    cells = parseInt(line, value);
                    // The range is 1..255 because the cell count is written as one byte.
                    if (cells < 1 || cells > 255) throw line.error("cells must be 1..255");
                } else if (key.equals("ms")) {
                    ms = parseInt(line, value);
                    // The range 1..65535 is the largest a duration can hold in the u16 form.
                    if (ms < 1 || ms > 65535) throw line.error("ms must be 1..65535 (finite)");
                } else if (w.equals("loop")) {
                    loop = true;
                } else if (key.equals("grow")) {
                    if (!value.equals("x") && !value.equals("y")) throw line.error("grow=x or grow=y");
                    grow = value;
                } else if (key.equals("step")) {
                    int[] xy = ints(line, value, 2);
                    stepX = xy[0];
                    stepY = xy[1];
                } else if (key.equals("item")) {
                    items.add(ints(line, value, 4));
                } else if (key.equals("color")) {
                    // For example, color=ff0000,00ff00 gives cells alternate colours, since
                    // color() cycles the list by cell index.
                    for (String c : value.split(",")) colors.add(hex(line, c));
                } else if (key.equals("border")) {
                    if (value.equals("none")) hasBorder = false;
                    else borderColor = hex(line, value);
                } else {
                    throw line.error("unknown option '" + w + "'");
                }
            }
            // The item count is stored as one byte per cell.
            if (items.size() > 255) throw line.error("too many items");
        }

        /** Sprite top-left of cell 0 relative to the origin. */
        void place() {
            // Origin codes: the first letter is vertical (t, c, b) and the second horizontal (l,
            // c, r); "c" centres both. Example for 20x10: "br" gives (-20, -10) and "c" gives
            // (-10, -5).
            if (spriteX != Integer.MIN_VALUE) return;
            char v = origin.length() == 1 ? 'c' : origin.charAt(0);
            char h = origin.length() == 1 ? 'c' : origin.charAt(1);
            spriteX = h == 'l' ? 0 : h == 'r' ? -width : -(width / 2);
            spriteY = v == 't' ? 0 : v == 'b' ? -height : -(height / 2);
        }

        int color(int id, int cell) {
            if (!colors.isEmpty()) return colors.get(cell % colors.size());
            // Multiplication wraps, and >>> 16 keeps the upper 16 bits as a non-negative number.
            // The palette index therefore depends only on id, and the same entry gets the same
            // colour in every build.
            int base = Art.PALETTE[Math.floorMod(id * 0x9E3779B1 >>> 16, Art.PALETTE.length)];
            // Cells are alternated only when they would otherwise be identical rectangles, so the
            // cells remain visibly distinct; odd cells are lightened.
            boolean alternate = cells > 1 && grow.isEmpty() && stepX == 0 && stepY == 0;
            return alternate && (cell & 1) == 1 ? Art.lighter(base) : base;
        }

        int border(int fallback) { return borderColor != null ? borderColor : fallback; }

        static int[] ints(Line line, String s, int n) throws BuildError {
            String[] parts = s.split(",");
            // Requires exactly n parts, for example item=1,2,3,4 for x, y, w, h.
            if (parts.length != n) throw line.error("expected " + n + " comma-separated numbers: " + s);
            int[] r = new int[n];
            for (int i = 0; i < n; i++) r[i] = parseInt(line, parts[i]);
            return r;
        }

        static int hex(Line line, String s) throws BuildError {
            // Exactly six hex digits, with no '#' and no alpha; the result is 0xRRGGBB.
            if (!s.matches("[0-9a-fA-F]{6}")) throw line.error("colour must be RRGGBB: " + s);
            return Integer.parseInt(s, 16);
        }
    }

    /**
     * One placeholder animation: N cells, each one bitmap sprite (type 1) pointing at a plain PNG in r17,
     * the same items in every cell, finite durations. Compact (s8/u8) coordinates when everything fits,
     * otherwise the wide s16 form; u8 durations when all fit, otherwise u16.
     */
    static byte[] animation(Line line, String[] words, int id, Art art) throws IOException, BuildError {
        Options o = new Options(line, words, 1);
        if (o.width <= 0 || o.height <= 0) throw line.error("anim needs a size WxH");
        o.place();
        int n = o.cells;
        int[][] rect = new int[n][];   // x, y, w, h per cell
        int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE;
        for (int k = 0; k < n; k++) {
            int w = o.width, h = o.height;
            // Each cell starts at the placed sprite position and moves by step once per cell
            // index.
            int x = o.spriteX + k * o.stepX, y = o.spriteY + k * o.stepY;
            // Width grows linearly with a minimum of 1. Width 20 over 3 cells gives 6, 13 and 20.
            if (o.grow.equals("x")) w = Math.max(1, o.width * (k + 1) / n);
            if (o.grow.equals("y")) {
                h = Math.max(1, o.height * (k + 1) / n);
                // Height 10 over 3 cells gives 3, 6 and 10, shifted down by 7, 4 and 0. The bottom
                // edge therefore stays at spriteY + 10 in every cell.
                y += o.height - h;   // fills from the bottom
            }
            rect[k] = new int[] {x, y, w, h};
            minX = Math.min(minX, x);
            minY = Math.min(minY, y);
            maxX = Math.max(maxX, x + w);
            maxY = Math.max(maxY, y + h);
        }
        // The bounds are the union of all cell rectangles, and the offset is minus their top-left
        // corner. One centred 20x10 cell gives the rectangle (-10, -5, 20, 10), an offset of (10,
        // 5) and bounds of 20x10.
        int offsetX = -minX, offsetY = -minY, boundsW = maxX - minX, boundsH = maxY - minY;

        List<Integer> coords = new ArrayList<>(List.of(offsetX, offsetY));
        List<Integer> sizes = new ArrayList<>(List.of(boundsW, boundsH));
        for (int[] r : rect) {
            coords.add(r[0]); coords.add(r[1]);
            sizes.add(r[2]); sizes.add(r[3]);
        }
        for (int[] item : o.items) {
            coords.add(item[0]); coords.add(item[1]);
            sizes.add(item[2]); sizes.add(item[3]);
        }
        // The ranges are checked before choosing a form, and items count too, because the whole
        // record uses one width.
        for (int s : sizes) if (s < 0 || s > 32767) throw line.error("size out of range: " + s);
        for (int c : coords) if (c < -32768 || c > 32767) throw line.error("coordinate out of range: " + c);
        // The compact form is used only when every coordinate fits s8 and every size fits u8.
        boolean compact = coords.stream().allMatch(c -> c >= -128 && c <= 127) && sizes.stream().allMatch(s -> s <= 255);
        boolean compactDurations = o.ms <= 255;

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Bit 0 marks wide coordinates and bit 1 marks u16 durations. For example, ms=1000 with
        // small coordinates gives 2.
        out.writeByte((compact ? 0 : 1) | (compactDurations ? 0 : 2));
        out.writeByte(n);
        out.writeByte(o.loop ? 1 : 0);
        out.writeByte(0);                      // relative timing
        coord(out, compact, offsetX);
        coord(out, compact, offsetY);
        size(out, compact, boundsW);
        size(out, compact, boundsH);
        out.writeByte(0);                      // unused
        for (int k = 0; k < n; k++) out.writeByte(0xFF);   // every cell has its own record
        for (int k = 0; k < n; k++) {
            // Every cell gets the same duration.
            if (compactDurations) out.writeByte(o.ms);
            else out.writeShort(o.ms);
        }
        out.writeByte(0);                      // no frame rect / tracks: frame = bounds
        for (int k = 0; k < n; k++) {
            int color = o.color(id, k);
            // Each cell's size and colour select a picture, so growing cells each need their own
            // picture.
            int picture = art.picture(rect[k][2], rect[k][3], color, o.border(Art.darker(color)), o.hasBorder);
            out.writeByte(1);                  // one sprite
            out.writeByte(1);                  // type 1: bitmap
            coord(out, compact, rect[k][0]);
            coord(out, compact, rect[k][1]);
            out.writeInt(picture);
            out.writeByte(0);                  // no flip
            out.writeByte(o.items.size());
            for (int[] item : o.items) {
                coord(out, compact, item[0]);
                coord(out, compact, item[1]);
                size(out, compact, item[2]);
                size(out, compact, item[3]);
            }
            size(out, compact, rect[k][2]);    // cell extent
            size(out, compact, rect[k][3]);
        }
        out.flush();
        return bytes.toByteArray();
    }

    /**
     * writeByte keeps the low 8 bits, so -10 is stored as 0xF6. The range checks above ensure the
     * value fits the chosen form.
     */
    static void coord(DataOutputStream out, boolean compact, int v) throws IOException {
        if (compact) out.writeByte(v);
        else out.writeShort(v);
    }

    static void size(DataOutputStream out, boolean compact, int v) throws IOException {
        if (compact) out.writeByte(v);
        else out.writeShort(v);
    }

    /** The generated PNGs of pack r17, one per distinct size and colours. */
    static final class Art {
        /** Light placeholder colours. */
        static final int[] PALETTE = {0xF4D9A6, 0xB9E3C6, 0xB8D4F0, 0xF2C1C9, 0xD9C9EE, 0xF1EDA8, 0xC3E8E8, 0xE8CDB5};

        /**
         * Keys stay contiguous from 0 because each new key is the current size.
         */
        final TreeMap<Integer, byte[]> entries = new TreeMap<>();
        final Map<String, Integer> known = new HashMap<>();

        int picture(int w, int h, int color, int border, boolean hasBorder) throws IOException {
            // The border takes part in the key only when it is drawn, so borderless pictures of
            // the same size and fill share one entry.
            String key = w + "x" + h + ":" + color + ":" + (hasBorder ? border : -1);
            Integer entry = known.get(key);
            if (entry == null) {
                entry = entries.size();
                if (entry > 0xFFFF) throw new IOException("too many placeholder pictures");
                entries.put(entry, png(w, h, color, border, hasBorder));
                known.put(key, entry);
            }
            // The entry becomes a full resource id, 17 × 65536 + entry.
            return ART_PACK << 16 | entry;
        }

        /** A plain opaque rectangle, with a 1 px border when asked. */
        static byte[] png(int w, int h, int color, int border, boolean hasBorder) throws IOException {
            // TYPE_INT_RGB is opaque, so only the 24-bit colour matters.
            BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    // A 1-pixel edge; a picture 1 or 2 pixels wide or tall is all border.
                    boolean edge = x == 0 || y == 0 || x == w - 1 || y == h - 1;
                    image.setRGB(x, y, hasBorder && edge ? border : color);
                }
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // ImageIO.write returns false when no PNG writer is installed.
            if (!ImageIO.write(image, "png", bytes)) throw new IOException("no PNG writer");
            return bytes.toByteArray();
        }

        /**
         * Each channel drops to 60% with truncation. 0xF4D9A6 gives 146, 130, 99, which is
         * 0x928263.
         */
        static int darker(int rgb) { return scale(rgb, 60); }

        static int lighter(int rgb) {
            int r = rgb >> 16 & 255, g = rgb >> 8 & 255, b = rgb & 255;
            // Each channel moves halfway to 255, rounding down. 0xF4D9A6 gives 0xF9ECD2.
            return (r + (255 - r) / 2) << 16 | (g + (255 - g) / 2) << 8 | (b + (255 - b) / 2);
        }

        static int scale(int rgb, int percent) {
            int r = (rgb >> 16 & 255) * percent / 100, g = (rgb >> 8 & 255) * percent / 100, b = (rgb & 255) * percent / 100;
            return r << 16 | g << 8 | b;
        }
    }

    // ------------------------------------------------------------------ music and data

    /** A small valid standard MIDI file (format 0, one track): one quarter note, then end of track. */
    static byte[] midi(int note) throws IOException {
        if (note < 0 || note > 127) throw new IOException("MIDI note must be 0..127");
        // Each event starts with its delta time. 0x60 is 96 ticks, one quarter note at the
        // division written below.
        byte[] track = {
            0x00, (byte) 0x90, (byte) note, 0x60,          // note on, channel 0
            0x60, (byte) 0x80, (byte) note, 0x40,          // 96 ticks later: note off
            0x00, (byte) 0xFF, 0x2F, 0x00                  // end of track
        };
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeBytes("MThd");
        out.writeInt(6);
        out.writeShort(0);      // format 0
        out.writeShort(1);      // one track
        out.writeShort(96);     // ticks per quarter note
        out.writeBytes("MTrk");
        // The track is 12 bytes, so the file totals 14 + 8 + 12 = 34 bytes.
        out.writeInt(track.length);
        out.write(track);
        out.flush();
        return bytes.toByteArray();
    }

    /**
     * r4#2, loaded by LevelScene.initLevel into ShortTables (layout in ShortTables.java): three blocks of
     * 64 big-endian shorts, 256 angle units per turn, values x1024:
     * sin(i), cos(i), tan(i) clamped to 32767, for i = 0..63.
     */
    static byte[] trigTables() throws IOException {
        // 3 tables × 64 shorts × 2 bytes = 384.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream(384);
        DataOutputStream out = new DataOutputStream(bytes);
        for (int table = 0; table < 3; table++) {
            for (int i = 0; i < 64; i++) {
                // Indices 0..63 cover 0 up to just under a quarter turn. At i = 32 (45°), sin and
                // cos are 724 and tan is 1024; at i = 0, cos is 1024.
                double a = i * 2 * Math.PI / 256;
                double v = table == 0 ? Math.sin(a) : table == 1 ? Math.cos(a) : Math.tan(a);
                // Only tan at i = 63, about 88.6°, exceeds the range: about 41,700 is clamped to
                // 32767. At i = 62 the value is still about 20,800.
                out.writeShort((int) Math.min(32767, Math.round(1024 * v)));
            }
        }
        out.flush();
        return bytes.toByteArray();
    }
}
