// Stand-in for Minecraft's LevelRenderState: what a world frame is rendered from.
package net.minecraft.client.renderer.state.level;

public class LevelRenderState {
    public final CameraRenderState cameraRenderState = new CameraRenderState();
}
