// Makes the SETT resource packs /SETT/1 - /SETT/7 under src/main/resources/ from the tables below
// and the texts in data/SETT/texts.txt. Run by hand from the project root:
//     java data/SETT/MakePacks.java        (JDK 17; not part of the build)
// Pack and table formats: the top of src/main/java/SETT/BaseCanvas.java; sprite sheets and fonts:
// the top of Sprite.java; objects and their values: the top of Sprite2.java; level files:
// GameScreen.loadOptionalData, loadScript (records) and parseScript (scenes).
// The art is placeholder: plain boxes of the sizes, frames, animations and anchor points that the
// game draws; the fonts are readable glyph sheets. No sounds (/SETT/8) are made.
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class MakePacks {
    static final int WHITE = 0xFFFFFF, YELLOW = 0xFFE060, GREY = 0x707070, GOLD = 0xD8B060, RED = 0xD03030,
            GREEN = 0x40A040, BLUE = 0x3060C0, BROWN = 0x906030, DARK = 0x102030;

    public static void main(String[] args) throws IOException {
        Map<String, TreeMap<Integer, String>> texts = readTexts(Path.of("data/SETT/texts.txt"));

        // /SETT/1: the boot texts, one string an entry
        TreeMap<Integer, String> boot = texts.get("boot");
        List<byte[]> bootEntries = new ArrayList<>();
        for (int i = 0; i <= boot.lastKey(); i++) {
            bootEntries.add(bytes(boot.getOrDefault(i, "")));
        }
        pack("1", bootEntries);

        // /SETT/2: splash art, fonts, their palettes, the menus, the rule tables, the road frame table
        List<byte[]> two = new ArrayList<>();
        Sheet logo = sheet(pal(GOLD));
        for (int k = 0; k < 8; k++) {
            logo.frame(k, rect(10 + 10 * k, 6 + 4 * k, -(5 + 5 * k), -(3 + 2 * k), 1));
            logo.anim(0, k);
        }
        two.add(logo.bytes());                                                   // 0 animated logo
        two.add(sheet(pal(BLUE)).frame(0, rect(100, 40, -50, -20, 1)).bytes());  // 1 logo
        two.add(sheet(pal(BROWN)).frame(0, rect(120, 80, -60, -40, 1)).bytes()); // 2 second splash
        two.add(font(new Font("SansSerif", Font.BOLD, 11), 12, 2));              // 3 big font
        two.add(font(new Font("SansSerif", Font.PLAIN, 10), 11, 1));             // 4 small font
        two.add(new byte[0]);                                                    // 5
        two.add(palettes(pal(WHITE), pal(YELLOW)));                              // 6 the fonts' palettes
        two.add(new byte[0]);                                                    // 7
        two.add(new byte[0]);                                                    // 8
        two.add(table(MENUS));                                                   // 9
        two.add(table(GROUPS));                                                  // 10
        two.add(table(TYPES));                                                   // 11
        two.add(table(STOCKS));                                                  // 12
        two.add(table(column(TYPES, 22)));                                       // 13 attack
        two.add(table(column(TYPES, 23)));                                       // 14 defence
        two.add(table(column(TYPES, 24)));                                       // 15 range
        two.add(table(column(TYPES, 25)));                                       // 16 speed
        two.add(new byte[0]);                                                    // 17
        two.add(new byte[] { 4, 6 });                                            // 18 road frame table: 4 wide, 6 rows
        byte[] roads = new byte[24];
        for (int row = 0; row < 6; row++) {
            // [0] the tile the row belongs to, [1]-[3] the tile of road state 1-3
            roads[row * 4] = (byte) (row == 0 ? 0 : 4 + row);
            for (int s = 1; s < 4; s++) {
                roads[row * 4 + s] = (byte) s;
            }
        }
        two.add(roads);                                                          // 19
        pack("2", two);

        // /SETT/3: sheets 6-58; /SETT/4: map tiles 59, overlay 60; /SETT/5: 61-67
        List<byte[]> three = new ArrayList<>();
        for (int i = 6; i <= 58; i++) {
            three.add(sprite(i));
        }
        pack("3", three);
        pack("4", List.of(sprite(59), sprite(60)));
        List<byte[]> five = new ArrayList<>();
        for (int i = 61; i <= 67; i++) {
            five.add(sprite(i));
        }
        pack("5", five);

        // /SETT/6: 7 entries a level
        List<byte[]> six = new ArrayList<>();
        for (int level = 0; level < 12; level++) {
            six.addAll(level(level));
        }
        pack("6", six);

        // /SETT/7: language 0: the common texts, then those of each level 0-11 and of the menus (12)
        List<byte[]> seven = new ArrayList<>();
        seven.addAll(textTable(texts.get("common")));
        for (int sub = 0; sub <= 12; sub++) {
            seven.addAll(textTable(texts.getOrDefault("sub " + sub, texts.get("sub level"))));
        }
        pack("7", seven);
    }

    // ---- menus: per screen [title, entries..., right soft key, left soft key]; an entry is the
    // id of its command and of its label; 0x4000 hides it ----
    static final short[][] MENUS = {
        { 0, 21, 23 | 0x4000, 28, 26, 32, 34, 36, 27, 29, 20, 20, 3 },            // 0 main menu
        { 0, 56, 57, 58, 59, 60, 61, 62, 63, 64, 65, 66, 67, 2, 55 },             // 1 level select
        { 0, 2, 1 },                                                             // 2 credits
        { 0, 1, 1 },                                                             // 3 title
        { 24, 32, 34, 36, 2, 3 },                                                // 4 sound
        { 0, 2, 1 },                                                             // 5
        { 0, 2, 1 },                                                             // 6
        { 25, 2, 3 },                                                            // 7 objectives
        { 68, 4, 1 },                                                            // 8 results
        { 11, 2, 25, 13, 26, 28, 47, 2, 3 },                                     // 9 pause menu
        { 14, 3, 2, 3 },                                                         // 10 exchange
        { 50, 51, 51, 51, 51, 51, 51, 51, 51, 51, 51, 51, 51, 51, 51, 51, 51, 51, 51, 51, 51, 51, 51, 51, 2, 51 }, // 11 build
        { 15, 48, 31, 14, 25, 2, 3 },                                            // 12 quick menu
        { 13, 24, 32, 34, 36, 26, 2, 3 },                                        // 13 options
        { 31, 172, 2, 172 },                                                     // 14 upgrades
        { 189, 4, 1, 4 },                                                        // 15 new type
        { 0, 4, 1, 4 },                                                          // 16 hint
        { 26, 251, 252, 253, 254, 255, 256, 2, 3 },                              // 17 help
        { 0, 2, 6 },                                                             // 18 help page
        { 0, 4, 1 },                                                             // 19 about
    };

    // ---- walker groups: [0] sheet, [1] standing animation, [2] walking animation ----
    static final short[][] GROUPS = { { 7, 0, 1 }, { 7, 0, 1 }, { 7, 0, 1 } };

    // ---- types: [0] most, [1],[2] stocks paid, [3],[4] amounts, [5],[6] types needed (100: none),
    // [7] level it comes with (1 = level 0), [8] built from, [9] group, [10] sheet, [11]-[14] -,
    // [15] stock opened for exchange (100: none), [16]-[20] -, [21] frame; then attack, defence,
    // range, speed (columns 22-25, taken out into tables 13-16) ----
    static final short[][] TYPES = new short[23][];
    static {
        for (int t = 0; t < 23; t++) {
            TYPES[t] = type(0, 0, 1, 5, 0, 100, 100, 0, -1, 2, 8, 100, t, 0, 0, 0, 0);
        }
        TYPES[0] = type(0, 0, 1, 6, 2, 100, 100, 0, -1, 0, 8, 2, 0, 0, 1, 64, 0);    // hut: food; walkers find at 64
        TYPES[1] = type(0, 0, 1, 8, 4, 100, 100, 0, -1, 0, 8, 0, 1, 2, 1, 64, 0);    // woodcutter: wood
        TYPES[2] = type(0, 0, 1, 10, 6, 100, 100, 0, -1, 0, 8, 1, 2, 1, 2, 48, 0);   // quarry: stone
        TYPES[3] = type(2, 0, 1, 12, 6, 1, 100, 1, -1, 0, 8, 3, 3, 0, 1, 0, 0);      // farm: new in level 0, needs a woodcutter
        TYPES[15] = type(0, 0, 1, 0, 0, 100, 100, 0, -1, 1, 8, 1, 15, 1, 3, 64, 0);  // keep: stone
        TYPES[19] = type(1, 0, 1, 10, 5, 100, 100, 0, 15, 1, 8, 4, 19, 2, 4, 80, 0); // tower keep
        TYPES[20] = type(1, 0, 1, 20, 10, 100, 100, 0, 19, 1, 8, 5, 20, 3, 5, 96, 0);
        TYPES[21] = type(1, 0, 1, 10, 8, 100, 100, 0, 15, 1, 8, 6, 21, 1, 6, 64, 0); // market keep
        TYPES[22] = type(1, 0, 1, 20, 12, 100, 100, 0, 21, 1, 8, 7, 22, 1, 7, 64, 0);
    }

    static short[] type(int most, int stock1, int stock2, int amount1, int amount2, int need1, int need2, int level,
            int from, int group, int sheet, int opens, int frame, int attack, int defence, int range, int speed) {
        short[] row = new short[26];
        int[] v = { most, stock1, stock2, amount1, amount2, need1, need2, level, from, group, sheet };
        for (int i = 0; i < v.length; i++) {
            row[i] = (short) v[i];
        }
        row[15] = (short) opens;
        row[21] = (short) frame;
        row[22] = (short) attack;
        row[23] = (short) defence;
        row[24] = (short) range;
        row[25] = (short) (speed == 0 ? 2 << 8 : speed);
        return row;
    }

    // ---- stocks: [0] -, [1] worth ----
    static final short[][] STOCKS = { { 0, 10 }, { 0, 15 }, { 0, 10 }, { 0, 8 }, { 0, 20 }, { 0, 30 }, { 0, 25 },
            { 0, 20 }, { 0, 12 }, { 0, 40 } };

    static short[] column(short[][] rows, int c) {
        short[] values = new short[rows.length];
        for (int r = 0; r < rows.length; r++) {
            values[r] = rows[r][c];
        }
        return values;
    }

    // ---- levels: a map of 10 x 16 tiles (32 x 16 pixels), the same on each level: a keep and a
    // woodcutter joined by a road over one flag, a site joined to the keep over another, a walker,
    // a hidden tower near the woodcutter, the starting stock, an objective, a find, and scene 0 ----
    static List<byte[]> level(int level) throws IOException {
        int w = 10, h = 16;
        byte[] tiles = new byte[w * h];
        byte[] overlay = new byte[w * h];
        byte[] roads = new byte[w * h];
        java.util.Arrays.fill(overlay, (byte) 255);
        for (int i : new int[] { 3, 17, 58, 97, 120, 141, 153 }) {
            overlay[i] = 0;                                      // trees
        }
        // road cells around the two flags (cells (5,5) and (2,8)), state 1: a path
        for (int[] c : new int[][] { { 4, 4 }, { 5, 4 }, { 4, 5 }, { 5, 5 }, { 1, 7 }, { 2, 7 }, { 1, 8 }, { 2, 8 } }) {
            roads[c[0] + c[1] * w] = 1;
        }
        ByteArrayOutputStream r = new ByteArrayOutputStream();
        record(r, 1, 1, 2, 4);                                   // cursor, on tile (2, 4)
        record(r, 5, 10, 80, 64, ~0, ~(0xf << 3), 0, 0, 15);      // keep: may become 19-22
        record(r, 5, 11, 240, 96, ~0, ~0, 0, 0, 1);              // woodcutter
        record(r, 2, 12, 80, 192, ~0xf, ~0, 0, 0, 0);            // site of group 0: may become 0-3
        record(r, 6, 13, 80, 104);                               // walker, in front of the keep
        record(r, 7, 20, 160, 80, 10, 11);                       // flag: keep - woodcutter
        record(r, 7, 21, 80, 128, 10, 12);                       // flag: keep - site
        record(r, 3, 30, 250, 150, 0, 3, 0);                     // the tower's picture: item 0, sheet 9
        record(r, 18, 40, 250, 150, 0, 1, 2, 20, 0);             // tower: kind 0, level 1, hidden, health 20, item 0
        record(r, 8, 50, 0, 0, 10, 5, 8, 0, 0, 0, 0, 0, 0, 0, 12); // stock: 10 wood, 5 stone, 8 food; 12 moves
        record(r, 9, 60, 0, 0, 1, 0, 0, 0, 0, 30);               // objective: text 1, 30 wood
        record(r, 23, 70, 160, 150);                             // a find
        ByteArrayOutputStream s = new ByteArrayOutputStream();
        DataOutputStream scene = new DataOutputStream(s);
        scene.writeByte(1);                                      // one group
        scene.writeShort(0);                                     // id 0
        scene.writeByte(1);                                      // one slot
        scene.writeByte(1);                                      // the camera
        scene.writeByte(1);                                      // moving between its keyframes
        scene.writeShort(3);                                     // three keyframes
        scene.writeShort(1);
        scene.writeByte(1);
        scene.writeByte(100);                                    // message: text 0 of the level
        scene.writeShort(0);
        scene.writeByte(1);
        scene.writeShort(40);
        scene.writeByte(1);
        scene.writeByte(12);                                     // camera to the woodcutter
        scene.writeShort(240);
        scene.writeShort(96);
        scene.writeShort(80);
        scene.writeByte(1);
        scene.writeByte(12);                                     // camera back to the keep
        scene.writeShort(80);
        scene.writeShort(64);
        return List.of(new byte[] { (byte) w, (byte) h }, tiles, overlay, new byte[w * h], roads, r.toByteArray(),
                s.toByteArray());
    }

    /** type, id, x, y, then the arguments; numbers little-endian. */
    static void record(ByteArrayOutputStream out, int type, int id, int x, int y, int... args) {
        out.write(type);
        for (int v : new int[] { id, x, y }) {
            out.write(v & 255);
            out.write(v >> 8 & 255);
        }
        out.write(args.length);
        for (int v : args) {
            out.write(v & 255);
            out.write(v >> 8 & 255);
        }
    }

    // ---- placeholder sheets ----
    static byte[] sprite(int i) throws IOException {
        switch (i) {
        case 6: // site
            return sheet(pal(BROWN)).frame(0, box(28, 14, -14, -7, 1, 2)).bytes();
        case 7: // walker: standing, walking
            return sheet(pal(RED)).frame(0, rect(6, 12, -3, -12, 1)).frame(1, rect(8, 11, -4, -11, 1))
                    .anim(0, 0).anim(1, 0, 0, 1, 1).bytes();
        case 8: { // buildings, one frame a type
            Sheet s = sheet(pal(GOLD, GREY));
            for (int t = 0; t < 23; t++) {
                s.frame(t, frame(24, 20, -12, -16).fill(0, 0, 24, 20, 2).fill(2, 2, 20, 8, 1));
            }
            return s.bytes();
        }
        case 9: // tower
            return sheet(pal(GREY)).frame(0, rect(14, 28, -7, -24, 1)).bytes();
        case 30: case 34: case 48: case 53: case 55: case 57: {
            Sheet s = sheet(pal(YELLOW), pal(GREEN), pal(RED)).frame(0, rect(12, 12, -6, -6, 1));
            for (int k = 1; k <= 5; k++) {
                s.frame(k, rect(10, 10, -5, -5, 1));              // 3-5: the health icons of the results
            }
            return s.bytes();
        }
        case 59: { // map tiles: 0 grass, 1-3 road states, 5-9 the other rows' tiles
            int[] colours = { 0x308030, 0x907040, 0xA08060, 0xB0B0B0 };
            Sheet s = sheet(pal(0x308030, 0x907040, 0xA08060, 0xB0B0B0, 0x206020));
            for (int k = 0; k < 10; k++) {
                s.frame(k, frame(32, 16, 0, 0).fill(0, 0, 32, 16, k < 4 ? k + 1 : 1).fill(0, 15, 32, 1, 5));
            }
            return s.bytes();
        }
        case 60: // overlay: a tree
            return sheet(pal(0x104010)).frame(0, rect(12, 14, 10, 1, 1)).bytes();
        case 61:
            return ui();
        case 62: // ratings: gold, silver, bronze
            return sheet(pal(0xFFD700, 0xC0C0C0, 0xCD7F32)).frame(0, rect(10, 10, -5, -5, 1)).frame(1, rect(10, 10, -5, -5, 2))
                    .frame(2, rect(10, 10, -5, -5, 3)).bytes();
        case 63:
            return levelMap();
        case 64: { // the level-select cursor and its arrows left, right, up, down
            Sheet s = sheet(pal(WHITE)).frame(0, box(16, 16, -8, -8, 1, 1)).frame(1, box(18, 18, -9, -9, 1, 2))
                    .frame(2, rect(4, 4, -14, -2, 1)).frame(3, rect(4, 4, 10, -2, 1))
                    .frame(4, rect(4, 4, -2, -14, 1)).frame(5, rect(4, 4, -2, 10, 1)).frame(6, frame(0, 0, 0, 0));
            return s.anim(0, 2, 6).anim(1, 3, 6).anim(2, 4, 6).anim(3, 5, 6).bytes();
        }
        case 65: // menu background
            return sheet(pal(0x182838, 0x203850)).frame(0, frame(176, 220, -88, -110).fill(0, 0, 176, 220, 1)
                    .fill(0, 0, 176, 40, 2)).bytes();
        case 66: { // icons: 0-22 the types, 24-46 the stocks
            Sheet s = sheet(pal(WHITE, GOLD, GREEN, BLUE, RED, BROWN, GREY), pal(GREY, GREY, GREY, GREY, GREY, GREY, GREY));
            for (int t = 0; t < 23; t++) {
                s.frame(t, frame(20, 20, -10, -10).fill(0, 0, 20, 20, 2).text(String.valueOf(t), 1));
                s.frame(24 + t, frame(14, 14, -7, -7).fill(0, 0, 14, 14, 3 + t % 5).text(String.valueOf((char) ('a' + t)), 1));
            }
            return s.bytes();
        }
        case 67: // the map cursor, the help picture, the label over an item
            return sheet(pal(WHITE, YELLOW)).frame(0, box(32, 16, -16, -8, 1, 1)).frame(6, rect(20, 20, -10, -10, 2))
                    .frame(19, rect(6, 6, -3, -3, 2)).bytes();
        default:
            return new byte[0];
        }
    }

    /** Sheet 61: the pieces of the menus, the status bar and the cards. */
    static byte[] ui() throws IOException {
        // palettes: plain, marked, out of reach, too dear
        Sheet s = sheet(pal(WHITE, GOLD, GREY, RED, GREEN), pal(YELLOW, YELLOW, YELLOW, RED, GREEN),
                pal(GREY, GREY, GREY, GREY, GREY), pal(RED, RED, RED, RED, RED));
        s.frame(0, arrow(8, 5, 1, false)).frame(1, arrow(8, 5, 1, true));            // card list arrows
        s.frame(8, arrow(5, 8, 1, false)).frame(9, arrow(5, 8, 1, true));            // exchange amount arrows
        s.frame(10, box(40, 40, -20, -20, 2, 2));                                    // a picture with a number
        s.frame(11, arrow(10, 5, 1, false)).frame(12, arrow(10, 5, 1, true));        // help arrows
        s.frame(18, rect(120, 2, -60, 0, 2));                                        // under the menu line of play
        s.frame(20, rect(4, 8, 0, -4, 2)).frame(21, rect(4, 8, 2, -4, 2));           // the menu line's arrows
        s.frame(22, box(16, 16, -8, -8, 1, 2)).frame(23, rect(16, 16, -8, -8, 5));   // objective: open, met
        s.frame(24, rect(24, 24, -12, -12, 3)).frame(25, box(26, 26, -13, -13, 2, 2)); // unavailable; a button
        s.frame(28, box(30, 30, -15, -15, 1, 2)).frame(29, box(32, 32, -16, -16, 2, 1)); // cursor, highlight
        s.frame(36, box(22, 22, -11, -11, 2, 1)).frame(37, rect(20, 20, -10, -10, 3));
        s.frame(42, box(14, 14, -7, -7, 1, 1)).frame(56, rect(14, 14, -7, -7, 3));
        s.frame(46, rect(10, 6, -10, -6, 2)).frame(48, rect(10, 6, 0, -6, 2));      // the soft key marks of play
        s.frame(49, rect(10, 4, -5, -2, 3));
        s.frame(58, rect(6, 6, 6, -12, 5)).frame(59, rect(4, 4, -2, -2, 2));        // tree: done; a link
        s.frame(61, rect(120, 24, -60, 0, 2));                                       // the title of the menus
        for (int k = 0; k < 4; k++) {
            s.frame(2 + k, rect(4 + 4 * k, 4 + 4 * k, -2 - 2 * k, -2 - 2 * k, 5));   // 2-5: a card being met; progress
            s.frame(13 + k, rect(4 + 5 * k, 4 + 5 * k, -2 - 2 * k, -2 - 2 * k, 2));  // 13-16: a slot's cool-down
        }
        s.anim(0, 0, 0).anim(1, 1, 1).anim(2, 2, 3, 4, 5).anim(3, 13, 14, 15, 16).anim(6, 2, 3, 4, 5)
                .anim(7, 2, 3, 4, 5).anim(8, 8, 8).anim(9, 9, 9).anim(10, 11, 11).anim(11, 12, 12);
        return s.bytes();
    }

    /** Sheet 63: the map of the twelve levels, their badges, and the points the cursor and ratings sit on. */
    static byte[] levelMap() throws IOException {
        Sheet s = sheet(pal(WHITE, GREEN, BROWN, GOLD), pal(GREY, GREY, GREY, GREY));
        s.frame(0, box(160, 140, -80, -70, 3, 1)).frame(3, rect(150, 16, -75, -103, 2));
        for (int i = 0; i < 12; i++) {
            int x = -60 + i % 4 * 40, y = -45 + i / 4 * 40;
            s.frame(5 + i, rect(20, 20, x - 10, y - 10, 2));
            s.frame(21 + i, rect(6, 6, x + 6, y - 14, 4));
            s.point(35 + i, x, y).point(47 + i, x + 10, y + 10);
        }
        return s.bytes();
    }

    static Frame arrow(int w, int h, int c, boolean flip) {
        Frame f = frame(w, h, -w / 2, -h / 2);
        for (int k = 0; k < h; k++) {
            int span = Math.max(1, w * (k + 1) / h);
            f.fill((w - span) / 2, flip ? h - 1 - k : k, span, 1, c);
        }
        return f;
    }

    // ---- fonts: every character 32-126 a module; 255 none ----
    static byte[] font(Font font, int height, int gap) throws IOException {
        BufferedImage probe = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
        Graphics2D pg = probe.createGraphics();
        var metrics = pg.getFontMetrics(font);
        Sheet s = sheet(pal(WHITE));
        for (char c = 32; c < 127; c++) {
            int w = metrics.charWidth(c) + 1;
            Frame f = frame(w, height, 0, 0);
            f.glyph = String.valueOf(c);
            f.font = font;
            s.frame(c - 32, f);
        }
        s.fontHeight = height;
        s.fontGap = gap;
        return s.bytes();
    }

    // ---- model ----
    static final class Frame {
        final int w, h, ox, oy;
        final List<int[]> fills = new ArrayList<>();
        String text, glyph;
        int textColour;
        Font font;

        Frame(int w, int h, int ox, int oy) { this.w = w; this.h = h; this.ox = ox; this.oy = oy; }

        Frame fill(int x, int y, int w, int h, int c) { fills.add(new int[] { x, y, w, h, c }); return this; }

        Frame text(String s, int c) { text = s; textColour = c; return this; }

        /** The picture: palette indices, 0 transparent. */
        int[] pixels() {
            int[] p = new int[w * h];
            for (int[] r : fills) {
                for (int y = r[1]; y < r[1] + r[3]; y++) {
                    for (int x = r[0]; x < r[0] + r[2]; x++) {
                        p[y * w + x] = r[4];
                    }
                }
            }
            String s = glyph != null ? glyph : text;
            if (s != null) {
                BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
                Graphics2D g = img.createGraphics();
                Font f = font != null ? font : new Font("SansSerif", Font.BOLD, 9);
                g.setFont(f);
                var m = g.getFontMetrics();
                int x = glyph != null ? 0 : (w - m.stringWidth(s)) / 2;
                int y = glyph != null ? h - 3 : (h + m.getAscent() - m.getDescent()) / 2;
                g.drawString(s, x, y);
                for (int i = 0; i < p.length; i++) {
                    if ((img.getRGB(i % w, i / w) >>> 24) >= 128) {
                        p[i] = glyph != null ? 1 : textColour;
                    }
                }
            }
            return p;
        }
    }

    static final class Sheet {
        final int[][] palettes;
        final TreeMap<Integer, Frame> frames = new TreeMap<>();
        final TreeMap<Integer, int[]> anims = new TreeMap<>();
        final TreeMap<Integer, int[]> points = new TreeMap<>();
        int fontHeight, fontGap;

        Sheet(int[][] palettes) { this.palettes = palettes; }

        Sheet frame(int i, Frame f) { frames.put(i, f); return this; }

        Sheet anim(int i, int... steps) {
            int[] old = anims.getOrDefault(i, new int[0]);
            int[] all = java.util.Arrays.copyOf(old, old.length + steps.length);
            System.arraycopy(steps, 0, all, old.length, steps.length);
            anims.put(i, all);
            return this;
        }

        Sheet point(int i, int x, int y) { points.put(i, new int[] { x, y }); return this; }

        /** Each frame is one module, laid on the picture in rows 256 wide. */
        byte[] bytes() throws IOException {
            int count = frames.isEmpty() ? 0 : frames.lastKey() + 1;
            int[][] at = new int[count][];
            int x = 0, y = 0, row = 0, width = 256;
            for (Frame f : frames.values()) {
                width = Math.max(width, f.w);
            }
            for (int i = 0; i < count; i++) {
                Frame f = frames.get(i);
                if (f == null) {
                    continue;
                }
                if (x + f.w > width) {
                    x = 0;
                    y += row;
                    row = 0;
                }
                at[i] = new int[] { x, y };
                x += f.w;
                row = Math.max(row, f.h);
            }
            int height = Math.max(1, y + row);
            byte[] picture = new byte[width * height];
            for (int i = 0; i < count; i++) {
                Frame f = frames.get(i);
                if (f == null) {
                    continue;
                }
                int[] p = f.pixels();
                for (int k = 0; k < p.length; k++) {
                    picture[(at[i][1] + k / f.w) * width + at[i][0] + k % f.w] = (byte) p[k];
                }
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeShort(width);
            out.writeShort(height);
            out.write(picture);
            out.write(palettes(palettes));
            out.writeShort(count);
            for (int i = 0; i < count; i++) {
                Frame f = frames.get(i);
                out.writeShort(f == null ? 0 : at[i][0]);
                out.writeShort(f == null ? 0 : at[i][1]);
                out.writeShort(f == null ? 0 : f.w);
                out.writeShort(f == null ? 0 : f.h);
            }
            out.writeShort(count);
            for (int i = 0; i < count; i++) {
                Frame f = frames.get(i);
                out.writeByte(1);
                out.writeByte(i);
                out.writeByte(0);
                out.writeShort(f == null ? 0 : f.ox);
                out.writeShort(f == null ? 0 : f.oy);
            }
            int animCount = anims.isEmpty() ? 0 : anims.lastKey() + 1;
            out.writeShort(animCount);
            for (int a = 0; a < animCount; a++) {
                int[] steps = anims.getOrDefault(a, new int[] { 0 });
                out.writeByte(steps.length);
                for (int step : steps) {
                    out.writeByte(step);
                }
            }
            int pointCount = points.isEmpty() ? 0 : points.lastKey() + 1;
            out.writeShort(pointCount);
            for (int k = 0; k < pointCount; k++) {
                int[] p = points.getOrDefault(k, new int[2]);
                out.writeShort(p[0]);
                out.writeShort(p[1]);
            }
            out.writeByte(fontHeight);
            if (fontHeight > 0) {
                out.writeByte(fontGap);
                for (int c = 0; c < 256; c++) {
                    out.writeByte(c >= 32 && c < 127 ? c - 32 : 255);
                }
            }
            return bytes.toByteArray();
        }
    }

    static byte[] palettes(int[]... palettes) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(palettes.length);
        for (int[] p : palettes) {
            out.write(p.length);
            for (int c : p) {
                out.write(c >> 16 & 255);
                out.write(c >> 8 & 255);
                out.write(c & 255);
            }
        }
        return out.toByteArray();
    }

    static Sheet sheet(int[]... palettes) { return new Sheet(palettes); }

    static int[] pal(int... colours) { return colours; }

    static Frame frame(int w, int h, int ox, int oy) { return new Frame(w, h, ox, oy); }

    static Frame rect(int w, int h, int ox, int oy, int c) { return frame(w, h, ox, oy).fill(0, 0, w, h, c); }

    static Frame box(int w, int h, int ox, int oy, int c, int t) {
        return frame(w, h, ox, oy).fill(0, 0, w, t, c).fill(0, h - t, w, t, c).fill(0, 0, t, h, c).fill(w - t, 0, t, h, c);
    }

    // ---- tables, texts and packs ----
    static byte[] table(short[] values) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(1);
        shorts(out, values);
        return bytes.toByteArray();
    }

    static byte[] table(short[][] rows) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(2);
        out.writeShort(rows.length);
        for (short[] row : rows) {
            shorts(out, row);
        }
        return bytes.toByteArray();
    }

    static void shorts(DataOutputStream out, short[] values) throws IOException {
        out.writeShort(values.length);
        for (short v : values) {
            out.writeShort(v);
        }
    }

    /** A text table: the strings back to back, and u16 count, count x u16 end of each. */
    static List<byte[]> textTable(TreeMap<Integer, String> texts) throws IOException {
        int count = texts.lastKey() + 1;
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        ByteArrayOutputStream offsets = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(offsets);
        o.writeShort(count);
        for (int i = 0; i < count; i++) {
            data.write(bytes(texts.getOrDefault(i, "")));
            o.writeShort(data.size());
        }
        return List.of(data.toByteArray(), offsets.toByteArray());
    }

    static byte[] bytes(String s) {
        return s.replace("\\n", "\n").getBytes(StandardCharsets.ISO_8859_1);
    }

    /** Sections "[name]", then lines "id text". */
    static Map<String, TreeMap<Integer, String>> readTexts(Path path) throws IOException {
        Map<String, TreeMap<Integer, String>> sections = new TreeMap<>();
        TreeMap<Integer, String> current = null;
        for (String line : Files.readAllLines(path, StandardCharsets.UTF_8)) {
            if (line.startsWith("[")) {
                current = new TreeMap<>();
                sections.put(line.substring(1, line.indexOf(']')), current);
            } else if (!line.isBlank() && !line.startsWith("#")) {
                int space = line.indexOf(' ');
                current.put(Integer.parseInt(space < 0 ? line : line.substring(0, space)), space < 0 ? "" : line.substring(space + 1));
            }
        }
        return sections;
    }

    static void pack(String name, List<byte[]> entries) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(entries.size());
        int offset = 0;
        out.writeInt(0);
        for (byte[] e : entries) {
            offset += e.length;
            out.writeInt(offset);
        }
        for (byte[] e : entries) {
            out.write(e);
        }
        Path file = Path.of("src/main/resources/SETT", name);
        Files.createDirectories(file.getParent());
        Files.write(file, bytes.toByteArray());
    }
}
