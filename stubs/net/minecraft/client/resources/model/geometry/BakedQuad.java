// Stand-in for Minecraft's BakedQuad: one quad of a baked model, by its four corner positions.
package net.minecraft.client.resources.model.geometry;

import org.joml.Vector3fc;

public record BakedQuad(Vector3fc position0, Vector3fc position1, Vector3fc position2, Vector3fc position3) {
}
