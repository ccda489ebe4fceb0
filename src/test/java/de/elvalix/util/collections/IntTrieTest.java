/*
 * Checks IntTrie through its public methods: building and walking a trie of several levels,
 * equality by labels at every level, refusing a taken label, removing an edge and reusing its
 * slot, and growing past the first arrays. Nodes are built with addEdge, which returns the
 * attached child or null, and lists of nodes are compared by their values through a helper.
 */
package de.elvalix.util.collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;

public class IntTrieTest {

	/**
	 * IntTrie.equals compares labels and structure but not values, so lists of nodes are compared by their values.
	 */
	private static List<Object> values(List nodes) {
		List<Object> values= new ArrayList<Object>();
		for (Object node : nodes) {
			values.add(((IntTrie) node).getValue());
		}
		return values;
	}

	@Test
	public void walksATrieOfSeveralLevels() {
		IntTrie root= new IntTrie("root");
		// Edge 7 is added before edge 3, yet getChildren and levelOrder below list a before b, so
		// children come back in label order rather than insertion order.
		IntTrie b= root.addEdge(7, new IntTrie("b"));
		IntTrie a= root.addEdge(3, new IntTrie("a"));
		IntTrie c= a.addEdge(-5, new IntTrie("c"));
		IntTrie d= c.addEdge(100000, new IntTrie("d"));
		b.addEdge(1, new IntTrie("e"));

		assertSame(d, root.getNode(3).getNode(-5).getNode(100000));
		assertNull(root.getNode(4));
		assertEquals(Arrays.asList("a", "b"), values(root.getChildren()));
		// Level order: the root, its children a and b, then the grandchildren c (under a) and e
		// (under b), then d at depth 3.
		assertEquals(Arrays.asList("root", "a", "b", "c", "e", "d"), values(root.levelOrder()));
		assertEquals(0, root.getDepth());
		assertEquals(3, d.getDepth());
		assertEquals(3, root.getChildKey(a));
		// getChildKey answers -1 for a node that is not a direct child; c is a grandchild of root.
		assertEquals(-1, root.getChildKey(c));
		assertEquals(new HashSet<Integer>(Arrays.asList(3, 7)), root.getLabels());
	}

	/**
	 * Builds a root with edges first and second, plus one edge labelled below under the child at
	 * first.
	 */
	private static IntTrie trie(int first, int second, int below) {
		IntTrie root= new IntTrie();
		root.addEdge(first, new IntTrie()).addEdge(below, new IntTrie());
		root.addEdge(second, new IntTrie());
		return root;
	}

	@Test
	public void equalTriesHaveTheSameLabelsAllTheWayDown() {
		assertTrue(trie(1, 4, 7).equals(trie(1, 4, 7)));
		// the same label sum at the root, then the same root labels with another one below
		assertFalse(trie(1, 4, 7).equals(trie(2, 3, 7)));
		assertFalse(trie(1, 4, 7).equals(trie(1, 4, 8)));
	}

	@Test
	public void takenLabelLeavesTheNodeUnattached() {
		IntTrie root= new IntTrie();
		root.addEdge(1, new IntTrie("x"));
		IntTrie other= new IntTrie("y");
		// A taken label makes addEdge return null; the offered node gets no parent and the old
		// child keeps the label.
		assertNull(root.addEdge(1, other));
		assertNull(other.getParent());
		assertEquals("x", root.getNode(1).getValue());
	}

	@Test
	public void removedEdgeDetachesItsChildAndFreesItsSlot() {
		IntTrie root= new IntTrie();
		IntTrie x= root.addEdge(1, new IntTrie("x"));
		root.addEdge(2, new IntTrie("y"));
		assertTrue(root.removeEdge(1));
		assertFalse(root.removeEdge(1));
		assertNull(x.getParent());
		assertNull(root.getNode(1));
		root.addEdge(5, new IntTrie("z"));
		assertEquals(Arrays.asList("y", "z"), values(root.getChildren()));
		// the new edge took the freed slot instead of a new one
		assertTrue(root.toString().contains("_size: 3 _freeList: []"));
	}

	@Test
	public void holdsMoreEdgesThanTheFirstArraysDo() {
		IntTrie root= new IntTrie();
		// Labels run from 300000 down to 1000, so every new label is smaller than all labels
		// already present and the edges outgrow the first arrays; getChildren then starts at the
		// lowest label, 1000.
		for (int i= 300; i > 0; i-- ) {
			root.addEdge(i * 1000, new IntTrie(i));
		}
		assertEquals(300, root.getChildren().size());
		assertEquals(1000, root.getChildKey((IntTrie) root.getChildren().get(0)));
		for (int i= 1; i <= 300; i++ ) {
			assertEquals(i, root.getNode(i * 1000).getValue());
		}
	}
}
