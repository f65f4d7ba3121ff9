/*
 * Shows one pet cosmetic on a turntable inside a centered panel, with a back button and an action
 * button that returns to the parent screen before running the caller's action. Each frame
 * recomputes the stage rectangle, and the mouse handlers use it for hit tests. A left-button drag
 * inside the stage turns petYaw, and scrolling inside it changes petZoom. Rendering first tries an
 * item stack built for the current yaw; when that stack is empty, it queues a turntable item state
 * straight into the GUI render state.
 */
package gg.zensatec.mod.client.gui;

import gg.zensatec.mod.client.cosmetic.OrbitalCosmeticItems;
import gg.zensatec.mod.client.cosmetic.OrbitalTitleItemModelRenderer;
import gg.zensatec.mod.client.gui.widget.OrbitalButtons;
import gg.zensatec.mod.client.mixin.GuiGraphicsExtractorAccessor;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.renderer.item.TrackingItemStackRenderState;
import net.minecraft.client.renderer.state.gui.GuiItemRenderState;
import net.minecraft.client.renderer.state.gui.GuiRenderState;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix3x2f;

/** Centered 3D preview of a pet with drag-to-rotate and scroll zoom. */
public final class OrbitalPetPreviewScreen extends Screen {
    private final Screen parent;
    private final OrbitalVaultData.Cosmetic pet;
    private final String actionLabel;
    private final Runnable action;
    /**
     * Panel bounds, set in init.
     */
    private int boxX;
    private int boxY;
    private int boxW;
    private int boxH;
    /**
     * Stage rectangle written during rendering and read by the mouse handlers. It is all zero
     * before the first frame, so no click or scroll can hit it until then.
     */
    private int stageX;
    private int stageY;
    private int stageW;
    private int stageH;
    private Button actionButton;
    private Button backButton;

    /**
     * Set by a left click on the stage and cleared by a left release.
     */
    private boolean draggingPet;
    /**
     * Turntable angle in degrees, passed on both render paths.
     */
    private float petYaw = 145.0F;
    /**
     * Factor multiplied into the render scale, kept between 0.65 and 1.55.
     */
    private float petZoom = 1.0F;

    public OrbitalPetPreviewScreen(Screen parent,
                                   OrbitalVaultData.Cosmetic pet,
                                   String actionLabel,
                                   Runnable action) {
        // A null pet gives a generic title and leaves the stage empty; a null label becomes
        // "Close", and a null action is skipped.
        super(Component.literal(pet == null ? "Pet Preview" : pet.name()));
        this.parent = parent;
        this.pet = pet;
        this.actionLabel = actionLabel == null ? "Close" : actionLabel;
        this.action = action;
    }

    @Override
    protected void init() {
        // The panel is clamped to 230–390 wide and 250–390 tall, then centered.
        boxW = Math.max(230, Math.min(390, width - 24));
        boxH = Math.max(250, Math.min(390, height - 24));
        boxX = (width - boxW) / 2;
        boxY = (height - boxH) / 2;
        int buttonY = boxY + boxH - 32;

        backButton = addRenderableWidget(OrbitalButtons.create(boxX + 12, buttonY, 64, 20,
                Component.literal("Back"), this::onClose));
        actionButton = addRenderableWidget(OrbitalButtons.create(boxX + boxW - 124, buttonY, 112, 20,
                Component.literal(actionLabel), () -> {
                    // The parent is restored before the action runs, so a screen the action opens
                    // replaces the parent rather than being replaced by it.
                    if (minecraft != null) {
                        minecraft.gui.setScreen(parent);
                    }
                    if (action != null) action.run();
                }));
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor context, int mouseX, int mouseY, float delta) {
        // The overlay is filled after the widgets are drawn, so the panel covers them; both
        // buttons are painted again at the end for that reason.
        super.extractRenderState(context, mouseX, mouseY, delta);
        context.fill(0, 0, width, height, 0xB5000000);

        OrbitalDraw.shadow(context, boxX, boxY, boxW, boxH, 5);
        OrbitalDraw.roundedRect(context, boxX, boxY, boxW, boxH, 5, 0xF41A1720);
        OrbitalDraw.roundedBorder(context, boxX, boxY, boxW, boxH, 5, OrbitalTheme.PRIMARY);
        context.text(font, Component.literal("PET PREVIEW"), boxX + 14, boxY + 13, OrbitalTheme.PRIMARY_LIGHT);
        if (pet != null) {
            context.centeredText(font, Component.literal(pet.name()), boxX + boxW / 2, boxY + 35, OrbitalTheme.TEXT_PRIMARY);
            context.centeredText(font, Component.literal(pet.rarity().label()),
                    boxX + boxW / 2, boxY + 49, pet.rarity().color());
        }

        int innerX = boxX + 18;
        int stageTop = boxY + 66;
        int stageBottom = boxY + boxH - 42;
        stageX = innerX;
        stageY = stageTop;
        stageW = boxW - 36;
        // Stage height is at least 120. With a 390 by 390 panel, stageH = 390 - 42 - 66 = 282, and
        // the size passed on is min(390 - 70, 282 - 34) = 248.
        stageH = Math.max(120, stageBottom - stageTop);
        OrbitalDraw.roundedRect(context, stageX, stageY, stageW, stageH, 7, 0xFF130F18);
        OrbitalDraw.roundedBorder(context, stageX, stageY, stageW, stageH, 7, 0xFF4C365F);
        if (pet != null) {
            renderPet3D(context, pet, boxX + boxW / 2,
                    stageTop + stageH / 2,
                    Math.min(boxW - 70, stageH - 34));
        }

        context.centeredText(font, Component.literal("Idle  •  Drag to rotate  •  Scroll to zoom"),
                boxX + boxW / 2, stageBottom - 15, OrbitalTheme.TEXT_MUTED);
        OrbitalButtons.paintButton(context, backButton, null);
        OrbitalButtons.paintButton(context, actionButton, null);
        OrbitalNotifications.get().render(context);
    }

    /**
     * Pets without an item model draw nothing. When petPreviewStackFor yields a stack, it is drawn
     * as a fake item around the center; otherwise the turntable renderer fills a render state that
     * is queued directly.
     */
    private void renderPet3D(GuiGraphicsExtractor context,
                             OrbitalVaultData.Cosmetic pet,
                             int centerX,
                             int centerY,
                             int availableSize) {
        if (pet == null || !pet.hasItemModel()) return;
        ItemStack stack = OrbitalCosmeticItems.petPreviewStackFor(pet, petYaw);
        if (!stack.isEmpty()) {
            // Base scale is a twentieth of the available size, clamped to 7–12.5, then multiplied
            // by the zoom. A size of 248 gives 12.4, while 108 gives 5.4, which is raised to 7.
            float scale = Math.max(7.0F, Math.min(12.5F, availableSize / 20.0F)) * petZoom;
            context.pose().pushMatrix();
            try {
                // Shifted down by 8% of the size. After scaling, drawing at -8,-8 puts the
                // 16-pixel item centered on that point.
                context.pose().translate(centerX, centerY + availableSize * 0.08F);
                context.pose().scale(scale, scale);
                // The last argument mixes the pet ID's hash with the rounded yaw, so each angle
                // passes a different value.
                context.fakeItem(stack, -8, -8, pet.id().hashCode() + Math.round(petYaw));
            } finally {
                context.pose().popMatrix();
            }
            return;
        }

        context.pose().pushMatrix();
        try {
            float scale = Math.max(7.0F, Math.min(12.5F, availableSize / 20.0F)) * petZoom;
            // Translate to the item's top-left corner, then scale.
            context.pose().translate(centerX - 8.0F * scale, centerY - 8.0F * scale);
            context.pose().scale(scale, scale);
            TrackingItemStackRenderState state = new TrackingItemStackRenderState();
            // If the renderer declines to prepare the state, nothing is queued, and the finally
            // block still pops the matrix.
            if (!OrbitalTitleItemModelRenderer.preparePetTurntable(
                    state, pet, ItemDisplayContext.GUI, Math.round(petYaw))) return;
            // Distinguish each turntable angle in the model identity.
            state.appendModelIdentityElement(
                    "orbital:pet-turntable:" + pet.itemModelId() + ":" + Math.round(petYaw));
            // The accessor reaches the render state the extractor holds. The pose is copied
            // because the matrix is popped right after.
            GuiRenderState renderState = ((GuiGraphicsExtractorAccessor) context).orbital$getGuiRenderState();
            renderState.addItem(new GuiItemRenderState(
                    new Matrix3x2f(context.pose()), state, 0, 0, null));
        } finally {
            context.pose().popMatrix();
        }
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent click, boolean doubled) {
        // Only a left click inside the stage starts a drag; other clicks go on to the widgets.
        if (click.button() == 0 && inside(click.x(), click.y(), stageX, stageY, stageW, stageH)) {
            draggingPet = true;
            return true;
        }
        return super.mouseClicked(click, doubled);
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent click, double deltaX, double deltaY) {
        if (click.button() == 0 && draggingPet) {
            // Each pixel dragged turns the pet 1.15 degrees, and Java's % keeps the sign, so the
            // angle stays within (-360, 360). From 145, dragging 100 pixels right gives 260,
            // another 100 gives 375 % 360 = 15, and dragging 200 left from 145 gives -85.
            petYaw = (petYaw + (float) deltaX * 1.15F) % 360.0F;
            return true;
        }
        return super.mouseDragged(click, deltaX, deltaY);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent click) {
        // Ends the drag only when it was the left button; other releases go on to the widgets.
        if (click.button() == 0 && draggingPet) {
            draggingPet = false;
            return true;
        }
        return super.mouseReleased(click);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double deltaX, double deltaY) {
        if (inside(mouseX, mouseY, stageX, stageY, stageW, stageH) && deltaY != 0.0) {
            // Each scroll unit changes zoom by 0.08, clamped to 0.65–1.55. From 1.0, seven units
            // up would reach 1.56 and stop at 1.55.
            petZoom = Math.max(0.65F, Math.min(1.55F, petZoom + (float) deltaY * 0.08F));
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, deltaX, deltaY);
    }

    /**
     * Half-open test: the left and top edges count as inside, the right and bottom edges do not.
     */
    private static boolean inside(double mx, double my, int x, int y, int w, int h) {
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }

    @Override
    public void onClose() {
        // Back and close both return to the parent without running the action.
        if (minecraft != null) {
            minecraft.gui.setScreen(parent);
        }
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
