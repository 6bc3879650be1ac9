// Stand-in for NeoForge's net.neoforged.neoforge.client.event.SelectMusicEvent, written from the mod's calls.
package net.neoforged.neoforge.client.event;

import net.minecraft.sounds.Music;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

/** Fired when the music manager picks the music to play; handlers may replace it or set none. */
public class SelectMusicEvent extends Event implements ICancellableEvent {
    private Music music;

    public SelectMusicEvent(Music music) { this.music = music; }

    public Music getMusic() { return music; }

    public void setMusic(Music music) { this.music = music; }
}
