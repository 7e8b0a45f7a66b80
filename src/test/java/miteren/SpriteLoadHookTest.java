/*
 * Checks that Hooks.onSpriteLoad returns false for a TextureMap that has not been stitched, and
 * that the sprite's func_94215_i then reads miteren:new instead of old.
 */
package miteren;

import static org.junit.jupiter.api.Assertions.*;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.renderer.texture.TextureMap;
import org.apache.commons.lang3.mutable.MutableObject;
import org.junit.jupiter.api.Test;

class SpriteLoadHookTest {
  @Test
  void spriteIsStoredUnderNewNameBeforeAnyStitch() {
    TextureAtlasSprite s = new TextureAtlasSprite("old", 16, 16);
    assertFalse(Hooks.onSpriteLoad(new TextureMap(0), "miteren:new", s, new MutableObject()));
    assertEquals("miteren:new", s.func_94215_i());
  }
}
