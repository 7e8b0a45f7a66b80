/*
 * Drives the texture hooks as the game would and checks the results in memory and in GL.
 * Hooks.stitchSprite and Hooks.onStitch build the layout and the StitchedAtlasState that
 * TextureAtlasOptimizer keeps per map. Hooks.onTextureMapStitch collects animation frames, and
 * render ticks move the map onto a spare GL texture. DynamicTexture updates alternate between two
 * textures. Every sprite pixel encodes its frame seed, mip level and index, so holds can tell a
 * misplaced or stale pixel.
 */
package miteren;

import static org.junit.jupiter.api.Assertions.*;

import cpw.mods.fml.common.FMLCommonHandler;
import cpw.mods.fml.common.gameevent.TickEvent;
import java.awt.Rectangle;
import java.io.StringWriter;
import java.nio.IntBuffer;
import java.util.*;
import miteren.util.ReflectUtil;
import net.minecraft.client.renderer.texture.*;
import org.apache.logging.log4j.core.Logger;
import org.apache.logging.log4j.core.appender.WriterAppender;
import org.junit.jupiter.api.*;
import org.lwjgl.opengl.GL11;

class TextureHooksTest {
  static final StringWriter log = new StringWriter();
  /**
   * seed grows by one per frame built, so no two frames share pixel values. atlasW and atlasH are
   * overwritten by every stitch call, and shows reads them.
   */
  static int seed, atlasW, atlasH;

  @BeforeAll
  static void init() {
    new LoadingPlugin();
    // Messages from LoadingPlugin.logger land in log, which the mipmap warning test reads.
    WriterAppender a = WriterAppender.newBuilder().setName("t").setTarget(log).build();
    a.start();
    ((Logger) LoadingPlugin.logger).addAppender(a);
    TextureAtlasOptimizer.registerHandlers();
  }

  static TextureAtlasSprite sprite(int w, int h, int levels, int frames) {
    int[][][] f = new int[frames][levels][];
    for (int[][] fr : f) {
      seed++;
      for (int l = 0; l < levels; l++) {
        fr[l] = new int[(w >> l) * (h >> l)];
        // Pixel i of level l in a frame with seed s is s << 20 | l << 16 | i; seed 3, level 1,
        // pixel 5 gives 0x310005. Values stay distinct while a level has fewer than 65536 pixels.
        for (int i = 0; i < fr[l].length; i++) fr[l][i] = seed << 20 | l << 16 | i;
      }
    }
    return new TextureAtlasSprite("s" + w + "x" + h, w, h, f);
  }

  // Stitches as the game does, places each sprite at its slot and checks slots: all there, inside, no overlap.
  static Map<TextureAtlasSprite, Rectangle> stitch(TextureMap map, int mip, TextureAtlasSprite... sprites) {
    map.func_147633_a(mip);
    Stitcher st = new Stitcher();
    for (TextureAtlasSprite s : sprites) Hooks.stitchSprite(st, s);
    Hooks.onStitch(st, map);
    atlasW = st.func_110935_a();
    atlasH = st.func_110936_b();
    Map<TextureAtlasSprite, Rectangle> at = new HashMap<>();
    for (Object o : st.func_94309_g()) {
      Stitcher$Slot slot = (Stitcher$Slot) o;
      TextureAtlasSprite s = slot.func_94183_a().func_98150_a();
      Rectangle r = new Rectangle(slot.func_94186_b(), slot.func_94185_c(), s.func_94211_a(), s.func_94216_b());
      assertTrue(new Rectangle(atlasW, atlasH).contains(r), "outside " + r);
      for (Rectangle q : at.values()) assertFalse(q.intersects(r), q + " overlaps " + r);
      at.put(s, r);
      s.func_110971_a(atlasW, atlasH, r.x, r.y, false);
    }
    assertEquals(sprites.length, at.size());
    return at;
  }

  static StitchedAtlasState state(TextureMap map) {
    return (StitchedAtlasState) TextureAtlasOptimizer.atlasStates.get(map);
  }

  static void alloc(int id, int w, int h, int levels) {
    GL11.glBindTexture(3553, id);
    // Reserves each mip level at w >> l by h >> l with no pixel data; 64 by 32 with three levels
    // gives 64x32, 32x16 and 16x8.
    for (int l = 0; l < levels; l++) GL11.glTexImage2D(3553, l, 6408, w >> l, h >> l, 0, 32993, 33639, null);
  }

  static boolean holds(int[][] buf, int width, TextureAtlasSprite s, int frame, int x, int y) {
    int[][] f = s.func_147965_a(frame);
    for (int l = 0; l < f.length; l++) {
      // Both the sprite's place and the buffer width shift right by the level. At level 1, a
      // sprite at (32, 16) in a 64-wide atlas starts at row 8, column 16 of a 32-wide buffer.
      int w = s.func_94211_a() >> l;
      for (int i = 0; i < f[l].length; i++)
        if (buf[l][((y >> l) + i / w) * (width >> l) + (x >> l) + i % w] != f[l][i]) return false;
    }
    return true;
  }

  static boolean shows(int id, Map<TextureAtlasSprite, Rectangle> at, int frame, TextureAtlasSprite... sprites) {
    GL11.glBindTexture(3553, id);
    // The level count comes from the first sprite's frame 0, and positions are read against atlasW
    // from the last stitch.
    int[][] gl = new int[sprites[0].func_147965_a(0).length][];
    for (int l = 0; l < gl.length; l++) {
      gl[l] = new int[GL11.glGetTexLevelParameteri(3553, l, 4096) * GL11.glGetTexLevelParameteri(3553, l, 4097)];
      GL11.glGetTexImage(3553, l, 32993, 33639, IntBuffer.wrap(gl[l]));
    }
    for (TextureAtlasSprite s : sprites)
      if (!holds(gl, atlasW, s, frame, at.get(s).x, at.get(s).y)) return false;
    return true;
  }

  static void tick(TickEvent.Phase phase) {
    FMLCommonHandler.instance().bus().post(new TickEvent.RenderTickEvent(phase));
  }

  @Test
  void stitchPlacesSpritesAndFillsDynamicBlock() {
    TextureMap map = new TextureMap(0);
    TextureAtlasSprite a = sprite(16, 16, 3, 2), b = sprite(32, 16, 3, 2);
    Map<TextureAtlasSprite, Rectangle> at = stitch(map, 2, a, b, sprite(16, 16, 3, 1), sprite(32, 32, 3, 1), sprite(64, 32, 3, 1));
    StitchedAtlasState state = state(map);
    // The animated sprites a and b must lie inside the block at origin sized by the main packer.
    // Every sprite inside that block must appear in mipData at its offset from the block.
    Rectangle block = new Rectangle(state.origin.x, state.origin.y, state.mainPacker.width, state.mainPacker.height);
    assertTrue(block.contains(at.get(a)) && block.contains(at.get(b)));
    assertEquals(3, state.mipData.length);
    for (Map.Entry<TextureAtlasSprite, Rectangle> e : at.entrySet()) {
      Rectangle r = e.getValue();
      if (block.contains(r)) assertTrue(holds(state.mipData, block.width, e.getKey(), 0, r.x - block.x, r.y - block.y));
    }
  }

  @Test
  void spriteTooSmallForMipmapsLogsWarning() {
    log.getBuffer().setLength(0);
    stitch(new TextureMap(0), 0, sprite(16, 16, 1, 2), sprite(16, 32, 1, 1));
    assertFalse(log.toString().contains("too small"));
    stitch(new TextureMap(0), 0, sprite(16, 16, 1, 2), sprite(8, 8, 1, 1));
    assertTrue(log.toString().contains("The sprite s8x8 caused the mipmap level to drop from 4 to 3"), log.toString());
  }

  @Test
  void spritesBeyondLargestTextureSizeCannotFit() {
    List<TextureAtlasSprite> big = new ArrayList<>(Collections.singletonList(sprite(16, 16, 1, 2)));
    for (int i = 0; i < 12; i++) big.add(new TextureAtlasSprite("big", 4096, 4096));
    stitch(new TextureMap(0), 0, big.toArray(new TextureAtlasSprite[0]));
    // 16384 / 4096 = 4, so the atlas has 16 cells of that size. Twelve big sprites plus the small
    // one fit, while sixteen plus the small one cannot.
    assertEquals(16384, atlasW);
    assertEquals(16384, atlasH);
    for (int i = 0; i < 4; i++) big.add(new TextureAtlasSprite("big", 4096, 4096));
    RuntimeException e = assertThrows(RuntimeException.class, () -> stitch(new TextureMap(0), 0, big.toArray(new TextureAtlasSprite[0])));
    assertTrue(e.getMessage().startsWith("Can't fit all textures"), e.getMessage());
  }

  @Test
  void runsOfEqualNonPowerOfTwoSizesPackWithoutOverlap() {
    // Twenty-six 48 by 48 sprites and the 40 and 24 sizes must come out of stitch with its own
    // bounds and overlap checks passing.
    List<TextureAtlasSprite> s = new ArrayList<>(Collections.singletonList(sprite(16, 16, 1, 2)));
    for (int i = 0; i < 26; i++) s.add(sprite(48, 48, 1, 1));
    s.add(sprite(40, 40, 1, 1));
    s.add(sprite(40, 24, 1, 1));
    s.add(sprite(24, 24, 1, 1));
    stitch(new TextureMap(0), 0, s.toArray(new TextureAtlasSprite[0]));
  }

  @Test
  void atlasOfStillSpritesStitches() {
    TextureMap map = new TextureMap(0);
    // None of these sprites has a second frame. The stitch runs on its own thread and fails if it
    // takes longer than five seconds.
    assertTimeoutPreemptively(java.time.Duration.ofSeconds(5), () -> stitch(map, 2, sprite(16, 16, 3, 1), sprite(32, 16, 3, 1), sprite(64, 64, 3, 1), sprite(48, 48, 3, 1), sprite(48, 48, 3, 1)));
  }

  @Test
  void animationIsCollectedThenUploadedOncePerRenderTick() throws Exception {
    TextureMap map = new TextureMap(0);
    TextureAtlasSprite a = sprite(16, 16, 3, 2), b = sprite(32, 16, 3, 2);
    Map<TextureAtlasSprite, Rectangle> at = stitch(map, 2, a, b, sprite(64, 64, 3, 1));
    int atlas = map.func_110552_b();
    alloc(atlas, atlasW, atlasH, 3);
    StitchedAtlasState state = state(map);
    ((List) ReflectUtil.getAccessibleField(TextureMap.class, "field_94258_i").get(map)).addAll(Arrays.asList(a, b));
    Hooks.onTextureMapStitch(map);
    // After one collection both sprites hold frame 1 in mipData, while the GL atlas does not show
    // it yet.
    for (TextureAtlasSprite s : new TextureAtlasSprite[] {a, b})
      assertTrue(holds(state.mipData, state.mainPacker.width, s, 1, at.get(s).x - state.origin.x, at.get(s).y - state.origin.y));
    assertFalse(shows(atlas, at, 1, a) || shows(atlas, at, 1, b));
    // An END tick leaves the map on its own texture. The START tick then moves it to a spare that
    // shows frame 1, while state.glTextureId keeps the first id.
    tick(TickEvent.Phase.END);
    assertEquals(atlas, map.func_110552_b());
    tick(TickEvent.Phase.START);
    int spare = map.func_110552_b();
    assertNotEquals(atlas, spare);
    assertEquals(atlas, state.glTextureId);
    assertTrue(shows(spare, at, 1, a, b));
    // A START tick with no new collection keeps the spare.
    tick(TickEvent.Phase.START);
    assertEquals(spare, map.func_110552_b());
    // With two frames, the second collection wraps back to frame 0, and the next START tick
    // returns the map to its first texture.
    Hooks.onTextureMapStitch(map);
    tick(TickEvent.Phase.START);
    assertEquals(atlas, map.func_110552_b());
    assertTrue(shows(atlas, at, 0, a, b));
  }

  @Test
  void uploadToBoundAtlasAlsoReachesItsSpare() {
    TextureMap map = new TextureMap(0);
    TextureAtlasSprite c = sprite(32, 32, 2, 1);
    Map<TextureAtlasSprite, Rectangle> at = stitch(map, 1, sprite(16, 16, 2, 2), c);
    StitchedAtlasState state = state(map);
    alloc(GL11.glGenTextures(), 32, 32, 2);
    // An upload while an unrelated texture is bound creates no spare, so glTextureId stays -1.
    TextureUtil.func_147955_a(c.func_147965_a(0), 32, 32, 0, 0, false, false);
    assertEquals(-1, state.glTextureId);
    int atlas = map.func_110552_b();
    alloc(atlas, atlasW, atlasH, 2);
    // Uploading into the bound atlas creates a spare holding the same pixels, and its id is
    // recorded in glTextureId.
    TextureUtil.func_147955_a(c.func_147965_a(0), 32, 32, at.get(c).x, at.get(c).y, false, false);
    assertEquals(atlas, GL11.glGetInteger(32873));
    int spare = state.glTextureId;
    assertTrue(shows(atlas, at, 0, c) && shows(spare, at, 0, c));
    // Binding the map through the hook deletes the spare and keeps the atlas.
    assertFalse(Hooks.onTextureBind(map));
    assertFalse(GL11.glIsTexture(spare));
    assertTrue(GL11.glIsTexture(atlas));
    GL11.glBindTexture(3553, atlas);
    TextureUtil.func_147955_a(c.func_147965_a(0), 32, 32, at.get(c).x, at.get(c).y, false, false);
    spare = state.glTextureId;
    // The upload makes a new spare, and restitching the map deletes it.
    stitch(map, 1, sprite(16, 16, 2, 2));
    assertFalse(GL11.glIsTexture(spare));
  }

  @Test
  void dynamicTextureSwapsWithOneSpareFreedOnDelete() {
    DynamicTexture t = new DynamicTexture(16, 8);
    int own = t.func_110552_b();
    // The first update returns false and moves the texture onto a spare; the two queried level
    // parameters then match the 16 and 8 given to the constructor.
    assertFalse(Hooks.onDynamicTextureUpdate(t));
    int spare = t.func_110552_b();
    assertNotEquals(own, spare);
    GL11.glBindTexture(3553, spare);
    assertEquals(16, GL11.glGetTexLevelParameteri(3553, 0, 4096));
    assertEquals(8, GL11.glGetTexLevelParameteri(3553, 0, 4097));
    Hooks.onDynamicTextureUpdate(t);
    assertEquals(own, t.func_110552_b());
    Hooks.onDynamicTextureUpdate(t);
    assertEquals(spare, t.func_110552_b());
    // Binding deletes the texture not in use, here the own one, and keeps the current spare.
    assertFalse(Hooks.onTextureBind(t));
    assertFalse(GL11.glIsTexture(own));
    assertTrue(GL11.glIsTexture(spare));
  }
}
