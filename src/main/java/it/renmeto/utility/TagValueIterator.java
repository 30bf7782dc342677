/*
 * Trove iterator over a TagValueMap: next yields each int key, and getValue then returns that
 * key's Value.
 */
package it.renmeto.utility;

import gnu.trove.TIntObjectIterator;

public class TagValueIterator extends TIntObjectIterator<Value> {
	TagValueIterator(TagValueMap hashmap) {
		super(hashmap);
	}

	public int next() {
		advance();

		return key();
	}

	public Value getValue() {
		return value();
	}
}
