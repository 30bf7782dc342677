package it.renmeto.utility;

import java.io.IOException;
import java.io.ObjectInputStream;

/**
 * A non-synchronized, mutable sequence of characters. A string buffer is like a
 * <code>String</code>, but can be modified. At any point in time it contains
 * some particular sequence of characters, but the length and content of the
 * sequence can be changed through certain method calls.
 * 
 */
public final class StringBufferNoSync {

	/** Character storage. When shared, it is copied before being modified. */
	private char[] value;

	/** Number of characters in use in the buffer. */
	private int count;

	/** Indicates whether the buffer is shared. */
	private boolean shared;

	/**
	 * Constructs a empty {@link StringBufferNoSync} with capacity for 32
	 * characters.
	 */
	public StringBufferNoSync() {
		this(32);
	}

	/**
	 * Constructs a new {@link StringBufferNoSync} with capacity for the characters
	 * in the {@link String} parameter passed in and another 32 characters.
	 * 
	 * @param s -
	 *            the {@link String} which this string buffer will represent
	 *            after construction.
	 */
	public StringBufferNoSync(String s) {
		// Reserves 32 spare characters beyond s so a few appends after construction need no
		// growth; a null s throws NullPointerException on s.length().
		this(s.length() + 32);
		append(s);
	}

	/**
	 * Constructs a empty guaranteed space of the specified number of characters.
	 * 
	 * @param capacity -
	 *            the new space for characters.
	 */
	public StringBufferNoSync(int capacity) {
		// A negative capacity makes the array allocation throw NegativeArraySizeException.
		value = new char[capacity];
		shared = false;
	}

	/**
	 * Answers the number of characters in this buffer.
	 * 
	 * @return the number of characters.
	 */
	public int length() {
		return count;
	}

	/**
	 * Answers the number of characters that this {@link StringBufferNoSync} can hold
	 * without growing.
	 * 
	 * @return int - the number of characters that this {@link StringBufferNoSync}
	 *         can hold.
	 */
	public int capacity() {
		return value.length;
	}

	/**
	 * Private method to create and use a private copy of the receiver's
	 * character buffer.
	 */
	private final void copy() {
		// Keeps the same capacity but copies only the first count characters; the new array is
		// private, so later writes no longer reach the array handed out by getValue.
		char[] newValue = new char[value.length];
		System.arraycopy(value, 0, newValue, 0, count);
		value = newValue;
		shared = false;
	}

	/**
	 * Ensures that the Receiver can hold at least the specified number of
	 * characters without having to grow. If the Receiver can already hold
	 * newCapacity characters, then this method does nothing; otherwise, the
	 * Receiver's character capacity will be at least newCapacity.
	 * 
	 * @param newCapacity -
	 *            the new capacity
	 */
	public void ensureCapacity(int newCapacity) {
		if (newCapacity > value.length)
			expandCapacity(newCapacity);
	}

	/**
	 * Expands the character buffer to provide space for the specified number of
	 * characters.
	 * 
	 * @param newCapacity -
	 *            the new capacity for characters.
	 */
	private void expandCapacity(int newCapacity) {
		// Grows to twice the old capacity plus two, or to newCapacity if that is larger: capacity
		// 32 gives 66, while a request for 100 from 32 gives 100. If the doubling overflows int it
		// turns negative and the capacity is clamped to Integer.MAX_VALUE.
		int twice = (value.length + 1) * 2;
		if (twice < 0)
			twice = Integer.MAX_VALUE;
		else if (newCapacity > twice)
			twice = newCapacity;
		char[] newValue = new char[twice];
		System.arraycopy(value, 0, newValue, 0, count);
		value = newValue;
		// A freshly allocated array is never shared, so growing doubles as the copy-on-write step;
		// that is why callers copy only in the else branch.
		shared = false;
	}

	/**
	 * Sets the length of the character sequence. If the new length is larger
	 * than the current value, then space is allocated for the intervening
	 * characters and they are set to {@code '&#92;u0000'}. If the new length
	 * is smaller than the current value, then the characters are discarded.
	 * 
	 * @param newLength -
	 *            the new length of the character sequence.
	 */
	public void setLength(int newLength) {
		if (newLength < 0)
			throw new StringIndexOutOfBoundsException(newLength);

		// Growing first clears the shared flag, so the copy below is skipped after a growth.
		if (newLength > value.length)
			expandCapacity(newLength);

		if (count < newLength) {
			// Unshare the buffer if necessary.
			if (shared)
				copy();

			// i and count advance together, filling the gap with NUL; explicit zeroing is needed
			// because slots past count can still hold characters left by an earlier shrink or
			// delete.
			for (int i = count; i < newLength; i++)
				value[count++] = 0;
		} else {
			// Shrinking keeps the capacity; a shared buffer cut to zero gets a fresh 32-character
			// array instead of a copy.
			count = newLength;
			if (shared) {
				// Allocate a new array if the length is 0.
				if (count > 0)
					copy();
				else {
					value = new char[32];
					shared = false;
				}
			}
		}
	}

	/**
	 * Returns the character sequence of length 1 starting at the given offset
	 * from this buffer.
	 * 
	 * @param index -
	 *            the offset to the character.
	 * @return the character.
	 * @throws StringIndexOutOfBoundsException -
	 *             if {@code index} is negative or beyond the length of the
	 *             buffer.
	 */
	public char charAt(int index) {
		// Only indexes below count are readable, even where the capacity holds leftover
		// characters.
		if (0 <= index && index < count)
			return value[index];
		throw new StringIndexOutOfBoundsException(index);
	}

	/**
	 * Returns the value of this buffer as a list of characters in the
	 * destination. The optional {@code start} argument to this method allows
	 * the caller to skip a given number of starting characters.
	 * 
	 * @param start -
	 *            the zero based starting index.
	 * @param end -
	 *            the zero based ending index.
	 * @param dest -
	 *            the destination for the copied characters.
	 * @param destStart -
	 *            the zero based starting index for the destination.
	 * @throws StringIndexOutOfBoundsException -
	 *             if {@code start} is negative or greater than the length of
	 *             the buffer.
	 */
	public void getChars(int start, int end, char[] dest, int destStart) {
		// Only the source range is checked against count; bounds on dest and destStart are left to
		// System.arraycopy, which throws IndexOutOfBoundsException.
		if (start < 0)
			throw new StringIndexOutOfBoundsException(start);
		if (end < 0 || end > count)
			throw new StringIndexOutOfBoundsException(end);
		if (start > end)
			throw new StringIndexOutOfBoundsException("srcBegin > srcEnd");

		// This only reads, so a shared buffer needs no copy here.
		System.arraycopy(value, start, dest, destStart, end - start);
	}

	/**
	 * Replaces the character at {@code index} in this buffer with the
	 * character {@code ch}.
	 * 
	 * @param index -
	 *            the zero based location.
	 * @param ch -
	 *            the character value to store in the selected index in the
	 *            buffer.
	 * @throws StringIndexOutOfBoundsException -
	 *             if {@code index} is negative or beyond the length of the
	 *             buffer.
	 */
	public void setCharAt(int index, char ch) {
		if (0 <= index && index < count) {
			// Unshare the buffer if necessary.
			if (shared)
				copy();
			// Written only after unsharing, so an array already handed out through getValue keeps
			// its old contents.
			value[index] = ch;
		} else
			throw new StringIndexOutOfBoundsException(index);
	}

	/**
	 * 	Adds the String representation produced by the {@code
	 * java.lang.String.valueOf(Object)} method of the specified Object to the
	 * end of this buffer.
	 * @param obj
	 * @return $OBJECTREF(StringBufferNoSync) This buffer.
	 * @see java.lang.String#valueOf(Object)
	 */
	public StringBufferNoSync append(Object obj) {
		// A null obj appends the four characters "null".
		return append(String.valueOf(obj));
	}

	/**
	 * 	 Adds the String {@code string} to the end of this string buffer.
	 * @param string
	 * @return $OBJECTREF(StringBufferNoSync) This buffer.
	 */
	public StringBufferNoSync append(String string) {
		int adding;

		// A null string is appended as "null", as String.valueOf gives.
		if (string == null)
			string = String.valueOf(string);
		// The assignment inside the condition sets adding; growth then gives room for at least
		// count + adding.
		if ((count + (adding = string.length())) > value.length)
			expandCapacity(count + adding);
		string.getChars(0, adding, value, count);
		count += adding;

		return this;
	}

	/**
	 * Adds the characters in the array to the end of this buffer.
	 * 
	 * @param value -
	 *            the array to append.
	 * @return $OBJECTREF(StringBufferNoSync) This buffer.
	 */
	public StringBufferNoSync append(char[] value) {
		// The parameter shadows the field, so this.value is the storage; a null array throws
		// NullPointerException.
		int adding = value.length;

		if ((count + adding) > this.value.length)
			expandCapacity(count + adding);
		System.arraycopy(value, 0, this.value, count, adding);
		count += adding;

		return this;
	}

	/**
	 * 	Adds a subsequence of the character array {@code value} to the end of
	 * this string buffer.
	 * @param value -
	 *            the array of characters.
	 * @param offset -
	 *            the zero based starting index.
	 * @param len -
	 *            the number of characters to write.
	 * @return $OBJECTREF(StringBufferNoSync) This buffer.
	 * @throws IndexOutOfBoundsException
	 */
	public StringBufferNoSync append(char[] value, int offset, int len) {
		// Range checks on offset and len are left to System.arraycopy, which throws before count
		// changes, though capacity may already have grown.
		if ((count + len) > this.value.length)
			expandCapacity(count + len);
		System.arraycopy(value, offset, this.value, count, len);
		count += len;

		return this;
	}

	/**
	 * 	adds a boolean to the end of this string buffer.
	 * @param b - the boolean value to append.
	 * @return $OBJECTREF(StringBufferNoSync) This buffer.
	 */
	public StringBufferNoSync append(boolean b) {
		return append(String.valueOf(b));
	}

	/**
	 * 	adds a character to the end of this string buffer.
	 * @param c -
	 *            the character to append.
	 * @return $OBJECTREF(StringBufferNoSync) This buffer.
	 */
	public StringBufferNoSync append(char c) {
		if ((count + 1) > value.length)
			expandCapacity(count + 1);
		value[count++] = c;

		return this;
	}

	/**
	 * 	adds a byte to the end of this string buffer.
	 * @param b -
	 *            the byte to append.
	 * @return $OBJECTREF(StringBufferNoSync) This buffer.
	 */
	public StringBufferNoSync append(byte b) {
		if ((count + 1) > value.length)
			expandCapacity(count + 1);
		// The cast sign-extends: byte -1 becomes character 0xFFFF, not 255.
		value[count++] = (char) b;

		return this;
	}

	/**
	 * 	adds each byte of an array to the end of this string buffer, as append(byte) does.
	 * @param bytes -
	 *            the bytes to append.
	 * @return $OBJECTREF(StringBufferNoSync) This buffer.
	 */
	public StringBufferNoSync append(byte[] bytes) {
		for (int i = 0; i < bytes.length; i++)
			append(bytes[i]);

		return this;
	}

	/**
	 * 	adds an integer to the end of this string buffer.
	 * @param i -
	 *            the integer to append.
	 * @return $OBJECTREF(StringBufferNoSync) This buffer.
	 */
	public StringBufferNoSync append(int i) {
		return append(String.valueOf(i));
	}

	/**
	 * 	adds a long to the end of this string buffer.
	 * @param l -
	 *            the long to append.
	 * @return $OBJECTREF(StringBufferNoSync) This buffer.
	 */
	public StringBufferNoSync append(long l) {
		return append(String.valueOf(l));
	}

	/**
	 * 	adds a float to the end of this string buffer.
	 * @param f -
	 *            the float to append.
	 * @return $OBJECTREF(StringBufferNoSync) This buffer.
	 */
	public StringBufferNoSync append(float f) {
		return append(String.valueOf(f));
	}

	/**
	 * 	adds a double to the end of this string buffer.
	 * @param d -
	 *            the double to append.
	 * @return $OBJECTREF(StringBufferNoSync) This buffer.
	 */
	public StringBufferNoSync append(double d) {
		return append(String.valueOf(d));
	}

	/**
	 * Deletes the characters in a substring of this string buffer. The
	 * substring begins at the specified {@code start} and extends to the
	 * character at index {@code end} - 1 or to the end of the buffer if no
	 * such character exists.
	 * 
	 * @param start -
	 *            the zero based start index.
	 * @param end -
	 *            the zero based end index.
	 * @return $OBJECTREF(StringBufferNoSync) This buffer.
	 * @throws StringIndexOutOfBoundsException
	 */
	public StringBufferNoSync delete(int start, int end) {
		// end is clamped to count, so delete(2, 99) on 5 characters removes indexes 2 to 4 and
		// leaves 2. A start equal to the clamped end is a no-op; a start beyond it throws.
		if (start >= 0) {
			if (end > count)
				end = count;
			if (end == start)
				return this;
			if (end > start) {
				// Unshare the buffer if necessary.
				if (shared)
					copy();
				// Moves the tail left over the removed range; an overlapping arraycopy behaves as
				// if it went through a temporary copy.
				int size = count - end;
				if (size >= 0)
					System.arraycopy(value, end, value, start, size);
				count -= end - start;
				return this;
			}
			throw new StringIndexOutOfBoundsException();
		}
		throw new StringIndexOutOfBoundsException(start);
	}

	/**
	 * Deletes the character in this string buffer at the specified position.
	 * 
	 * @param location -
	 *            the zero based index.
	 * @return $OBJECTREF(StringBufferNoSync) This buffer.
	 * @throws StringIndexOutOfBoundsException
	 */
	public StringBufferNoSync deleteCharAt(int location) {
		if (0 <= location && location < count) {
			// Unshare the buffer if necessary.
			if (shared)
				copy();
			// Length of the tail after location: deleting index 1 of 4 characters moves 2
			// characters left.
			int size = count - location - 1;
			if (size >= 0)
				System.arraycopy(value, location + 1, value, location, size);
			count--;
			return this;
		}

		throw new StringIndexOutOfBoundsException();
	}

	/**
	 * Replaces the characters in a substring of this string buffer with
	 * characters in the specified string. The substring begins at the specified
	 * start offset and extends to the character at index {@code end} - 1 or
	 * to the end of the buffer if no such character exists.
	 * 
	 * @param start -
	 *            the zero based start index.
	 * @param end -
	 *            the zero based end index.
	 * @param string -
	 *            the replacement characters.
	 * @return $OBJECTREF(StringBufferNoSync) This buffer.
	 * @throws StringIndexOutOfBoundsException -
	 *             if {@code start < 0} or {@code start > length()}.
	 */
	public StringBufferNoSync replace(int start, int end, String string) {
		// end is clamped to count as in delete; only start is checked for being negative.
		if (start < 0)
			throw new StringIndexOutOfBoundsException(start);
		if (end > count)
			end = count;
		if (start > end)
			throw new StringIndexOutOfBoundsException();

		int stringLength = string.length();
		// Example: 10 characters with replace(2, 5, "ab") gives 10 + 2 - 3 = 9.
		int newSize = count + stringLength - (end - start);
		if (newSize > value.length)
			expandCapacity(newSize);
		else if (shared)
			copy();
		// The tail is moved to its final place before the replacement is written, so no unmoved
		// character is overwritten.
		System.arraycopy(value, end, value, start + stringLength, count - end);
		string.getChars(0, stringLength, value, start);
		count = newSize;
		return this;
	}

	/**
	 * Answers an new string which is a substring of this string buffer. The
	 * substring begins at the specified start index and extends to the end of
	 * this string buffer.
	 * 
	 * @param start -
	 *            the zero based index.
	 * @return the new string.
	 * @throws StringIndexOutOfBoundsException -
	 *             if the {@code start} is negative or greater than the
	 *             characters in the buffer.
	 */
	public String substring(int start) {
		return substring(start, count);
	}

	/**
	 * Answers a new string which is a substring of this string buffer. The
	 * substring begins at the specified start and ends at the specified end
	 * indices.
	 * 
	 * @param start -
	 *            the zero based index.
	 * @param end -
	 *            the zero based end index.
	 * @return the new string.
	 * @throws StringIndexOutOfBoundsException -
	 *             if the start or end is negative or greater than
	 * the characters in the buffer or start is greater than 
	 * end.
	 */
	public String substring(int start, int end) {
		// An end beyond count throws; a negative end is caught by start > end once start is
		// non-negative.
		if (start < 0)
			throw new StringIndexOutOfBoundsException(start);
		if (end > count)
			throw new StringIndexOutOfBoundsException(end);
		if (start > end)
			throw new StringIndexOutOfBoundsException(end - start);

		// String copies the characters, so the result does not change with later edits to this
		// buffer.
		return new String(value, start, end - start);
	}

	/**
	 * Inserts the character array at offset in this string buffer.
	 * 
	 * @param offset -
	 *            the zero based index.
	 * @param values -
	 *            the character array.
	 * @param start -
	 *            the zero based array offset.
	 * @param length -
	 *            the number of characters to insert.
	 * @return $OBJECTREF(StringBufferNoSync) This buffer.
	 * @throws StringIndexOutOfBoundsException -
	 *             if {@code offset} is negative or greater than the
	 *             length of this string buffer, or {@code start}
	 * is negative, or {@code length} is negative or {@code start + length}
	 * is greater than the length of {@code values}
	 */
	public StringBufferNoSync insert(int offset, char[] values, int start,
			int length) {

		if (0 <= offset && offset <= count) {
			// start + length < 0 catches a negative length larger than start and an int overflow
			// of the sum; smaller negative lengths are caught below.
			if (start < 0 || start + length < 0)
				throw new StringIndexOutOfBoundsException(start);
			if (start + length <= values.length) {

				if (length < 0)
					throw new StringIndexOutOfBoundsException(length);
				int newSize = count + length;
				if (newSize > value.length)
					expandCapacity(newSize);
				else if (shared)
					copy();
				// The tail is shifted right by length before the new characters fill the gap.
				System.arraycopy(value, offset, value, offset + length, count
						- offset);
				System.arraycopy(values, start, value, offset, length);
				count = newSize;
				return this;
			}

			throw new StringIndexOutOfBoundsException(start);
		}

		throw new StringIndexOutOfBoundsException();
	}

	/**
	 * 	Inserts the string representation of the specified object into this string buffer at the
	 * specified {@code offset}.
	 * @param offset
	 *            the index in this buffer to insert at.
	 * @param value
	 *           the object to insert.
	 * @return $OBJECTREF(StringBufferNoSync) This buffer.
	 * @throws StringIndexOutOfBoundsException
	 */
	public StringBufferNoSync insert(int offset, Object value) {
		// A null value inserts "null".
		return insert(offset, String.valueOf(value));
	}

	/**
	 * 	Inserts the specified {@code string} into this string buffer at the
	 * specified {@code offset}.
	 * @param offset -
	 *            the zero based index.
	 * @param string -
	 *            the string to insert.
	 * @return $OBJECTREF(StringBufferNoSync) This buffer.
	 * @throws StringIndexOutOfBoundsException -
	 *             if {@code offset} is negative or greater than the
	 *             length of this string buffer.
	 */
	public StringBufferNoSync insert(int offset, String string) {
		// offset may equal count, which appends.
		if (0 <= offset && offset <= count) {
			if (string == null)
				string = String.valueOf(string);
			int stringLength = string.length();
			int newSize = count + stringLength;
			if (newSize > value.length)
				expandCapacity(newSize);
			else if (shared)
				copy();
			System.arraycopy(value, offset, value, offset + stringLength, count
					- offset);
			string.getChars(0, stringLength, value, offset);
			count = newSize;
			return this;
		}
		throw new StringIndexOutOfBoundsException();
	}

	/**
	 * 	Inserts the array of characters into this buffer at the specified {@code
	 * offset}.
	 * @param offset -
	 *            the zero based index.
	 * @param value -
	 *            the character array to insert.
	 * @return $OBJECTREF(StringBufferNoSync) This buffer.
	 * @throws StringIndexOutOfBoundsException -
	 *             if {@code offset} is negative or greater than the
	 *             length of this string buffer.
	 */
	public StringBufferNoSync insert(int offset, char[] value) {
		if (0 <= offset && offset <= count) {
			int charsLength = value.length;
			int newSize = count + charsLength;
			if (newSize > this.value.length)
				expandCapacity(newSize);
			else if (shared)
				copy();
			System.arraycopy(this.value, offset, this.value, offset
					+ charsLength, count - offset);
			System.arraycopy(value, 0, this.value, offset, charsLength);
			count = newSize;
			return this;
		}
		throw new StringIndexOutOfBoundsException();
	}

	/**
	 * 	Inserts the string representation of a boolean into this buffer at the specified
	 * {@code offset}.
	 * @param offset -
	 *            the zero based index.
	 * @param b -
	 *            the boolean to insert.
	 * @return $OBJECTREF(StringBufferNoSync) This buffer.
	 * @throws StringIndexOutOfBoundsException -
	 *             if {@code offset} is negative or greater than the
	 *             length of this string buffer.
	 * 
	 */
	public StringBufferNoSync insert(int offset, boolean b) {
		return insert(offset, String.valueOf(b));
	}

	/**
	 * 	Inserts a char into this buffer at the specified
	 * {@code offset}.
	 * @param offset -
	 *            the zero based index.
	 * @param c -
	 *            the character to insert.
	 * @return $OBJECTREF(StringBufferNoSync) This buffer.
	 * @throws IndexOutOfBoundsException -
	 *             if {@code offset} is negative or greater than the
	 *             length of this string buffer
	 * 
	 */
	public StringBufferNoSync insert(int offset, char c) {
		int newSize = count + 1;
		if (newSize > value.length)
			expandCapacity(newSize);
		else if (shared)
			copy();
		// An offset outside 0 to count makes System.arraycopy throw IndexOutOfBoundsException,
		// after any growth.
		System.arraycopy(value, offset, value, offset + 1, count - offset);
		value[offset] = c;
		count = newSize;
		return this;
	}

	/**
	 * 	Inserts the string representation of a integer into this buffer at the specified
	 * {@code offset}.
	 * @param offset -
	 *            the zero based index.
	 * @param i -
	 *            the integer to insert.
	 * @return $OBJECTREF(StringBufferNoSync) This buffer.
	 * @throws StringIndexOutOfBoundsException -
	 *             if {@code offset} is negative or greater than the
	 *             length of this string buffer.
	 * 
	 */
	public StringBufferNoSync insert(int offset, int i) {
		return insert(offset, String.valueOf(i));
	}

	/**
	 * 	Inserts the string representation of a long into this buffer at the specified
	 * {@code offset}.
	 * @param offset -
	 *            the zero based index.
	 * @param l -
	 *            the long to insert.
	 * @return $OBJECTREF(StringBufferNoSync) This buffer.
	 * @throws StringIndexOutOfBoundsException -
	 *             if {@code offset} is negative or greater than the
	 *             length of this string buffer.
	 * 
	 */
	public StringBufferNoSync insert(int offset, long l) {
		return insert(offset, String.valueOf(l));
	}

	/**
	 * 	Inserts the string representation of a float into this buffer at the specified
	 * {@code offset}.
	 * @param offset -
	 *            the zero based index.
	 * @param f -
	 *            the float to insert.
	 * @return $OBJECTREF(StringBufferNoSync) This buffer.
	 * @throws StringIndexOutOfBoundsException -
	 *             if {@code offset} is negative or greater than the
	 *             length of this string buffer.
	 * 
	 */
	public StringBufferNoSync insert(int offset, float f) {
		return insert(offset, String.valueOf(f));
	}

	/**
	 * 	Inserts the string representation of a double into this buffer at the specified
	 * {@code offset}.
	 * @param offset -
	 *            the zero based index.
	 * @param d -
	 *            the double to insert.
	 * @return $OBJECTREF(StringBufferNoSync) This buffer.
	 * @throws StringIndexOutOfBoundsException -
	 *             if {@code offset} is negative or greater than the
	 *             length of this string buffer.
	 * 
	 */
	public StringBufferNoSync insert(int offset, double d) {
		return insert(offset, String.valueOf(d));
	}

	/**
	 * Reverses the order of characters in this string buffer.
	 * 
	 * @return $OBJECTREF(StringBufferNoSync) This buffer.
	 */
	public StringBufferNoSync reverse() {
		// Unshare the buffer if necessary.
		if (shared)
			copy();
		// Example: count 5 gives end 4 and i1 starting at 1, swapping 1 with 3 and 0 with 4 while
		// the middle stays; count 0 or 1 skips the loop.
		int end = count - 1;
		// Swap characters pairwise from the middle outwards.
		for (int i1 = (end - 1) >> 1; i1 >= 0; i1--) {
			char front = value[i1];
			value[i1] = value[end - i1];
			value[end - i1] = front;
		}
		return this;
	}

	/**
	 * Answers the string representation of this {@link StringBufferNoSync}.
	 * 
	 * @return the string representation.
	 */
	public String toString() {
		// Only the first count characters are copied; spare capacity is not included.
		return new String(value, 0, count);
	}

	/**
	 * sets this buffer as shared.
	 */
	final void setShared() {
		// After this, methods that check the flag copy the storage before writing in place.
		shared = true;
	}

	/**
	 * answers the character buffer of this string buffer.
	 * 
	 * @return the character buffer.
	 */
	final char[] getValue() {
		// Returns the live array, not a copy; its length is the capacity, so only the first count
		// characters are meaningful.
		return value;
	}

	private void readObject(ObjectInputStream stream)
			throws IOException, ClassNotFoundException {
		stream.defaultReadObject();
		value = (char[]) value.clone();
		shared = false;
	}

	/**
	 * Each char keeps only its low 8 bits: character 0xE9 becomes byte -23 and characters above
	 * 255 lose their high byte. This is not a charset encoding.
	 */
	public byte[] getBytes() {
		int len = length();
		byte[] ret = new byte[len];
		for (int i = 0; i < len; i++)
			ret[i] = (byte) value[i];
		return ret;

	}

	/**
	 * Resets the length only; capacity, old characters and the shared flag stay, which lets Tag
	 * reuse one buffer per thread.
	 */
	public void clean() {
		count = 0;
	}

	/**
	 * Sum of the character values modulo 256, always in 0 to 255; "AB" gives 65 + 66 = 131.
	 */
	public long getCheckSum() {
		long ret = 0;
		for (int i = 0; i < count; i++) {
			ret += value[i];
		}
		return ret % 256;
	}

}
