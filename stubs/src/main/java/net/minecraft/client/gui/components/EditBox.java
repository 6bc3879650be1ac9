// Stand-in for Minecraft's net.minecraft.client.gui.components.EditBox, written from the mod's calls.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/** A one-line text field: holds a value up to maxLength, takes typed characters while focused and editable. */
public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private boolean editable = true;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public String getValue() { return value; }

    public void setValue(String text) {
        // Null empties the value in this stub, unlike Minecraft, whose default filter rejects null
        // and keeps the old value.
        String v = text == null ? "" : text;
        value = v.length() > maxLength ? v.substring(0, maxLength) : v;
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
        if (value.length() > maxLength) setValue(value);
    }

    public void setEditable(boolean editable) { this.editable = editable; }

    @Override
    public void onClick(double mouseX, double mouseY) { setFocused(true); }

    @Override
    public boolean charTyped(char c, int modifiers) {
        if (!visible || !isFocused() || !editable || c < ' ') return false;
        setValue(value + c);
        return true;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (!visible || !isFocused() || !editable) return false;
        // Only Backspace works in this stub, cutting the last character; Minecraft also handles
        // cursor, Delete and clipboard keys.
        if (keyCode == 259 && !value.isEmpty()) { // backspace
            setValue(value.substring(0, value.length() - 1));
            return true;
        }
        return false;
    }

    @Override
    protected void renderWidget(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        g.record("editbox", x, y, width, height, Font.plain(message) + "=" + value, editable ? 1 : 0);
        g.fill(x, y, x + width, y + height, 0xFF000000);
        g.drawString(font, value, x + 4, y + (height - 8) / 2, editable ? 0xE0E0E0 : 0x707070);
    }
}
