/*
 * Keeps the items in a synchronized list and fires a Swing list event for each insert and removal
 * so that views stay in step. With a comparator, add keeps the list sorted. Without one, items
 * stay in the order added.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.swing.AbstractListModel;

/**
 * A list model whose items stay in the order of its comparator; without one, in the order added.
 */
public class SortedListModel<T> extends AbstractListModel<T> {

	public final List<T> items = Collections.synchronizedList(new ArrayList<T>());
	private final Comparator<? super T> comparator;

	public SortedListModel() {
		this(null);
	}

	public SortedListModel(Comparator<? super T> comparator) {
		this.comparator = comparator;
	}

	@Override
	public int getSize() {
		return items.size();
	}

	@Override
	public T getElementAt(int index) {
		return items.get(index);
	}

	public final void add(T item) {
		int index;
		synchronized (items) {
			index = items.size();
			if (comparator != null)
				while (index > 0 && comparator.compare(items.get(index - 1), item) > 0)
					index--;
			items.add(index, item);
		}
		// The event is fired outside the lock, with the index the item actually got.
		fireIntervalAdded(this, index, index);
	}

	public final void clear() {
		// The size is read before clearing so the event covers the old rows; an empty list fires
		// nothing.
		int size = items.size();
		items.clear();
		if (size > 0)
			fireIntervalRemoved(this, 0, size - 1);
	}

	/**
	 * Removes the items at the given rows.
	 */
	public final void removeIndices(int[] indices) {
		int[] sorted = indices.clone();
		java.util.Arrays.sort(sorted);
		// Removes from the highest row down so earlier removals do not shift rows still to go: for
		// rows {1, 3}, row 3 goes first, then row 1.
		for (int i = sorted.length - 1; i >= 0; i--) {
			items.remove(sorted[i]);
			fireIntervalRemoved(this, sorted[i], sorted[i]);
		}
	}
}
