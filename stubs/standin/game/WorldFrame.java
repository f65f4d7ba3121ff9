// Stand-in for the context Fabric hands to level render events in a world frame.
package standin.game;

import com.mojang.blaze3d.vertex.PoseStack;

import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderContext;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.state.level.LevelRenderState;

record WorldFrame(LevelRenderState levelState, PoseStack poseStack, SubmitNodeCollector submitNodeCollector) implements LevelRenderContext {
}
