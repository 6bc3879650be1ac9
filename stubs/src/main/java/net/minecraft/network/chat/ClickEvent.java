// Stand-in for Minecraft's ClickEvent, written from the mod's calls.
package net.minecraft.network.chat;

/** What clicking a piece of chat does. */
public record ClickEvent(Action action, String value) {
    public Action getAction() { return action; }
    public String getValue() { return value; }

    public enum Action { OPEN_URL, OPEN_FILE, RUN_COMMAND, SUGGEST_COMMAND, CHANGE_PAGE, COPY_TO_CLIPBOARD }
}
