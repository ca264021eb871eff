/*
 * A LinkedList capped at a fixed size: each successful add drops elements from the head until the
 * size fits. With a limit of 3, adding a, b, c and d leaves b, c and d.
 */
package cab.shashki.app.game;

import java.util.LinkedList;

public final class BoundedList<E> extends LinkedList<E> {
	private final int maxSize;
	public BoundedList(int limit) {super(); this.maxSize = limit;}
	@Override
	public boolean add(E e){
		boolean r = super.add(e);
		while(r && size() > maxSize) super.remove();
		return r;
	}
	public int rawSize(){
		return super.size();
	}
	public Object removeAtIndex(int index){
		return super.remove(index);
	}
	@Override
	@SuppressWarnings("unchecked")
	public final E remove(int index){
		return (E) removeAtIndex(index);
	}
	@Override
	public final int size(){
		return rawSize();
	}
}
