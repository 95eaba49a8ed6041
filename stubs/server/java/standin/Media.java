// Stand-in for the band's server of the Backstage app: makes and reshapes its media (solid
// placeholder images, thumbnails, a short tone as WAV) and reads the length of uploaded MP4 files.
package standin;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import javax.imageio.ImageIO;

final class Media {
    private Media() {
    }

    /** A solid image of one colour, as JPEG or PNG bytes. */
    static byte[] solid(String colour, int width, int height, String format) {
        BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.decode(colour));
        g.fillRect(0, 0, width, height);
        g.dispose();
        return encode(img, format);
    }

    static BufferedImage read(byte[] bytes) {
        try {
            return bytes == null ? null : ImageIO.read(new ByteArrayInputStream(bytes));
        } catch (IOException e) {
            return null;
        }
    }

    static byte[] encode(BufferedImage img, String format) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, format, out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }

    /** The image scaled to width x height: cropped to fill it, or fitted inside it. */
    static byte[] scaled(byte[] jpeg, int width, int height, boolean crop) {
        BufferedImage src = read(jpeg);
        double sx = (double) width / src.getWidth(), sy = (double) height / src.getHeight();
        double scale = crop ? Math.max(sx, sy) : Math.min(sx, sy);
        int w = Math.max(1, (int) Math.round(src.getWidth() * scale)), h = Math.max(1, (int) Math.round(src.getHeight() * scale));
        BufferedImage img = new BufferedImage(crop ? width : w, crop ? height : h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(src, crop ? (width - w) / 2 : 0, crop ? (height - h) / 2 : 0, w, h, null);
        g.dispose();
        return encode(img, "jpg");
    }

    /** A sine tone as 8 kHz, 8-bit mono WAV. */
    static byte[] tone(int hertz, int seconds) {
        int rate = 8000, n = rate * seconds;
        ByteBuffer b = ByteBuffer.allocate(44 + n).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(36 + n).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(rate).putInt(rate).putShort((short) 1).putShort((short) 8).put("data".getBytes()).putInt(n);
        for (int i = 0; i < n; i++) {
            b.put((byte) (128 + 100 * Math.sin(2 * Math.PI * hertz * i / rate)));
        }
        return b.array();
    }

    /** The length of an MP4 (ISO media) file from its mvhd box, as h:mm:ss; null for other files. */
    static String mp4Duration(byte[] data) {
        for (int i = 4; i + 28 < data.length; i++) {
            if (data[i] == 'm' && data[i + 1] == 'v' && data[i + 2] == 'h' && data[i + 3] == 'd') {
                ByteBuffer b = ByteBuffer.wrap(data, i + 4, data.length - i - 4);
                boolean v1 = b.get() == 1;
                b.position(b.position() + 3 + (v1 ? 16 : 8));
                long scale = b.getInt() & 0xffffffffL, length = v1 ? b.getLong() : b.getInt() & 0xffffffffL;
                return scale == 0 ? null : duration(Math.round((double) length / scale));
            }
        }
        return null;
    }

    static String duration(long seconds) {
        return String.format("%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
    }
}
