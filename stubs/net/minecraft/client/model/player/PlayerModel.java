// Stand-in for Minecraft's PlayerModel: the humanoid player model, wide or slim.
package net.minecraft.client.model.player;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.world.entity.HumanoidArm;

public class PlayerModel extends HumanoidModel<AvatarRenderState> {
    public PlayerModel(ModelPart root) {
        super(root);
    }

    public void translateToHand(AvatarRenderState state, HumanoidArm arm, PoseStack poseStack) {
        root.getChild(arm == HumanoidArm.LEFT ? "left_arm" : "right_arm").translateAndRotate(poseStack);
    }
}
