// Stand-in for Minecraft's EntityRenderState: what an entity is drawn from in one frame.
package net.minecraft.client.renderer.entity.state;

import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.Vec3;

public class EntityRenderState {
    public float ageInTicks;
    public boolean isInvisible;
    public boolean isDiscrete;
    public int outlineColor;
    public int lightCoords = 15728880;
    public Component nameTag;
    public Vec3 nameTagAttachment;
}
