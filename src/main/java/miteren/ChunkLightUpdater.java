/*
 * Maintains sky light for chunks, reading heights and loaded state through a ChunkNeighborhood so
 * that work can reach into adjacent chunks. initReflection must run first: recheckGaps writes
 * through modifiedField and populateChunkLighting calls propagateEdgeMethod, and both are null
 * until then. recheckGaps handles the columns flagged in field_76639_c, updateHeight recomputes
 * one column's height and rewrites its light, and populateChunkLighting does the initial
 * per-column pass. The first two end in fillSkyLight, which propagates sky light over a vertical
 * range.
 */
package miteren;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import miteren.util.ChunkNeighborhood;
import miteren.util.ReflectUtil;

import net.minecraft.profiler.Profiler;
import net.minecraft.world.EnumSkyBlock;
import net.minecraft.world.World;
import net.minecraft.world.chunk.Chunk;
import net.minecraft.world.chunk.storage.ExtendedBlockStorage;

public class ChunkLightUpdater {
  private static Method propagateEdgeMethod;
  private static Field modifiedField;

  public static void initReflection() {
    try {
      propagateEdgeMethod = Chunk.class.getDeclaredMethod("func_150801_a", int.class);
      propagateEdgeMethod.setAccessible(true);

      modifiedField = Chunk.class.getDeclaredField("field_76650_s");
      modifiedField.setAccessible(true);
    } catch (Exception ex) {
      throw new RuntimeException("Reflection error", ex);
    }
  }

  public static boolean isSkyBlocked(World world, int blockX, int blockY, int blockZ) {
    return ChunkNeighborhood.forChunkAt(world, blockX, blockZ).computeLight(blockX, blockY, blockZ);
  }

  public static void recheckGaps(Chunk chunk, boolean skipTillDone) {
    Profiler profiler = chunk.field_76637_e.field_72984_F;

    profiler.func_76320_a("recheckGaps");

    ChunkNeighborhood neighborhood = ChunkNeighborhood.forChunk(chunk);

    // Requires every chunk within 17 blocks of this chunk's 16x16 area, from y 0 to 63, to be
    // loaded; otherwise the flags stay set and the work is retried on a later call.
    if (!neighborhood.isAreaLoaded((chunk.field_76635_g << 4) - 17, 0,
                        (chunk.field_76647_h << 4) - 17, (chunk.field_76635_g << 4) + 15 + 17, 63,
                        (chunk.field_76647_h << 4) + 15 + 17)) {
      profiler.func_76319_b();

      return;
    }

    for (int x = 0; x < 16; x++) {
      for (int z = 0; z < 16; z++) {
        if (chunk.field_76639_c[(x + (z << 4))]) {
          chunk.field_76639_c[(x + (z << 4))] = false;

          int top = chunk.func_76611_b(x, z);
          int blockX = (chunk.field_76635_g << 4) + x;
          int blockZ = (chunk.field_76647_h << 4) + z;

          // low becomes the smallest of the four neighbouring column heights, and this column is
          // relit against it.
          int low = neighborhood.getHeightAt(blockX - 1, blockZ);
          int southwest = neighborhood.getHeightAt(blockX + 1, blockZ);
          int northwest = neighborhood.getHeightAt(blockX, blockZ - 1);
          int southeast = neighborhood.getHeightAt(blockX, blockZ + 1);

          if (southwest < low) {
            low = southwest;
          }

          if (northwest < low) {
            low = northwest;
          }

          if (southeast < low) {
            low = southeast;
          }

          spreadSkyLight(chunk, neighborhood, blockX, blockZ, low);
          spreadSkyLight(chunk, neighborhood, blockX - 1, blockZ, top);
          spreadSkyLight(chunk, neighborhood, blockX + 1, blockZ, top);
          spreadSkyLight(chunk, neighborhood, blockX, blockZ - 1, top);
          spreadSkyLight(chunk, neighborhood, blockX, blockZ + 1, top);

          // In single-step mode only one flagged column is handled per call and field_76650_s is
          // left set, so it is cleared only when a call completes the whole loop.
          if (skipTillDone) {
            profiler.func_76319_b();

            return;
          }
        }
      }
    }

    try {
      modifiedField.setBoolean(chunk, false);
    } catch (Exception ex) {
      throw new RuntimeException(ex);
    }

    profiler.func_76319_b();
  }

  private static void spreadSkyLight(Chunk chunk,
                                     ChunkNeighborhood neighborhood, int blockX, int blockZ,
                                     int newTop) {
    // Columns outside the world bounds count as height 64, unloaded chunks as 0
    int oldTop = ReflectUtil.isValidChunkPos(blockX, blockZ) ? neighborhood.isChunkLoaded(
        blockX >> 4, blockZ >> 4) ? neighborhood.getChunk(blockX >> 4, blockZ >> 4).func_76611_b(blockX & 0xF, blockZ & 0xF) : 0 : 64;

    // Relights the span between the two heights, including the higher one: oldTop 70 and newTop 64
    // relight y 64 through 70. Equal heights do nothing.
    if (oldTop > newTop) {
      fillSkyLight(chunk, neighborhood, blockX, blockZ, newTop, oldTop + 1);
    } else if (oldTop < newTop) {
      fillSkyLight(chunk, neighborhood, blockX, blockZ, oldTop, newTop + 1);
    }
  }

  private static void fillSkyLight(Chunk chunk,
                                   ChunkNeighborhood neighborhood, int blockX, int blockZ,
                                   int bottom, int top) {
    // Skips empty ranges and columns whose surrounding 16-block radius is not loaded; the flag set
    // afterwards is on the chunk passed in, even when the column lies in a neighbour.
    if ((top > bottom) && neighborhood.isAreaLoaded(blockX, 0, blockZ, 16)) {
      for (int y = bottom; y < top; y++) {
        neighborhood.propagateLight(EnumSkyBlock.Sky, blockX, y, blockZ);
      }

      chunk.field_76643_l = true;
    }
  }

  public static void updateHeight(Chunk chunk, int blockX, int topY,
                                  int blockZ) {
    // blockX and blockZ are local 0..15 here, giving index z * 16 + x, and the stored height is
    // masked to 0..255.
    int columnIndex = blockZ << 4 | blockX;
    int top = chunk.field_76634_f[columnIndex] & 255;
    int newTop = top;

    if (topY > top) {
      newTop = topY;
    }

    // Walks down from the higher of the stored height and topY until the block below has a
    // non-zero func_150808_b. With stored 64, topY 70, and zeros at y 69..65 above a non-zero
    // block at 64, the new height is 65.
    while ((newTop > 0) && (chunk.func_150808_b(blockX, newTop - 1, blockZ) == 0)) {
      newTop--;
    }

    if (newTop != top) {
      chunk.field_76637_e.func_72975_g(blockX + (chunk.field_76635_g << 4), blockZ + (chunk.field_76647_h << 4), newTop, top);
      chunk.field_76634_f[columnIndex] = newTop;

      int oldRange = top;
      int newRange = newTop;

      int blockX2 = (chunk.field_76635_g << 4) + blockX;
      int blockZ2 = (chunk.field_76647_h << 4) + blockZ;

      // When the provider flag field_76576_e is false, the column between the old and new heights
      // is set to 15 when the height drops and to 0 when it rises; null sections are skipped.
      if (!chunk.field_76637_e.field_73011_w.field_76576_e) {
        ExtendedBlockStorage storage;

        if (newTop < top) {
          for (int y = newTop; y < top; y++) {
            storage = chunk.func_76587_i()[(y >> 4)];

            if (storage != null) {
              storage.func_76657_c(blockX, y & 0xF, blockZ, 15);
              chunk.field_76637_e.func_147479_m((chunk.field_76635_g << 4)
                                                + blockX, y, (chunk.field_76647_h << 4) + blockZ);
            }
          }
        } else {
          for (int y = top; y < newTop; y++) {
            storage = chunk.func_76587_i()[(y >> 4)];

            if (storage != null) {
              storage.func_76657_c(blockX, y & 0xF, blockZ, 0);
              chunk.field_76637_e.func_147479_m((chunk.field_76635_g << 4)
                                                + blockX, y, (chunk.field_76647_h << 4) + blockZ);
            }
          }
        }

        // Fade the sky light out below the new top by each block's opacity
        int y = 15;

        // Each step down subtracts the block's func_150808_b value, counting 0 as 1, and clamps at
        // 0. Under blocks of value 0, 0 and 3 the values written are 14, 13 and 10. The loop ends
        // at light 0 or y 0.
        while ((newTop > 0) && (y > 0)) {
          newTop--;

          int opacity = chunk.func_150808_b(blockX, newTop, blockZ);

          if (opacity == 0) {
            opacity = 1;
          }

          y -= opacity;

          if (y < 0) {
            y = 0;
          }

          storage = chunk.func_76587_i()[(newTop >> 4)];

          if (storage != null) {
            storage.func_76657_c(blockX, newTop & 0xF, blockZ, y);
          }
        }

        // The fade loop consumed newTop, so it is reloaded from the height array written above.
        newTop = chunk.field_76634_f[columnIndex];
      }

      if (newTop < top) {
        oldRange = newTop;
        newRange = top;
      }

      if (newTop < chunk.field_82912_p) {
        chunk.field_82912_p = newTop;
      }

      if (!chunk.field_76637_e.field_73011_w.field_76576_e) {
        ChunkNeighborhood neighborhood = ChunkNeighborhood.forChunk(chunk);

        // The column and its four neighbours are relit over the changed range, from the lower
        // height to the higher one, even when the neighbours lie in other chunks.
        fillSkyLight(chunk, neighborhood, blockX2 - 1, blockZ2, oldRange, newRange);
        fillSkyLight(chunk, neighborhood, blockX2 + 1, blockZ2, oldRange, newRange);
        fillSkyLight(chunk, neighborhood, blockX2, blockZ2 - 1, oldRange, newRange);
        fillSkyLight(chunk, neighborhood, blockX2, blockZ2 + 1, oldRange, newRange);
        fillSkyLight(chunk, neighborhood, blockX2, blockZ2, oldRange, newRange);
      }

      chunk.field_76643_l = true;
    }
  }

  public static void populateChunkLighting(Chunk chunk) {
    // Both flags start true; field_150814_l is cleared again if the area check fails or a column
    // fails.
    chunk.field_76646_k = true;
    chunk.field_150814_l = true;

    if (!chunk.field_76637_e.field_73011_w.field_76576_e) {
      ChunkNeighborhood neighborhood = ChunkNeighborhood.forChunk(chunk);

      int y, opacity;
      if (neighborhood.isAreaLoaded((chunk.field_76635_g << 4) - 17, 0, (chunk.field_76647_h << 4) - 17,
                          (chunk.field_76635_g << 4) + 15 + 17, 63, (chunk.field_76647_h << 4) + 15 + 17)) {
        for (int x = 0; x < 16; x++) {
          for (int z = 0; z < 16; z++) {
            // The scan starts at func_76625_h() plus 15. It continues while y is above 63, or
            // while y is above 0 until a block with func_150808_b of 255 is met below y 63.
            int top = chunk.func_76625_h();

            boolean ok = false;
            boolean openAir = false;
            boolean failed = false;
            y = top + 16 - 1;

            while ((y > 63) || ((y > 0) && (!openAir))) {
              opacity = chunk.func_150808_b(x, y, z);

              if ((opacity == 255) && (y < 63)) {
                openAir = true;
              }

              // The first non-zero block only sets ok. After that, computeLight must return true
              // for every zero-value block, and a false result marks the column failed.
              if ((!ok) && (opacity > 0)) {
                ok = true;
                y--;
              } else if ((!ok) || (opacity != 0)
                         || (neighborhood.computeLight((chunk.field_76635_g << 4) + x, y,
                                            (chunk.field_76647_h << 4) + z))) {
                y--;
              } else {
                failed = true;
                break;
              }
            }

            // Relight the remaining light-emitting blocks below the scanned range
            if (!failed) {
              while (y > 0) {
                if (chunk.func_150810_a(x, y, z).func_149750_m() > 0) {
                  neighborhood.computeLight((chunk.field_76635_g << 4) + x, y,
                                 (chunk.field_76647_h << 4) + z);
                }

                y--;
              }
            }

            // A failure clears field_150814_l and leaves the z loop, so the neighbour edge calls
            // below are skipped.
            if (failed) {
              assert false;

              chunk.field_150814_l = false;
              break;
            }
          }
        }

        // After a successful pass, func_150801_a is invoked on the x-1, x+1, z-1 and z+1
        // neighbours with 3, 1, 0 and 2 respectively; reflection errors are rethrown unchecked.
        if (chunk.field_150814_l) {
          Chunk chunk2;
          Chunk chunk3;
          Chunk chunk4;
          Chunk chunk5;
          try {
            chunk2 = neighborhood.getChunk(chunk.field_76635_g - 1,
                                      chunk.field_76647_h);
            propagateEdgeMethod.invoke(chunk2, new Object[]{3});
            chunk3 = neighborhood.getChunk(chunk.field_76635_g + 1,
                                      chunk.field_76647_h);
            propagateEdgeMethod.invoke(chunk3, new Object[]{1});
            chunk4 = neighborhood.getChunk(chunk.field_76635_g, chunk.field_76647_h - 1);
            propagateEdgeMethod.invoke(chunk4, new Object[]{0});
            chunk5 = neighborhood.getChunk(chunk.field_76635_g, chunk.field_76647_h + 1);
            propagateEdgeMethod.invoke(chunk5, new Object[]{2});
          } catch (Exception ex) {
            throw new RuntimeException(ex);
          }
        }
      } else {
        chunk.field_150814_l = false;
      }
    }
  }
}
