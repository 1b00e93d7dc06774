package standin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * Sample-book generator for the content server stand-in. Plain JDK only, so it also runs on its
 * own: {@code java stubs/standin/SampleBooks.java <folder>} writes every book.
 *
 * Each book goes to {@code <root>/<CPID>/<kind>/<file>}, where {@code <file>} is exactly the name the
 * client asks for; the stand-in builds the FASTBOOT pack (legacy books) from face.bin, prog.bin,
 * master.bin and extra.bin (extra.bin is a copy of the first page file, which the client caches as
 * block 0). Books are plain: version 5.3, scramble marker bytes 6 and 7 zero, encrypt id 0. Pages are
 * solid-colour PNG tiles, one colour per page (the {@code MODE3}... arrays below, 0xRRGGBB), so a test
 * can tell which page is shown. All numbers are little-endian.
 * <ul>
 * <li>mode3 (viewer3/PageRenderer): face flag 0x10000100, pages page000-002.bin (640x960, tiles
 * 256, four 320x480 views), link areas of codes 12, 7, 8, 5, 13, 14, 15 and a conditional 12 on
 * page 0, a scale table on page 0 (page0001/0002.bin = page 0 at 150/200%), page 0's sub-page
 * page0000.bin; page 1 plays a WAV on view 0, moves on when it ends, and on from view 1 after 0.5 s.</li>
 * <li>hybrid (face/model FaceData, PageData): face.bin, page000-004.bin; page 2 is a double spread,
 * page 3 has frame-mode panels, page 0 has a page-jump (type 12) and a URL (type 7) link.</li>
 * <li>sizes (bookinfo/FaceInfo, the hybrid font sizes): face.bin is the scalable face (GUID
 * {@link #SIZES_GUID}, sizes S and L, default S); S/ holds the hybrid book, L/ the same with pages 0
 * and 1 swapped (so after a change of size page 1 shows HYBRID[0]).</li>
 * <li>mode2 (player/PageViewer, BinaryTable): face flag 0x10000020, prog.bin, k0000-0002.bin;
 * record 0 (two steps: a WAV, then flag set 0; step 0 branches to record 2 once flag 3 is set),
 * record 1 (wipe 7, vibrate 0.5 s, advances after 2 s), record 2 (the last; its frame, when
 * selected, runs the URL command).</li>
 * <li>mode4 (viewer/ReaderEngine): face flag 0x2000, master.bin with two segments,
 * face0000/0001.bin, k000S_000P.bin pages and the sub-page k0000_0002.bin; page 0 has frames
 * for a page jump, the sub-page, history forward, the URL, a voice clip, a phone number and a mail
 * address.</li>
 * </ul>
 */
public final class SampleBooks {
    public static final String CPID = "cp01";
    public static final String[] KINDS = {"mode3", "hybrid", "mode2", "mode4", "sizes"};
    /** page000-002, then the layer picture of the sub-page page0000 (which keeps page 0's picture). */
    public static final int[] MODE3 = {0xE04040, 0x40C040, 0x4060E0, 0xE0C040};
    /** page000-004. */
    public static final int[] HYBRID = {0xC03030, 0x30A030, 0x3050C0, 0xC0A030, 0xA030C0};
    /** k0000-k0002. */
    public static final int[] MODE2 = {0xD05050, 0x50B050, 0x5050D0};
    /** k0000_0000, k0000_0001, k0001_0000, k0001_0001, then the sub-page k0000_0002. */
    public static final int[] MODE4 = {0xF08080, 0x80F080, 0x8080F0, 0xF0F080, 0x80F0F0};
    public static final String SIZES_GUID = "SAMPLE-SIZES-0001";
    public static final String URL = "https://example.com/sample?flags=BSFLAG";
    public static final String PHONE = "0123456789", MAIL = "sample@example.com";
    static final int W = 320, H = 480, BG = 0x202020; // content screen size, background colour

    public static void main(String[] args) throws IOException {
        File root = new File(args.length > 0 ? args[0] : "samplebooks");
        for (String kind : KINDS) System.out.println(write(root, kind));
    }

    /** Writes one book ({@link #KINDS}) under root/CPID/kind and returns that folder. */
    public static File write(File root, String kind) throws IOException {
        File dir = new File(new File(root, CPID), kind);
        dir.mkdirs();
        for (Map.Entry<String, byte[]> e : build(kind).entrySet()) {
            new File(dir, e.getKey()).getParentFile().mkdirs(); // a font size's folder (sizes)
            try (FileOutputStream out = new FileOutputStream(new File(dir, e.getKey()))) { out.write(e.getValue()); }
        }
        return dir;
    }

    /** The files of one book, by the name the client requests. */
    public static Map<String, byte[]> build(String kind) {
        switch (kind) {
            case "mode3": return mode3();
            case "hybrid": return hybrid();
            case "sizes": return sizes();
            case "mode2": return mode2();
            case "mode4": return mode4();
            default: throw new IllegalArgumentException(kind);
        }
    }

    // ---- mode 3 ------------------------------------------------------------------------------

    /** Link on a mode-3 page: {x, y, w, h, code, sub}. */
    static int[] link(int x, int y, int code, int sub) { return new int[] {x, y, 140, 100, code, sub}; }

    static Map<String, byte[]> mode3() {
        Map<String, byte[]> f = new LinkedHashMap<>();
        int[][] none = {};
        // Page 0: sub values are 1-based segment numbers (1 = URL, 2 = WAV) except for 12 (page
        // index), 8 (tenths of a second), 13 (flags << 8 | segment), 14 (sub-page) and 15 (flag set).
        int[] image0 = {0, 0, 640, 960, MODE3[0]};
        f.put("page000.bin", page3(100, new int[][] {link(10, 10, 12, 2), link(170, 10, 7, 1), link(10, 120, 8, 5),
                link(170, 120, 5, 2), link(10, 230, 13, 0x0102), link(170, 230, 14, 1), link(10, 340, 15, 0),
                {170, 340, 140, 50, 12, 1, 12, 2}, {170, 400, 140, 50, 0, 0}}, // 7: page 1 once flag 3 is set, else 2
                none, 3, 0, new int[][] {{2, 150}, {3, 200}}, image0));
        f.put("page001.bin", page3(100, new int[][] {link(10, 10, 12, 0)}, new int[][] {{0, 0, W, H, 5, 2}}, // auto: WAV
                0, 0, null, new int[] {0, 0, 640, 960, MODE3[1]}));
        viewTags(f.get("page001.bin"), 0, 0, 0, 1); // view 0 moves on when its sound ends
        viewTags(f.get("page001.bin"), 1, 0, 5, 0); // view 1 after half a second
        f.put("page002.bin", page3(100, new int[][] {link(10, 10, 12, 1)}, none, 0, 0, null,
                new int[] {0, 0, 640, 960, MODE3[2]}));
        int size = f.values().stream().mapToInt(b -> b.length).sum();
        // Sub-page of page 0 (code 14, sub 1): the viewer keeps the page picture and takes the views
        // and links from here; its code-0 link shows layer block 1 (yellow, 140x100 at 10,10) while
        // selected, its code-12 link goes to page 1.
        f.put("page0000.bin", page3(100, new int[][] {link(10, 10, 0, 1), link(170, 10, 12, 1)}, none, 0, 0, null,
                image0, new int[] {10, 10, 140, 100, MODE3[3]}));
        f.put("page0001.bin", page3(150, none, none, 0, 0, null, new int[] {0, 0, 960, 1440, MODE3[0]})); // page 0 at 150%
        f.put("page0002.bin", page3(200, none, none, 0, 0, null, new int[] {0, 0, 1280, 1920, MODE3[0]})); // page 0 at 200%
        f.put("extra.bin", f.get("page000.bin"));
        Map<String, byte[]> book = new LinkedHashMap<>();
        book.put("face.bin", legacyFace(0x10000100, 3, size, bits(4, 30),
                jumpTable(new String[] {"Page 1", "Page 3"}, new int[] {1, 3}, new int[2]), null, "mode 3"));
        book.putAll(f);
        return book;
    }

    /**
     * Mode-3 page file: int H (64) at 0, background colour R, G, B at 24-26, extension-page count
     * and base index at 36/38 (files page{base+i:04}.bin); at H+4 the table position T minus 4, at
     * H+8 the image block table. T holds ten ints relative to T: +0 segments (int offsets, segment
     * i runs to offset i+1), +8 views (int count, 11 bytes each: x, y, w, h, 3 tag bytes), +12 and
     * +16 links and automatic links (int count, 14 bytes each: x, y, w, h, code, sub low byte,
     * layer, sub high byte, condition count and block), +24 flag sets (byte, then int offsets of
     * {set count, flags, clear count, flags}), +28 condition blocks (byte, then int offsets of
     * {group count, per group a count and flag/expected pairs, then code and short sub}), +32 scale
     * table (short n, n 1-based extension pages, n scales in percent); +4, +20 and +36 unused. zoom
     * is the page's scale in percent.
     */
    static byte[] page3(int zoom, int[][] links, int[][] auto, int ext, int base, int[][] scales, int[]... blocks) {
        Bin b = header(0, 1).set16(36, ext).set16(38, base);
        b.b[24] = (byte) (BG >> 16); b.b[25] = (byte) (BG >> 8); b.b[26] = (byte) BG;
        b.i32(0);
        int t = b.pos();
        b.set32(68, t - 4).zero(40);
        int seg = b.rel(t, t).pos();
        b.zero(12).set32(seg, b.pos() - t).str(URL).set32(seg + 4, b.pos() - t).add(wav()).set32(seg + 8, b.pos() - t);
        int vw = W * zoom / 100, vh = H * zoom / 100, cols = blocks[0][2] / vw, views = cols * (blocks[0][3] / vh);
        b.rel(t + 8, t).i32(views); // one screen (at this page's zoom) each, in row order
        for (int v = 0; v < views; v++) b.i16(v % cols * vw).i16(v / cols * vh).i16(vw).i16(vh).zero(3);
        for (int k = 0; k < 2; k++) {
            int[][] table = k == 0 ? links : auto;
            b.rel(t + 12 + 4 * k, t).i32(table.length);
            for (int[] l : table) b.i16(l[0]).i16(l[1]).i16(l[2]).i16(l[3]).u8(l[4]).u8(l[5]).u8(0).u8(l[5] >> 8).u8(l.length / 8).u8(0);
        }
        b.rel(t + 24, t).u8(1).i32(5).u8(1).u8(3).u8(1).u8(4); // flag set 0: set flag 3, clear flag 4
        if (scales != null) {
            b.rel(t + 32, t).i16(scales.length);
            for (int k = 0; k < 2; k++) for (int[] sc : scales) b.i16(sc[k]);
        }
        for (int[] l : links) // condition block 0: unless flag 3 is set, the link's code and sub are l[6], l[7]
            if (l.length == 8) { b.rel(t + 28, t).u8(1).i32(5).u8(1).u8(1).u8(3).u8(1).u8(l[6]).i16(l[7]); break; }
        return images(b, blocks);
    }

    /** Sets the tag bytes of view v of a mode-3 page: +8, +9 (delay, tenths of a second), +10 (bit 0: on when the sound ends). */
    static void viewTags(byte[] page, int v, int... tags) {
        java.nio.ByteBuffer b = java.nio.ByteBuffer.wrap(page).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        int t = b.getInt(68) + 4, at = t + b.getInt(t + 8) + 4 + 11 * v + 8;
        for (int k = 0; k < tags.length; k++) page[at + k] = (byte) tags[k];
    }

    // ---- hybrid ------------------------------------------------------------------------------

    static Map<String, byte[]> hybrid() {
        Map<String, byte[]> f = new LinkedHashMap<>();
        byte[] terminal = bits(28, 198);
        int[][] links = {{20, 20, 120, 80, 12, 3, 0}, {180, 20, 120, 80, 7, 1, 0}}; // {x, y, w, h, type, dim1, dim0}
        int[][] panels = {{0, 0, W, 200}, {0, 200, W / 2, 280}, {W / 2, 200, W / 2, 140}};
        for (int p = 0; p < HYBRID.length; p++)
            f.put(String.format("page%03d.bin", p), hybridPage(HYBRID[p], p == 2 ? 2 * W : W, H, terminal,
                    p == 0 ? links : new int[0][], p == 3 ? panels : null));
        int size = f.values().stream().mapToInt(b -> b.length).sum();
        Bin b = header(0x100, HYBRID.length).set16(36, 3);
        b.area(44, new Bin().i32(HYBRID.length).i32(size).zero(4).i16(W).i16(H).i32(2 | 16).zero(4).bytes());
        b.area(48, terminal).area(52, ascii("Sample book (hybrid) for the stand-in server"))
                .area(56, ascii("SAMPLE-HYBRID"));
        b.set32(64 + 16, b.pos()).add(jumpTable(new String[] {"Cover", "Spread", "Panels"}, new int[] {1, 3, 4}, new int[3]));
        b.set32(64 + 44, b.pos()).i16(HYBRID.length).i16(1).u8(0x80 >> 2); // part bit 2: double spread
        b.set32(64 + 56, b.pos()).i16(1).u8(0x80 >> 3);                    // flag bit 3: frame mode
        Map<String, byte[]> book = new LinkedHashMap<>();
        book.put("face.bin", b.bytes());
        book.putAll(f);
        return book;
    }

    static Map<String, byte[]> sizes() {
        Map<String, byte[]> book = new LinkedHashMap<>();
        book.put("face.bin", ascii("<ScalableFace><Guid>" + SIZES_GUID + "</Guid><AvailableSizes>S,L</AvailableSizes>"
                + "<DefaultSize>S</DefaultSize></ScalableFace>"));
        Map<String, byte[]> h = hybrid();
        for (Map.Entry<String, byte[]> e : h.entrySet()) {
            book.put("S/" + e.getKey(), e.getValue());
            book.put("L/" + e.getKey(), h.get(e.getKey().equals("page000.bin") ? "page001.bin" : e.getKey().equals("page001.bin") ? "page000.bin" : e.getKey()));
        }
        return book;
    }

    /**
     * Hybrid page file: common header with the terminal bitmap at 48/50; at H+4 the data block R,
     * at H+8 the image block table. R: int, then ints relative to R+4: +4 frame-data index (URLs),
     * +12 panels, +16 links (int count, 12 bytes each: x, y, w, h, type, dim1, 0, dim0), +40
     * records, +44 section. Panels, section and records are written for frame-mode pages only.
     */
    static byte[] hybridPage(int rgb, int w, int h, byte[] terminal, int[][] links, int[][] panels) {
        Bin b = header(0x100, 1).area(48, terminal);
        int r = b.pos(), base = r + 4;
        b.set32(68, r).zero(48);
        if (links.length > 0) {
            int e0 = b.pos() - base;
            b.str(URL).rel(r + 4, base).i32(e0).i32(e0 + URL.length());
        }
        b.rel(r + 16, base).i32(links.length);
        for (int[] l : links) b.i16(l[0]).i16(l[1]).i16(l[2]).i16(l[3]).u8(l[4]).u8(l[5]).u8(0).u8(l[6]);
        if (panels != null) {
            b.rel(r + 12, base).i32(panels.length);
            for (int[] p : panels) b.i16(p[0]).i16(p[1]).i16(p[2]).i16(p[3]).zero(3);
            b.rel(r + 44, base).i32(1).i16(1).u8(0x80).i16(0).u8(3); // panel 0: direction 3, left to right
            b.rel(r + 40, base).i16(0).i16(0).i16(1).i16(0).i16(0).i32(0).u8(4) // one record: panel 0 outline
                    .i16(0).i16(0).i16(W).i16(0).i16(W).i16(200).i16(0).i16(200);
        }
        return images(b, new int[] {0, 0, w, h, rgb});
    }

    // ---- mode 2 ------------------------------------------------------------------------------

    static Map<String, byte[]> mode2() {
        Map<String, byte[]> f = new LinkedHashMap<>();
        // Flag entry: set 0 sets flags 3 and 40 and clears 4; branch 0 (at 18) keeps the step's
        // command while flag 3 is clear, else gives command 12 (open page), param 2.
        byte[] flagSet = new Bin().i32(8).i32(18).u8(1).i32(5).u8(2).u8(3).u8(40).u8(1).u8(4)
                .u8(1).i32(5).u8(1).u8(1).u8(3).u8(0).u8(12).u8(2).u8(0).bytes();
        byte[] tall = png(W, H, MODE2[0]), quarter1 = png(W / 2, H / 2, MODE2[1]);
        f.put("k0000.bin", segments(tall, tall, wav(), flagSet));
        f.put("k0001.bin", segments(quarter1, quarter1, quarter1, quarter1));
        f.put("k0002.bin", segments(png(W, H, MODE2[2])));
        int size = f.values().stream().mapToInt(b -> b.length).sum();
        f.put("extra.bin", f.get("k0000.bin"));
        Bin p = new Bin().i16(0).zero(20);
        int records = p.pos();
        p.zero(9);
        // Steps: {x, y, scroll/hold tenths, sound segment, sound loops, command, param, frame rect, text line
        // [, auto delay tenths, flag branch count, branch index]}.
        record(p, records, 0, 1, 2, 0, 0, 1, new int[] {0, 0, 5, 1, 0, 0, 0, 0, 1, 0, 1, 0},
                new int[] {0, H, 0, 0, 0, 15, 0, 0, 0});
        record(p, records, 1, 2, 2, 7, 5, 0, new int[] {0, 0, 0, 0, 0, 8, 5, 0, 0, 20});
        record(p, records, 2, 1, 1, 0, 0, 0, new int[] {0, 0, 0, 0, 0, 7, 0, 1, 0});
        p.set32(2, p.table(ascii(URL), ascii("sample@example.com"), ascii("0123456789")));
        p.set32(6, p.table(new Bin().i16(20).i16(20).i16(W - 40).i16(100).bytes()));
        p.set32(10, p.table(new Bin().u8(255).u8(255).u8(255).u8(0).u8(0).u8(128) // text and band colours
                .str("Sample book, mode 2: text line").bytes()));
        Map<String, byte[]> book = new LinkedHashMap<>();
        book.put("face.bin", legacyFace(0x10000020, 3, size, null,
                jumpTable(new String[] {"Start", "Wipe", "Last"}, new int[] {0, 1, 2}, new int[3]), null, "mode 2"));
        book.put("prog.bin", p.bytes());
        book.putAll(f);
        return book;
    }

    /**
     * One prog record (version 5): 13 header bytes {flags, colour R G B, columns | rows << 4, step
     * count, overlay count, wipe effect, wipe steps, sound count, wipe repeat, 0, 0}, then 18 bytes
     * per step {x, y (shorts), layout, overlay, 0, scroll/hold, sound segment, sound loops, command,
     * param, frame rect, text line, auto delay, param high byte, flag branch count, branch index}.
     */
    static void record(Bin p, int table, int i, int cols, int rows, int wipe, int wipeSteps, int sounds, int[]... steps) {
        p.set24(table + 3 * i, p.pos()).u8(0).u8(BG >> 16).u8(BG >> 8).u8(BG).u8(cols | rows << 4).u8(steps.length)
                .u8(0).u8(wipe).u8(wipeSteps).u8(sounds).u8(0).u8(0).u8(0);
        for (int[] s : steps)
            p.i16(s[0]).i16(s[1]).u8(0).u8(0).u8(0).u8(s[2]).u8(s[3]).u8(s[4]).u8(s[5]).u8(s[6]).u8(s[7]).u8(s[8])
                    .u8(at(s, 9)).u8(0).u8(at(s, 10)).u8(at(s, 11));
    }

    static int at(int[] s, int i) { return i < s.length ? s[i] : 0; }

    // ---- mode 4 ------------------------------------------------------------------------------

    static Map<String, byte[]> mode4() {
        Map<String, byte[]> f = new LinkedHashMap<>();
        String[] url = {URL};
        byte[][] clip = {wav()};
        // Frames {x, y, w, h, command}: 1-9999 page (1-based), 10001+ sub-page, 20000 back, 20001
        // forward, 30001+ text as URL, 31001+ voice clip, 32000+ text as phone number, 33000+ as mail address.
        f.put("k0000_0000.bin", page4(MODE4[0], 0, 0, 1, 0, 0, new String[] {URL, PHONE, MAIL}, clip,
                new int[] {20, 20, 130, 100, 2}, new int[] {170, 20, 130, 100, 10001}, new int[] {20, 140, 130, 100, 30001},
                new int[] {170, 140, 130, 100, 31001}, new int[] {20, 260, 130, 100, 20001},
                new int[] {170, 260, 130, 100, 32001}, new int[] {20, 380, 130, 90, 33002}));
        f.put("k0000_0001.bin", page4(MODE4[1], 7, 5, 0, 0x10, 0, url, clip, new int[] {20, 20, 130, 100, 20000}));
        f.put("k0001_0000.bin", page4(MODE4[2], 0, 0, 1, 0, 1, url, clip, new int[] {20, 20, 130, 100, 2}));
        f.put("k0001_0001.bin", page4(MODE4[3], 0, 0, 0, 0, 0, url, clip, new int[] {20, 20, 130, 100, 20000}));
        byte[] tile = png(W / 2, H / 2, MODE4[4]);
        Bin sub = new Bin().i16(0).i16(0).i16(W).i16(H).u8(4);
        for (int k = 0; k < 4; k++) sub.u8(k % 2 * W / 2 / 8).u8(k / 2 * H / 2 / 8).i16(tile.length).add(tile);
        f.put("k0000_0002.bin", sub.bytes());
        int size = f.values().stream().mapToInt(b -> b.length).sum();
        f.put("extra.bin", f.get("k0000_0000.bin"));
        // Shared data (pointer at H+36): ints relative to X giving the total page count (X+4+a),
        // the shared bitmaps, parts and extra pages (X+4+b: all empty) and the BGM sections (X+c).
        byte[] wav = wav();
        byte[] shared = new Bin().i32(8).i32(12).i32(20).i32(4).u8(0).i16(0).u8(0).i32(1).i32(wav.length).add(wav).bytes();
        Bin m = header(0x2000, 4).area(52, ascii("Sample book (mode 4) for the stand-in server"))
                .area(56, ascii("SAMPLE-MODE4"));
        m.set32(68, m.pos()).i16(2).i16(0).i32(2).i32(2); // segment table: two segments of two pages
        m.set32(72, m.pos()).add(jumpTable(new String[] {"Chapter 1", "Chapter 2"}, new int[2], new int[] {0, 1}));
        Map<String, byte[]> book = new LinkedHashMap<>();
        book.put("master.bin", m.bytes());
        book.put("face0000.bin", legacyFace(0x2000, 2, size, null, null, shared, "mode 4, segment 1"));
        book.put("face0001.bin", legacyFace(0x2000, 2, size, null, null, shared, "mode 4, segment 2"));
        book.put("face.bin", book.get("face0000.bin")); // only for the FASTBOOT pack; the client asks for face0000.bin
        book.putAll(f);
        return book;
    }

    /**
     * Mode-4 page (format 6, int sizes): 15 header bytes {format, mode 1, background R G B, 0, 0,
     * wipe effect, wipe steps, BGM section, voice (0x10 = clip 1, once), auto advance, page effect,
     * effect param, entry count}, no page image (int 0), four placed 160x240 tiles {x, y (shorts),
     * int size, PNG}, frames {area count 1, x, y, w, h, command}, texts {short size, bytes}, voice
     * clips {int size, WAV}, and an empty drawing list (0xFFFF).
     */
    static byte[] page4(int rgb, int wipe, int wipeSteps, int bgm, int voice, int effect, String[] texts, byte[][] clips,
            int[]... frames) {
        Bin b = new Bin().u8(6).u8(1).u8(BG >> 16).u8(BG >> 8).u8(BG).zero(2).u8(wipe).u8(wipeSteps).u8(bgm).u8(voice)
                .u8(0).u8(effect).u8(effect != 0 ? 5 : 0).u8(0).i32(0).u8(4);
        byte[] tile = png(W / 2, H / 2, rgb);
        for (int k = 0; k < 4; k++) b.i16(k % 2 * W / 2).i16(k / 2 * H / 2).i32(tile.length).add(tile);
        b.u8(frames.length);
        for (int[] r : frames) b.u8(1).i16(r[0]).i16(r[1]).i16(r[2]).i16(r[3]).i16(r[4]);
        b.u8(texts.length);
        for (String s : texts) b.i16(s.length()).str(s);
        b.u8(clips.length);
        for (byte[] c : clips) b.i32(c.length).add(c);
        return b.i16(0xFFFF).bytes();
    }

    // ---- shared pieces -----------------------------------------------------------------------

    /**
     * Common header: int 64 at 0 (the pointer table or directory starts there), version 5.3,
     * bytes 6-7 zero (plain), int flags at 8, int page count at 12, gpp id 0x2e at 29; areas are
     * addressed by short offset/length pairs at 44 (sizes), 48 (terminal bits), 52 (about text)
     * and 56 (key bytes). Returns 128 bytes: the header and 64 bytes of pointer table.
     */
    static Bin header(int flags, int count) {
        Bin b = new Bin().i32(64).u8(5).u8(3).i16(0).i32(flags).i32(count).zero(112);
        b.b[29] = 0x2e;
        return b;
    }

    /**
     * Legacy face: the size block (entry count, data size, max and min width and height), the
     * terminal bits, about text and key; the jump menu pointer at H+16 and the mode-4 shared data
     * pointer at H+36.
     */
    static byte[] legacyFace(int flags, int pages, int size, byte[] terminal, byte[] jump, byte[] shared, String about) {
        Bin b = header(flags, pages).area(44, new Bin().i32(pages).i32(Math.min(size, 1 << 20)).i16(W).i16(H).i16(W).i16(H)
                .bytes());
        if (terminal != null) b.area(48, terminal);
        b.area(52, ascii("Sample book (" + about + ") for the stand-in server"))
                .area(56, ascii("SAMPLE-" + about.replace(' ', '-')));
        if (jump != null) b.set32(64 + 16, b.pos()).add(jump);
        if (shared != null) b.set32(64 + 36, b.pos()).add(shared);
        return b.bytes();
    }

    /**
     * Jump menu or table of contents: short n, 2 bytes, n int offsets relative to the table, int
     * table size, then per entry {short page, short chapter, short title length, short level, title}.
     */
    static byte[] jumpTable(String[] titles, int[] pages, int[] chapters) {
        Bin b = new Bin().i16(titles.length).i16(0).zero(4 * titles.length + 4);
        for (int i = 0; i < titles.length; i++)
            b.set32(4 + 4 * i, b.pos()).i16(pages[i]).i16(chapters[i]).i16(titles[i].length()).i16(0).str(titles[i]);
        return b.set32(4 + 4 * titles.length, b.pos()).bytes();
    }

    /**
     * Appends the image block table at H+8 (int count, int block offsets) and the blocks, each
     * {x, y, w, h, rgb}: block 0 is the page picture, later blocks are mode-3 layer pictures. A
     * block: +4 x, +6 y, +8 width, +10 height, +12/+14 tile size, +16 flags, +18 shared prefix start
     * (the first tile start, so it is empty), +22 the start of each tile in row order, then the end
     * of the last. Offsets are absolute.
     */
    static byte[] images(Bin b, int[]... blocks) {
        int table = b.pos(), tile = 256;
        b.set32(72, table).i32(blocks.length).zero(4 * blocks.length);
        for (int i = 0; i < blocks.length; i++) {
            int[] k = blocks[i];
            int cols = (k[2] + tile - 1) / tile, n = cols * ((k[3] + tile - 1) / tile);
            b.set32(table + 4 + 4 * i, b.pos()).i32(0).i16(k[0]).i16(k[1]).i16(k[2]).i16(k[3]).i16(tile).i16(tile).i16(0);
            int ptr = b.pos();
            b.zero(4 * n + 8).set32(ptr, b.pos());
            for (int j = 0; j < n; j++)
                b.set32(ptr + 4 * j + 4, b.pos())
                        .add(png(Math.min(tile, k[2] - j % cols * tile), Math.min(tile, k[3] - j / cols * tile), k[4]));
            b.set32(ptr + 4 * n + 4, b.pos());
        }
        return b.bytes();
    }

    /** Length-prefixed segments {int size, bytes}, as in mode-2 page files. */
    static byte[] segments(byte[]... parts) {
        Bin b = new Bin();
        for (byte[] p : parts) b.i32(p.length).add(p);
        return b.bytes();
    }

    /** A bitmap of len bytes with the given bits set, most significant bit first. */
    static byte[] bits(int len, int... set) {
        byte[] d = new byte[len];
        for (int i : set) d[i >> 3] |= 0x80 >> (i & 7);
        return d;
    }

    static byte[] ascii(String s) { return s.getBytes(StandardCharsets.US_ASCII); }

    /** 0.1 s of a 400 Hz square wave: 8 kHz, 8-bit mono RIFF/WAVE. */
    public static byte[] wav() {
        Bin b = new Bin().str("RIFF").i32(36 + 800).str("WAVEfmt ").i32(16).i16(1).i16(1).i32(8000).i32(8000).i16(1).i16(8)
                .str("data").i32(800);
        for (int i = 0; i < 800; i++) b.u8(i / 10 % 2 == 0 ? 0xC0 : 0x40);
        return b.bytes();
    }

    /** A w×h PNG (8-bit RGB) of one colour 0xRRGGBB. */
    public static byte[] png(int w, int h, int rgb) {
        byte[] raw = new byte[(1 + 3 * w) * h], buf = new byte[8192];
        for (int i = 0; i < raw.length; i++) {
            int x = i % (1 + 3 * w);
            raw[i] = x == 0 ? 0 : (byte) (rgb >> (8 * (2 - (x - 1) % 3)));
        }
        Deflater z = new Deflater();
        z.setInput(raw);
        z.finish();
        ByteArrayOutputStream idat = new ByteArrayOutputStream(), ihdr = new ByteArrayOutputStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        while (!z.finished()) idat.write(buf, 0, z.deflate(buf));
        z.end();
        be32(ihdr, w);
        be32(ihdr, h);
        ihdr.write(new byte[] {8, 2, 0, 0, 0}, 0, 5); // 8 bits, RGB, deflate, no filter, no interlace
        out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10}, 0, 8);
        chunk(out, "IHDR", ihdr.toByteArray());
        chunk(out, "IDAT", idat.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
        CRC32 crc = new CRC32();
        crc.update(ascii(type));
        crc.update(data);
        be32(out, data.length);
        out.write(ascii(type), 0, 4);
        out.write(data, 0, data.length);
        be32(out, (int) crc.getValue());
    }

    static void be32(ByteArrayOutputStream out, int v) { for (int s = 24; s >= 0; s -= 8) out.write(v >> s); }

    /** Little-endian byte builder; the set methods patch bytes already written. */
    static final class Bin {
        byte[] b = new byte[4096];
        int n;

        Bin u8(int v) { if (n == b.length) b = Arrays.copyOf(b, 2 * n); b[n++] = (byte) v; return this; }
        Bin i16(int v) { return u8(v).u8(v >> 8); }
        Bin i32(int v) { return i16(v).i16(v >> 16); }
        Bin zero(int k) { while (k-- > 0) u8(0); return this; }
        Bin str(String s) { return add(s.getBytes(StandardCharsets.UTF_8)); }
        Bin add(byte[] d) {
            while (n + d.length > b.length) b = Arrays.copyOf(b, 2 * b.length);
            System.arraycopy(d, 0, b, n, d.length);
            n += d.length;
            return this;
        }
        int pos() { return n; }
        Bin set16(int at, int v) { b[at] = (byte) v; b[at + 1] = (byte) (v >> 8); return this; }
        Bin set24(int at, int v) { set16(at, v); b[at + 2] = (byte) (v >> 16); return this; }
        Bin set32(int at, int v) { return set16(at, v).set16(at + 2, v >> 16); }
        /** Stores the current position, relative to base, in the int at slot. */
        Bin rel(int slot, int base) { return set32(slot, n - base); }
        /** Appends d and stores its short offset and length at slot and slot+2. */
        Bin area(int slot, byte[] d) { set16(slot, n).set16(slot + 2, d.length); return add(d); }
        /** Appends an int offset table (absolute) and the items after it; item i runs to offset i+1. */
        int table(byte[]... items) {
            int at = n;
            zero(4 * items.length + 4);
            for (int i = 0; i < items.length; i++) set32(at + 4 * i, n).add(items[i]);
            set32(at + 4 * items.length, n);
            return at;
        }
        byte[] bytes() { return Arrays.copyOf(b, n); }
    }
}
