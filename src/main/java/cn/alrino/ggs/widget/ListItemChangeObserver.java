/*
 * Callbacks an adapter uses to tell a list view that one item changed, was deleted or was
 * appended, or that all items were cleared.
 */
package cn.alrino.ggs.widget;

public interface ListItemChangeObserver {
	public void onItemChanged(int position);

	public void onItemDeleted(int position);

	public void onItemAppended(boolean scrollToLast);

	public void onItemCleared();
}
