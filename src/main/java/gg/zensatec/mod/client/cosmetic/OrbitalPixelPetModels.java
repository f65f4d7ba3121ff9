/*
 * Builds pets from coloured boxes at render time. submitAnimated validates the id and clip, turns
 * elapsed seconds into a looping phase angle from the clip length, and caches the pet's accent
 * colour in COLORS. It then queues a geometry callback that runs drawPet with that plan, clip,
 * phase and colour. drawPet picks an upright or four-legged layout and places each part with part,
 * which copies the parent pose and moves and turns it. box emits each part's faces, drawHead and
 * drawWings serve both layouts, and shade and tint derive darker and paler variants of the accent.
 */
package gg.zensatec.mod.client.cosmetic;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import gg.zensatec.mod.client.gui.OrbitalVaultData;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;

/**
 * Pets built in code from coloured boxes. Each pet uses one of a few body plans, tinted with the
 * accent colour of its catalog entry, and is posed per clip (idle, walk, run, sit). Clip lengths
 * come from OrbitalPetDefinition and loop. Plan sizes are in model pixels (1/16 block, before the
 * pet's render scale); the model stands on y = 0 and faces -Z.
 */
final class OrbitalPixelPetModels {
    /**
     * One opaque white image; every box takes its colour from the vertices.
     */
    private static final Identifier TEXTURE = Identifier.fromNamespaceAndPath("orbital", "textures/cosmetics/pets/pixel.png");
    /**
     * Every coordinate passed to part and box is multiplied by this, so a 16-pixel box spans one
     * block.
     */
    private static final float PX = 1.0f / 16.0f;
    /**
     * submitAnimated rejects any clip outside this set; drawPet treats everything but walk and run
     * as still, and sit as its own pose.
     */
    private static final Set<String> CLIPS = Set.of("idle", "walk", "run", "sit");
    private static final int EYE_COLOR = 0xFF1E1C24;
    private static final int HORN_COLOR = 0xFFF2E6C8;
    /**
     * Used when the catalog has no entry for an id; it is then cached for that id like a real
     * accent.
     */
    private static final int FALLBACK_COLOR = 0xFFB0A090;

    /**
     * Each flag is a distinct power of two, so flags combine with | and are tested with Plan.has;
     * HORN | MANE, for example, is 34.
     */
    private static final int WINGS = 1;
    private static final int HORN = 2;
    private static final int TRUNK = 4;
    private static final int LONG_EARS = 8;
    private static final int SHELL = 16;
    private static final int MANE = 32;
    /**
     * Upright plans stand on two legs with arms at the sides; bodyL is then the body height.
     */
    private static final int UPRIGHT = 64;
    /**
     * Legless plans float a little above the ground.
     */
    private static final int NO_LEGS = 128;

    /**
     * All sizes are model pixels; head is the head cube's edge, headUp lifts the head, and a tailL
     * of 0 means no tail is drawn.
     */
    private record Plan(float bodyW, float bodyH, float bodyL, float legH, float legW, float head, float headUp,
                        float snout, float tailL, float tailW, int flags) {
        /**
         * Returns a new plan with extra bits ORed in, so shared base plans like HOOFED keep their
         * own flags.
         */
        Plan with(int extra) {
            return new Plan(bodyW, bodyH, bodyL, legH, legW, head, headUp, snout, tailL, tailW, flags | extra);
        }

        boolean has(int flag) {
            return (flags & flag) != 0;
        }
    }

    /**
     * Values follow the record order: bodyW, bodyH, bodyL, legH, legW, head, headUp, snout, tailL,
     * tailW, flags; FELINE is a 6×6×13 body on 6-pixel legs.
     */
    private static final Plan FELINE = new Plan(6, 6, 13, 6, 2, 6, 2, 2, 9, 1.5f, 0);
    private static final Plan CANINE = new Plan(5, 5, 11, 5, 2, 5, 2, 3, 7, 3, 0);
    private static final Plan BEAR = new Plan(9, 8, 14, 5, 3, 7, 1, 2, 2, 2, 0);
    private static final Plan HOOFED = new Plan(7, 7, 14, 9, 2, 5, 6, 3, 6, 1.5f, 0);
    private static final Plan HEAVY = new Plan(10, 9, 15, 7, 4, 8, 2, 0, 4, 1, 0);
    private static final Plan SMALL = new Plan(5, 5, 8, 3, 2, 5, 1, 1, 3, 2, 0);
    /**
     * A tailL of 0 skips the tail, and UPRIGHT makes the 10 the body height.
     */
    private static final Plan PRIMATE = new Plan(8, 5, 10, 5, 3, 7, 0, 1, 0, 0, UPRIGHT);
    private static final Plan REPTILE = new Plan(7, 4, 12, 3, 2, 4, 0, 3, 10, 2, 0);
    private static final Plan DRAGON = new Plan(7, 6, 14, 6, 2, 6, 3, 3, 12, 2, WINGS);
    /**
     * With NO_LEGS it hovers with no arms or legs, while its 6-pixel tail and its wings are still
     * drawn.
     */
    private static final Plan SEAHORSE = new Plan(5, 5, 11, 0, 0, 5, 0, 3, 6, 2, UPRIGHT | NO_LEGS | WINGS);

    /**
     * An id missing here draws nothing even when a pet definition exists; several ids share one
     * Plan instance.
     */
    private static final Map<String, Plan> PLANS = Map.ofEntries(
            Map.entry("pet_bison", HEAVY),
            Map.entry("pet_camel", HOOFED),
            Map.entry("pet_capybara", SMALL),
            Map.entry("pet_cheetah", FELINE),
            Map.entry("pet_chinchilla", SMALL),
            Map.entry("pet_desert_tortoise", REPTILE.with(SHELL)),
            Map.entry("pet_elephant", HEAVY.with(TRUNK)),
            Map.entry("pet_gazelle", HOOFED.with(HORN)),
            Map.entry("pet_gorilla", PRIMATE),
            Map.entry("pet_koala", PRIMATE),
            Map.entry("pet_komodo_dragon", REPTILE),
            Map.entry("pet_leopard", FELINE),
            Map.entry("pet_snow_leopard", FELINE),
            Map.entry("pet_lion", FELINE.with(MANE)),
            Map.entry("pet_lioness", FELINE),
            Map.entry("pet_orangutan", PRIMATE),
            Map.entry("pet_red_panda", CANINE),
            Map.entry("pet_rhino", HEAVY.with(HORN)),
            Map.entry("pet_sloth", PRIMATE),
            Map.entry("pet_tiger", FELINE),
            Map.entry("pet_zebra", HOOFED.with(MANE)),
            Map.entry("pet_black_bear", BEAR),
            Map.entry("pet_brown_bear", BEAR),
            Map.entry("pet_dragon_black", DRAGON.with(HORN)),
            Map.entry("pet_dragon_green", DRAGON.with(HORN)),
            Map.entry("pet_dragon_red", DRAGON.with(HORN)),
            Map.entry("pet_dragon_silver", DRAGON.with(HORN)),
            Map.entry("pet_arctic_fox", CANINE),
            Map.entry("pet_fennec_fox", CANINE.with(LONG_EARS)),
            Map.entry("pet_red_fox", CANINE),
            Map.entry("pet_silver_fox", CANINE),
            Map.entry("pet_griffin", DRAGON),
            Map.entry("pet_hippocampus", SEAHORSE),
            Map.entry("pet_hippogriff", HOOFED.with(WINGS)),
            Map.entry("pet_jackalope", SMALL.with(LONG_EARS | HORN)),
            Map.entry("pet_kitsune", CANINE),
            Map.entry("pet_kitsune_2", CANINE),
            Map.entry("pet_panda_bear", BEAR),
            Map.entry("pet_pegasus", HOOFED.with(WINGS | MANE)),
            Map.entry("pet_pegasus_2", HOOFED.with(WINGS | MANE)),
            Map.entry("pet_polar_bear", BEAR),
            Map.entry("pet_unicorn", HOOFED.with(HORN | MANE)));

    /**
     * Corners of each face, counter-clockwise seen from outside: bit 0 picks x1, bit 1 y1, bit 2 z1.
     */
    private static final int[][] FACES = {
            {7, 5, 1, 3}, {2, 0, 4, 6}, {2, 6, 7, 3}, {1, 5, 4, 0}, {6, 4, 5, 7}, {3, 1, 0, 2}};
    /**
     * Row order matches FACES: +X, -X, +Y, -Y, +Z, -Z, since each FACES row shares the bit that
     * selects that side.
     */
    private static final float[][] NORMALS = {
            {1, 0, 0}, {-1, 0, 0}, {0, 1, 0}, {0, -1, 0}, {0, 0, 1}, {0, 0, -1}};

    /**
     * Catalog accent per pet id, looked up once.
     */
    private static final Map<String, Integer> COLORS = new ConcurrentHashMap<>();

    /**
     * Holds only static helpers and is never instantiated.
     */
    private OrbitalPixelPetModels() {
    }

    /**
     * Submits the pet with the given clip posed at seconds into the clip (looping). Unknown ids
     * and clips draw nothing.
     */
    static void submitAnimated(String cosmeticId, String clip, double seconds, PoseStack matrices, SubmitNodeCollector queue, int packedLight) {
        if (cosmeticId == null || clip == null || !CLIPS.contains(clip) || matrices == null || queue == null) return;
        OrbitalPetDefinition def = OrbitalPetDefinition.forCosmetic(cosmeticId);
        Plan plan = PLANS.get(cosmeticId);
        // Both the pet definition and a body plan are required before anything is queued.
        if (def == null || plan == null) return;
        double length = def.animationSeconds(clip, 1.0f);
        // The negated comparison also catches NaN, so any non-positive or undefined length falls
        // back to one second.
        if (!(length > 0.0D)) length = 1.0D;
        // Java's % keeps the dividend's sign, so -0.5 s in a 2 s clip gives -0.5, which the next
        // line shifts to 1.5.
        double time = seconds % length;
        if (time < 0.0D) time += length;
        // Maps the clip loop onto one full sine cycle: 1.5 of 2 s gives 0.75·2π, about 4.71 rad,
        // where sin is -1.
        float phase = (float) (time / length * Math.PI * 2.0D);
        // The catalog is consulted only on a pet's first draw; ORing 0xFF000000 forces the accent
        // opaque.
        int color = COLORS.computeIfAbsent(cosmeticId, id -> {
            OrbitalVaultData.Cosmetic cosmetic = OrbitalVaultData.get().find(id);
            return cosmetic == null ? FALLBACK_COLOR : cosmetic.accent() | 0xFF000000;
        });
        // The lambda captures plan, phase and colour as they are now, and the collector calls it
        // later to emit the vertices.
        queue.submitCustomGeometry(matrices, RenderTypes.entityCutout(TEXTURE),
                (entry, vertices) -> drawPet(entry, vertices, plan, clip, phase, color, packedLight));
    }

    /**
     * Upright plans return early from their own branch, so the four-legged code below runs only
     * for the rest.
     */
    private static void drawPet(PoseStack.Pose root, VertexConsumer vertices, Plan p, String clip, float phase, int color, int light) {
        boolean sit = clip.equals("sit");
        boolean walk = clip.equals("walk");
        boolean run = clip.equals("run");
        // Idle and sit both count as still, which gives them breathing and nodding instead of a
        // step bounce.
        boolean still = !walk && !run;
        float wave = (float) Math.sin(phase);
        // dark colours limbs, ears, shell and mane; pale colours the snout, tail tip and wings.
        int dark = shade(color, 0.7f);
        int pale = tint(color, 0.35f);
        // Limb amplitude in degrees; it is zero for idle and sit, so limbs there do not swing.
        float swing = walk ? 28.0f : run ? 45.0f : 0.0f;
        // Breathing while still, a step bounce while moving; legless pets hover and bob.
        float bob = p.has(NO_LEGS) ? 4.0f + wave : still ? wave * 0.25f : Math.abs(wave) * (run ? 1.2f : 0.4f);
        float w = p.bodyW();
        float h = p.bodyH();
        float l = p.bodyL();
        float s = p.head();

        if (p.has(UPRIGHT)) {
            // Sitting drops the body to half a pixel so the legs, turned 90°, lie forward along
            // the ground.
            float baseY = p.has(NO_LEGS) ? bob : sit ? 0.5f : p.legH() + bob;
            // Running leans the body forward (top towards -Z).
            PoseStack.Pose body = part(root, 0, baseY, 0, run ? -8.0f : 0.0f, 0, 0);
            // The upright body is centred on x and z and rises l pixels from its pivot.
            box(body, vertices, -w / 2, 0, -h / 2, w / 2, l, h / 2, color, light);
            // The head pivots on top of the body and nods ±2° only while still.
            PoseStack.Pose head = part(body, 0, l, 0, still ? wave * 2.0f : 0.0f, 0, 0);
            // A y0 of -0.5 sinks the head half a pixel into the body, and a z0 of -s/2 centres it
            // front to back.
            drawHead(head, vertices, p, -0.5f, -s / 2, color, dark, pale, light);
            if (!p.has(NO_LEGS)) {
                for (int side = -1; side <= 1; side += 2) {
                    // Arms use side·wave and legs -side·wave, so each arm swings against the leg
                    // on its side.
                    float armAngle = sit ? 20.0f : side * wave * swing;
                    // The shoulder pivot sits just outside the body side, one pixel below its top.
                    // For PRIMATE that is x = ±5.5 and y = 9, with an 8-pixel arm.
                    PoseStack.Pose arm = part(body, side * (w / 2 + p.legW() / 2), l - 1, 0, armAngle, 0, 0);
                    box(arm, vertices, -p.legW() / 2, -l * 0.8f, -p.legW() / 2, p.legW() / 2, 0, p.legW() / 2, dark, light);
                    float legAngle = sit ? 90.0f : -side * wave * swing;
                    // A +90° pitch turns a leg that hangs along -Y to point along -Z, the facing
                    // direction.
                    PoseStack.Pose leg = part(body, side * w / 4, 0, 0, legAngle, 0, 0);
                    box(leg, vertices, -p.legW() / 2, -p.legH(), -p.legW() / 2, p.legW() / 2, 0, p.legW() / 2, dark, light);
                }
            }
            // PRIMATE has a tailL of 0, so among upright plans only SEAHORSE draws a tail here.
            if (p.tailL() > 0) {
                PoseStack.Pose tail = part(body, 0, 0.5f, 0, 60.0f + wave * 8.0f, 0, 0);
                box(tail, vertices, -p.tailW() / 2, -p.tailW() / 2, 0, p.tailW() / 2, p.tailW() / 2, p.tailL(), dark, light);
            }
            if (p.has(WINGS)) drawWings(body, vertices, w, l * 0.7f, -1.5f, 4.0f, 3.0f, 20.0f + wave * (run ? 30.0f : 10.0f), pale, light);
            return;
        }

        // The body pivots at its rear bottom edge; sitting tips the front up and drops the hips.
        float pitch = sit ? 25.0f : run ? wave * 4.0f : 0.0f;
        // While sitting the hips rest at most 1.5 pixels up; FELINE's 6-pixel legs give a hip
        // height of 1.5.
        float hipY = p.has(NO_LEGS) ? bob : sit ? Math.min(p.legH(), 1.5f) : p.legH() + bob;
        PoseStack.Pose body = part(root, 0, hipY, l / 2, pitch, 0, 0);
        box(body, vertices, -w / 2, 0, -l, w / 2, h, 0, color, light);
        // The shell overhangs the body by 1 pixel at each side and 0.5 front and back, and rises 2
        // pixels above it.
        if (p.has(SHELL)) box(body, vertices, -w / 2 - 1, h * 0.3f, -l - 0.5f, w / 2 + 1, h + 2, 0.5f, dark, light);

        if (!p.has(NO_LEGS)) {
            float legW = p.legW();
            // i 0 and 1 are front legs, and even i puts the leg on the +X side.
            for (int i = 0; i < 4; i++) {
                boolean front = i < 2;
                int side = i % 2 == 0 ? 1 : -1;
                // Each leg is inset 0.5 pixel from the front edge (-l) or the rear edge (0) of the
                // body.
                float z = front ? -l + legW / 2 + 0.5f : -legW / 2 - 0.5f;
                float angle;
                float length = p.legH();
                if (sit) {
                    // Front legs stay upright and reach the ground; hind legs fold forward.
                    angle = front ? -pitch : 90.0f - pitch;
                    // The front hip sits -z·sin(pitch) higher once the body tips, so the leg is
                    // lengthened to reach y = 0. FELINE: z = -11.5 gives 1.5 + 11.5·0.423 ≈ 6.36.
                    if (front) length = hipY + -z * (float) Math.sin(Math.toRadians(pitch));
                } else if (run) {
                    // Gallop: front pair together, hind pair opposite.
                    angle = (front ? wave : -wave) * swing;
                } else {
                    // Walk: diagonal pairs move together.
                    angle = (front == (side > 0) ? wave : -wave) * swing;
                }
                // Insetting by half a leg width keeps each leg's outer face flush with the body
                // side.
                PoseStack.Pose leg = part(body, side * (w / 2 - legW / 2), 0, z, angle, 0, 0);
                box(leg, vertices, -legW / 2, -length, -legW / 2, legW / 2, 0, legW / 2, dark, light);
            }
        }

        // Sitting cancels the body pitch so the head stays level; idle nods ±3° and running nods
        // against the wave.
        float headPitch = sit ? -pitch : still ? wave * 3.0f : run ? -wave * 3.0f : 0.0f;
        // The head pivot sits at the front of the body, three quarters up its height.
        PoseStack.Pose head = part(body, 0, h * 0.75f, -l, headPitch, 0, 0);
        // Only plans with a headUp of 3 or more (HOOFED, DRAGON) get a 3×3 neck column up to the
        // head.
        if (p.headUp() >= 3) box(head, vertices, -1.5f, -1, -2.5f, 1.5f, p.headUp(), 0.5f, color, light);
        // The head's bottom is headUp - s/2 and its front sits a full head length ahead of the
        // pivot. HOOFED spans y 3.5 to 8.5.
        drawHead(head, vertices, p, p.headUp() - s / 2, -s, color, dark, pale, light);

        if (p.tailL() > 0) {
            // Sitting takes the body pitch off the tail's base 10°; otherwise the tail is fixed at
            // 35° or swings ±8° while running.
            float tailPitch = sit ? 10.0f - pitch : run ? 10.0f + wave * 8.0f : 35.0f;
            float tailYaw = wave * (walk ? 18.0f : run ? 8.0f : 6.0f);
            PoseStack.Pose tail = part(body, 0, h * 0.8f, 0, tailPitch, tailYaw, 0);
            float tw = p.tailW();
            box(tail, vertices, -tw / 2, -tw / 2, 0, tw / 2, tw / 2, p.tailL(), color, light);
            // Bushy tails get a pale tip.
            if (tw >= 3) box(tail, vertices, -tw / 2 - 0.1f, -tw / 2 - 0.1f, p.tailL() - 2, tw / 2 + 0.1f, tw / 2 + 0.1f, p.tailL() + 0.5f, pale, light);
        }
        if (p.has(WINGS)) {
            // Flap amplitude grows from 6° idle to 15° walking and 40° running.
            float flap = wave * (run ? 40.0f : walk ? 15.0f : 6.0f);
            // The wings scale with body length: DRAGON's l of 14 gives a span of 9.8, a chord of
            // 6.3, and hinges 9.1 pixels back from the front.
            drawWings(body, vertices, w, h, -l * 0.65f, l * 0.7f, l * 0.45f, (sit ? 10.0f : 25.0f) + flap, pale, light);
        }
    }

    /**
     * Head box with snout, eyes, ears and the plan's head extras. y0 and z0 are the head box's
     * bottom and front (face) in the head pose.
     */
    private static void drawHead(PoseStack.Pose head, VertexConsumer vertices, Plan p, float y0, float z0, int color, int dark, int pale, int light) {
        float s = p.head();
        box(head, vertices, -s / 2, y0, z0, s / 2, y0 + s, z0 + s, color, light);
        // The snout is half the head's width and 0.45 of its height, bottom-aligned, and sticks
        // snout pixels out past the face.
        if (p.snout() > 0) box(head, vertices, -s / 4, y0, z0 - p.snout(), s / 4, y0 + s * 0.45f, z0, pale, light);
        for (int side = -1; side <= 1; side += 2) {
            float eyeX = side * s / 4;
            // The 1×1 eyes sit 0.6 up the face, a quarter width from the centre, and stand 0.2
            // proud of it.
            box(head, vertices, eyeX - 0.5f, y0 + s * 0.6f, z0 - 0.2f, eyeX + 0.5f, y0 + s * 0.6f + 1, z0, EYE_COLOR, light);
            // Long ears are 1 wide and 5 tall; the others are 1.5-pixel squares.
            float earW = p.has(LONG_EARS) ? 1.0f : 1.5f;
            float earH = p.has(LONG_EARS) ? 5.0f : 1.5f;
            // Ears sit 1 pixel in from each side, centred halfway back on the head.
            float earX = side * (s / 2 - 1);
            box(head, vertices, earX - earW / 2, y0 + s, z0 + s / 2 - 0.5f, earX + earW / 2, y0 + s + earH, z0 + s / 2 + 0.5f, dark, light);
        }
        if (p.has(HORN)) {
            // Tilted forward so the tip leans over the face.
            PoseStack.Pose horn = part(head, 0, y0 + s, z0 + 1.5f, -25.0f, 0, 0);
            // A 1×1×4 horn rising from the head top, 1.5 pixels behind the face.
            box(horn, vertices, -0.5f, 0, -0.5f, 0.5f, 4, 0.5f, HORN_COLOR, light);
        }
        if (p.has(TRUNK)) {
            // The trunk hangs 6 pixels down from 0.4 of the head height and reaches 2 pixels ahead
            // of the face.
            PoseStack.Pose trunk = part(head, 0, y0 + s * 0.4f, z0, 10.0f, 0, 0);
            box(trunk, vertices, -1, -6, -2, 1, 0, 0, color, light);
        }
        // The mane wraps the back of the head with a 1-pixel margin and reaches 1.5 pixels behind
        // it.
        if (p.has(MANE)) box(head, vertices, -s / 2 - 1, y0 - 1, z0 + s * 0.55f, s / 2 + 1, y0 + s + 1, z0 + s + 1.5f, dark, light);
    }

    /**
     * Two flat wings hinged at the body sides; degrees raises both tips symmetrically.
     */
    private static void drawWings(PoseStack.Pose body, VertexConsumer vertices, float bodyW, float y, float z, float span, float chord, float degrees, int color, int light) {
        for (int side = -1; side <= 1; side += 2) {
            // The roll sign is mirrored per side, so a positive degrees value lifts both tips by
            // span·sin(degrees).
            PoseStack.Pose wing = part(body, side * bodyW / 2, y, z, 0, 0, side * degrees);
            // Each wing extends only outward from its hinge and is 0.6 pixel thick.
            box(wing, vertices, side > 0 ? 0 : -span, 0, 0, side > 0 ? span : 0, 0.6f, chord, color, light);
        }
    }

    /**
     * Copy of parent moved to a pivot (in pixels) and turned by yaw, then pitch, then roll.
     */
    private static PoseStack.Pose part(PoseStack.Pose parent, float x, float y, float z, float pitch, float yaw, float roll) {
        // Working on a copy leaves the parent unchanged for the sibling parts that are placed from
        // it later.
        PoseStack.Pose pose = parent.copy();
        pose.translate(x * PX, y * PX, z * PX);
        // Yaw, pitch and roll are applied in a fixed order; the tail uses both pitch and yaw, so
        // swapping them changes its pose.
        if (yaw != 0.0f) pose.rotate(Axis.YP.rotationDegrees(yaw));
        if (pitch != 0.0f) pose.rotate(Axis.XP.rotationDegrees(pitch));
        if (roll != 0.0f) pose.rotate(Axis.ZP.rotationDegrees(roll));
        return pose;
    }

    private static void box(PoseStack.Pose pose, VertexConsumer vertices, float x0, float y0, float z0, float x1, float y1, float z1, int color, int light) {
        // Each face emits its four FACES corners as one quad with a shared normal. The fixed UV
        // samples the white texture, so only the vertex colour shows.
        for (int face = 0; face < 6; face++) {
            float[] normal = NORMALS[face];
            for (int corner : FACES[face]) {
                // Bits 0, 1 and 2 of a corner pick the max x, y or z, which is then scaled from
                // pixels to blocks.
                vertices.addVertex(pose,
                                (corner & 1) == 0 ? x0 * PX : x1 * PX,
                                (corner & 2) == 0 ? y0 * PX : y1 * PX,
                                (corner & 4) == 0 ? z0 * PX : z1 * PX)
                        .setColor(color)
                        .setUv(0.5f, 0.5f)
                        .setOverlay(OverlayTexture.NO_OVERLAY)
                        .setLight(light)
                        .setNormal(pose, normal[0], normal[1], normal[2]);
            }
        }
    }

    /**
     * Channels are scaled and truncated, and alpha is forced opaque; a channel of 200 at 0.7
     * becomes 140.
     */
    private static int shade(int argb, float factor) {
        int r = (int) (((argb >> 16) & 0xFF) * factor);
        int g = (int) (((argb >> 8) & 0xFF) * factor);
        int b = (int) ((argb & 0xFF) * factor);
        return 0xFF000000 | r << 16 | g << 8 | b;
    }

    /**
     * Each channel moves toward 255 by the given fraction; 100 at 0.35 becomes 100 +
     * (int)(155·0.35) = 154.
     */
    private static int tint(int argb, float amount) {
        int r = (argb >> 16) & 0xFF;
        int g = (argb >> 8) & 0xFF;
        int b = argb & 0xFF;
        r += (int) ((255 - r) * amount);
        g += (int) ((255 - g) * amount);
        b += (int) ((255 - b) * amount);
        return 0xFF000000 | r << 16 | g << 8 | b;
    }
}
