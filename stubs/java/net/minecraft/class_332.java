package net.minecraft;

import java.util.ArrayList;
import java.util.List;

import org.joml.Matrix3x2fStack;

/** Stand-in for Minecraft's GUI draw context (class_332): it keeps the text and textures drawn. */
public class class_332 {
    public final List<String> texts = new ArrayList<>();
    public final List<class_2960> textures = new ArrayList<>();
    private final Matrix3x2fStack matrices = new Matrix3x2fStack(16);

    /**
     * Draws nothing here, whereas Minecraft's fill paints the rectangle in the given colour.
     */
    public void method_25294(int x1, int y1, int x2, int y2, int color) {
    }

    public void method_27534(class_327 renderer, class_2561 text, int centerX, int y, int color) {
        texts.add(text.getString());
    }

    public void method_27535(class_327 renderer, class_2561 text, int x, int y, int color) {
        texts.add(text.getString());
    }

    public void method_51439(class_327 renderer, class_2561 text, int x, int y, int color, boolean shadow) {
        texts.add(text.getString());
    }

    public void method_25290(Object pipeline, class_2960 texture, int x, int y, float u, float v, int w, int h, int tw, int th) {
        textures.add(texture);
    }

    public Matrix3x2fStack method_51448() {
        return matrices;
    }
}
