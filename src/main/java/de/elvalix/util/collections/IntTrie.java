/*
 * Stores a tree of nodes in which each node holds an arbitrary value and reaches its children
 * through int-labelled edges, with at most one child per label. Each node keeps its own EdgeMap,
 * which maps a label through an IntMap to a slot in an edge array. Each node also keeps a
 * back-reference to its parent, which addEdge sets and removeEdge clears. Children come out in
 * ascending label order because the map sorts its edges whenever it lists them, and levelOrder,
 * getChildren and getChildKey all walk that list. Equality is derived from the edges below a node,
 * while hashing also draws on its chain of ancestors.
 */
package de.elvalix.util.collections;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public final class IntTrie implements Serializable {
	static final long serialVersionUID = 3189957939249299318L;

	/**
	 * Links a label to a child node; ordering compares labels only, while equality also needs
	 * equal child nodes.
	 */
	private static final class Edge implements Comparable, Serializable {

		private IntTrie _node;

		private int _label;

		public Edge(int label, IntTrie node) {
			_label= label;
			_node= node;
		}

		public int compareTo(Object o) {
			assert o instanceof Edge;
			Edge rhs= (Edge) o;
			if (_label < rhs._label) {
				return -1;
			} else if (_label > rhs._label) {
				return 1;
			} else {
				return 0;
			}
		}

		public boolean equals(Edge o) {
			boolean ret= true;
			if (o != this) {
				ret= _label == o._label;
				// Delegates to IntTrie.equals, so comparing two edges compares their whole
				// subtrees.
				ret&= _node == null ? o._node == null : _node.equals(o._node);
			}
			return ret;
		}

		@Override
		public boolean equals(Object o) {
			if (o instanceof Edge && equals((Edge) o)) { return true; }
			return false;
		}

		public IntTrie getNode() {
			return _node;
		}

		public int getLabel() {
			return _label;
		}

		public void setNode(IntTrie value) {
			_node= value;
		}

		public void setLabel(int value) {
			_label= value;
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see java.lang.Object#toString()
		 */
		@Override
		public String toString() {
			StringBuffer buffer= new StringBuffer();
			buffer.append("[Edge:");
			buffer.append(" _label: ");
			buffer.append(_label);
			buffer.append(" _node: ");
			buffer.append(_node._value);
			buffer.append("]");
			return buffer.toString();
		}
	}

	private static final class EdgeMap implements Serializable {
		private static final float INCREASE_FACTOR= 1.5f;

		private static final int MAXIMUM_EDGES= 255;

		private static final int DEFAULT_SIZE= 16;

		/**
		 * Slot 0 is never handed out because _size starts at 1, so get and remove can treat a
		 * lookup result of 0 as an absent label.
		 */
		private static final int INVALID_POS= 0;

		/**
		 * labels mapped to positions in the _edges array
		 */
		private IntMap _locations= new IntMap(MAXIMUM_EDGES, INVALID_POS);

		private Edge[] _edges;

		private int _size;

		/**
		 * Holds slots emptied by remove; they are handed out again, oldest first, before the array
		 * grows.
		 */
		private List _freeList;

		public EdgeMap() {
			_edges= new Edge[DEFAULT_SIZE];
			_size= 1;
			_freeList= new LinkedList();
		}

		private void ensureCapacity() {
			if (_size == _edges.length) {
				// Growth happens only when every slot up to the array length is taken; 16 slots
				// become 24, then 36.
				int newSize= (int) (_size * INCREASE_FACTOR);
				Edge[] tmp= new Edge[newSize]; // extend to the degree of the
				// resize factor
				System.arraycopy(_edges, 0, tmp, 0, _size);
				_edges= tmp;
			}
		}

		public Edge get(int key) {
			int pos= _locations.get(key);
			if (pos != INVALID_POS) {
				assert _edges[pos].getLabel() == key;
				return _edges[pos];
			}
			return null;
		}

		public List getEntries() {
			List entries= new ArrayList();
			for (int i= 0; i < _edges.length; i++ )
				if (_edges[i] != null) {
					entries.add(_edges[i]);
				}
			// Sorting by label gives callers a child order that does not depend on which slot each
			// edge landed in.
			Collections.sort(entries);
			return entries;
		}

		public List getValues() {
			List values= new ArrayList();
			for (Iterator i= getEntries().iterator(); i.hasNext();) {
				Edge e= (Edge) i.next();
				values.add(e.getNode());
			}
			return values;
		}

		private int nextLocation() {
			if (_freeList.size() > 0) { // we are reusing an entry now
				// Reusing freed slots keeps the array from growing under repeated put and remove.
				Integer p= (Integer) _freeList.remove(0);
				return p.intValue();
			} else {
				ensureCapacity();
				int pos= _size;
				_size++ ;
				return pos;
			}
		}

		public boolean put(Edge e) {
			if (_locations.contains(e.getLabel())) {
				return false; // can't have equal labels in edge map
			}
			// The label was checked as unused above, so this slot is the only one recorded for it.
			int pos= nextLocation();
			_locations.put(e.getLabel(), pos);
			_edges[pos]= e;
			return true;
		}

		public Edge remove(int key) {
			int pos= _locations.remove(key);
			if (pos != INVALID_POS) {
				assert _edges[pos].getLabel() == key;
				_freeList.add(new Integer(pos));
				Edge ret= _edges[pos];
				_edges[pos]= null; // for GC magic
				return ret;
			}
			return null;
		}

		public int size() {
			// the following is _size-1 because the edge
			// array always contains at least one invalid
			// position designated for INVALID_POS
			return _size - _freeList.size() - 1;
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see java.lang.Object#toString()
		 */
		@Override
		public String toString() {
			StringBuffer buffer= new StringBuffer();
			buffer.append("[EdgeMap:");
			buffer.append(" _edges { ");
			for (int i= 0; i < _edges.length; i++ ) {
				if (_edges[i] != null) {
					buffer.append(_edges[i].toString());
					buffer.append(", ");
				}
			}
			buffer.append(" } ");
			buffer.append(" _size: ");
			buffer.append(_size);
			buffer.append(" _freeList: ");
			buffer.append(_freeList);
			buffer.append("]\n");
			return buffer.toString();
		}

		@Override
		public int hashCode() {
			int hashCode= 0;
			// Sums labels only, so maps with the same label set hash alike whatever their child
			// nodes are.
			for (int i= 1; i < _edges.length; i++ ) {
				Edge e= _edges[i];
				if (e != null) {
					hashCode+= e.getLabel();
				}
			}
			return hashCode;
		}

		/**
		 * @return the labels of all edges in this map
		 */
		public Set keySet() {
			Set labels= new HashSet();
			for (int i= 1; i < _edges.length; i++ ) {
				Edge e= _edges[i];
				if (e != null) {
					labels.add(new Integer(e.getLabel()));
				}
			}
			return labels;
		}

	}

	private EdgeMap _edges;

	private IntTrie _parent;

	private Object _value;

	public IntTrie() {
		this(null);
	}

	public IntTrie(Object value) {
		_edges= new EdgeMap();
		_value= value;
		_parent= null;
	}

	public IntTrie addEdge(int label, IntTrie node) {
		// The parent link is set only when the label was free; on a duplicate label null is
		// returned and the node is left untouched.
		if (_edges.put(new Edge(label, node))) {
			node.setParent(this);
			return node;
		}
		return null;
	}

	public boolean equals(IntTrie o) {
		if (o == this) { return true; }
		// Equal hashes alone can come from different labels with the same sum, so the edges are
		// compared too: in label order, each with its child, down the whole subtree.
		if (hashCode() == o.hashCode() && _edges.getEntries().equals(o._edges.getEntries())) {
			return true;
		}
		return false;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object o) {
		if (o instanceof IntTrie && equals((IntTrie) o)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Matches by identity and returns -1 when q is not a direct child.
	 */
	public int getChildKey(IntTrie q) {
		for (Iterator i= _edges.getEntries().iterator(); i.hasNext();) {
			Edge e= (Edge) i.next();
			if (e.getNode() == q) { return e.getLabel(); }
		}
		return -1;
	}

	public List getChildren() {
		return _edges.getValues();
	}

	/**
	 * Counts ancestors, so a root has depth 0 and its children depth 1.
	 */
	public int getDepth() {
		int depth= 0;
		IntTrie last= getParent();
		while (last != null) {
			last= last.getParent();
			depth++ ;
		}
		return depth;
	}

	public IntTrie getNode(int key) {
		Edge edge= _edges.get(key);
		return edge != null ? edge.getNode() : null;
	}

	public IntTrie getParent() {
		return _parent;
	}

	public Object getValue() {
		return _value;
	}

	public boolean hasChildren() {
		if (_edges.size() > 0) {
			return true;
		}
		return false;
	}

	public List levelOrder() {
		List ret= new ArrayList();
		ret.add(this);
		// The list grows while it is scanned, which yields breadth-first order: the root, then its
		// children by label, then their children.
		for (int i= 0; i < ret.size(); i++ ) {
			IntTrie next= (IntTrie) ret.get(i);
			if (next.hasChildren()) {
				ret.addAll(next.getChildren());
			}
		}
		return ret;
	}

	public boolean removeEdge(int label) {
		Edge e= _edges.remove(label);
		if (e != null) {
			// The detached child becomes a root with its subtree intact, so its depth and hash
			// code now start from itself.
			e.getNode().setParent(null);
			return true;
		}
		return false;
	}

	public void setParent(IntTrie parent) {
		_parent= parent;
	}

	public void setValue(Object value) {
		_value= value;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		StringBuffer buffer= new StringBuffer();
		buffer.append("[IntTrie:");
		buffer.append(" _edges: ");
		buffer.append(_edges);
		buffer.append(" _label: ");
		buffer.append(_value);
		buffer.append("]\n");
		return buffer.toString();
	}

	@Override
	public final int hashCode() {
		// A root's hash depends only on its edge labels; every other node also mixes in its
		// parent's hash scaled by its depth plus its own label, recursing up to the root. Because
		// equals(IntTrie) checks hashes first, equal subtrees at different places usually compare
		// unequal. The hash changes whenever edges are added or removed, so a node must not be
		// changed while it is a key in a hashed collection.
		int hashCode= _edges.hashCode();
		if (_parent != null) {
			hashCode= 31 * hashCode + _parent.hashCode() * getDepth() + _parent.getChildKey(this);
		}
		return hashCode;
	}

	/**
	 * @return the labels of the outgoing edges
	 */
	public Set getLabels() {
		return _edges.keySet();
	}

}
// IntTrie
