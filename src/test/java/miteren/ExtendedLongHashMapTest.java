/*
 * Checks that Hooks.createLongHashMap returns an ExtendedLongHashMap that answers like a
 * LongHashMap in three cases: for single keys, after many growth steps, and after removals inside
 * runs of keys sharing one home slot. The run test finds its colliding keys with
 * LongOpenTable.findSlot on an empty table, so it depends on that class's hash and probe layout.
 */
package miteren;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import miteren.util.LongOpenTable;
import net.minecraft.util.LongHashMap;
import net.minecraft.world.ChunkCoordIntPair;
import org.junit.jupiter.api.Test;

// Runs with -Dmiteren.debug.flhm, so every answer is also checked against the plain LongHashMap.
class ExtendedLongHashMapTest {
	private static long key(int x, int z) { return ChunkCoordIntPair.func_77272_a(x, z); }

	@Test
	void chunkMapPutGetContainsRemove() {
		LongHashMap map = Hooks.createLongHashMap();
		assertTrue(map instanceof ExtendedLongHashMap);
		map.func_76163_a(key(0, 0), "origin");
		map.func_76163_a(key(-1, -1), "corner");
		map.func_76163_a(key(5, -7), "a");
		// Writing the same key again replaces "a" with "b" and does not add to the count of 3.
		map.func_76163_a(key(5, -7), "b");
		assertEquals(3, map.func_76162_a());
		assertEquals("origin", map.func_76164_a(key(0, 0)));
		assertEquals("b", map.func_76164_a(key(5, -7)));
		assertTrue(map.func_76161_b(key(0, 0)));
		assertTrue(map.func_76161_b(key(-1, -1)));
		assertFalse(map.func_76161_b(key(1, 0)));
		assertEquals("origin", map.func_76159_d(key(0, 0)));
		assertFalse(map.func_76161_b(key(0, 0)));
		assertNull(map.func_76164_a(key(0, 0)));
		assertNull(map.func_76159_d(key(0, 0)));
		assertEquals(2, map.func_76162_a());
	}

	@Test
	void growsAndKeepsEveryKey() {
		LongHashMap map = Hooks.createLongHashMap();
		// The 40 by 40 grid gives 1600 keys, many times the 16 home slots a new LongOpenTable
		// starts with.
		for (int x = -20; x < 20; x++)
			for (int z = -20; z < 20; z++)
				map.func_76163_a(key(x, z), x + "," + z);
		assertEquals(1600, map.func_76162_a());
		for (int x = -20; x < 20; x++)
			for (int z = -20; z < 20; z++)
				assertEquals(x + "," + z, map.func_76164_a(key(x, z)));
		assertFalse(map.func_76161_b(key(20, 0)));
	}

	@Test
	void removalInsideCollidingRunsKeepsTheRestReachable() {
		// On an empty table a probe ends at the home slot; the last home slot makes the run wrap past the end. From x = -23
		// the run at home 0 holds key(0, 0) third, so the first removal shifts entries past the zero key.
		LongOpenTable empty = new LongOpenTable();
		// With 16 home slots this is 30, the last even slot.
		int lastHome = (empty.capacity << 1) - 2;
		for (int home : new int[] {0, 4, lastHome}) {
			List<Long> keys = new ArrayList<Long>();
			for (int x = -23; keys.size() < 7; x++)
				if (empty.findSlot(key(x, -x)) == home) keys.add(key(x, -x));
			if (home == 0) assertEquals(key(0, 0), (long) keys.get(2));
			// The seventh colliding key is never stored, so a lookup for it has to walk the whole
			// run.
			long absent = keys.remove(6);
			LongHashMap map = Hooks.createLongHashMap();
			for (long k : keys) map.func_76163_a(k, k);
			// Removing the second and fourth of six colliding keys leaves four, and each survivor
			// that sits past a gap must still be found.
			assertEquals(keys.get(1), map.func_76159_d(keys.get(1)));
			assertEquals(keys.get(3), map.func_76159_d(keys.get(3)));
			for (int i = 0; i < 6; i++)
				assertEquals(i == 1 || i == 3 ? null : keys.get(i), map.func_76164_a(keys.get(i)));
			assertFalse(map.func_76161_b(keys.get(3)));
			assertFalse(map.func_76161_b(absent));
			assertEquals(4, map.func_76162_a());
		}
	}
}
