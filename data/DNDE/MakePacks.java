// Makes the DNDE resource packs (placeholder art, readable fonts) under src/main/resources/.
// Run by hand from the project root: java data/DNDE/MakePacks.java   (JDK 17; not part of the build)
//
// Pack: u16 LE count (= entries + 1), count x u32 LE offsets, then the entries back to back
// (GameCanvas.openResource); null below = an empty entry that the game never reads.
// Entry: the BitmapFont format described at the top of src/main/java/DNDE/BitmapFont.java.
// In the tables below
//   sheet(pal(...), pal(...))        one palette per colour variant (drawMode 0, 1 / highlight)
//   .frame(n, rect(w, h, ox, oy, c)) frame n: w x h filled with palette colour c, drawn with its
//                                    top-left at (ox, oy) from the point the game draws at
//   box(w, h, ox, oy, c, t)          the same as an outline t px thick
//   frame(w, h, ox, oy).fill(x, y, w, h, c)...   several rectangles; .text(s, c) centred text
//   .anim(a, f0, f1, ...)            animation a steps through frames f0, f1, ...
// Frames and animations not listed are empty. Screen 240x320; full-screen art is drawn at 120,160.
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import javax.imageio.ImageIO;

public class MakePacks {
    static final String FULL = "ABCDEFGHIJKLMNOPQRSTUVWXYZ'!,.?&:/\u00a30123456789\u00a9@_*#-[]()\u00c4\u00c8\u00dc\u00cc\u00d6\"";
    static final String QUIZ = "ABCDEFGHIJKLMNOPQRSTUVWXYZ'!,.?&:/\u00a30123456789\u00a9@_*#-[]()\u00c4\u00c8\u00dc\u00cc\u00d6\u00d4\"";
    static final String MENU = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789_\u00c4\u00c8\u00dc\u00cc\u00d6:";
    static final String MONEY = "\u00a30123456789,@.ABEGILMNOPR";

    static final Font TEXT = new Font("SansSerif", Font.PLAIN, 11);  // cell 12 px, baseline 10
    static final Font SMALL = new Font("SansSerif", Font.BOLD, 9);   // cell 10 px, baseline 9
    static final Font BIG = new Font("SansSerif", Font.BOLD, 14);    // cell 16 px, baseline 14
    static final Font LABEL = new Font("SansSerif", Font.BOLD, 11);  // numbers on boxes and cells

    static final int WHITE = 0xFFFFFF, NAVY = 0x102060, GOLD = 0xFFD040, YELLOW = 0xFFF080,
            RED = 0xD02020, GREEN = 0x20A040, GREY = 0x808080;

    static Sheet text(int[]... palettes) { return font(FULL, TEXT, 12, 10, 4, palettes); }
    static Sheet menu() { return font(MENU, SMALL, 10, 9, 3, pal(0xFFE080)); }
    static Sheet money(int[]... palettes) { return font(MONEY, BIG, 16, 14, 5, palettes); }

    public static void main(String[] args) throws IOException {
        // font: anim 1 = selection arrow (steps 0-3) and more-below arrow (step 4; mirrored: above)
        Sheet font = text(pal(WHITE, YELLOW)).anim(1, 62, 62, 62, 62, 63)
                .frame(62, arrowRight(8, 12, 1)).frame(63, arrowDown(8, 6, 1));
        pack("f", font, text(pal(NAVY)), font);   // font; messageFont (text in the white bubble); 2 not kept
        pack("igms", menu());                     // smallFont
        pack("igmus", menu());                    // loaded, not kept
        pack("sf", money(pal(GOLD)), money(pal(GOLD)));  // scoreFont; 1 not kept
        pack("cf", money(pal(GOLD)));             // priceFont on the result screen
        pack("pt",
                money(pal(NAVY)),                 // 0 pointsFont (drawn in the white bubble)
                sheet(pal(GREY, GOLD)).anim(0, 0, 1)   // 1 priceTileSprite: value tile, taken / open
                        .frame(0, rect(105, 19, 0, 0, 0))
                        .frame(1, rect(105, 19, 0, 0, 1)),
                money(pal(NAVY), pal(RED)));      // 2 numberFont (value of an opened box), sheet 1 for highlight
        pack("bo", offerButtons(), money(pal(WHITE)));  // offerSprite; numberFont
        pack("mf", font(QUIZ, TEXT, 12, 10, 4, pal(WHITE, YELLOW))  // quizFont; anim 1 = more below, above
                .anim(1, 63, 64).frame(63, arrowDown(16, 6, 1)).frame(64, arrowUp(16, 6, 1)));
        pack("gl",
                sheet(pal(0x3050A0)).frame(0, rect(160, 100, -80, -50, 0)),  // 0 first screen (paintTitle)
                logo());                                                      // 1 game logo, frames 0-5
        pack("ab", sheet(pal(0x402060, 0x604080, 0x182850), pal(0x281440, 0x402858, 0x101C38))  // drawMode 0, 1
                .frame(0, frame(240, 320, -120, -160).fill(0, 0, 240, 200, 0).fill(0, 200, 240, 120, 1)) // studio
                .frame(2, rect(240, 320, -120, -160, 2)));                     // menu backdrop
        pack("igp", null,
                sheet(pal(0xE07020)).anim(0, 0).frame(0, rect(203, 14, -101, 0, 0)));  // 1 promo menu item
        pack("ep", quizGrid());                   // levelGridSprite
        pack("sb", sheet(pal(0x104030, 0x206048)) // boardSprite: board background
                .frame(0, frame(240, 320, -120, -160).fill(0, 0, 240, 259, 0).fill(0, 259, 240, 61, 1)));
        pack("w", null,
                host(),                                                 // 1 sceneSprite: host scene
                money(pal(NAVY)));                                      // 2 priceFont (value list), loaded with no order
        pack("b", boardBoxes());                  // boxCoverSprite
        pack("cb", prizeBox());                   // boxSprite
        pack("d",
                sheet(pal(WHITE, NAVY)).anim(0, 0, 1, 2)   // 0 bubbleSprite: speech bubble edge tiles
                        .frame(0, frame(8, 6, 0, 0).fill(0, 0, 8, 6, 0).fill(0, 0, 8, 2, 1))   // top edge
                        .frame(1, frame(6, 8, 0, 0).fill(0, 0, 6, 8, 0).fill(0, 0, 2, 8, 1))   // left side
                        .frame(2, frame(6, 6, 0, 0).fill(0, 0, 6, 6, 0).fill(0, 0, 6, 2, 1).fill(0, 0, 2, 6, 1)), // corner
                sheet(pal(WHITE, NAVY)).anim(0, 0).frame(0, bubbleTail()));  // 1 pointerSprite: bubble pointer
        pack("s", sheet(pal(GOLD, YELLOW))        // popupSprite: pop-up, anim 0 played once by place/drawAt
                .anim(0, 0, 1, 0, 1, 0, 1, 0, 1, 0, 1, 0, 1, 0, 1, 0, 1, 0, 1, 0, 1, 0, 1, 0, 1, 0, 1, 0, 1, 0, 1)
                .frame(0, rect(200, 40, -100, -20, 0))
                .frame(1, rect(180, 36, -90, -18, 1)));
        pack("c", sheet(pal(GOLD, YELLOW, RED))   // celebrationSprite: win, win blink, lose banner
                .frame(0, rect(200, 22, -100, 0, 0))
                .frame(1, rect(200, 22, -100, 0, 1))
                .frame(2, rect(200, 22, -100, 0, 2)));
        pack("qu", sheet(pal(WHITE, RED, GREEN, YELLOW))  // quizSprite: quiz panels
                .frame(0, box(224, 88, 0, 0, 0, 2))        // question panel
                .frame(8, box(230, 32, 0, 0, 1, 2))        // answer row: wrong
                .frame(9, box(230, 32, 0, 0, 2, 2))        // answer row: right
                .frame(10, arrowRight(4, 10, 3).at(0, 11)) // pointer, two steps
                .frame(11, arrowRight(4, 10, 3).at(1, 11))
                .frame(12, box(230, 32, 0, 0, 0, 1)));     // answer row

        image("DNDE/logo.png", 160, 80, 0xE0B020);
        lockImage();
    }

    // bo 0: score panel (frame 0, at 10,23) and the accept / refuse buttons (drawn at 260,303):
    // 1-5 refuse growing, 6-10 accept growing, 11 both
    static Sheet offerButtons() {
        Sheet s = sheet(pal(WHITE, GREEN, RED)).frame(0, box(220, 54, 0, 0, 0, 2));
        for (int i = 0; i < 5; i++) {
            s.frame(1 + i, frame(220, 25, -250, -38).fill(120 - 30 * i, 0, 100 + 30 * i, 25, 2));
            s.frame(6 + i, frame(220, 25, -250, -38).fill(0, 0, 100 + 30 * i, 25, 1));
        }
        return s.frame(11, frame(220, 25, -250, -38).fill(0, 0, 100, 25, 1).fill(120, 0, 100, 25, 2));
    }

    // gl 1: frame 0 the whole logo screen, 1-5 the logo growing (drawn at 120,160)
    static Sheet logo() {
        Sheet s = sheet(pal(0x101848, 0xE0B020))
                .frame(0, frame(240, 320, -120, -160).fill(0, 0, 240, 320, 0).fill(30, 85, 180, 90, 1));
        for (int k = 1; k <= 5; k++) {
            s.frame(k, rect(36 * k, 18 * k, -18 * k, -30 - 9 * k, 1));
        }
        return s;
    }

    // ep 0, cells 30x30 drawn at their top-left: 0 locked row (drawn at 120), 1 cell edge,
    // 2 won mark, 6-9 cursor, 10-29 cell numbers 1-20
    static Sheet quizGrid() {
        Sheet s = sheet(pal(WHITE, GOLD, 0xFFFF00, 0xFFC000, 0xFF8000, 0xFF4000, GREY))
                .frame(0, box(154, 30, -77, 0, 6, 2).fill(70, 9, 14, 12, 6))
                .frame(1, box(30, 30, 0, 0, 0, 1))
                .frame(2, frame(30, 30, 0, 0).fill(21, 3, 6, 6, 1));
        for (int i = 0; i < 4; i++) {
            s.frame(6 + i, box(30, 30, 0, 0, 2 + i, 3));
        }
        for (int i = 0; i < 20; i++) {
            s.frame(10 + i, frame(30, 30, 0, 0).text("" + (i + 1), 0));
        }
        return s;
    }

    // b 0: board boxes 38x40 at their top-left: 150 box, 151 box under the cursor, 152/153 the
    // same in the other colour; 124-149 box numbers 1-26; 1 the own box (drawn at 205,258) and
    // 43-68 its number
    static Sheet boardBoxes() {
        Sheet s = sheet(pal(GOLD, 0xFF9020, 0xC03030, 0xFF6060, NAVY))
                .frame(1, rect(38, 40, -19, -20, 0));
        for (int i = 0; i < 4; i++) {
            s.frame(150 + i, rect(38, 40, 0, 0, i));
        }
        for (int i = 0; i < 26; i++) {
            s.frame(43 + i, frame(20, 12, -10, -6).text("" + (i + 1), 4));
            s.frame(124 + i, frame(20, 12, 9, 14).text("" + (i + 1), 4));
        }
        return s;
    }

    // cb 0: the prize box opening, frames 0-12 (drawn at 119,149; the lid rises, from 9 on the
    // card for the value shows), 69-94 box numbers 1-26
    static Sheet prizeBox() {
        Sheet s = sheet(pal(GOLD, 0xB08020, 0x102060, NAVY));
        for (int f = 0; f <= 12; f++) {
            Frame b = frame(100, 80, -50, -40).fill(0, 20, 100, 60, 0).fill(0, 8 - 8 * f / 12, 100, 12, 1);
            s.frame(f, f >= 9 ? b.fill(15, 45, 70, 25, 2) : b);
        }
        for (int i = 0; i < 26; i++) {
            s.frame(69 + i, frame(20, 12, -10, -6).text("" + (i + 1), 3));
        }
        return s;
    }

    // w 1: the host scene, drawn at 120,160. 0 host, 6-12 host walking in (12 = in place),
    // 13 face, 14 face talking, 29 face blinking (face at 98,115 42x43), 2/21/22 box held,
    // 3 desk, 20 phone, 26 host at the side (drawn at x -65..0, 150), 27/28 its face.
    // anim 15 blink, anim 19 talk, anim 28 side host talking.
    static Sheet host() {
        Sheet s = sheet(pal(0x303070, 0xE0B090, 0x802020, 0x806040, GOLD, GREY))
                .anim(15, 29, 13).anim(19, 13, 14, 13).anim(28, 27, 28)
                .frame(0, host(-30));
        int[] walk = { -110, -95, -80, -65, -50, -40, -30 };
        for (int i = 0; i < walk.length; i++) {
            s.frame(6 + i, host(walk[i]));
        }
        return s.frame(13, face(frame(42, 43, -22, -45), 0, 0, false, true))
                .frame(14, face(frame(42, 43, -22, -45), 0, 0, true, true))
                .frame(29, face(frame(42, 43, -22, -45), 0, 0, false, false))
                .frame(2, rect(40, 36, 10, 50, 4))
                .frame(21, rect(40, 40, 10, 46, 4))
                .frame(22, rect(40, 44, 10, 42, 4))
                .frame(3, rect(200, 20, -100, 75, 3))
                .frame(20, rect(50, 30, 60, 70, 5))
                .frame(26, face(frame(80, 100, 0, 0), 38, 15, false, true).fill(30, 58, 50, 42, 0))
                .frame(27, face(frame(42, 43, 38, 15), 0, 0, false, true))
                .frame(28, face(frame(42, 43, 38, 15), 0, 0, true, true));
    }

    static Frame host(int ox) {
        return face(frame(60, 135, ox, -45), 8, 0, false, true).fill(0, 43, 60, 92, 0);
    }

    static Frame face(Frame f, int x, int y, boolean talking, boolean eyesOpen) {
        f.fill(x, y, 42, 43, 1);
        f.fill(x + 10, y + 14, 6, eyesOpen ? 4 : 1, 0).fill(x + 26, y + 14, 6, eyesOpen ? 4 : 1, 0);
        return talking ? f.fill(x + 15, y + 27, 12, 8, 2) : f.fill(x + 15, y + 30, 12, 3, 2);
    }

    // d 1: the bubble's pointer, 10x10 hanging from the bubble's bottom edge
    static Frame bubbleTail() {
        Frame f = frame(10, 10, 0, 0);
        for (int r = 0; r < 10; r++) {
            f.fill(0, r, 10 - r, 1, 0).fill(0, r, 2, 1, 1).fill(9 - r, r, 1, 1, 1);
        }
        return f;
    }

    // ---- fonts ----

    /** Glyph i = order.charAt(i) (height x its advance + 1), then the blank glyph (space wide);
     *  palette colour 0 is the ink. The entry ends with the order. */
    static Sheet font(String order, Font font, int height, int baseline, int space, int[]... palettes) {
        Sheet s = sheet(palettes);
        s.order = order;
        Graphics2D g = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics();
        FontMetrics m = g.getFontMetrics(font);
        for (int i = 0; i < order.length(); i++) {
            String c = order.substring(i, i + 1);
            // a glyph reaching below the cell (the underscore) is lifted into it
            Rectangle ink = font.createGlyphVector(g.getFontRenderContext(), c).getPixelBounds(null, 0, 0);
            Frame f = frame(m.charWidth(c.charAt(0)) + 1, height, 0, 0);
            f.ops.add(new Op(0, Math.min(baseline, height - ink.y - ink.height), 0, 0, 0, c, font));
            s.frame(i, f);
        }
        return s.frame(order.length(), frame(space, 0, 0, 0));
    }

    static Frame arrowRight(int w, int h, int c) {
        Frame f = frame(w, h, 0, 0);
        for (int x = 0; x < w; x++) {
            int span = Math.max(1, h * (w - x) / w);
            f.fill(x, (h - span) / 2, 1, span, c);
        }
        return f;
    }

    static Frame arrowDown(int w, int h, int c) {
        Frame f = frame(w, h, 0, 0);
        for (int y = 0; y < h; y++) {
            int span = Math.max(1, w * (h - y) / h);
            f.fill((w - span) / 2, y, span, 1, c);
        }
        return f;
    }

    static Frame arrowUp(int w, int h, int c) {
        Frame f = frame(w, h, 0, 0);
        for (int y = 0; y < h; y++) {
            int span = Math.max(1, w * (y + 1) / h);
            f.fill((w - span) / 2, y, span, 1, c);
        }
        return f;
    }

    // ---- model ----

    /** A filled rectangle in palette colour c; with s set, text: centred in the rectangle, or
     *  when w is 0 (a glyph) drawn from x on baseline y. */
    record Op(int x, int y, int w, int h, int c, String s, Font font) {}

    static final class Frame {
        final int w, h;
        int ox, oy;
        final List<Op> ops = new ArrayList<>();

        Frame(int w, int h, int ox, int oy) { this.w = w; this.h = h; this.ox = ox; this.oy = oy; }

        Frame fill(int x, int y, int w, int h, int c) { ops.add(new Op(x, y, w, h, c, null, null)); return this; }

        Frame text(String s, int c) { ops.add(new Op(0, 0, w, h, c, s, LABEL)); return this; }

        Frame at(int ox, int oy) { this.ox = ox; this.oy = oy; return this; }
    }

    static final class Sheet {
        final int[][] palettes;
        final TreeMap<Integer, Frame> frames = new TreeMap<>();
        final TreeMap<Integer, int[]> anims = new TreeMap<>();
        String order;

        Sheet(int[][] palettes) { this.palettes = palettes; }

        Sheet frame(int i, Frame f) { frames.put(i, f); return this; }

        Sheet anim(int i, int... steps) { anims.put(i, steps); return this; }
    }

    static Sheet sheet(int[]... palettes) { return new Sheet(palettes); }

    static int[] pal(int... colours) { return colours; }

    static Frame frame(int w, int h, int ox, int oy) { return new Frame(w, h, ox, oy); }

    static Frame rect(int w, int h, int ox, int oy, int c) { return frame(w, h, ox, oy).fill(0, 0, w, h, c); }

    static Frame box(int w, int h, int ox, int oy, int c, int t) {
        return frame(w, h, ox, oy).fill(0, 0, w, t, c).fill(0, h - t, w, t, c).fill(0, 0, t, h, c).fill(w - t, 0, t, h, c);
    }

    // ---- output ----

    static void pack(String name, Sheet... sheets) throws IOException {
        List<byte[]> entries = new ArrayList<>();
        for (Sheet s : sheets) {
            entries.add(s == null ? new byte[0] : entry(s));
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        le(out, entries.size() + 1, 2);
        int offset = 0;
        le(out, offset, 4);
        for (byte[] e : entries) {
            offset += e.length;
            le(out, offset, 4);
        }
        for (byte[] e : entries) {
            out.write(e);
        }
        write("DNDE/" + name, out.toByteArray());
    }

    static void le(ByteArrayOutputStream out, int value, int bytes) {
        for (int i = 0; i < bytes; i++) {
            out.write(value >> 8 * i & 255);
        }
    }

    static byte[] entry(Sheet s) throws IOException {
        // place each distinct picture once on the sheet, in rows up to `width` wide
        int width = 256;
        for (Frame f : s.frames.values()) {
            width = Math.max(width, f.w);
        }
        Map<List<Object>, int[]> placed = new HashMap<>();
        Map<Integer, int[]> at = new HashMap<>();
        int x = 0, y = 0, rowHeight = 0;
        for (Map.Entry<Integer, Frame> e : s.frames.entrySet()) {
            Frame f = e.getValue();
            if (f.w <= 0 || f.h <= 0) {
                at.put(e.getKey(), new int[] { 0, 0 });
                continue;
            }
            List<Object> key = List.of(f.w, f.h, f.ops);
            int[] p = placed.get(key);
            if (p == null) {
                if (x + f.w > width) {
                    x = 0;
                    y += rowHeight;
                    rowHeight = 0;
                }
                p = new int[] { x, y };
                placed.put(key, p);
                x += f.w;
                rowHeight = Math.max(rowHeight, f.h);
            }
            at.put(e.getKey(), p);
        }
        int height = Math.max(1, y + rowHeight);

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        int count = s.frames.isEmpty() ? 0 : s.frames.lastKey() + 1;
        out.writeShort(count);
        for (int i = 0; i < count; i++) {
            Frame f = s.frames.get(i);
            int[] p = at.get(i);
            if (f == null) {
                for (int k = 0; k < 6; k++) {
                    out.writeShort(0);
                }
                continue;
            }
            out.writeShort(p[0]);
            out.writeShort(p[1]);
            out.writeShort(f.w);
            out.writeShort(f.h);
            out.writeShort(f.ox);
            out.writeShort(f.oy);
        }
        int anims = s.anims.isEmpty() ? 0 : s.anims.lastKey() + 1;
        out.writeShort(anims);
        for (int a = 0; a < anims; a++) {
            int[] steps = s.anims.getOrDefault(a, new int[0]);
            out.writeShort(steps.length);
            for (int step : steps) {
                out.writeShort(step);
            }
        }
        out.writeShort(s.palettes.length);
        for (int[] palette : s.palettes) {
            BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = img.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
            for (Map.Entry<Integer, Frame> e : s.frames.entrySet()) {
                Frame f = e.getValue();
                int[] p = at.get(e.getKey());
                if (f.w > 0 && f.h > 0) {
                    g.setClip(p[0], p[1], f.w, f.h);
                    for (Op op : f.ops) {
                        draw(g, op, p[0], p[1], palette);
                    }
                }
            }
            g.dispose();
            byte[] png = png(img);
            out.writeInt(png.length);
            out.write(png);
        }
        if (s.order != null) {
            out.writeUTF(s.order);
        }
        return bytes.toByteArray();
    }

    static void draw(Graphics2D g, Op op, int x, int y, int[] palette) {
        g.setColor(new java.awt.Color(palette[op.c()]));
        if (op.s() == null) {
            g.fillRect(x + op.x(), y + op.y(), op.w(), op.h());
            return;
        }
        g.setFont(op.font());
        if (op.w() == 0) {
            g.drawString(op.s(), x + op.x(), y + op.y());
            return;
        }
        FontMetrics m = g.getFontMetrics();
        g.drawString(op.s(), x + op.x() + (op.w() - m.stringWidth(op.s())) / 2,
                y + op.y() + (op.h() + m.getAscent() - m.getDescent()) / 2);
    }

    static byte[] png(BufferedImage img) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    static void image(String path, int w, int h, int colour) throws IOException {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new java.awt.Color(colour));
        g.fillRect(0, 0, w, h);
        write(path, png(img));
    }

    // /lock.png: a 10x12 padlock
    static void lockImage() throws IOException {
        BufferedImage img = new BufferedImage(10, 12, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new java.awt.Color(0xC0C0C0));
        g.drawRect(2, 0, 5, 6);
        g.drawRect(3, 1, 3, 5);
        g.setColor(new java.awt.Color(GOLD));
        g.fillRect(0, 5, 10, 7);
        write("lock.png", png(img));
    }

    static void write(String path, byte[] data) throws IOException {
        Path p = Path.of("src/main/resources", path);
        Files.createDirectories(p.getParent());
        Files.write(p, data);
        System.out.println(p + " " + data.length);
    }
}
