/*
 * Joins several iterators into one that yields every element of the first, then of the second, and
 * so on. The returned iterator keeps the index of the iterator it reads from.
 */
package com.taobao.config.client;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Chains iterators: one iterator over all of them, in order.
 */
class FluentIterator {
    static Iterator<Object> asIterator(final Iterator<?>... iterators) {
        return new Iterator<Object>() {
            private int current = 0;

            public boolean hasNext() {
                // Moves current past each exhausted iterator and never moves it back, so both
                // methods read from the first iterator with elements left; with no iterators given
                // it returns false at once.
                while (current < iterators.length) {
                    if (iterators[current].hasNext()) {
                        return true;
                    }
                    current++;
                }
                return false;
            }

            public Object next() {
                if (!hasNext()) {
                    throw new NoSuchElementException();
                }
                return iterators[current].next();
            }

            public void remove() {
                iterators[current].remove();
            }
        };
    }
}
