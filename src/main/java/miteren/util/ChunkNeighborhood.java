/*
 * Caches the chunks in a square grid around one centre chunk and serves block, metadata and light
 * reads from them. Positions outside the grid fall back to the world, and the other IBlockAccess
 * queries go straight to the world. propagateLight recomputes sky or block light around a position
 * in two passes over a queue of packed relative positions. A darkening pass first clears light
 * traced back to a level that dropped; a brightening pass then recomputes the queued positions and
 * spreads any rise to neighbours. The queue lives in one of two shared static buffers, claimed
 * with atomic flags and released at the end.
 */
package miteren.util;

import miteren.MiteRenMod;

import java.util.BitSet;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.block.Block;
import net.minecraft.init.Blocks;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.Facing;
import net.minecraft.util.MathHelper;
import net.minecraft.world.EnumSkyBlock;
import net.minecraft.world.IBlockAccess;
import net.minecraft.world.World;
import net.minecraft.world.biome.BiomeGenBase;
import net.minecraft.world.chunk.Chunk;
import net.minecraftforge.common.util.ForgeDirection;

/**
 A fast, cached alternative to the main world reference for check surrounding blocks when caching computed data such as
 lighting.
 */
public final class ChunkNeighborhood
implements IBlockAccess
{
	//========================================================================================================================
	// Fields:

	private final World world;
	/**
	 * Indexed by getChunkIndex. Slots fill lazily as getChunk or isChunkLoaded find chunks; only
	 * the centre chunk is set in the constructor.
	 */
	private final Chunk[] chunks;
	/**
	 * Marks grid slots whose chunk was found not loaded, so later isChunkLoaded calls answer false
	 * without asking again for the life of this instance; getChunk does not consult it.
	 */
	private final BitSet missingChunks;
	/**
	 * Chunk coordinates of the grid's lowest corner and its width in chunks; the grid spans
	 * originX to originX+size-1, and likewise in z.
	 */
	private final int originX, originZ, size;

	// Two shared work buffers, each claimed by one caller at a time:
	private static final AtomicBoolean primaryBufferInUse = new AtomicBoolean(false);
	/**
	 * Sized 32768, the cap the darkening pass checks before queuing.
	 */
	private static final int[] primaryBuffer = new int[32768];
	private static final AtomicBoolean secondaryBufferInUse = new AtomicBoolean(false);
	private static final int[] secondaryBuffer = new int[32768];

	//========================================================================================================================
	// Accessors:

	public static ChunkNeighborhood forChunk(final Chunk chunk) { return new ChunkNeighborhood(chunk, 2); }

	/**
	 * The centre is whatever chunk world.func_72938_d returns for the block coordinates, and
	 * forChunk uses a radius of 2, giving a 5 by 5 grid of 25 slots.
	 */
	public static ChunkNeighborhood forChunkAt(final World world, final int blockX, final int blockZ) { return forChunk(world.func_72938_d(blockX, blockZ)); }

	//========================================================================================================================
	// Constructor:

	private ChunkNeighborhood(final Chunk chunk, final int neighborRadius)
	{
		world = chunk.field_76637_e;
		// With radius 2 and a centre chunk whose field_76635_g is 10, originX is 8 and size is 5,
		// so the x slots cover chunks 8 to 12.
		originX = chunk.field_76635_g - neighborRadius;
		originZ = chunk.field_76647_h - neighborRadius;
		size = 1 + neighborRadius*2;

		chunks = new Chunk[size*size];
		missingChunks = new BitSet(size*size);

		// The centre always lands in the middle slot, index 2*5+2 = 12 for radius 2, so it is
		// never fetched through the world.
		chunks[getChunkIndex(chunk.field_76635_g, chunk.field_76647_h)] = chunk;
	}

	//========================================================================================================================
	// IBlockAccess implementation:

	@Override
	public final Block func_147439_a(final int x, final int y, final int z) { return ReflectUtil.isValidBlockPos(x, y, z) ? getChunk(x >> 4, z >> 4).func_150810_a(x & 0xF, y, z & 0xF) : Blocks.field_150350_a; }
	/**
	 * Tile entities, brightness, biome and the remaining queries below bypass the chunk cache and
	 * ask the world directly.
	 */
	@Override
	public final TileEntity func_147438_o(final int x, final int y, final int z) { return world.func_147438_o(x, y, z); }
	@Override
	public final int func_72802_i(final int x, final int y, final int z, final int min) { return world.func_72802_i(x, y, z, min); }
	/**
	 * x >> 4 is an arithmetic shift, so x = -1 gives chunk -1 and local x & 0xF = 15; positions
	 * outside the valid range read as metadata 0.
	 */
	@Override
	public final int func_72805_g(final int x, final int y, final int z) { return ReflectUtil.isValidBlockPos(x, y, z) ? getChunk(x >> 4, z >> 4).func_76628_c(x & 0xF, y, z & 0xF) : 0; }
	@Override
	public final int func_72879_k(final int x, final int y, final int z, final int side) { return world.func_72879_k(x, y, z, side); }
	/**
	 * Asks the block found through this cache whether it is air, passing this object as the
	 * access.
	 */
	@Override
	public final boolean func_147437_c(final int x, final int y, final int z) { return func_147439_a(x, y, z).isAir(this, x, y, z); }
	@Override
	public final BiomeGenBase func_72807_a(final int x, final int z) { return world.func_72807_a(x, z); }
	@Override
	public final int func_72800_K() { return world.func_72800_K(); }
	@Override
	public final boolean func_72806_N() { return world.func_72806_N(); }
	@Override
	public final boolean isSideSolid(final int x, final int y, final int z, final ForgeDirection side, final boolean defaultValue) { return world.isSideSolid(x, y, z, side, defaultValue); }

	//========================================================================================================================
	// Lighting:

	public final boolean computeLight(final int x, final int y, final int z) { return false | (world.field_73011_w.field_76576_e ? false : propagateLight(EnumSkyBlock.Sky, x, y, z)) | propagateLight(EnumSkyBlock.Block, x, y, z); }

	/**
	 * Returns false and changes nothing unless every chunk within 17 blocks is loaded, and true
	 * otherwise. computeLight runs it for sky light unless world.field_73011_w.field_76576_e is
	 * set, and always for block light. Its results are joined with | rather than ||, so the block
	 * pass runs even when the sky pass returns true.
	 */
	public final boolean propagateLight(final EnumSkyBlock type, final int x, final int y, final int z)
	{
		if (!isAreaLoaded(x, y, z, 17)) return false;

		int[] checkedPositions;
		// Tries the primary buffer, then the secondary; when other calls hold both, a fresh array
		// is allocated instead.
		if (primaryBufferInUse.compareAndSet(false, true)) checkedPositions = primaryBuffer;
		else if (secondaryBufferInUse.compareAndSet(false, true)) checkedPositions = secondaryBuffer;
		else
		{
			MiteRenMod.logger.warn("lubl alloc failed");
			checkedPositions = new int[32768];
		}
		// currentPositionIndex is the queue head and checkedPositionCount its tail. Entries are
		// never removed, so each loop ends when the head catches up with the tail.
		int currentPositionIndex = 0, checkedPositionCount = 0;

		this.world.field_72984_F.func_76320_a("getBrightness");
		final int firstBlockEmission = this.getStoredLight(type, x, y, z);
		int firstBlockEmissionCheck = computeLightAt(x, y, z, type);

		// There are three cases. A computed level above the stored one queues only the start for
		// the brightening pass. A lower one runs the darkening pass first. An equal one queues
		// nothing, so no light is changed.
		if (firstBlockEmissionCheck > firstBlockEmission)
		{
			// Entries pack the x, y and z offsets plus 32 into bits 0-5, 6-11 and 12-17, and a
			// level into bits 18-21; 133152 = 32 + (32<<6) + (32<<12) is offset (0,0,0) with level
			// 0.
			checkedPositions[checkedPositionCount++] = 133152;
		}
		else if (firstBlockEmissionCheck < firstBlockEmission)
		{
			// The start is queued with its old stored level, so the match test below succeeds for
			// it.
			checkedPositions[checkedPositionCount++] = 133152 | (firstBlockEmission << 18);

			// An entry whose stored level still equals its queued level is set to 0. Neighbours
			// stored at exactly that level minus their opacity (at least 1) are then queued as
			// likely lit from it. For example, level 10 with opacity 1 queues a neighbour stored
			// at 9 but not one at 5.
			while (currentPositionIndex < checkedPositionCount)
			{
				final int currentPosition = checkedPositions[currentPositionIndex++];
				final int currentPositionX = (currentPosition & 63) - 32 + x;
				final int currentPositionY = (currentPosition >> 6 & 63) - 32 + y;
				final int currentPositionZ = (currentPosition >> 12 & 63) - 32 + z;
				final int currentStoredEmission = currentPosition >> 18 & 15;
				final int currentRealEmission = this.getStoredLight(type, currentPositionX, currentPositionY, currentPositionZ);

				// An entry reached again after being zeroed no longer matches a positive queued
				// level, so it is not expanded twice.
				if (currentRealEmission == currentStoredEmission)
				{
					this.setStoredLight(type, currentPositionX, currentPositionY, currentPositionZ, 0);
					if (currentStoredEmission > 0)
					{
						final int blockDistance = MathHelper.func_76130_a(currentPositionX - x) + MathHelper.func_76130_a(currentPositionY - y) + MathHelper.func_76130_a(currentPositionZ - z);
						// Manhattan distance from the start; keeping it below 17 keeps every
						// packed offset within the -32 to 31 range that six bits allow.
						if (blockDistance < 17)
						{
							for (int direction = 0; direction < 6; ++direction)
							{
								final int neighborX = currentPositionX + Facing.field_71586_b[direction];
								final int neighborY = currentPositionY + Facing.field_71587_c[direction];
								final int neighborZ = currentPositionZ + Facing.field_71585_d[direction];
								final int blockOpacity = Math.max(1, this.func_147439_a(neighborX, neighborY, neighborZ).getLightOpacity(this, neighborX, neighborY, neighborZ));
								final int neighborStoredEmission = this.getStoredLight(type, neighborX, neighborY, neighborZ);

								if ((neighborStoredEmission == currentStoredEmission - blockOpacity) && (checkedPositionCount < 32768))
								{
									checkedPositions[checkedPositionCount++] = neighborX - x + 32 | neighborY - y + 32 << 6 | neighborZ - z + 32 << 12 | currentStoredEmission - blockOpacity << 18;
								}
							}
						}
					}
				}
			}

			// Rewinding the head makes the brightening loop revisit every position the darkening
			// pass queued and recompute it from its surroundings.
			currentPositionIndex = 0;
		}

		this.world.field_72984_F.func_76319_b();
		this.world.field_72984_F.func_76320_a("checkedPosition < toCheckCount");

		// Each entry is recomputed from its neighbours' stored light; the level bits are ignored
		// here, and entries queued in this loop carry level 0.
		while (currentPositionIndex < checkedPositionCount)
		{
			final int currentPosition = checkedPositions[currentPositionIndex++];
			final int currentPositionX = (currentPosition & 63) - 32 + x;
			final int currentPositionY = (currentPosition >> 6 & 63) - 32 + y;
			final int currentPositionZ = (currentPosition >> 12 & 63) - 32 + z;
			final int currentStoredEmission = this.getStoredLight(type, currentPositionX, currentPositionY, currentPositionZ);
			final int currentRealEmission = this.computeLightAt(currentPositionX, currentPositionY, currentPositionZ, type);

			if (currentRealEmission != currentStoredEmission)
			{
				this.setStoredLight(type, currentPositionX, currentPositionY, currentPositionZ, currentRealEmission);

				// Only a rise spreads: neighbours stored below the new level are queued, possibly
				// more than once.
				if (currentRealEmission > currentStoredEmission)
				{
					final int deltaX = Math.abs(currentPositionX - x);
					final int deltaY = Math.abs(currentPositionY - y);
					final int deltaZ = Math.abs(currentPositionZ - z);
					final boolean flag = checkedPositionCount < 32762; // room for up to six more entries

					if (deltaX + deltaY + deltaZ < 17 && flag)
					{
						if (this.getStoredLight(type, currentPositionX - 1, currentPositionY, currentPositionZ) < currentRealEmission)
							checkedPositions[checkedPositionCount++] = currentPositionX - 1 - x + 32 + (currentPositionY - y + 32 << 6) + (currentPositionZ - z + 32 << 12);
						if (this.getStoredLight(type, currentPositionX + 1, currentPositionY, currentPositionZ) < currentRealEmission)
							checkedPositions[checkedPositionCount++] = currentPositionX + 1 - x + 32 + (currentPositionY - y + 32 << 6) + (currentPositionZ - z + 32 << 12);
						if (this.getStoredLight(type, currentPositionX, currentPositionY - 1, currentPositionZ) < currentRealEmission)
							checkedPositions[checkedPositionCount++] = currentPositionX - x + 32 + (currentPositionY - 1 - y + 32 << 6) + (currentPositionZ - z + 32 << 12);
						if (this.getStoredLight(type, currentPositionX, currentPositionY + 1, currentPositionZ) < currentRealEmission)
							checkedPositions[checkedPositionCount++] = currentPositionX - x + 32 + (currentPositionY + 1 - y + 32 << 6) + (currentPositionZ - z + 32 << 12);
						if (this.getStoredLight(type, currentPositionX, currentPositionY, currentPositionZ - 1) < currentRealEmission)
							checkedPositions[checkedPositionCount++] = currentPositionX - x + 32 + (currentPositionY - y + 32 << 6) + (currentPositionZ - 1 - z + 32 << 12);
						if (this.getStoredLight(type, currentPositionX, currentPositionY, currentPositionZ + 1) < currentRealEmission)
							checkedPositions[checkedPositionCount++] = currentPositionX - x + 32 + (currentPositionY - y + 32 << 6) + (currentPositionZ + 1 - z + 32 << 12);
					}
				}
			}
		}

		// A fallback array allocated above matches neither check and is simply dropped.
		if (checkedPositions == primaryBuffer) primaryBufferInUse.set(false);
		else if (checkedPositions == secondaryBuffer) secondaryBufferInUse.set(false);
		this.world.field_72984_F.func_76319_b();
		return true;
	}

	/**
	 * Clamps y into 0..255, so reads above the world return the top layer and reads below return
	 * the bottom. Positions outside the coordinate limits or in unloaded chunks give the type's
	 * field_77198_c value instead.
	 */
	private int getStoredLight(final EnumSkyBlock type, int x, int y, final int z)
	{
		if (y < 0) y = 0;
		if (y >= 256) y = 255;

		if (!ReflectUtil.isValidChunkPos(x, z)) return type.field_77198_c;

		final int chunkX = x >> 4, chunkZ = z >> 4;
		if (!isChunkLoaded(chunkX, chunkZ)) return type.field_77198_c;

		final Chunk chunk = getChunk(chunkX, chunkZ);
		return chunk.func_76614_a(type, x & 0xF, y, z & 0xF);
	}

	/**
	 * Writes only where the position is valid and its chunk is loaded, then calls
	 * world.func_147479_m for that position; any other write is dropped silently.
	 */
	private void setStoredLight(final EnumSkyBlock type, final int x, final int y, final int z, final int value)
	{
		if (ReflectUtil.isValidBlockPos(x, y, z) && isChunkLoaded(x >> 4, z >> 4))
		{
			getChunk(x >> 4, z >> 4).func_76633_a(type, x & 0xF, y, z & 0xF, value);
			world.func_147479_m(x, y, z);
		}
	}

	/**
	 * Example: radius 17 around x = 5 spans blocks -12 to 22, which is chunks -1 to 1, since -12
	 * >> 4 is -1.
	 */
	public final boolean isAreaLoaded(final int x, final int y, final int z, final int radius) { return isAreaLoaded(x-radius, y-radius, z-radius, x+radius, y+radius, z+radius); }
	public final boolean isAreaLoaded(final int minX, final int minY, final int minZ, final int maxX, final int maxY, final int maxZ)
	{
		// Only a box lying entirely above or below the 0..255 height range fails here; a partial
		// overlap checks just the chunk columns, since y does not select chunks.
		if ((maxY < 0) || (minY >= 256)) return false;

		for (int x = minX >> 4, maxXChunk = maxX >> 4, maxZChunk = maxZ >> 4, minZChunk = minZ >> 4; x <= maxXChunk; ++x)
			for (int z = minZChunk; z <= maxZChunk; ++z)
				if (!isChunkLoaded(x, z)) return false;

		return true;
	}

	/**
	 * Returns 64 outside the coordinate limits, 0 for an unloaded chunk, and otherwise the chunk's
	 * field_82912_p, a single value per chunk whatever the block's position within it.
	 */
	public final int getHeightAt(final int x, final int z)
	{
		if (!ReflectUtil.isValidChunkPos(x, z)) return 64;
		if (!isChunkLoaded(x >> 4, z >> 4)) return 0;
		final Chunk chunk = getChunk(x >> 4, z >> 4);
		return chunk.field_82912_p;
	}

	/**
	 * Derives the level a position should have from its own emission and its six neighbours'
	 * stored levels, without writing anything.
	 */
	private int computeLightAt(final int x, final int y, final int z, final EnumSkyBlock type)
	{
		if (type == EnumSkyBlock.Sky)
		{
			// For sky light, a true result from the chunk's func_76619_d gives the full level 15
			// at once.
			if (getChunk(x >> 4, z >> 4).func_76619_d(x & 0xF, y, z & 0xF)) return 15;
		}

		final Block blockHere = func_147439_a(x, y, z);
		final int emitted = blockHere.getLightValue(this, x, y, z), defaultFillRGB;
		{
			// Sky light starts from 0, while block light starts from the block's own emission.
			if (type == EnumSkyBlock.Sky) defaultFillRGB = 0;
			else defaultFillRGB = emitted;
		}
		final int opacity;
		{
			int op = blockHere.getLightOpacity(this, x, y, z);
			// An opaque block that emits light is treated as opacity 1, so the opaque check below
			// does not return 0 for it. Every opacity is also raised to at least 1, so light drops
			// by at least one per step.
			if (op >= 15 && emitted > 0) op = 1;
			if (op <= 0) op = 1;
			opacity = op;
		}

		if (opacity >= 15) return 0;
		// A start of 14 or more cannot be beaten: with stored levels at most 15, a neighbour
		// reduced by at least 1 reaches at most 14.
		if (defaultFillRGB >= 14) return defaultFillRGB;

		int neighborLuminosity = defaultFillRGB;
		// Takes the highest neighbour level minus this block's opacity. For example, with no
		// emission, opacity 1 and neighbours at 12 and 9, the result is 11.
		for (int facing = 0; facing < 6; ++facing)
		{
			final int lightSourceLuminosity = getStoredLight(type, x+Facing.field_71586_b[facing], y+Facing.field_71587_c[facing], z+Facing.field_71585_d[facing]) - opacity;
			if (lightSourceLuminosity > neighborLuminosity) neighborLuminosity = lightSourceLuminosity;
			if (neighborLuminosity >= 14) return neighborLuminosity;
		}

		return neighborLuminosity;
	}

	//========================================================================================================================
	// Chunk accessors:

	public final Chunk getChunk(final int x, final int z)
	{
		// A slot inside the grid is fetched through world.func_72964_e once and cached; positions
		// outside the grid are fetched on every call. A chunk cached here also makes isChunkLoaded
		// report true for that slot, even if the slot was marked missing.
		final int index = getChunkIndex(x, z);

		if (index < 0 || chunks[index] == null)
		{
			final Chunk chunk = world.func_72964_e(x, z);
			if (index >= 0) chunks[index] = chunk;
			return chunk;
		}

		return chunks[index];
	}

	public final boolean isChunkLoaded(final int x, final int z)
	{
		final int index = getChunkIndex(x, z);

		// Inside the grid both answers are cached: a found chunk is stored, and a missing one is
		// recorded in missingChunks. Outside the grid, the world's func_72863_F provider is asked
		// each time.
		if (index >= 0)
		{
			if (chunks[index] != null) return true;
			if (missingChunks.get(index)) return false;
			final Chunk chunk = ReflectUtil.getChunkIfLoaded(world, x, z);
			if (chunk != null) { chunks[index] = chunk; return true; }
			missingChunks.set(index);
			return false;
		}
		else return world.func_72863_F().func_73149_a(x, z);
	}

	/**
	 * Row-major by x: with size 5 and origin (8, 8), chunk (10, 11) gives 2*5 + 3 = 13. Anything
	 * outside the grid gives -1, which callers treat as uncached.
	 */
	private int getChunkIndex(final int x, final int z)
	{
		final int dx = x - originX, dz = z - originZ;
		if (dx < 0 || dx >= size || dz < 0 || dz >= size) return -1;
		return dx*size + dz;
	}

	//========================================================================================================================
}
