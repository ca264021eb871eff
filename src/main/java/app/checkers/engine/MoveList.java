/*
 * Keeps moves in a doubly linked list between two sentinel nodes and recycles removed nodes
 * through a singly linked free list, so repeated clear and append cycles reuse Move objects
 * instead of allocating new ones. Moves can be read through the standard iterator or through one
 * shared cursor driven by resetCursor, hasMoreFromCursor and takeNext. sortTopFour reorders the
 * list so the heaviest moves are read first.
 */
package app.checkers.engine;

import java.util.Iterator;

class MoveList implements Iterable<Move> {
    /**
     * Sentinels: real nodes always sit between head and tail, so inserting and unlinking never
     * need a null check on neighbours.
     */
    private final MoveNode head;
    private final MoveNode tail;
    /**
     * Recycled nodes are chained through next only, and their prev links may be stale.
     */
    private MoveNode freeList;

    /**
     * Shared read position for resetCursor and takeNext. It is null after construction and after a
     * clear of a non-empty list, so call resetCursor before reading.
     */
    private MoveNode cursor;

    private int count;

    public MoveList() {
        head = new MoveNode(null);
        tail = new MoveNode(null);
        head.next = tail;
        tail.prev = head;
        count = 0;
    }

    /**
     * Removes a node and pushes it onto the free list. Its Move stays attached and is overwritten
     * by the next append or prepend that pops the node.
     */
    private void unlink(final MoveNode node) {
        node.prev.next = node.next;
        node.next.prev = node.prev;

        node.next = freeList;
        freeList = node;
        count--;
    }

    /**
     * An empty list returns at once and, unlike the path below, leaves the cursor as it is.
     */
    public void clear() {
        if (head.next == tail) {
            return;
        }

        // Splices the whole chain onto the free list in constant time: the last real node links to
        // the old free list and the first real node becomes its new top. Example: a list A,B,C
        // with free list F leaves the free list as A,B,C,F.
        tail.prev.next = freeList;
        freeList = head.next;

        head.next = tail;
        tail.prev = head;
        // The cursor is dropped because it may point into the free list. hasMoreFromCursor then
        // returns true because null is not the tail, so resetCursor is needed before reading
        // again.
        cursor = null;
        count = 0;
    }

    /**
     * Same as append with a weight of 0.
     */
    public void add(int fromSquare, int toSquare, int rubyHash, int captures, int kingChange, int notationHash) {
        append(fromSquare, toSquare, rubyHash, captures, kingChange, notationHash, (short) 0);
    }

    /**
     * Pops a free node and refills its Move through set when one is available, and otherwise
     * allocates a new one. The arguments reach Move in the same positions.
     */
    public void append(int fromSquare, int toSquare, int rubyHash, int captures, int kingChange, int notationHash, short weight) {
        MoveNode node;
        if (freeList == null) {
            node = new MoveNode(new Move(fromSquare, toSquare, rubyHash, captures, kingChange, notationHash, weight));
        } else {
            node = freeList;
            freeList = freeList.next;
            node.move.set(fromSquare, toSquare, rubyHash, captures, kingChange, notationHash, weight);
        }

        // Links the node just before the tail sentinel, so moves keep the order in which they were
        // appended.
        node.prev = tail.prev;
        node.next = tail;
        tail.prev.next = node;
        tail.prev = node;
        count++;
    }

    /**
     * Forwards to append with zeros in its fifth and sixth positions.
     */
    public void addScored(int from, int to, int kingChange, int notationHash, short weight) {
        append(from, to, kingChange, notationHash, 0, 0, weight);
    }

    /**
     * Clears the list, then walks the free list and drops each node's prev link along the way.
     */
    @Override
    protected void finalize() throws Throwable {
        clear();
        head.next = null;
        MoveNode freeNode;
        while (freeList != null) {
            freeNode = freeList;
            freeNode.prev = null;
            freeList = freeNode.next;
        }
        super.finalize();
    }

    /**
     * Works like append but inserts at the front, reusing a free node when one exists.
     */
    public void prepend(int fromSquare, int toSquare, int rubyHash, int captures,
                        int kingChange, int notationHash, short weight) {
        MoveNode node;
        if (freeList == null) {
            node = new MoveNode(new Move(fromSquare, toSquare, rubyHash, captures, kingChange, notationHash,
                    weight));
        }
        else {
            node = freeList;
            freeList = freeList.next;
            node.move.set(fromSquare, toSquare, rubyHash, captures, kingChange, notationHash, weight);
        }

        // On an empty list, first is the tail sentinel, so tail.prev becomes the new node.
        MoveNode first = head.next;
        first.prev = node;
        node.next = first;
        node.prev = head;
        head.next = node;
        count++;
    }

    /**
     * Forwards to prepend with zeros in its fifth and sixth positions.
     */
    public void prependScored(int fromSquare, int toSquare, int rubyHash, int changes, short heuristicsWeight) {
        prepend(fromSquare, toSquare, rubyHash, changes, 0, 0, heuristicsWeight);
    }

    /**
     * True while the cursor has not reached the tail sentinel.
     */
    public boolean hasMoreFromCursor() {
        return cursor != tail;
    }

    public boolean isEmpty() {
        return head.next == tail;
    }

    @Override
    public Iterator<Move> iterator() {
        return new MoveIterator();
    }

    public void resetCursor() {
        cursor = head.next;
    }

    /**
     * Does not check for the end. At the tail it returns the sentinel's null move and leaves the
     * cursor null, so check hasMoreFromCursor first.
     */
    public Move takeNext() {
        Move ret = cursor.move;
        cursor = cursor.next;
        return ret;
    }

    /**
     * With more than three moves, up to four selected nodes are relinked to the front in
     * descending weight. With two or three moves, Move references are swapped between nodes, which
     * stay in place. Lists with zero or one move are left unchanged.
     */
    protected void sortTopFour() {
        if (count > 3) {
            // Thresholds start from the weights of the first four nodes
            MoveNode heavyOne = head.next;
            int fourthWeight = heavyOne.move.weight;
            MoveNode heavyTwo = heavyOne.next;
            int thirdWeight = Math.min(fourthWeight, heavyTwo.move.weight);
            MoveNode heavyThree = heavyTwo.next;
            int secondWeight = Math.min(thirdWeight, heavyThree.move.weight);
            // Each threshold is the minimum of a growing prefix, so the scan starts with
            // bestWeight ≤ secondWeight ≤ thirdWeight ≤ fourthWeight. A node is selected only when
            // it is strictly heavier than a threshold, so if all weights are equal nothing is
            // selected and the list stays as it is.
            int bestWeight = Math.min(secondWeight, heavyThree.next.move.weight);

            MoveNode fourthNode = null;
            MoveNode thirdNode = null;
            MoveNode secondNode = null;
            MoveNode bestNode = null;

            // Search through list for the four heaviest nodes
            MoveNode current = head.next;
            // Scans every node, including the first four, and each hit shifts the lighter slots
            // down one place. Example: weights 5,3,8,1 start with thresholds 5,3,3,1, the scan
            // yields best 8, second 5 and third 3, and 1 passes no threshold, so the front becomes
            // 8,5,3,1.
            while (current != tail) {
                short weightCur = current.move.weight;
                if (weightCur > bestWeight) {
                    fourthWeight = thirdWeight;
                    thirdWeight = secondWeight;
                    fourthNode = thirdNode;
                    thirdNode = secondNode;
                    secondNode = bestNode;
                    secondWeight = bestWeight;
                    bestNode = current;
                    bestWeight = weightCur;
                } else if (weightCur > secondWeight) {
                    fourthWeight = thirdWeight;
                    thirdWeight = secondWeight;
                    fourthNode = thirdNode;
                    thirdNode = secondNode;
                    secondWeight = weightCur;
                    secondNode = current;
                } else if (weightCur > thirdWeight) {
                    fourthWeight = thirdWeight;
                    fourthNode = thirdNode;
                    thirdWeight = weightCur;
                    thirdNode = current;
                } else if (weightCur > fourthWeight) {
                    fourthNode = current;
                    fourthWeight = weightCur;
                }
                current = current.next;
            }

            // Move the found nodes to the front, heaviest first
            MoveNode buff;
            // Unlinks all selected nodes first, then chains best, second, third and fourth ahead
            // of whichever node is now first. Unlinking one after another stays correct even when
            // the selected nodes are adjacent. If exactly four moves are all selected, that first
            // node is the tail.
            if (fourthNode != null) {
                fourthNode.prev.next = fourthNode.next;
                fourthNode.next.prev = fourthNode.prev;
                thirdNode.prev.next = thirdNode.next;
                thirdNode.next.prev = thirdNode.prev;
                secondNode.prev.next = secondNode.next;
                secondNode.next.prev = secondNode.prev;
                bestNode.prev.next = bestNode.next;
                bestNode.next.prev = bestNode.prev;
                buff = head.next;
                buff.prev = fourthNode;
                fourthNode.next = buff;
                fourthNode.prev = thirdNode;
                thirdNode.next = fourthNode;
                thirdNode.prev = secondNode;
                secondNode.next = thirdNode;
                secondNode.prev = bestNode;
                bestNode.next = secondNode;
            } else if (thirdNode != null) {
                thirdNode.prev.next = thirdNode.next;
                thirdNode.next.prev = thirdNode.prev;
                secondNode.prev.next = secondNode.next;
                secondNode.next.prev = secondNode.prev;
                bestNode.prev.next = bestNode.next;
                bestNode.next.prev = bestNode.prev;
                buff = head.next;
                buff.prev = thirdNode;
                thirdNode.next = buff;
                thirdNode.prev = secondNode;
                secondNode.next = thirdNode;
                secondNode.prev = bestNode;
                bestNode.next = secondNode;
            } else if (secondNode != null) {
                secondNode.prev.next = secondNode.next;
                secondNode.next.prev = secondNode.prev;
                bestNode.prev.next = bestNode.next;
                bestNode.next.prev = bestNode.prev;
                buff = head.next;
                buff.prev = secondNode;
                secondNode.next = buff;
                secondNode.prev = bestNode;
                bestNode.next = secondNode;
            } else if (bestNode != null) {
                bestNode.prev.next = bestNode.next;
                bestNode.next.prev = bestNode.prev;
                buff = head.next;
                buff.prev = bestNode;
                bestNode.next = buff;
            } else {
                return;
            }
            // Shared by every branch that selected a node, so bestNode always ends up right after
            // head.
            bestNode.prev = head;
            head.next = bestNode;
        }
        else if (count == 3) {
            MoveNode one = head.next;
            MoveNode two = one.next;
            MoveNode three = two.next;
            Move oneMove = one.move;
            Move twoMove = two.move;
            Move threeMove = three.move;
            if (oneMove.weight < twoMove.weight) {
                if (oneMove.weight < threeMove.weight) {
                    three.move = oneMove;
                    if (twoMove.weight < threeMove.weight) {
                        one.move = threeMove;
                    } else {
                        one.move = twoMove;
                        two.move = threeMove;
                    }
                } else {
                    two.move = oneMove;
                    one.move = twoMove;
                }
            } else if (threeMove.weight < oneMove.weight) {
                if (twoMove.weight < threeMove.weight) {
                    three.move = twoMove;
                    two.move = threeMove;
                }
            } else {
                three.move = twoMove;
                two.move = oneMove;
                one.move = threeMove;
            }
        } else if (count == 2) {
            // Swaps only when the first move is strictly lighter, so equal weights keep their
            // order.
            MoveNode one = head.next;
            MoveNode two = tail.prev;
            Move oneMove = one.move;
            Move twoMove = two.move;
            if (oneMove.weight < twoMove.weight) {
                one.move = twoMove;
                two.move = oneMove;
            }
        }
    }


    /**
     * List cell; the two sentinels carry a null move.
     */
    private static class MoveNode {
        public MoveNode next;
        public MoveNode prev;
        public Move move;

        public MoveNode(final Move data) {
            this.move = data;
        }
    }

    /**
     * Walks from head to tail without touching the shared cursor.
     */
    private class MoveIterator implements Iterator<Move> {
        private MoveNode current;

        public MoveIterator() {
            current = head.next;
        }

        @Override
        public Move next() {
            // Does not check for the end. Past the last move it returns the tail's null move, and
            // the next call throws NullPointerException.
            Move ret = current.move;
            current = current.next;
            return ret;
        }

        @Override
        public boolean hasNext() {
            return current != tail;
        }

        /**
         * Removes the node that next() would return next, not the one it just returned, then
         * advances past it; the node goes onto the free list.
         */
        @Override
        public void remove() {
            if (current != null && current != tail) {
                MoveNode p = current;
                current = current.next;
                unlink(p);
            }
        }
    }

    /**
     * append, prepend, unlink and clear keep this count up to date, and sortTopFour picks its
     * branch from it.
     */
    public int size() {
        return count;
    }
}
