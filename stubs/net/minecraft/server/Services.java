// Stand-in for Minecraft's Services: the Mojang services the client talks to.
package net.minecraft.server;

import com.mojang.authlib.minecraft.MinecraftSessionService;

public record Services(MinecraftSessionService sessionService) {
}
