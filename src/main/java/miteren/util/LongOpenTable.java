package miteren.util;

//============================================================================================================================
/**
 Open addressing table of long keys behind ExtendedLongHashMap. Each of the capacity * 2 slots holds one entry; a probe
 starts at an even home slot and steps one slot at a time. Keys are stored with fixed high bits flipped, so no key that a
 chunk position gives is stored as 0, which marks an empty slot.
 */
public final class LongOpenTable
{
	//========================================================================================================================
	// Fields:

	// Chunk coordinates stay within +-2^21, so neither half of a stored chunk key can be 0 after this flip.
	private static final long keyFlip = 0x4000000040000000L;

	public int size;
	public int capacity;
	public long[] keys;
	public Object[] values;
	public boolean[] used;

	//========================================================================================================================
	// Constructor:

	public LongOpenTable() { allocate(16); }

	//========================================================================================================================
	// Methods:

	public static int hash(final long storedKey)
	{
		final long h = storedKey * 0x9E3779B97F4A7C15L;
		return (int)(h ^ (h >>> 32));
	}

	/**
	 Returns the slot holding the key, or the empty slot at which its probe ends.
	 */
	public final int findSlot(final long key) { return probe(key ^ keyFlip); }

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
			slot = findSlot(key);
		}
		keys[slot] = key ^ keyFlip;
		values[slot] = value;
		used[slot] = true;
		++size;
		return null;
	}

	private int probe(final long storedKey)
	{
		final int mask = (capacity << 1) - 1;
		int slot = (hash(storedKey) & capacity - 1) << 1;
		while (keys[slot] != 0L && keys[slot] != storedKey) slot = slot + 1 & mask;
		return slot;
	}

	private void rehash()
	{
		final long[] oldKeys = keys;
		final Object[] oldValues = values;
		allocate(capacity << 1);
		for (int i = 0; i < oldKeys.length; ++i)
		{
			if (oldKeys[i] == 0L) continue;
			final int slot = probe(oldKeys[i]);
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
