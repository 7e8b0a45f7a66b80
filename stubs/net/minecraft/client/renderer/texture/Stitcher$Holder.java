// Stand-in for Minecraft 1.7.10 (the host): Stitcher's nested Holder, a sprite taken by the stitcher.
package net.minecraft.client.renderer.texture;

public class Stitcher$Holder {
  private final TextureAtlasSprite sprite;

  public Stitcher$Holder(TextureAtlasSprite sprite, int mipmapLevel) {
    this.sprite = sprite;
  }

  public TextureAtlasSprite func_98150_a() {
    return sprite;
  }
}
