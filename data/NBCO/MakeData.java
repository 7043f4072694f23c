// Makes NBCO's resources, src/main/resources/NBCO/info.bar and dataNNN.bar, from text.txt beside it
// and the tables, UI scripts and placeholder art below. Run by hand from the project root:
//     java data/NBCO/MakeData.java
// info.bar: u8 bank count, s32 entry count, per entry s32 (bank << 24 | index in the bank).
// dataNNN.bar: s32 count, per entry s32 length and its bytes.
// Sprites are as described at the top of src/main/java/NBCO/Sprite.java.
import java.awt.Color;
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
import java.util.TreeMap;

public class MakeData {

    static final TreeMap<Integer, byte[]> entries = new TreeMap<>();
    static final TreeMap<Integer, Integer> banks = new TreeMap<>();

    static void put(int id, int bank, byte[] data) {
        entries.put(id, data);
        banks.put(id, bank);
    }

    public static void main(String[] args) throws IOException {
        text(Path.of("data/NBCO/text.txt"));
        put(53, 1, sprite(0x203060, 0x203060, 60, 40));           // loading-screen image
        tables();
        put(61, 2, font());
        put(60, 3, frontEnd());
        put(66, 3, sprite(0xc0c0c0, 0xc0c0c0, 6, 6));             // menu list icon
        put(106, 9, inGame());
        int[][] art = {                                  // id, bank, colour, width, height, colour of odd animations
            { 93, 9, 0xff8020, 12, 8 }, { 94, 9, 0xe0f0ff, 10, 6 },            // action queue: hit, miss splash
            { 95, 5, 0xffff80, 4, 4 }, { 96, 5, 0xffff80, 4, 4 }, { 97, 5, 0xffff80, 4, 4 }, { 98, 5, 0xffff80, 4, 4 }, // shots
            { 99, 9, 0x80c0ff, 10, 10 }, { 100, 9, 0x8080ff, 20, 30 }, { 102, 9, 0xff4040, 8, 8 },  // action icon, overlay, target
            { 103, 9, 0xffffff, 6, 6 }, { 104, 9, 0xc0d0ff, 8, 4, 0xff3020 }, { 105, 9, 0x4060ff, 10, 6 },  // map marker; miss and hit marks; splash
            { 107, 10, 0xffff00, 10, 6 }, { 108, 10, 0xff0000, 8, 4 }, { 109, 10, 0x80ff80, 16, 16 }, // cursor, target, icon
            { 111, 10, 0xffffff, 4, 4 }, { 112, 10, 0xffffff, 4, 4 },   // pips, effects
            { 113, 10, 0xffc000, 4, 4 }, { 114, 10, 0xffc000, 4, 4 }, { 115, 10, 0xffc000, 4, 4 },  // projectiles
            { 116, 10, 0xffc000, 4, 4 }, { 117, 10, 0xffc000, 4, 4 },
            { 118, 11, 0x3050ff, 30, 14 }, { 119, 11, 0x3050ff, 30, 14 }, { 120, 11, 0xff5030, 30, 14 }, { 121, 11, 0xff5030, 30, 14 }, // side banners
            { 142, 7, 0x1850a0, 32, 16 } };                                   // tile set
        for (int[] a : art) {
            put(a[0], a[1], sprite(a[2], a.length > 5 ? a[5] : a[2], a[3], a[4]));
        }
        put(110, 10, pips());
        for (int length = 2; length <= 4; length++) {                        // units of army 0 and 1 by length
            put(142 + length, 6, unit(0x909090, 0x404040, length));
            put(145 + length, 6, unit(0xb07060, 0x502820, length));
        }
        put(143, 7, map());
        write(Path.of("src/main/resources/NBCO"));
    }

    // Bank 0: text section s is entry s. Lines "s.i text"; "s.i #n" is n blank bytes that the game writes into.
    static final TreeMap<Integer, TreeMap<Integer, byte[]>> sections = new TreeMap<>();

    static void text(Path source) throws IOException {
        for (String line : Files.readAllLines(source, StandardCharsets.UTF_8)) {
            if (line.isBlank() || line.startsWith("//")) {
                continue;
            }
            int space = line.indexOf(' ');
            String[] at = line.substring(0, space).split("\\.");
            String words = line.substring(space + 1).replace("\\n", "\n");
            byte[] bytes = words.startsWith("#") ? new byte[Integer.parseInt(words.substring(1))]
                    : words.getBytes(StandardCharsets.ISO_8859_1);
            sections.computeIfAbsent(Integer.parseInt(at[0]), k -> new TreeMap<>()).put(Integer.parseInt(at[1]), bytes);
        }
        for (int s = 0; s < 53; s++) {
            TreeMap<Integer, byte[]> items = sections.getOrDefault(s, new TreeMap<>());
            Out o = new Out();
            int count = items.isEmpty() ? 0 : items.lastKey() + 1;
            o.u8(count);
            for (int i = 0; i < count; i++) {
                byte[] b = items.getOrDefault(i, new byte[0]);
                if (b.length >= 255) {
                    o.u8(255);
                    o.u16(b.length);
                } else {
                    o.u8(b.length);
                }
                o.bytes(b);
            }
            put(s, 0, o.done());
        }
    }

    // Unit types 0-7 as in text sections 20 (names) and 21 (list names), then the pickups 19-22;
    // the others are unused.
    static final int[][] UNITS = {   // length, action type of its special (-1 none), fighting
        { 3, 0, 1 }, { 2, 1, 1 }, { 3, 3, 1 }, { 0, -1, 0 }, { 4, 4, 1 }, { 3, 6, 1 }, { 2, -1, 1 }, { 2, -1, 1 } };

    static void tables() {
        Out units = new Out();
        units.s32(24);
        for (int t = 0; t < 24; t++) {
            boolean pickup = t >= 19 && t <= 22;
            int[] u = t < UNITS.length ? UNITS[t] : new int[] { pickup ? 1 : 0, -1, 0 };
            // name, list name, help dialog, length, draw height, action type, fighting, can be
            // targeted (not an obstacle)
            for (int v : new int[] { 5120 + t, 5376 + t, 20 + t % 8, u[0], 0, u[1], u[2], u[2] == 1 || pickup ? 1 : 0 }) {
                units.u16(v);
            }
            // sprite per army, and the one drawn for a sunk unit (by the unit's length, 2 to 4);
            // pickups have none
            int army0 = pickup ? -1 : u[0] < 2 ? 144 : 142 + u[0], army1 = pickup ? -1 : army0 + 3;
            units.s32(2);
            units.u16(army0);
            units.u16(army1);
            units.s32(2);
            units.u16(army0);
            units.u16(army1);
        }
        put(54, 2, units.done());

        Out levels = new Out();
        levels.s32(11);
        for (int l = 0; l < 11; l++) {
            levels.u16(142);       // tile set
            levels.u16(143);       // map
            levels.u16(-1);
            levels.u8(1);          // variants
            levels.s32(3);         // grid colour per variant
            for (int v = 0; v < 3; v++) {
                levels.s32(0x4080c0);
            }
            // colour pairs: unit cell, miss, sunk unit, pickup ("B")
            int[] colours = { 0x606060, 0x909090, 0x2040a0, 0x4070d0, 0x602020, 0xc04040, 0x806000, 0xe0c000 };
            for (int c : colours) {
                levels.s32(3);
                levels.s32(c);
                levels.s32(c);
                levels.s32(c);
            }
        }
        put(55, 2, levels.done());

        // lines of a dialog, one at a time: speaker (0 the player's side, 1 the other), text
        // (section 30, then 35 where there is a second line)
        Out dialogs = new Out();
        dialogs.s32(74);
        for (int d = 0; d < 74; d++) {
            int speaker = d >= 5 && d <= 14 || d >= 51 && d <= 55 || d == 73 ? 1 : 0;
            boolean second = sections.get(35).containsKey(d);
            dialogs.u8(0);
            dialogs.s32(second ? 4 : 2);
            dialogs.u16(speaker);
            dialogs.u16(7680 + d);
            if (second) {
                dialogs.u16(speaker);
                dialogs.u16(8960 + d);
            }
        }
        put(56, 2, dialogs.done());

        // header, body (sections 31, 32), image (section 34, -1 none), type: 5 short, 8 whole
        // screen until a key, 4 the hint (the stage's tip as its image)
        Out messages = new Out();
        messages.s32(65);
        for (int m = 0; m < 65; m++) {
            int type = m == 43 ? 4 : m >= 37 && m <= 42 ? 8 : 5;
            messages.u16(m == 35 ? 10754 : m >= 37 && m <= 42 ? -1 : 7936 + m);
            messages.u16(m == 43 ? -1 : 8192 + m);
            messages.u16(m == 35 ? 9992 : m >= 37 && m <= 42 ? 8704 + m : -1);
            messages.u16(type);
        }
        put(57, 2, messages.done());

        Out tips = new Out();      // text, the message once the tip is done
        tips.s32(18);
        for (int t = 0; t < 18; t++) {
            tips.u16(8448 + t);
            tips.u16(44);
        }
        put(58, 2, tips.done());

        Out sine = new Out();
        sine.s32(91);
        for (int a = 0; a <= 90; a++) {
            sine.u16((int) Math.round(Math.sin(Math.toRadians(a)) * 16384));
        }
        put(59, 2, sine.done());

        // Stage 0, the tutorial: the other side never fires (flag 2) and its fleet is placed;
        // the acting unit is chosen every turn (0x80) and hits charge the special (0x100).
        // Stages 1-18 count for the progress (0x800); from 4 on as the tutorial, from 10 on a hit
        // also shoots again (0x20). The other side's fleet hides pickups from stage 2 on.
        Out stages = new Out();
        stages.s32(19);
        int[] hints = { -1, -1, 5, 3, 11, 14, 13, 16 };
        for (int st = 0; st < 19; st++) {
            int flags = st == 0 ? 0x182 : 0x800 | (st >= 4 ? 0x180 : 0) | (st >= 10 ? 0x20 : 0);
            stages.u8(-1);                                 // no base stage
            stages.s32(flags);
            stages.u16(-1);
            stages.u16(5632 + st);                         // title
            stages.u16(5888 + st);                         // description
            // hint, shots (0: own units), columns, rows, theme, variant, player army, player side,
            // opponent side, other army, (unused), side to start
            for (int v : new int[] { st < hints.length ? hints[st] : -1, 0, 8, 8, 0, 0, 0, 0, -1, -1, -1, 0 }) {
                stages.u8(v);
            }
            for (int side = 0; side < 2; side++) {
                if (st == 0 && side == 1) {                // type, x, y, direction
                    stages.s32(8);
                    for (int v : new int[] { 1, 1, 1, 0, 2, 4, 5, 1 }) {
                        stages.u8(v);
                    }
                    continue;
                }
                int[] fleet = st == 0 ? new int[] { 0, 1 } : new int[] { 0, 1, 2, 4, 5 };
                if (side == 1 && st >= 2) {
                    fleet = concat(fleet, st >= 4 ? new int[] { 19, 20, 22 } : new int[] { 19, 22 });
                }
                stages.s32(fleet.length * 2);
                for (int t : fleet) {
                    stages.u8(t);
                    stages.u8(-1);
                }
            }
        }
        put(62, 2, stages.done());
    }

    // The scene: 14 x 32 tiles of sea; board 0 above board 1, both up to 8 x 8, with room around
    // them for the camera, which keeps to a board. A board's corner sits at x = 0 and y = 8 modulo
    // the 32 x 16 tile, as the map buffer's cells are drawn.
    static byte[] map() {
        Out o = new Out();
        o.u8(14);
        o.u8(32);
        o.s32(0);
        for (int i = 0; i < 14 * 32; i++) {
            o.u8(0);
        }
        o.s32(6);
        for (int[] e : new int[][] { { 0, 96, 184 }, { 1, 96, 376 } }) {
            o.u16(e[0]);
            o.u16(e[1]);
            o.u16(e[2]);
        }
        return o.done();
    }


    // ---- UI scripts: u16 node count, rule count, code length, code, script length, script.
    // Node n is the n-th definition: kind, child count, 0; attributes (kind 0: flags, x, y, w, h,
    // scroll x, scroll y; kinds 1 text, 3 box: the same and text or outline colour, palette or fill
    // colour, text flags or radius); a handler mask and a script offset per handler; two override
    // blocks (mask, values) for states 1 and 2. Flags: 1 takes events, 0x80 hides the layers below.
    static final class Ui {
        final List<char[]> defs = new ArrayList<>();
        final StringBuilder script = new StringBuilder();

        // Defines node id (the ones between are empty); handlers: event, then script commands.
        void node(int id, int kind, int children, int[] attrs, int[]... handlers) {
            if (defs.size() >= id) {
                throw new IllegalStateException("node " + id + " defined out of order");
            }
            while (defs.size() < id - 1) {
                defs.add(new char[] { 4, 0, 0, 0, 0, 0 });
            }
            StringBuilder d = new StringBuilder();
            d.append((char) kind).append((char) children).append((char) 0);
            for (int a : attrs) {
                d.append((char) a);
            }
            int mask = 0;
            for (int[] h : handlers) {
                mask |= 1 << h[0];
            }
            d.append((char) mask);
            for (int event = 0; event < 16; event++) {
                for (int[] h : handlers) {
                    if (h[0] == event) {
                        d.append((char) script.length());
                        for (int k = 1; k < h.length; k++) {
                            script.append((char) h[k]);
                        }
                        script.append((char) 0);
                    }
                }
            }
            // focused text in palette 1
            d.append((char) (kind == 1 ? 1 << 8 : 0));
            if (kind == 1) {
                d.append((char) 1);
            }
            d.append((char) 0);
            defs.add(d.toString().toCharArray());
        }

        byte[] done() {
            Out o = new Out();
            int code = 0;
            for (char[] d : defs) {
                code += d.length;
            }
            o.u16(defs.size());
            o.u16(defs.size());
            o.u16(code);
            for (char[] d : defs) {
                for (char c : d) {
                    o.u16(c);
                }
            }
            o.u16(script.length());
            for (int i = 0; i < script.length(); i++) {
                o.u16(script.charAt(i));
            }
            return o.done();
        }
    }

    // A screen: a box over the whole screen, a title and a column of items from node first + 3 on,
    // then a line of text (footer, -1 none) at the bottom. Up and down move between the items
    // (round), select runs the item's commands, the right soft key runs back.
    static void screen(Ui ui, int first, int title, int[] items, int[][] selects, int[] back, int footer) {
        int n = items.length;
        ui.node(first, 0, n + (footer == -1 ? 2 : 3), new int[] { 0x81, 0, 0, 176, 220, 0, 0 }, new int[] { 8, 1, first + 3 }, concat(new int[] { 5 }, back));
        ui.node(first + 1, 3, 0, new int[] { 0, 0, 0, 176, 220, 0, 0, 0x000, 0x124, 0 });
        ui.node(first + 2, 1, 0, new int[] { 0, 0, 15, 176, 20, 0, 0, title, 1, 0 });
        for (int i = 0; i < n; i++) {
            int id = first + 3 + i;
            ui.node(id, 1, 0, new int[] { 1, 0, n > 8 ? 38 + 18 * i : 45 + 20 * i, 176, 18, 0, 0, items[i], 0, 0 },
                    new int[] { 0, 1, i == 0 ? id + n - 1 : id - 1 }, new int[] { 1, 1, i == n - 1 ? first + 3 : id + 1 },
                    concat(new int[] { 4 }, selects[i]));
        }
        if (footer != -1) {
            ui.node(first + 3 + n, 1, 0, new int[] { 0, 0, 205, 176, 14, 0, 0, footer, 3, 0 });
        }
    }

    // The screen after a stage (from node root): the results table that the game draws over node
    // root + 3 (its paint hook, 6 rows), the rank, the total score, the best score and the
    // difficulty reached, then items. On creation the scores are written (141) and the options
    // and progress stored (190).
    static void results(Ui ui, int root, int[] items, int[][] selects) {
        int[][] rows = { { 6672, 6673 }, { 1307, 3853 }, { 1309, 3850 }, { 9984, 9992 } };
        int n = items.length, first = root + 4 + 2 * rows.length;
        ui.node(root, 0, 3 + 2 * rows.length + n, new int[] { 0x81, 0, 0, 176, 220, 0, 0 },
                cmds(new int[] { 8 }, command(141, 0, 0), command(190, 0, 0), new int[] { 1, first }), cmds(new int[] { 5 }, POP, push(1)));
        ui.node(root + 1, 3, 0, new int[] { 0, 0, 0, 176, 220, 0, 0, 0x000, 0x124, 0 });
        ui.node(root + 2, 4, 0, new int[0]);
        ui.node(root + 3, 0, 0, new int[] { 0x201, 0, 0, 176, 150, 0, 0 });
        for (int r = 0; r < rows.length; r++) {
            ui.node(root + 4 + 2 * r, 1, 0, new int[] { 0, 5, 112 + 13 * r, 80, 13, 0, 0, rows[r][0], 0, 0x1000 });
            ui.node(root + 5 + 2 * r, 1, 0, new int[] { 0, 60, 112 + 13 * r, 111, 13, 0, 0, rows[r][1], 1, 0x2000 });
        }
        for (int i = 0; i < n; i++) {
            int id = first + i;
            ui.node(id, 1, 0, new int[] { 1, 0, 170 + 20 * i, 176, 18, 0, 0, items[i], 0, 0 },
                    new int[] { 0, 1, i == 0 ? id + n - 1 : id - 1 }, new int[] { 1, 1, i == n - 1 ? first : id + 1 },
                    concat(new int[] { 4 }, selects[i]));
        }
    }

    // Options from node first: each setting is two items side by side, the one in force focused
    // (commands 171-174 focus it); select sets the other value (189), back stores them (190).
    static void options(Ui ui, int first) {
        int[][] rows = { // show command, option, text of value 1 (left), of value 0 (right)
            { 171, 0, 1288, 1289 }, { 172, 4, 1290, 1291 }, { 173, 3, 1292, 1293 }, { 174, 5, 1294, 1295 } };
        ui.node(first, 0, 2 + 2 * rows.length, new int[] { 0x81, 0, 0, 176, 220, 0, 0 },
                concat(new int[] { 8 }, command(171, first + 3, first + 4)), cmds(new int[] { 5 }, command(190, 0, 0), POP));
        ui.node(first + 1, 3, 0, new int[] { 0, 0, 0, 176, 220, 0, 0, 0, 0x124, 0 });
        ui.node(first + 2, 1, 0, new int[] { 0, 0, 15, 176, 20, 0, 0, 1284, 1, 0 });
        for (int r = 0; r < rows.length; r++) {
            int left = first + 3 + 2 * r;
            int up = first + 3 + 2 * ((r + rows.length - 1) % rows.length), down = first + 3 + 2 * ((r + 1) % rows.length);
            int[] upShow = rows[(r + rows.length - 1) % rows.length], downShow = rows[(r + 1) % rows.length];
            for (int k = 0; k < 2; k++) {
                // story: value 0 is the left one
                int value = rows[r][0] == 174 ? k : 1 - k;
                int set = 1 - value;
                ui.node(left + k, 1, 0, new int[] { 1, 88 * k, 50 + 25 * r, 88, 18, 0, 0, rows[r][2 + k], 0, 0 },
                        concat(new int[] { 0 }, upShow[0] == 174 ? command(174, up, up + 1) : command(upShow[0], up, up + 1)),
                        concat(new int[] { 1 }, downShow[0] == 174 ? command(174, down, down + 1) : command(downShow[0], down, down + 1)),
                        cmds(new int[] { 4 }, command(189, rows[r][1], set), new int[] { 1, left + 1 - k }));
            }
        }
    }

    static int[] concat(int[] a, int... b) {
        int[] r = new int[a.length + b.length];
        System.arraycopy(a, 0, r, 0, a.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    // Script command 11: a game command with its two values, on the node itself.
    static int[] command(int type, int value, int z) {
        return new int[] { 11, 0, type, value, z };
    }

    static int[] cmds(int[]... commands) {
        int[] r = new int[0];
        for (int[] c : commands) {
            r = concat(r, c);
        }
        return r;
    }

    static final int[] POP = { 14, 0, 1 };

    static int[] push(int node) {
        return new int[] { 13, node };
    }

    // Script 60, the front end: 267 the title, 1 the main menu, 20 options, 40 help, 553 the
    // screen after a stage won, 578 after one lost, 597 after a quick game or two players (the
    // game draws the results table over 556, 581 and 600), 1050 about (1055 its text box).
    static byte[] frontEnd() {
        Ui ui = new Ui();
        int[] quick = cmds(command(129, 0, 0), command(130, 16, 8), command(130, 17, 8), command(130, 18, 65535),
                command(130, 19, 65535), command(130, 20, 0), command(130, 21, 65535), command(130, 26, 0),
                command(130, 14, 5658), command(130, 27, 0), command(130, 30, 0), command(130, 30, 1),
                command(130, 30, 2), command(130, 30, 4));
        int[] start = command(164, 0, 0);
        screen(ui, 1, 1280, new int[] { 1282, 1297, 1283, 1299, 1284, 1285, 1286, 1308, 1287 }, new int[][] {
                cmds(command(132, 65534, 0), start),
                cmds(command(132, 0, 0), start),
                cmds(quick, command(128, 0, 0)),
                cmds(quick, command(130, 1, 1), command(130, 3, 1), command(128, 0, 0)),
                push(20),
                push(40),
                cmds(command(208, 0, 0), push(1050)),
                command(185, 0, 0),
                command(134, 0, 0) }, new int[0], 2687);
        options(ui, 20);
        // help: the keys; any key goes back
        ui.node(40, 0, 3, new int[] { 0x81, 0, 0, 176, 220, 0, 0 }, new int[] { 8, 1, 43 });
        ui.node(41, 3, 0, new int[] { 0, 0, 0, 176, 220, 0, 0, 0, 0x124, 0 });
        ui.node(42, 1, 0, new int[] { 0, 0, 15, 176, 20, 0, 0, 1285, 1, 0 });
        ui.node(43, 1, 0, new int[] { 1, 5, 40, 166, 150, 0, 0, 1301, 0, 0x9000 }, cmds(new int[] { 6 }, POP));
        // the title, first after start-up: any key opens the main menu. It sets the screens after
        // a stage: won, lost, and for the quick game (stage 26) the same one either way.
        ui.node(267, 0, 3, new int[] { 0x81, 0, 0, 176, 220, 0, 0 },
                cmds(new int[] { 8 }, command(179, 65535, 553), command(180, 65535, 553), command(181, 65535, 578), command(182, 65535, 578),
                        command(179, 26, 597), command(180, 26, 597), command(181, 26, 597), command(182, 26, 597), new int[] { 1, 270 }));
        ui.node(268, 3, 0, new int[] { 0, 0, 0, 176, 220, 0, 0, 0, 0x124, 0 });
        ui.node(269, 1, 0, new int[] { 0, 0, 80, 176, 20, 0, 0, 1280, 1, 0 });
        ui.node(270, 1, 0, new int[] { 1, 0, 150, 176, 20, 0, 0, 1281, 0, 0 }, cmds(new int[] { 6 }, POP, push(1)));
        int[] menu = cmds(POP, push(1));
        results(ui, 553, new int[] { 1305, 1303 }, new int[][] { cmds(command(132, 65531, 0), start), menu });
        results(ui, 578, new int[] { 1306, 1303 }, new int[][] { cmds(command(132, 65532, 0), start), menu });
        results(ui, 597, new int[] { 1303 }, new int[][] { menu });
        // about: the scrolling text box 1055, whose text the game draws
        ui.node(1050, 0, 5, new int[] { 0x81, 0, 0, 176, 220, 0, 0 }, new int[] { 8, 1, 1055 });
        ui.node(1051, 3, 0, new int[] { 0, 0, 0, 176, 220, 0, 0, 0, 0x124, 0 });
        ui.node(1052, 1, 0, new int[] { 0, 0, 10, 176, 20, 0, 0, 1286, 1, 0 });
        ui.node(1053, 4, 0, new int[0]);
        ui.node(1054, 4, 0, new int[0]);
        ui.node(1055, 0, 0, new int[] { 0x201, 0, 35, 176, 180, 0, 0 }, cmds(new int[] { 6 }, POP));
        return ui.done();
    }

    // Script 106, in play: 1 the pause menu (4 resume; fire and special act with the unit chosen
    // in state 12), 14 the fleets, 20 options, 78 and 82 won and lost, 85 the stage's end.
    static byte[] inGame() {
        Ui ui = new Ui();
        int[][] items = { { 1537, 195 }, { 1547, 2020 }, { 1548, 2021 }, { 1538, 139 }, { 1539, 199 }, { 1542, 140 }, { 1541, 20 }, { 1540, 200 } };
        ui.node(1, 0, 2 + items.length, new int[] { 0x81, 20, 16, 136, 188, 0, 0 }, cmds(new int[] { 8, 1, 4 }),
                cmds(new int[] { 5 }, command(195, 0, 0)));
        ui.node(2, 3, 0, new int[] { 0, 0, 0, 136, 188, 0, 0, 0x888, 0x124, 4 });
        ui.node(3, 1, 0, new int[] { 0, 0, 3, 136, 18, 0, 0, 1536, 1, 0 });
        for (int i = 0; i < items.length; i++) {
            int id = 4 + i, c = items[i][1];
            // 2020 and 2021: act with the chosen unit (202), then close the menu (195)
            int[] select = c < 128 ? push(c) : c == 140 ? push(14) : c >= 2020 ? cmds(command(202, c - 2020, 0), command(195, 0, 0)) : command(c, 0, 0);
            ui.node(id, 1, 0, new int[] { 1, 0, 22 + 20 * i, 136, 18, 0, 0, items[i][0], 0, 0 },
                    new int[] { 0, 1, i == 0 ? 3 + items.length : id - 1 }, new int[] { 1, 1, i == items.length - 1 ? 4 : id + 1 },
                    concat(new int[] { 4 }, select));
        }
        // the fleets (14): a box, and over it node 16, which the game fills (its paint hook) and
        // sizes (140); left and right show the other fleet, select or back close it
        ui.node(14, 0, 2, new int[] { 0x81, 8, 0, 160, 220, 0, 0 });
        ui.node(15, 3, 0, new int[] { 0x200, 0, 40, 160, 140, 0, 0, 0x888, 0x124, 4 });
        ui.node(16, 0, 0, new int[] { 0x201, 0, 40, 160, 140, 0, 0 },
                cmds(new int[] { 8 }, command(140, 1, 0), new int[] { 1, 16 }), cmds(new int[] { 2 }, command(140, 0, 0)),
                cmds(new int[] { 3 }, command(140, 0, 0)), cmds(new int[] { 4 }, POP), cmds(new int[] { 5 }, POP));
        options(ui, 20);
        // won (78, side name in 81) and lost (82): any key goes on
        ui.node(78, 0, 3, new int[] { 0x81, 20, 70, 136, 60, 0, 0 }, cmds(new int[] { 8, 1, 81 }));
        ui.node(79, 3, 0, new int[] { 0, 0, 0, 136, 60, 0, 0, 0x888, 0x124, 4 });
        ui.node(80, 1, 0, new int[] { 0, 0, 8, 136, 20, 0, 0, 1543, 1, 0 });
        ui.node(81, 1, 0, new int[] { 1, 0, 32, 136, 20, 0, 0, 11777, 0, 0 }, cmds(new int[] { 6 }, POP));
        ui.node(82, 0, 2, new int[] { 0x81, 20, 70, 136, 60, 0, 0 }, cmds(new int[] { 8, 1, 84 }));
        ui.node(83, 3, 0, new int[] { 0, 0, 0, 136, 60, 0, 0, 0x888, 0x124, 4 });
        ui.node(84, 1, 0, new int[] { 1, 0, 20, 136, 20, 0, 0, 1544, 1, 0 }, cmds(new int[] { 6 }, POP));
        // the stage's end: the rank and Continue, back to the menus (the results screen)
        ui.node(85, 0, 4, new int[] { 0x81, 20, 60, 136, 100, 0, 0 }, cmds(new int[] { 8, 1, 89 }));
        ui.node(86, 3, 0, new int[] { 0, 0, 0, 136, 100, 0, 0, 0x888, 0x124, 4 });
        ui.node(87, 1, 0, new int[] { 0, 0, 8, 136, 20, 0, 0, 1545, 1, 0 });
        ui.node(88, 1, 0, new int[] { 0, 0, 38, 136, 20, 0, 0, 6673, 0, 0 });
        ui.node(89, 1, 0, new int[] { 1, 0, 72, 136, 20, 0, 0, 1546, 0, 0 }, cmds(new int[] { 4 }, command(200, 0, 0)));
        return ui.done();
    }

    // Glyphs ' ' .. '~' (frame b - 32), white, yellow, cyan and grey palettes, 11 px high.
    static byte[] font() {
        Font f = new Font("SansSerif", Font.PLAIN, 10);
        int[][] palettes = { { 0, 0xffffff }, { 0, 0xffe040 }, { 0, 0x80e0ff }, { 0, 0xa0a0a0 } };
        List<int[]> frames = new ArrayList<>();
        List<Integer> widths = new ArrayList<>();
        for (char c = 32; c < 127; c++) {
            BufferedImage img = new BufferedImage(12, 11, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = img.createGraphics();
            g.setFont(f);
            g.setColor(Color.WHITE);
            g.drawString(String.valueOf(c), 0, 9);
            int w = c == ' ' ? 4 : g.getFontMetrics().charWidth(c) + 1;
            int[] px = new int[w * 11];
            for (int y = 0; y < 11; y++) {
                for (int x = 0; x < w && x < 12; x++) {
                    px[y * w + x] = (img.getRGB(x, y) & 0xff) > 100 ? 1 : 0;
                }
            }
            frames.add(px);
            widths.add(w);
        }
        Out o = new Out();
        palettes(o, palettes);
        o.u16(frames.size());
        for (int i = 0; i < frames.size(); i++) {
            o.u8(widths.get(i));
            o.u8(11);
            o.u8(0);
            o.u8(0);
            for (int p : frames.get(i)) {
                o.u8(p);
            }
        }
        o.u8(0);
        return o.done();
    }

    // A placeholder: 20 frames, w x h of one colour centred on the point drawn at, frames 10-19 in
    // the colour of odd animations, the same in 4 palettes; 8 animations of 20 frames (more than the
    // code indexes of any sprite).
    static byte[] sprite(int rgb, int odd, int w, int h) {
        int frames = 20, animations = 8, length = 20;
        Out o = new Out();
        palettes(o, new int[][] { { 0, rgb, odd }, { 0, rgb, odd }, { 0, rgb, odd }, { 0, rgb, odd } });
        o.u16(frames);
        for (int i = 0; i < frames; i++) {
            o.u8(w);
            o.u8(h);
            o.u8(-w / 2);
            o.u8(-h / 2);
            for (int p = 0; p < w * h; p++) {
                o.u8(i < 10 ? 1 : 2);
            }
        }
        o.u8(animations);
        for (int a = 0; a < animations; a++) {
            o.u8(length);
            for (int k = 0; k < length; k++) {
                o.u8((a % 2) * 10 + k % 10);
            }
        }
        return o.done();
    }

    // The pips of a unit's cells: frame 0 hit, frame 1 whole; animation = army.
    static byte[] pips() {
        Out o = new Out();
        palettes(o, new int[][] { { 0, 0x505050, 0x40ff40 }, { 0, 0x505050, 0x40ff40 }, { 0, 0x505050, 0x40ff40 }, { 0, 0x505050, 0x40ff40 } });
        o.u16(2);
        for (int f = 0; f < 2; f++) {
            o.u8(5);
            o.u8(5);
            o.u8(0);
            o.u8(0);
            for (int p = 0; p < 25; p++) {
                o.u8(1 + f);
            }
        }
        o.u8(2);
        for (int a = 0; a < 2; a++) {
            o.u8(2);
            o.u8(0);
            o.u8(1);
        }
        return o.done();
    }

    // A unit of the given length: frame d (and d + 4, the look of animation 1) faces direction d,
    // the cells it covers from its first one, drawn at that cell's left corner (a cell is 32 x 16;
    // directions 0 to 3 step 16,-8; -16,-8; -16,8; 16,8).
    static byte[] unit(int fill, int edge, int length) {
        int[][] steps = { { 16, -8 }, { -16, -8 }, { -16, 8 }, { 16, 8 } };
        Out o = new Out();
        palettes(o, new int[][] { { 0, fill, edge }, { 0, fill, edge }, { 0, fill, edge }, { 0, fill, edge } });
        o.u16(8);
        for (int f = 0; f < 8; f++) {
            int sx = steps[f % 4][0] * (length - 1), sy = steps[f % 4][1] * (length - 1);
            int left = Math.min(0, sx), top = Math.min(0, sy) - 8;
            int w = Math.abs(sx) + 33, h = Math.abs(sy) + 17;
            BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = img.createGraphics();
            for (int c = 0; c < length; c++) {
                int x = steps[f % 4][0] * c - left, y = steps[f % 4][1] * c - top;
                int[] px = { x + 4, x + 16, x + 28, x + 16 }, py = { y, y - 6, y, y + 6 };
                g.setColor(new Color(2, 2, 2));
                g.fillPolygon(px, py, 4);
                g.setColor(new Color(1, 1, 1));
                g.drawPolygon(px, py, 4);
            }
            o.u8(w);
            o.u8(h);
            o.u8(left);
            o.u8(top);
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    int index = img.getRGB(x, y) & 0xff;
                    o.u8(index == 2 ? 1 : index == 1 ? 2 : 0);
                }
            }
        }
        o.u8(2);
        for (int a = 0; a < 2; a++) {
            o.u8(4);
            for (int k = 0; k < 4; k++) {
                o.u8(a * 4 + k);
            }
        }
        return o.done();
    }

    static void palettes(Out o, int[][] palettes) {
        o.u8(palettes.length);
        for (int[] p : palettes) {
            o.u8(p.length);
            for (int c : p) {
                o.s32(c);
            }
        }
    }

    static void write(Path dir) throws IOException {
        Files.createDirectories(dir);
        int count = entries.lastKey() + 1;
        int bankCount = banks.values().stream().mapToInt(Integer::intValue).max().getAsInt() + 2;
        Out info = new Out();
        info.u8(bankCount);
        info.s32(count);
        List<List<byte[]>> content = new ArrayList<>();
        for (int b = 0; b < bankCount; b++) {
            content.add(new ArrayList<>());
        }
        for (int id = 0; id < count; id++) {
            // ids nothing uses are empty entries of a bank of their own
            int bank = banks.getOrDefault(id, bankCount - 1);
            byte[] data = entries.getOrDefault(id, new byte[0]);
            info.s32(bank << 24 | content.get(bank).size());
            content.get(bank).add(data);
        }
        Files.write(dir.resolve("info.bar"), info.done());
        for (int b = 0; b < bankCount; b++) {
            Out o = new Out();
            o.s32(content.get(b).size());
            for (byte[] e : content.get(b)) {
                o.s32(e.length);
                o.bytes(e);
            }
            Files.write(dir.resolve(String.format("data%03d.bar", b)), o.done());
        }
    }

    static final class Out {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final DataOutputStream out = new DataOutputStream(bytes);

        void u8(int v) { try { out.writeByte(v); } catch (IOException e) { throw new RuntimeException(e); } }
        void u16(int v) { try { out.writeShort(v); } catch (IOException e) { throw new RuntimeException(e); } }
        void s32(int v) { try { out.writeInt(v); } catch (IOException e) { throw new RuntimeException(e); } }
        void bytes(byte[] b) { try { out.write(b, 0, b.length); } catch (IOException e) { throw new RuntimeException(e); } }
        byte[] done() { return bytes.toByteArray(); }
    }
}
