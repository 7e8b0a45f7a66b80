// Stand-in for authlib (the host): a player's profile.
package com.mojang.authlib;

import java.util.UUID;

public class GameProfile {
  private final String name;

  public GameProfile(UUID id, String name) {
    // This stub drops the id; authlib's GameProfile keeps it and returns it from getId.
    this.name = name;
  }

  public String getName() {
    return name;
  }
}
