/*
 * Stand-in (test only, not shipped): draws the picture captcha that the account server's
 * captcha answers carry (CAPTCHA_URL, errors 1101-1103).
 * Letters are a 5x7 grid of filled rectangles, no fonts, so it works in a bare container.
 */
package standin;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import javax.imageio.ImageIO;

final class CaptchaImage {

    /** Characters a captcha is made of (no 0/O, 1/I, 2/Z, 8/B look-alikes). */
    static final String ALPHABET = "ACDEFHKLMNPRTUVWXY345679";

    private static final String[] GLYPHS = {
        ".###.#...##...#######...##...##...#", // A
        ".#####....#....#....#....#.....####", // C
        "####.#...##...##...##...##...#####.", // D
        "######....#....####.#....#....#####", // E
        "######....#....####.#....#....#....", // F
        "#...##...##...#######...##...##...#", // H
        "#...##..#.#.#..##...#.#..#..#.#...#", // K
        "#....#....#....#....#....#....#####", // L
        "#...###.###.#.##.#.##...##...##...#", // M
        "#...###..##.#.##..###...##...##...#", // N
        "####.#...##...#####.#....#....#....", // P
        "####.#...##...#####.#.#..#..#.#...#", // R
        "#####..#....#....#....#....#....#..", // T
        "#...##...##...##...##...##...#.###.", // U
        "#...##...##...##...##...#.#.#...#..", // V
        "#...##...##...##.#.##.#.###.###...#", // W
        "#...##...#.#.#...#...#.#.#...##...#", // X
        "#...##...#.#.#...#....#....#....#..", // Y
        "####.....#....#.###.....#....#####.", // 3
        "#...##...##...######....#....#....#", // 4
        "######....#....####.....#....#####.", // 5
        ".###.#....#....####.#...##...#.###.", // 6
        "#####....#...#...#....#....#....#..", // 7
        ".###.#...##...#.####....#....#.###.", // 9
    };

    private static final Map<Character, String> GLYPH_BY_CHAR = new HashMap<>();

    static {
        for (int i = 0; i < ALPHABET.length(); i++) {
            GLYPH_BY_CHAR.put(ALPHABET.charAt(i), GLYPHS[i]);
        }
    }

    private static final int CELL = 4;
    private static final int GAP = 8;

    private static final Random RANDOM = new SecureRandom();

    private CaptchaImage() {
    }

    /** A new captcha text of the given length. */
    static String newText(int length) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) {
            sb.append(ALPHABET.charAt(RANDOM.nextInt(ALPHABET.length())));
        }
        return sb.toString();
    }

    /** The text drawn as a PNG, standard Base64 without line breaks. */
    static String toBase64Png(String text) {
        int glyphW = 5 * CELL;
        int glyphH = 7 * CELL;
        int width = GAP + text.length() * (glyphW + GAP);
        int height = glyphH + 2 * GAP;
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        try {
            g.setColor(new Color(0xEE, 0xEE, 0xE4));
            g.fillRect(0, 0, width, height);
            // light speckles so the picture is not a plain font rendering
            g.setColor(new Color(0xC8, 0xC8, 0xBE));
            for (int i = 0; i < 40; i++) {
                g.fillRect(RANDOM.nextInt(width), RANDOM.nextInt(height), 2, 2);
            }
            g.setColor(new Color(0x30, 0x38, 0x60));
            for (int c = 0; c < text.length(); c++) {
                String glyph = GLYPH_BY_CHAR.get(text.charAt(c));
                if (glyph == null) {
                    continue;
                }
                int x0 = GAP + c * (glyphW + GAP);
                int y0 = GAP + RANDOM.nextInt(5) - 2;
                for (int row = 0; row < 7; row++) {
                    for (int col = 0; col < 5; col++) {
                        if (glyph.charAt(row * 5 + col) == '#') {
                            g.fillRect(x0 + col * CELL, y0 + row * CELL, CELL, CELL);
                        }
                    }
                }
            }
        } finally {
            g.dispose();
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", out);
        } catch (IOException e) {
            throw new IllegalStateException("cannot encode captcha png", e);
        }
        return Base64.getEncoder().encodeToString(out.toByteArray());
    }
}
