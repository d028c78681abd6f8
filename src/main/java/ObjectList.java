/**
 * A growable list with a public size, compared by identity.
 */
public final class ObjectList
{
    public int size;
    private Object[] items = new Object[8];

    public void add(Object item) {
        // Capacity doubles when full (8, 16, 32), and the used slots are copied across.
        if (size == items.length) {
            Object[] grown = new Object[size * 2];
            System.arraycopy(items, 0, grown, 0, size);
            items = grown;
        }
        items[size++] = item;
    }

    public Object get(int index) {
        return items[index];
    }

    public int indexOf(Object item) {
        for (int i = 0; i < size; i++) {
            // Matches by ==, so an equal but distinct object, such as another Integer of the same
            // value, gives -1.
            if (items[i] == item) {
                return i;
            }
        }
        return -1;
    }

    public void clear() {
        for (int i = 0; i < size; i++) {
            items[i] = null;
        }
        size = 0;
    }

    public void copyInto(Object[] out) {
        // Copies only the first size entries; out must hold at least that many.
        System.arraycopy(items, 0, out, 0, size);
    }
}
