// Stand-in for Minecraft's EditBox (host, not rebuilt): a one-line text field with a maximum length, a cursor, typing and editing keys while focused.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;

public class EditBox extends AbstractWidget {
    private String value = "";
    private int maxLength = 32;
    private int cursorPos;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
        if (value.length() > maxLength) {
            value = value.substring(0, maxLength);
            cursorPos = Math.min(cursorPos, maxLength);
        }
    }

    /**
     * No value-change responder or filter runs here, unlike Minecraft's EditBox.
     */
    public void setValue(String text) {
        value = text.length() > maxLength ? text.substring(0, maxLength) : text;
        cursorPos = value.length();
    }

    public String getValue() {
        return value;
    }

    public void setCursorPosition(int pos) {
        cursorPos = Math.max(0, Math.min(value.length(), pos));
    }

    /** Inserts text at the cursor, cut to the room left under the maximum length. */
    public void insertText(String text) {
        String clean = text.replaceAll("[\\p{Cntrl}\u00a7]", "");
        int room = maxLength - value.length();
        if (clean.length() > room) {
            clean = clean.substring(0, Math.max(0, room));
        }
        value = value.substring(0, cursorPos) + clean + value.substring(cursorPos);
        cursorPos += clean.length();
    }

    private void deleteChars(int count) {
        int from = Math.min(cursorPos, cursorPos + count);
        int to = Math.max(cursorPos, cursorPos + count);
        from = Math.max(0, from);
        to = Math.min(value.length(), to);
        if (from < to) {
            value = value.substring(0, from) + value.substring(to);
            cursorPos = from;
        }
    }

    private boolean canConsumeInput() {
        return visible && isFocused();
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (!canConsumeInput()) {
            return false;
        }
        // Only these editing keys work here, while Minecraft's EditBox also handles Shift
        // selection, Control word jumps, copy, cut, paste and select-all.
        switch (keyCode) {
            case 259: deleteChars(-1); return true;   // backspace
            case 261: deleteChars(1); return true;    // delete
            case 262: setCursorPosition(cursorPos + 1); return true;
            case 263: setCursorPosition(cursorPos - 1); return true;
            case 268: setCursorPosition(0); return true;
            case 269: setCursorPosition(value.length()); return true;
            default: return false;
        }
    }

    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        if (!canConsumeInput() || codePoint < ' ' || codePoint == 127 || codePoint == '\u00a7') {
            return false;
        }
        insertText(Character.toString(codePoint));
        return true;
    }

    @Override
    public void onClick(double mouseX, double mouseY) {
        // A fixed character width maps the click to a cursor index here, where Minecraft measures
        // the real text with the font.
        setCursorPosition((int) ((mouseX - getX() - 4) / Font.CHAR_WIDTH));
    }

    @Override
    public void playDownSound(net.minecraft.client.sounds.SoundManager soundManager) {
    }

    @Override
    protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {
        output.add("title", getMessage());
    }
}
