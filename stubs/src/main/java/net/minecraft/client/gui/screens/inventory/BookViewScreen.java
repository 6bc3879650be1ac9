// Stand-in for Minecraft's net.minecraft.client.gui.screens.inventory.BookViewScreen, written from the mod's calls.
package net.minecraft.client.gui.screens.inventory;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.network.Filterable;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.WrittenBookContent;

/** Shows the pages of a written book, one at a time. */
public class BookViewScreen extends Screen {
    private final List<Component> pages;
    private int page;

    public BookViewScreen(Component title, List<Component> pages) {
        super(title);
        this.pages = List.copyOf(pages);
    }

    /** The book view of a written book stack (its title and pages), as the open-book packet shows it. */
    public static BookViewScreen forItem(ItemStack stack) {
        WrittenBookContent book = stack.get(DataComponents.WRITTEN_BOOK_CONTENT);
        if (book == null) return new BookViewScreen(stack.getHoverName(), List.of());
        List<Component> pages = new ArrayList<>();
        for (Filterable<Component> page : book.pages()) pages.add(page.get(false));
        return new BookViewScreen(Component.literal(book.title().get(false)), pages);
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        super.render(g, mouseX, mouseY, partialTick);
        int x = (width - 192) / 2;
        g.drawString(font, "Page " + (page + 1) + " of " + Math.max(1, pages.size()), x + 100, 18, 0);
        if (pages.isEmpty()) return;
        int y = 32;
        for (var line : font.split(pages.get(page), 114)) {
            g.drawString(font, line, x + 36, y, 0);
            y += font.lineHeight;
        }
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // A click anywhere turns to the next page until the last one in this stub, unlike
        // Minecraft, where only the page buttons or Page Up and Page Down turn pages.
        if (page + 1 < pages.size()) {
            page++;
            return true;
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }
}
