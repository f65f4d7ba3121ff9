/*
 * Builds item render states for cosmetics shown on screens with no world loaded, such as the title
 * menu, by loading a separate baked model from the "orbital" namespace. It reads the quads, render
 * properties and transform out of private fields of the baked wrapper through reflection, then
 * copies them into a single fresh layer of the caller's state. prepare picks a title-specific
 * model id, and preparePetTurntable picks one of 24 pre-baked rotation models for pets.
 * ensureReflection must run before any field handle is read, and a failed lookup disables both
 * entry points for the rest of the session.
 */
package gg.zensatec.mod.client.cosmetic;

import gg.zensatec.mod.client.OrbitalModClient;
import gg.zensatec.mod.client.gui.OrbitalVaultData;

import java.lang.reflect.Field;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.item.CuboidItemModelWrapper;
import net.minecraft.client.renderer.item.ItemModel;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.client.renderer.item.ModelRenderProperties;
import net.minecraft.client.resources.model.geometry.QuadCollection;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemDisplayContext;

import org.joml.Matrix4fc;

public final class OrbitalTitleItemModelRenderer {
    /**
     * Handles to the private quads, properties and transformation fields of CuboidItemModelWrapper
     * and the tintLayers field of LayerRenderState, looked up by name in ensureReflection and null
     * until then.
     */
    private static Field QUADS;
    private static Field PROPERTIES;
    private static Field TRANSFORMATION;
    private static Field TINT_LAYERS;
    /**
     * At most one flag ever becomes true, and once either is set ensureReflection returns at once,
     * so a failed lookup is never retried and both prepare methods keep returning false.
     */
    private static boolean reflectionReady;
    private static boolean reflectionFailed;

    private OrbitalTitleItemModelRenderer() {
    }

    /**
     * Returns true only when the state ends up with something to draw; on false the state may be
     * untouched or cleared, so callers should skip drawing it.
     */
    public static boolean prepare(ItemStackRenderState state,
                                  OrbitalVaultData.Cosmetic cosmetic,
                                  ItemDisplayContext displayContext) {
        if (state == null || cosmetic == null || !cosmetic.hasItemModel()) return false;
        Minecraft client = Minecraft.getInstance();
        // A loaded level means in-game rendering, where the normal item path is used instead, so
        // this only runs on menu screens.
        if (client == null || client.level != null) return false;
        try {
            // Pets get a "_title" suffix on their own model id, and the switch below then
            // overrides that id for specific cosmetics; any id not listed keeps the value computed
            // here.
            String titleModelId = cosmetic.slot() == OrbitalVaultData.Slot.PET
                    ? cosmetic.itemModelId() + "_title" : cosmetic.itemModelId();
            titleModelId = switch (cosmetic.id()) {
                case "hat_sun_wizard" ->
                        "cosmetics/wizard/sun_hat_title";
                case "hat_moon_wizard" ->
                        "cosmetics/wizard/moon_hat_title";
                case "back_sun_wizard_cloak" ->
                        "cosmetics/wizard/sun_cloak_title";
                case "back_moon_wizard_cloak" ->
                        "cosmetics/wizard/moon_cloak_title";
                case "handheld_sun_wizard_staff" ->
                        "cosmetics/wizard/sun_staff_title";
                case "handheld_moon_wizard_staff" ->
                        "cosmetics/wizard/moon_staff_title";
                case "hat_ice_cream" -> "cosmetics/icecream/icecream_hat_title";
                case "handheld_ice_cream" -> "cosmetics/icecream/icecream_prop_title";
                case "handheld_popsicle" -> "cosmetics/icecream/popsicle_prop_title";
                case "back_soda_backpack" -> "cosmetics/icecream/soda_backpack_title";
                case "hat_dandelion" -> "cosmetics/dandelion/dandelion_hat_title";
                case "wing_dandelion" -> "cosmetics/dandelion/dandelion_wings_title";
                case "handheld_dandelion_staff" -> "cosmetics/dandelion/dandelion_staff_title";
                case "balloon_dandelion" -> "cosmetics/dandelion/dandelion_balloon_title";
                default -> titleModelId;
            };
            ItemModel model = client.getModelManager().getItemModel(
                    Identifier.fromNamespaceAndPath("orbital", titleModelId));
            // A missing model or any other ItemModel type has no quad fields to copy, so the
            // cosmetic is logged at debug level and skipped.
            if (!(model instanceof CuboidItemModelWrapper cuboid)) {
                OrbitalModClient.LOGGER.debug("Title cosmetic {} is not a CuboidItemModelWrapper: {}",
                        cosmetic.id(), model == null ? "null" : model.getClass().getName());
                return false;
            }
            ensureReflection();
            if (reflectionFailed) return false;

            // All three values come from the baked wrapper; the transformation may be null and is
            // then simply not applied.
            QuadCollection quads = (QuadCollection) QUADS.get(cuboid);
            ModelRenderProperties properties = (ModelRenderProperties) PROPERTIES.get(cuboid);
            Matrix4fc transformation = (Matrix4fc) TRANSFORMATION.get(cuboid);
            if (quads == null || quads.getAll().isEmpty() || properties == null) return false;

            // Clearing first drops layers from an earlier use of the same state, so exactly one
            // layer is built here.
            state.clear();
            ItemStackRenderState.LayerRenderState layer = state.newLayer();
            properties.applyToLayer(layer, displayContext);
            if (transformation != null) {
                layer.setLocalTransform(transformation);
            }
            int titleTint = titleTint(cosmetic);
            // These ids have their colours baked into the title model, and pets are treated the
            // same way, so the tint override below is not applied to them.
            boolean bakedTitleVariant = cosmetic.id().contains("sun_wizard")
                    || cosmetic.id().contains("moon_wizard")
                    || cosmetic.id().equals("hat_ice_cream")
                    || cosmetic.id().equals("handheld_ice_cream")
                    || cosmetic.id().equals("handheld_popsicle")
                    || cosmetic.id().equals("back_soda_backpack")
                    || cosmetic.id().equals("hat_dandelion")
                    || cosmetic.id().equals("wing_dandelion")
                    || cosmetic.id().equals("handheld_dandelion_staff")
                    || cosmetic.id().equals("balloon_dandelion")
                    || cosmetic.slot() == OrbitalVaultData.Slot.PET;
            if (!bakedTitleVariant && titleTint != 0 && TINT_LAYERS != null) {
                TINT_LAYERS.set(layer, new int[]{titleTint});
            }
            // The wrapper's quads are copied into the layer's own list, and the extents are
            // computed lazily from the same quads when first needed.
            layer.prepareQuadList().addAll(quads.getAll());
            layer.setExtents(() -> CuboidItemModelWrapper.computeExtents(quads.getAll()));
            return !state.isEmpty();
        } catch (Throwable t) {
            OrbitalModClient.LOGGER.warn("Could not prepare title-menu 3D cosmetic model {}", cosmetic.id(), t);
            return false;
        }
    }

    /**
     * Only pet cosmetics are handled; the yaw picks which pre-baked rotation model is loaded
     * rather than rotating the pose.
     */
    public static boolean preparePetTurntable(ItemStackRenderState state,
                                              OrbitalVaultData.Cosmetic cosmetic,
                                              ItemDisplayContext displayContext,
                                              int yawDegrees) {
        if (state == null || cosmetic == null || cosmetic.slot() != OrbitalVaultData.Slot.PET
                || !cosmetic.hasItemModel()) {
            return false;
        }
        Minecraft client = Minecraft.getInstance();
        if (client == null || client.level != null) return false;
        try {
            // Snaps the yaw to the nearest 15 degree step and wraps it into 0..345; for example
            // -20 gives round(-1.33) = -1, floorMod 23, step 345, and 370 gives round(24.67) = 25,
            // floorMod 1, step 15.
            int step = Math.floorMod(Math.round(yawDegrees / 15.0F), 24) * 15;
            // With a model id "x" and step 345, the model looked up is "orbital:x_turn_345".
            String modelId = cosmetic.itemModelId() + "_turn_" + step;
            ItemModel model = client.getModelManager().getItemModel(
                    Identifier.fromNamespaceAndPath("orbital", modelId));
            if (!(model instanceof CuboidItemModelWrapper cuboid)) return false;
            ensureReflection();
            if (reflectionFailed) return false;

            QuadCollection quads = (QuadCollection) QUADS.get(cuboid);
            ModelRenderProperties properties = (ModelRenderProperties) PROPERTIES.get(cuboid);
            Matrix4fc transformation = (Matrix4fc) TRANSFORMATION.get(cuboid);
            if (quads == null || quads.getAll().isEmpty() || properties == null) return false;

            state.clear();
            ItemStackRenderState.LayerRenderState layer = state.newLayer();
            properties.applyToLayer(layer, displayContext);
            if (transformation != null) {
                layer.setLocalTransform(transformation);
            }
            layer.prepareQuadList().addAll(quads.getAll());
            layer.setExtents(() -> CuboidItemModelWrapper.computeExtents(quads.getAll()));
            return !state.isEmpty();
        } catch (Throwable t) {
            OrbitalModClient.LOGGER.warn("Could not prepare PET turntable model {}", cosmetic.id(), t);
            return false;
        }
    }

    /**
     * Maps a cosmetic id to a packed ARGB tint, returning 0 for a null cosmetic or an id matched
     * neither by a case nor by the two substring checks.
     */
    private static int titleTint(OrbitalVaultData.Cosmetic cosmetic) {
        if (cosmetic == null) return 0;
        return switch (cosmetic.id()) {
            case "back_soda_backpack" -> 0xFF5EC8FF;
            case "hat_ice_cream" -> 0xFFFF7AD9;
            case "handheld_ice_cream" -> 0xFFFF93E0;
            case "handheld_popsicle" -> 0xFFFF8FB2;
            case "hat_dandelion", "wing_dandelion", "handheld_dandelion_staff", "balloon_dandelion" -> 0xFFFFFFFF;
            default -> cosmetic.id().contains("sun_wizard") ? 0xFFFFC34A
                    : cosmetic.id().contains("moon_wizard") ? 0xFF8B7CFF
                    : 0;
        };
    }

    /**
     * Resolves and opens all four field handles once; the first exception sets reflectionFailed
     * and leaves reflectionReady false.
     */
    private static void ensureReflection() {
        if (reflectionReady || reflectionFailed) return;
        try {
            QUADS = CuboidItemModelWrapper.class.getDeclaredField("quads");
            PROPERTIES = CuboidItemModelWrapper.class.getDeclaredField("properties");
            TRANSFORMATION = CuboidItemModelWrapper.class.getDeclaredField("transformation");
            TINT_LAYERS = ItemStackRenderState.LayerRenderState.class.getDeclaredField("tintLayers");
            QUADS.setAccessible(true);
            PROPERTIES.setAccessible(true);
            TRANSFORMATION.setAccessible(true);
            TINT_LAYERS.setAccessible(true);
            reflectionReady = true;
        } catch (Throwable t) {
            reflectionFailed = true;
            OrbitalModClient.LOGGER.warn("Could not access Minecraft 26.2 baked item-model fields", t);
        }
    }
}
