/*
 * Lets the user move and resize three panels (left, center, right) by dragging and choose a base
 * profile x2, x3 or x4, all stored in the shared VerificadorConfig. A press hit-tests rects from
 * OrdersScreen.computeLayoutRects and records the panel, the edge or corner grabbed and a copy of
 * its adjustment; each drag rebuilds the adjustment from that copy plus the mouse offset, clamps
 * it, and pins the opposite edge; release ends the drag and saves. Rects are recomputed every
 * frame, so edits show at once, and closing saves and returns to the parent screen.
 */
package com.zenvivex.verificador.ui;

import com.zenvivex.verificador.config.VerificadorConfig;
import com.zenvivex.verificador.config.VerificadorConfigManager;

import java.util.Locale;

import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;

public class SubastasGuiSettingsScreen extends class_437 {
    private final class_437 parent;
    /**
     * Fetched in method_25426 and edited in place; each change is followed by a save.
     */
    private VerificadorConfig cfg;

    private enum DragTarget {
        NONE, MOVE, LEFT, RIGHT, TOP, BOTTOM, TOP_LEFT, TOP_RIGHT, BOTTOM_LEFT, BOTTOM_RIGHT
    }

    private DragTarget activeTarget = DragTarget.NONE;
    /**
     * Null means no drag is in progress; it is set together with activeTarget on press and cleared
     * on release.
     */
    private String activePanel = null;
    private double dragStartX;
    private double dragStartY;
    /**
     * Taken as a copy on press so later edits to the panel's own adjustment cannot change the
     * baseline.
     */
    private VerificadorConfig.PanelAdjust startAdjust;

    private class_4185 saveBtn;
    private class_4185 resetBtn;
    private class_4185 x2Btn;
    private class_4185 x3Btn;
    private class_4185 x4Btn;

    /**
     * Pixel size of the drawn corner squares and also the grab distance for edges in pickRect.
     */
    private static final int HANDLE = 8;

    public SubastasGuiSettingsScreen(class_437 parent) {
        super(class_2561.method_43470("Editor visual de subastas"));
        this.parent = parent;
    }

    @Override
    protected void method_25426() {
        cfg = VerificadorConfigManager.get();

        int y = 14;
        x2Btn = this.method_37063(class_4185.method_46430(class_2561.method_43470("x2"), b -> setProfile("x2")).method_46434(12, y, 42, 20).method_46431());
        x3Btn = this.method_37063(class_4185.method_46430(class_2561.method_43470("x3"), b -> setProfile("x3")).method_46434(58, y, 42, 20).method_46431());
        x4Btn = this.method_37063(class_4185.method_46430(class_2561.method_43470("x4"), b -> setProfile("x4")).method_46434(104, y, 42, 20).method_46431());

        // Placed from the right edge: with a width of 480, reset spans 270 to 364 and save spans
        // 372 to 466.
        resetBtn = this.method_37063(class_4185.method_46430(class_2561.method_43470("Restablecer"), b -> resetLayout())
            .method_46434(this.field_22789 - 210, y, 94, 20).method_46431());
        saveBtn = this.method_37063(class_4185.method_46430(class_2561.method_43470("Guardar"), b -> method_25419())
            .method_46434(this.field_22789 - 108, y, 94, 20).method_46431());
    }

    /**
     * Saved immediately; the footer shows the new profile from the next frame on.
     */
    private void setProfile(String profile) {
        cfg.guiProfile = profile;
        VerificadorConfigManager.save();
    }

    private void resetLayout() {
        // Fresh adjustment objects replace all three panels; a later drag reads them through
        // getAdjust, so no old reference lingers.
        cfg.leftPanel = new VerificadorConfig.PanelAdjust();
        cfg.centerPanel = new VerificadorConfig.PanelAdjust();
        cfg.rightPanel = new VerificadorConfig.PanelAdjust();
        VerificadorConfigManager.save();
    }

    @Override
    public void method_25419() {
        VerificadorConfigManager.save();
        if (this.field_22787 != null) {
            this.field_22787.method_1507(parent);
        }
    }

    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        // Widgets get the click first, so a button lying over a panel is pressed instead of
        // starting a drag.
        if (super.method_25402(mouseX, mouseY, button)) {
            return true;
        }
        if (button != 0) {
            return false;
        }

        OrdersScreen.LayoutRects rects = OrdersScreen.computeLayoutRects(this.field_22789, this.field_22790, cfg);
        PanelHit hit = pick(mouseX, mouseY, rects);
        if (hit != null) {
            activePanel = hit.panel;
            activeTarget = hit.target;
            dragStartX = mouseX;
            dragStartY = mouseY;
            // getAdjust returns the object the config holds; copying it gives the fixed baseline
            // every drag event restarts from.
            startAdjust = copyAdjust(getAdjust(activePanel));
            return true;
        }
        return false;
    }

    @Override
    public boolean method_25403(double mouseX, double mouseY, int button, double deltaX, double deltaY) {
        if (button != 0 || activePanel == null || activeTarget == DragTarget.NONE) {
            // Not a left-button drag of a grabbed panel, so normal handling applies.
            return super.method_25403(mouseX, mouseY, button, deltaX, deltaY);
        }

        // Offsets are always applied relative to the adjustment captured when the drag started
        int dx = (int) Math.round(mouseX - dragStartX);
        int dy = (int) Math.round(mouseY - dragStartY);
        VerificadorConfig.PanelAdjust adj = getAdjust(activePanel);
        adj.dx = startAdjust.dx;
        adj.dy = startAdjust.dy;
        adj.dw = startAdjust.dw;
        adj.dh = startAdjust.dh;

        switch (activeTarget) {
            case MOVE -> { adj.dx += dx; adj.dy += dy; }
            // Moving a left edge shifts the origin by dx and shrinks the width by the same amount;
            // with dx 10, dx grows by 10 and dw falls by 10.
            case LEFT -> { adj.dx += dx; adj.dw -= dx; }
            case RIGHT -> adj.dw += dx;
            case TOP -> { adj.dy += dy; adj.dh -= dy; }
            case BOTTOM -> adj.dh += dy;
            case TOP_LEFT -> { adj.dx += dx; adj.dw -= dx; adj.dy += dy; adj.dh -= dy; }
            case TOP_RIGHT -> { adj.dw += dx; adj.dy += dy; adj.dh -= dy; }
            case BOTTOM_LEFT -> { adj.dx += dx; adj.dw -= dx; adj.dh += dy; }
            case BOTTOM_RIGHT -> { adj.dw += dx; adj.dh += dy; }
            default -> {}
        }

        // Only the size is clamped; without the re-pinning below, a clamped left or top edge would
        // keep sliding and drag the opposite edge with it.
        clampAdjustments(adj, activePanel);
        // A left or top edge stops with the clamped size, so the opposite edge stays put.
        if (activeTarget == DragTarget.LEFT || activeTarget == DragTarget.TOP_LEFT || activeTarget == DragTarget.BOTTOM_LEFT) {
            // Example: center base width 400, start dx and dw 0, left edge dragged by 150; dw -150
            // gives width 250, clamped to dw -100, so dx becomes 0 + 0 + 100 = 100 and the right
            // edge stays.
            adj.dx = startAdjust.dx + startAdjust.dw - adj.dw;
        }
        if (activeTarget == DragTarget.TOP || activeTarget == DragTarget.TOP_LEFT || activeTarget == DragTarget.TOP_RIGHT) {
            adj.dy = startAdjust.dy + startAdjust.dh - adj.dh;
        }
        return true;
    }

    @Override
    public boolean method_25406(double mouseX, double mouseY, int button) {
        // Saves once per finished drag rather than on every move event.
        if (button == 0 && activePanel != null) {
            activePanel = null;
            activeTarget = DragTarget.NONE;
            startAdjust = null;
            VerificadorConfigManager.save();
            return true;
        }
        return super.method_25406(mouseX, mouseY, button);
    }

    /**
     * Raises dw and dh just enough to reach the minimum size; there is no upper bound, so panels
     * can grow without limit.
     */
    private void clampAdjustments(VerificadorConfig.PanelAdjust adj, String panel) {
        // Minimums are 300 wide for center, 120 for the others, and 180 tall for all, as the
        // layout draws them.
        int minW = panel.equals("center") ? 300 : 120;
        int minH = 180;
        // Minimum sizes are checked against the unadjusted default layout
        OrdersScreen.LayoutRects base = OrdersScreen.computeLayoutRects(this.field_22789, this.field_22790, new VerificadorConfig());
        OrdersScreen.PanelRect r = switch (panel) {
            case "left" -> base.left;
            case "center" -> base.center;
            default -> base.right;
        };

        // Example: a right panel with base width 160 and dw -60 would be 100 wide, under 120, so
        // dw becomes -40.
        if (r.w + adj.dw < minW) {
            adj.dw = minW - r.w;
        }
        if (r.h + adj.dh < minH) {
            adj.dh = minH - r.h;
        }
    }

    private VerificadorConfig.PanelAdjust getAdjust(String panel) {
        // Any name other than "left" or "center" maps to the right panel.
        return switch (panel) {
            case "left" -> cfg.leftPanel;
            case "center" -> cfg.centerPanel;
            default -> cfg.rightPanel;
        };
    }

    /**
     * A null source yields a fresh default PanelAdjust rather than null.
     */
    private static VerificadorConfig.PanelAdjust copyAdjust(VerificadorConfig.PanelAdjust src) {
        VerificadorConfig.PanelAdjust copy = new VerificadorConfig.PanelAdjust();
        if (src != null) {
            copy.dx = src.dx;
            copy.dy = src.dy;
            copy.dw = src.dw;
            copy.dh = src.dh;
        }
        return copy;
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        // The backdrop is drawn before the widgets, and the panels after them, so the panels show
        // above the buttons.
        context.method_25294(0, 0, this.field_22789, this.field_22790, 0xD0101010);
        super.method_25394(context, mouseX, mouseY, delta);

        OrdersScreen.LayoutRects rects = OrdersScreen.computeLayoutRects(this.field_22789, this.field_22790, cfg);
        // The panel being dragged is outlined in white; the others keep their own colors.
        drawEditorRect(context, rects.left, 0x332C6B2F, 0xFF7CFF8A, "Modelo", activePanel != null && activePanel.equals("left"));
        drawEditorRect(context, rects.center, 0x332B4A8F, 0xFFB889FF, "Subasta", activePanel != null && activePanel.equals("center"));
        drawEditorRect(context, rects.right, 0x338F6B2B, 0xFFFFD866, "Botones", activePanel != null && activePanel.equals("right"));

        // The three help lines sit 58, 46 and 34 pixels above the bottom edge.
        int cy = this.field_22790 - 58;
        context.method_27534(this.field_22793, this.field_22785, this.field_22789 / 2, 18, 0xFFF1C84B);
        context.method_27534(this.field_22793, class_2561.method_43470("Arrastra dentro de un recuadro para moverlo."), this.field_22789 / 2, cy, 0xFFFFFFFF);
        context.method_27534(this.field_22793, class_2561.method_43470("Arrastra un borde o esquina para cambiar tama\u00f1o. Guarda al cerrar."), this.field_22789 / 2, cy + 12, 0xFFB889FF);
        context.method_27534(this.field_22793, class_2561.method_43470("Perfil base actual: " + cfg.guiProfile.toUpperCase(Locale.ROOT)), this.field_22789 / 2, cy + 24, 0xFFB889FF);
    }

    private void drawEditorRect(class_332 context, OrdersScreen.PanelRect r, int fill, int outline, String label, boolean active) {
        // Fills use alpha 0x33, so widgets and the backdrop show through the panel.
        context.method_25294(r.x, r.y, r.x + r.w, r.y + r.h, fill);
        drawBorder(context, r.x, r.y, r.w, r.h, active ? 0xFFFFFFFF : outline);

        int handleColor = active ? 0xFFFFFFFF : outline;
        // The four handles sit inside the rect's corners, matching the area pickRect treats as
        // corner grabs.
        drawHandle(context, r.x, r.y, handleColor);
        drawHandle(context, r.x + r.w - HANDLE, r.y, handleColor);
        drawHandle(context, r.x, r.y + r.h - HANDLE, handleColor);
        drawHandle(context, r.x + r.w - HANDLE, r.y + r.h - HANDLE, handleColor);

        // The label shows the panel's current size, so it updates live while resizing.
        context.method_27534(this.field_22793, class_2561.method_43470(label + "  " + r.w + "x" + r.h), r.x + r.w / 2, r.y + 8, 0xFFFFFFFF);
    }

    /**
     * Four one-pixel strips drawn inside the rect's bounds, so the border never widens it.
     */
    private void drawBorder(class_332 context, int x, int y, int w, int h, int color) {
        context.method_25294(x, y, x + w, y + 1, color);
        context.method_25294(x, y + h - 1, x + w, y + h, color);
        context.method_25294(x, y, x + 1, y + h, color);
        context.method_25294(x + w - 1, y, x + w, y + h, color);
    }

    private void drawHandle(class_332 context, int x, int y, int color) {
        context.method_25294(x, y, x + HANDLE, y + HANDLE, color);
    }

    private PanelHit pick(double mx, double my, OrdersScreen.LayoutRects rects) {
        // Checked in reverse draw order, so where panels overlap the one drawn on top (right) is
        // grabbed.
        PanelHit hit = pickRect(mx, my, rects.right, "right");
        if (hit != null) return hit;
        hit = pickRect(mx, my, rects.center, "center");
        if (hit != null) return hit;
        return pickRect(mx, my, rects.left, "left");
    }

    private PanelHit pickRect(double mx, double my, OrdersScreen.PanelRect r, String name) {
        // Bounds are inclusive, so edge bands extend only inward, up to HANDLE pixels inside the
        // rect.
        if (mx < r.x || my < r.y || mx > r.x + r.w || my > r.y + r.h) {
            return null;
        }

        boolean left = Math.abs(mx - r.x) <= HANDLE;
        boolean right = Math.abs(mx - (r.x + r.w)) <= HANDLE;
        boolean top = Math.abs(my - r.y) <= HANDLE;
        boolean bottom = Math.abs(my - (r.y + r.h)) <= HANDLE;

        DragTarget target;
        // Corners are tested before edges; with x 100, a click at x 105 within 8 pixels of the top
        // gives TOP_LEFT, and in a rect narrower than 16 pixels left wins over right.
        if (left && top) target = DragTarget.TOP_LEFT;
        else if (right && top) target = DragTarget.TOP_RIGHT;
        else if (left && bottom) target = DragTarget.BOTTOM_LEFT;
        else if (right && bottom) target = DragTarget.BOTTOM_RIGHT;
        else if (left) target = DragTarget.LEFT;
        else if (right) target = DragTarget.RIGHT;
        else if (top) target = DragTarget.TOP;
        else if (bottom) target = DragTarget.BOTTOM;
        else target = DragTarget.MOVE;

        return new PanelHit(name, target);
    }

    /**
     * An immutable pair of the picked panel name and the drag target.
     */
    private static final class PanelHit {
        final String panel;
        final DragTarget target;

        PanelHit(String panel, DragTarget target) {
            this.panel = panel;
            this.target = target;
        }
    }
}
