package net.minecraft;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

/** Stand-in for Minecraft's native image (class_1011): a pixel array. */
public class class_1011 implements AutoCloseable {
    private final int width;
    private final int height;
    private final int[] pixels;

    public class_1011(int width, int height, boolean zero) {
        this.width = width;
        this.height = height;
        this.pixels = new int[width * height];
    }

    public static class_1011 method_4309(InputStream in) throws IOException {
        BufferedImage bi = ImageIO.read(in);
        if (bi == null) throw new IOException("Bad PNG");
        class_1011 img = new class_1011(bi.getWidth(), bi.getHeight(), true);
        for (int y = 0; y < img.height; y++) {
            for (int x = 0; x < img.width; x++) img.method_4305(x, y, bi.getRGB(x, y));
        }
        return img;
    }

    public void method_4305(int x, int y, int color) {
        pixels[y * width + x] = color;
    }

    public int method_4307() {
        return width;
    }

    public int method_4323() {
        return height;
    }

    /**
     * Does nothing here, while Minecraft's native image frees its off-heap pixel memory when
     * closed.
     */
    @Override
    public void close() {
    }
}
