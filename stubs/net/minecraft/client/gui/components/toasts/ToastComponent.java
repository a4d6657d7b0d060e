// Stand-in for Minecraft's ToastComponent (host, not rebuilt): keeps every toast added, in order, for a reader.
package net.minecraft.client.gui.components.toasts;

import java.util.ArrayList;
import java.util.List;

public class ToastComponent {
    /** Every toast shown, in order. */
    public final List<Toast> shown = new ArrayList<>();

    /**
     * Only records the toast; Minecraft queues it and draws it.
     */
    public void addToast(Toast toast) {
        shown.add(toast);
    }
}
