// Stand-in for Mojang's authlib GameProfile: not served by any registry; members written from the mod's calls.
package com.mojang.authlib;

import java.util.UUID;

public record GameProfile(UUID id, String name) {
}
