/*
 * Checks Stack: order and contains after it grows past its first slots, an iterator that runs from
 * bottom to top, and EmptyStackException from pop and top once the stack is cleared.
 */
package de.elvalix.util.collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.EmptyStackException;
import java.util.Iterator;

import org.junit.Test;

public class StackTest {

	@Test
	public void lastInFirstOutPastTheFirstSlots() {
		// The constructor values 0, 1, 2 form the bottom and the pushes add 3 to 29, so there are
		// 30 items; the iterator yields 0 first while pop yields 29 first.
		Stack<Integer> stack= new Stack<Integer>(0, 1, 2);
		for (int i= 3; i < 30; i++ ) {
			stack.push(i);
		}
		assertEquals(30, stack.size());
		assertTrue(stack.contains(17));
		assertFalse(stack.contains(30));
		Iterator<Integer> it= stack.iterator();
		for (int i= 0; i < 30; i++ ) {
			assertEquals(Integer.valueOf(i), it.next());
		}
		assertFalse(it.hasNext());
		for (int i= 29; i >= 0; i-- ) {
			assertEquals(Integer.valueOf(i), stack.top());
			assertEquals(Integer.valueOf(i), stack.pop());
		}
		assertTrue(stack.isEmpty());
	}

	@Test
	public void clearedStackThrowsOnPopAndTop() {
		Stack<String> stack= new Stack<String>("a", "b");
		stack.clear();
		assertTrue(stack.isEmpty());
		// A method reference to pop fits assertThrows because the ThrowingRunnable ignores the
		// popped value.
		assertThrows(EmptyStackException.class, stack::pop);
		assertThrows(EmptyStackException.class, stack::top);
	}
}
