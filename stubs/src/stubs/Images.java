/*
 * Part of the stand-in for the app's servers (which can't be reached from here): draws the images
 * they answer with, as PNG: the captcha, the wallpaper, the QQ avatar and the QR code (zxing core).
 * Digits are drawn from a small built-in pixel font, so no system font is needed.
 */
package stubs;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.Random;
import javax.imageio.ImageIO;

final class Images {
    /** 5x7 glyphs of the digits 0-9, one string of 35 bits (row by row) each. */
    private static final String[] DIGITS = {
        "01110100011001110101110011000101110", "00100011000010000100001000010001110",
        "01110100010000100010001000100011111", "11111000100010000010000011000101110",
        "00010001100101010010111110001000010", "11111100001111000001000011000101110",
        "00110010001000011110100011000101110", "11111000010001000100010000100001000",
        "01110100011000101110100011000101110", "01110100011000101111000010001001100",
    };

    static byte[] png(BufferedImage image) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    private static void digit(Graphics2D g, char d, int x, int y, int cell) {
        String bits = DIGITS[d - '0'];
        for (int k = 0; k < 35; k++) {
            if (bits.charAt(k) == '1') g.fillRect(x + (k % 5) * cell, y + (k / 5) * cell, cell, cell);
        }
    }

    /** The answer's digits, each shifted and coloured at random, over noise lines. */
    static byte[] captcha(String answer, Random r) {
        BufferedImage img = new BufferedImage(120, 44, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(235, 240, 245));
        g.fillRect(0, 0, 120, 44);
        for (int k = 0; k < 6; k++) {
            g.setColor(new Color(r.nextInt(200), r.nextInt(200), r.nextInt(200)));
            g.drawLine(r.nextInt(120), r.nextInt(44), r.nextInt(120), r.nextInt(44));
        }
        for (int k = 0; k < answer.length(); k++) {
            g.setColor(new Color(r.nextInt(120), r.nextInt(120), r.nextInt(120)));
            digit(g, answer.charAt(k), 8 + k * 28 + r.nextInt(5), 4 + r.nextInt(10), 4);
        }
        g.dispose();
        return png(img);
    }

    /** A landscape (sky, sun, three ridges) whose colours and shapes come from the seed. */
    static byte[] wallpaper(int w, int h, Random r) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        Color top = Color.getHSBColor(r.nextFloat(), 0.6f, 0.5f + r.nextFloat() / 2);
        Color bottom = Color.getHSBColor(r.nextFloat(), 0.3f, 0.9f);
        g.setPaint(new java.awt.GradientPaint(0, 0, top, 0, h, bottom));
        g.fillRect(0, 0, w, h);
        g.setColor(new Color(255, 240, 200));
        int sun = h / 6;
        g.fillOval(r.nextInt(w - sun), h / 8, sun, sun);
        for (int layer = 0; layer < 3; layer++) {
            Polygon p = new Polygon();
            p.addPoint(0, h);
            for (int x = 0; x <= w; x += w / 8) {
                p.addPoint(x, h / 2 + layer * h / 8 + r.nextInt(h / 6));
            }
            p.addPoint(w, h);
            g.setColor(Color.getHSBColor(0.3f + r.nextFloat() / 5, 0.5f, 0.5f - layer * 0.15f));
            g.fillPolygon(p);
        }
        g.dispose();
        return png(img);
    }

    /** A mirrored 5x5 pattern in a colour, both taken from the QQ number. */
    static byte[] avatar(long qq, int size) {
        Random r = new Random(qq);
        BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(240, 240, 240));
        g.fillRect(0, 0, size, size);
        g.setColor(Color.getHSBColor(r.nextFloat(), 0.6f, 0.8f));
        int cell = size / 6;
        int pad = (size - cell * 5) / 2;
        for (int y = 0; y < 5; y++) {
            for (int x = 0; x < 3; x++) {
                if (r.nextBoolean()) {
                    g.fillRect(pad + x * cell, pad + y * cell, cell, cell);
                    g.fillRect(pad + (4 - x) * cell, pad + y * cell, cell, cell);
                }
            }
        }
        g.dispose();
        return png(img);
    }

    static byte[] qrCode(String text, int size) throws WriterException {
        BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size,
                Map.of(EncodeHintType.CHARACTER_SET, "UTF-8", EncodeHintType.MARGIN, 1));
        BufferedImage img = new BufferedImage(m.getWidth(), m.getHeight(), BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < m.getHeight(); y++) {
            for (int x = 0; x < m.getWidth(); x++) {
                img.setRGB(x, y, m.get(x, y) ? 0x000000 : 0xFFFFFF);
            }
        }
        return png(img);
    }
}
