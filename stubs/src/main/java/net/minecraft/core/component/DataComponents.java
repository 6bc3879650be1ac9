// Stand-in for Minecraft's DataComponents, written from the mod's calls.
package net.minecraft.core.component;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.item.component.ItemLore;
import net.minecraft.world.item.component.ResolvableProfile;
import net.minecraft.world.item.component.WrittenBookContent;
import net.minecraft.world.item.enchantment.ItemEnchantments;

/** The item data components the mod and the stand-in items use, with their NBT form where they persist. */
public final class DataComponents {
    private DataComponents() {}

    private static final Map<String, DataComponentType<?>> BY_NAME = new HashMap<>();

    public static final DataComponentType<Integer> MAX_STACK_SIZE = register("max_stack_size",
            CompoundTag::putInt, CompoundTag::getInt);
    public static final DataComponentType<Integer> MAX_DAMAGE = register("max_damage", CompoundTag::putInt, CompoundTag::getInt);
    public static final DataComponentType<Integer> DAMAGE = register("damage", CompoundTag::putInt, CompoundTag::getInt);
    /**
     * Rarity is written as its enum constant name and read back with valueOf; Minecraft's codec
     * uses the lowercase serialized name, which valueOf here would reject.
     */
    public static final DataComponentType<Rarity> RARITY = register("rarity",
            (t, k, v) -> t.putString(k, v.name()), (t, k) -> Rarity.valueOf(t.getString(k)));
    public static final DataComponentType<CustomData> CUSTOM_DATA = register("custom_data",
            (t, k, v) -> t.put(k, v.copyTag()), (t, k) -> CustomData.of(t.getCompound(k)));
    public static final DataComponentType<Component> CUSTOM_NAME = register("custom_name",
            (t, k, v) -> t.put(k, textTag(v)), (t, k) -> textFrom(t.getCompound(k)));
    public static final DataComponentType<ItemLore> LORE = register("lore",
            (t, k, v) -> t.put(k, textList(v.lines())), (t, k) -> new ItemLore(texts(t.getList(k, Tag.TAG_COMPOUND))));
    public static final DataComponentType<ItemEnchantments> ENCHANTMENTS = register("enchantments",
            (t, k, v) -> t.put(k, v.save()), (t, k) -> ItemEnchantments.load(t.getCompound(k)));
    public static final DataComponentType<WrittenBookContent> WRITTEN_BOOK_CONTENT = register("written_book_content",
            (t, k, v) -> t.put(k, v.save()), (t, k) -> WrittenBookContent.load(t.getCompound(k)));
    /**
     * These four types get no writer or reader, so a saved stack loses them and reading gives
     * null; in Minecraft food, potion contents, profile and attribute modifiers all persist.
     */
    public static final DataComponentType<FoodProperties> FOOD = register("food", null, null);
    public static final DataComponentType<PotionContents> POTION_CONTENTS = register("potion_contents", null, null);
    public static final DataComponentType<ResolvableProfile> PROFILE = register("profile", null, null);
    public static final DataComponentType<ItemAttributeModifiers> ATTRIBUTE_MODIFIERS = register("attribute_modifiers", null, null);

    private static <T> DataComponentType<T> register(String name, DataComponentType.Writer<T> writer, DataComponentType.Reader<T> reader) {
        DataComponentType<T> type = new DataComponentType<>(name, writer, reader);
        BY_NAME.put(name, type);
        return type;
    }

    // ---- used by ItemStack's save/parse ----

    public static String name(DataComponentType<?> type) { return type.name; }

    public static DataComponentType<?> byName(String name) { return BY_NAME.get(name); }

    /** Writes value under the type's name; transient types are skipped. */
    @SuppressWarnings("unchecked")
    public static void write(CompoundTag into, DataComponentType<?> type, Object value) {
        if (type.writer != null) ((DataComponentType.Writer<Object>) type.writer).write(into, type.name, value);
    }

    /** Reads the value saved under key, or null when the type does not persist. */
    public static Object read(DataComponentType<?> type, CompoundTag from, String key) {
        return type.reader == null ? null : type.reader.read(from, key);
    }

    // ---- text components as NBT (contents, style, click/hover, siblings) ----

    public static CompoundTag textTag(Component c) {
        CompoundTag tag = new CompoundTag();
        if (c instanceof MutableComponent m && m.getKey() != null) {
            tag.putString("translate", m.getKey());
            ListTag args = new ListTag();
            for (Object arg : m.getArgs()) args.add(textTag(arg instanceof Component a ? a : Component.literal(String.valueOf(arg))));
            if (!args.isEmpty()) tag.put("with", args);
        } else {
            tag.putString("text", c.contentsString());
        }
        // The style keeps colour, the five format flags, click, hover and insertion; its font is
        // not written, unlike Minecraft's component serialisation.
        Style st = c.getStyle();
        if (st.getColor() != null) tag.putInt("color", st.getColor().getValue());
        if (st.bold() != null) tag.putBoolean("bold", st.bold());
        if (st.italic() != null) tag.putBoolean("italic", st.italic());
        if (st.underlined() != null) tag.putBoolean("underlined", st.underlined());
        if (st.strikethrough() != null) tag.putBoolean("strikethrough", st.strikethrough());
        if (st.obfuscated() != null) tag.putBoolean("obfuscated", st.obfuscated());
        if (st.getClickEvent() != null) {
            // The click event is stored as two flat strings with the enum constant name as the
            // action, not as Minecraft's nested click event object with a lowercase action.
            tag.putString("click_action", st.getClickEvent().action().name());
            tag.putString("click_value", st.getClickEvent().value());
        }
        // Only a SHOW_TEXT hover is saved, and the reader rebuilds only that kind; Minecraft also
        // keeps item and entity hovers.
        Component hover = st.getHoverEvent() == null ? null : st.getHoverEvent().getValue(HoverEvent.Action.SHOW_TEXT);
        if (hover != null) tag.put("hover", textTag(hover));
        if (st.getInsertion() != null) tag.putString("insertion", st.getInsertion());
        if (!c.getSiblings().isEmpty()) tag.put("extra", textList(c.getSiblings()));
        return tag;
    }

    public static Component textFrom(CompoundTag tag) {
        MutableComponent c;
        if (tag.contains("translate")) {
            List<Component> args = texts(tag.getList("with", Tag.TAG_COMPOUND));
            c = Component.translatable(tag.getString("translate"), args.toArray());
        } else {
            c = Component.literal(tag.getString("text"));
        }
        Style st = Style.EMPTY;
        if (tag.contains("color")) st = st.withColor(tag.getInt("color"));
        if (tag.contains("bold")) st = st.withBold(tag.getBoolean("bold"));
        if (tag.contains("italic")) st = st.withItalic(tag.getBoolean("italic"));
        if (tag.contains("underlined")) st = st.withUnderlined(tag.getBoolean("underlined"));
        if (tag.contains("strikethrough")) st = st.withStrikethrough(tag.getBoolean("strikethrough"));
        if (tag.contains("obfuscated")) st = st.withObfuscated(tag.getBoolean("obfuscated"));
        if (tag.contains("click_action")) {
            st = st.withClickEvent(new ClickEvent(ClickEvent.Action.valueOf(tag.getString("click_action")), tag.getString("click_value")));
        }
        if (tag.contains("hover")) st = st.withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, textFrom(tag.getCompound("hover"))));
        if (tag.contains("insertion")) st = st.withInsertion(tag.getString("insertion"));
        c.setStyle(st);
        for (Component sibling : texts(tag.getList("extra", Tag.TAG_COMPOUND))) c.append(sibling);
        return c;
    }

    public static ListTag textList(List<Component> lines) {
        ListTag out = new ListTag();
        for (Component line : lines) out.add(textTag(line));
        return out;
    }

    public static List<Component> texts(ListTag list) {
        List<Component> out = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) out.add(textFrom(list.getCompound(i)));
        return out;
    }
}
