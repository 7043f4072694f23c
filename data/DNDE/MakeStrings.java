import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * Writes the DNDE text tables src/main/resources/DNDE/NAME.str from data/DNDE/NAME.txt.
 * Run by hand from the project root: java data/DNDE/MakeStrings.java
 *
 * .txt: a line "NNN text" is entry NNN (the text starts after the first space); other lines are
 * comments. .str (read by GameCanvas.loadStringTable): u16 LE count, then per entry u16 LE length
 * and that many bytes, one Latin-1 byte per char. minigame_2 gets its 1200 question entries from
 * the rule in quiz().
 */
public class MakeStrings {
    // The glyphs of the fonts, plus space, ^ (line break) and the quiz font's extra O-circumflex.
    static final String GLYPHS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ'!,.?&:/\u00a30123456789\u00a9@_*#-[]()\u00c4\u00c8\u00dc\u00cc\u00d6\" ^\u00d4";

    public static void main(String[] args) throws Exception {
        for (String name : new String[] {"strings_2", "aboutmaster_2", "aboutport_2", "introminigame_2"}) {
            write(name, read(name));
        }
        List<String> quiz = read("minigame_2");
        quiz(quiz);
        write("minigame_2", quiz);
    }

    static List<String> read(String name) throws Exception {
        List<String> entries = new ArrayList<>();
        for (String line : Files.readAllLines(Path.of("data/DNDE/" + name + ".txt"), StandardCharsets.UTF_8)) {
            if (line.isEmpty() || !Character.isDigit(line.charAt(0))) continue;
            int space = line.indexOf(' ');
            int id = Integer.parseInt(space < 0 ? line : line.substring(0, space));
            while (entries.size() <= id) entries.add("");
            entries.set(id, space < 0 ? "" : line.substring(space + 1));
        }
        return entries;
    }

    /**
     * Entries 0-1199: 8 groups of 150. In group g, slot c (0-24) is a question of kind 1 (c 0-9,
     * addition), 2 (c 10-17, multiplication) or 3 (c 18-24, multiply then subtract); entries
     * g*150+25+5c .. +3 are its answers and +4 the number of the right answer.
     */
    static void quiz(List<String> e) {
        while (e.size() < 1200) e.add("");
        for (int g = 0; g < 8; g++) {
            for (int c = 0; c < 25; c++) {
                String q;
                int right;
                if (c < 10) {
                    int k = g * 10 + c, a = 11 + k, b = 2 + k * 7 % 9;
                    q = a + " PLUS " + b;
                    right = a + b;
                } else if (c < 18) {
                    int k = g * 8 + c - 10, a = 2 + k % 8, b = 3 + k / 8;
                    q = a + " MAL " + b;
                    right = a * b;
                } else {
                    int k = g * 7 + c - 18, a = 3 + k % 7, b = 4 + k / 7, d = 1 + k % 5;
                    q = a + " MAL " + b + " MINUS " + d;
                    right = a * b - d;
                }
                int base = g * 150, pos = (g + c) % 4;
                int[] wrong = {right + 1, right - 1, right + 2};
                e.set(base + c, "WIE VIEL IST " + q + "?");
                for (int i = 0, w = 0; i < 4; i++) {
                    e.set(base + 25 + 5 * c + i, "" + (i == pos ? right : wrong[w++]));
                }
                e.set(base + 25 + 5 * c + 4, "" + (pos + 1));
            }
        }
    }

    static void write(String name, List<String> entries) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(entries.size() & 255);
        out.write(entries.size() >> 8);
        for (int id = 0; id < entries.size(); id++) {
            String s = entries.get(id);
            for (char ch : s.replace("%S", "").replace("%N", "").toCharArray()) {
                if (GLYPHS.indexOf(ch) < 0) throw new IllegalArgumentException(name + " " + id + ": no glyph for '" + ch + "'");
            }
            byte[] b = s.getBytes(StandardCharsets.ISO_8859_1);
            out.write(b.length & 255);
            out.write(b.length >> 8);
            out.write(b);
        }
        Path file = Path.of("src/main/resources/DNDE/" + name + ".str");
        Files.createDirectories(file.getParent());
        Files.write(file, out.toByteArray());
        System.out.println(file + ": " + entries.size() + " entries");
    }
}
