/*
 * Fills a recycler list with exactly three identical placeholder banner cards, each with rounded
 * corners and a shadow. onCreateViewHolder only creates ImageViewHolder, so the generic bind can
 * cast and pass each holder to the typed overload. That overload runs the base binding before
 * styling the image.
 */
package games.my.mrgs.showcase.internal.data;

import android.content.res.Resources;
import android.os.Build;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import games.my.mrgs.showcase.R;
import games.my.mrgs.showcase.internal.common.ClickableRecyclerAdapter;
import games.my.mrgs.showcase.internal.ui.graphics.ShadowBitmapDrawable;
import games.my.mrgs.showcase.internal.ui.graphics.ShadowBitmapDrawableFactory;
import games.my.mrgs.showcase.internal.ui.showcase.ImageViewHolder;

public class PlaceholderAdapter extends ClickableRecyclerAdapter {

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        onBindViewHolder((ImageViewHolder) holder, position);
    }

    @NonNull
    @Override
    public ImageViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ImageViewHolder(parent);
    }

    public void onBindViewHolder(ImageViewHolder holder, int position) {
        // Base binding runs first so the holder keeps ClickableRecyclerAdapter's setup before the
        // image is styled.
        super.onBindViewHolder(holder, position);
        Resources res = holder.itemView.getContext().getResources();
        float cornerRadius = res.getDimensionPixelSize(R.dimen.mrgs_showcase_banner_corner_radius);

        // API 28 and up draw the corners and shadow with a ShadowBitmapDrawable. Older versions
        // use view elevation and a corner-shaped background resource instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {

            ShadowBitmapDrawable drawable = ShadowBitmapDrawableFactory.create(res, null, R.drawable.mrgs_banner_placeholder);
            drawable.setCornerRadius(cornerRadius);

            holder.imageView.setImageDrawable(drawable);

        } else {

            ViewCompat.setElevation(
                    holder.imageView,
                    res.getDimensionPixelSize(R.dimen.mrgs_showcase_banner_shadow_radius)
            );

            holder.imageView.setBackgroundResource(R.drawable.mrgs_banner_placeholder_corner);
        }
    }

    @Override
    public int getItemCount() {
        // The count is fixed and does not depend on any data.
        return 3;
    }
}
