package de.elvalix.util.collections;

import java.io.Serializable;
import java.util.Arrays;

/**
 * Maps int keys to int values. The keys are kept sorted, so a lookup is a binary search; the
 * arrays grow as needed, so any int key and any number of entries fit.
 */
public final class IntMap implements Serializable {
	static final long serialVersionUID= 6029466812447398457L;

	private int[] _keys;

	private int[] _values;

	private int _size= 0;

	/**
	 * answered by get and remove for a key that is not there
	 */
	private final int _invalid;

	public IntMap(int initialSize, int invalid) {
		_keys= new int[initialSize];
		_values= new int[initialSize];
		_invalid= invalid;
	}

	private int find(int key) {
		return Arrays.binarySearch(_keys, 0, _size, key);
	}

	public boolean contains(int key) {
		return find(key) >= 0;
	}

	public int get(int key) {
		int pos= find(key);
		return pos >= 0 ? _values[pos] : _invalid;
	}

	public void put(int key, int value) {
		int pos= find(key);
		if (pos >= 0) {
			_values[pos]= value;
			return;
		}
		pos= -pos - 1;
		if (_size == _keys.length) {
			_keys= Arrays.copyOf(_keys, _size * 2 + 1);
			_values= Arrays.copyOf(_values, _size * 2 + 1);
		}
		System.arraycopy(_keys, pos, _keys, pos + 1, _size - pos);
		System.arraycopy(_values, pos, _values, pos + 1, _size - pos);
		_keys[pos]= key;
		_values[pos]= value;
		_size++ ;
	}

	/**
	 * @return the value removed, or the invalid value if the key was not there
	 */
	public int remove(int key) {
		int pos= find(key);
		if (pos < 0) { return _invalid; }
		int ret= _values[pos];
		_size-- ;
		System.arraycopy(_keys, pos + 1, _keys, pos, _size - pos);
		System.arraycopy(_values, pos + 1, _values, pos, _size - pos);
		return ret;
	}
}
// IntMap
