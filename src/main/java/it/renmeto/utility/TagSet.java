/*
 * Holds a set of int tags as keys of a Trove int-to-byte map whose byte values are only ever zero
 * and carry nothing. An empty map stands for all tags, while the no-tags state is a map holding
 * only a marker key together with m_bIsNoTags. Adding drops that marker first, and removing the
 * last key switches to no-tags rather than letting the set fall back to all tags. Bulk add and
 * remove run the single-tag methods through Trove key procedures, and TagSetIterator walks the
 * keys.
 */
package it.renmeto.utility;

import gnu.trove.TIntByteHashMap;
import gnu.trove.TIntByteIterator;
import gnu.trove.TIntProcedure;

/**
 * This class represents a set; it makes use of the <code>TIntByteHashMap</code>
 * class from Trove
 * 
 *
 */
public class TagSet {
	/**
	 * True while the map holds only the marker key; the add methods use it to know when to drop
	 * that key.
	 */
	private boolean m_bIsNoTags;

	private AddProcedure addProc = new AddProcedure(this);

	private RemoveProcedure remProc = new RemoveProcedure(this);

	private TIntByteHashMap m_set;

	public TagSet() {
		this.m_set = new TIntByteHashMap();
		this.m_bIsNoTags = false;
	}

	public TagSet(int[] ingres) {
		this.m_set = new TIntByteHashMap();

		for (int i = 0; i < ingres.length; i++)
			this.m_set.put(ingres[i], (byte) 0);

		// Duplicate tags collapse into one key, so a lone key 0 sets the no-tags flag.
		this.m_bIsNoTags = (m_set.size() == 1 && m_set
				.contains(0));
	}

	public TagSet(TagSet original) {
		this.m_set = (TIntByteHashMap) original.m_set.clone();
		this.m_bIsNoTags = original.m_bIsNoTags;
	}

	public Object clone() {
		return new TagSet(this);
	}

	public static final TagSet getAllTags() {
		// All tags is the empty set, with no marker key
		return new TagSet();
	}

	public void add(int tag) {
		this.m_set.put(tag, (byte) 0);

		if (m_bIsNoTags) {
			m_bIsNoTags = false;
			m_set.remove(0);
		}
	}

	public void addAll(TagSet tagSet) {
		if (m_bIsNoTags) {
			m_bIsNoTags = false;
			m_set.remove(0);
		}

		// Each key passes through add, and the procedure returns true so forEachKey visits them
		// all.
		tagSet.m_set.forEachKey(addProc);

		this.m_bIsNoTags = (m_set.size() == 1 && m_set
				.contains(0));
	}

	public void addAll(int[] ingres) {
		if (m_bIsNoTags) {
			m_bIsNoTags = false;
			m_set.remove(0);
		}

		for (int i = 0; i < ingres.length; i++)
			this.m_set.put(ingres[i], (byte) 0);
		this.m_bIsNoTags = (m_set.size() == 1 && m_set
				.contains(0));
	}

	public void remove(int tag) {
		this.m_set.remove(tag);

		// Example: {5} minus 5 leaves an empty map, which would read as all tags, so the marker is
		// put back.
		if (m_set.isEmpty() == true)
			setNoTags();
	}

	public void removeAll(TagSet tagSet) {
		tagSet.m_set.forEachKey(remProc);

		if (m_set.isEmpty() == true)
			setNoTags();
	}

	public void removeAll(int[] ingres) {
		for (int i = 0; i < ingres.length; i++)
			this.m_set.remove(ingres[i]);

		if (m_set.isEmpty() == true)
			setNoTags();
	}

	public TagSetIterator iterator() {
		return new TagSetIterator(m_set.iterator());
	}

	public boolean contains(int tag) {
		return m_set.contains(tag);
	}

	public int size() {
		return m_set.size();
	}

	public void clear() {
		m_set.clear();
	}

	public boolean isEmpty() {
		return m_set.isEmpty();
	}

	public void setNoTags() {
		m_set.clear();
		m_bIsNoTags = true;

		m_set.put(ISDictionary.T_NULL, (byte) 0);
	}

	public boolean isNoTags() {
		return m_bIsNoTags;
	}

	public boolean isAllTags() {
		return m_set.size() == 0;
	}

	public String toString() {
		TIntByteIterator iter = m_set.iterator();
		String ret = "";

		while (iter.hasNext() == true) {
			iter.advance();

			ret += Tag.toString(iter.key());

			if (iter.hasNext() == true)
				ret += "; ";
		}

		return ret;
	}

	public static TagSet fromStrings(String[] strings) {
		TagSet set = new TagSet();
		int tag;

		for (int i = 0; i < strings.length; i++) {
			// Strings that fail to parse are skipped silently; if none parse, the map stays empty
			// and the set means all tags.
			try {
				tag = Tag.fromString(strings[i]);

				set.m_set.put(tag, (byte) 0);
			} catch (Exception e) {
			}
		}

		set.m_bIsNoTags = (set.m_set.size() == 1 && set.m_set
				.contains(0));

		return set;
	}

	private class AddProcedure implements TIntProcedure {
		private TagSet m_owner;

		AddProcedure(TagSet owner) {
			m_owner = owner;
		}

		public boolean execute(int tag) {
			m_owner.add(tag);

			return true;
		}

	}

	private class RemoveProcedure implements TIntProcedure {
		private TagSet m_owner;

		RemoveProcedure(TagSet owner) {
			m_owner = owner;
		}

		public boolean execute(int tag) {
			m_owner.remove(tag);

			return true;
		}

	}
}
