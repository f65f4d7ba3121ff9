/*
 * Draws pet cosmetics in two places: a GUI preview fixed to a player model's root, and in the
 * level for each loaded player whose equipped pet cosmetic passes isPetCosmetic. For the level
 * path, renderLocalWorld calls update once per such player per frame, and update advances a
 * per-owner motion state kept in a static map keyed by UUID. That state runs a damped spring
 * toward a point behind and beside the owner, snaps to the owner when too far, and picks a pose
 * whose clip time restarts whenever the pose changes. Entries for owners not updated recently are
 * dropped by prune, which update calls.
 */
package gg.zensatec.mod.client.cosmetic;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import gg.zensatec.mod.client.gui.OrbitalVaultData;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderContext;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.Model;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.world.entity.Avatar;
import net.minecraft.world.phys.Vec3;

public final class OrbitalPetRenderer {
    /**
     * Motion state persists across frames so the spring simulation continues smoothly; entries are
     * created on an owner's first update and removed only by prune.
     */
    private static final Map<UUID, PetMotionState> WORLD_STATE = new HashMap<>();
    /**
     * Time of the last prune pass, used to limit pruning to once per 5 seconds.
     */
    private static long lastPruneNanos;

    /**
     * Horizontal pull per block of distance to the target; NORMAL_SPRING applies within 3.5 blocks
     * and CATCHUP_SPRING beyond that.
     */
    private static final float NORMAL_SPRING = 13.0F;
    private static final float CATCHUP_SPRING = 22.0F;
    /**
     * Velocity is multiplied by exp(-DAMPING * dt) each update; at dt 0.05 that keeps about 73% of
     * it.
     */
    private static final float DAMPING = 6.3F;
    /**
     * Caps the time step so a long frame stall cannot apply one huge spring impulse and overshoot.
     */
    private static final float MAX_DT = 0.05F;
    // Pets sit after 4.5s without movement.
    private static final long SIT_DELAY_NANOS = 4_500_000_000L;

    private OrbitalPetRenderer() {
    }

    /**
     * Callers rely on this check to call OrbitalPetDefinition.forCosmetic and use its result
     * without a null test.
     */
    public static boolean isPetCosmetic(OrbitalVaultData.Cosmetic cosmetic) {
        return cosmetic != null
            && cosmetic.slot() == OrbitalVaultData.Slot.PET
            && cosmetic.hasItemModel()
            && OrbitalPetDefinition.forCosmetic(cosmetic.id()) != null;
    }

    public static void renderGui(Model.Simple playerModel, PoseStack matrices, SubmitNodeCollector queue, OrbitalVaultData.Cosmetic cosmetic) {
        if (!isPetCosmetic(cosmetic)) return;

        OrbitalPetDefinition def = OrbitalPetDefinition.forCosmetic(cosmetic.id());
        // Wall-clock seconds keep the idle clip looping continuously instead of restarting per
        // frame.
        double seconds = System.nanoTime() / 1_000_000_000.0D;

        // The try/finally keeps the caller's pose stack balanced even if submission throws.
        matrices.pushPose();
        try {
            playerModel.root().translateAndRotate(matrices);
            matrices.translate(0.78F, 1.48F, 0.08F);
            matrices.mulPose(Axis.YP.rotationDegrees(156.0F));
            matrices.mulPose(Axis.XP.rotationDegrees(180.0F));
            matrices.scale(def.renderScale(), def.renderScale(), def.renderScale());
            OrbitalPixelPetModels.submitAnimated(cosmetic.id(), "idle", seconds, matrices, queue, 15728880);
        } finally {
            matrices.popPose();
        }
    }

    public static void renderWorld(
        PlayerModel playerModel,
        AvatarRenderState renderState,
        PoseStack matrices,
        SubmitNodeCollector queue,
        OrbitalVaultData.Cosmetic cosmetic,
        int light
    ) {
        // World pets are drawn by renderLocalWorld instead.
    }

    public static void renderLocalWorld(LevelRenderContext context) {
        Minecraft client = Minecraft.getInstance();
        // Nothing is drawn without a local player and level, such as on menu screens.
        if (client == null || client.player == null || client.level == null) return;

        Vec3 cameraPos = context.levelState().cameraRenderState.pos;
        PoseStack matrices = context.poseStack();

        for (AbstractClientPlayer owner : client.level.players()) {
            OrbitalVaultData.Cosmetic cosmetic = OrbitalWorldCosmetics.equipped(owner, OrbitalVaultData.Slot.PET);
            if (!isPetCosmetic(cosmetic)) continue;

            OrbitalPetDefinition def = OrbitalPetDefinition.forCosmetic(cosmetic.id());
            PetMotionState motion = update(owner, def);
            String clip = clipFor(motion.pose);
            long renderNow = System.nanoTime();
            // Clip time counts from the current pose's start, so each clip plays from its
            // beginning after a pose change; clamped at zero.
            double seconds = Math.max(0.0D, (renderNow - motion.poseStartedNanos) / 1_000_000_000.0D);

            matrices.pushPose();
            try {
                // Level rendering uses camera-relative coordinates, so the camera position is
                // subtracted; the model is also raised 0.02 blocks above the simulated y.
                matrices.translate(
                    motion.x - cameraPos.x,
                    motion.y + 0.02D - cameraPos.y,
                    motion.z - cameraPos.z
                );
                // Turn the model to the pet's heading.
                matrices.mulPose(Axis.YP.rotationDegrees(180.0F - motion.yaw));
                matrices.scale(def.renderScale(), def.renderScale(), def.renderScale());
                OrbitalPixelPetModels.submitAnimated(
                    cosmetic.id(),
                    clip,
                    seconds,
                    matrices,
                    context.submitNodeCollector(),
                    15728880
                );
            } finally {
                matrices.popPose();
            }
        }
    }

    /**
     * Advances and returns the owner's shared state for this frame; it also refreshes
     * lastSeenNanos, which keeps the entry safe from prune.
     */
    private static PetMotionState update(Avatar owner, OrbitalPetDefinition def) {
        long now = System.nanoTime();
        prune(now);

        UUID id = owner.getUUID();
        PetMotionState s = WORLD_STATE.computeIfAbsent(id, ignored -> new PetMotionState());
        s.lastSeenNanos = now;

        double ox = owner.getX();
        double oy = owner.getY();
        double oz = owner.getZ();
        Vec3 v = owner.getDeltaMovement();

        // On first sight the pet is placed straight at its rest offset with zero velocity; with
        // yaw 0 (sin 0, cos 1) that gives x = ox + side and z = oz - back.
        if (!s.initialized) {
            float yawRad = (float)Math.toRadians(owner.getYRot());
            float sin = (float)Math.sin(yawRad);
            float cos = (float)Math.cos(yawRad);
            // Settle in place near where the pet should be, not at the player feet.
            s.targetX = ox + cos * def.sideOffset() + sin * def.backOffset();
            s.targetZ = oz + sin * def.sideOffset() - cos * def.backOffset();
            s.x = s.targetX;
            s.y = oy;
            s.z = s.targetZ;
            s.targetY = oy;
            s.lastOwnerX = ox;
            s.lastOwnerY = oy;
            s.lastOwnerZ = oz;
            s.yaw = owner.getYRot();
            s.idleSinceNanos = now;
            s.poseStartedNanos = now;
            s.lastUpdateNanos = now;
            s.initialized = true;
            return s;
        }

        // Two updates in the same nanosecond would give zero, so a 1/120 s step is used instead,
        // and the result is capped at MAX_DT.
        float dt = (now - s.lastUpdateNanos) / 1_000_000_000.0F;
        s.lastUpdateNanos = now;
        if (dt <= 0.0F) dt = 1.0F / 120.0F;
        dt = Math.min(dt, MAX_DT);

        // This delta spans the time since this owner's previous update, not one game tick.
        double sampledDx = ox - s.lastOwnerX;
        double sampledDz = oz - s.lastOwnerZ;
        s.lastOwnerX = ox;
        s.lastOwnerY = oy;
        s.lastOwnerZ = oz;

        // The target height follows the owner only while grounded, so the pet stays on the ground
        // through jumps and falls.
        if (owner.onGround()) {
            s.targetY = oy;
        }

        // Prefer the owner's velocity; fall back to the sampled position delta when it is near zero.
        double moveX = Math.abs(v.x) + Math.abs(v.z) > 0.002D ? v.x : sampledDx;
        double moveZ = Math.abs(v.x) + Math.abs(v.z) > 0.002D ? v.z : sampledDz;
        double moveLen = Math.sqrt(moveX * moveX + moveZ * moveZ);
        // The larger of the chosen movement length and the velocity length is used, so either
        // source can register motion.
        float ownerSpeed = (float)Math.max(moveLen, Math.sqrt(v.x * v.x + v.z * v.z));

        // Below this threshold the target keeps its last position, so the pet stays where it was
        // when the owner stops.
        if (moveLen > 0.0015D) {
            double dirX = moveX / moveLen;
            double dirZ = moveZ / moveLen;
            // The side vector is the heading turned a quarter turn; heading (1, 0) gives side (0,
            // 1), so the target is behind along x and offset toward +z.
            double sideX = -dirZ;
            double sideZ = dirX;
            float runExtra = ownerSpeed > 0.115F ? 0.30F : 0.0F;
            float behind = def.backOffset() + runExtra;
            s.targetX = ox - dirX * behind + sideX * def.sideOffset();
            s.targetZ = oz - dirZ * behind + sideZ * def.sideOffset();
        }

        double ownerToPetX = ox - s.x;
        double ownerToPetZ = oz - s.z;
        double ownerToPet = Math.sqrt(ownerToPetX * ownerToPetX + ownerToPetZ * ownerToPetZ);
        // Beyond the teleport distance the pet snaps to the rest offset with velocity cleared;
        // height snaps only if the owner is grounded, and no vertical spring runs this frame.
        if (ownerToPet > def.teleportDistance()) {
            float yawRad = (float)Math.toRadians(owner.getYRot());
            float sin = (float)Math.sin(yawRad);
            float cos = (float)Math.cos(yawRad);
            s.targetX = ox + cos * def.sideOffset() + sin * def.backOffset();
            s.targetZ = oz + sin * def.sideOffset() - cos * def.backOffset();
            s.x = s.targetX;
            if (owner.onGround()) {
                s.targetY = oy;
                s.y = oy;
            }
            s.z = s.targetZ;
            s.vx = s.vy = s.vz = 0.0F;
        } else {
            double tx = s.targetX - s.x;
            double tz = s.targetZ - s.z;
            double targetDistance = Math.sqrt(tx * tx + tz * tz);
            float spring = targetDistance > 3.5D ? CATCHUP_SPRING : NORMAL_SPRING;

            // Velocity is updated and damped first, then used to move, so the pet's speed is in
            // blocks per second; with 1 block of gap, spring 13 and dt 0.05, vx gains 0.65, drops
            // to about 0.47, and x moves about 0.024.
            s.vx += (float)tx * spring * dt;
            s.vz += (float)tz * spring * dt;

            float drag = (float)Math.exp(-DAMPING * dt);
            s.vx *= drag;
            s.vz *= drag;

            s.x += s.vx * dt;
            s.z += s.vz * dt;

            // Vertical spring toward the target height, snapping once settled.
            double ty = s.targetY - s.y;
            // The vertical axis uses its own, stiffer spring and damping constants.
            s.vy += (float)ty * 18.0F * dt;
            s.vy *= (float)Math.exp(-8.0F * dt);
            s.y += s.vy * dt;
            if (Math.abs(ty) < 0.002D && Math.abs(s.vy) < 0.01F) {
                s.y = s.targetY;
                s.vy = 0.0F;
            }
        }

        // Distance is recomputed after moving so the pose decision reflects this frame's result.
        double tx = s.targetX - s.x;
        double tz = s.targetZ - s.z;
        double distance = Math.sqrt(tx * tx + tz * tz);
        float petSpeed = (float)Math.sqrt(s.vx * s.vx + s.vz * s.vz);

        // Owner speed comes from per-tick movement while pet speed is per second, which is why
        // their thresholds differ so much.
        boolean moving = ownerSpeed > 0.012F || petSpeed > 0.080F || distance > 0.15D;
        PetPose nextPose;
        if (moving) {
            s.idleSinceNanos = now;
            nextPose = ownerSpeed > 0.115F || petSpeed > 1.45F ? PetPose.RUN : PetPose.WALK;
        } else {
            if (s.idleSinceNanos == 0L) {
                s.idleSinceNanos = now;
            }
            // Any frame counted as moving resets idleSinceNanos, so SIT needs 4.5 continuous
            // seconds of stillness.
            nextPose = now - s.idleSinceNanos >= SIT_DELAY_NANOS ? PetPose.SIT : PetPose.IDLE;
        }

        // Only a real change resets poseStartedNanos; otherwise the clip time keeps running.
        if (nextPose != s.pose) {
            s.pose = nextPose;
            s.poseStartedNanos = now;
        }

        // Heading turns only while the pet moves, so it keeps facing its last direction at rest;
        // atan2(-vx, vz) gives 0 for +z travel and -90 for +x.
        if (petSpeed > 0.025F) {
            float desiredYaw = (float)Math.toDegrees(Math.atan2(-s.vx, s.vz));
            // Each update closes a fraction of the gap; at dt 0.05 that is about 33%, and wrapping
            // makes the turn take the shorter way.
            float yawBlend = 1.0F - (float)Math.exp(-8.0F * dt);
            s.yaw += wrapDegrees(desiredYaw - s.yaw) * yawBlend;
        }

        return s;
    }

    private static String clipFor(PetPose pose) {
        return switch (pose) {
            case WALK -> "walk";
            case RUN -> "run";
            case SIT -> "sit";
            case IDLE -> "idle";
        };
    }

    /**
     * Maps any angle into [-180, 180); 270 becomes -90, and -190 stays -190 after the remainder
     * and then becomes 170.
     */
    private static float wrapDegrees(float degrees) {
        float wrapped = degrees % 360.0F;
        if (wrapped >= 180.0F) wrapped -= 360.0F;
        if (wrapped < -180.0F) wrapped += 360.0F;
        return wrapped;
    }

    /**
     * Runs at most every 5 seconds and drops owners not updated for more than 15 seconds; since
     * only update calls it, removal happens only while some pet is being drawn.
     */
    private static void prune(long now) {
        if (now - lastPruneNanos < 5_000_000_000L) return;
        lastPruneNanos = now;
        Iterator<Map.Entry<UUID, PetMotionState>> it = WORLD_STATE.entrySet().iterator();
        while (it.hasNext()) {
            if (now - it.next().getValue().lastSeenNanos > 15_000_000_000L) it.remove();
        }
    }

    /**
     * Holds pet position, the point it chases, the owner's previous position for sampled movement,
     * velocity in blocks per second, and the timers that drive pose and pruning.
     */
    private static final class PetMotionState {
        double x;
        double y;
        double z;
        double targetX;
        double targetY;
        double targetZ;
        double lastOwnerX;
        double lastOwnerY;
        double lastOwnerZ;
        float vx;
        float vy;
        float vz;
        float yaw;
        long idleSinceNanos;
        long poseStartedNanos;
        long lastUpdateNanos;
        long lastSeenNanos;
        boolean initialized;
        PetPose pose = PetPose.IDLE;
    }

    /**
     * Each pose maps to the animation clip of the same lowercase name via clipFor.
     */
    public enum PetPose {
        IDLE,
        WALK,
        RUN,
        SIT
    }
}
