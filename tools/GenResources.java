/*
 * Builds binary resources from readable tables: strings into l, a palette into p, placeholder
 * images into g0..g12, game data into b1 and an index into i. The short table st and the int table
 * it are shared. texts, frames and b1 fill parts of them with offsets and slot numbers, and i
 * writes both after its own header, key, menu and action entries, so i must run last. Any failed
 * check stops the run with an IllegalStateException naming the broken rule.
 */
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.*;

/**
 * Builds the game's resource files from the readable sources in res/ (args: source dir, output
 * dir): i, l, p, g0..g12 and b1. The layouts are those of /work/shared/data-spec.md.
 */
public class GenResources {
    /**
     * FRAMES is the number of frame ids mapped to image slots in st[57..502], SLOTS bounds the
     * total slot count and TEXTS is the fixed number of strings written to l.
     */
    static final int FRAMES = 446, SLOTS = 352, TEXTS = 170;
    static File src, out;

    public static void main(String[] args) throws Exception {
        src = new File(args[0]);
        out = new File(args[1]);
        out.mkdirs();
        // These sizes fix the length of i: 9 header bytes plus 630 shorts (1260 bytes) plus 113
        // ints (452 bytes) give the 1721 bytes that i() checks.
        short[] st = new short[630];
        int[] it = new int[113];
        texts(st, it);
        frames(st);
        b1(it);
        i(st, it);
    }

    /** Lines of res/name without comments ("#" to the end of the line) and blank lines. */
    static List<String[]> table(String name) throws IOException {
        List<String[]> rows = new ArrayList<>();
        for (String line : Files.readAllLines(new File(src, name).toPath(), StandardCharsets.UTF_8)) {
            int c = line.indexOf('#');
            if (c >= 0) line = line.substring(0, c);
            // Each kept line becomes whitespace-separated tokens; callers treat the first token as
            // the row's name or first value.
            if (!line.isBlank()) rows.add(line.trim().split("\\s+"));
        }
        return rows;
    }

    /** Numbers of a row from index from; "n*v" stands for n copies of v. */
    static List<Integer> nums(String[] row, int from) {
        List<Integer> v = new ArrayList<>();
        for (int k = from; k < row.length; k++) {
            String[] p = row[k].split("\\*");
            int n = p.length == 2 ? Integer.parseInt(p[0]) : 1;
            // Integer.decode also accepts hex, so "3*0x10" adds 16 three times; a token without
            // "*" counts once.
            for (int j = 0; j < n; j++) v.add(Integer.decode(p[p.length - 1]));
        }
        return v;
    }

    static void check(boolean ok, String what) {
        if (!ok) throw new IllegalStateException(what);
    }

    static void write(String name, ByteArrayOutputStream b) throws IOException {
        Files.write(new File(out, name).toPath(), b.toByteArray());
    }

    // ---- l: 170 writeUTF strings; intTable[0..8] = byte offset of each text group's first text
    static void texts(short[] st, int[] it) throws IOException {
        String[] t = new String[TEXTS];
        Arrays.fill(t, "");
        for (String line : Files.readAllLines(new File(src, "texts.txt").toPath(), StandardCharsets.UTF_8)) {
            if (line.isBlank() || line.startsWith("#")) continue;
            String[] p = line.split(" ", 2);
            // Each line is an index and its text; a literal backslash-n becomes a newline, and
            // indices never listed stay empty.
            t[Integer.parseInt(p[0])] = p.length > 1 ? p[1].replace("\\n", "\n") : "";
        }
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        int[] at = new int[TEXTS + 1];
        for (int k = 0; k < TEXTS; k++) {
            // at[k] is the byte offset of string k. writeUTF stores a two-byte length first, so an
            // empty string still takes 2 bytes, and at[TEXTS] is the end of the file.
            at[k] = d.size();
            d.writeUTF(t[k]);
        }
        at[TEXTS] = d.size();
        write("l", b);
        for (String[] row : table("i.txt")) {
            if (!row[0].equals("textgroups")) continue;
            List<Integer> g = nums(row, 1);
            // The ten group starts go to st[33..42], and only the last may equal TEXTS, as an end
            // marker. it[0..8] get the byte offsets of the first nine groups: a group starting at
            // string 3 after three empty strings lands at byte 6.
            check(g.size() == 10, "textgroups needs 10 values");
            for (int k = 0; k < 10; k++) {
                st[33 + k] = (short) (int) g.get(k);
                check(g.get(k) >= 0 && g.get(k) <= TEXTS && (k == 9 || g.get(k) < TEXTS), "text group start");
            }
            for (int k = 0; k < 9; k++) it[k] = at[g.get(k)];
        }
    }

    // ---- p and g0..g12: palette and placeholder frames; shortTable[43..56] groups, [57..502] frames
    static void frames(short[] st) throws IOException {
        List<String[]> rows = table("frames.txt");
        ByteArrayOutputStream pal = new ByteArrayOutputStream();
        int colours = 0;
        ByteArrayOutputStream[] g = new ByteArrayOutputStream[13];
        for (int k = 0; k < 13; k++) g[k] = new ByteArrayOutputStream();
        int[] slotOf = new int[FRAMES];
        Arrays.fill(slotOf, -1);
        int group = 0, slot = 0, def = -1; // group 0 starts at slot 0
        for (String[] r : rows) {
            if (r[0].equals("palette")) {
                // colours also counts the "palette" token, so it is one more than the number of
                // listed colours; entry 0 is never written, and border and fill must stay below
                // colours.
                colours = r.length;
                DataOutputStream d = new DataOutputStream(pal);
                d.writeByte(1);
                d.writeByte(colours); // entries 1..colours-1 follow
                for (int k = 1; k < r.length; k++) {
                    int c = Integer.parseInt(r[k], 16);
                    // Converts 24-bit RGB to 16-bit 5-6-5: 0xFF8000 gives red 31, green 32 and
                    // blue 0, stored as 0xFC00.
                    d.writeShort((c >> 19 & 31) << 11 | (c >> 10 & 63) << 5 | (c >> 3 & 31));
                }
                continue;
            }
            if (r[0].equals("group")) {
                // A group line sets the start slot of every group after the current one up to n to
                // the current slot. Group 0 keeps st[43] = 0, and a group number may repeat but
                // never go backwards.
                int n = Integer.parseInt(r[1]);
                check(n >= group && n < 13, "groups must come in order");
                while (group < n) st[43 + ++group] = (short) slot;
                continue;
            }
            String[] wh = r[1].split("x");
            int w = Integer.parseInt(wh[0]), h = Integer.parseInt(wh[1]);
            int border = Integer.parseInt(r[3]), fill = Integer.parseInt(r[4]);
            // The optional sixth token loses its first character; each remaining digit is written
            // as a variant byte and takes one more slot after the frame's own.
            String var = r.length > 5 ? r[5].substring(1) : "0";
            check(border < colours && fill < colours, "colour outside the palette");
            // Bounds the frame by its larger side m and the palette size: a 100x100 frame with 5
            // colours gives 101*100 + 15 + 17 = 10132, which fits under 10332.
            check(w > 0 && h > 0 && (Math.max(w, h) + 1) * Math.max(w, h) + 3 * colours + 17 <= 10332, "frame size");
            // Each record holds width and height as shorts, a palette byte, w*h pixel indices,
            // then the variant count and digits, appended to the current group's file.
            DataOutputStream d = new DataOutputStream(g[group]);
            d.writeShort(w);
            d.writeShort(h);
            d.writeByte(0); // palette 0
            d.write(pixels(w, h, r[2], border, fill));
            d.writeByte(var.length());
            for (char c : var.toCharArray()) d.writeByte(c - '0');
            // A "*" id list marks this slot as the default; otherwise single ids and a-b ranges
            // map here, each id at most once.
            if (r[0].equals("*")) def = slot;
            else for (String part : r[0].split(",")) {
                String[] ab = part.split("-");
                for (int id = Integer.parseInt(ab[0]); id <= Integer.parseInt(ab[ab.length - 1]); id++) {
                    check(slotOf[id] < 0, "frame listed twice: " + id);
                    slotOf[id] = slot;
                }
            }
            slot += 1 + var.length();
        }
        while (group < 13) st[43 + ++group] = (short) slot;
        check(slot < SLOTS && def >= 0, "too many image slots, or no default frame");
        for (int id = 0; id < FRAMES; id++) st[57 + id] = (short) (slotOf[id] < 0 ? def : slotOf[id]);
        write("p", pal);
        for (int k = 0; k < 13; k++) write("g" + k, g[k]);
    }

    /** Pixel indices of a placeholder: sides "tlbr"+width in the border colour, "o" oval, ">" arrow. */
    static byte[] pixels(int w, int h, String shape, int border, int fill) {
        byte[] p = new byte[w * h];
        // t is the border width, taken from a trailing digit or else 1: "tb2" paints two rows at
        // the top and two at the bottom.
        int t = Character.isDigit(shape.charAt(shape.length() - 1)) ? shape.charAt(shape.length() - 1) - '0' : 1;
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++) {
                int c = fill;
                if (shape.equals("o")) {
                    // dx and dy place the pixel centre in -1..1 on each axis. Outside the ellipse
                    // (e > 1) the index is 0, and the outer band 0.5 < e <= 1 takes the border
                    // colour when border is not 0.
                    double dx = (2 * x + 1 - w) / (double) w, dy = (2 * y + 1 - h) / (double) h, e = dx * dx + dy * dy;
                    c = e > 1 ? 0 : e > 0.5 && border > 0 ? border : fill;
                } else if (shape.equals(">")) {
                    // A pixel is painted when its row's distance from the middle fits within
                    // (w-x)*h/w, so the shape narrows to the right: in a 4x4 frame, column 0
                    // paints all rows and column 3 only rows 1 and 2.
                    c = Math.abs(2 * y + 1 - h) <= (w - x) * h / w ? border : 0;
                } else if (shape.indexOf('t') >= 0 && y < t || shape.indexOf('b') >= 0 && y >= h - t
                        || shape.indexOf('l') >= 0 && x < t || shape.indexOf('r') >= 0 && x >= w - t) {
                    c = border;
                }
                p[y * w + x] = (byte) c;
            }
        return p;
    }

    // ---- b1: fixed blocks, then level records and the tables of intTable records 0..6
    static void b1(int[] it) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        Map<String, List<Integer>> t = new HashMap<>();
        List<List<Integer>> poses = new ArrayList<>();
        String last = null;
        // A row starting with a letter names a table; following rows without a name extend it, and
        // each "pose" row starts a separate pose.
        for (String[] r : table("b1.txt")) {
            if (Character.isLetter(r[0].charAt(0))) {
                last = r[0];
                if (last.equals("pose")) poses.add(nums(r, 1));
                else t.put(last, nums(r, 1));
            } else t.get(last).addAll(nums(r, 0));
        }
        List<Integer> up = t.get("upgrades");
        check(up.size() == 102, "upgrades: 34 rows of 3");
        for (int v : up) d.writeShort(v);
        for (int v : t.get("menudata")) d.writeByte(v);
        for (int v : t.get("layout")) d.writeInt(v);
        // 102 upgrade shorts end at byte 204, the menudata bytes at 209 and the layout ints at
        // 253.
        check(d.size() == 253, "upgrades, menudata (5) and layout (11) end at 253");
        List<String[]> levels = table("levels.txt");
        check(levels.size() == 25, "25 levels");
        for (String[] l : levels) { // @253 targets: medal sprite, then save mask at 335; both
            d.writeShort(Integer.parseInt(l[3])); // the expert goal, as setPhase(2) sets bit l
            d.writeShort(Integer.parseInt(l[3])); // of 335 when the expert goal is reached
        }
        // Panel and button values are stored times 4. The 25 levels of two shorts end at 353, so
        // 36 panel ints reach 497 and 16 button ints reach 561.
        for (int v : t.get("panel")) d.writeInt(v * 4);
        for (int v : t.get("button")) d.writeInt(v * 4);
        check(d.size() == 561, "panel (36) and button (16) end at 561");
        List<Integer> o = new ArrayList<>(t.get("outline"));
        for (List<Integer> pose : poses) {
            o.add(pose.size() / 5);
            // Each pose adds its count of five-value entries, then the entries themselves with
            // their second and third values times 4.
            for (int k = 0; k < pose.size(); k++) o.add(k % 5 == 1 || k % 5 == 2 ? pose.get(k) * 4 : pose.get(k));
        }
        // The first four outline values must account for every pose, the last two of them counting
        // twice; the table is padded with zeros to 164 ints, ending at 561 + 656 = 1217.
        check(poses.size() == o.get(0) + o.get(1) + 2 * o.get(2) + 2 * o.get(3) && o.size() <= 164, "outline table");
        for (int k = 0; k < 164; k++) d.writeInt(k < o.size() ? o.get(k) : 0);
        check(d.size() == 1217, "outline table ends at 1217");
        // Day d becomes record 6+d, so days 1..25 fill records 7..31.
        for (int l = 0; l < 25; l++) record(it, 7 + l, d, level(levels.get(l), l + 1));
        List<Integer> ct = t.get("custtypes");
        // Customer types are prefixed with their row count and a row width of 9.
        List<Integer> stats = new ArrayList<>(List.of(ct.size() / 9, 9));
        stats.addAll(ct);
        record(it, 0, d, stats);
        List<Integer> anim = new ArrayList<>(); // "custanim rows values..." = the row repeated
        List<Integer> a = t.get("custanim");
        // The first custanim value is a repeat count: "custanim 3 1 2" gives 1 2 1 2 1 2.
        for (int k = 0; k < a.get(0); k++) anim.addAll(a.subList(1, a.size()));
        record(it, 1, d, anim);
        record(it, 2, d, t.get("prices"));
        for (int r = 3; r < 7; r++) record(it, r, d, List.of()); // no known reader
        write("b1", b);
    }

    static void record(int[] it, int r, DataOutputStream d, List<Integer> ints) throws IOException {
        // Record r takes it[17+3r..19+3r]: a 1, its byte offset in b1 (0 when empty) and its
        // length in bytes; record 31 reaches it[112], the last int of the table.
        it[17 + 3 * r] = 1;
        it[18 + 3 * r] = ints.isEmpty() ? 0 : d.size();
        it[19 + 3 * r] = 4 * ints.size();
        for (int v : ints) d.writeInt(v);
    }

    /** Level record: option mask, seconds, goal<<16|expert, count, then type, 0, second, orders. */
    static List<Integer> level(String[] l, int day) {
        check(Integer.parseInt(l[0]) == day, "levels out of order at " + day);
        int secs = Integer.parseInt(l[1]), goal = Integer.parseInt(l[2]), expert = Integer.parseInt(l[3]);
        check(goal > 0 && goal <= expert && expert < 32768, "goals of day " + day);
        int mask = 0;
        for (int k = 0; k < 3; k++) {
            String s = l[4 + k];
            check(s.equals("-") || s.length() == 4, "4 options each, day " + day);
            // Each option digit 1..4 sets a bit above base 0, 8 or 14 for the three strings:
            // "1234" in the first string gives mask 15.
            if (!s.equals("-")) for (char c : s.toCharArray()) mask |= 1 << (new int[] {0, 8, 14}[k] + c - '1');
        }
        // For goal 100 and expert 150 the packed word is 100 << 16 | 150 = 6553750; the count is
        // the number of customer tokens after the seven fixed fields.
        List<Integer> v = new ArrayList<>(List.of(mask, secs, goal << 16 | expert, l.length - 7));
        for (int k = 7; k < l.length; k++) {
            // A customer token such as a@b:c,d splits into type, arrival second and two more
            // values, and the arrival must come before closing.
            String[] c = l[k].split("[@:,]");
            check(Integer.parseInt(c[1]) < secs, "customer after closing, day " + day);
            v.addAll(List.of(Integer.parseInt(c[0]), 0, Integer.parseInt(c[1]), Integer.parseInt(c[2]), Integer.parseInt(c[3])));
        }
        return v;
    }

    // ---- i: header, shortTable, intTable
    static void i(short[] st, int[] it) throws IOException {
        byte[] header = new byte[9];
        int keys = 0, pool = 0;
        for (String[] r : table("i.txt")) {
            List<Integer> v = nums(r, 1);
            switch (r[0]) {
                case "header":
                    for (int k = 0; k < 9; k++) header[k] = (byte) (int) v.get(k);
                    break;
                case "keys":
                    for (int k : v) {
                        check(k > 0, "key entries must be > 0");
                        // Keys fill st[0..32] in order, and exactly 33 are required.
                        st[keys++] = (short) k;
                    }
                    break;
                case "menu": // id type title then the rest as is
                    // A menu line stores its pool start at st[543+id] and appends its remaining
                    // values to the pool at st[503..542].
                    st[543 + v.get(0)] = (short) pool;
                    for (int k = 1; k < v.size(); k++) st[503 + pool++] = (short) (int) v.get(k);
                    break;
                case "action":
                    // Each action id owns four shorts starting at st[550+4*id].
                    for (int k = 1; k < 5; k++) st[550 + 4 * v.get(0) + k - 1] = (short) (int) v.get(k);
                    break;
            }
        }
        check(keys == 33 && pool <= 40, "33 key entries and at most 40 menu shorts");
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        d.write(header);
        // DataOutputStream writes big-endian: the header, then all 630 shorts, then all 113 ints.
        for (short s : st) d.writeShort(s);
        for (int v : it) d.writeInt(v);
        check(d.size() == 1721, "i is 1721 bytes");
        write("i", b);
    }
}
