/*
 * Orders sprites by their larger side, largest first; for example, a 16x32 sprite (32) sorts
 * before a 16x16 one (16), and because Collections.sort is stable, ties keep their input order.
 */
package miteren;

import java.util.Comparator;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;

final class SpriteSizeComparator implements Comparator
{
    @Override
    public final int compare(Object a, Object b)
    {
        TextureAtlasSprite spriteA = (TextureAtlasSprite)a;
        TextureAtlasSprite spriteB = (TextureAtlasSprite)b;
        return Math.max(spriteB.func_94211_a(), spriteB.func_94216_b()) - Math.max(spriteA.func_94211_a(), spriteA.func_94216_b());
    }
}
