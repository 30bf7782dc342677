/*
 * Collects bytes into an array that grows on demand and hands back a trimmed copy. The buffer is
 * not synchronized.
 */
package it.renmeto.utility;

/**
 * A growing byte buffer, not synchronized.
 */
public final class ByteBufferNoSync {
	private byte[] value;
	private int count;

	public ByteBufferNoSync(int capacity) {
		value = new byte[capacity];
	}

	public ByteBufferNoSync append(byte b) {
		ensureCapacity(count + 1);
		value[count++] = b;
		return this;
	}

	public ByteBufferNoSync append(byte[] bytes) {
		ensureCapacity(count + bytes.length);
		System.arraycopy(bytes, 0, value, count, bytes.length);
		count += bytes.length;
		return this;
	}

	private void ensureCapacity(int capacity) {
		if (capacity > value.length) {
			// The +2 lets even a zero-length buffer grow. For example, appending 10 bytes to a
			// full 2-byte buffer needs 12, and max(12, 2*2+2) gives 12.
			byte[] newValue = new byte[Math.max(capacity, value.length * 2 + 2)];
			System.arraycopy(value, 0, newValue, 0, count);
			value = newValue;
		}
	}

	/** A copy of the bytes appended so far. */
	public byte[] getBytes() {
		byte[] ret = new byte[count];
		System.arraycopy(value, 0, ret, 0, count);
		return ret;
	}
}
