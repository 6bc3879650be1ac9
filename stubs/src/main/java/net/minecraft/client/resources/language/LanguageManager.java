// Stand-in for Minecraft's net.minecraft.client.resources.language.LanguageManager, written from the mod's calls.
package net.minecraft.client.resources.language;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.Reader;
import java.util.Map;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.world.item.Items;

/** Loads en_us translations into Component's table: the game's own names, then assets/<namespace>/lang/en_us.json of every pack (later packs win). */
public class LanguageManager implements ResourceManagerReloadListener {
    @Override
    public void onResourceManagerReload(ResourceManager manager) {
        Map<String, String> table = Component.TRANSLATIONS;
        table.clear();
        table.putAll(Items.ENGLISH); // the game's own language file (vanilla names)
        for (String ns : manager.getNamespaces()) {
            for (Resource res : manager.getResourceStack(ResourceLocation.fromNamespaceAndPath(ns, "lang/en_us.json"))) {
                try (Reader in = res.openAsReader()) {
                    JsonObject json = JsonParser.parseReader(in).getAsJsonObject();
                    for (Map.Entry<String, JsonElement> e : json.entrySet()) table.put(e.getKey(), e.getValue().getAsString());
                } catch (Exception e) {
                    System.out.println("[client] bad language file in " + res.sourcePackId() + ": " + e);
                }
            }
        }
    }
}
