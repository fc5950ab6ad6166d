package net.minecraft;

import java.net.URI;

/** Stand-in for Minecraft's util (class_156): opening a URL shows it instead of starting a browser. */
public final class class_156 {
    private static final class_158 OS = new class_158();

    private class_156() {
    }

    public static class_158 method_668() {
        return OS;
    }

    public static class class_158 {
        public void method_673(URI uri) {
            class_310.method_1551().show("[open] " + uri);
        }
    }
}
