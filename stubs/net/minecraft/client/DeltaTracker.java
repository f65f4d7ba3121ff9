// Stand-in for Minecraft's DeltaTracker: the frame's tick progress (always one whole tick here).
package net.minecraft.client;

public interface DeltaTracker {
    DeltaTracker ONE = new DeltaTracker() {
    };
}
