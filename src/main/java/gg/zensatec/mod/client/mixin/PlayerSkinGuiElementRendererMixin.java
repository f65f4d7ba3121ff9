/*
 * Injects into GuiSkinRenderer.renderToTexture so that Orbital cosmetics are submitted into the
 * same SubmitNodeCollector as the player skin picture-in-picture. The HEAD hook clears the
 * per-call flags and captures the collector. Several optional mid-method hooks and the TAIL hook
 * then call the per-slot render methods. Each of these looks up the binding registered for the
 * state's player model, picks either the override supplier or the vault's equipped cosmetic, and
 * submits it only when the matching renderer accepts it. A slot's flag is set once it renders so
 * later hooks skip it, and the TAIL hook clears the collector so no render method can submit
 * outside a call.
 */
package gg.zensatec.mod.client.mixin;

import com.mojang.blaze3d.vertex.PoseStack;

import gg.zensatec.mod.client.cosmetic.OrbitalBackItemRenderer;
import gg.zensatec.mod.client.cosmetic.OrbitalBalloonRenderer;
import gg.zensatec.mod.client.cosmetic.OrbitalHandheldRenderer;
import gg.zensatec.mod.client.cosmetic.OrbitalHeadItemRenderer;
import gg.zensatec.mod.client.cosmetic.OrbitalPetRenderer;
import gg.zensatec.mod.client.cosmetic.OrbitalTailRenderer;
import gg.zensatec.mod.client.cosmetic.OrbitalWingItemRenderer;
import gg.zensatec.mod.client.cosmetic.OrbitalWingRenderer;
import gg.zensatec.mod.client.gui.OrbitalVaultData;
import gg.zensatec.mod.client.gui.widget.OrbitalCapeRenderRegistry;

import net.minecraft.client.gui.render.pip.GuiSkinRenderer;
import net.minecraft.client.model.Model;
import net.minecraft.client.model.player.PlayerCapeModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.state.gui.pip.GuiSkinRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.PlayerSkin;

import org.objectweb.asm.Opcodes;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Render Orbital cosmetics (wings, back-slot pieces, balloon, handheld, cape and head pieces)
 * into the skin PiP whenever a render binding is registered for the player model.
 *
 * <p>The attachments are hooked before the reads of the {@code bufferSource} field (declared on
 * either {@code PictureInPictureRenderer} or {@code GuiSkinRenderer}), before
 * {@code MultiBufferSource$BufferSource.getBuffer(RenderType)}, and the head pieces before
 * {@code endBatch()}. All of these are optional; the {@code TAIL} fallback renders whatever
 * was not rendered yet. Each piece is rendered at most once per call.
 */
@Mixin(GuiSkinRenderer.class)
public abstract class PlayerSkinGuiElementRendererMixin {

    /**
     * Per-call guards, reset at HEAD; each is set only once its piece has passed every check and
     * is submitted, so a slot whose cosmetic was rejected is tried again by every later hook,
     * including TAIL.
     */
    @Unique private boolean orbital$capeRenderedThisCall;
    @Unique private boolean orbital$headwearRenderedThisCall;
    @Unique private boolean orbital$backRenderedThisCall;
    @Unique private boolean orbital$wingsRenderedThisCall;
    @Unique private boolean orbital$handheldRenderedThisCall;
    @Unique private boolean orbital$balloonRenderedThisCall;
    @Unique private boolean orbital$petRenderedThisCall;
    /**
     * Collector passed to the current renderToTexture call; it is null before the first HEAD and
     * after TAIL, and in that case every render method returns without submitting anything.
     */
    @Unique private SubmitNodeCollector orbital$currentCollector;

    @Inject(method = "renderToTexture(Lnet/minecraft/client/renderer/state/gui/pip/GuiSkinRenderState;Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/SubmitNodeCollector;)V", at = @At("HEAD"))
    private void orbital$beginPlayerRender(GuiSkinRenderState state, PoseStack matrices, SubmitNodeCollector collector, CallbackInfo ci) {
        // Must run before any other hook, because flags left true by the previous call would
        // otherwise suppress every piece in this one.
        orbital$capeRenderedThisCall = false;
        orbital$headwearRenderedThisCall = false;
        orbital$backRenderedThisCall = false;
        orbital$wingsRenderedThisCall = false;
        orbital$handheldRenderedThisCall = false;
        orbital$balloonRenderedThisCall = false;
        orbital$petRenderedThisCall = false;
        // Captured here because the render helpers only receive the state and pose stack, and they
        // submit through this field.
        orbital$currentCollector = collector;
    }

    /**
     * With require = 0 the mixin still applies when this field read is absent, and this hook is
     * then simply skipped; the same holds for every other hook marked that way.
     */
    @Inject(
            method = "renderToTexture(Lnet/minecraft/client/renderer/state/gui/pip/GuiSkinRenderState;Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/SubmitNodeCollector;)V",
            at = @At(value = "FIELD", target = "Lnet/minecraft/client/gui/render/pip/PictureInPictureRenderer;bufferSource:Lnet/minecraft/client/renderer/MultiBufferSource$BufferSource;", opcode = Opcodes.GETFIELD, shift = At.Shift.BEFORE),
            require = 0
    )
    private void orbital$beforeVanillaPlayerBufferSuperclass(GuiSkinRenderState state, PoseStack matrices, SubmitNodeCollector collector, CallbackInfo ci) {
        // This order is the submission order into the collector: wings, back, balloon, handheld,
        // then cape. Head pieces wait for the flush hook or TAIL.
        orbital$renderAttachedWings(state, matrices);
        orbital$renderAttachedBack(state, matrices);
        orbital$renderAttachedBalloon(state, matrices);
        orbital$renderAttachedHandheld(state, matrices);
        orbital$renderAttachedCape(state, matrices);
    }

    /**
     * Does the same work as the superclass-field hook; if both targets match, the flags stop any
     * piece from being submitted twice.
     */
    @Inject(
            method = "renderToTexture(Lnet/minecraft/client/renderer/state/gui/pip/GuiSkinRenderState;Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/SubmitNodeCollector;)V",
            at = @At(value = "FIELD", target = "Lnet/minecraft/client/gui/render/pip/GuiSkinRenderer;bufferSource:Lnet/minecraft/client/renderer/MultiBufferSource$BufferSource;", opcode = Opcodes.GETFIELD, shift = At.Shift.BEFORE),
            require = 0
    )
    private void orbital$beforeVanillaPlayerBufferSubclass(GuiSkinRenderState state, PoseStack matrices, SubmitNodeCollector collector, CallbackInfo ci) {
        orbital$renderAttachedWings(state, matrices);
        orbital$renderAttachedBack(state, matrices);
        orbital$renderAttachedBalloon(state, matrices);
        orbital$renderAttachedHandheld(state, matrices);
        orbital$renderAttachedCape(state, matrices);
    }

    /**
     * Without an ordinal, Mixin injects before every matching getBuffer call, so this can fire
     * several times per call; only the first firing that finds a renderable piece submits it.
     */
    @Inject(
            method = "renderToTexture(Lnet/minecraft/client/renderer/state/gui/pip/GuiSkinRenderState;Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/SubmitNodeCollector;)V",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/client/renderer/MultiBufferSource$BufferSource;getBuffer(Lnet/minecraft/client/renderer/rendertype/RenderType;)Lcom/mojang/blaze3d/vertex/VertexConsumer;", shift = At.Shift.BEFORE),
            require = 0
    )
    private void orbital$beforeVanillaPlayerGetBuffer(GuiSkinRenderState state, PoseStack matrices, SubmitNodeCollector collector, CallbackInfo ci) {
        orbital$renderAttachedWings(state, matrices);
        orbital$renderAttachedBack(state, matrices);
        orbital$renderAttachedBalloon(state, matrices);
        orbital$renderAttachedHandheld(state, matrices);
        orbital$renderAttachedCape(state, matrices);
    }

    /**
     * Head pieces are held back until just before the batch is flushed, unlike the other slots,
     * which are tried before the buffer source is read.
     */
    @Inject(
            method = "renderToTexture(Lnet/minecraft/client/renderer/state/gui/pip/GuiSkinRenderState;Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/SubmitNodeCollector;)V",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/client/renderer/MultiBufferSource$BufferSource;endBatch()V", shift = At.Shift.BEFORE),
            require = 0
    )
    private void orbital$beforePlayerFlush(GuiSkinRenderState state, PoseStack matrices, SubmitNodeCollector collector, CallbackInfo ci) {
        orbital$renderAttachedHeadwear(state, matrices);
    }

    @Inject(
            method = "renderToTexture(Lnet/minecraft/client/renderer/state/gui/pip/GuiSkinRenderState;Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/SubmitNodeCollector;)V",
            at = @At("TAIL"),
            require = 0
    )
    private void orbital$render26_2AttachmentsFallback(GuiSkinRenderState state, PoseStack matrices, SubmitNodeCollector collector, CallbackInfo ci) {
        // Catches every slot that no earlier hook rendered, for example when none of the optional
        // targets exist, so accepted pieces still get submitted, with headwear last.
        orbital$renderAttachedWings(state, matrices);
        orbital$renderAttachedBack(state, matrices);
        orbital$renderAttachedBalloon(state, matrices);
        orbital$renderAttachedHandheld(state, matrices);
        orbital$renderAttachedCape(state, matrices);
        orbital$renderAttachedHeadwear(state, matrices);
        // Cleared after the last render so a helper called outside renderToTexture finds no
        // collector and does nothing.
        orbital$currentCollector = null;
    }

    /**
     * The state's player model is the key for every registry lookup below, so a piece renders only
     * for models that have a binding registered.
     */
    @Unique
    private static Model.Simple orbital$playerModel(GuiSkinRenderState state) {
        return state.playerModel();
    }

    /**
     * Render the back-slot cosmetic (tail, otherwise back item) into this PiP while a render
     * binding is registered for the model. The binding's override, if present, is used instead
     * of the vault's equipped cosmetic.
     */
    @Unique
    private void orbital$renderAttachedBack(GuiSkinRenderState state, PoseStack matrices) {
        if (orbital$backRenderedThisCall) return;
        OrbitalCapeRenderRegistry.Binding binding = OrbitalCapeRenderRegistry.get(orbital$playerModel(state));
        if (binding == null) return;
        // An override supplier takes precedence even when it yields null, so a binding whose
        // backOverride returns null never falls back to the vault's equipped back cosmetic.
        OrbitalVaultData.Cosmetic back = binding.backOverride() != null
                ? binding.backOverride().get() : OrbitalVaultData.get().equipped(OrbitalVaultData.Slot.BACK);
        SubmitNodeCollector consumers = orbital$currentCollector;
        if (consumers == null) return;
        // The tail check comes first, so a cosmetic accepted by both predicates is drawn as a
        // tail; one accepted by neither leaves the flag false and is tried again by the next hook.
        if (OrbitalTailRenderer.isTailCosmetic(back)) {
            OrbitalTailRenderer.renderGui(orbital$playerModel(state), matrices, consumers, back);
            orbital$backRenderedThisCall = true;
        } else if (OrbitalBackItemRenderer.isBackItemCosmetic(back)) {
            OrbitalBackItemRenderer.renderGui(orbital$playerModel(state), matrices, consumers, back);
            orbital$backRenderedThisCall = true;
        }
    }

    @Unique
    private void orbital$renderAttachedWings(GuiSkinRenderState state, PoseStack matrices) {
        if (orbital$wingsRenderedThisCall) return;
        OrbitalCapeRenderRegistry.Binding binding = OrbitalCapeRenderRegistry.get(orbital$playerModel(state));
        if (binding == null) return;
        // Same rule as the back slot: the override supplier if present, otherwise the vault's
        // WINGS slot, and a null result from the override does not fall back.
        OrbitalVaultData.Cosmetic wings = binding.wingsOverride() != null
                ? binding.wingsOverride().get() : OrbitalVaultData.get().equipped(OrbitalVaultData.Slot.WINGS);
        SubmitNodeCollector consumers = orbital$currentCollector;
        if (consumers == null) return;
        // Full wing models win over wing items when both predicates accept the cosmetic; if
        // neither does, nothing is drawn and the flag stays false.
        if (OrbitalWingRenderer.isWingCosmetic(wings)) {
            OrbitalWingRenderer.renderGui(orbital$playerModel(state), matrices, consumers, wings);
            orbital$wingsRenderedThisCall = true;
        } else if (OrbitalWingItemRenderer.isWingItemCosmetic(wings)) {
            OrbitalWingItemRenderer.renderGui(orbital$playerModel(state), matrices, consumers, wings);
            orbital$wingsRenderedThisCall = true;
        }
    }

    @Unique
    private void orbital$renderAttachedBalloon(GuiSkinRenderState state, PoseStack matrices) {
        if (orbital$balloonRenderedThisCall) return;
        OrbitalCapeRenderRegistry.Binding binding = OrbitalCapeRenderRegistry.get(orbital$playerModel(state));
        if (binding == null) return;
        OrbitalVaultData.Cosmetic balloon = binding.balloonOverride() != null
                ? binding.balloonOverride().get() : OrbitalVaultData.get().equipped(OrbitalVaultData.Slot.BALLOON);
        // The type check comes before the collector check; a rejected balloon leaves the flag
        // false, so each later hook repeats the lookup.
        if (!OrbitalBalloonRenderer.isBalloonCosmetic(balloon)) return;
        SubmitNodeCollector consumers = orbital$currentCollector;
        if (consumers == null) return;
        OrbitalBalloonRenderer.renderGui(orbital$playerModel(state), matrices, consumers, balloon);
        orbital$balloonRenderedThisCall = true;
    }

    @Unique
    private void orbital$renderAttachedPet(GuiSkinRenderState state, PoseStack matrices) {
        if (orbital$petRenderedThisCall) return;
        OrbitalCapeRenderRegistry.Binding binding = OrbitalCapeRenderRegistry.get(orbital$playerModel(state));
        if (binding == null) return;
        OrbitalVaultData.Cosmetic pet = binding.petOverride() != null
                ? binding.petOverride().get() : OrbitalVaultData.get().equipped(OrbitalVaultData.Slot.PET);
        if (!OrbitalPetRenderer.isPetCosmetic(pet)) return;
        SubmitNodeCollector consumers = orbital$currentCollector;
        if (consumers == null) return;
        OrbitalPetRenderer.renderGui(orbital$playerModel(state), matrices, consumers, pet);
        orbital$petRenderedThisCall = true;
    }

    @Unique
    private void orbital$renderAttachedHandheld(GuiSkinRenderState state, PoseStack matrices) {
        if (orbital$handheldRenderedThisCall) return;
        OrbitalCapeRenderRegistry.Binding binding = OrbitalCapeRenderRegistry.get(orbital$playerModel(state));
        if (binding == null) return;
        OrbitalVaultData.Cosmetic handheld = binding.handheldOverride() != null
                ? binding.handheldOverride().get() : OrbitalVaultData.get().equipped(OrbitalVaultData.Slot.HANDHELD);
        if (!OrbitalHandheldRenderer.isHandheldCosmetic(handheld)) return;
        SubmitNodeCollector consumers = orbital$currentCollector;
        if (consumers == null) return;
        OrbitalHandheldRenderer.renderGui(orbital$playerModel(state), matrices, consumers, handheld);
        orbital$handheldRenderedThisCall = true;
    }

    /**
     * Render the equipped head piece and ears into this PiP while a render binding is
     * registered for the model. Called just before vanilla flushes its batch. A binding
     * override, if present, is used instead of the vault's equipped cosmetic; both layers
     * are rendered together.
     */
    @Unique
    private void orbital$renderAttachedHeadwear(GuiSkinRenderState state, PoseStack matrices) {
        if (orbital$headwearRenderedThisCall) return;
        OrbitalCapeRenderRegistry.Binding binding = OrbitalCapeRenderRegistry.get(orbital$playerModel(state));
        if (binding == null) return;
        // Headwear and ears are resolved independently, each from its own override or vault slot,
        // so an override on one leaves the other on its normal source.
        OrbitalVaultData.Cosmetic headwear = binding.headwearOverride() != null
                ? binding.headwearOverride().get() : OrbitalVaultData.get().equipped(OrbitalVaultData.Slot.HEADWEAR);
        OrbitalVaultData.Cosmetic ears = binding.earsOverride() != null
                ? binding.earsOverride().get() : OrbitalVaultData.get().equipped(OrbitalVaultData.Slot.EARS);
        SubmitNodeCollector consumers = orbital$currentCollector;
        if (consumers == null) return;
        // Unlike the other slots there is no type check here: the head renderer receives whatever
        // the two lookups returned, and the flag is set once it returns, so later hooks skip
        // headwear whatever the renderer drew.
        OrbitalHeadItemRenderer.renderGui(orbital$playerModel(state), matrices, consumers, headwear, ears);
        orbital$headwearRenderedThisCall = true;
    }

    @Unique
    private void orbital$renderAttachedCape(GuiSkinRenderState state, PoseStack matrices) {
        if (orbital$capeRenderedThisCall) return;
        OrbitalCapeRenderRegistry.Binding binding = OrbitalCapeRenderRegistry.get(orbital$playerModel(state));
        if (binding == null) return;

        // Without a skin there is no cape, since the skin is both the last cape source and an
        // input to the cape state.
        PlayerSkin textures = binding.skinSupplier().get();
        if (textures == null) return;

        // Texture priority: the binding's cape supplier when it has one (even when it yields null,
        // as for the other slots), otherwise the vault's equipped cape, then the skin's own cape;
        // with none of them the cape is skipped.
        Identifier orbitalCape = binding.capeOverride() != null
                ? binding.capeOverride().get()
                : OrbitalVaultData.get().equippedCapeTexture();
        // Example: with capeOverride null, no vault cape and a skin cape present, capeTexture
        // becomes the skin cape's texture path; with all three absent it stays null and the method
        // returns before touching the shared cape state.
        Identifier capeTexture = orbitalCape != null
                ? orbitalCape
                : (textures.cape() != null ? textures.cape().texturePath() : null);
        if (capeTexture == null) return;

        PlayerCapeModel capeModel = binding.capeModel();
        AvatarRenderState capeState = binding.capeState();
        // The cape model and state belong to the binding and are reused across calls, so every
        // pose input is overwritten here to keep the cape hanging still, whatever values earlier
        // use left behind.
        capeState.skin = textures;
        capeState.showCape = true;
        capeState.capeFlap = 0.0F;
        capeState.capeLean = 0.0F;
        capeState.capeLean2 = 0.0F;
        capeState.isDiscrete = false;
        capeState.isCrouching = false;

        // resetPose runs before setupAnim so rotations from a previous pose do not carry into this
        // one.
        capeModel.resetPose();
        capeModel.setupAnim(capeState);

        SubmitNodeCollector consumers = orbital$currentCollector;
        if (consumers == null) return;

        // The flag is set before submitting, once every check has passed; a null collector returns
        // earlier with the flag unset, which leaves the cape to a later hook.
        orbital$capeRenderedThisCall = true;
        // Uses the cape model's render type for the chosen texture, so an override or vault
        // texture takes the place of the skin's own cape.
        consumers.order(0).submitModel(
                capeModel,
                capeState,
                matrices,
                capeModel.renderType(capeTexture),
                15728880,
                OverlayTexture.NO_OVERLAY,
                -1,
                null,
                capeState.outlineColor,
                null
        );
    }
}
