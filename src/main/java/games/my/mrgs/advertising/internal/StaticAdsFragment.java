/*
 * Shows a static ad's image inside the view that AdsFragment manages, and hands all behaviour to a
 * StaticAdsController. The fragment lifecycle sets the order: the layout is inflated, the image
 * view is found in onViewCreated, and then onActivityCreated makes the controller, wires the image
 * click and tells the controller that the views exist. After that, resume, back and close events
 * are forwarded to the controller. The controller calls positionImageView and showImageAdDrawable
 * to size and fill the image.
 */
package games.my.mrgs.advertising.internal;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import games.my.mrgs.advertising.R;
import games.my.mrgs.advertising.internal.controllers.StaticAdsController;

/**
 * A static ad: the campaign's image over the game, and its close button.
 */
public class StaticAdsFragment extends AdsFragment {

    private StaticAdsController controller;
    private ImageView image;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.static_ads, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // onActivityCreated runs after this, so the image is already found when its click listener
        // is set there.
        image = view.findViewById(R.id.image);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Made once the dialog holds the views: a controller without its arguments closes the ad
        // at once.
        controller = new StaticAdsController(this, getArguments());
        image.setOnClickListener(v -> controller.onImageClick());
        controller.onViewCreated();
    }

    @Override
    public void onResume() {
        super.onResume();
        controller.onResume();
    }

    @Override
    void onBackPressed() {
        controller.onBackPressed();
    }

    @Override
    void onCloseButtonClick() {
        controller.onCloseButtonClick();
    }

    /**
     * Reuses the image's current layout params so that their other fields stay as they are.
     * Calling setLayoutParams is what makes the view lay out again with the new size. Width and
     * height are pixels or the ViewGroup.LayoutParams MATCH_PARENT and WRAP_CONTENT constants.
     */
    public void positionImageView(int width, int height) {
        ViewGroup.LayoutParams params = image.getLayoutParams();
        params.width = width;
        params.height = height;
        image.setLayoutParams(params);
    }

    public void showImageAdDrawable(Drawable drawable) {
        image.setImageDrawable(drawable);
    }
}
