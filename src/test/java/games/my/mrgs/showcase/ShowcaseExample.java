/*
 * Shows the showcase screen end to end under Robolectric on a 640x360 dp xhdpi screen. The back
 * end, the process and the game's start activity are brought up, and the test waits until the load
 * started by the app's start makes content showable. The loaded data is then cleared, so the
 * screen must load the roller itself. showContent() is called and the activity it starts is built
 * by hand and driven through its lifecycle. A polling loop prints the banner images each time they
 * change. Then the first banner is clicked, the screen is closed, and metrics are flushed until
 * one with -8 reaches the back end.
 */
package games.my.mrgs.showcase;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.my.ifly.AppStart;
import com.my.ifly.StartActivity;

import games.my.mrgs.internal.SdkBackend;
import games.my.mrgs.metrics.MetricsCenter;
import games.my.mrgs.showcase.internal.ui.showcase.ShowcaseActivity;
import games.my.mrgs.stub.BackendServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * README example: the showcase opened over the game's activity, with nothing loaded yet: the
 * placeholders, then the roller's banners from the back-end stand-in (low, then high quality
 * images), one clicked, then closed.
 * Run it with: mvn -B -q test -Dtest=ShowcaseExample
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-xhdpi")
public class ShowcaseExample {
    @Test
    public void run() throws Exception {
        BackendServer backend = SdkBackend.start();
        // The finally block stops the back end even when a wait times out, so a failed run leaves
        // no server running for the next test.
        try {
            AppStart.startProcess();
            Activity game = Robolectric.buildActivity(StartActivity.class).setup().get();
            MRGSShowcase showcase = MRGSShowcase.getInstance();
            showcase.setNewContentListener(count -> System.out.println("   new campaigns: " + count));
            showcase.setShowListener(() -> System.out.println("   the game is told: showcase closed"));

            // the SDK's start loaded the roller (the first app start's one auto-load)
            SdkBackend.await(() -> {
                // Each poll drains the main looper first, because the load reports its result
                // through posts that only run when the looper is idled.
                shadowOf(Looper.getMainLooper()).idle();
                return showcase.canShowContent();
            }, 10_000);
            System.out.println("== canShowContent: " + showcase.canShowContent());
            // as on a first run: nothing loaded yet, so the screen loads the roller itself
            showcase.clearLoadedData();
            System.out.println("== clearLoadedData(); canShowContent: " + showcase.canShowContent());

            showcase.showContent();
            Intent open = shadowOf(game).getNextStartedActivity();
            System.out.println("== showContent() starts " + open.getComponent().getShortClassName());
            // Only create() runs here, so the adapter and item count printed next are the list's
            // state right after creation, before the screen starts.
            ActivityController<ShowcaseActivity> screen = Robolectric.buildActivity(ShowcaseActivity.class, open).create();
            RecyclerView list = screen.get().findViewById(R.id.mrgs_showcase_list);
            System.out.println("   " + list.getAdapter().getClass().getSimpleName() + ", " + list.getAdapter().getItemCount() + " items");
            screen.start().resume().visible();
            String shown = "";
            // At most 200 rounds with a 25 ms sleep each, about 5 seconds plus idling time. The
            // loop ends early once the first two visible banners have high quality images.
            for (int i = 0; i < 200 && !shown.startsWith("high, high"); i++) {
                shadowOf(Looper.getMainLooper()).idle();
                // Prints only on change, so each step of the image loading appears once.
                if (!banners(list).equals(shown)) {
                    shown = banners(list);
                    System.out.println("   " + list.getAdapter().getClass().getSimpleName() + ", "
                            + list.getAdapter().getItemCount() + " items, the visible ones: " + shown);
                }
                Thread.sleep(25);
            }

            list.findViewHolderForAdapterPosition(0).itemView.performClick();
            Intent link = shadowOf(screen.get()).getNextStartedActivity();
            System.out.println("== click on the first banner: " + link.getAction() + " " + link.getData());

            screen.get().findViewById(R.id.mrgs_showcase_close).performClick();
            screen.pause().stop().destroy();
            // Flushes on every poll, so pending metrics go out. The wait ends once the metric text
            // at the back end contains -8.
            SdkBackend.await(() -> {
                MetricsCenter.getInstance().flush();
                return backend.metrics().toString().contains("-8");
            }, 10_000);
            System.out.println("== closed; metrics at the back end: " + backend.metrics());
        } finally {
            backend.stop();
        }
    }

    /** Each banner's image: "high" (64 px wide), "low" (32 px) or "none" (the placeholder). */
    private static String banners(RecyclerView list) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            Drawable image = ((ImageView) list.getChildAt(i).findViewById(R.id.mrgs_showcase_image)).getDrawable();
            int width = image == null ? 0 : image.getIntrinsicWidth();
            // A null drawable counts as width 0, and any width other than 32 or 64 also reads as
            // none; widths 64, 32 and 0 give "high, low, none".
            text.append(i == 0 ? "" : ", ").append(width == 64 ? "high" : width == 32 ? "low" : "none");
        }
        return text.toString();
    }
}
