/*
 * Cards are created once per recycled view and filled again on every bind, all fields read from
 * the GCDataModel by adapter position. onCreateViewHolder inflates the layout, caps the
 * description and routes taps to the listener. onBindViewHolder sets every view, including
 * visibility, so a reused card keeps nothing from the campaign it showed before. When an image or
 * bonus icon is missing, the adapter asks the model to load it and draws the card without it in
 * the meantime. The adapter keeps no image cache of its own. Ages come from age, which uses plural
 * to choose the word form.
 */
package games.my.mrgs.gc;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import games.my.mrgs.MRGS;
import games.my.mrgs.gc.data.GCDataModel;
import games.my.mrgs.utils.optional.Optional;

/**
 * The slider's campaign cards: the creative, the game's title, status, rating and description, the
 * player's install and last-login ages when registered, and the bonus with its icon in place of
 * "[money_file]". Images not yet in the model are asked for, and the card is bound again when they
 * arrive.
 */
public class GCSliderAdapter extends RecyclerView.Adapter<GCSliderAdapter.GCSliderViewHolder> {

    public interface OnItemClickListener {
        void onSliderItemClick(int position);
    }

    /**
     * 86400, the seconds in a day; age divides a difference of Unix times by it to get whole days.
     */
    private static final int DAY = 24 * 60 * 60;

    private final GCDataModel model;
    private final OnItemClickListener listener;
    /**
     * Applied once per holder in onCreateViewHolder, not on each bind, so it holds for every card
     * this adapter creates.
     */
    private final int descriptionLines;

    /**
     * @param descriptionLines how many lines of the description a card shows
     */
    public GCSliderAdapter(GCDataModel model, OnItemClickListener listener, int descriptionLines) {
        this.model = model;
        this.listener = listener;
        this.descriptionLines = descriptionLines;
    }

    @Override
    public GCSliderViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.gcslider_item, parent, false);
        final GCSliderViewHolder holder = new GCSliderViewHolder(view);
        holder.description.setMaxLines(descriptionLines);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read when the tap happens, not when the card was bound, so a
                // card that has moved since reports where it is now.
                listener.onSliderItemClick(holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(GCSliderViewHolder holder, int position) {
        Context context = holder.itemView.getContext();
        holder.title.setText(model.getTitle(position));
        holder.description.setText(model.getDescription(position));
        holder.rating.setRating(model.getRating(position));
        boolean registered = model.isRegistered(position);
        holder.status.setText(registered ? R.string.already_in_game : R.string.new_game);
        // Holders are reused, so visibility is set on every bind; a new game's card must not keep
        // a registered game's stat block.
        holder.stat.setVisibility(registered ? View.VISIBLE : View.GONE);
        if (registered) {
            // Both texts are written only for registered games; for other games the block is
            // hidden, so its old text never shows.
            holder.registered.setText(context.getString(R.string.installed_game) + " " + age(context, model.getRegisteredTime(position)));
            holder.lastLogin.setText(context.getString(R.string.last_login) + " " + age(context, model.getLastLoginTime(position)));
        }
        bindBonus(holder.bonus, position);

        Optional image = model.getImageAtPosition(position);
        if (image.isPresent()) {
            holder.background.setImageBitmap((Bitmap) image.get());
        } else {
            // Clearing the drawable stops a recycled card from showing another campaign's creative
            // while this one loads.
            holder.background.setImageDrawable(null);
            model.loadImage(position);
        }
    }

    private void bindBonus(TextView bonus, int position) {
        // Visibility is set before the early return, so a reused card hides a bonus left over from
        // its previous campaign.
        bonus.setVisibility(model.isBonusAvailable(position) ? View.VISIBLE : View.GONE);
        if (!model.isBonusAvailable(position)) {
            return;
        }
        SpannableStringBuilder title = new SpannableStringBuilder(model.getBonusTitle(position));
        if (model.hasBonusIcon(position)) {
            // start and end are character indices of the icon placeholder within the bonus title.
            int start = model.getBonusIconStartPos(position);
            int end = model.getBonusIconEndPos(position);
            Optional icon = model.getBonusIconAtPosition(position);
            if (icon.isPresent()) {
                title.setSpan(new ImageSpan(bonus.getContext(), (Bitmap) icon.get()), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else {
                // shown without the icon until it is loaded
                title.delete(start, end);
                // The current font scale is passed along with the load request.
                model.loadBonusIconAtPosition(position, bonus.getResources().getConfiguration().fontScale);
            }
        }
        bonus.setText(title);
    }

    @Override
    public int getItemCount() {
        return model.getItemsCount();
    }

    /**
     * "today", or "5 days ago", "2 months ago", "1 year ago" for a Unix time.
     */
    private static String age(Context context, int time) {
        // Integer division truncates: 200000 seconds is 2 days and 80000 is 0. A time in the
        // future gives a negative or zero count, which also yields "today".
        int days = (MRGS.timeUnix() - time) / DAY;
        if (days < 1) {
            return context.getString(R.string.today);
        }
        int word;
        int count;
        // Months are 30-day blocks and years 365-day blocks: 45 days gives 1 month, 364 gives 12
        // months, and 400 gives 1 year.
        if (days < 30) {
            count = days;
            word = plural(count, R.string.day, R.string.days, R.string.days_many);
        } else if (days < 365) {
            count = days / 30;
            word = plural(count, R.string.month, R.string.months, R.string.months_many);
        } else {
            count = days / 365;
            word = plural(count, R.string.year, R.string.years, R.string.years_many);
        }
        return count + " " + context.getString(word) + " " + context.getString(R.string.ago);
    }

    /**
     * The form for a count: one for 1, 21, 31..., few for 2-4, 22-24..., many for the rest.
     */
    private static int plural(int count, int one, int few, int many) {
        // Traced: 21 gives one, 11 gives many, 22 gives few, 12 gives many, 5 gives many. Here
        // count is at least 1, because age returns early for 0 days.
        int lastTwo = count % 100;
        int last = count % 10;
        if (last == 1 && lastTwo != 11) {
            return one;
        }
        return last >= 2 && last <= 4 && (lastTwo < 12 || lastTwo > 14) ? few : many;
    }

    /**
     * The views are looked up once per inflated card, so binding does no view-tree searches.
     */
    static class GCSliderViewHolder extends RecyclerView.ViewHolder {
        final ImageView background;
        final TextView title;
        final TextView status;
        final RatingBar rating;
        final TextView description;
        final View stat;
        final TextView registered;
        final TextView lastLogin;
        final TextView bonus;

        GCSliderViewHolder(View itemView) {
            super(itemView);
            background = itemView.findViewById(R.id.background);
            title = itemView.findViewById(R.id.game_title);
            status = itemView.findViewById(R.id.game_status);
            rating = itemView.findViewById(R.id.rating);
            description = itemView.findViewById(R.id.game_description);
            stat = itemView.findViewById(R.id.game_stat);
            registered = itemView.findViewById(R.id.game_registered);
            lastLogin = itemView.findViewById(R.id.game_last_login);
            bonus = itemView.findViewById(R.id.bonus_button);
        }
    }
}
