package com.example.client.compat;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * A 1.21.1 {@link Screen} with the shapes of the newer screen API its subclasses override:
 * {@link #extractRenderState} instead of {@code render}, {@link #keyPressed(KeyEvent)} and
 * {@link #mouseClicked(MouseButtonEvent, boolean)} instead of the loose-argument forms, and
 * {@link #isInGameUi}.
 *
 * <p>Subclasses draw their panel first and call {@code super.extractRenderState} last, so the
 * super version draws only the widgets; the background is drawn once, before the subclass body,
 * by the {@code render} bridge.
 */
public abstract class CompatScreen extends Screen {

    /**
     * Set while the super render runs for the widgets only, so the background it would paint
     * first is skipped there.
     */
    private boolean widgetsOnly;

    protected CompatScreen(Component title) {
        super(title);
    }

    /** Bridges the 1.21.1 render call: the background, then the subclass's drawing. */
    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // The background goes first because the subclass draws its panel inside
        // extractRenderState, before the widget pass.
        renderBackground(graphics, mouseX, mouseY, partialTick);
        extractRenderState(GuiGraphicsExtractor.of(graphics), mouseX, mouseY, partialTick);
    }

    /** Draws the widgets (the renderables added through {@code addRenderableWidget}). */
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        // Makes the renderBackground call inside super.render a no-op, so the background is not
        // painted over the panel the subclass drew before calling super.
        widgetsOnly = true;
        // Cleared in finally, so a throwing widget cannot leave the flag set and drop the
        // background from every later frame.
        try {
            super.render(g.raw(), mouseX, mouseY, partialTick);
        } finally {
            widgetsOnly = false;
        }
    }

    /**
     * Skipped inside the widget pass, and for in-game UIs, which leave the world visible behind
     * them.
     */
    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Outside the widget pass this is the single background of the frame; in-game UIs skip
        // even that one.
        if (!widgetsOnly && !isInGameUi()) {
            super.renderBackground(graphics, mouseX, mouseY, partialTick);
        }
    }

    /** Bridges the 1.21.1 key call to the event form. */
    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // Vanilla's int call is routed through the event form, so a subclass overriding only
        // keyPressed(KeyEvent) still receives every key.
        return keyPressed(new KeyEvent(keyCode, scanCode, modifiers));
    }

    /** Vanilla handling: ESC closes, TAB and arrows move focus, the focused widget gets the key. */
    public boolean keyPressed(KeyEvent event) {
        // Goes to Screen's int form, not this class's override, which would call back here without
        // end.
        return super.keyPressed(event.key(), event.scancode(), event.modifiers());
    }

    /** Bridges the 1.21.1 click call to the event form. The old call carries neither modifiers nor
     *  a double-click flag, so they are 0 and false. */
    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        return mouseClicked(new MouseButtonEvent(mouseX, mouseY, new MouseButtonInfo(button, 0)), false);
    }

    /** Vanilla handling: the widget under the pointer gets the click and the focus. */
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // Goes to Screen's form directly; calling this class's override would loop back into the
        // event form.
        return super.mouseClicked(event.x(), event.y(), event.button());
    }

    /** Whether this screen is a UI over the running game that keeps the world visible (no menu
     *  background). */
    public boolean isInGameUi() {
        return false;
    }
}
