// Stand-in for Minecraft's QuadCollection: the quads of a baked model.
package net.minecraft.client.resources.model.geometry;

import java.util.List;

public record QuadCollection(List<BakedQuad> getAll) {
}
