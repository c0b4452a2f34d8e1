import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import javax.imageio.ImageIO;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

/**
 * Writes the app's placeholder media into the resource folder given as argument, at build time:
 * raw/phone.png, a plain green disc for the phone-call icon, and raw/mount.wav, a short 880 Hz tone
 * for the mount sound. Run as: java Placeholders.java DIR
 */
public class Placeholders {
    public static void main(String[] args) throws Exception {
        File raw = new File(args[0], "raw");
        raw.mkdirs();

        BufferedImage icon = new BufferedImage(48, 48, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = icon.createGraphics();
        g.setColor(new Color(46, 160, 67));
        g.fillOval(2, 2, 44, 44);
        g.dispose();
        ImageIO.write(icon, "png", new File(raw, "phone.png"));

        float rate = 22050;
        byte[] pcm = new byte[(int) (rate * 0.2f) * 2];
        for (int i = 0; i < pcm.length / 2; i++) {
            short s = (short) (12000 * Math.sin(2 * Math.PI * 880 * i / rate));
            pcm[2 * i] = (byte) s;
            pcm[2 * i + 1] = (byte) (s >> 8);
        }
        AudioFormat format = new AudioFormat(rate, 16, 1, true, false);
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(pcm), format, pcm.length / 2),
                AudioFileFormat.Type.WAVE, new File(raw, "mount.wav"));
    }
}
