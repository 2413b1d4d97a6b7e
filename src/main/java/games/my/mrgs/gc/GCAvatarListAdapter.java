/*
 * Binds one avatar row per model item for the strip beside the slider and reports taps to the
 * listener with the row's position. A row whose avatar has not loaded is hidden and triggers a
 * load. The model's later load callback makes the controller refresh that row, which then binds as
 * visible.
 */
package games.my.mrgs.gc;

import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import games.my.mrgs.gc.data.GCDataModel;
import games.my.mrgs.utils.optional.Optional;

public class GCAvatarListAdapter extends RecyclerView.Adapter {

    public interface OnItemClickListener {
        void onAvatarItemClick(int position);
    }

    private final GCDataModel model;
    private final OnItemClickListener listener;

    public GCAvatarListAdapter(final GCDataModel model, OnItemClickListener listener) {
        this.model = model;
        this.listener = listener;
    }

    @Override
    public GCAvatarViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view  = LayoutInflater.from(parent.getContext()).inflate(R.layout.gcslider_avatar, parent, false);
        GCAvatarViewHolder holder = new GCAvatarViewHolder(view, listener);
        holder.setSpot((ImageView)view.findViewById(R.id.spot));
        holder.setAvatar((ImageView)view.findViewById(R.id.avatar));
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The raw-typed override casts the holder and forwards to the typed overload below.
        onBindViewHolder((GCAvatarViewHolder) holder, position);
    }

    public void onBindViewHolder(GCAvatarViewHolder holder, int position) {
        // With the bitmap cached, the row shows it, and the spot appears only when the position
        // has a bonus. Without it, a load is requested and the whole row is hidden, taking no
        // space.
        final Optional bitmap = model.getAvatarAtPosition(position);
        if (bitmap.isPresent()) {
            holder.getAvatar().setImageBitmap((Bitmap) bitmap.get());
            holder.itemView.setVisibility(View.VISIBLE);
            holder.spot.setVisibility(model.isBonusAvailable(position) ? View.VISIBLE : View.GONE);
        }
        else {
            model.loadAvatar(position);
            holder.itemView.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        // The row count is the model's item count, so row positions line up with model indices.
        return model.getItemsCount();
    }

    static class GCAvatarViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
        private OnItemClickListener clickListener;
        private ImageView spot;
        private ImageView avatar;

        GCAvatarViewHolder(View itemView, OnItemClickListener avatarListener) {
            super(itemView);
            this.clickListener = avatarListener;
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition can return NO_POSITION while a change is pending, and that value
            // is passed on unchanged.
            clickListener.onAvatarItemClick(getAdapterPosition());
        }

        public void setSpot(ImageView spot) {
            this.spot = spot;
        }

        public void setAvatar(ImageView avatar) {
            this.avatar = avatar;
        }

        public ImageView getAvatar() {
            return avatar;
        }
    }
}
