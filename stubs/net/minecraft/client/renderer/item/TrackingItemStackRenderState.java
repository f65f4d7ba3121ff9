// Stand-in for Minecraft's TrackingItemStackRenderState: an item render state that also keeps an identity.
package net.minecraft.client.renderer.item;

import java.util.ArrayList;
import java.util.List;

public class TrackingItemStackRenderState extends ItemStackRenderState {
    private final List<Object> modelIdentityElements = new ArrayList<>();

    public void appendModelIdentityElement(Object element) {
        modelIdentityElements.add(element);
    }
}
