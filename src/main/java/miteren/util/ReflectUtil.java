/*
 * Small static helpers: coordinate bounds checks that ChunkNeighborhood runs before touching
 * chunks, the chunk lookup behind its isChunkLoaded, a caller-location finder over the current
 * stack trace, reflective field access and a time-plus-random UUID.
 */
package miteren.util;

import java.lang.reflect.Field;
import java.util.Random;
import java.util.UUID;

import net.minecraft.world.ChunkCoordIntPair;
import net.minecraft.world.World;
import net.minecraft.world.chunk.Chunk;
import net.minecraft.world.chunk.EmptyChunk;
import net.minecraft.world.chunk.IChunkProvider;
import net.minecraft.world.gen.ChunkProviderServer;

//============================================================================================================================
/**
 A collection of various utilities that do not have sufficient complexity to be separated into individual specialized classes.
 */
public final class ReflectUtil
{
	//========================================================================================================================
	// Fields:

	private static final Random random = new Random();

	//========================================================================================================================
	// Static methods:

	public static boolean isValidBlockPos(final int x, final int y, final int z) { return isValidChunkPos(x, z) && (y>=0) && (y<256); }

	/**
	 * Horizontal limits run from -30000000 inclusive to 30000000 exclusive; isValidBlockPos adds y
	 * from 0 to 255.
	 */
	public static boolean isValidChunkPos(final int x, final int z) { return (x>=-30000000) && (z>=-30000000) && (x<30000000) && (z<30000000); }

	/**
	 * The high 64 bits come from System.nanoTime and the low 64 bits from a shared Random, used
	 * raw, so the UUID's version and variant bits are whatever those values hold.
	 */
	public static UUID randomUuid() { return new UUID(System.nanoTime(), random.nextLong()); }

	/**
	 * Uses int arithmetic: any value beyond 46340 in magnitude overflows, since 46341 squared
	 * exceeds Integer.MAX_VALUE.
	 */
	public static int square(int i) { return i*i; }

	public static String getCallerLocation()
	{
		final StackTraceElement[] fullTrace = new Throwable().getStackTrace();
		// Frame 0 is this method, which the miteren prefix skips. The "java" and "sun" prefixes
		// also match "javax" and similar packages. Returns "unknown" when every frame matches a
		// prefix.
		for (int c = 0; c<fullTrace.length; ++c)
		{
			final String className = fullTrace[c].getClassName();
			// Plain prefix tests on the fully qualified class name; the first frame passing none
			// of them is returned as its StackTraceElement.toString() text.
			if (!className.startsWith("miteren") &&
					!className.startsWith("net.minecraft") &&
					!className.startsWith("cpw.mods.fml") &&
					!className.startsWith("sun") &&
					!className.startsWith("java"))
				return fullTrace[c].toString();
		}
		return "unknown";
	}

	public static Chunk getChunkIfLoaded(final World world, final int x, final int z)
	{
		final IChunkProvider provider = world.func_72863_F();
		// For a ChunkProviderServer, reads the provider's field_73244_f directly with the key from
		// ChunkCoordIntPair.func_77272_a. Other providers go through func_73154_d, with an
		// EmptyChunk result turned into null.
		if (provider instanceof ChunkProviderServer) return (Chunk)((ChunkProviderServer)provider).field_73244_f.func_76164_a(ChunkCoordIntPair.func_77272_a(x, z));
		final Chunk loaded = provider.func_73154_d(x, z);
		return (loaded instanceof EmptyChunk) ? null : loaded;
	}

	public static Field getAccessibleField(final Class clazz, final String fieldName)
	{
		try
		{
			// getDeclaredField sees only fields declared by clazz itself, not inherited ones; any
			// lookup or access failure is rethrown wrapped in a RuntimeException.
			final Field field = clazz.getDeclaredField(fieldName); field.setAccessible(true);
			return field;
		}
		catch (final Exception e) { throw new RuntimeException(e); }
	}

	//========================================================================================================================
}
