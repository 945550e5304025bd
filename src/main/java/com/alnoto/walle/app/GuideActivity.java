/*
 * Shows a swipeable first-run guide of three illustrated pages followed by a closing page, and
 * records that the guide has been seen. onCreate connects EveScrollScreen to the indicator widget
 * and registers this activity as its ScreenPageSource, so the scroller calls createPageView for
 * each page index it needs. Pages 0 to 2 take the same position from three parallel drawable
 * arrays, and index 3 yields the closing layout. That layout's start button reaches
 * onButtonClicked, which is the only way out because back is ignored.
 */
package com.alnoto.walle.app;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.alnoto.walle.R;
import com.alnoto.walle.WalleApplication;
import com.alnoto.walle.widget.EveScrollScreen;
import com.alnoto.walle.widget.ScreenPageSource;
import com.alnoto.walle.widget.SimpleScreenIndicatorWidget;

public class GuideActivity extends BaseActivity implements
        ScreenPageSource {

    /**
     * The three arrays are parallel: entry i of each belongs to guide page i, so they must keep
     * the same length and order.
     */
    private static final int[] pageImageIds = {
            R.drawable.new_features_description_01,
            R.drawable.new_features_description_02,
            R.drawable.new_features_description_03 };

    private static final int[] pageBackgroundIds = {
            R.drawable.new_features_background_01,
            R.drawable.new_features_background_02,
            R.drawable.new_features_background_03 };

    private static final int[] pageOverlayIds = {
            R.drawable.new_features_pic_01, R.drawable.new_features_pic_02,
            R.drawable.new_features_pic_03 };

    private SimpleScreenIndicatorWidget screenIndicator;

    private EveScrollScreen screenScroller;

    private LayoutInflater layoutInflater;

    private int screenWidth;

    /**
     * Screen width divided by the intrinsic width of the first background; for example, 1080 px
     * over a 720 px image gives 1.5.
     */
    private double pageScale;


    @Override
    public final View createPageView(int pageIndex) {
        View result = null;
        // Index 3 is the closing page. Any other index goes straight into the three arrays, so
        // only 0 to 2 are valid there.
        if (pageIndex != 3) {
            // Passing the scroller as root with attachToRoot false lets the root's layout
            // attributes apply while leaving the scroller to add the view itself.
            result = layoutInflater.inflate(R.layout.new_features_detail_content, (ViewGroup) findViewById(R.id.scroll_screen), false);
            ImageView mainImageView = (ImageView) result.findViewById(R.id.new_features_description);
            mainImageView.setImageResource(pageImageIds[pageIndex]);
            Drawable backgroundDrawable = getResources().getDrawable(pageBackgroundIds[pageIndex]);
            ImageView backgroundView = (ImageView) result.findViewById(R.id.new_features_background);
            backgroundView.setImageDrawable(backgroundDrawable);
            Drawable frameDrawable = getResources().getDrawable(pageOverlayIds[pageIndex]);
            ImageView frameView = (ImageView) result.findViewById(R.id.new_features_pic);
            frameView.setImageDrawable(frameDrawable);

            final DisplayMetrics metrics = getResources().getDisplayMetrics();
            final float densityScale = metrics.density;
            // Height over width in pixels. A 480x800 portrait screen gives about 1.667 and skips
            // the adjustment below, while 768x1024 gives 1.333 and gets it.
            final float aspectRatio = (float) metrics.heightPixels / (float) metrics.widthPixels;
            if (pageIndex == 1 && aspectRatio <= 1.515625f) {
                // On less elongated screens, push the picture slightly below the bottom edge
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) frameView.getLayoutParams();
                // The margin is 3 dp converted to pixels and negated; at density 2.0 it becomes -6
                // px.
                params.bottomMargin = -(int) (3.0f * densityScale);
                frameView.setLayoutParams(params);
            }
        } else {
            result = layoutInflater.inflate(R.layout.new_features_complete_view, null);
        }
        return result;
    }

    public void onButtonClicked(View view) {
        switch (view.getId()) {
            case R.id.start_to_used:
                finish();
                // Runs right after finish so this screen leaves with the fade transition instead
                // of the default animation.
                overridePendingTransition(R.anim.fade, R.anim.hold);
                break;

            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView, because Android rejects window features requested after
        // the content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        layoutInflater = getLayoutInflater();
        setContentView(R.layout.new_features_view);

        Drawable image = getResources().getDrawable(pageBackgroundIds[0]);
        screenWidth = getResources().getDisplayMetrics().widthPixels;
        pageScale = (double) screenWidth / (double) image.getIntrinsicWidth();

        screenScroller = (EveScrollScreen) findViewById(R.id.scroll_screen);
        screenIndicator = (SimpleScreenIndicatorWidget) findViewById(R.id.screen_indicator);
        screenIndicator.setup();
        screenScroller.setIndicator(screenIndicator);
        screenScroller.setPageSource(this);

        // Clears the in-memory flag and stores the current guide version, so HomeActivity's
        // showGuideOnStart check will not relaunch the guide in this process.
        WalleApplication.showGuideOnStart = false;
        // Update shared preferences
        AppSettings prefs = new AppSettings(this);
        prefs.putLong("showed_guide_version_code", WalleApplication.guideVersionCode);
        prefs.commit();
    }

    /**
     * Back is swallowed, so the guide can only be left through the start button on the closing
     * page.
     */
    @Override
    public void onBackPressed() {
        // Not allowed
    }
}
