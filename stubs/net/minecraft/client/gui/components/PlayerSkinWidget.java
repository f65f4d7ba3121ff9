// Stand-in for Minecraft's PlayerSkinWidget: a rotatable player figure; dragging turns it.
package net.minecraft.client.gui.components;

import java.util.function.Supplier;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.model.Model;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.PlayerModelType;
import net.minecraft.world.entity.player.PlayerSkin;

public class PlayerSkinWidget extends AbstractWidget {
    private final Model.Simple wideModel;
    private final Model.Simple slimModel;
    private final Supplier<PlayerSkin> skin;
    private float rotationX = -5.0F;
    private float rotationY = 30.0F;

    public PlayerSkinWidget(int width, int height, EntityModelSet models, Supplier<PlayerSkin> skin) {
        super(0, 0, width, height, Component.empty());
        this.wideModel = new Model.Simple(models.bakeLayer(ModelLayers.PLAYER), RenderTypes::entityCutout);
        this.slimModel = new Model.Simple(models.bakeLayer(ModelLayers.PLAYER_SLIM), RenderTypes::entityCutout);
        this.skin = skin;
    }

    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        PlayerSkin current = skin.get();
        if (current == null) return;
        Model.Simple model = current.model() == PlayerModelType.SLIM ? slimModel : wideModel;
        float scale = 0.97F * getHeight() / 2.125F;
        graphics.skin(model, current.body().texturePath(), scale, rotationX, rotationY, -1.0625F, getX(), getY(), getRight(), getBottom());
    }

    @Override
    protected void onDrag(MouseButtonEvent event, double dragX, double dragY) {
        rotationX = Math.max(-50.0F, Math.min(50.0F, rotationX - (float) dragY * 2.5F));
        rotationY += (float) dragX * 2.5F;
    }
}
