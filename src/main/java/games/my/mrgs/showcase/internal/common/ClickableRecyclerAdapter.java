/*
 * Base RecyclerView adapter that puts a click handler on each bound item view and forwards taps to
 * one optional listener, along with the item's current position.
 */
package games.my.mrgs.showcase.internal.common;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

public abstract class ClickableRecyclerAdapter extends RecyclerView.Adapter {
    private OnItemClickListener onItemClickListener;

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener and position are read at tap time. A listener set after binding
                // still works, and the position is RecyclerView.NO_POSITION if the holder is no
                // longer bound.
                if (onItemClickListener != null) {
                    onItemClickListener.onItemClick(v, holder.getBindingAdapterPosition());
                }
            }
        });
    }

    public void setItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }
}
