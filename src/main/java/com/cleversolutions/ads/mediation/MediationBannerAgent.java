package com.cleversolutions.ads.mediation;

import android.graphics.Point;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.cleversolutions.ads.AdSize;
import com.cleversolutions.basement.CASHandler;
import com.cleversolutions.internal.BannerMediation;

/**
 * A banner agent: its view is placed in the banner view (the container) by showAd() and taken
 * out by hideAd(). A refreshable agent is reloaded by the manager after the banner interval;
 * one that is not refreshes itself.
 */
public abstract class MediationBannerAgent extends MediationAgent {
    private boolean refreshable;
    private boolean refreshTimerPause = false;
    private AdSize loadedSize = AdSize.Companion.getDefault();
    private int loadedSizeIndex = -1;
    private ViewGroup container;

    public MediationBannerAgent(boolean refreshable) {
        this.refreshable = refreshable;
    }

    public MediationBannerAgent() {
        this(true);
    }

    public abstract View getView();

    /**
     * The size the manager requests.
     */
    public AdSize getSize() {
        return getManager() instanceof BannerMediation
                ? ((BannerMediation) getManager()).getSize() : AdSize.Companion.getDefault();
    }

    public AdSize getLoadedSize() {
        return loadedSize;
    }

    public void setLoadedSize(AdSize size) {
        loadedSize = size;
    }

    public int getLoadedSizeIndex() {
        return loadedSizeIndex;
    }

    public void setLoadedSizeIndex(int index) {
        loadedSizeIndex = index;
    }

    public boolean isRefreshable() {
        return refreshable;
    }

    public void setRefreshable(boolean refreshable) {
        this.refreshable = refreshable;
    }

    public boolean isRefreshTimerPause() {
        return refreshTimerPause;
    }

    public void setRefreshTimerPause(boolean pause) {
        refreshTimerPause = pause;
    }

    public void setContainer(ViewGroup container) {
        this.container = container;
    }

    /**
     * Picks the largest of the network's sizes that fits in the requested size and remembers its
     * index. When none fits, the load fails with a wrong size and -1 is returned.
     */
    public int findClosestSize(Point... sizes) {
        AdSize size = getSize();
        int found = -1;
        for (int i = 0; i < sizes.length; i++) {
            Point point = sizes[i];
            if (point.x <= size.getWidth() && point.y <= size.getHeight()
                    && (found < 0 || point.x * point.y > sizes[found].x * sizes[found].y)) {
                found = i;
            }
        }
        loadedSizeIndex = found;
        if (found < 0) {
            onAdWrongSize();
        } else {
            loadedSize = size;
        }
        return found;
    }

    public void onAdWrongSize() {
        onAdFailedToLoad("Not supported size " + getSize(), 0f);
    }

    @Override
    public void requestAd() {
        // The load itself is started by the network's agent.
    }

    /**
     * Puts the view in the banner view; call on the main thread.
     */
    @Override
    public void showAd() {
        View view = getView();
        ViewGroup target = container;
        if (view == null || target == null) throw new IllegalStateException("No view to show");
        if (view.getParent() != target) {
            target.removeAllViews();
            if (view.getParent() instanceof ViewGroup) ((ViewGroup) view.getParent()).removeView(view);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    loadedSize.widthPixels(target.getContext()), loadedSize.heightPixels(target.getContext()));
            params.addRule(RelativeLayout.CENTER_IN_PARENT);
            target.addView(view, params);
        }
        view.setVisibility(View.VISIBLE);
    }

    public void hideAd() {
        detachView();
    }

    /**
     * Takes the view out of whatever layout holds it; at once on the main thread, so a show
     * queued after it is not undone.
     */
    public void detachView() {
        View view = getView();
        if (view == null) return;
        Runnable task = () -> {
            if (view.getParent() instanceof ViewGroup) ((ViewGroup) view.getParent()).removeView(view);
        };
        if (Looper.myLooper() == Looper.getMainLooper()) task.run();
        else CASHandler.INSTANCE.main(task);
    }

    /**
     * The shown ad is used up when the refresh time comes; returns the banner interval in
     * seconds.
     */
    public float onRefreshed() {
        disposeAd();
        return getAdSettings().getBannerRefreshInterval();
    }
}
