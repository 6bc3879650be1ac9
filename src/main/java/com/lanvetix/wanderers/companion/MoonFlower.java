package com.lanvetix.wanderers.companion;

import com.lanvetix.wanderers.companion.combat.MoonlitMelancholy;

import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/**
 * One flower of the moon domain's carpet: a block display that shows its flower and nothing
 * more. The field tags it once it stands in the level, so {@link MoonlitMelancholy.Sweeper}
 * drops any flower that comes back from disk.
 */
public class MoonFlower extends Display.BlockDisplay {

    public MoonFlower(EntityType<? extends MoonFlower> type, Level level) {
        super(type, level);
    }
}
