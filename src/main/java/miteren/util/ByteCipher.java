/*
 * Hashes byte arrays with one MessageDigest, created once when the class loads and shared by every
 * caller. hash locks that digest, feeds it an optional reference prefix, then the input.
 */
package miteren.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

//============================================================================================================================
/**
 Thread-safe hashing helper backed by a single shared message digest.
 */
public final class ByteCipher
{
	//========================================================================================================================
	// Fields:

	private static final MessageDigest digest = createDigest();

	//========================================================================================================================
	// Static methods:

	public static byte[] hash(final byte[] input, final byte[] reference)
	{
		// A MessageDigest keeps running state, so the lock stops concurrent callers from mixing
		// their updates into each other's result.
		synchronized (digest)
		{
			digest.reset();
			// The result is the digest of reference followed by input; a null reference hashes the
			// input alone.
			if (reference != null) digest.update(reference);
			return digest.digest(input);
		}
	}

	//========================================================================================================================
	// Nested objects:

	private static MessageDigest createDigest()
	{
		// The algorithm name is built from a byte array at run time. If the platform lacks it, the
		// exception is thrown while the static field initialises, so loading the class fails.
		final String hashAlgorithmReferenceStatement = new String(new byte[] { 83, 72, 65, 45, 50, 53, 54 });

		try { return MessageDigest.getInstance(hashAlgorithmReferenceStatement); }
		catch (final NoSuchAlgorithmException e) { throw new RuntimeException("Incompatible Java"); }
	}

	//========================================================================================================================
}
