package gg.zensatec.mod.client.social;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Avatar;

/**
 * Small badge above the in-world name tag of Orbital users: the image of the player's staff rank,
 * or the Orbital badge in the Orbital colour for everyone else.
 */
public final class OrbitalWorldNameplateBadge {
    /**
     * White badge shape; the vertex colour gives it the Orbital colour.
     */
    private static final Identifier TEXTURE = Identifier.fromNamespaceAndPath("orbital", "textures/gui/badge/nameplate_badge.png");

    /**
     * argb is the vertex colour, multiplied into the texture.
     */
    private record Badge(Identifier texture, int argb) {}

    /**
     * Badge per render state. Weak keys let states drop out once the renderer releases them;
     * synchronized because it can be reached from more than one thread.
     */
    private static final Map<AvatarRenderState, Badge> BADGES = Collections.synchronizedMap(new WeakHashMap<>());

    private OrbitalWorldNameplateBadge() {
    }

    /**
     * Records whether the state's player gets a badge. States are reused for other players, so a
     * state without a badge loses its entry.
     */
    public static void track(AvatarRenderState state, Avatar player, boolean hasOrbitalBadge) {
        if (state == null) return;
        if (!hasOrbitalBadge || player == null) {
            // Without this removal, a reused state would keep the previous player's badge.
            BADGES.remove(state);
            return;
        }
        // The rank is looked up on every call, so a rank change shows at the next track.
        OrbitalProfileRank rank = OrbitalBadgeIcons.staffRank(player.getUUID(), player.getName().getString());
        // A staff rank shows its own image untinted.
        BADGES.put(state, rank == null ? new Badge(TEXTURE, OrbitalBadgeIcons.ORBITAL_COLOR) : new Badge(rank.texture(), 0xFFFFFFFF));
    }

    /**
     * Submits the badge for a tracked state whose name tag is shown; anything else draws nothing.
     */
    public static void render(AvatarRenderState state, PoseStack matrices, SubmitNodeCollector queue, CameraRenderState cameraState) {
        if (state == null || matrices == null || queue == null || cameraState == null) return;
        Badge badge = BADGES.get(state);
        // nameTag is null when the name tag is hidden, so the badge hides with it.
        if (badge == null || state.nameTag == null || state.nameTagAttachment == null) return;
        // Popping in finally keeps the caller's pose stack balanced even if the submission throws.
        matrices.pushPose();
        try {
            // The name tag's frame: half a block above its attachment point, facing the camera,
            // in text pixels with y pointing down.
            matrices.translate(state.nameTagAttachment.x, state.nameTagAttachment.y + 0.5D, state.nameTagAttachment.z);
            matrices.mulPose(cameraState.orientation);
            // At 0.025 blocks per text pixel, the 8-pixel badge is 0.2 blocks wide.
            matrices.scale(0.025f, -0.025f, 0.025f);
            // The lambda draws later, with the pose handed in as entry, so the pose must be set
            // before this call.
            queue.submitCustomGeometry(matrices, RenderTypes.entityCutout(badge.texture()),
                    (entry, vertices) -> drawBadge(entry, vertices, badge.argb()));
        } finally {
            matrices.popPose();
        }
    }

    /**
     * An 8x8 square centred just above the name text line (which starts at y = 0). It is drawn
     * with both windings so it shows whichever way the mirrored text frame leaves it.
     */
    private static void drawBadge(PoseStack.Pose entry, VertexConsumer vertices, int argb) {
        // y runs from -11 to -3: the badge is 8 pixels high, and its lower edge is 3 pixels above
        // the text's top at y = 0.
        float x0 = -4.0f;
        float x1 = 4.0f;
        float y0 = -11.0f;
        float y1 = -3.0f;
        // The first four vertices use one winding with normal -z; the last four repeat them
        // reversed with normal +z.
        vertex(vertices, entry, x0, y0, 0.0f, 0.0f, argb, -1.0f);
        vertex(vertices, entry, x0, y1, 0.0f, 1.0f, argb, -1.0f);
        vertex(vertices, entry, x1, y1, 1.0f, 1.0f, argb, -1.0f);
        vertex(vertices, entry, x1, y0, 1.0f, 0.0f, argb, -1.0f);
        vertex(vertices, entry, x1, y0, 1.0f, 0.0f, argb, 1.0f);
        vertex(vertices, entry, x1, y1, 1.0f, 1.0f, argb, 1.0f);
        vertex(vertices, entry, x0, y1, 0.0f, 1.0f, argb, 1.0f);
        vertex(vertices, entry, x0, y0, 0.0f, 0.0f, argb, 1.0f);
    }

    private static void vertex(VertexConsumer vertices, PoseStack.Pose entry, float x, float y, float u, float v, int argb, float normalZ) {
        // Full-bright so the badge reads at any light level.
        vertices.addVertex(entry, x, y, 0.0f)
                .setColor(argb)
                .setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(15728880)
                .setNormal(entry, 0.0f, 0.0f, normalZ);
    }
}
