/*
 * An ArrayList that keeps one copy per element: add skips an element already present, and addAll
 * first removes elements equal to the incoming ones, so they end up at the new position.
 */
package app.download;

import java.util.ArrayList;
import java.util.Collection;

public class UniqueArrayList<E> extends ArrayList<E> {
    @Override
    public boolean add(E e) {
        if (!this.contains(e)) {
            return super.add(e);
        }
        return false;
    }

    @Override
    public boolean addAll(Collection<? extends E> c) {
        // Without this check, removeAll(this) would empty the list before anything is added.
        if (c != this) {
            this.removeAll(c);
        }
        return super.addAll(c);
    }

    @Override
    public boolean addAll(int index, Collection<? extends E> c) {
        if (c != this) {
            this.removeAll(c);
        }
        return super.addAll(index, c);
    }
}
