/*
 * Draws textured wing cosmetics as two flat quads attached to the player's back, with the two
 * halves of one texture mapped onto the right and left wings. The GUI and world entry points each
 * choose an extra flap angle, from a keyframed idle loop or a faster cosine flap, and submit
 * custom geometry whose callback adds both wings. Each wing is one quad in the local YZ plane,
 * rotated about Y by a base opening angle plus the flap angle, with the left wing given the
 * negated angle so the pair mirrors across the body.
 */
package gg.zensatec.mod.client.cosmetic;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import gg.zensatec.mod.client.gui.OrbitalVaultData;

import net.minecraft.client.model.Model;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;

public final class OrbitalWingRenderer {
    private static final float BASE_OPEN_DEGREES = 67.5f;
    private static final float MODEL_SCALE = 0.58f;
    /**
     * TOP and BOTTOM bound each quad along Y, LENGTH is its extent along Z before rotation, and
     * ATTACH_Y and ATTACH_Z place the hinge relative to the body part.
     */
    private static final float TOP = -0.87f;
    private static final float BOTTOM = 0.54375f;
    private static final float LENGTH = 1.12375f;
    private static final float ATTACH_Y = 0.4f;
    private static final float ATTACH_Z = 0.155f;
    /**
     * Both wings share the texture's U column 31/64 at the hinge; the right wing's outer edge maps
     * to U 0 and the left's to 62/64, so each wing shows a different half.
     */
    private static final float U_CENTER = 31.0f / 64.0f;
    private static final float U_RIGHT_OUTER = 0.0f;
    private static final float U_LEFT_OUTER = 62.0f / 64.0f;
    private static final float V_TOP = 0.0f;
    private static final float V_BOTTOM = 39.0f / 64.0f;
    private static final float IDLE_DURATION = 4.8f;
    /**
     * Keyframe times in seconds for the idle loop; the last entry equals IDLE_DURATION, and each
     * entry pairs with the angle at the same index in IDLE_RIGHT_Y.
     */
    private static final float[] IDLE_TIMES = {
            0.00f, 0.80f, 1.04f, 1.24f, 1.44f, 1.80f, 2.16f,
            3.36f, 3.68f, 4.04f, 4.32f, 4.80f
    };
    /**
     * Idle flap angles in degrees, with first and last both 4.0 so the loop joins smoothly when
     * time wraps.
     */
    private static final float[] IDLE_RIGHT_Y = {
            4.0f, 6.0f, -3.0f, 10.0f, 0.0f, 16.5f, 0.0f,
            0.0f, 23.5f, -3.0f, 10.0f, 4.0f
    };

    private OrbitalWingRenderer() {
    }

    /**
     * Needs the WINGS slot, an id starting with "wing_" and a non-blank texture path; cosmetics
     * that fail this are left to the item-model renderer.
     */
    public static boolean isWingCosmetic(OrbitalVaultData.Cosmetic cosmetic) {
        return cosmetic != null
                && cosmetic.slot() == OrbitalVaultData.Slot.WINGS
                && cosmetic.id().startsWith("wing_")
                && cosmetic.texturePath() != null
                && !cosmetic.texturePath().isBlank();
    }

    public static Identifier texture(OrbitalVaultData.Cosmetic cosmetic) {
        return isWingCosmetic(cosmetic) ? OrbitalVaultData.get().wingTexture(cosmetic) : null;
    }

    public static void renderGui(Model.Simple playerModel,
                                 PoseStack matrices,
                                 SubmitNodeCollector queue,
                                 OrbitalVaultData.Cosmetic cosmetic) {
        Identifier texture = texture(cosmetic);
        if (texture == null) return;

        RenderType layer = RenderTypes.entityCutout(texture);
        matrices.pushPose();
        try {
            playerModel.root().translateAndRotate(matrices);
            playerModel.root().getChild("body").translateAndRotate(matrices);
            // GUI wings are animated from wall-clock time, so the preview moves even though no
            // game ticks drive it; the GUI always uses the idle loop.
            float animation = idleAngle((float) ((System.nanoTime() / 1_000_000_000.0D) % IDLE_DURATION));
            queue.submitCustomGeometry(matrices, layer,
                    (entry, vertices) -> renderPair(entry, vertices, 0x00F000F0, animation));
        } finally {
            matrices.popPose();
        }
    }

    public static void renderWorld(PoseStack matrices,
                                   SubmitNodeCollector queue,
                                   OrbitalVaultData.Cosmetic cosmetic,
                                   int light,
                                   float ageTicks,
                                   boolean fastAnimation) {
        Identifier texture = texture(cosmetic);
        if (texture == null) return;

        // World time is in ticks, so dividing by 20 gives seconds for both animation curves.
        float seconds = ageTicks / 20.0f;
        float animation = fastAnimation
                ? flyAngle(seconds)
                : idleAngle(seconds % IDLE_DURATION);
        RenderType layer = RenderTypes.entityCutout(texture);
        queue.submitCustomGeometry(matrices, layer,
                (entry, vertices) -> renderPair(entry, vertices, light, animation));
    }

    /**
     * Variant that works on a whole pose stack, pushing and popping around each wing.
     */
    private static void renderPair(PoseStack matrices,
                                   VertexConsumer vertices,
                                   int light,
                                   float animationDegrees) {
        renderWing(matrices, vertices, light, true, BASE_OPEN_DEGREES + animationDegrees);
        renderWing(matrices, vertices, light, false, -BASE_OPEN_DEGREES - animationDegrees);
    }

    /**
     * Variant for a single pose; each wing copies it, so the two wings do not compound each
     * other's transforms.
     */
    private static void renderPair(PoseStack.Pose baseEntry,
                                   VertexConsumer vertices,
                                   int light,
                                   float animationDegrees) {
        renderWing(baseEntry, vertices, light, true, BASE_OPEN_DEGREES + animationDegrees);
        renderWing(baseEntry, vertices, light, false, -BASE_OPEN_DEGREES - animationDegrees);
    }

    private static void renderWing(PoseStack matrices,
                                   VertexConsumer vertices,
                                   int light,
                                   boolean right,
                                   float yawDegrees) {
        matrices.pushPose();
        try {
            matrices.translate(0.0f, ATTACH_Y, ATTACH_Z);
            matrices.mulPose(Axis.YP.rotationDegrees(yawDegrees));
            PoseStack.Pose entry = matrices.last();
            float outerU = right ? U_RIGHT_OUTER : U_LEFT_OUTER;
            float normalX = right ? 1.0f : -1.0f;
            // The four corners run hinge-top, outer-top, outer-bottom, hinge-bottom, all at x = 0,
            // so the quad lies in the plane the yaw rotation swings.
            wingVertex(vertices, entry, 0.0f, TOP, 0.0f, U_CENTER, V_TOP, light, normalX);
            wingVertex(vertices, entry, 0.0f, TOP, LENGTH, outerU, V_TOP, light, normalX);
            wingVertex(vertices, entry, 0.0f, BOTTOM, LENGTH, outerU, V_BOTTOM, light, normalX);
            wingVertex(vertices, entry, 0.0f, BOTTOM, 0.0f, U_CENTER, V_BOTTOM, light, normalX);
        } finally {
            matrices.popPose();
        }
    }

    private static void renderWing(PoseStack.Pose baseEntry,
                                   VertexConsumer vertices,
                                   int light,
                                   boolean right,
                                   float yawDegrees) {
        PoseStack.Pose entry = baseEntry.copy();
        entry.translate(0.0f, ATTACH_Y, ATTACH_Z);
        entry.rotate(Axis.YP.rotationDegrees(yawDegrees));
        float outerU = right ? U_RIGHT_OUTER : U_LEFT_OUTER;
        float normalX = right ? 1.0f : -1.0f;
        wingVertex(vertices, entry, 0.0f, TOP, 0.0f, U_CENTER, V_TOP, light, normalX);
        wingVertex(vertices, entry, 0.0f, TOP, LENGTH, outerU, V_TOP, light, normalX);
        wingVertex(vertices, entry, 0.0f, BOTTOM, LENGTH, outerU, V_BOTTOM, light, normalX);
        wingVertex(vertices, entry, 0.0f, BOTTOM, 0.0f, U_CENTER, V_BOTTOM, light, normalX);
    }

    /**
     * Every vertex is opaque white with no overlay, and the normal is transformed by the same pose
     * as the position.
     */
    private static void wingVertex(VertexConsumer vertices,
                                   PoseStack.Pose entry,
                                   float x,
                                   float y,
                                   float z,
                                   float u,
                                   float v,
                                   int light,
                                   float normalX) {
        vertices.addVertex(entry, x, y, z)
                .setColor(0xFFFFFFFF)
                .setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(light)
                .setNormal(entry, normalX, 0.0f, 0.0f);
    }

    /**
     * Finds the keyframe segment containing t and blends it with Catmull-Rom using the
     * neighbouring keys, wrapping at both ends. For t = 0.4 the segment is 0 (0.00 to 0.80), local
     * is 0.5, and the keys are index 10 (10.0), 0 (4.0), 1 (6.0) and 2 (-3.0), which gives about
     * 5.19 degrees.
     */
    private static float idleAngle(float seconds) {
        float t = seconds % IDLE_DURATION;
        // Brings negative inputs into 0..IDLE_DURATION, since Java's float remainder keeps the
        // sign of the dividend.
        if (t < 0.0f) t += IDLE_DURATION;
        int segment = 0;
        for (int i = 0; i < IDLE_TIMES.length - 1; i++) {
            if (t >= IDLE_TIMES[i] && t <= IDLE_TIMES[i + 1]) {
                segment = i;
                break;
            }
        }
        float t1 = IDLE_TIMES[segment];
        float t2 = IDLE_TIMES[segment + 1];
        float local = t2 <= t1 ? 0.0f : (t - t1) / (t2 - t1);
        int last = IDLE_RIGHT_Y.length - 1;
        // Segment 0 borrows index last-1 as its previous key, and the final segment borrows index
        // 1 as its next-after key, because the last key duplicates the first.
        int prevIndex = segment == 0 ? last - 1 : segment - 1;
        int nextIndex = segment + 1;
        int afterIndex = segment + 2 < IDLE_RIGHT_Y.length ? segment + 2 : 1;
        return catmullRom(
                IDLE_RIGHT_Y[prevIndex],
                IDLE_RIGHT_Y[segment],
                IDLE_RIGHT_Y[nextIndex],
                IDLE_RIGHT_Y[afterIndex],
                local);
    }

    /**
     * A raised-cosine flap with a 0.48 second period that swings from 0 up to 45 degrees and back;
     * for example 0.12 s gives phase 0.25 and 22.5 degrees, and 0.24 s gives the 45 degree peak.
     */
    private static float flyAngle(float seconds) {
        float phase = (seconds % 0.48f) / 0.48f;
        if (phase < 0.0f) phase += 1.0f;
        return 45.0f * (0.5f - 0.5f * (float) Math.cos(phase * Math.PI * 2.0));
    }

    /**
     * Uniform Catmull-Rom spline between from and to, returning from at t = 0 and to at t = 1,
     * with before and after shaping the slopes at each end.
     */
    private static float catmullRom(float before, float from, float to, float after, float t) {
        float t2 = t * t;
        float t3 = t2 * t;
        return 0.5f * ((2.0f * from)
                + (-before + to) * t
                + (2.0f * before - 5.0f * from + 4.0f * to - after) * t2
                + (-before + 3.0f * from - 3.0f * to + after) * t3);
    }
}
