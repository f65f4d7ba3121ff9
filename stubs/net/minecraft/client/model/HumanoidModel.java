// Stand-in for Minecraft's HumanoidModel: a model with head and body parts.
package net.minecraft.client.model;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.entity.state.HumanoidRenderState;

public class HumanoidModel<S extends HumanoidRenderState> extends EntityModel<S> {
    public final ModelPart head;
    public final ModelPart body;

    public HumanoidModel(ModelPart root) {
        super(root);
        // Only head and body; Minecraft's also has hat, arms and legs.
        this.head = root.getChild("head");
        this.body = root.getChild("body");
    }
}
