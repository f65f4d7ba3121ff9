// Stand-in for Minecraft's TransferState: state carried over a server transfer (always null here).
package net.minecraft.client.multiplayer;

public final class TransferState {
    private TransferState() {
    }
}
