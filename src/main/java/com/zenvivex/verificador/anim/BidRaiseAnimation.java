/*
 * Keeps a timed animation window per entity id and turns it into a 0 to 1 wave value on request. A
 * trigger stores or replaces the window. getWave reads the clock each call, and expired windows
 * are dropped only when they are read. The map is concurrent, so triggers and reads may come from
 * different threads.
 */
package com.zenvivex.verificador.anim;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_1297;

public final class BidRaiseAnimation {
    public static final long DEFAULT_DURATION_MS = 1500L;

    private static final Map<Integer, AnimationWindow> WINDOWS = new ConcurrentHashMap<>();

    private BidRaiseAnimation() {
    }

    public static void trigger(int entityId) {
        triggerForDuration(entityId, DEFAULT_DURATION_MS);
    }

    public static void triggerForDuration(int entityId, long durationMs) {
        if (entityId <= 0) return;
        // Durations below 150 ms, including zero or negative ones, become 150 ms; ids of zero or
        // below are ignored.
        long safeDuration = Math.max(150L, durationMs);
        long now = System.currentTimeMillis();
        WINDOWS.put(entityId, new AnimationWindow(now, now + safeDuration));
    }

    public static void triggerForEntity(class_1297 entity) {
        if (entity == null) return;
        trigger(entity.method_5628());
    }

    public static float getWave(int entityId) {
        if (entityId <= 0) return 0f;
        AnimationWindow window = WINDOWS.get(entityId);
        if (window == null) return 0f;

        long now = System.currentTimeMillis();
        long remaining = window.untilMs - now;
        if (remaining <= 0L) {
            // Removal is lazy: an entity that is never queried again keeps its entry.
            WINDOWS.remove(entityId);
            return 0f;
        }

        long duration = Math.max(1L, window.untilMs - window.startedAtMs);
        float t = 1.0f - (remaining / (float) duration);

        // Subida cuadrática, meseta y bajada cuadrática.
        if (t <= 0.12f) {
            // With the default 1500 ms window, the rise covers 0–180 ms and the plateau lasts
            // until 1140 ms. At 90 ms t is 0.06, up is 0.5 and the wave is 0.25; at 1320 ms down
            // is 0.5, which again gives 0.25.
            float up = t / 0.12f;
            return up * up;
        }
        if (t <= 0.76f) {
            return 1.0f;
        }

        float down = 1.0f - ((t - 0.76f) / 0.24f);
        return Math.max(0f, down * down);
    }

    private record AnimationWindow(long startedAtMs, long untilMs) {
    }
}
