/*
 * Walks a TagSet's keys: next advances the underlying Trove iterator, then returns its key; remove
 * drops the current key.
 */
package it.renmeto.utility;

import gnu.trove.TIntByteIterator;

public class TagSetIterator {
	private TIntByteIterator m_baseIter;

	TagSetIterator(TIntByteIterator base) {
		m_baseIter = base;
	}

	public int next() {
		m_baseIter.advance();

		return m_baseIter.key();
	}

	public boolean hasNext() {
		return m_baseIter.hasNext();
	}

	public void remove() {
		m_baseIter.remove();
	}
}
