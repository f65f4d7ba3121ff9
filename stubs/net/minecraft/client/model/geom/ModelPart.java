// Stand-in for Minecraft's ModelPart: a pivot with rotations and named children (no cubes).
package net.minecraft.client.model.geom;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.Map;
import java.util.NoSuchElementException;

import org.joml.Quaternionf;

public final class ModelPart {
    public float x;
    public float y;
    public float z;
    public float xRot;
    public float yRot;
    public float zRot;
    private final float initialX;
    private final float initialY;
    private final float initialZ;
    private final Map<String, ModelPart> children;

    public ModelPart(float x, float y, float z, Map<String, ModelPart> children) {
        this.x = initialX = x;
        this.y = initialY = y;
        this.z = initialZ = z;
        this.children = children;
    }

    public ModelPart getChild(String name) {
        ModelPart child = children.get(name);
        if (child == null) throw new NoSuchElementException("Can't find part " + name);
        return child;
    }

    /**
     * Only the pivot and rotation are applied; unlike Minecraft's ModelPart, no per-part scale
     * exists.
     */
    public void translateAndRotate(PoseStack poseStack) {
        poseStack.translate(x / 16.0F, y / 16.0F, z / 16.0F);
        if (xRot != 0.0F || yRot != 0.0F || zRot != 0.0F) poseStack.mulPose(new Quaternionf().rotationZYX(zRot, yRot, xRot));
    }

    public void resetPose() {
        x = initialX;
        y = initialY;
        z = initialZ;
        xRot = yRot = zRot = 0.0F;
        for (ModelPart child : children.values()) child.resetPose();
    }
}
