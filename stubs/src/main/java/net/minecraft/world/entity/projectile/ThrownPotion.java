// Stand-in for Minecraft's net.minecraft.world.entity.projectile.ThrownPotion, written from the mod's calls.
package net.minecraft.world.entity.projectile;

import net.minecraft.core.component.DataComponents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;

/** A splash potion: on impact every living entity within 4 blocks gets its effects. */
public class ThrownPotion extends ThrowableItemProjectile {
    public ThrownPotion(EntityType<? extends ThrownPotion> type, Level level) { super(type, level); }

    public ThrownPotion(Level level, LivingEntity shooter) { super(EntityType.POTION, shooter, level); }

    @Override
    protected double getDefaultGravity() { return 0.05; }

    @Override
    protected void onHit(HitResult result) {
        super.onHit(result);
        if (level().isClientSide()) return;
        PotionContents contents = getItem().get(DataComponents.POTION_CONTENTS);
        if (contents != null) {
            Entity owner = getOwner();
            for (LivingEntity e : level().getEntitiesOfClass(LivingEntity.class, getBoundingBox().inflate(4.0, 2.0, 4.0), LivingEntity::isAlive)) {
                // Each effect is copied at full strength, while the real splash scales duration by
                // distance and applies instant effects scaled the same way.
                if (distanceToSqr(e) < 16.0) contents.forEachEffect(inst -> e.addEffect(new net.minecraft.world.effect.MobEffectInstance(inst), owner));
            }
        }
        level().broadcastEntityEvent(this, (byte) 3);
        discard();
    }
}
