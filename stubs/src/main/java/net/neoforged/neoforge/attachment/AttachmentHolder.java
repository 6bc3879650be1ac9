// Stand-in for NeoForge's net.neoforged.neoforge.attachment.AttachmentHolder, written from the mod's calls.
package net.neoforged.neoforge.attachment;

import java.util.IdentityHashMap;
import java.util.Map;
import java.util.function.Supplier;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

/**
 * Per-object data of registered AttachmentTypes (Entity, Level, LevelChunk extend this). getData creates the
 * default on first use. Saving: serializeAttachments()/deserializeAttachments(tag) (types with a codec only,
 * keyed by their registry id); dropAttachmentsOnDeath() for a player respawned after death.
 */
public abstract class AttachmentHolder {
    private final Map<AttachmentType<?>, Object> attachments = new IdentityHashMap<>();

    @SuppressWarnings("unchecked")
    public <T> T getData(AttachmentType<T> type) {
        Object v = attachments.get(type);
        if (v == null) {
            v = type.createDefault();
            attachments.put(type, v);
        }
        return (T) v;
    }

    public <T> T getData(Supplier<AttachmentType<T>> type) { return getData(type.get()); }

    /** Stores the value and returns the previous one (null when there was none). */
    @SuppressWarnings("unchecked")
    public <T> T setData(AttachmentType<T> type, T data) {
        if (data == null) throw new NullPointerException("Attachment data may not be null");
        return (T) attachments.put(type, data);
    }

    public <T> T setData(Supplier<AttachmentType<T>> type, T data) { return setData(type.get(), data); }

    public boolean hasData(AttachmentType<?> type) { return attachments.containsKey(type); }

    public <T> boolean hasData(Supplier<AttachmentType<T>> type) { return hasData(type.get()); }

    @SuppressWarnings("unchecked")
    public <T> T removeData(AttachmentType<T> type) { return (T) attachments.remove(type); }

    public <T> T removeData(Supplier<AttachmentType<T>> type) { return removeData(type.get()); }

    public boolean hasAttachments() { return !attachments.isEmpty(); }

    /** The saved attachments (those with a codec), or null when there are none. */
    @SuppressWarnings("unchecked")
    public CompoundTag serializeAttachments() {
        CompoundTag out = new CompoundTag();
        for (Map.Entry<AttachmentType<?>, Object> e : attachments.entrySet()) {
            AttachmentType<Object> type = (AttachmentType<Object>) e.getKey();
            if (type.codec() == null) continue;
            ResourceLocation id = NeoForgeRegistries.ATTACHMENT_TYPES.getKey(type);
            if (id == null) continue;
            type.codec().encodeStart(NbtOps.INSTANCE, e.getValue()).result().ifPresent(t -> out.put(id.toString(), t));
        }
        return out.isEmpty() ? null : out;
    }

    /** Reads back what serializeAttachments wrote; unknown ids are skipped. */
    @SuppressWarnings("unchecked")
    public void deserializeAttachments(CompoundTag tag) {
        if (tag == null) return;
        for (String key : tag.getAllKeys()) {
            AttachmentType<Object> type = (AttachmentType<Object>) NeoForgeRegistries.ATTACHMENT_TYPES.get(ResourceLocation.parse(key));
            if (type == null || type.codec() == null) continue;
            Tag t = tag.get(key);
            type.codec().parse(NbtOps.INSTANCE, t).result().ifPresent(v -> attachments.put(type, v));
        }
    }

    /** A player object reused after death keeps only its copyOnDeath attachments, as the game's new player would. */
    public void dropAttachmentsOnDeath() {
        attachments.keySet().removeIf(t -> !t.copyOnDeath());
    }
}
