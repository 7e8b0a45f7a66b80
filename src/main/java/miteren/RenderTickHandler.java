/*
 * At the start of each render tick, flushes animation frames that TextureAtlasOptimizer captured
 * into per-atlas buffers. For each atlas state marked pendingUpload, it swaps the atlas's GL id
 * with the state's spare texture, allocating the spare on first use. It then uploads the captured
 * mip data at the dynamic region's origin, so each flush lands on the texture that was not bound a
 * moment before. The uploading flag makes the nested uploadSubTexture call return false instead of
 * capturing the data again.
 */
package miteren;

import cpw.mods.fml.common.eventhandler.SubscribeEvent;
import cpw.mods.fml.common.gameevent.TickEvent;

import java.util.Iterator;
import java.util.Map;

import net.minecraft.client.renderer.texture.TextureMap;
import net.minecraft.client.renderer.texture.TextureUtil;

public final class RenderTickHandler
{
    @SubscribeEvent
    public final void onRenderTick(TickEvent.RenderTickEvent event)
    {
        if (event.phase == TickEvent.Phase.START)
        {
            Iterator i = TextureAtlasOptimizer.atlasStates.entrySet().iterator();

            while (i.hasNext())
            {
                Map.Entry entry = (Map.Entry)i.next();
                TextureMap map = (TextureMap)entry.getKey();
                StitchedAtlasState state = (StitchedAtlasState)entry.getValue();

                if (state.pendingUpload)
                {
                    // Cleared before the upload, so a state is flushed again only after
                    // uploadSubTexture marks it anew.
                    state.pendingUpload = false;

                    try
                    {
                        // A negative id means the state has no spare texture yet, either after
                        // stitching or after deleteTexture released it.
                        if (state.glTextureId < 0)
                        {
                            TextureAtlasOptimizer.allocateAtlasTexture(map, state);
                        }

                        // Swap the atlas' GL id with the spare texture, then upload the collected animation data.
                        int swappedId = map.func_110552_b();
                        TextureAtlasOptimizer.glTextureIdField.setInt(map, state.glTextureId);
                        // The old atlas id becomes the new spare, so successive flushes alternate
                        // the atlas between two GL textures.
                        state.glTextureId = swappedId;
                        TextureAtlasOptimizer.bindMethod.invoke((Object)null, new Object[] {Integer.valueOf(map.func_110552_b())});
                        TextureAtlasOptimizer.uploading = true;
                        // The size passed is that of the dynamic region that mipData covers,
                        // placed at origin in atlas pixels.
                        TextureUtil.func_147955_a(state.mipData, state.mainPacker.width, state.mainPacker.height, state.origin.x, state.origin.y, false, false);
                        TextureAtlasOptimizer.uploading = false;
                    }
                    catch (Exception e)
                    {
                        throw new RuntimeException(e);
                    }
                }
            }
        }
    }
}
