/**
 * A growable int list: items[0..size) holds the values and capacity tracks the array length. Every
 * insert goes through insertGap, which grows the array through ensureCapacity and shifts the tail
 * up, and removals shift the tail down with System.arraycopy. An index outside the valid range
 * makes the call do nothing rather than throw. addUnique keeps the values ascending only if every
 * insert goes through it.
 */
public final class IntList
{
	public int capacity;
	public int[] items = null;
	public int size;

	public final void ensureCapacity(int minCapacity)
	{
		if (this.capacity < minCapacity)
		{
			while (this.capacity < minCapacity)
			{
				// Grows in steps of 20, so capacity 0 with minCapacity 45 becomes 60.
				this.capacity += 20;
			}
			int[] newItems = new int[this.capacity];
			if (this.items != null)
			{
				System.arraycopy(this.items, 0, newItems, 0, this.size);
			}
			this.items = newItems;
		}
	}

	public final void extend(int amount)
	{
		insertGap(amount, this.size);
	}

	public final void insertGap(int amount, int startIndex)
	{
		int currentSize = this.size;
		if ((startIndex >= 0) && (startIndex <= currentSize))
		{
			ensureCapacity(currentSize + amount);
			System.arraycopy(this.items, startIndex,
					this.items, startIndex + amount, currentSize - startIndex);
			// The gap keeps whatever values were already in those slots, such as ones left behind
			// by clear or removeRange.
			this.size = (currentSize + amount);
		}
	}

	public final void append(int item)
	{
		insertAt(item, this.size);
	}

	public final void insertAt(int item, int index)
	{
		if ((index >= 0) && (index <= this.size))
		{
			insertGap(1, index);
			this.items[index] = item;
		}
	}

	public final void removeRange(int amount, int index)
	{
		int currentSize = this.size;
		if ((amount > 0) && (index >= 0) && (index <= currentSize - amount))
		{
			System.arraycopy(this.items, index + amount, this.items, index,
					currentSize - index - amount);
			this.size = (currentSize - amount);
		}
	}

	public final void removeAt(int index)
	{
		removeRange(1, index);
	}

	public final void clear()
	{
		this.size = 0;
	}

	public final boolean addUnique(int item)
	{
		int insertionIndex = 0;
		// Scans for the first value not below item; an equal value returns false and nothing is
		// added.
		while (insertionIndex < this.size)
		{
			if (this.items[insertionIndex] < item)
			{
				insertionIndex++;
			}
			else
			{
				if ((this.items[insertionIndex] == item)) {
                    return false;
                }
				break;
			}
		}
		insertAt(item, insertionIndex);
		return true;
	}

    public final int indexOf(int item)
	{
		for (int i = 0; i < this.size; i++)
		{
			if (item == this.items[i]) {
                return i;
            }
		}
		return -1;
	}

	public final boolean remove(int item)
	{
		int index = indexOf(item);
		if (-1 == index) {
            return false;
        }
		removeAt(index);
		return true;
	}
}
