// Stand-in for Minecraft's HoverEvent, written from the mod's calls.
package net.minecraft.network.chat;

/** What hovering a piece of chat shows. */
public final class HoverEvent {
    private final Action<?> action;
    private final Object value;

    public <T> HoverEvent(Action<T> action, T value) { this.action = action; this.value = value; }

    public Action<?> getAction() { return action; }
    @SuppressWarnings("unchecked")
    public <T> T getValue(Action<T> a) { return action == a ? (T) value : null; }
    @Override public boolean equals(Object o) { return o instanceof HoverEvent h && h.action == action && java.util.Objects.equals(h.value, value); }
    @Override public int hashCode() { return java.util.Objects.hash(action, value); }

    public static final class Action<T> {
        /**
         * This stub defines only SHOW_TEXT, unlike Minecraft, whose HoverEvent.Action also has
         * SHOW_ITEM and SHOW_ENTITY.
         */
        public static final Action<Component> SHOW_TEXT = new Action<>("show_text");
        private final String name;
        private Action(String name) { this.name = name; }
        public String getName() { return name; }
        @Override public String toString() { return "<action " + name + ">"; }
    }
}
