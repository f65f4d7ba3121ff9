/*
 * Draws a player-skin preview that extends the platform's PlayerSkinWidget with a clamped zoom,
 * viewport padding, an optional scissor rectangle, an idle vertical bob and a short scale-and-lift
 * swap animation. Every constructor funnels into the twelve-argument one, which registers the
 * superclass's wide and slim models with OrbitalCapeRenderRegistry along with the cape and
 * cosmetic suppliers. Each frame, extractWidgetRenderState first advances the smoothed zoom and
 * works out the bob and swap offsets from System.nanoTime. It then calls orbital$renderPlayerSkin,
 * which picks a model by skin type and draws it through context.skin. The public setters only
 * change fields that the next frame reads.
 */
package gg.zensatec.mod.client.gui.widget;

import gg.zensatec.mod.client.cosmetic.OrbitalCosmeticItems;
import gg.zensatec.mod.client.cosmetic.OrbitalTitleItemModelRenderer;
import gg.zensatec.mod.client.gui.OrbitalVaultData;
import gg.zensatec.mod.client.mixin.GuiGraphicsExtractorAccessor;
import gg.zensatec.mod.client.mixin.PlayerSkinWidgetAccessor;

import java.util.function.Supplier;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.PlayerSkinWidget;
import net.minecraft.client.model.Model;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.model.player.PlayerCapeModel;
import net.minecraft.client.renderer.item.TrackingItemStackRenderState;
import net.minecraft.client.renderer.state.gui.GuiItemRenderState;
import net.minecraft.client.renderer.state.gui.GuiRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.PlayerModelType;
import net.minecraft.world.entity.player.PlayerSkin;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix3x2f;

public final class OrbitalPlayerSkinWidget extends PlayerSkinWidget {
    /**
     * Kept alongside the superclass's own copy so the render path can fetch the current skin each
     * frame.
     */
    private final Supplier<PlayerSkin> orbitalSkinSupplier;
    private final Supplier<OrbitalVaultData.Cosmetic> orbitalPetSupplier;

    /**
     * Extra pixels added on each side of the widget bounds when the model is drawn; the setter
     * keeps them at zero or above.
     */
    private int renderPadLeft;
    private int renderPadTop;
    private int renderPadRight;
    private int renderPadBottom;
    /**
     * Zoom used for drawing; it chases targetPreviewZoom when smoothing and motion are both on,
     * and otherwise equals it.
     */
    private float previewZoom = 1.0F;
    private float targetPreviewZoom = 1.0F;
    /**
     * Start time of the swap animation from System.nanoTime; zero means no animation is running.
     */
    private long swapAnimationStartedNanos;
    private boolean smoothPreviewZoom;
    private boolean previewMotion = true;
    /**
     * True only when the last clip rectangle given had a positive width and height.
     */
    private boolean hardClip;
    private int clipLeft;
    private int clipTop;
    private int clipRight;
    private int clipBottom;

    /**
     * The shorter constructors pass null for every supplier they lack, so each cosmetic preview is
     * optional.
     */
    public OrbitalPlayerSkinWidget(int width, int height, EntityModelSet models, Supplier<PlayerSkin> skinSupplier) {
        this(width, height, models, skinSupplier, null, null, null, null, null, null, null);
    }

    public OrbitalPlayerSkinWidget(int width, int height, EntityModelSet models, Supplier<PlayerSkin> skinSupplier, Supplier<Identifier> capeOverride) {
        this(width, height, models, skinSupplier, capeOverride, null, null, null, null, null, null);
    }

    public OrbitalPlayerSkinWidget(int width, int height, EntityModelSet models, Supplier<PlayerSkin> skinSupplier, Supplier<Identifier> capeOverride, Supplier<OrbitalVaultData.Cosmetic> headwearOverride) {
        this(width, height, models, skinSupplier, capeOverride, headwearOverride, null, null, null, null, null);
    }

    public OrbitalPlayerSkinWidget(int width, int height, EntityModelSet models, Supplier<PlayerSkin> skinSupplier, Supplier<Identifier> capeOverride, Supplier<OrbitalVaultData.Cosmetic> headwearOverride, Supplier<OrbitalVaultData.Cosmetic> backOverride) {
        // The back supplier goes into the fourth cosmetic position, with ears left null.
        this(width, height, models, skinSupplier, capeOverride, headwearOverride, null, backOverride, null, null, null);
    }

    public OrbitalPlayerSkinWidget(int width, int height, EntityModelSet models, Supplier<PlayerSkin> skinSupplier, Supplier<Identifier> capeOverride, Supplier<OrbitalVaultData.Cosmetic> headwearOverride, Supplier<OrbitalVaultData.Cosmetic> earsOverride, Supplier<OrbitalVaultData.Cosmetic> backOverride) {
        this(width, height, models, skinSupplier, capeOverride, headwearOverride, earsOverride, backOverride, null, null, null);
    }

    /**
     * The handheld supplier is passed to the handheld position, with wings and balloon left null.
     */
    public OrbitalPlayerSkinWidget(int width, int height, EntityModelSet models, Supplier<PlayerSkin> skinSupplier, Supplier<Identifier> capeOverride, Supplier<OrbitalVaultData.Cosmetic> headwearOverride, Supplier<OrbitalVaultData.Cosmetic> earsOverride, Supplier<OrbitalVaultData.Cosmetic> backOverride, Supplier<OrbitalVaultData.Cosmetic> handheldOverride) {
        this(width, height, models, skinSupplier, capeOverride, headwearOverride, earsOverride, backOverride, null, handheldOverride, null);
    }

    public OrbitalPlayerSkinWidget(int width, int height, EntityModelSet models, Supplier<PlayerSkin> skinSupplier, Supplier<Identifier> capeOverride, Supplier<OrbitalVaultData.Cosmetic> headwearOverride, Supplier<OrbitalVaultData.Cosmetic> earsOverride, Supplier<OrbitalVaultData.Cosmetic> backOverride, Supplier<OrbitalVaultData.Cosmetic> wingsOverride, Supplier<OrbitalVaultData.Cosmetic> handheldOverride, Supplier<OrbitalVaultData.Cosmetic> balloonOverride) {
        this(width, height, models, skinSupplier, capeOverride, headwearOverride, earsOverride, backOverride, wingsOverride, handheldOverride, balloonOverride, null);
    }

    public OrbitalPlayerSkinWidget(int width, int height, EntityModelSet models, Supplier<PlayerSkin> skinSupplier, Supplier<Identifier> capeOverride, Supplier<OrbitalVaultData.Cosmetic> headwearOverride, Supplier<OrbitalVaultData.Cosmetic> earsOverride, Supplier<OrbitalVaultData.Cosmetic> backOverride, Supplier<OrbitalVaultData.Cosmetic> wingsOverride, Supplier<OrbitalVaultData.Cosmetic> handheldOverride, Supplier<OrbitalVaultData.Cosmetic> balloonOverride, Supplier<OrbitalVaultData.Cosmetic> petOverride) {
        super(width, height, models, skinSupplier);
        this.orbitalSkinSupplier = skinSupplier;
        this.orbitalPetSupplier = petOverride;
        // One cape model is shared by the wide and slim registrations below.
        PlayerCapeModel capeModel = new PlayerCapeModel(models.bakeLayer(ModelLayers.PLAYER_CAPE));
        // The cast goes through Object because the class is final and does not itself implement
        // the accessor interface, so a direct cast would not compile.
        PlayerSkinWidgetAccessor accessor = (PlayerSkinWidgetAccessor) (Object) this;
        OrbitalCapeRenderRegistry.register(accessor.orbital$getWideModel(), skinSupplier, capeModel, capeOverride, headwearOverride, earsOverride, backOverride, wingsOverride, handheldOverride, balloonOverride, petOverride);
        OrbitalCapeRenderRegistry.register(accessor.orbital$getSlimModel(), skinSupplier, capeModel, capeOverride, headwearOverride, earsOverride, backOverride, wingsOverride, handheldOverride, balloonOverride, petOverride);
    }

    public void setPreviewZoom(float zoom) {
        // Clamps to the range 0.35 to 1.65, so a request of 2.0 is stored as 1.65.
        this.targetPreviewZoom = Math.max(0.35F, Math.min(1.65F, zoom));
        // Without smoothing the drawn zoom jumps straight to the target.
        if (!this.smoothPreviewZoom) this.previewZoom = this.targetPreviewZoom;
    }

    /**
     * Turning smoothing off snaps to the target so no half-finished zoom is left on screen.
     */
    public void setSmoothPreviewZoom(boolean enabled) { this.smoothPreviewZoom = enabled; if (!enabled) this.previewZoom = this.targetPreviewZoom; }
    /**
     * The zoom easing in extractWidgetRenderState only runs while motion is on, so turning motion
     * off snaps the zoom and cancels any running swap animation instead of freezing them halfway.
     */
    public void setPreviewMotion(boolean enabled) { this.previewMotion = enabled; if (!enabled) { this.swapAnimationStartedNanos = 0L; this.previewZoom = this.targetPreviewZoom; } }
    public void setPreviewYaw(float degrees) { ((PlayerSkinWidgetAccessor) (Object) this).orbital$setYRotation(degrees); }
    public void setPreviewPitch(float degrees) { ((PlayerSkinWidgetAccessor) (Object) this).orbital$setXRotation(degrees); }
    /**
     * An empty or inverted rectangle turns clipping off, but its coordinates are still stored.
     */
    public void setHardClipRect(int left, int top, int right, int bottom) { this.hardClip = right > left && bottom > top; this.clipLeft = left; this.clipTop = top; this.clipRight = right; this.clipBottom = bottom; }
    public void resetPreviewRotation() { PlayerSkinWidgetAccessor accessor = (PlayerSkinWidgetAccessor) (Object) this; accessor.orbital$setXRotation(0.0F); accessor.orbital$setYRotation(0.0F); }
    /**
     * Negative padding is raised to zero, so the drawing area is never smaller than the widget.
     */
    public void setRenderViewportPadding(int left, int top, int right, int bottom) { this.renderPadLeft = Math.max(0, left); this.renderPadTop = Math.max(0, top); this.renderPadRight = Math.max(0, right); this.renderPadBottom = Math.max(0, bottom); }
    /**
     * Restarts the swap animation from the current time, and does nothing while motion is off.
     */
    public void playSwapAnimation() { if (this.previewMotion) this.swapAnimationStartedNanos = System.nanoTime(); }

    private void orbital$renderPlayerSkin(GuiGraphicsExtractor context, float animationScale) {
        PlayerSkin textures = this.orbitalSkinSupplier.get();
        // With no skin available nothing is drawn for this frame.
        if (textures == null) return;
        PlayerSkinWidgetAccessor accessor = (PlayerSkinWidgetAccessor) (Object) this;

        // Slim skins use the superclass's slim model; every other model type falls back to the
        // wide one.
        Model.Simple model = textures.model() == PlayerModelType.SLIM
                ? accessor.orbital$getSlimModel()
                : accessor.orbital$getWideModel();

        // Size comes from the widget height; for a height of 170 with zoom 1 and no swap, 0.97 *
        // 170 / 2.125 gives 77.6.
        float scale = 0.97F * this.getHeight() / 2.125F * this.previewZoom * animationScale;
        // The bounding rectangle is the widget rectangle grown by the padding on each side, which
        // lets the model extend past the widget edges.
        context.skin(
                model,
                textures.body().texturePath(),
                scale,
                accessor.orbital$getXRotation(),
                accessor.orbital$getYRotation(),
                -1.0625F,
                this.getX() - this.renderPadLeft,
                this.getY() - this.renderPadTop,
                this.getRight() + this.renderPadRight,
                this.getBottom() + this.renderPadBottom);
    }

    private void orbital$renderPetPreview(GuiGraphicsExtractor context) {
        if (this.orbitalPetSupplier == null) return;
        OrbitalVaultData.Cosmetic pet = this.orbitalPetSupplier.get();
        if (pet == null || pet.slot() != OrbitalVaultData.Slot.PET || !pet.hasItemModel()) return;

        float sizeScale = this.getHeight() >= 180 ? 2.25F : this.getHeight() >= 110 ? 1.65F : 1.2F;
        float px = this.getX() + this.getWidth() * 0.18F;
        float py = this.getY() + this.getHeight() - (this.getHeight() >= 180 ? 43.0F : 28.0F);
        context.pose().pushMatrix();
        try {
            context.pose().translate(px, py);
            context.pose().scale(sizeScale, sizeScale);
            ItemStack stack = OrbitalCosmeticItems.previewStackFor(pet);
            if (!stack.isEmpty()) {
                context.fakeItem(stack, 0, 0, pet.id().hashCode());
                return;
            }
            TrackingItemStackRenderState itemState = new TrackingItemStackRenderState();
            if (!OrbitalTitleItemModelRenderer.prepare(itemState, pet, ItemDisplayContext.GUI)) return;
            itemState.appendModelIdentityElement("orbital:pet-preview:" + pet.itemModelId());
            GuiRenderState state = ((GuiGraphicsExtractorAccessor) context).orbital$getGuiRenderState();
            state.addItem(new GuiItemRenderState(new Matrix3x2f(context.pose()), itemState, 0, 0, null));
        } finally {
            context.pose().popMatrix();
        }
    }

    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor context, int mouseX, int mouseY, float delta) {
        // Each frame closes 22% of the remaining gap and snaps once the gap is under 0.002, so
        // going from 1.0 toward 1.5 gives 1.11 on the next frame; the speed therefore depends on
        // the frame rate.
        if (this.smoothPreviewZoom && this.previewMotion) {
            float difference = this.targetPreviewZoom - this.previewZoom;
            this.previewZoom = Math.abs(difference) < 0.002F ? this.targetPreviewZoom : this.previewZoom + difference * 0.22F;
        }
        long now = System.nanoTime();
        // The bob follows a sine of wall-clock time with an amplitude of 0.75, so it is the same
        // for every widget and does not depend on delta.
        double seconds = now / 1_000_000_000D;
        float breath = this.previewMotion ? (float) Math.sin(seconds * 2.15D) * 0.75F : 0.0F;
        float swapScale = 1.0F;
        float swapLift = 0.0F;
        if (this.swapAnimationStartedNanos != 0L) {
            // Progress runs over 320 ms and is capped at 1, so 160 ms gives t = 0.5.
            float t = Math.min(1.0F, (now - this.swapAnimationStartedNanos) / 320_000_000F);
            // Cubic ease-out, which is fast at first and then slows; at t = 0.5 eased is 1 - 0.125
            // = 0.875.
            float eased = 1.0F - (float) Math.pow(1.0F - t, 3.0D);
            // The scale grows from 0.91 at t = 0 to 1.0 at t = 1, and the sine bump overshoots in
            // between; at t = 0.5 it is 0.91 + 0.07875 + 0.018 = 1.00675.
            swapScale = 0.91F + eased * 0.09F + (float) Math.sin(Math.PI * t) * 0.018F;
            // The vertical offset drops from 5 at the start to 0 at the end, so at t = 0.5 it is
            // 0.625.
            swapLift = (1.0F - eased) * 5.0F;
            // Clearing the start time ends the animation, so later frames use a scale of 1 and no
            // lift.
            if (t >= 1.0F) this.swapAnimationStartedNanos = 0L;
        }
        float cx = this.getX() + this.getWidth() / 2.0F;
        float cy = this.getY() + this.getHeight() / 2.0F;
        // The scissor uses the stored coordinates exactly as given, not the widget bounds.
        if (this.hardClip) context.enableScissor(this.clipLeft, this.clipTop, this.clipRight, this.clipBottom);
        try {
            context.pose().pushMatrix();
            try {
                // Together with the next line the pivot translations cancel, leaving only the
                // vertical bob-plus-lift shift; the swap scale is passed to the skin size instead
                // of the pose.
                context.pose().translate(cx, cy + breath + swapLift);
                context.pose().translate(-cx, -cy);
                this.orbital$renderPlayerSkin(context, swapScale);
            } finally {
                context.pose().popMatrix();
            }
        } finally {
            // Disabled under the same condition that enabled it, so the scissor stack stays
            // balanced even if drawing throws.
            if (this.hardClip) context.disableScissor();
        }
    }

}
