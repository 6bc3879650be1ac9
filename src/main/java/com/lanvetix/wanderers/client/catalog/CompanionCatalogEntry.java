/*
 * Holds one catalogue record as Gson maps it from JSON through the SerializedName keys, with field
 * initialisers giving the defaults for keys the JSON leaves out. Most accessors return raw fields.
 * addonOf() and id() turn the stored strings into ResourceLocations, isValid() checks for a
 * parsable id and a file, and formattedSize() renders the byte count in binary units. The nested
 * Authors and Author types hold per-discipline credits.
 */
package com.lanvetix.wanderers.client.catalog;

import com.google.gson.annotations.SerializedName;

import java.text.DecimalFormat;

import net.minecraft.resources.ResourceLocation;

/** One companion catalogue entry. */
public class CompanionCatalogEntry {

    @SerializedName("id") private String id = "";
    @SerializedName("name") private String name = "";
    @SerializedName("world") private String world = "";
    @SerializedName("description") private String description = "";
    @SerializedName("gender") private String gender = "";
    @SerializedName("role") private String role = "";
    @SerializedName("authors") private Authors authors = new Authors();
    @SerializedName("file") private String file = "";
    @SerializedName("file_size") private long fileSize;
    @SerializedName("checksum") private long checksum;
    @SerializedName("version") private String version = "1.0.0";
    @SerializedName("license") private String license = "All Rights Reserved";
    @SerializedName("website") private String website = "";
    @SerializedName("icon") private String icon = "";
    @SerializedName("pfp") private String pfp = "";
    /** Non-empty on add-ons: the parent companion's id. */
    @SerializedName("addon_of") private String addonOf = "";

    private static final DecimalFormat SIZE_FORMAT = new DecimalFormat("#,##0.#");
    private static final String[] SIZE_UNITS = {"B", "KB", "MB", "GB"};

    // ------------------------------------------------------------------ accessors

    /** The parent companion id for an add-on entry, or {@code null} for full companions. */
    public ResourceLocation addonOf() {
        // A null or blank value means a full companion. A non-blank value that tryParse rejects
        // also yields null, so a malformed parent id looks the same as no parent.
        return addonOf == null || addonOf.isBlank() ? null : ResourceLocation.tryParse(addonOf);
    }

    public String rawId() {
        return id;
    }

    /**
     * Unlike addonOf(), this uses parse, which throws on a malformed id, so only call it on
     * entries that pass isValid().
     */
    public ResourceLocation id() {
        return ResourceLocation.parse(id);
    }

    public String name() {
        return name;
    }

    public String world() {
        return world;
    }

    public String description() {
        return description;
    }

    public String gender() {
        return gender;
    }

    public String role() {
        return role;
    }

    public Authors authors() {
        return authors;
    }

    public String file() {
        return file;
    }

    public long fileSize() {
        return fileSize;
    }

    public long checksum() {
        return checksum;
    }

    public String version() {
        return version;
    }

    public String license() {
        return license;
    }

    public String website() {
        return website;
    }

    public String icon() {
        return icon;
    }

    public String pfp() {
        return pfp;
    }

    /** Human-readable payload size, or {@code —} when unknown. */
    public String formattedSize() {
        if (fileSize <= 0) {
            return "—";
        }
        // The group is the floor of the size's log base 1024. For 1,536,000 bytes, 6.19 / 3.01 ≈
        // 2.05 gives group 2, and 1,536,000 / 1,048,576 ≈ 1.46 formats as "1.5 MB".
        int group = (int) (Math.log10(fileSize) / Math.log10(1024));
        // Sizes of 1024^4 bytes or more would index past GB, so the group is capped at 3. Two
        // binary terabytes then show as "2,048 GB" through the grouping pattern.
        group = Math.min(group, SIZE_UNITS.length - 1);
        return SIZE_FORMAT.format(fileSize / Math.pow(1024, group)) + " " + SIZE_UNITS[group];
    }

    /** True when the entry has a parsable id and a file. */
    public boolean isValid() {
        // tryParse returns null instead of throwing, and it applies the same rules as parse, so an
        // entry that passes here will not throw in id().
        return !id.isBlank() && !file.isBlank() && ResourceLocation.tryParse(id) != null;
    }

    /** Contributor block. */
    public static class Authors {
        /**
         * Each discipline defaults to an empty Author, so a credit block the JSON leaves out still
         * answers isNamed(), hasNote() and hasUrl() with false.
         */
        @SerializedName("model") private Author model = new Author();
        @SerializedName("texture") private Author texture = new Author();
        @SerializedName("vfx") private Author vfx = new Author();
        @SerializedName("animation") private Author animation = new Author();

        public Author model() {
            return model;
        }

        public Author texture() {
            return texture;
        }

        public Author vfx() {
            return vfx;
        }

        public Author animation() {
            return animation;
        }
    }

    /** One contributor credit. */
    public static class Author {
        @SerializedName("name") private String name = "";
        @SerializedName("note") private String note = "";
        @SerializedName("url") private String url = "";

        public String name() {
            return name;
        }

        public String note() {
            return note;
        }

        public String url() {
            return url;
        }

        /** True when the credit names a real (non-placeholder) contributor. */
        public boolean isNamed() {
            return name != null && !name.isBlank() && !name.equals("TODO");
        }

        /**
         * Like isNamed(), hasNote() and hasUrl() treat null and whitespace-only strings as absent.
         */
        public boolean hasNote() {
            return note != null && !note.isBlank();
        }

        public boolean hasUrl() {
            return url != null && !url.isBlank();
        }
    }
}
