// Stand-in for Minecraft's ModelFeatureRenderer: only its crumbling overlay type (only ever null here).
package net.minecraft.client.renderer.feature;

public final class ModelFeatureRenderer {
    private ModelFeatureRenderer() {
    }

    public static final class CrumblingOverlay {
        private CrumblingOverlay() {
        }
    }
}
