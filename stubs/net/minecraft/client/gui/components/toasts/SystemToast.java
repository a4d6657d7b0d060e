// Stand-in for Minecraft's SystemToast (host, not rebuilt): a toast with a title and a message, of a kind (its id).
package net.minecraft.client.gui.components.toasts;

import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

public class SystemToast implements Toast {
    private final SystemToastId id;
    private final Component title;
    @Nullable private final Component message;

    public SystemToast(SystemToastId id, Component title, @Nullable Component message) {
        this.id = id;
        this.title = title;
        this.message = message;
    }

    public static void add(ToastComponent toasts, SystemToastId id, Component title, @Nullable Component message) {
        toasts.addToast(new SystemToast(id, title, message));
    }

    @Nullable
    public Component getMessage() {
        return message;
    }

    public static class SystemToastId {
    }
}
