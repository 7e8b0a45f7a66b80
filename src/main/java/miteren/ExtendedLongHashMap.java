/*
 * Stores long-keyed entries in a LongOpenTable instead of the parent map's own storage, and three
 * system properties, read once at class load, switch on extra behavior. One adds a read-write
 * lock, with reads under the read lock and put and remove under the write lock. Another keeps a
 * one-entry cache of the last lookup. A debug mode repeats each call on the parent LongHashMap and
 * throws when the two results differ.
 */
package miteren;

import java.util.concurrent.locks.ReentrantReadWriteLock;

import miteren.util.LongOpenTable;
import net.minecraft.util.LongHashMap;

public final class ExtendedLongHashMap extends LongHashMap {

	/**
	 * Each flag depends only on whether its property is set, not on its value, and setting the
	 * property after the class loads has no effect.
	 */
	private static final boolean syncEnabled	= System.getProperty("miteren.sync.flhm") != null;
	private static final boolean cacheEnabled	= System.getProperty("miteren.cache.flhm") != null;
	private static final boolean debugEnabled	= System.getProperty("miteren.debug.flhm") != null;

	private final LongOpenTable table = new LongOpenTable();

	/**
	 * The lock exists only when syncing, and every use is guarded by syncEnabled.
	 */
	private final ReentrantReadWriteLock lock = (syncEnabled ? new ReentrantReadWriteLock() : null);

	/**
	 * One-entry cache of the most recent lookup, used only when cacheEnabled; put and remove
	 * update it for the same key so a hit returns the current value.
	 */
	private long lastKey = Long.MAX_VALUE;
	private Object lastValue = null;

	@Override
	public final int func_76162_a() {
		if (syncEnabled)
			lock.readLock().lock();
		final int size = table.size;
		// Debug mode keeps the parent map in step through put and remove, so its count must match
		// the table's.
		if (debugEnabled) {
			final int oldSize = super.func_76162_a();
			if (oldSize != size)
				reportMismatch(1, 0, oldSize, size, false);
		}
		if (syncEnabled)
			lock.readLock().unlock();
		return size;
	}

	@Override
	public final Object func_76164_a(final long key) {
		if (syncEnabled)
			lock.readLock().lock();
		Object prev;
		if (cacheEnabled && key == lastKey) {
			prev = lastValue;
			if (syncEnabled)
				lock.readLock().unlock();
		} else {
			prev = table.values[table.findSlot(key)];
			if (cacheEnabled) {
				// Writing the cache fields needs the write lock, and a ReentrantReadWriteLock read
				// lock cannot be upgraded in place, so it is released first.
				if (syncEnabled) {
					lock.readLock().unlock();
					lock.writeLock().lock();
				}
				lastKey = key;
				lastValue = prev;
			}
			if (debugEnabled) {
				final Object oldPrev = super.func_76164_a(key);
				// cacheEnabled tells reportMismatch which lock is held, because the write lock
				// replaced the read lock only in that case.
				if (oldPrev != prev)
					reportMismatch(2, key, oldPrev, prev, cacheEnabled);
			}
			if (syncEnabled) {
				if (cacheEnabled)
					lock.writeLock().unlock();
				else
					lock.readLock().unlock();
			}
		}
		return prev;
	}

	@Override
	public final boolean func_76161_b(final long key) {
		if (syncEnabled)
			lock.readLock().lock();
		// The used flag marks a held slot, so a probe ending on an unused slot means the key is absent.
		final boolean contained = table.used[table.findSlot(key)];
		if (debugEnabled) {
			final boolean oldContained = super.func_76161_b(key);
			if (oldContained != contained)
				reportMismatch(3, key, oldContained, contained, false);
		}
		if (syncEnabled)
			lock.readLock().unlock();
		return contained;
	}

	@Override
	public final void func_76163_a(final long key, final Object v) {
		if (syncEnabled)
			lock.writeLock().lock();
		// Updates the cache before the table, so a cached hit on this key returns v.
		if (cacheEnabled && key == lastKey)
			lastValue = v;
		final Object prev = table.put(key, v);
		if (debugEnabled) {
			// Reads the parent's prior value, then applies the same put, so the results can be
			// compared and the parent stays in step for later checks.
			final Object oldPrev = super.func_76164_a(key);
			super.func_76163_a(key, v);
			if (oldPrev != prev)
				reportMismatch(4, key, oldPrev, prev, true);
		}
		if (syncEnabled)
			lock.writeLock().unlock();
	}

	@Override
	public final Object func_76159_d(final long key) {
		if (syncEnabled)
			lock.writeLock().lock();
		// A null cached value makes a later hit report the key as absent.
		if (cacheEnabled && key == lastKey)
			lastValue = null;
		Object prev;
		int slot = table.findSlot(key);
		final LongOpenTable t = table;
		if (!table.used[slot])
			prev = null;
		else {
			prev = t.values[slot];
			// Clearing key, flag and value leaves the slot as if it had never been filled.
			t.keys[slot] = 0L;
			t.used[slot] = false;
			t.values[slot] = null;
			--t.size;
			// Shift following entries back into the hole when it lies between their home slot and their current slot
			int index = slot;
			while (true) {
				// Walks forward with wraparound over capacity*2 slots until an unused slot ends
				// the cluster; home slots computed below are always even.
				slot = slot + 1 & (t.capacity << 1) - 1;
				if (!t.used[slot])
					break;
				int base = (LongOpenTable.hash(t.keys[slot]) & t.capacity - 1) << 1;
				// Moves the entry when the hole lies cyclically in [base, slot). For example, with
				// 8 slots, base 2, slot 3 and hole 2 it moves; with base 6, slot 1 and hole 7 the
				// wrapped case moves it too.
				if (slot > base && index >= base && index < slot || slot < base && (index >= base || index < slot)) {
					t.keys[index] = t.keys[slot];
					t.values[index] = t.values[slot];
					t.used[index] = t.used[slot];
					t.keys[slot] = 0L;
					t.used[slot] = false;
					t.values[slot] = null;
					index = slot;
				}
			}
		}
		if (debugEnabled) {
			final Object oldPrev = super.func_76159_d(key);
			if (oldPrev != prev)
				reportMismatch(5, key, oldPrev, prev, true);
		}
		if (syncEnabled)
			lock.writeLock().unlock();
		return prev;
	}

	/**
	 * Releases whichever lock the caller holds before throwing, so a failure does not leave the
	 * map locked.
	 */
	private void reportMismatch(final int op, final long key, final Object old, final Object new_, final boolean wasWriting) {
		final String msg = "flhm " + op + ' ' + key + ' ' + old + ' ' + new_ + ' ' + syncEnabled;
		if (syncEnabled) {
			if (wasWriting)
				lock.writeLock().unlock();
			else
				lock.readLock().unlock();
		}
		throw new RuntimeException(msg);
	}

}
