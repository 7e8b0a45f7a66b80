/*
 * Maps long keys to Object values by linear probing over three parallel arrays. put asks findSlot
 * for the key's slot and replaces the value when that slot is held. Otherwise it first grows the
 * table once size has reached capacity, so at most half the slots are ever held and every probe
 * meets an empty slot. rehash doubles capacity through allocate and places every held entry again
 * with findSlot.
 */
package miteren.util;

//============================================================================================================================
/**
 Open addressing table of long keys behind ExtendedLongHashMap. Each of the capacity * 2 slots holds one entry; a probe
 starts at an even home slot and steps one slot at a time. A slot's used flag marks it held, so 0 is a key like any other.
 */
public final class LongOpenTable
{
	//========================================================================================================================
	// Fields:

	public int size;
	/**
	 * Number of home slots. It starts at 16 and only ever doubles, so it stays a power of two and
	 * capacity - 1 works as a mask.
	 */
	public int capacity;
	public long[] keys;
	public Object[] values;
	public boolean[] used;

	//========================================================================================================================
	// Constructor:

	public LongOpenTable() { allocate(16); }

	//========================================================================================================================
	// Methods:

	public static int hash(final long key)
	{
		final long h = key * 0x9E3779B97F4A7C15L;
		return (int)(h ^ (h >>> 32));
	}

	/**
	 Returns the slot holding the key, or the empty slot at which its probe ends.
	 */
	public final int findSlot(final long key)
	{
		final int mask = (capacity << 1) - 1;
		// Java binds - and + tighter than &, so this is (hash & (capacity - 1)) << 1. With
		// capacity 16, a hash whose low bits are 15 gets home 30, and under mask 31 the probe runs
		// 30, 31, 0, 1.
		int slot = (hash(key) & capacity - 1) << 1;
		while (used[slot] && keys[slot] != key) slot = slot + 1 & mask;
		return slot;
	}

	public final Object put(final long key, final Object value)
	{
		int slot = findSlot(key);
		if (used[slot])
		{
			final Object prev = values[slot];
			values[slot] = value;
			return prev;
		}
		// Growing at half the slots keeps empty slots in every probe run.
		if (size >= capacity)
		{
			rehash();
			// The old slot index belongs to the replaced arrays and mask, so the probe has to run
			// again.
			slot = findSlot(key);
		}
		keys[slot] = key;
		values[slot] = value;
		used[slot] = true;
		++size;
		return null;
	}

	private void rehash()
	{
		final long[] oldKeys = keys;
		final Object[] oldValues = values;
		final boolean[] oldUsed = used;
		allocate(capacity << 1);
		for (int i = 0; i < oldKeys.length; ++i)
		{
			if (!oldUsed[i]) continue;
			final int slot = findSlot(oldKeys[i]);
			keys[slot] = oldKeys[i];
			values[slot] = oldValues[i];
			used[slot] = true;
		}
	}

	private void allocate(final int newCapacity)
	{
		capacity = newCapacity;
		keys = new long[newCapacity << 1];
		values = new Object[newCapacity << 1];
		used = new boolean[newCapacity << 1];
	}

	//========================================================================================================================
}
