/*
 * Tests the world hooks on server chunks: block and sky light from canBlockSeeSky,
 * updateLightingColumn, onChunkLoad and recheckChunkGaps, as well as section block counts, tile
 * entity list upkeep, UUIDs and colour blending. Four blocks are registered once before any test,
 * and ChunkLightUpdater.initReflection runs before the light hooks are used.
 */
package miteren;

import static org.junit.jupiter.api.Assertions.*;

import cpw.mods.fml.common.event.FMLModIdMappingEvent;
import cpw.mods.fml.common.registry.GameData;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import miteren.util.ReflectUtil;
import net.minecraft.block.Block;
import net.minecraft.init.Blocks;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.world.EnumSkyBlock;
import net.minecraft.world.World;
import net.minecraft.world.chunk.Chunk;
import net.minecraft.world.chunk.storage.ExtendedBlockStorage;
import net.minecraft.world.gen.ChunkProviderServer;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class WorldHooksTest {
  static final Block AIR = Blocks.field_150350_a, STONE = new Block(255, 0, false),
      LAMP = new Block(0, 15, false), TICK = new Block(255, 0, true), HIGH = new Block(255, 0, false);

  @BeforeAll
  static void register() {
    GameData.getBlockRegistry().add(1, STONE);
    GameData.getBlockRegistry().add(2, LAMP);
    GameData.getBlockRegistry().add(44, TICK);
    GameData.getBlockRegistry().add(300, HIGH); // low byte 44: a lost high nibble reads TICK
    ChunkLightUpdater.initReflection();
  }

  // The 5 x 5 chunks around chunk (0, 0); without full, chunk (2, 2) is missing.
  static World world(boolean full) {
    World w = new World(false);
    // Only chunk (2, 2) is left out when full is false.
    for (int cx = -2; cx <= 2; cx++)
      for (int cz = -2; cz <= 2; cz++)
        if (full || cx < 2 || cz < 2) chunk(w, cx, cz);
    return w;
  }

  static Chunk chunk(World w, int cx, int cz) {
    return ((ChunkProviderServer) w.func_72863_F()).func_73158_c(cx, cz);
  }

  static void cube(Chunk c, Block b, int lo, int hi) {
    for (int x = lo; x <= hi; x++)
      for (int y = lo; y <= hi; y++)
        for (int z = lo; z <= hi; z++) c.func_150807_a(x, y, z, b, 0);
  }

  static int block(Chunk c, int x, int y, int z) { return c.func_76614_a(EnumSkyBlock.Block, x, y, z); }

  static int sky(Chunk c, int x, int y, int z) { return c.func_76614_a(EnumSkyBlock.Sky, x, y, z); }

  // Lamps at (lx, 8, 8) inside the stone box 4..12: the inside is lit 15 - distance, sky stays dark.
  static void assertLamps(Chunk c, int... lamps) {
    for (int x = 4; x <= 13; x++)
      for (int y = 4; y <= 13; y++)
        for (int z = 4; z <= 13; z++) {
          // The air inside runs from 5 to 11 on each axis. The stone shell at 4 and 12 and the
          // layer at 13 must hold no block light. With lamps at 8 and 10, (10, 9, 8) gets max(15 -
          // 2 - 1, 15 - 0 - 1) = 14.
          boolean in = x > 4 && x < 12 && y > 4 && y < 12 && z > 4 && z < 12;
          int light = 0;
          for (int lx : lamps) light = Math.max(light, 15 - Math.abs(x - lx) - Math.abs(y - 8) - Math.abs(z - 8));
          assertEquals(in ? light : 0, block(c, x, y, z), x + "," + y + "," + z);
          if (in) assertEquals(0, sky(c, x, y, z));
        }
  }

  @Test
  void canBlockSeeSkyLightsEnclosedLampsAndDarkensAfterRemoval() {
    World w = world(true);
    Chunk c = chunk(w, 0, 0);
    cube(c, STONE, 4, 12);
    cube(c, AIR, 5, 11);
    for (int i = 4; i <= 12; i++)
      for (int k = 4; k <= 12; k++) c.field_76634_f[k << 4 | i] = 13;
    for (int lx : new int[] {8, 10}) {
      c.func_150807_a(lx, 8, 8, LAMP, 0);
      assertTrue(Hooks.canBlockSeeSky(w, lx, 8, 8));
    }
    assertLamps(c, 8, 10);
    c.func_150807_a(8, 8, 8, AIR, 0);
    // Removing the lamp at 8 must darken its side while the lamp at 10 keeps its light.
    assertTrue(Hooks.canBlockSeeSky(w, 8, 8, 8));
    assertLamps(c, 10);
    c.func_150807_a(10, 8, 8, AIR, 0);
    Hooks.canBlockSeeSky(w, 10, 8, 8);
    assertLamps(c);
  }

  @Test
  void updateLightingColumnRaisesAndLowersHeightAndSkyLight() {
    Chunk c = chunk(world(true), 0, 0);
    c.func_150807_a(8, 10, 8, STONE, 0);
    Hooks.updateLightingColumn(c, 8, 11, 8);
    c.func_150807_a(8, 20, 8, STONE, 0);
    Hooks.updateLightingColumn(c, 8, 21, 8);
    assertEquals(21, c.field_76634_f[8 << 4 | 8]);
    // With stone at 10 and 20 the column value becomes 21, one above the top stone. Sky light is 0
    // inside that stone, 15 just above it and 14 from 11 to 19.
    for (int y = 11; y <= 21; y++) assertEquals(y == 20 ? 0 : y == 21 ? 15 : 14, sky(c, 8, y, 8));
    c.func_150807_a(8, 20, 8, AIR, 0);
    Hooks.updateLightingColumn(c, 8, 20, 8);
    // Removing the top stone drops the value back to 11, above the stone at 10, and the whole
    // column from 11 to 21 gets 15.
    assertEquals(11, c.field_76634_f[8 << 4 | 8]);
    for (int y = 11; y <= 21; y++) assertEquals(15, sky(c, 8, y, 8));
  }

  @Test
  void onChunkLoadLightsBuriedLampWithAllNeighboursLoaded() {
    Chunk c = chunk(world(true), 0, 0);
    c.func_150807_a(8, 10, 8, STONE, 0);
    c.func_150807_a(8, 5, 8, LAMP, 0);
    c.field_76634_f[8 << 4 | 8] = 11;
    Hooks.onChunkLoad(c);
    assertTrue(c.field_76646_k);
    assertTrue(c.field_150814_l);
    assertEquals(15, block(c, 8, 5, 8));
    // The lamp gives 15 at its own block and 13 two blocks up.
    assertEquals(13, block(c, 8, 7, 8));
  }

  @Test
  void missingChunkWithin17BlocksSkipsAllLighting() {
    World w = world(false);
    Chunk c = chunk(w, 0, 0);
    c.func_150807_a(8, 5, 8, LAMP, 0);
    c.func_150807_a(15, 5, 15, LAMP, 0);
    c.field_76639_c[8 << 4 | 8] = true;
    Hooks.onChunkLoad(c);
    assertTrue(c.field_76646_k);
    // field_76646_k is set but field_150814_l is not, and the lamp stays unlit.
    assertFalse(c.field_150814_l);
    assertEquals(0, block(c, 8, 5, 8));
    Hooks.recheckChunkGaps(c, false);
    assertTrue(c.field_76639_c[8 << 4 | 8]);
    // Chunk (2, 2) starts at block 32. From 15 that is 17 blocks, so the lamp there is refused,
    // while from 14 it is 18 and canBlockSeeSky succeeds.
    assertFalse(Hooks.canBlockSeeSky(w, 15, 5, 15));
    assertEquals(0, block(c, 15, 5, 15));
    assertTrue(Hooks.canBlockSeeSky(w, 14, 5, 14));
  }

  @Test
  void recheckChunkGapsClearsRelitColumnsOnePerSingleStep() throws Exception {
    Chunk c = chunk(world(true), 0, 0);
    c.func_150807_a(8, 20, 8, STONE, 0);
    c.field_76634_f[8 << 4 | 8] = 21;
    c.field_76639_c[8 << 4 | 8] = c.field_76639_c[3 << 4 | 3] = true;
    Field modified = ReflectUtil.getAccessibleField(Chunk.class, "field_76650_s");
    modified.setBoolean(c, true);
    // The first call clears the flag of column (3, 3) but leaves (8, 8), which still has sky light
    // 0 under the stone at 20.
    Hooks.recheckChunkGaps(c, true);
    assertFalse(c.field_76639_c[3 << 4 | 3]);
    assertTrue(c.field_76639_c[8 << 4 | 8]);
    assertEquals(0, sky(c, 8, 19, 8));
    // The second call clears (8, 8): sky light is 14 below the stone and 15 beside it.
    Hooks.recheckChunkGaps(c, true);
    assertFalse(c.field_76639_c[8 << 4 | 8]);
    assertEquals(14, sky(c, 8, 19, 8));
    assertEquals(15, sky(c, 9, 19, 8));
    assertTrue(modified.getBoolean(c));
    // field_76650_s stays set through the calls with true and is cleared by the call with false.
    Hooks.recheckChunkGaps(c, false);
    assertFalse(modified.getBoolean(c));
  }

  static void assertCounts(Chunk c, int section, int blocks, int ticks) throws Exception {
    ExtendedBlockStorage s = c.func_76587_i()[section];
    Hooks.countBlocks(s);
    assertEquals(blocks, ReflectUtil.getAccessibleField(ExtendedBlockStorage.class, "field_76682_b").getInt(s));
    assertEquals(ticks, ReflectUtil.getAccessibleField(ExtendedBlockStorage.class, "field_76683_c").getInt(s));
  }

  @Test
  void countBlocksCountsBlocksTickersHighIdsAndLateBlocks() throws Exception {
    Chunk c = new Chunk(new World(false), 0, 0);
    c.func_150807_a(0, 0, 0, STONE, 0);
    c.func_150807_a(1, 0, 0, STONE, 0);
    c.func_150807_a(2, 0, 0, TICK, 0);
    c.func_150807_a(0, 16, 0, HIGH, 0);
    c.func_150807_a(1, 16, 0, STONE, 0);
    c.func_150807_a(2, 16, 0, TICK, 0);
    c.func_150807_a(3, 16, 0, HIGH, 0);
    // Section 0 has STONE, STONE and TICK: three blocks, one ticking. Section 1 holds two HIGH, a
    // STONE and a TICK: four blocks, still one ticking, so id 300 is not read as 44.
    assertCounts(c, 0, 3, 1);
    assertCounts(c, 1, 4, 1);
    Block late = new Block(0, 0, true);
    GameData.getBlockRegistry().add(5, late);
    c.func_150807_a(3, 0, 0, late, 0);
    // The late block is not counted until onModIdMapping runs; then section 0 reports 4 blocks, 2
    // of them ticking.
    assertCounts(c, 0, 3, 1);
    new MiteRenMod().onModIdMapping(new FMLModIdMappingEvent());
    assertCounts(c, 0, 4, 2);
  }

  @Test
  void removeAllOptimizedDropsExactlyTheUnloadedEntries() {
    List<TileEntity> pending = new ArrayList<>(), kept = new ArrayList<>(), unload = new ArrayList<>();
    for (int i = 0; i < 150; i++) {
      TileEntity t = new TileEntity();
      pending.add(t);
      (i % 15 == 0 ? unload : kept).add(t);
    }
    // Every 15th of the 150 entries, ten in all, is to be unloaded. One of them also appears twice
    // in pending, and unload gets an entry pending lacks; all copies must go.
    pending.add(unload.get(3));
    unload.add(new TileEntity());
    assertTrue(Hooks.removeAllOptimized(pending, unload));
    assertEquals(kept, pending);
    // Nothing is left to remove, so the second call returns false.
    assertFalse(Hooks.removeAllOptimized(pending, unload));
  }

  static TileEntity te(int x, int z, boolean invalid) {
    TileEntity t = new TileEntity();
    t.field_145851_c = x;
    t.field_145848_d = 7;
    t.field_145849_e = z;
    if (invalid) t.func_145843_s();
    return t;
  }

  @Test
  void fixTileEntityListAddsValidOnceAndRemovesInvalidFromLoadedChunks() {
    for (int n = 3; n <= 4; n++) {
      World w = new World(false);
      TileEntity known = te(1, 1, false), added = te(2, 2, false), inLoaded = te(-1, 3, false);
      // inLoaded sits at local (15, 7, 3) of chunk (-1, 0), which is world (-1, 7, 3), and is
      // marked with func_145843_s only after being placed.
      chunk(w, -1, 0).func_150812_a(15, 7, 3, inLoaded);
      inLoaded.func_145843_s();
      w.field_147482_g.add(known);
      List<TileEntity> pending = new ArrayList<>(
          Arrays.asList(known, added, inLoaded, te(100, 3, true)).subList(0, n));
      Hooks.fixTileEntityList(w, pending);
      // known was already in the list and appears once, added is appended, inLoaded leaves the
      // chunk's map, and pending is emptied.
      assertEquals(Arrays.asList(known, added), w.field_147482_g);
      assertTrue(chunk(w, -1, 0).field_150816_i.isEmpty());
      assertTrue(pending.isEmpty());
    }
  }

  @Test
  void generateUuidGivesDifferentIds() {
    assertNotEquals(Hooks.generateUuid(), Hooks.generateUuid());
  }

  @Test
  void blendColorsFastIsGammaCorrectAndCutsOutAlpha() {
    int w = 0xFFFFFFFF, k = 0xFF000000, red = 0xFFFF0000, faint = 0x50FFFFFF;
    assertEquals(w, Hooks.blendColorsFast(w, w, w, w, false));
    // Two black and two white pixels blend to 0xBA per channel, not the linear midpoint near 0x7F.
    assertEquals(0xFFBABABA, Hooks.blendColorsFast(k, k, w, w, false));
    // With cutout on, one clear white pixel and three opaque red ones give alpha 0xDF and pure
    // red; four pixels of alpha 0x50 give alpha 0.
    assertEquals(0xDFDF0000, Hooks.blendColorsFast(0x00FFFFFF, red, red, red, true));
    assertEquals(0x00FFFFFF, Hooks.blendColorsFast(faint, faint, faint, faint, true));
  }
}
