/*
 * Maps primitive int keys to object values with a chained hash table. get and put pick a bucket
 * from the key with its sign bit cleared, modulo the table length, then walk that bucket's Entry
 * chain comparing keys. When put finds count at threshold it calls rehash, which grows the table
 * and relinks every entry; nothing here removes entries.
 */
package com.teltaria.vvsorders;

class IntKeyMap {
    private final float loadFactor;
    private transient Entry[] table;
    private transient int count;
    private int threshold;

    public IntKeyMap() {
        // Capacity 20 with load 0.75 gives a starting threshold of 15.
        this(20, 0.75f);
    }

    public IntKeyMap(int initialCapacity, float loadFactor) {
        if (initialCapacity<0)
            throw new IllegalArgumentException("Illegal Capacity: "+
                    initialCapacity);
        if (loadFactor<=0)
            throw new IllegalArgumentException("Illegal Load: "+loadFactor);
        // Zero becomes 1 so the index modulo never divides by zero; its threshold is then
        // (int)0.75 = 0, so the first put grows the table to 3 slots with threshold 2.
        if (initialCapacity==0)
            initialCapacity = 1;
        this.loadFactor = loadFactor;
        table = new Entry[initialCapacity];
        threshold = (int)(initialCapacity * loadFactor);
    }

    public Object get(int key) {
        Entry tab[] = table;
        // Clearing the sign bit keeps negative keys in range: -1 becomes 2147483647, which is slot
        // 7 of a 20-slot table.
        int index = (key & 0x7FFFFFFF) % tab.length;
        for (Entry e = tab[index] ; e != null ; e = e.next) {
            if ((e.key == key)) {
                return e.value;
            }
        }
        return null;
    }

    public Object put(int key, Object value) {
        // Makes sure the key is not already in the hashtable.
        Entry tab[] = table;
        int hash = (key & 0x7FFFFFFF);
        int index = hash % tab.length;
        for (Entry e = tab[index] ; e != null ; e = e.next) {
            // An existing key keeps its place and the count stays the same; only the value is
            // swapped and the old one returned.
            if (e.key == key) {
                Object old = e.value;
                e.value = value;
                return old;
            }
        }

        // Checked before inserting, so with threshold 15 the sixteenth distinct key grows the
        // table first.
        if (count >= threshold) {
            // Rehash the table if the threshold is exceeded
            rehash();

            tab = table;
            index = hash % tab.length;
        }

        // Creates the new entry.
        tab[index] = new Entry(key, key, value, tab[index]);
        count++;
        return null;
    }

    /**
     * Rehashes the content of the table into a bigger table.
     * This method is called automatically when the hashtable's
     * size exceeds the threshold.
     */
    protected void rehash() {
        int oldCapacity = table.length;
        Entry oldMap[] = table;

        // 20 slots become 41, with a new threshold of (int)(41 × 0.75) = 30.
        int newCapacity = oldCapacity * 2 + 1;
        Entry newMap[] = new Entry[newCapacity];

        threshold = (int)(newCapacity * loadFactor);
        table = newMap;

        for (int i = oldCapacity ; i-- > 0 ;) {
            for (Entry old = oldMap[i] ; old != null ; ) {
                Entry e = old;
                old = old.next;

                int index = (e.key & 0x7FFFFFFF) % newCapacity;
                e.next = newMap[index];
                newMap[index] = e;
            }
        }
    }

    private static class Entry  {
        final int hash;
        final int key;
        Object value;
        Entry next;

        protected Entry(int hash, int key, Object value, Entry next) {
            this.hash = hash;
            this.key =  key;
            this.value = value;
            this.next = next;
        }
    }
}
