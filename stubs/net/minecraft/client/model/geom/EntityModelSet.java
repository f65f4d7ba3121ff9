// Stand-in for Minecraft's EntityModelSet: bakes fresh part trees for the player layers (pivots in 1/16 block).
package net.minecraft.client.model.geom;

import java.util.Map;

public class EntityModelSet {
    /**
     * Only the two player layers and the cape layer are known, and their parts are bare pivots
     * without cubes.
     */
    public ModelPart bakeLayer(ModelLayerLocation layer) {
        if (layer.equals(ModelLayers.PLAYER_CAPE)) {
            return new ModelPart(0, 0, 0, Map.of(
                    "head", new ModelPart(0, 0, 0, Map.of()),
                    "body", new ModelPart(0, 0, 0, Map.of("cape", new ModelPart(0, 0, 2, Map.of())))));
        }
        if (layer.equals(ModelLayers.PLAYER) || layer.equals(ModelLayers.PLAYER_SLIM)) {
            float arm = layer.equals(ModelLayers.PLAYER_SLIM) ? 2.5F : 2.0F;
            return new ModelPart(0, 0, 0, Map.of(
                    "head", new ModelPart(0, 0, 0, Map.of()),
                    "body", new ModelPart(0, 0, 0, Map.of()),
                    "right_arm", new ModelPart(-5, arm, 0, Map.of()),
                    "left_arm", new ModelPart(5, arm, 0, Map.of()),
                    "right_leg", new ModelPart(-1.9F, 12, 0, Map.of()),
                    "left_leg", new ModelPart(1.9F, 12, 0, Map.of())));
        }
        throw new IllegalArgumentException("No model for " + layer);
    }
}
