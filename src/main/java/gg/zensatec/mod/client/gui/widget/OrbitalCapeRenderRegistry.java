/*
 * Links player models to the suppliers and state used to draw a cape and cosmetic overrides on
 * them. Callers register a model with its suppliers, and drawing code later looks the model up
 * with get and reads the Binding. Each shorter register overload forwards to the eleven-argument
 * form, passing null for every slot it omits. Each registration creates its own AvatarRenderState
 * and ItemStackRenderState.
 */
package gg.zensatec.mod.client.gui.widget;

import gg.zensatec.mod.client.gui.OrbitalVaultData;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Supplier;

import net.minecraft.client.model.Model;
import net.minecraft.client.model.player.PlayerCapeModel;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.PlayerSkin;

public final class OrbitalCapeRenderRegistry {
    /**
     * The map is weak on keys, so a binding vanishes once its model is unreachable. Access goes
     * through a synchronized wrapper, so single put and get calls are serialized across threads.
     */
    private static final Map<Model.Simple, Binding> BINDINGS = Collections.synchronizedMap(new WeakHashMap<>());

    private OrbitalCapeRenderRegistry() {
    }

    public static void register(Model.Simple playerModel,
                                Supplier<PlayerSkin> skinSupplier,
                                PlayerCapeModel capeModel) {
        // Every override supplier in the resulting Binding is null, so code that reads the Binding
        // meets null suppliers for every slot.
        register(playerModel, skinSupplier, capeModel, null, null, null, null, null, null, null, null);
    }

    public static void register(Model.Simple playerModel,
                                Supplier<PlayerSkin> skinSupplier,
                                PlayerCapeModel capeModel,
                                Supplier<Identifier> capeOverride) {
        register(playerModel, skinSupplier, capeModel, capeOverride, null, null, null, null, null, null, null);
    }

    public static void register(Model.Simple playerModel,
                                Supplier<PlayerSkin> skinSupplier,
                                PlayerCapeModel capeModel,
                                Supplier<Identifier> capeOverride,
                                Supplier<OrbitalVaultData.Cosmetic> headwearOverride) {
        // Only the headwear slot is filled. Ears, back and all later cosmetic slots stay null.
        register(playerModel, skinSupplier, capeModel, capeOverride, headwearOverride, null, null, null, null, null, null);
    }

    public static void register(Model.Simple playerModel,
                                Supplier<PlayerSkin> skinSupplier,
                                PlayerCapeModel capeModel,
                                Supplier<Identifier> capeOverride,
                                Supplier<OrbitalVaultData.Cosmetic> headwearOverride,
                                Supplier<OrbitalVaultData.Cosmetic> backOverride) {
        // backOverride goes into the back slot by position. The ears slot between headwear and
        // back is left null.
        register(playerModel, skinSupplier, capeModel, capeOverride, headwearOverride, null, backOverride, null, null, null, null);
    }

    public static void register(Model.Simple playerModel,
                                Supplier<PlayerSkin> skinSupplier,
                                PlayerCapeModel capeModel,
                                Supplier<Identifier> capeOverride,
                                Supplier<OrbitalVaultData.Cosmetic> headwearOverride,
                                Supplier<OrbitalVaultData.Cosmetic> earsOverride,
                                Supplier<OrbitalVaultData.Cosmetic> backOverride) {
        // Ears and back are filled here. Wings, handheld, balloon and pet stay null.
        register(playerModel, skinSupplier, capeModel, capeOverride, headwearOverride, earsOverride, backOverride, null, null, null, null);
    }

    public static void register(Model.Simple playerModel,
                                Supplier<PlayerSkin> skinSupplier,
                                PlayerCapeModel capeModel,
                                Supplier<Identifier> capeOverride,
                                Supplier<OrbitalVaultData.Cosmetic> headwearOverride,
                                Supplier<OrbitalVaultData.Cosmetic> earsOverride,
                                Supplier<OrbitalVaultData.Cosmetic> backOverride,
                                Supplier<OrbitalVaultData.Cosmetic> handheldOverride) {
        // handheldOverride lands in the handheld slot, and the wings slot before it is passed as
        // null.
        register(playerModel, skinSupplier, capeModel, capeOverride, headwearOverride, earsOverride, backOverride, null, handheldOverride, null, null);
    }

    public static void register(Model.Simple playerModel,
                                Supplier<PlayerSkin> skinSupplier,
                                PlayerCapeModel capeModel,
                                Supplier<Identifier> capeOverride,
                                Supplier<OrbitalVaultData.Cosmetic> headwearOverride,
                                Supplier<OrbitalVaultData.Cosmetic> earsOverride,
                                Supplier<OrbitalVaultData.Cosmetic> backOverride,
                                Supplier<OrbitalVaultData.Cosmetic> wingsOverride,
                                Supplier<OrbitalVaultData.Cosmetic> handheldOverride,
                                Supplier<OrbitalVaultData.Cosmetic> balloonOverride) {
        // Only the pet slot is left null here.
        register(playerModel, skinSupplier, capeModel, capeOverride, headwearOverride, earsOverride, backOverride, wingsOverride, handheldOverride, balloonOverride, null);
    }

    public static void register(Model.Simple playerModel,
                                Supplier<PlayerSkin> skinSupplier,
                                PlayerCapeModel capeModel,
                                Supplier<Identifier> capeOverride,
                                Supplier<OrbitalVaultData.Cosmetic> headwearOverride,
                                Supplier<OrbitalVaultData.Cosmetic> earsOverride,
                                Supplier<OrbitalVaultData.Cosmetic> backOverride,
                                Supplier<OrbitalVaultData.Cosmetic> wingsOverride,
                                Supplier<OrbitalVaultData.Cosmetic> handheldOverride,
                                Supplier<OrbitalVaultData.Cosmetic> balloonOverride,
                                Supplier<OrbitalVaultData.Cosmetic> petOverride) {
        // Registering the same model again replaces its Binding, including fresh render state
        // objects, so state held by the earlier binding is discarded. Arguments are stored as
        // given, and nulls are allowed.
        BINDINGS.put(playerModel, new Binding(skinSupplier, capeModel, new AvatarRenderState(), capeOverride, headwearOverride, earsOverride, backOverride, wingsOverride, handheldOverride, balloonOverride, petOverride, new ItemStackRenderState()));
    }

    public static Binding get(Model.Simple playerModel) {
        // Returns null for a model that was never registered or whose entry was collected.
        return BINDINGS.get(playerModel);
    }

    /**
     * capeState and headItemState are mutable render state objects owned by this binding and
     * reused on each lookup. The other components are the suppliers passed to register, any of
     * which may be null.
     */
    public record Binding(Supplier<PlayerSkin> skinSupplier,
                          PlayerCapeModel capeModel,
                          AvatarRenderState capeState,
                          Supplier<Identifier> capeOverride,
                          Supplier<OrbitalVaultData.Cosmetic> headwearOverride,
                          Supplier<OrbitalVaultData.Cosmetic> earsOverride,
                          Supplier<OrbitalVaultData.Cosmetic> backOverride,
                          Supplier<OrbitalVaultData.Cosmetic> wingsOverride,
                          Supplier<OrbitalVaultData.Cosmetic> handheldOverride,
                          Supplier<OrbitalVaultData.Cosmetic> balloonOverride,
                          Supplier<OrbitalVaultData.Cosmetic> petOverride,
                          ItemStackRenderState headItemState) {
    }
}
