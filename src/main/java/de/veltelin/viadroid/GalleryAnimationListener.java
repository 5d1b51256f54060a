/*
 * When its animation ends, it runs one-time app setup, builds the level gallery, and then starts
 * the intro animation on the intro view. The shared globals (asset loader, typeface, models, text
 * size) are created only while the typeface is still null. The gallery is built only while the
 * activity has none, so repeated calls reuse both.
 */
package de.veltelin.viadroid;

import android.util.DisplayMetrics;
import android.view.animation.Animation;
import android.widget.Gallery;

import java.io.IOException;

class GalleryAnimationListener
        implements Animation.AnimationListener {
    final MainActivity activity;
    private final Animation introAnimation;

    GalleryAnimationListener(MainActivity activity, Animation animation) {
        this.activity = activity;
        this.introAnimation = animation;
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        DisplayMetrics metrics = new DisplayMetrics();
        if (GameApplication.typeface == null) {
            try {
                GameApplication.assetLoader = new AssetLoader();
            } catch (IOException e) {
                e.printStackTrace();
                // Without settings nothing can load: the screen closes.
                this.activity.finish();
                return;
            }
            GameApplication.typeface = GameApplication.assetLoader.loadTypeface("game.ttf");
            GameApplication.assets = new MazeModels(GameApplication.instance);
            this.activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
            // Text size is one thirtieth of the screen height, e.g. 1920 px gives 64.
            GameApplication.textSize = metrics.heightPixels / 30;
        }
        if (this.activity.levelGallery == null) {
            // metrics is only filled in the first-time branch above; otherwise its fields keep
            // their default 0 here.
            this.activity.styleButtons(this.activity.findViewById(R.id.mainView), metrics.widthPixels);
            this.activity.levelGallery = ((Gallery) this.activity.findViewById(R.id.selectlevel));
            this.activity.levelGallery.setSpacing(1);
            this.activity.levelAdapter = new SectionAdapter(this.activity, this.activity.settings);
            this.activity.levelGallery.setAdapter(this.activity.levelAdapter);
            this.activity.levelGallery.setOnItemClickListener(this.activity);
            int i;
            // Selects the highest unlocked level, clamped to the last item; e.g. 12 unlocked with
            // 10 items selects index 9.
            if (MainActivity.maxUnlocked >= activity.levelAdapter.getCount()) {
                i = this.activity.levelAdapter.getCount() - 1;
            } else {
                i = MainActivity.maxUnlocked;
            }
            this.activity.levelGallery.setSelection(i, true);
        }
        this.activity.introView.startAnimation(this.introAnimation);
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }
}
