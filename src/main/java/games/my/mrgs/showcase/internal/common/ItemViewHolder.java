/*
 * View holder base that inflates the given layout with the parent's context but does not attach
 * it, leaving that to RecyclerView.
 */
package games.my.mrgs.showcase.internal.common;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

public abstract class ItemViewHolder extends RecyclerView.ViewHolder {
    public ItemViewHolder(ViewGroup parent, int layoutResId) {
        super(LayoutInflater.from(parent.getContext()).inflate(layoutResId, parent, false));
    }
}
