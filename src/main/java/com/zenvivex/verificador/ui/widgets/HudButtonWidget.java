/*
 * Button drawn only with filled rectangles and text: a translucent background that darkens on
 * hover, faint glow rings, an animated gradient border from AnimatedBorder, and a label surrounded
 * by glow copies. A press runs the given Runnable only while field_22763 is set. Style picks gold
 * or white text with a matching glow color, and hovering enlarges both glow radii.
 */
package com.zenvivex.verificador.ui.widgets;

import com.zenvivex.verificador.ui.render.AnimatedBorder;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_4264;
import net.minecraft.class_6382;

import org.joml.Matrix3x2fStack;

/**
 * Simple HUD-style button (no textures).
 * Semi-transparent background, animated gradient border with glow, scaled glowing text.
 */
public class HudButtonWidget extends class_4264 {

    /**
     * May be null; a press then does nothing.
     */
    private final Runnable onPress;
    private final Style style;

    public enum Style {
        PURPLE_GOLD,
        PURPLE_WHITE
    }

    // Colors
    private static final int PURPLE = 0xFF75418F;      // base border
    private static final int PURPLE_GLOW = 0xFFB889FF; // brighter edge glow
    private static final int GOLD = 0xFFFFF100;        // text yellow
    private static final int GOLD_GLOW = 0xFFFFD866;

    // Gradient colors for the animated border
    private static final int[] FLOW_PURPLE = {
            0xFF240046, // deep purple
            0xFF7B2CBF, // purple
            0xFFE0AAFF, // pink/lilac
            0xFF7B2CBF, // back to purple
            0xFF240046  // deep purple (loop closure)
    };

    // text
    private static final float TEXT_SCALE = 1.15f;
    /**
     * Pixels added to the computed text top, so the label sits slightly below the exact center.
     */
    private static final float TEXT_Y_OFFSET = 1f;

    public HudButtonWidget(int x, int y, int w, int h, class_2561 message, Style style, Runnable onPress) {
        super(x, y, w, h, message);
        this.onPress = onPress;
        this.style = style;
    }


    @Override
    public void method_25306() {
        // Presses are ignored unless field_22763 is set, the same flag that picks the lighter
        // background below.
        if (this.field_22763 && this.onPress != null) this.onPress.run();
    }

    @Override
    protected void method_47399(class_6382 builder) {
        // Uses the inherited default helper to build narration.
        this.method_37021(builder);
    }

    @Override
    protected void method_48579(class_332 ctx, int mouseX, int mouseY, float delta) {
        // Background alpha is 0x1A when inactive, 0x33 when active and 0x44 when active and
        // hovered; hover alone does not change an inactive button.
        int bg = this.field_22763 ? 0x33000000 : 0x1A000000;
        if (this.method_49606() && this.field_22763) {
            bg = 0x44000000;
        }

        ctx.method_25294(method_46426(), method_46427(), method_46426() + this.field_22758, method_46427() + this.field_22759, bg);

        // Hover widens the outer glow from 3 to 5 rings; the border colors come from FLOW_PURPLE
        // whatever the style.
        drawGlowBorderAnimated(ctx, method_46426(), method_46427(), this.field_22758, this.field_22759, PURPLE_GLOW, this.method_49606() ? 5 : 3);

        int textColor = (this.style == Style.PURPLE_GOLD) ? GOLD : 0xFFFFFFFF;
        int glowColor = (this.style == Style.PURPLE_GOLD) ? GOLD_GLOW : PURPLE_GLOW;

        // The label is centered on the button's midpoint, and hover widens its glow radius from 2
        // to 3.
        drawGlowTextCenteredScaled(ctx, this.method_25369(),
                method_46426() + this.field_22758 / 2,
                method_46427() + this.field_22759 / 2,
                textColor, glowColor, this.method_49606() ? 3 : 2, TEXT_SCALE);
    }

    // -------------------- Animated Glow Border --------------------

    private static void drawGlowBorderAnimated(class_332 ctx, int x, int y, int w, int h, int glowArgb, int glowSize) {
        // draw the soft outside glow
        for (int i = glowSize; i >= 1; i--) {
            // Ring i gets alpha 30*i/glowSize, so glowSize 3 gives 30, 20 and 10 for rings 3, 2
            // and 1, making the outermost ring the most opaque; the RGB comes from glowArgb.
            int a = (int) (30 * (i / (float) glowSize));
            int c = (glowArgb & 0x00FFFFFF) | (a << 24);
            drawBorder(ctx, x - i, y - i, w + i * 2, h + i * 2, c);
        }

        int thickness = borderThickness(w, h);
        AnimatedBorder.drawAnimatedRectBorder(
                ctx,
                x,
                y,
                w,
                h,
                thickness,      // 1px or 2px if the button is big
                FLOW_PURPLE,
                3000L           // speed: lower = faster, higher = slower
        );
    }

    // 2px border for large buttons, 1px otherwise
    private static int borderThickness(int w, int h) {
        // Both dimensions must exceed the limits: 200x20 gets 1 and 200x24 gets 2.
        return (h > 22 && w > 48) ? 2 : 1;
    }

    private static void drawBorder(class_332 ctx, int x, int y, int w, int h, int argb) {
        // Four one-pixel strips, so each corner pixel falls in two strips.
        ctx.method_25294(x, y, x + w, y + 1, argb);
        ctx.method_25294(x, y + h - 1, x + w, y + h, argb);
        ctx.method_25294(x, y, x + 1, y + h, argb);
        ctx.method_25294(x + w - 1, y, x + w, y + h, argb);
    }

    // -------------------- Scaled & Glow Text --------------------

    private static void drawGlowTextCenteredScaled(class_332 ctx, class_2561 text, int cx, int cy, int color, int glowColor, int radius, float scale) {
        class_327 tr = class_310.method_1551().field_1772;

        // Measure unscaled text
        int w = tr.method_27525(text);
        int h = tr.field_2000;

        // Compute scaled top-left so text is centered at (cx, cy)
        float sw = w * scale;
        float sh = h * scale;

        // The center point is shifted by half the scaled size; width 40 at scale 1.15 gives 46, so
        // the text starts 23 pixels left of cx.
        float xF = cx - sw / 2f;
        float yF = cy - sh / 2f + TEXT_Y_OFFSET;

        // Up to scale 1.01 the text is drawn at integer coordinates without touching the matrix
        // stack; larger scales draw through a translated and scaled matrix.
        if (scale <= 1.01f) {
            int x = (int) xF;
            int y = (int) yF;

            int glow = (glowColor & 0x00FFFFFF) | (0x55 << 24);
            // Glow copies go at every offset within Manhattan distance radius except the center,
            // so radius 2 gives 12 copies; the main text is drawn on top afterwards.
            for (int dx = -radius; dx <= radius; dx++) {
                for (int dy = -radius; dy <= radius; dy++) {
                    if (dx == 0 && dy == 0) continue;
                    if ((Math.abs(dx) + Math.abs(dy)) <= radius) {
                        ctx.method_51439(tr, text, x + dx, y + dy, glow, false);
                    }
                }
            }

            ctx.method_27535(tr, text, x, y, color);
            return;
        }

        Matrix3x2fStack ms = ctx.method_51448();
        ms.pushMatrix();
        // Translating before scaling keeps the text's top-left at (xF, yF), and the glow offsets
        // below are in unscaled units that grow with scale.
        ms.translate(xF, yF);
        ms.scale(scale, scale);

        int glow = (glowColor & 0x00FFFFFF) | (0x55 << 24);
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dy = -radius; dy <= radius; dy++) {
                if (dx == 0 && dy == 0) continue;
                if ((Math.abs(dx) + Math.abs(dy)) <= radius) {
                    ctx.method_51439(tr, text, dx, dy, glow, false);
                }
            }
        }

        ctx.method_27535(tr, text, 0, 0, color);
        // The pop matches the push above, so later drawing is neither scaled nor shifted.
        ms.popMatrix();
    }
}
