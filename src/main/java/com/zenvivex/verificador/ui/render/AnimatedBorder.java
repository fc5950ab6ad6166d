/*
 * Draws a rectangle border as four edge strips cut into 6-pixel blocks, each filled with a color
 * sampled from a gradient whose position shifts with the system clock. The phase is added to each
 * block's relative position along its edge and wrapped into 0..1. sample then turns that value
 * into a linear blend between neighbouring colors of the array.
 */
package com.zenvivex.verificador.ui.render;

import net.minecraft.class_332;

/**
 * Animated 1px (or thicker) gradient border for rectangles.
 * Interpolates along edges based on system time (ms).
 */
public final class AnimatedBorder {

    private AnimatedBorder() {}

    public static void drawAnimatedRectBorder(
            class_332 ctx,
            int x, int y, int w, int h,
            int thickness,
            int[] colors,
            long periodMs
    ) {
        // Any invalid argument skips drawing; sample needs at least two colors to blend between.
        if (ctx == null || w <= 0 || h <= 0 || thickness <= 0 || colors == null || colors.length < 2 || periodMs <= 0) return;

        // smaller segments = smoother-but-busier
        final int seg = 6;

        long now = System.currentTimeMillis();
        // With periodMs 3000 and now % 3000 equal to 1500, phase is 0.5; the gradient scrolls one
        // full cycle per period.
        float phase = (float) (now % periodMs) / periodMs; // 0..1

        // top  (left→right)
        drawEdgeHorizontal(ctx, x, y, w, thickness, colors, phase, seg);
        // bottom (left→right)
        drawEdgeHorizontal(ctx, x, y + h - thickness, w, thickness, colors, phase, seg);
        // left (top→bottom)
        drawEdgeVertical(ctx, x, y, h, thickness, colors, phase, seg);
        // right (top→bottom)
        drawEdgeVertical(ctx, x + w - thickness, y, h, thickness, colors, phase, seg);
    }

    private static void drawEdgeHorizontal(class_332 ctx, int x, int y, int length, int thickness, int[] colors, float phase, int seg) {
        if (length <= 0) return;
        for (int i = 0; i < length; i += seg) {
            int segW = Math.min(seg, length - i);
            // u is the block's start as a fraction of the edge, so the gradient spans the edge
            // whatever its length; adding phase then frac wraps 0.9 + 0.3 to 0.2.
            float u = (float) i / Math.max(1, length);
            int c = sample(colors, frac(u + phase));
            ctx.method_25294(x + i, y, x + i + segW, y + thickness, c);
        }
    }

    private static void drawEdgeVertical(class_332 ctx, int x, int y, int length, int thickness, int[] colors, float phase, int seg) {
        if (length <= 0) return;
        for (int i = 0; i < length; i += seg) {
            int segH = Math.min(seg, length - i);
            float v = (float) i / Math.max(1, length);
            int c = sample(colors, frac(v + phase));
            ctx.method_25294(x, y + i, x + thickness, y + i + segH, c);
        }
    }

    private static float frac(float v) {
        return v - (float) Math.floor(v);
    }

    /** Linear sample over the color array (0..1). */
    private static int sample(int[] colors, float t) {
        // clamp to [0,1] just in case
        t = Math.max(0f, Math.min(1f, t));
        // With five colors and t 0.6, scaled is 2.4, so the result lies 40% of the way from
        // colors[2] to colors[3]; t equal to 1 returns the last color directly.
        float scaled = t * (colors.length - 1);
        int i = (int) Math.floor(scaled);
        if (i >= colors.length - 1) return colors[colors.length - 1];
        float f = scaled - i;
        return lerpArgb(colors[i], colors[i + 1], f);
    }

    /** Lerp two ARGB colors. */
    private static int lerpArgb(int a, int b, float t) {
        int aA = (a >>> 24) & 0xFF, aR = (a >>> 16) & 0xFF, aG = (a >>> 8) & 0xFF, aB = (a) & 0xFF;
        int bA = (b >>> 24) & 0xFF, bR = (b >>> 16) & 0xFF, bG = (b >>> 8) & 0xFF, bB = (b) & 0xFF;

        // Each channel is interpolated on its own and truncated toward zero, so it stays within
        // 0..255 for t in 0..1.
        int oA = (int) (aA + (bA - aA) * t);
        int oR = (int) (aR + (bR - aR) * t);
        int oG = (int) (aG + (bG - aG) * t);
        int oB = (int) (aB + (bB - aB) * t);

        return (oA << 24) | (oR << 16) | (oG << 8) | oB;
    }
}
