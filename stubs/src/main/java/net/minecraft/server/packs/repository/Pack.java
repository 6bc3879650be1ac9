// Stand-in for Minecraft's net.minecraft.server.packs.repository.Pack, written from the mod's calls.
package net.minecraft.server.packs.repository;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import net.minecraft.network.chat.Component;
import net.minecraft.server.packs.PackLocationInfo;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackSelectionConfig;
import net.minecraft.server.packs.PackType;
import net.minecraft.world.flag.FeatureFlagSet;
import org.jetbrains.annotations.Nullable;

/** A resource or data pack: where it is, how to open it, its metadata and list placement. */
public class Pack {
    public enum Position { TOP, BOTTOM }

    /** Opens the pack's files. */
    public interface ResourcesSupplier { PackResources openPrimary(PackLocationInfo location); }

    public record Metadata(Component description, PackCompatibility compatibility, FeatureFlagSet requestedFeatures, List<String> overlays) {}

    private final PackLocationInfo location;
    private final ResourcesSupplier resources;
    private final Metadata metadata;
    private final PackSelectionConfig selection;

    public Pack(PackLocationInfo location, ResourcesSupplier resources, Metadata metadata, PackSelectionConfig selection) {
        this.location = location; this.resources = resources; this.metadata = metadata; this.selection = selection;
    }

    /** Reads pack.mcmeta ({"pack": {"description": ...}}); null when the pack has none or it cannot be read. */
    @Nullable public static Pack readMetaAndCreate(PackLocationInfo location, ResourcesSupplier resources, PackType type, PackSelectionConfig selection) {
        try (PackResources pr = resources.openPrimary(location)) {
            var meta = pr.getRootResource("pack.mcmeta");
            if (meta == null) return null;
            try (InputStream in = meta.get()) {
                JsonObject pack = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject().getAsJsonObject("pack");
                if (pack == null) return null;
                // The description is read as a plain string, where Minecraft accepts any text
                // component; a JSON object here throws, and the method returns null.
                Component desc = Component.literal(pack.has("description") ? pack.get("description").getAsString() : "");
                // Compatibility, features and overlays are fixed and pack_format is never read,
                // while Minecraft derives all of them from pack.mcmeta.
                return new Pack(location, resources, new Metadata(desc, PackCompatibility.COMPATIBLE, FeatureFlagSet.of(), List.of()), selection);
            }
        } catch (Exception e) {
            return null;
        }
    }

    public String getId() { return location.id(); }
    public PackLocationInfo location() { return location; }
    public Component getTitle() { return location.title(); }
    public Component getDescription() { return metadata.description(); }
    public PackResources open() { return resources.openPrimary(location); }
}
