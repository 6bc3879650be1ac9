package com.lanvetix.wanderers.entity;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.ZombieAttackGoal;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.Level;

import org.joml.Vector3f;

/**
 * A zombie of the teardrop's siege. The siege picks its target (the crystal or the owner) and
 * picks again when that target is gone, so it has no targeting of its own; it only walks to
 * its target and strikes. Its blows on the crystal are what crack it. It does not burn by day
 * or drown into another mob, so a siege is never thinned by the weather.
 */
public class CorruptZombieEntity extends Zombie {

    /** The corruption's purple, the same as the crystal's crack. */
    private static final DustParticleOptions CORRUPTION =
            new DustParticleOptions(new Vector3f(0.55f, 0.15f, 0.75f), 1.0f);

    public CorruptZombieEntity(EntityType<? extends CorruptZombieEntity> type, Level level) {
        super(type, level);
    }

    @Override
    protected void registerGoals() {
        goalSelector.addGoal(0, new FloatGoal(this));
        // Keeps chasing even without sight of the target, so the horde closes on the crystal.
        goalSelector.addGoal(2, new ZombieAttackGoal(this, 1.0, true));
    }

    @Override
    protected boolean isSunSensitive() {
        return false;
    }

    @Override
    protected boolean convertsInWater() {
        return false;
    }

    @Override
    public void aiStep() {
        super.aiStep();
        // A faint trail of corruption.
        if (tickCount % 6 == 0 && level() instanceof ServerLevel sl) {
            sl.sendParticles(CORRUPTION, getX(), getY() + 1.0, getZ(), 1, 0.25, 0.4, 0.25, 0.0);
        }
    }
}
