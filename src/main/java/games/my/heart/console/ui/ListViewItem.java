/*
 * Base for list rows: subclasses supply a view type, ids default to 0.
 */
package games.my.heart.console.ui;

public abstract class ListViewItem {
    protected abstract int getItemViewType();

    protected long getItemId() {
        return 0;
    }
}
