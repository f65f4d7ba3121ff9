// Stand-in for authlib's MinecraftSessionService: joining a server's session.
package com.mojang.authlib.minecraft;

import com.mojang.authlib.exceptions.AuthenticationException;

import java.util.UUID;

public interface MinecraftSessionService {
    void joinServer(UUID profileId, String authenticationToken, String serverId) throws AuthenticationException;
}
