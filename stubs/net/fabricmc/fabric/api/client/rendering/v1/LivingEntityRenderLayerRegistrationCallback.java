// Stand-in for Fabric API's LivingEntityRenderLayerRegistrationCallback: lets mods add layers to entity renderers.
package net.fabricmc.fabric.api.client.rendering.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;

@FunctionalInterface
public interface LivingEntityRenderLayerRegistrationCallback {
    Event<LivingEntityRenderLayerRegistrationCallback> EVENT = new Event<>(listeners -> (type, renderer, helper, context) -> {
        for (LivingEntityRenderLayerRegistrationCallback listener : listeners) listener.registerLayers(type, renderer, helper, context);
    });

    void registerLayers(EntityType<? extends LivingEntity> entityType, LivingEntityRenderer<?, ?, ?> renderer, RegistrationHelper helper, EntityRendererProvider.Context context);

    @FunctionalInterface
    interface RegistrationHelper {
        <T extends EntityRenderState> void register(RenderLayer<T, ? extends EntityModel<T>> layer);
    }
}
