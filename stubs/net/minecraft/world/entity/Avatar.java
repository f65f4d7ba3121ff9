// Stand-in for Minecraft's Avatar: a player-shaped living entity.
package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.network.chat.Component;

public abstract class Avatar extends LivingEntity {
    protected Avatar(UUID uuid, Component name) {
        super(uuid, name);
    }
}
