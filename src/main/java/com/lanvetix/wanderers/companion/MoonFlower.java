package com.lanvetix.wanderers.companion;

import com.lanvetix.wanderers.companion.combat.MoonlitMelancholy;

import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/**
 * One flower of the moon domain's carpet: a block display that shows its flower and nothing
 * more. It tags itself once it stands in the level, so {@link MoonlitMelancholy.Sweeper} drops
 * any flower that comes back from disk.
 */
public class MoonFlower extends Display.BlockDisplay {

    public MoonFlower(EntityType<? extends MoonFlower> type, Level level) {
        super(type, level);
    }

    @Override
    public void tick() {
        super.tick();
        // Tagged after it joined, not before: the sweeper discards tagged entities as they join,
        // so a fresh flower must pass it untagged while a saved one carries the tag back.
        if (!level().isClientSide() && !getTags().contains(MoonlitMelancholy.FLOWER_TAG)) {
            addTag(MoonlitMelancholy.FLOWER_TAG);
        }
    }
}
