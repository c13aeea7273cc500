import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import javax.imageio.ImageIO;

/**
 * Writes the asset packs under src/main/assets from the readable inputs in tools/assets:
 * strings.txt (pack "text"), forms.txt (packs "form" and "menu"), sprites.txt (pack "sprite" and
 * the variant packs "sprite" + bank), tables.txt (pack "table"), maps.txt (pack "map"),
 * scripts.txt (pack "script").
 * Run from the repository root: java tools/MakeAssets.java
 *
 * Pack (GLLib.loadResource): u16 block count, u16 segment count (1), u16 first block (0), then
 * block count + 1 int offsets from the file start; each non-empty block is a flag byte 0 (stored,
 * not LZMA) and its bytes. All little-endian.
 */
public class MakeAssets {
    static final Path IN = Path.of("tools/assets"), OUT = Path.of("src/main/assets");

    public static void main(String[] args) throws IOException {
        System.setProperty("java.awt.headless", "true");
        Files.createDirectories(OUT);
        writePack("text", List.of(strings(lines("strings.txt"))));
        for (Map.Entry<String, TreeMap<Integer, byte[]>> e : forms(lines("forms.txt")).entrySet()) {
            writePack(e.getKey(), blocks(e.getValue()));
        }
        for (Map.Entry<String, TreeMap<Integer, byte[]>> e : sprites(lines("sprites.txt")).entrySet()) {
            writePack(e.getKey(), blocks(e.getValue()));
        }
        writePack("table", blocks(tables(lines("tables.txt"))));
        writePack("map", blocks(maps(lines("maps.txt"))));
        writePack("script", blocks(scripts(lines("scripts.txt"))));
    }

    static List<String> lines(String name) throws IOException {
        return Files.readAllLines(IN.resolve(name), StandardCharsets.UTF_8);
    }

    /** The blocks 0..max of a sparse map; missing ones are empty. */
    static List<byte[]> blocks(TreeMap<Integer, byte[]> m) {
        List<byte[]> list = new ArrayList<>();
        for (int i = 0; m.size() > 0 && i <= m.lastKey(); i++) list.add(m.getOrDefault(i, new byte[0]));
        return list;
    }

    static void writePack(String name, List<byte[]> blocks) throws IOException {
        Out o = new Out();
        int n = blocks.size();
        o.u16(n).u16(1).u16(0);
        int offset = 6 + 4 * (n + 1);
        for (byte[] b : blocks) {
            o.i32(offset);
            offset += b.length > 0 ? b.length + 1 : 0;
        }
        o.i32(offset);
        for (byte[] b : blocks) {
            if (b.length > 0) o.u8(0).bytes(b);
        }
        Files.write(OUT.resolve(name), o.toByteArray());
        System.out.println(name + ": " + n + " blocks, " + offset + " bytes");
    }

    /** String table (GLLib.loadStrings): int count, count end offsets, UTF-8 bytes; ids are indexes. */
    static byte[] strings(List<String> lines) {
        TreeMap<Integer, String> texts = new TreeMap<>();
        for (String line : lines) {
            if (line.isBlank() || line.startsWith("#")) continue;
            int tab = line.indexOf('\t');
            texts.put(Integer.parseInt(line.substring(0, tab).trim()), line.substring(tab + 1).replace("\\n", "\n"));
        }
        int count = texts.lastKey() + 1;
        Out o = new Out();
        Out data = new Out();
        o.i32(count);
        for (int i = 0; i < count; i++) {
            if (texts.containsKey(i)) data.bytes(texts.get(i).getBytes(StandardCharsets.UTF_8));
            o.i32(data.size());
        }
        return o.bytes(data.toByteArray()).toByteArray();
    }

    /**
     * Form data (CForm.readWidgets): per widget record u8 N, then N little-endian shorts. A line
     * "form i" or "menu i" starts block i of that pack; each other line is one record of ints, and
     * "#" starts a comment.
     */
    static Map<String, TreeMap<Integer, byte[]>> forms(List<String> lines) {
        Map<String, TreeMap<Integer, Out>> sections = new LinkedHashMap<>();
        Out o = null;
        for (String line : lines) {
            String[] t = strip(line);
            if (t.length == 0) continue;
            if (t[0].equals("form") || t[0].equals("menu")) {
                sections.computeIfAbsent(t[0], k -> new TreeMap<>()).put(num(t[1]), o = new Out());
                continue;
            }
            o.u8(t.length);
            for (String v : t) o.u16(num(v));
        }
        Map<String, TreeMap<Integer, byte[]>> packs = new LinkedHashMap<>();
        sections.forEach((name, m) -> {
            TreeMap<Integer, byte[]> b = new TreeMap<>();
            m.forEach((i, out) -> b.put(i, out.toByteArray()));
            packs.put(name, b);
        });
        return packs;
    }

    /** The words of a line without its comment; a "keys" line has no comment, "#" is a label there. */
    static String[] strip(String line) {
        int c = line.trim().startsWith("keys ") ? -1 : line.indexOf('#');
        String s = (c >= 0 ? line.substring(0, c) : line).trim();
        return s.isEmpty() ? new String[0] : s.split("\\s+");
    }

    // ------------------------------------------------------------------ sprites

    /** One module: kind 'R' filled rectangle, 'S' size only, 'T' filled triangle, 'I' image. */
    static class Module {
        char kind;
        int w, h, color, x1, y1, x2, y2, sx, sy;
        BufferedImage image;
    }

    static class Sprite {
        TreeMap<Integer, Module> modules = new TreeMap<>();
        TreeMap<Integer, List<int[]>> frames = new TreeMap<>();   // module, x, y
        TreeMap<Integer, List<int[]>> segments = new TreeMap<>(); // x, y, w, h
        TreeMap<Integer, int[]> anims = new TreeMap<>();          // frames
        Map<String, Integer> keyModules = new LinkedHashMap<>();
        int[] keyColors = {0xFF000000, 0xFFFFFFFF, 0xFF000000, 0xFFFFFFFF};
    }

    /**
     * sprites.txt, one command a line ("#" starts a comment):
     * sprite b: the following lines describe sprite bank b (block b of pack "sprite");
     * sprite b v: variant v of bank b (block v of pack "sprite" + b);
     * rect m w h argb: module m, a filled w x h rectangle; size m w h: module m, a size only;
     * tri m argb x1 y1 x2 y2: module m, a filled triangle with a corner at the tile's position;
     * frame f m[@x,y] ...: frame f, modules placed at x,y (0,0 when left out);
     * seg f x y w h: a segment box of frame f; anim a f ...: animation a, one tick per frame;
     * keycolors bg fg specialBg specialFg: the colours of the keys that follow;
     * keys f x y w h step label ...: a row of keys in frame f, each an image module showing its
     * label (a "*" before it: special colours) with its segment box, placed every step pixels;
     * a keys line takes no comment.
     */
    static Map<String, TreeMap<Integer, byte[]>> sprites(List<String> lines) throws IOException {
        Map<String, TreeMap<Integer, Sprite>> sprites = new TreeMap<>();
        Sprite s = null;
        for (String line : lines) {
            String[] t = strip(line);
            if (t.length == 0) continue;
            switch (t[0]) {
                case "sprite":
                    sprites.computeIfAbsent("sprite" + (t.length > 2 ? t[1] : ""), k -> new TreeMap<>())
                            .put(num(t[t.length > 2 ? 2 : 1]), s = new Sprite());
                    break;
                case "rect": case "size": {
                    Module m = new Module();
                    m.kind = t[0].equals("rect") ? 'R' : 'S';
                    m.w = num(t[2]);
                    m.h = num(t[3]);
                    if (m.kind == 'R') m.color = argb(t[4]);
                    if (s.modules.put(num(t[1]), m) != null) throw new IllegalArgumentException("sprites.txt: " + line);
                    break;
                }
                case "tri": {
                    Module m = new Module();
                    m.kind = 'T';
                    m.color = argb(t[2]);
                    m.x1 = num(t[3]);
                    m.y1 = num(t[4]);
                    m.x2 = num(t[5]);
                    m.y2 = num(t[6]);
                    if (s.modules.put(num(t[1]), m) != null) throw new IllegalArgumentException("sprites.txt: " + line);
                    break;
                }
                case "frame": {
                    List<int[]> f = s.frames.computeIfAbsent(num(t[1]), k -> new ArrayList<>());
                    for (int i = 2; i < t.length; i++) {
                        String[] p = t[i].split("[@,]");
                        f.add(new int[] {num(p[0]), p.length > 1 ? num(p[1]) : 0, p.length > 1 ? num(p[2]) : 0});
                    }
                    break;
                }
                case "seg":
                    s.segments.computeIfAbsent(num(t[1]), k -> new ArrayList<>()).add(new int[] {num(t[2]), num(t[3]), num(t[4]), num(t[5])});
                    break;
                case "anim": {
                    int[] a = new int[t.length - 2];
                    for (int i = 2; i < t.length; i++) a[i - 2] = num(t[i]);
                    s.anims.put(num(t[1]), a);
                    break;
                }
                case "anims": {
                    int[] a = new int[t.length - 3];
                    for (int i = 3; i < t.length; i++) a[i - 3] = num(t[i]);
                    for (int i = num(t[1]); i <= num(t[2]); i++) s.anims.put(i, a);
                    break;
                }
                case "keycolors":
                    for (int i = 0; i < 4; i++) s.keyColors[i] = argb(t[i + 1]);
                    break;
                case "keys": {
                    int f = num(t[1]), x = num(t[2]), y = num(t[3]), w = num(t[4]), h = num(t[5]), step = num(t[6]);
                    for (int i = 7; i < t.length; i++, x += step) {
                        boolean special = t[i].length() > 1 && t[i].startsWith("*");
                        String label = special ? t[i].substring(1) : t[i];
                        int m = keyModule(s, label, w, h, special);
                        s.frames.computeIfAbsent(f, k -> new ArrayList<>()).add(new int[] {m, x, y});
                        s.segments.computeIfAbsent(f, k -> new ArrayList<>()).add(new int[] {x, y, w, h});
                    }
                    break;
                }
                default:
                    throw new IllegalArgumentException("sprites.txt: " + line);
            }
        }
        Map<String, TreeMap<Integer, byte[]>> out = new TreeMap<>();
        for (Map.Entry<String, TreeMap<Integer, Sprite>> p : sprites.entrySet()) {
            TreeMap<Integer, byte[]> b = out.computeIfAbsent(p.getKey(), k -> new TreeMap<>());
            for (Map.Entry<Integer, Sprite> e : p.getValue().entrySet()) b.put(e.getKey(), encode(e.getValue()));
        }
        return out;
    }

    static int num(String s) {
        return Integer.parseInt(s);
    }

    static int argb(String s) {
        return (int) Long.parseLong(s, 16);
    }

    /** The image module of a key, one per label, size and colour set. */
    static int keyModule(Sprite s, String label, int w, int h, boolean special) {
        String key = label + " " + w + "x" + h + " " + special;
        Integer id = s.keyModules.get(key);
        if (id != null) return id;
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(s.keyColors[special ? 2 : 0], true));
        g.fillRect(0, 0, w, h);
        g.setColor(new Color(s.keyColors[special ? 3 : 1], true));
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, label.length() > 1 ? 13 : 18));
        FontMetrics fm = g.getFontMetrics();
        g.drawString(label, (w - fm.stringWidth(label)) / 2, (h - fm.getHeight()) / 2 + fm.getAscent());
        g.dispose();
        Module m = new Module();
        m.kind = 'I';
        m.w = w;
        m.h = h;
        m.image = img;
        id = s.modules.isEmpty() ? 0 : s.modules.lastKey() + 1;
        s.modules.put(id, m);
        s.keyModules.put(key, id);
        return id;
    }

    static final int FLAGS = 0x20 | 0x10 | 0x400 | 0x8000; // s16 origins, u16 sizes, s16 offsets, segments

    /** ASprite.load's layout with FLAGS; module and frame ids left out are empty. */
    static byte[] encode(Sprite s) throws IOException {
        Out o = new Out();
        o.u16(0x05DF).i32(FLAGS);
        // images: packed in rows into one sheet
        int sheetW = 0, sheetH = 0, rowX = 0, rowY = 0, rowH = 0;
        for (Module m : s.modules.values()) {
            if (m.kind != 'I') continue;
            if (rowX + m.w > 512) {
                rowY += rowH;
                rowX = rowH = 0;
            }
            m.sx = rowX;
            m.sy = rowY;
            rowX += m.w;
            rowH = Math.max(rowH, m.h);
            sheetW = Math.max(sheetW, rowX);
            sheetH = Math.max(sheetH, rowY + rowH);
        }
        int modules = s.modules.isEmpty() ? 0 : s.modules.lastKey() + 1;
        o.u16(modules);
        for (int i = 0; i < modules; i++) {
            Module m = s.modules.get(i);
            if (m == null) o.u8(0xFD).u16(0).u16(0);
            else if (m.kind == 'I') o.u8(0x00).u16(m.sx).u16(m.sy).u16(m.w).u16(m.h);
            else if (m.kind == 'R') o.u8(0xFE).i32(m.color).u16(m.w).u16(m.h);
            else if (m.kind == 'S') o.u8(0xFD).u16(m.w).u16(m.h);
            else o.u8(0xF9).i32(m.color).u16(m.x1).u16(m.y1).u16(m.x2).u16(m.y2);
        }
        int frames = s.frames.isEmpty() ? 0 : s.frames.lastKey() + 1;
        Out tiles = new Out();
        Out records = new Out();
        Out boxes = new Out();
        Out segs = new Out();
        int tileCount = 0, segCount = 0;
        for (int f = 0; f < frames; f++) {
            List<int[]> list = s.frames.getOrDefault(f, List.of());
            List<int[]> sl = s.segments.getOrDefault(f, List.of());
            records.u8(list.size()).u8(0).u16(tileCount).u8(sl.size());
            int x0 = Integer.MAX_VALUE, y0 = Integer.MAX_VALUE, x1 = Integer.MIN_VALUE, y1 = Integer.MIN_VALUE;
            for (int[] t : list) {
                tiles.u8(t[0] & 0xFF).u16(t[1]).u16(t[2]).u8((t[0] >> 8) << 6);
                Module m = s.modules.get(t[0]);
                int[] r = m == null ? new int[4] : m.kind == 'T'
                        ? new int[] {Math.min(0, Math.min(m.x1, m.x2)), Math.min(0, Math.min(m.y1, m.y2)),
                                Math.max(0, Math.max(m.x1, m.x2)), Math.max(0, Math.max(m.y1, m.y2))}
                        : new int[] {0, 0, m.w, m.h};
                x0 = Math.min(x0, t[1] + r[0]);
                y0 = Math.min(y0, t[2] + r[1]);
                x1 = Math.max(x1, t[1] + r[2]);
                y1 = Math.max(y1, t[2] + r[3]);
                tileCount++;
            }
            if (list.isEmpty()) x0 = y0 = x1 = y1 = 0;
            boxes.u16(x0).u16(y0).u16(x1 - x0).u16(y1 - y0);
            for (int[] r : sl) segs.u16(r[0]).u16(r[1]).u16(r[2]).u16(r[3]);
            segCount += sl.size();
        }
        o.u16(tileCount).bytes(tiles.toByteArray());
        o.u16(segCount).bytes(segs.toByteArray());
        o.u16(frames).bytes(records.toByteArray()).bytes(boxes.toByteArray());
        Out pieces = new Out();
        Out anims = new Out();
        int pieceCount = 0;
        int animCount = s.anims.isEmpty() ? 0 : s.anims.lastKey() + 1;
        for (int a = 0; a < animCount; a++) {
            int[] fs = s.anims.getOrDefault(a, new int[0]);
            anims.u8(fs.length).u8(0).u16(pieceCount);
            for (int f : fs) pieces.u8(f & 0xFF).u8(1).u8(0).u8(0).u8((f >> 8) << 6);
            pieceCount += fs.length;
        }
        o.u16(pieceCount).bytes(pieces.toByteArray());
        o.u16(animCount).bytes(anims.toByteArray());
        if (sheetW > 0) {
            BufferedImage sheet = new BufferedImage(sheetW, sheetH, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = sheet.createGraphics();
            for (Module m : s.modules.values()) if (m.kind == 'I') g.drawImage(m.image, m.sx, m.sy, null);
            g.dispose();
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(sheet, "png", png);
            o.i32(png.size()).bytes(png.toByteArray());
        }
        return o.toByteArray();
    }

    // ------------------------------------------------------------------ tables and maps

    /**
     * tables.txt: "table b offsetBytes" starts block b (header s16 version 1, s16 count, count
     * offsets of 2 or 4 bytes from the start of the records); "fields ..." gives the record
     * layout: u8 s8 u16 s16 i32, str (u16 byte length + UTF-16LE), padN (N zero bytes); each
     * other line is one record, one value per field ("-" an empty string); "trig b cos|sin A"
     * writes block b as an int array (GLLib.readIntArray) of the quarter wave 0..64 of a 256-step
     * turn with amplitude A.
     */
    static TreeMap<Integer, byte[]> tables(List<String> lines) {
        TreeMap<Integer, byte[]> out = new TreeMap<>();
        int block = -1, offsetBytes = 2;
        String[] fields = null;
        List<byte[]> rows = new ArrayList<>();
        for (String line : lines) {
            String[] t = strip(line);
            if (t.length == 0) continue;
            if (t[0].equals("table") || t[0].equals("trig")) {
                if (block >= 0) out.put(block, table(rows, offsetBytes));
                block = -1;
                rows = new ArrayList<>();
            }
            if (t[0].equals("table")) {
                block = num(t[1]);
                offsetBytes = num(t[2]);
            } else if (t[0].equals("trig")) {
                Out o = new Out().u8(0x28).u16(65);
                for (int i = 0; i <= 64; i++) {
                    double a = i * Math.PI / 128;
                    o.i32((int) Math.round(num(t[3]) * (t[2].equals("cos") ? Math.cos(a) : Math.sin(a))));
                }
                out.put(num(t[1]), o.toByteArray());
            } else if (t[0].equals("fields")) {
                fields = java.util.Arrays.copyOfRange(t, 1, t.length);
            } else {
                Out o = new Out();
                int v = 0;
                for (String f : fields) {
                    if (f.startsWith("pad")) {
                        for (int i = num(f.substring(3)); i > 0; i--) o.u8(0);
                        continue;
                    }
                    String val = t[v++];
                    if (f.equals("str")) {
                        byte[] b = val.equals("-") ? new byte[0] : val.getBytes(StandardCharsets.UTF_16LE);
                        o.u16(b.length).bytes(b);
                    } else if (f.endsWith("8")) o.u8(num(val));
                    else if (f.endsWith("16")) o.u16(num(val));
                    else o.i32(num(val));
                }
                if (v != t.length) throw new IllegalArgumentException("tables.txt: " + line);
                rows.add(o.toByteArray());
            }
        }
        if (block >= 0) out.put(block, table(rows, offsetBytes));
        return out;
    }

    static byte[] table(List<byte[]> rows, int offsetBytes) {
        Out o = new Out().u16(1).u16(rows.size());
        int offset = 0;
        for (byte[] r : rows) {
            if (offsetBytes == 4) o.i32(offset);
            else o.u16(offset);
            offset += r.length;
        }
        for (byte[] r : rows) o.bytes(r);
        return o.toByteArray();
    }

    /**
     * maps.txt: "tile c module [blocked]" gives a map character its tile (a module of sprite 4)
     * and whether its cell is blocked; "map i columns rows" starts map i (blocks 4i..4i+3: u16
     * columns and rows, one tile byte a cell, one flag byte a cell (1 blocked), the objects),
     * followed by rows lines of columns characters; "object type id x y value ..." adds an
     * object (MapLayer.loadObjects: s16 type, id, x, y, value count n, n values).
     */
    static TreeMap<Integer, byte[]> maps(List<String> lines) {
        TreeMap<Integer, Out> out = new TreeMap<>();
        Map<Character, int[]> legend = new LinkedHashMap<>();
        int map = -1, columns = 0, rows = 0;
        Out tiles = null, flags = null, objects = null;
        for (String line : lines) {
            if (map >= 0 && tiles.size() < columns * rows) {
                if (line.length() < columns) throw new IllegalArgumentException("maps.txt: short row " + line);
                for (int i = 0; i < columns; i++) {
                    int[] l = legend.get(line.charAt(i));
                    if (l == null) throw new IllegalArgumentException("maps.txt: no tile " + line.charAt(i));
                    tiles.u8(l[0]);
                    flags.u8(l[1]);
                }
                continue;
            }
            String[] t = strip(line);
            if (t.length == 0) continue;
            switch (t[0]) {
                case "tile":
                    legend.put(t[1].charAt(0), new int[] {num(t[2]), t.length > 3 ? 1 : 0});
                    break;
                case "map":
                    map = num(t[1]);
                    columns = num(t[2]);
                    rows = num(t[3]);
                    out.put(4 * map, new Out().u16(columns).u16(rows));
                    out.put(4 * map + 1, tiles = new Out());
                    out.put(4 * map + 2, flags = new Out());
                    out.put(4 * map + 3, objects = new Out());
                    break;
                case "object":
                    objects.u16(num(t[1])).u16(num(t[2])).u16(num(t[3])).u16(num(t[4])).u16(t.length - 5);
                    for (int i = 5; i < t.length; i++) objects.u16(num(t[i]));
                    break;
                default:
                    throw new IllegalArgumentException("maps.txt: " + line);
            }
        }
        TreeMap<Integer, byte[]> blocks = new TreeMap<>();
        out.forEach((i, o) -> blocks.put(i, o.toByteArray()));
        return blocks;
    }

    /**
     * scripts.txt: "script i" starts guide script i (CCinematic.load: two unused bytes, the
     * steps, the u16 offset of the first step); each "step" line is its next step (u16 stage, its
     * number; u8 command count; the commands), the commands separated by ";", each a code 100-127
     * and its values: two-byte values, the last one a byte when the code's argument bytes
     * (CCinematic.argCounts) are odd.
     */
    static TreeMap<Integer, byte[]> scripts(List<String> lines) {
        final int[] argBytes = {2, 6, 2, 2, 0, 0, 4, 0, 4, 1, 4, 1, 1, 0, 1, 0, 4, 1, 0, 4, 0, 2, 0, 6, 0, 5, 5, 0};
        TreeMap<Integer, byte[]> blocks = new TreeMap<>();
        Out o = null;
        int script = -1, stage = 0;
        for (String line : lines) {
            String[] t = strip(line);
            if (t.length == 0) continue;
            if (t[0].equals("script")) {
                script = num(t[1]);
                o = new Out().u8(0).u8(0);
                stage = 0;
                continue;
            }
            String[] commands = String.join(" ", t).substring(t[0].length()).split(";");
            o.u16(stage++).u8(commands.length);
            for (String c : commands) {
                String[] v = c.trim().split("\\s+");
                int code = num(v[0]), bytes = argBytes[code - 100], n = v.length - 1;
                if (bytes != 2 * n - bytes % 2) throw new IllegalArgumentException("scripts.txt: " + c);
                o.u8(code);
                for (int i = 1; i <= n; i++) {
                    if (i == n && bytes % 2 == 1) o.u8(num(v[i]));
                    else o.u16(num(v[i]));
                }
            }
            blocks.put(script, o.toByteArray());
        }
        blocks.replaceAll((i, b) -> new Out().bytes(b).u16(2).toByteArray());
        return blocks;
    }

    /** Little-endian byte writer. */
    static class Out extends ByteArrayOutputStream {
        Out u8(int v) {
            write(v);
            return this;
        }

        Out u16(int v) {
            return u8(v).u8(v >> 8);
        }

        Out i32(int v) {
            return u16(v).u16(v >> 16);
        }

        Out bytes(byte[] b) {
            write(b, 0, b.length);
            return this;
        }
    }
}
