/*
 * Drives an in-game auction screen. It polls an auction service on worker threads for the current
 * snapshot and the player's balance, then folds that snapshot into one displayed order plus ui*
 * strings. These are drawn across three panels sized from the screen size, a named GUI profile and
 * user config. Bids go out on a worker thread, and an accepted, too-low or server-rejected bid
 * triggers a new poll. Item images, including animated GIFs, are downloaded off-thread and
 * registered as textures in tasks passed to client.execute, with lastImgUrl deciding whether a
 * finished download is still wanted.
 */
package com.zenvivex.verificador.ui;

import com.zenvivex.verificador.anim.BidRaiseAnimation;
import com.zenvivex.verificador.config.VerificadorConfig;
import com.zenvivex.verificador.config.VerificadorConfigManager;
import com.zenvivex.verificador.net.AuctionApi;
import com.zenvivex.verificador.net.PaddleSyncClient;
import com.zenvivex.verificador.net.dto.AuctionSnapshot;
import com.zenvivex.verificador.net.dto.ModItem;
import com.zenvivex.verificador.net.dto.ModOrder;
import com.zenvivex.verificador.ui.render.AnimatedBorder;
import com.zenvivex.verificador.ui.widgets.HudButtonWidget;
import com.mojang.authlib.GameProfile;
import com.jalvaro.balanceuploader.BalanceUploaderClient;

import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.stream.ImageInputStream;

import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_1060;
import net.minecraft.class_10799;
import net.minecraft.class_11372;
import net.minecraft.class_1309;
import net.minecraft.class_1664;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_4050;
import net.minecraft.class_437;
import net.minecraft.class_490;
import net.minecraft.class_638;
import net.minecraft.class_640;
import net.minecraft.class_745;
import net.minecraft.class_746;
import net.minecraft.class_7919;

import org.joml.Matrix3x2fStack;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Node;

public class OrdersScreen extends class_437 {

    // Logger propio
    private static final Logger LOGGER = LoggerFactory.getLogger("verificador");
    /**
     * Colours are packed ARGB with alpha in the top byte, so 0xFF prefixes are opaque while
     * PANEL_BG is black at alpha 0x2A, about 16%.
     */
    private static final int WHITE = 0xFFFFFFFF;
    private static final int GREEN = 0xFF00FF00;
    private static final int RED = 0xFFFF5555;

    private static final int GRAY = 0xFFA0A0A0;

    private static final int PURPLE = 0xFF75418F;
    private static final int PURPLE_GLOW = 0xFFB889FF;
    private static final int GOLD = 0xFFFFF100;
    private static final int GOLD_GLOW = 0xFFFFD866;
    private static final int PANEL_BG = 0x2A000000;


    /**
     * Screen handed back by method_25419; it is null for the throwaway instance that
     * computeLayoutRects builds.
     */
    private final class_437 parent;
    /**
     * Loaded from VerificadorConfigManager in method_25426; the layout, profile and model code
     * fall back to defaults while it is null.
     */
    private VerificadorConfig cfg;

    // Cache de ordenes
    private AuctionSnapshot snapshot;
    /**
     * Last balance reported by the service; it keeps its previous value when a balance fetch fails
     * or is skipped because the player name is blank.
     */
    private double currentUserBalance = 0.0;
    /**
     * Player name captured at the start of each refresh; mapSnapshotToView uses it for the pay
     * check and to choose which player the model shows.
     */
    private String currentUserName = "";
    /**
     * Id of the order payWinner last sent a /pay for; canCurrentPlayerPay refuses that id, so the
     * button cannot fire twice while the service still reports the order unpaid.
     */
    private String lastPaidOrderId = "";
    /**
     * Read and decremented by method_25393; because it starts at 0, the very first tick already
     * refreshes.
     */
    private int refreshCooldownTicks = 0;
    /**
     * Wall-clock end, in ms, of a local 7-second countdown window. While it lies in the future,
     * getCountdownVisual uses it instead of the server end time; 0 means no window.
     */
    private long localCountdownUntilMs = 0L;
    /**
     * Server endAt, in seconds, that the local window was started for, so repeated snapshots with
     * the same endAt do not restart the window.
     */
    private long lastCountdownSyncEndAt = 0L;
    /**
     * Copy of the last order shown, used by mapSnapshotToView as the final fallback when the
     * snapshot has neither a running auction nor a latest order.
     */
    private ModOrder lastDisplayOrder = null;
    /**
     * True when the displayed order is a finished auction rather than the live one. It switches
     * labels, the final-price source, and whether paying is allowed.
     */
    private boolean uiDisplayEnded = false;

    // UI
    private HudButtonWidget payBtn;       // Pagar
    private HudButtonWidget minBidBtn;    // Aumento minimo
    private HudButtonWidget doubleBidBtn; // Duplicar
    private HudButtonWidget customBidBtn; // Monto personalizado
    private HudButtonWidget prevBtn;
    private HudButtonWidget nextBtn;
    private HudButtonWidget prevImgBtn;
    private HudButtonWidget nextImgBtn;
    private HudButtonWidget guiBtn;      // Engrane de ajustes GUI
    private class_342 customAmountField;

    /**
     * Single status line drawn at the bottom of the screen; it may hold § codes and newlines,
     * which are removed only when drawn.
     */
    private String infoText = "";

    /**
     * Plain strings prepared by mapSnapshotToView, so the drawing code only reads them and never
     * touches the snapshot for these values.
     */
    private String uiOrderId = "";
    private String uiItemTitle = "";
    private String uiItemDesc = "";

    private String uiWinner = "";
    private String uiAmount = "";
    private boolean uiPaid = false;
    private String uiIndex = "";

    private boolean uiArchived = false;

    // Imagen: indice e info mostrada en la UI
    private String uiImgIndex = "";

    /**
     * Replaced by every mapSnapshotToView call and holds at most the single displayed order.
     */
    private List<ModOrder> orders = new ArrayList<>();
    /**
     * Index into orders; getCurrent resets it to 0 whenever it is out of range.
     */
    private int idx = 0;

    // Imagen actual
    private class_1043 currentTexture;
    /**
     * Texture id drawn in the image box: the static image's id or, for a GIF, the current frame's
     * id as picked by tickAnimatedImage.
     */
    private class_2960 currentTextureId;
    /**
     * Pixel size of the drawn texture, used to fit it inside the square image box while keeping
     * its aspect ratio.
     */
    private int currentTexW = 0;
    private int currentTexH = 0;

    // GIF animado (si aplica)
    private List<class_1043> currentAnimTextures;
    private List<class_2960> currentAnimTextureIds;
    /**
     * Per-frame GIF delays in ms, each at least 20, whose sum is currentAnimTotalMs;
     * tickAnimatedImage walks them to find the frame for the elapsed time.
     */
    private int[] currentAnimDelaysMs;
    private int currentAnimTotalMs = 0;
    /**
     * Time the current GIF was registered; frame selection measures elapsed time from here, so
     * each new GIF starts at its first frame.
     */
    private long currentAnimStartMs = 0L;
    private int currentAnimW = 0;
    private int currentAnimH = 0;

    // Multiples imagenes por orden: se guardan separadas por |
    private List<String> currentImageUrls = new ArrayList<>();
    /**
     * Position in currentImageUrls of the image being shown; it wraps in both directions.
     */
    private int imgIdx = 0;

    // Debug simple para saber por que no carga la imagen
    private String imgDebug = "";

    // Ultima URL cargada, para evitar reconstruir la textura
    private String lastImgUrl = "";


    // Modelo 3D (panel izquierdo)
    private String modelDebug = "";
    /**
     * Model drawn in the left panel. It is rebuilt only when the shown name changes, ignoring
     * case, and is null without a world or a usable name.
     */
    private class_745 previewPlayer;
    /**
     * Name the current previewPlayer was built for, compared ignoring case to decide whether the
     * model can be reused.
     */
    private String previewWinnerName = "";
    private int previewScale = 70;
    private float imgNavYRatio = 0.68F;
    private int imgNavYOffset = 15;
  

    /**
     * Rounds base × uiScale and never returns less than 1, e.g. scaled(22, 0.924) = round(20.33) =
     * 20, and scaled(0, 2.0) = 1.
     */
    private static int scaled(int base, double uiScale) {
        return Math.max(1, (int) Math.round(base * uiScale));
    }

    /**
     * Result of computeLayout: the panel widths, the shared height and top y, each panel's x, the
     * gap between panels, and the clamped uiScale used to scale inner offsets.
     */
    private static final class Layout {
        final double scale;
        final int margin;
        final int gap;
        final int panelY;
        final int contentH;
        final int sideW;
        final int centerW;
        final int leftX;
        final int centerX;
        final int rightX;
        final int totalW;

        Layout(double scale, int margin, int gap, int panelY, int contentH, int sideW, int centerW, int leftX, int centerX, int rightX, int totalW) {
            this.scale = scale;
            this.margin = margin;
            this.gap = gap;
            this.panelY = panelY;
            this.contentH = contentH;
            this.sideW = sideW;
            this.centerW = centerW;
            this.leftX = leftX;
            this.centerX = centerX;
            this.rightX = rightX;
            this.totalW = totalW;
        }
    }

    /**
     * One panel's final rectangle, after applyPanel has applied that panel's config nudges.
     */
    public static final class PanelRect {
        public final int x;
        public final int y;
        public final int w;
        public final int h;

        public PanelRect(int x, int y, int w, int h) {
            this.x = x;
            this.y = y;
            this.w = w;
            this.h = h;
        }
    }

    /**
     * Bundles the unadjusted Layout with the three adjusted panel rectangles. Init and render
     * place everything from the rectangles and take only scale and margin from base.
     */
    public static final class LayoutRects {
        public final Layout base;
        public final PanelRect left;
        public final PanelRect center;
        public final PanelRect right;

        public LayoutRects(Layout base, PanelRect left, PanelRect center, PanelRect right) {
            this.base = base;
            this.left = left;
            this.center = center;
            this.right = right;
        }
    }

    /**
     * Builds a throwaway screen with no parent and sets its width, height and config. It then runs
     * the same computeLayout and applyPanelAdjustments used when the screen is open, so callers
     * get the same rectangles without opening it.
     */
    public static LayoutRects computeLayoutRects(int screenW, int screenH, VerificadorConfig cfg) {
        OrdersScreen temp = new OrdersScreen(class_2561.method_43470("Subastas"), null);
        temp.field_22789 = screenW;
        temp.field_22790 = screenH;
        temp.cfg = cfg;
        Layout base = temp.computeLayout();
        return temp.applyPanelAdjustments(base);
    }

    private LayoutRects applyPanelAdjustments(Layout base) {
        // A null config is replaced by a fresh VerificadorConfig, so the panels then get whatever
        // adjustments its defaults hold.
        VerificadorConfig c = (cfg != null) ? cfg : new VerificadorConfig();
        // After the user's dw and dh are added, side panels keep a floor of 120 px width and the
        // centre 300 px, all with at least 180 px height.
        return new LayoutRects(
                base,
                applyPanel(base.leftX, base.panelY, base.sideW, base.contentH, c.leftPanel, 120, 180),
                applyPanel(base.centerX, base.panelY, base.centerW, base.contentH, c.centerPanel, 300, 180),
                applyPanel(base.rightX, base.panelY, base.sideW, base.contentH, c.rightPanel, 120, 180)
        );
    }

    /**
     * Offsets are added unchanged, while size changes are clamped to the minimums. For example, w
     * 194 with dw −100 and minW 120 gives 120, and dx −30 moves the panel 30 px left with no
     * bound. A null adjustment returns the input rectangle.
     */
    private static PanelRect applyPanel(int x, int y, int w, int h, VerificadorConfig.PanelAdjust adj, int minW, int minH) {
        if (adj == null) {
            return new PanelRect(x, y, w, h);
        }
        int nx = x + adj.dx;
        int ny = y + adj.dy;
        int nw = Math.max(minW, w + adj.dw);
        int nh = Math.max(minH, h + adj.dh);
        return new PanelRect(nx, ny, nw, nh);
    }

    /**
     * Tuning values for one GUI scale preset. Fractions size the gap, content height and side
     * panels in computeLayout; pixel targets size the image and model areas; sizeMin, sizeMax and
     * sizeFactor bound the drawn model size.
     */
    private static final class GuiProfile {
        final String key;
        final float gapPct;
        final float contentPct;
        final float sidePct;
        final int sideMin;
        final int sideMax;
        final int imgTarget;
        final int modelPanelTarget;

        final int modelY;
        final int modelHMin;
        final int modelHTarget;
        final int modelHBottomPad;

        final int nameY;

        final int xPad;
        final int yTopInset;
        final int yBottomExtra;
        final int sizeMin;
        final int sizeMax;
        final float sizeFactor; // fraccion de la dimension util menor del area del modelo
        final float chestBias; // desplazamiento vertical del cursor relativo al tamano del modelo

        GuiProfile(
                String key,
                float gapPct,
                float contentPct,
                float sidePct,
                int sideMin,
                int sideMax,
                int imgTarget,
                int modelPanelTarget,
                int modelY,
                int modelHMin,
                int modelHTarget,
                int modelHBottomPad,
                int nameY,
                int xPad,
                int yTopInset,
                int yBottomExtra,
                int sizeMin,
                int sizeMax,
                float sizeFactor,
                float chestBias
        ) {
            this.key = key;
            this.gapPct = gapPct;
            this.contentPct = contentPct;
            this.sidePct = sidePct;
            this.sideMin = sideMin;
            this.sideMax = sideMax;
            this.imgTarget = imgTarget;
            this.modelPanelTarget = modelPanelTarget;
            this.modelY = modelY;
            this.modelHMin = modelHMin;
            this.modelHTarget = modelHTarget;
            this.modelHBottomPad = modelHBottomPad;
            this.nameY = nameY;
            this.xPad = xPad;
            this.yTopInset = yTopInset;
            this.yBottomExtra = yBottomExtra;
            this.sizeMin = sizeMin;
            this.sizeMax = sizeMax;
            this.sizeFactor = sizeFactor;
            this.chestBias = chestBias;
        }
    }

    /**
     * The key is trimmed and lower-cased, so " X2 " selects x2; a null config, a null key or any
     * unknown key falls through to x3.
     */
    private GuiProfile getGuiProfile() {
        String key = (cfg != null && cfg.guiProfile != null) ? cfg.guiProfile.trim().toLowerCase(Locale.ROOT) : "x3";
        GuiProfile profile;
        switch (key) {
            case "x2":
                // Perfil para escala 2x.
                profile = new GuiProfile("x2", 0.013f, 0.70f, 0.23f, 168, 260, 236, 282, 44, 220, 244, 60, 30, 6, 14, 46, 74, 100, 0.39f, 0.34f);
                break;
            case "x4":
                // Perfil para escala 4x.
                profile = new GuiProfile("x4", 0.015f, 0.62f, 0.21f, 156, 236, 216, 258, 58, 202, 226, 72, 34, 4, 10, 56, 62, 84, 0.30f, 0.28f);
                break;
            case "x3":
            default:
                // Valores medios para 3x sin extremos.
                profile = new GuiProfile("x3", 0.014f, 0.66f, 0.22f, 164, 252, 228, 274, 50, 214, 236, 66, 32, 6, 12, 50, 68, 92, 0.34f, 0.32f);
                break;
        }
        return profile;
    }

    /**
     * Replaces this screen with the settings screen, passing this as its parent; nothing happens
     * when the client instance is null.
     */
    private void openGuiSettings() {
        class_310 mc = class_310.method_1551();
        if (mc == null) return;
        mc.method_1507(new SubastasGuiSettingsScreen(this));
    }

    /**
     * Starts from a margin of width/38 clamped to 10–28 and profile fractions for gap, height and
     * side width, with the centre taking the rest. The user's menuScale and a fit factor follow.
     * Example at 960×540, x3, menuScale 1: margin 25, available 910×458, gap 13, contentH 356,
     * sideW 194, centerW 496, leftX 25, centerX 232, rightX 741, panelY 98, scale min(0.924,
     * 1.278, 1.127) = 0.924.
     */
    private Layout computeLayout() {
        // 3 paneles en una sola fila; la escala visual sale del tamano real disponible.
        final int baseSideW = 210;   // izquierda / derecha
        final int baseCenterW = 388; // centro con imagen
        final int baseContentH = 316;
        GuiProfile profile = getGuiProfile();
        double userScale = (cfg != null) ? cfg.menuScale : 1.0D;
        // A NaN, infinite or tiny menuScale (at most 0.10) is treated as 1, so the layout does not
        // collapse.
        if (!Double.isFinite(userScale) || userScale <= 0.10D) {
            userScale = 1.0D;
        }

        int margin = Math.max(10, Math.min(28, field_22789 / 38));
        // The available area never drops below 640×270, so on smaller screens the panels can reach
        // past the screen edges.
        int availableW = Math.max(640, field_22789 - (margin * 2));
        int availableH = Math.max(270, field_22790 - 82);

        int gap = Math.max(8, Math.min(18, Math.round(availableW * profile.gapPct)));
        int contentH = Math.max(276, Math.min(availableH, Math.round(field_22790 * profile.contentPct)));

        int innerW = availableW - (gap * 2);
        int sideW = Math.max(profile.sideMin, Math.min(profile.sideMax, Math.round(innerW * profile.sidePct)));
        int centerW = innerW - (sideW * 2);

        // If the sides leave the centre under 300 px, each side gives up half the deficit, rounded
        // up, but not below 148. For example, centerW 280 gives a deficit of 20 and each side
        // loses 10.
        if (centerW < 300) {
            int deficit = 300 - centerW;
            int shrinkEach = (int) Math.ceil(deficit / 2.0D);
            sideW = Math.max(148, sideW - shrinkEach);
            centerW = innerW - (sideW * 2);
        }

        // menuScale is applied after the profile split, with floors (gap 6, height 220, side 120,
        // centre 300) that can make the total larger than menuScale alone would.
        gap = Math.max(6, (int) Math.round(gap * userScale));
        contentH = Math.max(220, (int) Math.round(contentH * userScale));
        sideW = Math.max(120, (int) Math.round(sideW * userScale));
        centerW = Math.max(300, (int) Math.round(centerW * userScale));

        int totalW = (sideW * 2) + centerW + (gap * 2);

        // fit is the largest factor up to 1 that brings the total back inside the available width
        // and height; e.g. totalW 1100 in 910 gives 0.827. The same floors apply afterwards, so
        // the total can still exceed the area.
        double fit = Math.min(1.0D, Math.min(availableW / (double) Math.max(1, totalW), availableH / (double) Math.max(1, contentH)));
        if (fit < 1.0D) {
            gap = Math.max(6, (int) Math.round(gap * fit));
            contentH = Math.max(220, (int) Math.round(contentH * fit));
            sideW = Math.max(120, (int) Math.round(sideW * fit));
            centerW = Math.max(300, (int) Math.round(centerW * fit));
            totalW = (sideW * 2) + centerW + (gap * 2);
        }

        // Panels are centred horizontally but never start left of the margin. panelY centres the
        // content height, adds 6 px, and stays at least 46 px down, below the title drawn at y 10.
        int leftX = Math.max(margin, (field_22789 - totalW) / 2);
        int centerX = leftX + sideW + gap;
        int rightX = centerX + centerW + gap;
        int panelY = Math.max(46, ((field_22790 - contentH) / 2) + 6);

        // scale compares the final sizes with the 210/388/316 base design and takes the tightest
        // ratio, clamped to 0.68–1.20, so inner offsets follow the most constrained panel.
        double scaleW = sideW / (double) baseSideW;
        double scaleCenter = centerW / (double) baseCenterW;
        double scaleH = contentH / (double) baseContentH;
        double scale = Math.min(scaleH, Math.min(scaleW, scaleCenter));
        if (!Double.isFinite(scale) || scale <= 0.0D) {
            scale = 1.0D;
        }
        scale = Math.max(0.68D, Math.min(scale, 1.20D));

        return new Layout(scale, margin, gap, panelY, contentH, sideW, centerW, leftX, centerX, rightX, totalW);
    }

    public OrdersScreen(class_2561 title, class_437 parent) {
        super(title);
        this.parent = parent;
    }

    /**
     * Reads config, computes the layout, creates and adds every widget, and starts the first
     * refresh. The render pass later moves the bid, pay and image widgets again from a freshly
     * computed layout, so positions set here hold only until the first draw.
     */
    @Override
    protected void method_25426() {
        cfg = VerificadorConfigManager.get();
        Layout layout = computeLayout();
        LayoutRects rects = applyPanelAdjustments(layout);
        GuiProfile profile = getGuiProfile();
        double uiScale = layout.scale;

        // Button height is 22 × uiScale held within 18–24, e.g. 20 at scale 0.924.
        int btnH = Math.max(18, Math.min(24, scaled(22, uiScale)));
        int gap = scaled(6, uiScale);

        // Posiciones de los tres paneles
        int leftY = rects.left.y;
        int contentH = rects.center.h;
        int modelW = rects.left.w;
        int rightW = rects.right.w;
        int imageW = rects.center.w;
        int modelX = rects.left.x;
        int imageX = rects.center.x;
        int rightX = rects.right.x;

        // Navegacion entre ordenes (arriba de la imagen)
        int navY = Math.max(scaled(18, uiScale), rects.center.y - btnH - scaled(10, uiScale));
        // The order arrows sit just above the centre panel, but no higher than a scaled 18 px;
        // mapSnapshotToView keeps both of them switched off.
        prevBtn = new HudButtonWidget(imageX + 8, navY, 34, btnH, class_2561.method_43470("<"), HudButtonWidget.Style.PURPLE_WHITE, this::prev);
        prevBtn.method_47400(class_7919.method_47407(class_2561.method_43470("Orden anterior")));
        nextBtn = new HudButtonWidget(imageX + imageW - 8 - 34, navY, 34, btnH, class_2561.method_43470(">"), HudButtonWidget.Style.PURPLE_WHITE, this::next);
        nextBtn.method_47400(class_7919.method_47407(class_2561.method_43470("Siguiente orden")));

        // Panel derecho: accion de puja
        int actionW = Math.max(140, Math.min(180, rightW - scaled(22, uiScale)));
        // The action column is the right panel width minus a scaled 22 px, held within 140–180 and
        // centred, e.g. 194 − 20 = 174. Three bid buttons, the amount field and the pay button
        // stack below in steps of btnH + gap.
        int actionX = rightX + (rightW - actionW) / 2;
        int actionY = rects.right.y + scaled(18, uiScale);

        minBidBtn = new HudButtonWidget(actionX, actionY, actionW, btnH, class_2561.method_43470("Aumento m\u00ednimo"), HudButtonWidget.Style.PURPLE_GOLD, this::bidMinimum);
        minBidBtn.method_47400(class_7919.method_47407(class_2561.method_43470("Oferta el m\u00ednimo permitido para tomar la delantera.")));

        doubleBidBtn = new HudButtonWidget(actionX, actionY + btnH + gap, actionW, btnH, class_2561.method_43470("Duplicar"), HudButtonWidget.Style.PURPLE_GOLD, this::bidDouble);
        doubleBidBtn.method_47400(class_7919.method_47407(class_2561.method_43470("Duplica la puja actual mostrada en la subasta.")));

        customBidBtn = new HudButtonWidget(actionX, actionY + (btnH + gap) * 2, actionW, btnH, class_2561.method_43470("Monto personalizado"), HudButtonWidget.Style.PURPLE_GOLD, this::bidCustom);
        customBidBtn.method_47400(class_7919.method_47407(class_2561.method_43470("Env\u00eda el monto escrito en el campo de abajo.")));

        int inputY = actionY + (btnH + gap) * 3;
        customAmountField = new class_342(field_22793, actionX, inputY, actionW, btnH, class_2561.method_43470("Monto personalizado"));
        customAmountField.method_1880(20);
        customAmountField.method_47404(class_2561.method_43470("Ingresa un monto..."));

        payBtn = new HudButtonWidget(actionX, inputY + (btnH + gap), actionW, btnH, class_2561.method_43470("Pagar"), HudButtonWidget.Style.PURPLE_GOLD, this::payWinner);
        payBtn.method_47400(class_7919.method_47407(class_2561.method_43470("Paga la subasta ganada con /pay al destinatario configurado.")));

        // Imagen arriba y descripcion abajo, dentro del panel central
        int imgAreaY = rects.center.y + scaled(38, uiScale);
        // The image box is the smallest of three sizes: the centre width minus margins, the height
        // left after the other rows, and the profile's imgTarget raised to at least 176.
        int imgAreaSize = Math.min(Math.min(imageW - scaled(56, uiScale), contentH - scaled(188, uiScale)), Math.max(176, scaled(profile.imgTarget, uiScale)));
        int imgX = imageX + (imageW - imgAreaSize) / 2;
        int imgBtnW = scaled(34, uiScale);
        int imgNavY = imgAreaY + (imgAreaSize - btnH) / 2;
        int imgLeftX = Math.max(imageX + 8, imgX - imgBtnW - 8);
        // The right image arrow is held left of the right panel's edge, so it cannot spill into
        // that panel.
        int imgRightX = Math.min(rightX - imgBtnW - 8, imgX + imgAreaSize + 8);
        prevImgBtn = new HudButtonWidget(imgLeftX, imgNavY, imgBtnW, btnH, class_2561.method_43470("<"), HudButtonWidget.Style.PURPLE_WHITE, this::prevImage);
        prevImgBtn.method_47400(class_7919.method_47407(class_2561.method_43470("Imagen anterior")));
        nextImgBtn = new HudButtonWidget(imgRightX, imgNavY, imgBtnW, btnH, class_2561.method_43470(">"), HudButtonWidget.Style.PURPLE_WHITE, this::nextImage);
        nextImgBtn.method_47400(class_7919.method_47407(class_2561.method_43470("Siguiente imagen")));

        // Engranaje ajustes: esquina superior-izquierda del panel del jugador
        int gearW = Math.max(20, scaled(24, uiScale));
        int gearX = Math.max(scaled(6, uiScale), rects.left.x + scaled(6, uiScale));
        int gearY = Math.max(scaled(6, uiScale), rects.left.y + scaled(6, uiScale));
        guiBtn = new HudButtonWidget(gearX, gearY, gearW, gearW, class_2561.method_43470("\u2699"), HudButtonWidget.Style.PURPLE_WHITE, this::openGuiSettings);
        guiBtn.method_47400(class_7919.method_47407(class_2561.method_43470("Ajustes visuales del men\u00fa")));

        method_37063(minBidBtn);
        method_37063(doubleBidBtn);
        method_37063(customBidBtn);
        method_37063(payBtn);
        method_37063(prevBtn);
        method_37063(nextBtn);
        method_37063(prevImgBtn);
        method_37063(nextImgBtn);
        method_37063(guiBtn);
        method_37063(customAmountField);
        method_48265(customAmountField);

        // The first poll starts as soon as the widgets exist; the first tick starts another, since
        // the cooldown begins at 0.
        refresh();
    }

    /**
     * Reads the player name on the calling thread, then a worker thread fetches the snapshot and,
     * for a non-blank name, the balance. Results are posted back through client.execute, where
     * snapshot is replaced and mapSnapshotToView rebuilds the view state. A failed balance fetch
     * is ignored and keeps the old balance. A failed snapshot fetch keeps the old snapshot and
     * shows the error in the info line.
     */
    private void refresh() {
        class_310 client = class_310.method_1551();
        String playerName = (client != null && client.field_1724 != null) ? client.field_1724.method_5477().getString() : "";
        currentUserName = playerName;
        // No refrescar en hilo de render para evitar congelados por red
        new Thread(() -> {
            try {
                AuctionSnapshot snap = AuctionApi.fetchSnapshot(cfg);
                AuctionApi.BalanceInfo bal = null;
                if (playerName != null && !playerName.isBlank()) {
                    try {
                        bal = AuctionApi.fetchBalance(cfg, playerName);
                    } catch (Throwable ignored) {
                    }
                }
                // bal is copied into a final local because the lambda passed to execute can
                // capture only effectively final variables.
                AuctionApi.BalanceInfo finalBal = bal;
                client.execute(() -> {
                    snapshot = snap;
                    if (finalBal != null) {
                        currentUserBalance = finalBal.balance;
                    }
                    mapSnapshotToView();
                });
            } catch (Throwable t) {
                LOGGER.error("[Subastas] Error cargando subasta", t);
                client.execute(() -> setInfo("\u00a7cError cargando subasta:\n" + t.getMessage()));
            }
        }, "subastas-snapshot-fetch").start();
    }

    /**
     * Commas are stripped before parsing, so "1,250.50" becomes 1250.5; text that
     * Double.parseDouble rejects shows the invalid-amount message and sends nothing.
     */
    private void bidCustom() {
        String raw = customAmountField == null ? "" : String.valueOf(customAmountField.method_1882());
        double amount;
        try {
            amount = Double.parseDouble(raw.replace(",", "").trim());
        } catch (Throwable t) {
            setInfo("\u00a7cMonto inv\u00e1lido.");
            return;
        }
        submitBid(amount);
    }

    /**
     * computeMinimumBid returns −1 without an auction item, and 0 for a start price of 0 with no
     * bids; both stop here with the no-active-auction message.
     */
    private void bidMinimum() {
        double amount = computeMinimumBid();
        if (!Double.isFinite(amount) || amount <= 0.0D) {
            setInfo("\u00a7cNo hay subasta activa.");
            return;
        }
        submitBid(amount);
    }

    /**
     * Same guard as bidMinimum, so nothing is sent unless the doubled amount is a positive finite
     * number.
     */
    private void bidDouble() {
        double amount = computeDoubleBid();
        if (!Double.isFinite(amount) || amount <= 0.0D) {
            setInfo("\u00a7cNo hay subasta activa.");
            return;
        }
        submitBid(amount);
    }

    /**
     * A bid needs a player name and a positive paddle number from BalanceUploaderClient; the
     * paddle is sent as three digits, e.g. 7 → "007". The request runs on a worker thread and its
     * outcome is posted back. Acceptance clears the amount field, starts the bid-raise effects and
     * refreshes. A too-low bid shows the required minimum, and a server error shows its text, both
     * refreshing. Any other rejection only shows a generic message.
     */
    private void submitBid(double amount) {
        class_310 client = class_310.method_1551();
        String playerName = (client != null && client.field_1724 != null) ? client.field_1724.method_5477().getString() : "";
        if (playerName.isBlank()) {
            setInfo("\u00a7cNo se pudo identificar al jugador.");
            return;
        }

        int paddle = BalanceUploaderClient.getActivePaddleNumber();
        if (paddle <= 0) {
            setInfo("\u00a7cFalta n\u00famero de paleta. Usa /balance primero.");
            return;
        }

        String paddleText = formatPaddleNumber(paddle);
        setInfo("\u00a77Enviando puja: \u00a7f$" + formatAmount(amount) + " \u00a78\u00b7 \u00a7dParticipante #" + paddleText);
        // The status line is set before the thread starts, so the amount and paddle are visible
        // while the request is pending.
        new Thread(() -> {
            try {
                AuctionApi.BidResult result = AuctionApi.submitBid(cfg, playerName, amount, paddleText);
                client.execute(() -> {
                    if (result.ok) {
                        setInfo("\u00a7a\u00a1Puja aceptada!");
                        // The local bid-raise trigger and, when a model exists, the animation
                        // keyed by the model's method_5628 value run only for an accepted bid.
                        PaddleSyncClient.triggerLocalBidRaise(client);
                        if (previewPlayer != null) {
                            BidRaiseAnimation.trigger(previewPlayer.method_5628());
                        }
                        if (customAmountField != null) {
                            customAmountField.method_1852("");
                        }
                        refresh();
                    } else if (result.requiredMin != null) {
                        setInfo("\u00a7cPuja muy baja. M\u00ednimo: \u00a7f$" + formatAmount(result.requiredMin));
                        refresh();
                    } else if (result.error != null) {
                        setInfo("\u00a7c" + result.error);
                        refresh();
                    } else {
                        setInfo("\u00a7cNo se pudo enviar la puja.");
                    }
                });
            } catch (Throwable t) {
                LOGGER.error("[Subastas] Error enviando puja", t);
                client.execute(() -> setInfo("\u00a7cError enviando puja:\n" + t.getMessage()));
            }
        }, "subastas-bid-submit").start();
    }

    /**
     * Checks run in order: an order is shown and the player exists, canCurrentPlayerPay allows it,
     * and the winning amount is above 0 (!(amount > 0) also rejects NaN). The amount is written
     * with two decimals in US format, e.g. 1234.5 → "/pay <recipient> 1234.50".
     */
    private void payWinner() {
        ModOrder o = getCurrent();
        class_310 client = class_310.method_1551();
        if (o == null || client == null || client.field_1724 == null) {
            setInfo("\u00a77No hay subasta para pagar.");
            return;
        }
        String me = client.field_1724.method_5477().getString();
        if (!canCurrentPlayerPay(o, me)) {
            setInfo("\u00a7cSolo el ganador puede pagar esta subasta.");
            return;
        }
        double amount = (o.winnerAmount == null) ? 0.0 : o.winnerAmount.doubleValue();
        if (!(amount > 0.0)) {
            setInfo("\u00a7cMonto de pago inv\u00e1lido.");
            return;
        }

        // A blank or missing payRecipient falls back to the built-in recipient name; a set one is
        // trimmed.
        String recipient = (cfg.payRecipient == null || cfg.payRecipient.isBlank()) ? "Subastador1" : cfg.payRecipient.trim();
        String command = "/pay " + recipient + " " + String.format(Locale.US, "%.2f", amount);
        // The leading slash is cut off before the command text goes to method_45730.
        client.field_1724.field_3944.method_45730(command.substring(1));
        // The id is recorded and both button flags are cleared right after sending, without
        // waiting for any confirmation. canCurrentPlayerPay then keeps refusing this order on
        // later refreshes.
        lastPaidOrderId = (o.id == null) ? "" : o.id;
        payBtn.field_22764 = false;
        payBtn.field_22763 = false;
        setInfo("\u00a7aEnviado: \u00a7f" + command);
    }

    private void togglePaid() {
        bidCustom();
    }

    private void toggleArchive() {
        // No disponible en subastas
    }

    private void doTeleport() {
        bidMinimum();
    }

    private void doTeleportHere() {
        bidDouble();
    }


    /**
     * With one or no images nothing changes. Otherwise the index wraps, e.g. from 0 of 3 to 2 with
     * label "3/3", and the chosen URL is loaded.
     */
    private void prevImage() {
        if (currentImageUrls == null || currentImageUrls.size() <= 1) return;
        imgIdx = (imgIdx - 1 + currentImageUrls.size()) % currentImageUrls.size();
        uiImgIndex = (imgIdx + 1) + "/" + currentImageUrls.size();
        loadImageAsync(currentImageUrls.get(imgIdx));
    }

    /**
     * The +1 modulo wraps the last image back to the first, e.g. 2 of 3 → 0 with label "1/3".
     */
    private void nextImage() {
        if (currentImageUrls == null || currentImageUrls.size() <= 1) return;
        imgIdx = (imgIdx + 1) % currentImageUrls.size();
        uiImgIndex = (imgIdx + 1) + "/" + currentImageUrls.size();
        loadImageAsync(currentImageUrls.get(imgIdx));
    }


    /**
     * Adding orders.size() before the modulo keeps the index non-negative. Since orders holds at
     * most one entry, the index stays 0 and the call re-runs the snapshot mapping.
     */
    private void prev() {
        if (orders.isEmpty()) return;
        idx = (idx - 1 + orders.size()) % orders.size();
        updateView();
    }

    private void next() {
        if (orders.isEmpty()) return;
        idx = (idx + 1) % orders.size();
        updateView();
    }

    /**
     * Null or empty orders yield null, which mapSnapshotToView treats as nothing to show.
     */
    private ModOrder getCurrent() {
        if (orders == null || orders.isEmpty()) return null;
        if (idx < 0 || idx >= orders.size()) idx = 0;
        return orders.get(idx);
    }

    private void updateView() {
        mapSnapshotToView();
    }

    /**
     * Picks one order by priority: a running (active or paused) auction with an item becomes a
     * synthetic order with id "active" and the highest bid as winner. Otherwise it uses the
     * snapshot's latest order, then the order shown before this call, then lastDisplayOrder, each
     * cloned and marked ended. It then resyncs the local countdown and sets every ui* field and
     * widget state. Images are reloaded only when the URL set changed or no texture is held, and
     * the model is updated.
     */
    private void mapSnapshotToView() {
        // Read before orders is replaced, so the previously shown order can still serve as a
        // fallback.
        ModOrder previousDisplay = getCurrent();
        orders = new ArrayList<>();
        AuctionSnapshot.AuctionState auctionState = (snapshot == null) ? null : snapshot.auction;
        ModOrder latestOrder = (snapshot == null) ? null : snapshot.latestOrder;

        ModOrder display = null;
        boolean displayEnded = false;

        boolean hasRunningAuction = auctionState != null && (auctionState.active || auctionState.paused) && auctionState.item != null;
        if (hasRunningAuction) {
            display = new ModOrder();
            display.id = "active";
            display.item = auctionState.item;
            display.winnerName = (auctionState.highestBid == null) ? null : auctionState.highestBid.name;
            display.winnerAmount = (auctionState.highestBid == null) ? null : auctionState.highestBid.amount;
            display.paid = false;
            display.archived = false;
            displayEnded = false;
        } else if (latestOrder != null && latestOrder.item != null) {
            display = cloneOrder(latestOrder);
            displayEnded = true;
        } else if (previousDisplay != null && previousDisplay.item != null) {
            display = cloneOrder(previousDisplay);
            displayEnded = true;
        } else if (lastDisplayOrder != null && lastDisplayOrder.item != null) {
            display = cloneOrder(lastDisplayOrder);
            displayEnded = true;
        }

        if (display != null) {
            orders.add(display);
            idx = 0;
            // A separate clone is kept so this fallback survives later snapshots that carry
            // nothing to show.
            lastDisplayOrder = cloneOrder(display);
            if (displayEnded) {
                lastDisplayOrder.paid = display.paid;
            }
        }

        // endAt is in seconds, compared with nowMs / 1000. While the server is not counting down
        // and more than 7 s remain, any local window is cleared; otherwise a 7-second window
        // starts once per distinct endAt. Example: endAt 5 s away, not in countdown, new endAt →
        // the window ends at now + 7000 ms. A later snapshot with the same endAt leaves it alone,
        // while a different endAt restarts it.
        if (auctionState != null && auctionState.active && auctionState.endAt > 0L) {
            long nowMs = System.currentTimeMillis();
            long diffSec = Math.max(0L, auctionState.endAt - (nowMs / 1000L));

            if ((!auctionState.inCountdown && diffSec > 7L) || auctionState.endAt == lastCountdownSyncEndAt) {
                if (!auctionState.inCountdown && diffSec > 7L) {
                    localCountdownUntilMs = 0L;
                    lastCountdownSyncEndAt = 0L;
                }
            } else {
                localCountdownUntilMs = nowMs + 7000L;
                lastCountdownSyncEndAt = auctionState.endAt;
            }
        } else {
            localCountdownUntilMs = 0L;
            lastCountdownSyncEndAt = 0L;
        }

        uiDisplayEnded = displayEnded;

        ModOrder o = getCurrent();

        // Navegacion entre ordenes oculta
        if (prevBtn != null) {
            prevBtn.field_22763 = false;
            prevBtn.field_22764 = false;
        }
        if (nextBtn != null) {
            nextBtn.field_22763 = false;
            nextBtn.field_22764 = false;
        }

        // With nothing to show, every ui field, the image, the URL list and the model are reset,
        // and the bid and pay controls all have their flags cleared.
        if (o == null) {
            uiOrderId = "";
            uiItemTitle = "";
            uiItemDesc = "";
            uiWinner = "";
            uiAmount = "-";
            uiPaid = false;
            uiArchived = false;
            uiIndex = "";
            uiImgIndex = "";
            uiDisplayEnded = false;

            setInfo("\u00a77Sin subasta.");
            clearImage();
            currentImageUrls.clear();
            imgIdx = 0;


            previewPlayer = null;
            previewWinnerName = currentUserName;

            if (payBtn != null) {
                payBtn.field_22764 = false;
                payBtn.field_22763 = false;
            }
            if (minBidBtn != null) minBidBtn.field_22763 = false;
            if (doubleBidBtn != null) doubleBidBtn.field_22763 = false;
            if (customBidBtn != null) customBidBtn.field_22763 = false;
            return;
        }

        uiOrderId = String.valueOf(o.id);
        uiItemTitle = (o.item == null) ? "" : nullSafe(o.item.title);
        uiItemDesc = (o.item == null) ? "" : nullSafe(o.item.desc);

        uiWinner = nullSafe(o.winnerName);
        uiAmount = "$" + formatAmount(computeDisplayedAmount(o));
        uiPaid = o.paid;
        uiArchived = false;

        uiIndex = "";

        // Bidding needs an active auction with an item, so a paused auction still shows but takes
        // no bids; doubling also needs a positive doubled amount.
        boolean canBid = auctionState != null && auctionState.active && auctionState.item != null;
        if (minBidBtn != null) minBidBtn.field_22763 = canBid;
        if (doubleBidBtn != null) doubleBidBtn.field_22763 = canBid && computeDoubleBid() > 0.0D;
        if (customBidBtn != null) customBidBtn.field_22763 = canBid;
        if (customAmountField != null) customAmountField.method_1888(canBid);
        // Uses the name captured in refresh rather than reading the player again.
        boolean canPay = canCurrentPlayerPay(o, currentUserName);
        if (payBtn != null) {
            payBtn.field_22764 = canPay;
            payBtn.field_22763 = canPay;
        }

        // Only info messages with these two prefixes are cleared here, so bid and error messages
        // stay visible across refreshes.
        if (infoText != null && (infoText.startsWith("\u00a77Subasta actualizada") || infoText.startsWith("\u00a77Actualizando subasta"))) {
            setInfo("");
        }

        // Parsear multiples imagenes por orden (separadas por |)
        String rawImg = (o.item == null) ? "" : nullSafe(o.item.imageUrl);
        List<String> newImageUrls = parseImageUrls(rawImg);

        // List equality compares the URLs in order. imgIdx is kept while still in range after a
        // list change, and falls back to 0 otherwise.
        boolean sameImageSet = newImageUrls.equals(currentImageUrls);
        currentImageUrls = newImageUrls;
        if (imgIdx >= currentImageUrls.size()) {
            imgIdx = 0;
        }

        if (currentImageUrls.isEmpty()) {
            uiImgIndex = "";
            clearImage();
        } else {
            uiImgIndex = (currentImageUrls.size() > 1) ? ((imgIdx + 1) + "/" + currentImageUrls.size()) : "";
            // An unchanged set that already has a texture is not reloaded. A load starts after
            // clearImage or a failed load even for the same set, and loadImageAsync itself also
            // skips a URL already shown.
            if (!sameImageSet || getActiveImageTextureId() == null) {
                loadImageAsync(currentImageUrls.get(imgIdx));
            }
        }

        if (prevImgBtn != null) prevImgBtn.field_22763 = currentImageUrls.size() > 1;
        if (nextImgBtn != null) nextImgBtn.field_22763 = currentImageUrls.size() > 1;

        // The model shows the local player whenever that name is known, and falls back to the
        // winner's name otherwise.
        updatePreviewPlayer((currentUserName != null && !currentUserName.isBlank()) ? currentUserName : o.winnerName);
    }

    /**
     * Copies every order field into a new ModOrder and builds a new ModItem, so later edits to the
     * copy's flags or item fields do not reach the snapshot's objects. The Double amounts are
     * shared references to immutable values.
     */
    private static ModOrder cloneOrder(ModOrder src) {
        if (src == null) return null;
        ModOrder out = new ModOrder();
        out.id = src.id;
        out.winnerName = src.winnerName;
        out.winnerAmount = src.winnerAmount;
        out.paid = src.paid;
        out.archived = src.archived;
        out.paidAt = src.paidAt;
        if (src.item != null) {
            ModItem item = new ModItem();
            item.id = src.item.id;
            item.title = src.item.title;
            item.imageUrl = src.item.imageUrl;
            item.startPrice = src.item.startPrice;
            item.minIncrement = src.item.minIncrement;
            item.durationSec = src.item.durationSec;
            item.desc = src.item.desc;
            out.item = item;
        }
        return out;
    }

    /**
     * Payment needs an ended auction, a non-blank player name, an order not marked paid and not
     * paid in this session, and a winner. The winner's name must equal the player's, ignoring
     * case and surrounding spaces.
     */
    private boolean canCurrentPlayerPay(ModOrder order, String playerName) {
        if (!uiDisplayEnded) return false;
        if (order == null || playerName == null || playerName.isBlank()) return false;
        if (order.paid) return false;
        if (order.id != null && order.id.equals(lastPaidOrderId)) return false;
        String winner = (order.winnerName == null) ? "" : order.winnerName.trim();
        return !winner.isBlank() && winner.equalsIgnoreCase(playerName.trim());
    }

    /**
     * With a highest bid, the minimum is that bid plus the item's minIncrement, with negative
     * increments counted as 0: 1000 + 50 = 1050. With no bid it is the start price, e.g. 500. −1
     * means there is no auction item.
     */
    private double computeMinimumBid() {
        if (snapshot == null || snapshot.auction == null || snapshot.auction.item == null) return -1.0D;
        if (snapshot.auction.highestBid != null && snapshot.auction.highestBid.amount != null) {
            return snapshot.auction.highestBid.amount + Math.max(0.0D, snapshot.auction.item.minIncrement);
        }
        return Math.max(0.0D, snapshot.auction.item.startPrice);
    }

    /**
     * Doubles the highest bid when positive, e.g. 1000 → 2000. Without a positive bid it doubles
     * the minimum bid, e.g. start price 500 → 1000, and returns −1 when that minimum is not
     * positive.
     */
    private double computeDoubleBid() {
        if (snapshot == null || snapshot.auction == null || snapshot.auction.item == null) return -1.0D;
        if (snapshot.auction.highestBid != null && snapshot.auction.highestBid.amount != null && snapshot.auction.highestBid.amount > 0.0D) {
            return snapshot.auction.highestBid.amount * 2.0D;
        }
        double min = computeMinimumBid();
        return min > 0.0D ? min * 2.0D : -1.0D;
    }

    /**
     * Prefers the snapshot's auction item, using its highest bid or else its start price, both
     * floored at 0. Only without such an item does it use the order's winner amount, and 0 when
     * there is none.
     */
    private double computeDisplayedAmount(ModOrder order) {
        if (snapshot != null && snapshot.auction != null && snapshot.auction.item != null) {
            if (snapshot.auction.highestBid != null && snapshot.auction.highestBid.amount != null) {
                return Math.max(0.0D, snapshot.auction.highestBid.amount);
            }
            return Math.max(0.0D, snapshot.auction.item.startPrice);
        }
        if (order != null && order.winnerAmount != null) {
            return Math.max(0.0D, order.winnerAmount);
        }
        return 0.0D;
    }

    /**
     * Feeds the "Monto inicial" column: the live auction item's start price if present, otherwise
     * the displayed order's item start price, else 0.
     */
    private double computeStartPrice() {
        if (snapshot != null && snapshot.auction != null && snapshot.auction.item != null) {
            return Math.max(0.0D, snapshot.auction.item.startPrice);
        }
        ModOrder order = getCurrent();
        if (order != null && order.item != null) {
            return Math.max(0.0D, order.item.startPrice);
        }
        return 0.0D;
    }

    /**
     * For an ended display, it uses the order's winner amount, then the snapshot's latest order
     * amount, then 0. While live, it follows computeDisplayedAmount's rules, so the column shows
     * the current highest bid or the start price.
     */
    private double computeFinalPrice(ModOrder order) {
        if (uiDisplayEnded) {
            if (order != null && order.winnerAmount != null) {
                return Math.max(0.0D, order.winnerAmount);
            }
            if (snapshot != null && snapshot.latestOrder != null && snapshot.latestOrder.winnerAmount != null) {
                return Math.max(0.0D, snapshot.latestOrder.winnerAmount);
            }
            return 0.0D;
        }
        if (snapshot != null && snapshot.auction != null && snapshot.auction.item != null) {
            if (snapshot.auction.highestBid != null && snapshot.auction.highestBid.amount != null) {
                return Math.max(0.0D, snapshot.auction.highestBid.amount);
            }
            return Math.max(0.0D, snapshot.auction.item.startPrice);
        }
        if (order != null && order.winnerAmount != null) {
            return Math.max(0.0D, order.winnerAmount);
        }
        return 0.0D;
    }

    /**
     * Splits on |, trims each piece and drops empty or literal "null" entries in any case, e.g.
     * "a.png | |NULL|b.gif" → [a.png, b.gif]. A null, blank or "null" input gives an empty list.
     */
    private static List<String> parseImageUrls(String raw) {
        List<String> out = new ArrayList<>();
        if (raw == null) return out;
        String s = raw.trim();
        if (s.isEmpty() || "null".equalsIgnoreCase(s)) return out;
        String[] parts = s.split("\\|");
        for (String p : parts) {
            if (p == null) continue;
            String u = p.trim();
            if (u.isEmpty() || "null".equalsIgnoreCase(u)) continue;
            out.add(u);
        }
        return out;
    }

    // Mover widget por reflexion: primero setX/setY y luego los campos x/y
    private static void setWidgetXY(Object widget, int x, int y) {
        // Both steps always run. Public setX/setY found through getMethod, inherited ones
        // included, are called first; then fields named x and y found anywhere up the class chain
        // are written directly. Each failure is swallowed, so a widget with neither keeps its
        // position.
        if (widget == null) return;

        // Metodos clasicos
        try {
            Method mx = widget.getClass().getMethod("setX", int.class);
            mx.invoke(widget, x);
        } catch (Throwable ignored) {}
        try {
            Method my = widget.getClass().getMethod("setY", int.class);
            my.invoke(widget, y);
        } catch (Throwable ignored) {}

        // Fallback por campos (x/y)
        try {
            Field fx = findField(widget.getClass(), "x");
            Field fy = findField(widget.getClass(), "y");
            if (fx != null) {
                fx.setAccessible(true);
                fx.setInt(widget, x);
            }
            if (fy != null) {
                fy.setAccessible(true);
                fy.setInt(widget, y);
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Walks from cls up to, but not including, Object and returns the first declared field with
     * that name, so a subclass field hides a same-named parent field; returns null when none
     * exists.
     */
    private static Field findField(Class<?> cls, String name) {
        Class<?> c = cls;
        while (c != null && c != Object.class) {
            try {
                return c.getDeclaredField(name);
            } catch (NoSuchFieldException ignored) {
                c = c.getSuperclass();
            }
        }
        return null;
    }

    /**
     * Without a world there is no model, and a blank, "null" or "-" name clears the model but is
     * remembered. A name equal to the current one, ignoring case, keeps the existing model.
     * Otherwise the profile comes from the online player list when the name is listed there, or
     * from a name-based UUID, and a new PreviewPlayerEntity is built from it.
     */
    private void updatePreviewPlayer(String winnerName) {
        class_310 mc = class_310.method_1551();
        if (mc == null || mc.field_1687 == null) {
            previewPlayer = null;
            previewWinnerName = "";
            return;
        }
        String n = (winnerName == null) ? "" : winnerName.trim();
        if (n.isEmpty() || n.equalsIgnoreCase("null") || n.equals("-")) {
            previewPlayer = null;
            previewWinnerName = n;
            return;
        }

        // Reusar el mismo modelo si es el mismo ganador
        if (previewPlayer != null && previewWinnerName.equalsIgnoreCase(n)) {
            return;
        }
        previewWinnerName = n;

        // Intentar usar el PlayerEntry online para traer textura real
        class_640 entry = findOnlineEntryByName(mc, n);
        GameProfile profile;
        if (entry != null && entry.method_2966() != null) {
            profile = entry.method_2966();
        } else {
            // UUID.nameUUIDFromBytes is deterministic, so the same name always yields the same
            // UUID for this fallback profile.
            UUID uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + n).getBytes(StandardCharsets.UTF_8));
            profile = new GameProfile(uuid, n);
        }

        // Pedir texturas - compatible por reflexion
        fetchSkinTexturesCompat(mc, profile);

        // The entity is created on the client world held by method_1551's field_1687 and then
        // given method_36456(180f) and method_36457(0f).
        previewPlayer = new PreviewPlayerEntity(mc.field_1687, profile);
        previewPlayer.method_36456(180f);
        previewPlayer.method_36457(0f);

        // Forzar modo volando (modo creativo) solo en el preview.
        try {
            // The subclass flag and the reflective ability fields are both set; a field that does
            // not exist is skipped and any failure is swallowed.
            if (previewPlayer instanceof PreviewPlayerEntity pp) {
                pp.setForceCreativeFlying(true);
            }
            Object abilities = previewPlayer.method_31549();
            setBooleanFieldIfPresent(abilities, "allowFlying", true);
            setBooleanFieldIfPresent(abilities, "flying", true);
            setBooleanFieldIfPresent(abilities, "creativeMode", true);
            setBooleanFieldIfPresent(abilities, "invulnerable", true);
        } catch (Throwable ignored) {}
    }

    /**
     * Returns the first entry whose profile name matches ignoring case, or null when method_1562
     * returns null, nothing matches, or the lookup throws.
     */
    private class_640 findOnlineEntryByName(class_310 mc, String name) {
        try {
            if (mc.method_1562() == null) return null;
            Collection<class_640> list = mc.method_1562().method_2880();
            for (class_640 e : list) {
                GameProfile p = e.method_2966();
                if (p != null && p.getName() != null && p.getName().equalsIgnoreCase(name)) {
                    return e;
                }
            }
        } catch (Throwable ignored) {}
        return null;
    }

    /**
     * Looks up getSkinProvider and fetchSkinTextures by name through public reflection; when
     * either is missing or throws, nothing happens and the model is still built from the profile.
     */
    private static void fetchSkinTexturesCompat(class_310 mc, GameProfile profile) {
        try {
            Method getSkinProvider = class_310.class.getMethod("getSkinProvider");
            Object provider = getSkinProvider.invoke(mc);
            if (provider == null) return;

            // fetchSkinTextures(GameProfile)
            try {
                Method m = provider.getClass().getMethod("fetchSkinTextures", GameProfile.class);
                m.invoke(provider, profile);
            } catch (Throwable ignored) {}

        } catch (Throwable ignored) {}
    }

    private String nullSafe(String s) {
        return (s == null) ? "" : s;
    }

    /**
     * null becomes an empty string; § codes and newlines stay in the stored text and are removed
     * only when drawn.
     */
    private void setInfo(String text) {
        infoText = (text == null) ? "" : text;
    }

    /**
     * Frees GIF frame textures first, then the static texture, and always leaves currentTexW/H at
     * 0. The static branch is gated on currentTexture, which GIF loading leaves null, so frame ids
     * are released only by the first loop. lastImgUrl and imgDebug are not touched.
     */
    private void clearImage() {
        // Limpiar GIF animado si existe
        if (currentAnimTextureIds != null) {
            try {
                class_1060 tm = class_310.method_1551().method_1531();
                for (class_2960 id : currentAnimTextureIds) {
                    try {
                        tm.method_4615(id);
                    } catch (Throwable ignored) {}
                }
            } catch (Throwable ignored) {}
            currentAnimTextures = null;
            currentAnimTextureIds = null;
            currentAnimDelaysMs = null;
            currentAnimTotalMs = 0;
            currentAnimStartMs = 0L;
            currentAnimW = 0;
            currentAnimH = 0;
            // El id activo apuntaba a un cuadro del GIF ya destruido
            currentTextureId = null;
        }

        // Limpiar imagen estatica si existe
        if (currentTexture != null) {
            try {
                class_310.method_1551().method_1531().method_4615(currentTextureId);
            } catch (Throwable ignored) {}
            currentTexture = null;
            currentTextureId = null;
        }

        currentTexW = 0;
        currentTexH = 0;
    }

    private class_2960 getActiveImageTextureId() {
        return currentTextureId;
    }

    /**
     * Finds the frame for the elapsed time modulo the total length by summing delays, each floored
     * at 20 ms, until they pass it. Example: delays 100, 50, 200 (total 350) with 1220 ms elapsed
     * give t = 170, which is past 100 and past 150 but under 350, so frame 2 shows. The result is
     * clamped to the frame list.
     */
    private void tickAnimatedImage() {
        if (currentAnimTextureIds == null || currentAnimTextureIds.isEmpty()) return;
        if (currentAnimDelaysMs == null) return;
        if (currentAnimTotalMs <= 0) return;
        long now = System.currentTimeMillis();
        long elapsed = Math.max(0L, now - currentAnimStartMs);
        int t = (int) (elapsed % currentAnimTotalMs);
        int acc = 0;
        int frame = 0;
        for (int i = 0; i < currentAnimDelaysMs.length; i++) {
            int d = Math.max(20, currentAnimDelaysMs[i]);
            acc += d;
            if (t < acc) {
                frame = i;
                break;
            }
        }
        frame = Math.max(0, Math.min(frame, currentAnimTextureIds.size() - 1));
        currentTextureId = currentAnimTextureIds.get(frame);
        currentTexW = currentAnimW;
        currentTexH = currentAnimH;
    }

    /**
     * Resolves a relative path against apiBaseUrl, skips a URL already on screen, records it in
     * lastImgUrl and downloads on a worker thread. The response needs status 200, an image/
     * content type when one is given, and a non-empty body. WebP is refused, GIFs are decoded
     * frame by frame, and other formats go through ImageIO or the native reader. Textures are
     * registered in tasks passed to client.execute, which drop the result once lastImgUrl has
     * changed.
     */
    private void loadImageAsync(String imageUrl) {
        imgDebug = "";
        if (imageUrl == null || imageUrl.isBlank()) {
            return;
        }

        // Permitir que la API devuelva URLs relativas como /uploads/archivo.gif
        String url = imageUrl;
        // Exactly one slash joins base and path: a trailing / on the base is removed before the
        // path, which starts with /, is appended. A null base leaves the path unchanged.
        if (url.startsWith("/")) {
            String base = (cfg.apiBaseUrl == null) ? "" : cfg.apiBaseUrl.trim();
            if (base.endsWith("/")) {
                base = base.substring(0, base.length() - 1);
            }
            url = base + url;
        }

        class_310 client = class_310.method_1551();

        // Evitar recargar si la URL ya se esta mostrando
        final String finalUrl = url;
        // The load is skipped only when the URL matches and a texture is held, so a failed load of
        // the same URL is tried again.
        if (finalUrl.equals(lastImgUrl) && getActiveImageTextureId() != null) {
            return;
        }
        // Set before the thread starts, so a later call for another URL makes this download stale
        // before it finishes.
        lastImgUrl = finalUrl;
        // Descargar la imagen FUERA del hilo de render para que no congele Minecraft
        new Thread(() -> {
            try {
                HttpResult r = httpGetBytesWithStatus(finalUrl);
                if (r.status != 200) {
                    // imgDebug is written from the worker thread and is only shown as the reason
                    // in the "Sin imagen" label.
                    imgDebug = "HTTP " + r.status;
                    return;
                }
                if (r.contentType != null && !r.contentType.isBlank()) {
                    String ctLower = r.contentType.toLowerCase();
                    if (!ctLower.startsWith("image/")) {
                        imgDebug = "CT " + r.contentType;
                        return;
                    }
                }
                if (r.body == null || r.body.length == 0) {
                    imgDebug = "Sin bytes";
                    return;
                }

                String ct = (r.contentType == null) ? "" : r.contentType.toLowerCase();
                String u = finalUrl.toLowerCase();

                // The format is taken from either the content-type header or the URL suffix, so a
                // .gif link served with a blank type still decodes as a GIF.
                boolean isWebp = ct.contains("image/webp") || u.endsWith(".webp");
                if (isWebp) {
                    imgDebug = "WEBP no soportado";
                    return;
                }

                boolean isGif = ct.contains("image/gif") || u.endsWith(".gif");
                if (isGif) {
                    GifFrames gf = decodeGifFrames(r.body);
                    if (gf == null || gf.frames == null || gf.frames.isEmpty()) {
                        imgDebug = "GIF vac\u00edo";
                        return;
                    }
                    client.execute(() -> {
                        try {
                            // A download that is no longer the one asked for last (another image
                            // was chosen, or the screen closed) is dropped.
                            if (!finalUrl.equals(lastImgUrl)) {
                                // Frames of a stale download are closed instead of being
                                // registered as textures.
                                gf.frames.forEach(class_1011::close);
                                return;
                            }
                            clearImage();

                            currentAnimTextures = new ArrayList<>();
                            currentAnimTextureIds = new ArrayList<>();
                            currentAnimDelaysMs = gf.delaysMs;
                            // The total is kept at least 1, so the modulo in tickAnimatedImage
                            // never divides by zero.
                            currentAnimTotalMs = Math.max(1, gf.totalMs);
                            currentAnimStartMs = System.currentTimeMillis();

                            currentAnimW = gf.width;
                            currentAnimH = gf.height;

                            currentTexW = currentAnimW;
                            currentTexH = currentAnimH;

                            for (int frameIdx = 0; frameIdx < gf.frames.size(); frameIdx++) {
                                class_1011 frameImg = gf.frames.get(frameIdx);
                                class_1043 tex = new class_1043(() -> "verificador_order_gif", frameImg);
                                // System.nanoTime plus the frame index makes each id distinct, so
                                // a new GIF does not reuse an id that clearImage just released.
                                class_2960 id = class_2960.method_60655("verificador", "order_gif_" + System.nanoTime() + "_" + frameIdx);
                                class_310.method_1551().method_1531().method_4616(id, tex);
                                currentAnimTextures.add(tex);
                                currentAnimTextureIds.add(id);
                            }

                            // vista animada usa currentTextureId
                            currentTexture = null;
                            // Frame 0 is shown until tickAnimatedImage runs at the start of the
                            // next draw.
                            currentTextureId = currentAnimTextureIds.get(0);
                            imgDebug = "OK GIF";
                        } catch (Throwable err) {
                            imgDebug = "GIF err";
                            if (cfg != null && cfg.debug) {
                                LOGGER.error("[Menu de Ordenes] Error registrando GIF", err);
                            }
                        }
                    });
                    return;
                }

                // Otros formatos: intentar decodificar con ImageIO y escalar a 2048 (misma logica que GIF)
                BufferedImage bi = null;
                try {
                    // ImageIO.read returns null when no reader accepts the bytes, and exceptions
                    // are ignored, so both cases go on to the signature check.
                    bi = ImageIO.read(new ByteArrayInputStream(r.body));
                } catch (Throwable ignored) {
                    // si falla se intenta como PNG nativo
                }

                final class_1011 nativeCopy;
                if (bi != null) {
                    // scaleToMax caps the longer side at 2048 and always returns ARGB, which
                    // bufferedToNative reads pixel by pixel.
                    bi = scaleToMax(bi, 2048);
                    nativeCopy = bufferedToNative(bi);
                } else {
                    // Si no es PNG real, salimos con diagnostico
                    boolean isPng =
                            r.body.length >= 8
                                    && (r.body[0] & 0xFF) == 0x89
                                    && r.body[1] == 0x50
                                    && r.body[2] == 0x4E
                                    && r.body[3] == 0x47
                                    && r.body[4] == 0x0D
                                    && r.body[5] == 0x0A
                                    && r.body[6] == 0x1A
                                    && r.body[7] == 0x0A;

                    // Bytes that fail the eight-byte test named isPng stop here, and the label
                    // shows the content type and the first four bytes in hex.
                    if (!isPng) {
                        String magic = "";
                        for (int i = 0; i < Math.min(4, r.body.length); i++) {
                            magic += String.format("%02X", r.body[i]);
                        }
                        imgDebug = "No decoder (" + (r.contentType == null ? "" : r.contentType) + ") " + magic;
                        return;
                    }

                    // method_4309 reads the bytes directly, without the 2048 cap applied to
                    // ImageIO results.
                    nativeCopy = class_1011.method_4309(new ByteArrayInputStream(r.body));
                }
                client.execute(() -> {
                    try {
                        // Same staleness check as for GIFs; a native image that is not registered
                        // is closed.
                        if (!finalUrl.equals(lastImgUrl)) {
                            nativeCopy.close();
                            return;
                        }
                        clearImage();

                        currentTexW = nativeCopy.method_4307();
                        currentTexH = nativeCopy.method_4323();

                        class_1043 tex = new class_1043(() -> "verificador_order_image", nativeCopy);
                        currentTexture = tex;
                        currentTextureId = class_2960.method_60655("verificador", "order_img_" + System.nanoTime());
                        client.method_1531().method_4616(currentTextureId, tex);

                        imgDebug = "OK";
                    } catch (Throwable err) {
                        // Closing in the error path frees the native image when registration
                        // throws.
                        try {
                            nativeCopy.close();
                        } catch (Throwable ignored) {
                        }
                        imgDebug = err.getClass().getSimpleName();
                        if (cfg != null && cfg.debug) {
                            LOGGER.error("[Menu de Ordenes] Error registrando textura", err);
                        }
                    }
                });

            } catch (Throwable t) {
                imgDebug = "Error";
                if (cfg != null && cfg.debug) {
                    LOGGER.error("[Menu de Ordenes] Error cargando imagen", t);
                }
            }
        }, "verificador-order-img").start();
    }

    /**
     * Model-only player on the client world. method_7348 returns true for every class_1664
     * argument. method_5652 adds the flying, mayfly and instabuild flags to the written data while
     * forceCreativeFlying is set, which it is by default.
     */
    private static class PreviewPlayerEntity extends class_745 {
        private boolean forceCreativeFlying = true;

        public PreviewPlayerEntity(class_638 world, GameProfile profile) {
            super(world, profile);
        }

        public void setForceCreativeFlying(boolean v) {
            this.forceCreativeFlying = v;
        }

        public boolean method_7348(class_1664 part) {
            return true;
        }

        @Override
        protected void method_5652(class_11372 view) {
            super.method_5652(view);

            // Guardar capacidades de vuelo creativo en los datos del preview.
            if (!forceCreativeFlying) return;
            try {
                class_11372 abilities = view.method_71461("abilities");
                abilities.method_71472("flying", true);
                abilities.method_71472("mayfly", true);
                abilities.method_71472("instabuild", true);
            } catch (Throwable ignored) {}
        }

    }

    /**
     * Status, raw body and content type of one GET; httpGetBytesWithStatus fills the type with ""
     * when the header is absent, never null.
     */
    private static class HttpResult {
        final int status;
        final byte[] body;
        final String contentType;

        HttpResult(int status, byte[] body, String contentType) {
            this.status = status;
            this.body = body;
            this.contentType = contentType;
        }
    }

    /**
     * Fully composed GIF frames already converted to native images of one size, with their delays
     * and total length in ms.
     */
    private static class GifFrames {
        final List<class_1011> frames;
        final int[] delaysMs;
        final int totalMs;
        final int width;
        final int height;

        GifFrames(List<class_1011> frames, int[] delaysMs, int totalMs, int width, int height) {
            this.frames = frames;
            this.delaysMs = delaysMs;
            this.totalMs = totalMs;
            this.width = width;
            this.height = height;
        }
    }

    /**
     * Replays the GIF onto one ARGB canvas of the logical screen size. Each frame is drawn at its
     * offset, a copy of the canvas is stored as the visible frame, and the disposal method then
     * decides what the canvas holds for the next frame. Any failure returns null, which
     * loadImageAsync reports as an empty GIF.
     */
    private static GifFrames decodeGifFrames(byte[] bytes) {
        if (bytes == null || bytes.length == 0) return null;
        try (ImageInputStream iis = ImageIO.createImageInputStream(new ByteArrayInputStream(bytes))) {
            if (iis == null) return null;
            Iterator<ImageReader> it = ImageIO.getImageReadersByFormatName("gif");
            if (!it.hasNext()) return null;
            ImageReader reader = it.next();
            try {
                reader.setInput(iis, false, false);
                // getNumImages(true) scans the whole stream to count the frames.
                int num = reader.getNumImages(true);
                if (num <= 0) return null;

                // Logical screen size
                int canvasW = -1;
                int canvasH = -1;
                try {
                    IIOMetadata sm = reader.getStreamMetadata();
                    if (sm != null) {
                        Node root = sm.getAsTree("javax_imageio_gif_stream_1.0");
                        Node lsd = findChild(root, "LogicalScreenDescriptor");
                        if (lsd != null) {
                            canvasW = getIntAttr(lsd, "logicalScreenWidth", -1);
                            canvasH = getIntAttr(lsd, "logicalScreenHeight", -1);
                        }
                    }
                } catch (Throwable ignored) {
                }
                // Without a usable logical screen size, the first frame's size becomes the canvas
                // size.
                if (canvasW <= 0 || canvasH <= 0) {
                    BufferedImage first = reader.read(0);
                    canvasW = first.getWidth();
                    canvasH = first.getHeight();
                }

                BufferedImage master = new BufferedImage(canvasW, canvasH, BufferedImage.TYPE_INT_ARGB);
                Graphics2D g = master.createGraphics();
                g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);

                List<BufferedImage> composed = new ArrayList<>();
                int[] delays = new int[num];
                int total = 0;

                // Holds a canvas copy taken just before a restoreToPrevious frame is drawn, so the
                // canvas can be put back afterwards.
                BufferedImage prevMaster = null;

                for (int i = 0; i < num; i++) {
                    IIOMetadata md = null;
                    try {
                        md = reader.getImageMetadata(i);
                    } catch (Throwable ignored) {
                    }

                    // parseGifMeta falls back to offset 0,0, 100 ms and "none" when metadata is
                    // missing.
                    GifMeta meta = parseGifMeta(md);
                    BufferedImage frame = reader.read(i);

                    if ("restoreToPrevious".equals(meta.disposal)) {
                        prevMaster = deepCopy(master);
                    } else {
                        prevMaster = null;
                    }

                    // Draw frame onto canvas
                    g.drawImage(frame, meta.left, meta.top, null);
                    // The copy is taken after drawing but before disposal, because disposal only
                    // changes what the next frame is drawn onto.
                    composed.add(deepCopy(master));

                    int d = Math.max(20, meta.delayMs);
                    delays[i] = d;
                    total += d;

                    // Apply disposal
                    if ("restoreToBackgroundColor".equals(meta.disposal)) {
                        // Only the frame's own rectangle becomes transparent; e.g. a 10×10 frame
                        // at 5,5 clears pixels 5–14 on both axes.
                        clearRect(master, meta.left, meta.top, frame.getWidth(), frame.getHeight());
                    } else if ("restoreToPrevious".equals(meta.disposal)) {
                        if (prevMaster != null) {
                            // restore snapshot
                            g.dispose();
                            // The old graphics is disposed and a new one created on the restored
                            // copy, so later frames draw onto it.
                            master = prevMaster;
                            g = master.createGraphics();
                            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
                        }
                    }
                }

                try {
                    g.dispose();
                } catch (Throwable ignored) {
                }

                if (total <= 0) {
                    Arrays.fill(delays, 100);
                    total = 100 * delays.length;
                }

                // Convertir a NativeImage (escalado a 2048) con tamano consistente
                List<class_1011> nativeFrames = new ArrayList<>();
                // The first frame's scaled size becomes the size for every frame.
                int targetW = -1;
                int targetH = -1;
                for (BufferedImage bi : composed) {
                    BufferedImage scaled = scaleToMax(bi, 2048);
                    // Frames that scale to another size are drawn at 0,0 onto a canvas of the
                    // first frame's size, which crops or pads them.
                    if (targetW < 0) {
                        targetW = scaled.getWidth();
                        targetH = scaled.getHeight();
                    } else if (scaled.getWidth() != targetW || scaled.getHeight() != targetH) {
                        // Asegurar tamano consistente para el renderer
                        BufferedImage fixed = new BufferedImage(targetW, targetH, BufferedImage.TYPE_INT_ARGB);
                        Graphics2D fixedG = fixed.createGraphics();
                        fixedG.drawImage(scaled, 0, 0, null);
                        fixedG.dispose();
                        scaled = fixed;
                    }
                    nativeFrames.add(bufferedToNative(scaled));
                }

                // Width and height are the scaled size, matching every native frame in the list.
                return new GifFrames(nativeFrames, delays, total, targetW, targetH);

            } finally {
                try {
                    reader.dispose();
                } catch (Throwable ignored) {
                }
            }
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * A null disposal is stored as "none", so the string comparisons in decodeGifFrames need no
     * null check.
     */
    private static class GifMeta {
        final int left;
        final int top;
        final int delayMs;
        final String disposal;

        GifMeta(int left, int top, int delayMs, String disposal) {
            this.left = left;
            this.top = top;
            this.delayMs = delayMs;
            this.disposal = (disposal == null) ? "none" : disposal;
        }
    }

    /**
     * delayTime is in hundredths of a second and becomes ms with a 20 ms floor: 5 → 50 ms, 0 or 1
     * → 20 ms. Without a control extension, the delay stays 100 ms and the disposal "none".
     */
    private static GifMeta parseGifMeta(IIOMetadata md) {
        int left = 0, top = 0, delayMs = 100;
        String disposal = "none";
        if (md == null) return new GifMeta(left, top, delayMs, disposal);
        try {
            Node root = md.getAsTree("javax_imageio_gif_image_1.0");
            Node imgDesc = findChild(root, "ImageDescriptor");
            if (imgDesc != null) {
                left = getIntAttr(imgDesc, "imageLeftPosition", 0);
                top = getIntAttr(imgDesc, "imageTopPosition", 0);
            }

            Node gce = findChild(root, "GraphicControlExtension");
            if (gce != null) {
                int delayCs = getIntAttr(gce, "delayTime", 10); // 1/100s
                delayMs = Math.max(20, delayCs * 10);
                disposal = getStrAttr(gce, "disposalMethod", "none");
            }
        } catch (Throwable ignored) {
        }
        return new GifMeta(left, top, delayMs, disposal);
    }

    /**
     * Searches direct children only and returns the first with that node name, or null.
     */
    private static Node findChild(Node root, String name) {
        if (root == null) return null;
        for (Node c = root.getFirstChild(); c != null; c = c.getNextSibling()) {
            if (name.equals(c.getNodeName())) return c;
        }
        return null;
    }

    /**
     * A null node, a missing attribute, or a value that Integer.parseInt rejects all return def.
     */
    private static int getIntAttr(Node node, String attr, int def) {
        try {
            if (node == null || node.getAttributes() == null) return def;
            Node a = node.getAttributes().getNamedItem(attr);
            if (a == null) return def;
            return Integer.parseInt(a.getNodeValue());
        } catch (Throwable ignored) {
            return def;
        }
    }

    private static String getStrAttr(Node node, String attr, String def) {
        try {
            if (node == null || node.getAttributes() == null) return def;
            Node a = node.getAttributes().getNamedItem(attr);
            return (a == null) ? def : a.getNodeValue();
        } catch (Throwable ignored) {
            return def;
        }
    }

    /**
     * Draws into a new ARGB image, so later drawing on the master canvas does not change a stored
     * frame.
     */
    private static BufferedImage deepCopy(BufferedImage src) {
        BufferedImage copy = new BufferedImage(src.getWidth(), src.getHeight(), BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = copy.createGraphics();
        g.drawImage(src, 0, 0, null);
        g.dispose();
        return copy;
    }

    /**
     * AlphaComposite.Clear sets the filled pixels to fully transparent instead of painting a
     * colour.
     */
    private static void clearRect(BufferedImage img, int x, int y, int w, int h) {
        if (img == null) return;
        Graphics2D g = img.createGraphics();
        g.setComposite(AlphaComposite.Clear);
        g.fillRect(x, y, w, h);
        g.dispose();
    }

    /**
     * Copies pixel by pixel, swapping the red and blue bytes while alpha and green stay; e.g.
     * 0xFF112233 becomes 0xFF332211.
     */
    private static class_1011 bufferedToNative(BufferedImage bi) {
        int w = bi.getWidth();
        int h = bi.getHeight();
        class_1011 ni = new class_1011(w, h, true);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int argb = bi.getRGB(x, y);
                // ARGB -> ABGR (NativeImage usa ABGR)
                int abgr = (argb & 0xFF00FF00)
                        | ((argb & 0x00FF0000) >> 16)
                        | ((argb & 0x000000FF) << 16);
                ni.method_4305(x, y, abgr);
            }
        }
        return ni;
    }

    /**
     * Builds a new client per call using HTTP/1.1, with 10 s to connect and 20 s for the request.
     * Redirects are followed except from HTTPS to HTTP, and the whole body is read into memory.
     * Accept-Encoding identity asks for an uncompressed body, since java.net.http does not decode
     * compressed bodies itself.
     */
    private static HttpResult httpGetBytesWithStatus(String url) throws Exception {
        HttpClient client = HttpClient.newBuilder()
                .version(HttpClient.Version.HTTP_1_1)
                .connectTimeout(Duration.ofSeconds(10))
                .followRedirects(HttpClient.Redirect.NORMAL)
                .build();

        // Cabeceras de navegador para la descarga de imagenes
        HttpRequest req = HttpRequest.newBuilder()
                .uri(URI.create(url))
                .timeout(Duration.ofSeconds(20))
                .header("Accept", "image/avif,image/webp,image/apng,image/*,*/*;q=0.8")
                .header("Accept-Language", "es-ES,es;q=0.9,en;q=0.8")
                .header("Accept-Encoding", "identity")
                .header("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36")
                .GET()
                .build();

        HttpResponse<byte[]> res = client.send(req, HttpResponse.BodyHandlers.ofByteArray());
        // A missing content-type header becomes "", so callers test for blank rather than null.
        String ct = res.headers().firstValue("content-type").orElse("");
        return new HttpResult(res.statusCode(), res.body(), ct);
    }

    /**
     * Refreshes on the first call and then on every 11th. The post-decrement lets 10 calls pass
     * (values 10 down to 1) before the counter goes below 0 and is reset to 10.
     */
    @Override
    public void method_25393() {
        super.method_25393();

        if (refreshCooldownTicks-- > 0) return;
        refreshCooldownTicks = 10;
        refresh();
    }

    /**
     * Each frame darkens the screen, calls super, advances the GIF frame and recomputes the layout
     * from the current size and config. It then draws the title, the three panels, the countdown,
     * the model, the price row, the image, the description and the right-panel text, moving
     * widgets to the freshly computed places along the way.
     */
    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        // Fondo
        context.method_25294(0, 0, this.field_22789, this.field_22790, 0x66000000);
        super.method_25394(context, mouseX, mouseY, delta);

    // GIF animado (si aplica)
    tickAnimatedImage();
    // Recomputed every frame, so config or screen-size changes take effect without rebuilding the
    // widgets.
    Layout layout = computeLayout();
    LayoutRects rects = applyPanelAdjustments(layout);
    GuiProfile profile = getGuiProfile();
    int margin = layout.margin;
    double uiScale = layout.scale;

    // Layout horizontal: Modelo 3D | Imagen + Descripcion | Info + Ofertar
    int panelY = rects.left.y;
    int contentH = rects.center.h;
    int modelPanelW = rects.left.w;
    int rightW = rects.right.w;
    int imagePanelW = rects.center.w;
    int modelPanelX = rects.left.x;
    int imagePanelX = rects.center.x;
    int rightX = rects.right.x;
    int rightH = rects.right.h;
    int centerPanelY = rects.center.y;
    int modelPanelY = rects.left.y;
    int modelPanelH = rects.left.h;
    int centerPanelH = rects.center.h;

    // Titulo superior: nombre del producto
    String topTitle = (uiItemTitle == null || uiItemTitle.isBlank()) ? "Subasta" : safeOneLine(uiItemTitle);
    // The item title, or "Subasta" when there is none, is centred over the image panel at a fixed
    // y of 10 and scale 1.35.
    drawCenteredScaled(context, class_2561.method_43470(topTitle), imagePanelX + (imagePanelW / 2), 10, GOLD, 1.35f);

    // Fondo de los tres paneles
    drawGlowPanel(context, modelPanelX, modelPanelY, modelPanelW, modelPanelH, PANEL_BG, PURPLE_GLOW);
    drawGlowPanel(context, imagePanelX, centerPanelY, imagePanelW, centerPanelH, PANEL_BG, PURPLE_GLOW);
    drawGlowPanel(context, rightX, rects.right.y, rightW, rightH, PANEL_BG, PURPLE_GLOW);

    // Nothing is drawn here when there is no active auction with an end time.
    CountdownVisual countdown = getCountdownVisual();
    if (countdown != null) {
        drawCenteredScaled(context, class_2561.method_43470("Tiempo restante"), imagePanelX + (imagePanelW / 2), centerPanelY + 10, PURPLE, 1.0f);
        drawCenteredScaled(context, class_2561.method_43470(countdown.text), imagePanelX + (imagePanelW / 2), centerPanelY + 26, countdown.color, countdown.scale);
    }

    int modelX = modelPanelX + scaled(12, uiScale);
    int modelY = modelPanelY + scaled(profile.modelY, uiScale) + (cfg != null ? cfg.modelYOffset : 0);
    int modelW = modelPanelW - scaled(24, uiScale);
    // Model box height is the profile target, at least modelHMin, but never more than the panel
    // minus its bottom pad; at scale 0.924 with x3 it is max(214, 218) = 218.
    int modelH = Math.min(Math.max(profile.modelHMin, scaled(profile.modelHTarget, uiScale)), modelPanelH - scaled(profile.modelHBottomPad, uiScale));
    // The name shown is the local player's, then the preview name, then "Jugador".
    String displayName = (currentUserName != null && !currentUserName.isBlank()) ? currentUserName : ((previewWinnerName != null && !previewWinnerName.isBlank()) ? previewWinnerName : "Jugador");
    // Same 3-second purple cycle as the animated borders, with phase 0.
    int animatedPurple = getFlowColor(3000L, 0L);
    drawCenteredScaled(context, class_2561.method_43470(displayName), modelPanelX + (modelPanelW / 2), modelPanelY + scaled(profile.nameY, uiScale), animatedPurple, 1.34f);
    drawGlowPanel(context, modelX, modelY, modelW, modelH, 0x16000000, PURPLE_GLOW);

    if (previewPlayer != null) {
        int x1 = modelX + scaled(profile.xPad, uiScale);
        int x2 = modelX + modelW - scaled(profile.xPad, uiScale);
        int y1 = modelY + scaled(profile.yTopInset, uiScale);
        int y2 = modelY + modelH + scaled(profile.yBottomExtra, uiScale);

        // Example with x3 at scale 0.924 and a 194 px panel: the x span is 172 − 12 = 160 and the
        // y span 218 + 46 − 11 = 253, so minDim is 160. 160 × 0.34 = 54 is raised to sizeMin 68,
        // then multiplied by modelScale and kept at least 60.
        int minDim = Math.min(x2 - x1, y2 - y1);
        int baseSize = Math.max(profile.sizeMin, Math.min(profile.sizeMax, (int) (minDim * profile.sizeFactor)));
        double modelScaleCfg = (cfg != null) ? cfg.modelScale : 1.0D;
        int size = Math.max(60, (int) Math.round(baseSize * modelScaleCfg));

        // Reflejar el estado del jugador local en el modelo de preview.
        syncPreviewAnimation(previewPlayer, class_310.method_1551().field_1724);

        // Preview del jugador usa su pose de vuelo para replicar el comportamiento en idle.
        applyFlyingPose(previewPlayer);

        // Ajuste vertical del cursor segun el perfil para centrar el modelo.
        float chestBias = size * profile.chestBias;

        // syncPreviewAnimation runs before applyFlyingPose, so the forced flying pose replaces the
        // pose just copied from the local player; chestBias moves the cursor down by a fraction of
        // the size.
        drawEntityCompat(context, x1, y1, x2, y2, size, mouseX, mouseY + chestBias, previewPlayer);
    }

    // A paddle of 0 or less still displays as 001, because formatPaddleNumber clamps to 1–999.
    String paddleDisplay = "Participante #" + formatPaddleNumber(BalanceUploaderClient.getActivePaddleNumber());
    drawCenteredScaled(context, class_2561.method_43470(paddleDisplay), modelPanelX + (modelPanelW / 2), modelPanelY + modelPanelH - scaled(28, uiScale), GOLD, 1.1f);

    int amountBoxY = centerPanelY + scaled(34, uiScale);
    int amountBoxH = scaled(64, uiScale);
    int amountBoxX1 = imagePanelX + scaled(18, uiScale);
    int amountBoxX2 = imagePanelX + imagePanelW - scaled(18, uiScale);
    int amountBoxW = amountBoxX2 - amountBoxX1;
    // Three equal columns across the price box. Integer division can leave a few px at the right,
    // where the right-aligned column uses amountBoxX2 instead.
    int colW = amountBoxW / 3;
    int col1X = amountBoxX1;
    int col2X = amountBoxX1 + colW;
    int col3X = amountBoxX1 + (colW * 2);
    context.method_25294(amountBoxX1, amountBoxY, amountBoxX2, amountBoxY + amountBoxH, 0x1E000000);

    drawGlowTextScaled(context, class_2561.method_43470("Monto inicial"), col1X + 12, amountBoxY + 8, GOLD, GOLD_GLOW, 1, 1.08f);
    drawGlowTextScaled(context, class_2561.method_43470("$" + formatAmount(computeStartPrice())), col1X + 12, amountBoxY + 31, GREEN, 0x3344CC44, 1, 1.38f);

    // The label switches to "Ganador" once the display is an ended auction.
    drawCenteredScaled(context, class_2561.method_43470(uiDisplayEnded ? "Ganador" : "Ganando actualmente"), col2X + (colW / 2), amountBoxY + 12, PURPLE, 1.02f);
    drawCenteredScaled(context, class_2561.method_43470(safeOneLine(uiWinner)), col2X + (colW / 2), amountBoxY + 34, GOLD, 1.1f);

    int col3Right = amountBoxX2 - 12;
    String rightAmountLabel = uiDisplayEnded ? "Precio final" : "Puja m\u00e1s alta";
    drawGlowTextRightScaled(context, class_2561.method_43470(rightAmountLabel), col3Right, amountBoxY + 8, GOLD, GOLD_GLOW, 1, 1.08f);
    drawGlowTextRightScaled(context, class_2561.method_43470("$" + formatAmount(computeFinalPrice(getCurrent()))), col3Right, amountBoxY + 31, GREEN, 0x3344CC44, 1, 1.38f);

    int imgTopY = amountBoxY + amountBoxH + scaled(12, uiScale);
    // Example at scale 0.924 in a 496×356 panel: min(496 − 59, 356 − 176, max(180, 214)) = 180.
    // This formula differs from the one in method_25426, so the image arrows are placed again
    // below.
    int imgSize = Math.min(Math.min(imagePanelW - scaled(64, uiScale), centerPanelH - scaled(190, uiScale)), Math.max(180, scaled(232, uiScale)));
    int imgX = imagePanelX + (imagePanelW - imgSize) / 2;
    int imgBottom = imgTopY + imgSize;

    // Colocar navegacion de imagen a los lados de la imagen
    if (prevImgBtn != null && nextImgBtn != null) {
        int imgBtnW = scaled(34, uiScale);
        int imgBtnH = scaled(24, uiScale);
        int leftBtnX = Math.max(imagePanelX + scaled(8, uiScale), imgX - imgBtnW - scaled(8, uiScale));
        int rightBtnX = Math.min(rightX - imgBtnW - scaled(8, uiScale), imgX + imgSize + scaled(8, uiScale));
        // The arrows sit at the image's vertical middle, shifted down by a scaled 34 px.
        int navYImg = imgTopY + (imgSize - imgBtnH) / 2 + scaled(34, uiScale);
        setWidgetXY(prevImgBtn, leftBtnX, navYImg);
        setWidgetXY(nextImgBtn, rightBtnX, navYImg);
    }

    if (uiImgIndex != null && !uiImgIndex.isBlank()) {
        drawCenteredScaled(context, class_2561.method_43470(uiImgIndex), imgX + (imgSize / 2), imgTopY - scaled(16, uiScale), GRAY, 1.05f);
    }

    // Caja de imagen (siempre visible para evitar que el preview quede negro)
    context.method_25294(imgX, imgTopY, imgX + imgSize, imgBottom, 0x1E000000);

    class_2960 activeTexId = getActiveImageTextureId();
    if (activeTexId != null) {
        int tw = Math.max(1, currentTexW);
        int th = Math.max(1, currentTexH);
        // The fit-inside scale keeps the aspect ratio; e.g. a 400×200 texture in a 180 box gets
        // scale 0.45, draws at 180×90, and is centred with 45 px above and below.
        float scale = Math.min((float) imgSize / tw, (float) imgSize / th);
        float drawW = tw * scale;
        float drawH = th * scale;
        float dx = imgX + (imgSize - drawW) / 2.0f;
        float dy = imgTopY + (imgSize - drawH) / 2.0f;

        Matrix3x2fStack ms = context.method_51448();
        ms.pushMatrix();
        ms.translate(dx, dy);
        ms.scale(scale, scale);
        // The texture is drawn at its native tw×th from 0,0; the translate and scale just pushed
        // on the matrix stack place and size it, and popMatrix undoes them.
        context.method_25290(class_10799.field_59968, activeTexId, 0, 0, 0.0F, 0.0F, tw, th, tw, th);
        ms.popMatrix();
    } else {
        // imgDebug, written by the download thread, gives the reason there is no image, e.g. "HTTP
        // 404" or "WEBP no soportado".
        String msg = "Sin imagen" + ((imgDebug == null || imgDebug.isBlank()) ? "" : (" (" + imgDebug + ")"));
        drawCenteredScaled(context, class_2561.method_43470(msg), imgX + imgSize / 2, imgTopY + imgSize / 2 - 6, GRAY, 1.05f);
    }

    int descBoxY = imgBottom + scaled(12, uiScale);
    int descBoxH = scaled(52, uiScale);
    context.method_25294(imagePanelX + scaled(18, uiScale), descBoxY, imagePanelX + imagePanelW - scaled(18, uiScale), descBoxY + descBoxH, 0x1E000000);
    drawGlowTextScaled(context, class_2561.method_43470("Descripci\u00f3n"), imagePanelX + scaled(30, uiScale), descBoxY + scaled(8, uiScale), PURPLE, PURPLE_GLOW, 1, 1.18f);
    drawGlowTextScaled(context, class_2561.method_43470(safeOneLine(uiItemDesc)), imagePanelX + scaled(30, uiScale), descBoxY + scaled(30, uiScale), PURPLE, PURPLE_GLOW, 1, 1.08f);

    // These repeat the formulas from method_25426 except gap, which here is at least 5, so the
    // widgets follow the current layout every frame.
    int actionW = Math.max(140, Math.min(180, rightW - scaled(22, uiScale)));
    int actionX = rightX + (rightW - actionW) / 2;
    int actionY = rects.right.y + scaled(18, uiScale);
    int btnH = Math.max(18, Math.min(24, scaled(22, uiScale)));
    int gap = Math.max(5, scaled(6, uiScale));
    if (minBidBtn != null) {
        setWidgetXY(minBidBtn, actionX, actionY);
    }
    if (doubleBidBtn != null) {
        setWidgetXY(doubleBidBtn, actionX, actionY + (btnH + gap));
    }
    if (customBidBtn != null) {
        setWidgetXY(customBidBtn, actionX, actionY + (btnH + gap) * 2);
    }
    int inputY = actionY + (btnH + gap) * 3;
    if (customAmountField != null) {
        customAmountField.method_48229(actionX, inputY);
        customAmountField.method_25358(actionW);
    }
    if (payBtn != null) {
        setWidgetXY(payBtn, actionX, inputY + (btnH + gap));
    }

    int textX = rightX + scaled(14, uiScale);
    // Right-panel text starts below five rows of a scaled 24 + 6 px plus 10 px; at scale 0.924
    // that is 17 + 28 × 5 + 9 = 166 px below the panel top.
    int textY = rects.right.y + scaled(18, uiScale) + ((scaled(24, uiScale) + scaled(6, uiScale)) * 5) + scaled(10, uiScale);
    float labelScale = 1.08f;
    float valueScale = 1.18f;
    int lineGap = scaled(24, uiScale);

    drawGlowTextScaled(context, class_2561.method_43470("Lote:"), textX, textY, PURPLE, PURPLE_GLOW, 2, labelScale);
    drawGlowTextScaled(context, class_2561.method_43470(safeOneLine(uiItemTitle)), textX, textY + 11, GOLD, GOLD_GLOW, 2, valueScale);
    textY += lineGap + 8;

    drawGlowTextScaled(context, class_2561.method_43470("Balance:"), textX, textY, PURPLE, PURPLE_GLOW, 2, labelScale);
    drawGlowTextScaled(context, class_2561.method_43470("$" + formatAmount(currentUserBalance)), textX, textY + 11, GREEN, 0x3344CC44, 2, valueScale);

    if (infoText != null && !infoText.isBlank()) {
            // § codes are stripped and newlines flattened because the line is drawn as plain text
            // at the bottom-left margin.
            context.method_27535(this.field_22793, class_2561.method_43470(stripLegacy(infoText).replace('\n', ' ')), margin, this.field_22790 - scaled(16, uiScale), GRAY);
        }
    }

    /**
     * Line breaks become spaces; null gives "" but blank text gives "-", so empty fields show a
     * dash.
     */
    private static String safeOneLine(String s) {
        if (s == null) return "";
        String t = s.replace('\n', ' ').replace('\r', ' ').trim();
        return t.isEmpty() ? "-" : t;
    }

    /**
     * Removes each § together with the character after it, e.g. "§cError" → "Error".
     */
    private static String stripLegacy(String s) {
        if (s == null) return "";
        // Quitar codigos tipo \u00a7X del texto (para no ensuciar el texto plano).
        return s.replaceAll("\u00a7.", "");
    }

    /**
     * Copies the local player's method_18376 value into the preview through method_18380. Then it
     * copies the named flags and swing and age fields by reflection where both classes declare
     * them, and calls method_5773 once on the preview. Every step swallows its own failure.
     */
    private static void syncPreviewAnimation(class_745 preview, class_746 viewer) {
        if (preview == null || viewer == null) return;

        try {
            preview.method_18380(viewer.method_18376());
        } catch (Throwable ignored) {}

        copyBooleanFlag(viewer, preview, "sprinting");
        copyBooleanFlag(viewer, preview, "touchingWater");
        copyBooleanFlag(viewer, preview, "inPowderSnow");

        copyFieldIfPresent(viewer, preview, "handSwinging");
        copyFieldIfPresent(viewer, preview, "handSwingTicks");
        copyFieldIfPresent(viewer, preview, "lastHandSwingProgress");
        copyFieldIfPresent(viewer, preview, "handSwingProgress");
        copyFieldIfPresent(viewer, preview, "age");

        try {
            preview.method_5773();
        } catch (Throwable ignored) {}
    }

    /**
     * Tries the three enum names in order and applies the first one class_4050 has; with none
     * found the pose is left alone, and setOnGround(false) is tried separately.
     */
    private static void applyFlyingPose(class_745 preview) {
        if (preview == null) return;
        // Forzar pose de vuelo/caida (elytra) si existe en esta version.
        try {
            class_4050 pose = null;
            try { pose = Enum.valueOf(class_4050.class, "FALL_FLYING"); } catch (Throwable ignored) {}
            if (pose == null) try { pose = Enum.valueOf(class_4050.class, "GLIDING"); } catch (Throwable ignored) {}
            if (pose == null) try { pose = Enum.valueOf(class_4050.class, "ELYTRA_FLYING"); } catch (Throwable ignored) {}
            if (pose != null) {
                preview.method_18380(pose);
            }
        } catch (Throwable ignored) {}

        // Forzar que no este tocando el suelo (para vuelo).
        try {
            Method m = preview.getClass().getMethod("setOnGround", boolean.class);
            m.invoke(preview, false);
        } catch (Throwable ignored) {}
    }

    /**
     * Needs the field on both objects; getBoolean throws for a non-boolean field, which is
     * swallowed, leaving dst unchanged.
     */
    private static void copyBooleanFlag(Object src, Object dst, String fieldName) {
        try {
            Field f = findField(src.getClass(), fieldName);
            Field g = findField(dst.getClass(), fieldName);
            if (f == null || g == null) return;
            f.setAccessible(true);
            g.setAccessible(true);
            boolean v = f.getBoolean(src);
            g.setBoolean(dst, v);
        } catch (Throwable ignored) {}
    }

    /**
     * Only boolean or Boolean fields are written, so a same-named field of another type is
     * ignored.
     */
    private static void setBooleanFieldIfPresent(Object target, String fieldName, boolean value) {
        if (target == null) return;
        try {
            Field f = findField(target.getClass(), fieldName);
            if (f == null) return;
            f.setAccessible(true);
            if (f.getType() == boolean.class || f.getType() == Boolean.class) {
                f.setBoolean(target, value);
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Copies a field of any type as an object; primitive values are boxed by Field.get and unboxed
     * by Field.set.
     */
    private static void copyFieldIfPresent(Object src, Object dst, String fieldName) {
        try {
            Field f = findField(src.getClass(), fieldName);
            Field g = findField(dst.getClass(), fieldName);
            if (f == null || g == null) return;
            f.setAccessible(true);
            g.setAccessible(true);
            Object v = f.get(src);
            g.set(dst, v);
        } catch (Throwable ignored) {}
    }

    // Dibuja el modelo del jugador; devuelve "OK" o una descripcion corta del error.
    private static String drawEntityCompat(class_332 context, int x1, int y1, int x2, int y2, int size, float mouseX, float mouseY, class_1309 entity) {
        try {
            float cursorX = mouseX;
            float cursorY = mouseY;

            // Oscilacion del cursor para girar y balancear el modelo.
            float t = (System.currentTimeMillis() % 100000L) / 1000.0f;
            // t counts seconds and restarts every 100 s. With w 0.95, one sideways sway of ±4.8 px
            // takes about 6.6 s (2π / 0.95), while the vertical offset adds a ±2.2 px wave and a
            // faster ±0.6 px one.
            float w = 0.95f; // velocidad
            cursorX += (float) Math.sin(t * w) * 4.8f;         // giro izquierda/derecha
            cursorY += (float) Math.cos(t * w) * 2.2f;         // pequeno movimiento vertical
            cursorY += (float) Math.sin(t * 2.1f) * 0.6f;      // vibracion sutil

            // Sin rotacion base del modelo
            float modelYaw = 0.0f;

            class_310 mc = class_310.method_1551();
            if (mc != null && mc.field_1724 != null) {
                // The preview's field_6012 is set from the local player's value on every draw.
                entity.field_6012 = mc.field_1724.field_6012;
            }

            class_490.method_2486(context, x1, y1, x2, y2, size, modelYaw, cursorX, cursorY, entity);
            return "OK";
        } catch (Throwable t) {
            // Errors come back as the exception's class name plus at most 32 characters of its
            // message on one line.
            String msg = t.getClass().getSimpleName();
            if (t.getMessage() != null && !t.getMessage().isBlank()) {
                String m = t.getMessage().replace("\n", " ").replace("\r", " ").trim();
                if (m.length() > 32) m = m.substring(0, 32);
                msg = msg + ": " + m;
            }
            return msg;
        }
    }

    /**
     * Panel con borde brillante (glow).
     */
    private static void drawGlowPanel(class_332 ctx, int x, int y, int w, int h, int bgArgb, int glowArgb) {
        // Fondo
        ctx.method_25294(x, y, x + w, y + h, bgArgb);

        // Glow simple y borde morado animado
        drawGlowBorder(ctx, x, y, w, h, glowArgb, 5);
    }

    // Degradado animado morado/blanco para los bordes
    private static final int[] FLOW_PURPLE = new int[]{
        0xFF240046, // muy oscuro
        0xFF7B2CBF, // morado medio
        0xFFE0AAFF, // lila claro
        0xFF7B2CBF, // morado medio
        0xFF240046  // muy oscuro
    };

    /**
     * Borde glow simple mas el borde animado.
     */
    private static void drawGlowBorder(class_332 ctx, int x, int y, int w, int h, int glowArgb, int glowSize) {
        // Rings go from glowSize px out inwards with alpha 0x1A × i / glowSize over the glow
        // colour's RGB, so with 5 the outermost ring gets 26 and the innermost 5.
        for (int i = glowSize; i >= 1; i--) {
            int a = (int) (0x1A * (i / (float) glowSize)); // ~10% brillo
            int c = (glowArgb & 0x00FFFFFF) | (a << 24);
            drawBorder(ctx, x - i, y - i, w + i * 2, h + i * 2, c);
        }

        // Borde animado morado (2px)
        AnimatedBorder.drawAnimatedRectBorder(ctx, x, y, w, h, 2, FLOW_PURPLE, 3000L);
    }

    /**
     * Four 1 px strips; the corners are covered twice, so translucent colours look stronger there.
     */
    private static void drawBorder(class_332 ctx, int x, int y, int w, int h, int argb) {
        ctx.method_25294(x, y, x + w, y + 1, argb);                 // arriba
        ctx.method_25294(x, y + h - 1, x + w, y + h, argb);         // abajo
        ctx.method_25294(x, y, x + 1, y + h, argb);                 // izquierda
        ctx.method_25294(x + w - 1, y, x + w, y + h, argb);         // derecha
    }

    /**
     * The glow is the text repeated at every offset within Manhattan distance radius, at alpha
     * 0x22 and without shadow: radius 1 gives 4 copies and radius 2 gives 12. The real text is
     * drawn last with method_27535.
     */
    private void drawGlowText(class_332 ctx, class_2561 text, int x, int y, int colorArgb, int glowArgb, int radius) {
        int glow = (glowArgb & 0x00FFFFFF) | (0x22 << 24);

        for (int dx = -radius; dx <= radius; dx++) {
            for (int dy = -radius; dy <= radius; dy++) {
                if (dx == 0 && dy == 0) continue;
                if (Math.abs(dx) + Math.abs(dy) > radius) continue;
                ctx.method_51439(this.field_22793, text, x + dx, y + dy, glow, false);
            }
        }
        ctx.method_27535(this.field_22793, text, x, y, colorArgb);
    }

    private static final class CountdownVisual {
        final String text;
        final int color;
        final float scale;

        CountdownVisual(String text, int color, float scale) {
            this.text = text;
            this.color = color;
            this.scale = scale;
        }
    }

    /**
     * Uses the local window while it runs, else the server endAt, rounding up to whole seconds,
     * e.g. 5.3 s left → 6. Outside any countdown with more than 7 s left it shows m:ss in gold,
     * e.g. 125 → "2:05". Otherwise plain seconds are white above 3, pulse in gold at 3 and 2 and
     * in red at 1; 0 shows a red "0".
     */
    private CountdownVisual getCountdownVisual() {
        if (snapshot == null || snapshot.auction == null || !snapshot.auction.active || snapshot.auction.endAt <= 0L) {
            return null;
        }

        long nowMs = System.currentTimeMillis();
        long diffSec;
        if (localCountdownUntilMs > nowMs) {
            diffSec = Math.max(0L, (long) Math.ceil((localCountdownUntilMs - nowMs) / 1000.0));
        } else {
            diffSec = Math.max(0L, (long) Math.ceil((snapshot.auction.endAt * 1000L - nowMs) / 1000.0));
        }
        if (diffSec <= 0L) {
            return new CountdownVisual("0", RED, 1.40f);
        }

        boolean inCountdown = snapshot.auction.inCountdown || (localCountdownUntilMs > nowMs);
        if (!inCountdown && diffSec > 7L) {
            long minutes = diffSec / 60L;
            long seconds = diffSec % 60L;
            return new CountdownVisual(String.format(Locale.US, "%d:%02d", minutes, seconds), GOLD, 1.08f);
        }

        int shown = (int) diffSec;
        if (shown <= 3) {
            // The sine over the current second runs 0 → 1 → 0, so pulse goes 0.5 → 1 → 0.5 and the
            // scale 1.48 → 1.66 → 1.48 once per second.
            long millisPart = nowMs % 1000L;
            double pulse = 0.5 + (0.5 * Math.sin((millisPart / 1000.0) * Math.PI));
            float scale = 1.30f + (float) (pulse * 0.36f);
            int color = shown <= 1 ? RED : GOLD;
            return new CountdownVisual(String.valueOf(shown), color, scale);
        }

        return new CountdownVisual(String.valueOf(shown), WHITE, 1.18f);
    }

    /**
     * Maps the time within the cycle onto the five stops and blends each ARGB channel linearly
     * between neighbours; e.g. 375 ms into 3000 ms gives pos 0.5, halfway between the first two
     * stops.
     */
    private static int getFlowColor(long cycleMs, long phaseMs) {
        long now = System.currentTimeMillis();
        double t = ((now + phaseMs) % cycleMs) / (double) cycleMs;
        double pos = t * (FLOW_PURPLE.length - 1);
        int i = (int) Math.floor(pos);
        int j = Math.min(FLOW_PURPLE.length - 1, i + 1);
        double f = pos - i;

        int c1 = FLOW_PURPLE[i];
        int c2 = FLOW_PURPLE[j];

        int a = (int) ((((c1 >>> 24) & 0xFF) * (1.0 - f)) + (((c2 >>> 24) & 0xFF) * f));
        int r = (int) ((((c1 >>> 16) & 0xFF) * (1.0 - f)) + (((c2 >>> 16) & 0xFF) * f));
        int g = (int) ((((c1 >>> 8) & 0xFF) * (1.0 - f)) + (((c2 >>> 8) & 0xFF) * f));
        int b = (int) (((c1 & 0xFF) * (1.0 - f)) + ((c2 & 0xFF) * f));

        return ((a & 0xFF) << 24) | ((r & 0xFF) << 16) | ((g & 0xFF) << 8) | (b & 0xFF);
    }

    /**
     * Values are clamped to 1–999 and zero-padded to three digits: 0 → "001", 42 → "042", 1500 →
     * "999".
     */
    private static String formatPaddleNumber(int value) {
        int clamped = Math.max(1, Math.min(999, value));
        return String.format(Locale.US, "%03d", clamped);
    }

    /**
     * Above 1.01 the matrix is scaled and the coordinates divided by the scale, so the text lands
     * near x, y; e.g. x 100 at 1.38 becomes 72, drawn at about 99. The glow offsets apply in
     * scaled space, so they grow with the scale.
     */
    private void drawGlowTextScaled(class_332 ctx, class_2561 text, int x, int y, int colorArgb, int glowArgb, int radius, float scale) {
        if (scale <= 1.01f) {
            drawGlowText(ctx, text, x, y, colorArgb, glowArgb, radius);
            return;
        }

        Matrix3x2fStack ms = ctx.method_51448();
        ms.pushMatrix();
        ms.scale(scale, scale);

        int sx = (int) (x / scale);
        int sy = (int) (y / scale);

        int glow = (glowArgb & 0x00FFFFFF) | (0x22 << 24);
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dy = -radius; dy <= radius; dy++) {
                if (dx == 0 && dy == 0) continue;
                if (Math.abs(dx) + Math.abs(dy) > radius) continue;
                ctx.method_51439(this.field_22793, text, sx + dx, sy + dy, glow, false);
            }
        }
        ctx.method_27535(this.field_22793, text, sx, sy, colorArgb);

        ms.popMatrix();
    }

    /**
     * Uses US symbols with grouping and at most two decimals, dropping trailing zeros: 1234567.891
     * → "1,234,567.89", 1000.0 → "1,000". null gives "-", and primitive arguments are boxed.
     */
    private static String formatAmount(Double amount) {
        if (amount == null) return "-";
        DecimalFormatSymbols sym = new DecimalFormatSymbols(Locale.US);
        sym.setGroupingSeparator(',');
        sym.setDecimalSeparator('.');
        DecimalFormat df = new DecimalFormat("#,##0.##", sym);
        df.setGroupingUsed(true);
        return df.format(amount);
    }

    private void drawTextScaled(class_332 ctx, class_2561 text, int x, int y, int colorArgb, float scale, boolean shadow) {
        if (scale <= 1.01f) {
            if (shadow) {
                ctx.method_27535(this.field_22793, text, x, y, colorArgb);
            } else {
                ctx.method_51439(this.field_22793, text, x, y, colorArgb, false);
            }
            return;
        }

        Matrix3x2fStack ms = ctx.method_51448();
        ms.pushMatrix();
        ms.scale(scale, scale);

        int sx = (int) (x / scale);
        int sy = (int) (y / scale);

        if (shadow) {
            ctx.method_27535(this.field_22793, text, sx, sy, colorArgb);
        } else {
            ctx.method_51439(this.field_22793, text, sx, sy, colorArgb, false);
        }

        ms.popMatrix();
    }

    /**
     * The centre x and y are divided by the scale, so after scaling the text is centred near
     * centerX; scales up to 1.01 skip the matrix.
     */
    private void drawCenteredScaled(class_332 ctx, class_2561 text, int centerX, int y, int colorArgb, float scale) {
        if (scale <= 1.01f) {
            ctx.method_27534(this.field_22793, text, centerX, y, colorArgb);
            return;
        }

        Matrix3x2fStack ms = ctx.method_51448();
        ms.pushMatrix();
        ms.scale(scale, scale);

        int sx = (int) (centerX / scale);
        int sy = (int) (y / scale);
        ctx.method_27534(this.field_22793, text, sx, sy, colorArgb);

        ms.popMatrix();
    }

    /**
     * The width is measured unscaled and multiplied by the scale, so the right edge ends at
     * rightX; e.g. 50 px text at 1.38 starts 69 px left of it.
     */
    private void drawGlowTextRightScaled(class_332 ctx, class_2561 text, int rightX, int y, int colorArgb, int glowArgb, int radius, float scale) {
        int width = Math.max(0, this.field_22793.method_27525(text));
        int x = rightX - Math.round(width * scale);
        drawGlowTextScaled(ctx, text, x, y, colorArgb, glowArgb, radius, scale);
    }

    /**
     * Escala una imagen para que su lado mas largo sea <= maxDim.
     * Si ya es mas chica, no se cambia el tamano.
     */
    private static BufferedImage scaleToMax(BufferedImage src, int maxDim) {
        if (src == null) return null;
        int w = src.getWidth();
        int h = src.getHeight();
        int max = Math.max(w, h);
        if (max <= maxDim) {
            // Convertir siempre a ARGB para evitar paletas raras en GIF/PNG indexado.
            if (src.getType() == BufferedImage.TYPE_INT_ARGB) return src;
            BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = out.createGraphics();
            g.drawImage(src, 0, 0, null);
            g.dispose();
            return out;
        }

        // Example: 4096×1024 with maxDim 2048 gives s 0.5 and a 2048×512 result drawn with
        // bilinear filtering.
        float s = (float) maxDim / max;
        int nw = Math.max(1, Math.round(w * s));
        int nh = Math.max(1, Math.round(h * s));

        BufferedImage out = new BufferedImage(nw, nh, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = out.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.drawImage(src, 0, 0, nw, nh, null);
        g.dispose();
        return out;
    }

/**
 * Keys go to the amount field first when method_25370 reports true and the field consumes them.
 * Otherwise codes 263 and 262 call prev and next, and anything else goes to super.
 */
@Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        if (customAmountField != null && customAmountField.method_25370() && customAmountField.method_25404(keyCode, scanCode, modifiers)) {
            return true;
        }
        if (keyCode == 263) {
            prev();
            return true;
        }
        if (keyCode == 262) {
            next();
            return true;
        }
        return super.method_25404(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean method_25400(char chr, int modifiers) {
        if (customAmountField != null && customAmountField.method_25370() && customAmountField.method_25400(chr, modifiers)) {
            return true;
        }
        return super.method_25400(chr, modifiers);
    }

    /**
     * A click the amount field accepts also passes it to method_25395 and returns without calling
     * super.
     */
    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        if (customAmountField != null && customAmountField.method_25402(mouseX, mouseY, button)) {
            method_25395(customAmountField);
            return true;
        }
        return super.method_25402(mouseX, mouseY, button);
    }

    @Override
    public void method_25419() {
        // Textures are released before returning to the parent screen, and downloads still running
        // are dropped when they finish.
        clearImage();
        // "" never equals a download URL, so each pending download fails its staleness check and
        // closes its images.
        lastImgUrl = "";
        field_22787.method_1507(parent);
    }
}
