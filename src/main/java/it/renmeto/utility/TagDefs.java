/*
 * Moves a tag number into or out of an int's upper 16 bits; masks split the halves.
 */
package it.renmeto.utility;

//All non public
public abstract class TagDefs {
	final static int T_TAG_MASK = 0xffff0000;
	final static int T_INDEX_MASK = 0x0000ffff;

	static int T_TAG(int tag) {
		return (tag << 16);
	}

	static int T_MNM(int tag) {
		return (tag >> 16);
	}

}
