/*
 * Stand-in for a phone's camera, which MicroEmulator does not have: a Player for "capture://"
 * locators whose VideoControl reports a display area and whose snapshots are a generated picture
 * (a gradient with sensor noise and the capture time), encoded as PNG or JPEG at the size the
 * options ask.
 */
package javax.microedition.media;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Random;

import javax.imageio.ImageIO;
import javax.microedition.media.control.VideoControl;

/**
 * Acts as a camera Player whose own VideoControl keeps the display area it is given and returns
 * generated snapshots.
 */
final class CapturePlayer implements Player, VideoControl
{
    static final int DEFAULT_WIDTH = 160, DEFAULT_HEIGHT = 120;

    private int state = UNREALIZED;
    private int x, y, width = DEFAULT_WIDTH, height = DEFAULT_HEIGHT;

    public void realize() { if (state == UNREALIZED) state = REALIZED; }
    public void prefetch() { realize(); if (state == REALIZED) state = PREFETCHED; }
    /**
     * Called after close, this moves the player from CLOSED to STARTED, while a JSR-135 Player
     * throws IllegalStateException for that call.
     */
    public void start() { prefetch(); state = STARTED; }
    public void stop() { if (state == STARTED) state = PREFETCHED; }
    public void deallocate() { stop(); }
    public void close() { state = CLOSED; }
    public long setMediaTime(long time) { return 0; }
    public long getMediaTime() { return TIME_UNKNOWN; }
    public int getState() { return state; }
    public long getDuration() { return TIME_UNKNOWN; }
    public String getContentType() { return "video/raw"; }
    public void setLoopCount(int count) { }
    /**
     * The listener is dropped here, so callers never receive state-change events, unlike JSR-135,
     * whose Player delivers them to registered listeners.
     */
    public void addPlayerListener(PlayerListener listener) { }
    public void removePlayerListener(PlayerListener listener) { }

    public Control getControl(String type)
    {
        return type.endsWith("VideoControl") ? this : null;
    }

    public Control[] getControls()
    {
        return new Control[] { this };
    }

    public Object initDisplayMode(int mode, Object arg) { return null; }
    public void setDisplayLocation(int x, int y) { this.x = x; this.y = y; }
    public void setDisplaySize(int width, int height) { this.width = width; this.height = height; }
    public int getDisplayX() { return x; }
    public int getDisplayY() { return y; }
    public int getDisplayWidth() { return width; }
    public int getDisplayHeight() { return height; }
    public void setVisible(boolean visible) { }

    /**
     * Options such as "encoding=jpeg&width=320&height=240"; null gives a PNG of the default size.
     */
    public byte[] getSnapshot(String options) throws MediaException
    {
        String encoding = option(options, "encoding", "png");
        if (!encoding.equals("png") && !encoding.equals("jpeg"))
            throw new MediaException("Unsupported encoding: " + encoding);
        int w = Integer.parseInt(option(options, "width", "" + DEFAULT_WIDTH));
        int h = Integer.parseInt(option(options, "height", "" + DEFAULT_HEIGHT));

        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setPaint(new GradientPaint(0, 0, Color.blue, w, h, Color.orange));
        g.fillRect(0, 0, w, h);
        Random noise = new Random();
        for (int py = 0; py < h; py++)
            for (int px = 0; px < w; px++)
                image.setRGB(px, py, image.getRGB(px, py) ^ (noise.nextInt() & 0x0F0F0F));
        g.setColor(Color.white);
        g.drawString(new Date().toString(), 4, h / 2);
        g.dispose();

        try
        {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(image, encoding, out);
            return out.toByteArray();
        }
        catch (IOException e)
        {
            throw new MediaException(e.getMessage());
        }
    }

    private static String option(String options, String name, String dfault)
    {
        if (options != null)
        {
            String[] pairs = options.split("&");
            for (int i = 0; i < pairs.length; i++)
                if (pairs[i].startsWith(name + "="))
                    return pairs[i].substring(name.length() + 1);
        }
        return dfault;
    }
}
