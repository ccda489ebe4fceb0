/*
 * Holds elements in an array whose first _size slots form the stack, with the bottom at index 0
 * and the top at _size - 1. push doubles the array when it is full. pop and top throw
 * EmptyStackException on an empty stack, and pop clears the slot it vacates. The iterator and
 * contains read the same slots in place rather than from a copy.
 */
package de.elvalix.util.collections;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;
import java.util.EmptyStackException;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Yet another stack implementation.
 */
public final class Stack<T> implements Serializable {
	static final long serialVersionUID= -4513935045587895690L;

	/**
	 * Capacity grows 11, 22, 44 as pushes fill the array.
	 */
	private static final int DEFAULT_SIZE= 11;

	private static final int INCREASE_FACTOR= 2;

	private Object[] _array= new Object[DEFAULT_SIZE];

	private int _size= 0;

	protected final class StackIterator implements Iterator<T> {
		/**
		 * Index of the next element to return, counting up from the bottom.
		 */
		private int _cnt;

		public StackIterator() {
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see java.util.Iterator#hasNext()
		 */
		public boolean hasNext() {
			// Reads the live _size, so pushes or pops during iteration change what the iterator
			// still returns.
			if (_cnt < _size) { return true; }
			return false;
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see java.util.Iterator#next()
		 */
		@SuppressWarnings("unchecked")
		public T next() {
			if (_cnt >= _size) { throw new NoSuchElementException(); }
			return (T) _array[_cnt++ ];
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see java.util.Iterator#remove()
		 */
		public void remove() {
			throw new UnsupportedOperationException();
		}

	}

	public Stack() {
	}

	public Stack(T... entries) {
		this();
		// Entries are pushed in argument order, so the last argument ends up on top: new Stack(1,
		// 2, 3).pop() returns 3.
		pushAll(Arrays.asList(entries));
	}

	public void clear() {
		// Keeps the current capacity instead of shrinking back to the default.
		_array= new Object[_array.length];
		_size= 0;
	}

	private void ensureCapacity() {
		if (_size == _array.length) {
			Object[] tmp= new Object[_array.length * INCREASE_FACTOR];
			System.arraycopy(_array, 0, tmp, 0, _array.length);
			_array= tmp;
		}
	}

	public boolean isEmpty() {
		if (_size == 0) { return true; }
		return false;
	}

	@SuppressWarnings("unchecked")
    public T pop() {
		if (size() <= 0) { throw new EmptyStackException(); }
		_size-- ;
		Object o= _array[_size];
		// Clearing the slot drops the stack's reference to the popped element.
		_array[_size]= null;
		return (T) o;
	}

	public void push(T o) {
		ensureCapacity();
		_array[_size]= o;
		_size++ ;
	}

	public int size() {
		return _size;
	}

	@SuppressWarnings("unchecked")
    public T top() {
		if (size() <= 0) { throw new EmptyStackException(); }
		return (T) _array[_size - 1];
	}

	public void pushAll(Collection<T> list) {
		for (Iterator<T> i= list.iterator(); i.hasNext();) {
			push(i.next());
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		StringBuffer sb= new StringBuffer();
		sb.append("[ ");
		for (int i= 0; i < _size; i++ ) {
			sb.append(_array[i]);
			if (i + 1 < _size) {
				sb.append(", ");
			}
		}
		sb.append(" ]");
		return sb.toString();
	}

	/**
	 * @return an iterator from the bottom to the top of the stack
	 */
	public Iterator<T> iterator() {
		return new StackIterator();
	}

	/**
	 * @param value the element to look for
	 * @return true if an element on the stack equals the value
	 */
	public boolean contains(T value) {
		for (int i= 0; i < _size; i++ ) {
			Object o= _array[i];
			// Compares in a null-aware way, so a pushed null can be found.
			if (o == null ? value == null : o.equals(value)) { return true; }
		}
		return false;
	}
}
// Stack
