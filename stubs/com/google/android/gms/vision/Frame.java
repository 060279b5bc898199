/*
 * Stand-in for Google Vision's Frame (play-services-vision, not served here): one camera image,
 * held as ARGB pixels read from an image file with javax.imageio (runs on the plain JVM).
 */
package com.google.android.gms.vision;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

public class Frame {
    private final int width, height;
    private final int[] argb;

    public Frame(int width, int height, int[] argb) {
        this.width = width;
        this.height = height;
        this.argb = argb;
    }

    public static Frame fromImageFile(File file) throws IOException {
        BufferedImage img = ImageIO.read(file);
        if (img == null) throw new IOException("not a readable image: " + file);
        int w = img.getWidth(), h = img.getHeight();
        return new Frame(w, h, img.getRGB(0, 0, w, h, null, 0, w));
    }

    public int getWidth() { return width; }
    public int getHeight() { return height; }
    public int[] getArgb() { return argb; }
}
