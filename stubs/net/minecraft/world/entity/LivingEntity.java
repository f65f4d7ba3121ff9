// Stand-in for Minecraft's LivingEntity.
package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.network.chat.Component;

public abstract class LivingEntity extends Entity {
    protected LivingEntity(UUID uuid, Component name) {
        super(uuid, name);
    }
}
