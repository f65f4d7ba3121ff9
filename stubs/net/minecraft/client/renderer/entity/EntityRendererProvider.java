// Stand-in for Minecraft's EntityRendererProvider: what entity renderers are built with.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.model.geom.EntityModelSet;

public interface EntityRendererProvider {
    final class Context {
        private final EntityModelSet modelSet;

        public Context(EntityModelSet modelSet) {
            this.modelSet = modelSet;
        }

        public EntityModelSet getModelSet() {
            return modelSet;
        }
    }
}
