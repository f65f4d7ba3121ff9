/*
 * Draws a balloon item model tied to a player model by a thin string, either in a menu preview or
 * on avatars in the world. Each render builds an item render state through prepare, pushes the
 * pose, moves to the model root, queues the string, then applies the balloon's placement and
 * queues the item. The string and the balloon get the same motion offsets, so the string's free
 * end stays with the balloon. The preview uses only clock-driven sine wobble. The world path keeps
 * a spring-damped trail for each avatar UUID in a static map, advanced once per render call and
 * pruned by age.
 */
package gg.zensatec.mod.client.cosmetic;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import gg.zensatec.mod.client.gui.OrbitalVaultData;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.Model;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Avatar;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

public final class OrbitalBalloonRenderer {
    /**
     * Texture for the string quads, drawn through an entity cutout layer in renderString.
     */
    private static final Identifier STRING_TEXTURE = Identifier.fromNamespaceAndPath("orbital", "textures/cosmetics/unicorn/balloon_string.png");

    private OrbitalBalloonRenderer() {
    }

    /**
     * Both render entry points return early unless this is true: a non-null cosmetic in the
     * BALLOON slot that has an item model.
     */
    public static boolean isBalloonCosmetic(OrbitalVaultData.Cosmetic cosmetic) {
        return cosmetic != null && cosmetic.slot() == OrbitalVaultData.Slot.BALLOON && cosmetic.hasItemModel();
    }

    /**
     * Keeps no state between frames and passes crouching as false. The light is a fixed packed
     * value instead of scene light.
     */
    public static void renderGui(Model.Simple playerModel, PoseStack matrices, SubmitNodeCollector queue, OrbitalVaultData.Cosmetic cosmetic) {
        if (!isBalloonCosmetic(cosmetic)) return;
        ItemStackRenderState state = new ItemStackRenderState();
        if (!prepare(state, cosmetic)) return;
        // The offsets come from wall-clock seconds. X swings by ±0.026 with a period of about 8.1
        // s (2π/0.78), Y by ±0.045 every 4.1 s, and Z by ±0.022 every 9.8 s.
        double seconds = System.nanoTime() / 1_000_000_000.0;
        float motionX = (float) Math.sin(seconds * 0.78) * 0.026F;
        float motionY = (float) Math.sin(seconds * 1.55) * 0.045F;
        float motionZ = (float) Math.cos(seconds * 0.64) * 0.022F;

        // The try/finally restores the caller's pose even if a submit throws.
        matrices.pushPose();
        try {
            playerModel.root().translateAndRotate(matrices);
            // The string is queued before applyTransform changes the pose, so its endpoints are in
            // root space. Swapping the order would apply the balloon's rotation and scale to the
            // string too.
            renderString(matrices, queue, 15728880, cosmetic, motionX, motionY, motionZ, false);
            applyTransform(matrices, cosmetic, motionX, motionY, motionZ, false);
            state.submit(matrices, queue, 15728880, OverlayTexture.NO_OVERLAY, 0);
        } finally {
            matrices.popPose();
        }
    }

    /**
     * Per-avatar trail state. x/y/z is the balloon's offset from rest, kept in world-aligned axes
     * until renderWorld rotates it by yaw. vx/vy/vz are spring velocities, ownerV* is the smoothed
     * owner velocity in blocks per tick, and the lastWorld fields and lastUpdateNanos hold the
     * previous frame's position and time.
     */
    private static final class BalloonMotionState {
        float x;
        float y;
        float z;
        float vx;
        float vy;
        float vz;
        float ownerVx;
        float ownerVy;
        float ownerVz;
        float filteredYaw;
        double lastWorldX;
        double lastWorldY;
        double lastWorldZ;
        float lastYaw;
        float lastAgeTicks;
        float lastMoveAgeTicks;
        long lastSeenNanos;
        long lastUpdateNanos;
        boolean initialized;
    }

    /**
     * Entries are created the first time an avatar is rendered and are dropped by
     * pruneMotionStates.
     */
    private static final Map<UUID, BalloonMotionState> WORLD_MOTION = new HashMap<>();
    private static long lastPruneNanos;

    /**
     * SPRING pulls the offset toward zero and DAMPING decays velocity exponentially per second.
     * Critical damping for stiffness 13 would be 2·√13 ≈ 7.2, so 5.5 lets the balloon overshoot
     * slightly before it settles.
     */
    private static final float SPRING = 13.0F;
    private static final float DAMPING = 5.5F;
    /**
     * Scales how far owner movement pushes the offset. At 0.2 blocks/tick over one tick, X shifts
     * by 0.2 × 1 × 0.72 = 0.144.
     */
    private static final float TRANSLATION_LAG = 0.72F;
    /**
     * Hard bounds on the offset. They are applied after the owner push and again in every spring
     * substep.
     */
    private static final float MAX_X = 0.68F;
    private static final float MAX_Y = 0.22F;
    private static final float MAX_Z = 0.78F;

    public static void renderWorld(PlayerModel playerModel, AvatarRenderState renderState, PoseStack matrices, SubmitNodeCollector queue,
                                   OrbitalVaultData.Cosmetic cosmetic, int light) {
        if (!isBalloonCosmetic(cosmetic)) return;
        ItemStackRenderState itemState = new ItemStackRenderState();
        if (!prepare(itemState, cosmetic)) return;

        // With no tracked avatar, the motion stays at zero, yaw is 0 and phase is 0, so only bob
        // and sway move the balloon.
        Avatar avatar = OrbitalWorldCosmetics.trackedAvatar(renderState);
        BalloonMotionState motion = updateWorldMotion(renderState, avatar, cosmetic);
        float yaw = avatar == null ? 0.0F : motion.filteredYaw;
        float yawRad = (float) Math.toRadians(yaw);
        float sinYaw = (float) Math.sin(yawRad);
        float cosYaw = (float) Math.cos(yawRad);
        // Rotates the world-aligned trail into model space with the filtered yaw. At yaw 90 with
        // x=0.1 and z=0, this gives localTrailX=0 and localTrailZ=-0.1.
        float localTrailX = motion.x * cosYaw + motion.z * sinYaw;
        float localTrailZ = -motion.x * sinYaw + motion.z * cosYaw;
        // Maps the low 10 bits of the UUID hash onto 0..2π so different avatars bob out of step.
        // Bits 0 give phase 0, and bits 1023 give a full 2π.
        float phase = avatar == null ? 0.0F : ((avatar.getUUID().hashCode() & 0x03FF) / 1023.0F) * (float) (Math.PI * 2.0);

        double seconds = System.nanoTime() / 1_000_000_000.0;
        // Bob adds ±0.05 vertically. Sway adds ±0.018 to X only, with its phase scaled by 0.7 so
        // it drifts against the bob.
        float bob = (float) Math.sin(seconds * 1.65 + phase) * 0.050F;
        float tinySway = (float) Math.sin(seconds * 0.88 + phase * 0.7F) * 0.018F;

        float motionX = localTrailX + tinySway;
        float motionY = motion.y + bob;
        float motionZ = localTrailZ;
        // Crouching lifts the balloon and the string's lower end by 0.10, and the string's upper
        // end by 0.11.
        boolean crouching = renderState.isCrouching;

        matrices.pushPose();
        try {
            playerModel.root().translateAndRotate(matrices);
            renderString(matrices, queue, light, cosmetic, motionX, motionY, motionZ, crouching);
            applyTransform(matrices, cosmetic, motionX, motionY, motionZ, crouching);
            itemState.submit(matrices, queue, light, OverlayTexture.NO_OVERLAY, 0);
        } finally {
            matrices.popPose();
        }
    }

    private static BalloonMotionState updateWorldMotion(AvatarRenderState renderState, Avatar avatar, OrbitalVaultData.Cosmetic cosmetic) {
        long now = System.nanoTime();
        // Runs on every call, including the null-avatar case, but returns at once unless 5 s have
        // passed since the last prune.
        pruneMotionStates(now);
        // The idle state is new on each call and never stored, so it always starts at zero offset.
        if (avatar == null) {
            BalloonMotionState idle = new BalloonMotionState();
            idle.lastSeenNanos = now;
            idle.lastUpdateNanos = now;
            return idle;
        }

        UUID id = avatar.getUUID();
        BalloonMotionState motion = WORLD_MOTION.computeIfAbsent(id, ignored -> new BalloonMotionState());
        motion.lastSeenNanos = now;

        float yaw = avatar.getYRot();
        double worldX = avatar.getX();
        double worldY = avatar.getY();
        double worldZ = avatar.getZ();
        // The first frame only records a baseline. Without it, the first delta would be measured
        // from the origin and trip the jump reset.
        if (!motion.initialized) {
            motion.initialized = true;
            motion.lastYaw = yaw;
            motion.filteredYaw = yaw;
            motion.lastWorldX = worldX;
            motion.lastWorldY = worldY;
            motion.lastWorldZ = worldZ;
            motion.lastUpdateNanos = now;
            return motion;
        }

        // dt is in seconds. A non-positive value becomes 1/120 s, and the cap of 0.05 s (one tick)
        // stops a stalled frame from flinging the balloon.
        float dt = (now - motion.lastUpdateNanos) / 1_000_000_000.0F;
        motion.lastUpdateNanos = now;
        if (dt <= 0.0F) dt = 1.0F / 120.0F;
        dt = Math.min(dt, 0.05F);

        // Large position jumps reset the trail; otherwise the reported velocity drives it,
        // falling back to position deltas when that velocity is near zero but the avatar moved.
        double dx = worldX - motion.lastWorldX;
        double dy = worldY - motion.lastWorldY;
        double dz = worldZ - motion.lastWorldZ;
        motion.lastWorldX = worldX;
        motion.lastWorldY = worldY;
        motion.lastWorldZ = worldZ;
        double horizontalSq = dx * dx + dz * dz;
        // 4.0 is 2 blocks squared, so a horizontal or vertical move of more than 2 blocks in one
        // frame counts as a jump. The yaw filter also snaps to the current yaw.
        if (horizontalSq > 4.0D || Math.abs(dy) > 2.0D) {
            motion.x = 0.0F;
            motion.y = 0.0F;
            motion.z = 0.0F;
            motion.vx = 0.0F;
            motion.vy = 0.0F;
            motion.vz = 0.0F;
            motion.ownerVx = 0.0F;
            motion.ownerVy = 0.0F;
            motion.ownerVz = 0.0F;
            motion.filteredYaw = yaw;
            motion.lastYaw = yaw;
            return motion;
        }

        // Delta movement is in blocks per tick, which matches the position fallback below.
        Vec3 ownerVelocity = avatar.getDeltaMovement();
        float inputX = (float) ownerVelocity.x;
        float inputY = (float) ownerVelocity.y;
        float inputZ = (float) ownerVelocity.z;
        double velocityHorizontalSq = ownerVelocity.x * ownerVelocity.x + ownerVelocity.z * ownerVelocity.z;
        // Reported velocity is ignored when it is below 0.002 blocks/tick horizontally while the
        // avatar moved more than 0.0005 blocks. Remote avatars can report zero velocity while
        // their position still changes. The displacement is over this frame, so dividing by the
        // frame's length in ticks gives blocks per tick.
        if (velocityHorizontalSq < 0.000004D && horizontalSq > 0.00000025D) {
            // For example, a dt of 0.025 s is half a tick, so dx = 0.05 gives 0.05 / 0.5 = 0.1
            // blocks/tick.
            inputX = (float) dx / (dt * 20.0F);
            inputY = (float) dy / (dt * 20.0F);
            inputZ = (float) dz / (dt * 20.0F);
        }

        // Exponential smoothing that stays the same across frame rates. At 60 fps, moveBlend = 1 −
        // e^(−0.2) ≈ 0.18 of the gap is closed each frame.
        float moveBlend = 1.0F - (float) Math.exp(-12.0F * dt);
        motion.ownerVx += (inputX - motion.ownerVx) * moveBlend;
        motion.ownerVy += (inputY - motion.ownerVy) * moveBlend;
        motion.ownerVz += (inputZ - motion.ownerVz) * moveBlend;

        float tickFraction = dt * 20.0F;
        // X and Z are pushed against the owner's motion so the balloon trails behind. Y takes the
        // owner's vertical velocity with the opposite sign.
        motion.x -= motion.ownerVx * tickFraction * TRANSLATION_LAG;
        motion.z -= motion.ownerVz * tickFraction * TRANSLATION_LAG;
        motion.y += motion.ownerVy * tickFraction * TRANSLATION_LAG;

        // Smooth the yaw and shift the trail by how far the balloon's base point rotated,
        // so the balloon swings behind the body while it turns.
        float previousFilteredYaw = motion.filteredYaw;
        // wrapDegrees takes the short way round. Filtered 350 toward actual 10 gives an error of
        // +20, not −340.
        float yawError = wrapDegrees(yaw - previousFilteredYaw);
        // At 60 fps, yawBlend ≈ 1 − e^(−1/6) ≈ 0.15, so about 15% of the remaining turn is applied
        // each frame.
        float yawBlend = 1.0F - (float) Math.exp(-10.0F * dt);
        motion.filteredYaw = previousFilteredYaw + yawError * yawBlend;
        float yawDelta = wrapDegrees(motion.filteredYaw - previousFilteredYaw);
        // Skips the trigonometry when the filtered yaw has not moved.
        if (Math.abs(yawDelta) > 0.0001F) {
            float baseX = balloonBaseX(cosmetic);
            float baseZ = balloonBaseZ(cosmetic);
            float oldRad = (float) Math.toRadians(previousFilteredYaw);
            float oldSin = (float) Math.sin(oldRad);
            float oldCos = (float) Math.cos(oldRad);
            float newRad = (float) Math.toRadians(motion.filteredYaw);
            float newSin = (float) Math.sin(newRad);
            float newCos = (float) Math.cos(newRad);
            // Rotates the balloon's base offset by the old and new yaw. Adding old minus new to
            // the trail keeps the balloon where it was in the world, and the spring then draws it
            // back around to rest.
            float oldWorldX = baseX * oldCos - baseZ * oldSin;
            float oldWorldZ = baseX * oldSin + baseZ * oldCos;
            float newWorldX = baseX * newCos - baseZ * newSin;
            float newWorldZ = baseX * newSin + baseZ * newCos;
            motion.x += oldWorldX - newWorldX;
            motion.z += oldWorldZ - newWorldZ;
        }
        motion.lastYaw = yaw;
        // Clamped before the spring step so a large push cannot carry over into the spring
        // velocity.
        motion.x = clamp(motion.x, -MAX_X, MAX_X);
        motion.y = clamp(motion.y, -MAX_Y, MAX_Y);
        motion.z = clamp(motion.z, -MAX_Z, MAX_Z);

        // A target of zero means the spring always pulls back to the rest placement set in
        // applyTransform.
        springStep(motion, 0.0F, 0.0F, 0.0F, dt);
        return motion;
    }

    /**
     * The same for every cosmetic, matching the X translation in each applyTransform branch.
     */
    private static float balloonBaseX(OrbitalVaultData.Cosmetic cosmetic) {
        return -0.92F;
    }

    /**
     * Mirrors the Z translations used by applyTransform for the dandelion, summer-vehicle and
     * default placements.
     */
    private static float balloonBaseZ(OrbitalVaultData.Cosmetic cosmetic) {
        if (cosmetic != null && cosmetic.id().equals("balloon_dandelion")) return 0.38F;
        if (cosmetic != null && cosmetic.id().startsWith("balloon_") && cosmetic.itemModelId() != null
                && cosmetic.itemModelId().startsWith("cosmetics/summer_vehicles_v2/")) return 0.08F;
        return 0.10F;
    }

    /**
     * Advances the spring in substeps of at most 1/120 s, updating velocity before position. A
     * 0.05 s frame therefore runs six substeps, which keeps the stiffness stable at low frame
     * rates.
     */
    private static void springStep(BalloonMotionState state, float targetX, float targetY, float targetZ, float dt) {
        float remaining = Math.min(dt, 0.05F);
        float maxStep = 1.0F / 120.0F;
        while (remaining > 0.000001F) {
            float step = Math.min(remaining, maxStep);
            state.vx += (targetX - state.x) * SPRING * step;
            state.vy += (targetY - state.y) * SPRING * step;
            state.vz += (targetZ - state.z) * SPRING * step;
            float decay = (float) Math.exp(-DAMPING * step);
            state.vx *= decay;
            state.vy *= decay;
            state.vz *= decay;
            // Only the position is clamped. The velocity is kept, so the offset can sit at a bound
            // until the spring force turns the velocity around.
            state.x = clamp(state.x + state.vx * step, -MAX_X, MAX_X);
            state.y = clamp(state.y + state.vy * step, -MAX_Y, MAX_Y);
            state.z = clamp(state.z + state.vz * step, -MAX_Z, MAX_Z);
            remaining -= step;
        }
    }

    /**
     * Runs at most every 5 s and removes avatars not rendered for more than 15 s. This bounds the
     * map as players leave view.
     */
    private static void pruneMotionStates(long now) {
        if (now - lastPruneNanos < 5_000_000_000L) return;
        lastPruneNanos = now;
        Iterator<Map.Entry<UUID, BalloonMotionState>> iterator = WORLD_MOTION.entrySet().iterator();
        while (iterator.hasNext()) {
            BalloonMotionState state = iterator.next().getValue();
            if (now - state.lastSeenNanos > 15_000_000_000L) iterator.remove();
        }
    }

    private static void renderString(PoseStack matrices, SubmitNodeCollector queue, int light, OrbitalVaultData.Cosmetic cosmetic,
                                     float motionX, float motionY, float motionZ, boolean crouching) {
        RenderType layer = RenderTypes.entityCutout(STRING_TEXTURE);
        // The lambda captures the motion values. The collector runs it later with the pose passed
        // in as entry.
        queue.submitCustomGeometry(matrices, layer, (entry, vertices) -> drawString(entry, vertices, light, cosmetic, motionX, motionY, motionZ, crouching));
    }

    private static void drawString(PoseStack.Pose entry, VertexConsumer vertices, int light, OrbitalVaultData.Cosmetic cosmetic,
                                   float motionX, float motionY, float motionZ, boolean crouching) {
        // The string goes from a lower end that follows the balloon (x1/y1/z1 plus motion) to an
        // upper end fixed at (−0.30, 0.72, 0.02). It is drawn as 12 segments.
        boolean dandelion = cosmetic != null && cosmetic.id().equals("balloon_dandelion");
        float x1 = (dandelion ? -0.92F : -0.78F) + motionX;
        float y1 = (dandelion ? -0.78F : -0.78F) + motionY + (crouching ? 0.10F : 0.0F);
        float z1 = (dandelion ? 0.22F : 0.08F) + motionZ;
        float x2 = -0.30F;
        float y2 = 0.72F + (crouching ? 0.11F : 0.0F);
        float z2 = 0.02F;
        float w = 0.008F;
        int segments = 12;

        // Each segment is drawn as two crossed quads, one widened along X and one along Z. The
        // string is 2w = 0.016 wide and visible from any side.
        for (int i = 0; i < segments; i++) {
            float t0 = i / (float) segments;
            float t1 = (i + 1) / (float) segments;
            float ax = lerp(x1, x2, t0);
            // The sag is a half sine that is zero at both ends and 0.07 at the middle. The
            // endpoints stay exact while the line bows.
            float ay = lerp(y1, y2, t0) + leadSag(t0);
            float az = lerp(z1, z2, t0);
            float bx = lerp(x1, x2, t1);
            float by = lerp(y1, y2, t1) + leadSag(t1);
            float bz = lerp(z1, z2, t1);

            // V runs from t0 to t1, so the texture spans the whole string once from top to bottom.
            stringQuad(vertices, entry, ax - w, ay, az, ax + w, ay, az, bx + w, by, bz, bx - w, by, bz, light, t0, t1);
            stringQuad(vertices, entry, ax, ay, az - w, ax, ay, az + w, bx, by, bz + w, bx, by, bz - w, light, t0, t1);
        }
    }

    private static float leadSag(float t) {
        return (float) Math.sin(Math.PI * t) * 0.07F;
    }

    private static void stringQuad(VertexConsumer vertices, PoseStack.Pose entry,
                                   float ax, float ay, float az,
                                   float bx, float by, float bz,
                                   float cx, float cy, float cz,
                                   float dx, float dy, float dz,
                                   int light, float v0, float v1) {
        // Vertices go a, b, c, d with U from 0 to 1 across the width and V from v0 to v1 along the
        // length.
        stringVertex(vertices, entry, ax, ay, az, 0.0F, v0, light);
        stringVertex(vertices, entry, bx, by, bz, 1.0F, v0, light);
        stringVertex(vertices, entry, cx, cy, cz, 1.0F, v1, light);
        stringVertex(vertices, entry, dx, dy, dz, 0.0F, v1, light);
    }

    private static void stringVertex(VertexConsumer vertices, PoseStack.Pose entry, float x, float y, float z, float u, float v, int light) {
        // A color of −1 has every bit set, so the texture is drawn untinted. The normal is always
        // +Z, whichever way the quad faces.
        vertices.addVertex(entry, x, y, z)
                .setColor(-1)
                .setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(light)
                .setNormal(entry, 0.0F, 0.0F, 1.0F);
    }

    /**
     * Picks one of three placements, and the first match wins. Summer-vehicle balloons are checked
     * before the dandelion, and every branch adds the same motion offsets and crouch lift used for
     * the string.
     */
    private static void applyTransform(PoseStack matrices, OrbitalVaultData.Cosmetic cosmetic, float motionX, float motionY, float motionZ, boolean crouching) {
        float crouchY = crouching ? 0.10F : 0.0F;
        boolean summerVehicleBalloon = cosmetic != null && cosmetic.id().startsWith("balloon_") && cosmetic.itemModelId() != null
                && cosmetic.itemModelId().startsWith("cosmetics/summer_vehicles_v2/");
        if (summerVehicleBalloon) {
            matrices.translate(-0.92F + motionX, -0.92F + motionY + crouchY, 0.08F + motionZ);
            matrices.mulPose(Axis.ZP.rotationDegrees(180.0F));
            matrices.scale(0.78F, 0.78F, 0.78F);
            return;
        }
        if (cosmetic != null && cosmetic.id().equals("balloon_dandelion")) {
            matrices.translate(-0.92F + motionX, -0.88F + motionY + crouchY, 0.38F + motionZ);
            matrices.mulPose(Axis.ZP.rotationDegrees(180.0F));
            matrices.scale(0.62F, 0.62F, 0.62F);
            return;
        }
        matrices.translate(-0.92F + motionX, -0.78F + motionY + crouchY, 0.10F + motionZ);
        // The default placement tilts the model 35° about X, turns it 135° about Y, flips it 180°
        // about Z, and scales it to 0.38.
        matrices.mulPose(Axis.XP.rotationDegrees(35.0F));
        matrices.mulPose(Axis.YP.rotationDegrees(135.0F));
        matrices.mulPose(Axis.ZP.rotationDegrees(180.0F));
        matrices.scale(0.38F, 0.38F, 0.38F);
    }

    private static float lerp(float a, float b, float t) {
        return a + (b - a) * t;
    }

    private static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Java % keeps the sign of the dividend, so the two adjustments bring the result into [−180,
     * 180). For example, 530 gives 170 and −190 gives 170.
     */
    private static float wrapDegrees(float value) {
        value %= 360.0F;
        if (value >= 180.0F) value -= 360.0F;
        if (value < -180.0F) value += 360.0F;
        return value;
    }

    /**
     * Fills the render state for the cosmetic and returns true only if it ended up non-empty. With
     * no level loaded, OrbitalTitleItemModelRenderer handles it; otherwise the stack comes from
     * OrbitalCosmeticItems.
     */
    private static boolean prepare(ItemStackRenderState state, OrbitalVaultData.Cosmetic cosmetic) {
        Minecraft client = Minecraft.getInstance();
        if (client.level == null) {
            return OrbitalTitleItemModelRenderer.prepare(state, cosmetic, ItemDisplayContext.NONE);
        }
        ItemStack stack = OrbitalCosmeticItems.stackFor(cosmetic);
        if (stack.isEmpty()) return false;
        if (client.player != null) {
            client.getItemModelResolver().updateForLiving(state, stack, ItemDisplayContext.NONE, client.player);
        } else {
            // With no local player, the top-item path is seeded from the cosmetic id's hash, so
            // each cosmetic gets a fixed seed.
            client.getItemModelResolver().updateForTopItem(state, stack, ItemDisplayContext.NONE, client.level, null, cosmetic.id().hashCode());
        }
        return !state.isEmpty();
    }
}
