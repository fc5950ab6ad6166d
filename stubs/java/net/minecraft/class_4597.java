package net.minecraft;

/** Stand-in for Minecraft's vertex consumer provider (class_4597). */
public interface class_4597 {
    /** The immediate provider; draw counts the flushes. */
    class class_4598 implements class_4597 {
        public int draws;

        public void method_22993() {
            draws++;
        }
    }
}
