/*
 * Keeps game objects in fixed slots and drives them as one object. think calls each child and
 * releases the ones that return false, and render draws every child. Changes made while a pass is
 * running go to a fresh copy of the slot array, so the pass keeps walking the old array
 * undisturbed.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class GameObjectList implements GameObject {
    private static final GameObject[] EMPTY = new GameObject[0];
    private GameObject[] items;
    private int count = 0;
    private boolean iterating = false;

    protected GameObjectList(int capacity) {
        // A capacity of 0 shares one empty array instead of allocating.
        this.items = capacity == 0 ? EMPTY : new GameObject[capacity];
    }

    public boolean think() {
        this.iterating = true;
        // Iterate over current arrays. Any mutations during iteration will copy to separate array.
        GameObject[] list = this.items;
        for (int i = 0; i < list.length; i++) {
            GameObject obj = list[i];
            if (obj != null) {
                // The slot check skips objects that a child has already removed or replaced during
                // this pass.
                if (obj.think() || this.items[i] != obj) continue;
                releaseSlot(i);
            }
        }
        this.iterating = false;
        return true;
    }

    public void render(Graphics g, int what) {
        this.iterating = true;
        // Iterate over current arrays. Any mutations during iteration will copy to separate array.
        GameObject[] list = this.items;
        for (int i = 0; i < list.length; i++) {
            // Objects removed during this pass are still drawn, because the loop walks the array
            // taken before the change.
            GameObject obj = list[i];
            if (obj != null)
                obj.render(g, what);
        }
        this.iterating = false;
    }

    public void release() {
        clear();
    }

    public final int size() {
        return this.count;
    }

    public final int capacity() {
        return this.items.length;
    }

    protected final GameObject get(int index) {
        return this.items[index];
    }

    protected final int add(GameObject item) {
        copyOnWrite();
        // The count rises before a slot is found, and the slot index is returned to the caller.
        this.count++;
        int result = findFreeSlot();
        this.items[result] = item;
        return result;
    }

    protected final void removeAt(int index) {
        copyOnWrite();
        releaseSlot(index);
    }

    void releaseSlot(int i) {
        this.count--;
        this.items[i].release();
        this.items[i] = null;
    }

    protected final int findFreeSlot() {
        for (int i = 0; i < this.items.length; i++) {
            if (this.items[i] == null)
                return i;
        }
        return -1;
    }

    public final void clear() {
        copyOnWrite();
        for (int i = 0; i < this.items.length; i++) {
            if (this.items[i] != null)
                removeAt(i);
        }
    }

    private void copyOnWrite() {
        if (!this.iterating) return;
        GameObject[] newList = new GameObject[this.items.length];
        System.arraycopy(this.items, 0, newList, 0, this.items.length);
        // Only the first change in a pass copies. Clearing the flag lets later changes in that
        // pass write to the copy directly, and objects added there are not visited until the next
        // pass.
        this.items = newList;
        this.iterating = false;
    }

}
