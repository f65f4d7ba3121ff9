/*
 * Mixin accessor interface that exposes PlayerSkinWidget's private rotationX and rotationY fields
 * for reading and writing, and its wideModel and slimModel fields for reading only; Mixin
 * generates each method body from the named field.
 */
package gg.zensatec.mod.client.mixin;

import net.minecraft.client.gui.components.PlayerSkinWidget;
import net.minecraft.client.model.Model;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(PlayerSkinWidget.class)
public interface PlayerSkinWidgetAccessor {
    @Accessor("rotationX")
    float orbital$getXRotation();

    @Accessor("rotationY")
    float orbital$getYRotation();

    @Accessor("rotationY")
    void orbital$setYRotation(float yRotation);

    @Accessor("rotationX")
    void orbital$setXRotation(float xRotation);

    @Accessor("wideModel")
    Model.Simple orbital$getWideModel();

    @Accessor("slimModel")
    Model.Simple orbital$getSlimModel();
}
