package com.cleversolutions.ads.mediation;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.os.Looper;
import android.util.Log;

import com.cleversolutions.ads.AdStatusHandler;
import com.cleversolutions.ads.AdType;
import com.cleversolutions.basement.CASHandler;
import com.cleversolutions.internal.LifecycleHandler;
import com.cleversolutions.internal.ManagerSettings;
import com.cleversolutions.internal.MediationInfoData;
import com.cleversolutions.internal.MediationManager2;

import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/**
 * One network's ad of one type in a waterfall. The manager starts a load with beginRequest(),
 * the subclass answers with onAdLoaded() or onAdFailedToLoad(), and show events are reported
 * with onAdShown(), onAdClicked(), onAdCompleted() and onAdClosed().
 * <p>
 * currStatus: 0 idle or loaded, 1 loading, 2 timed out, 3 failed, 4 recreate, 5 no adapter,
 * 6 init failed, 9 level off, 10 failed in manual mode.
 */
public abstract class MediationAgent implements AdStatusHandler {
    private static final long DEFAULT_RETRY_MILLIS = 10000L;

    private MediationManager2 manager;
    private int currStatus = 0;
    private String message = "";
    private int index = -1;
    private double cpm = -1.0;
    private long lastResponseTime = 0L;
    private long requestTime = 0L;
    // Time when a failed agent may load again, 0 when it waits for nothing
    private long retryTime = 0L;
    private volatile boolean loaded = false;

    public void initManager(MediationManager2 manager, double cpm) {
        this.manager = manager;
        this.cpm = cpm;
    }

    public MediationManager2 getManager() {
        return manager;
    }

    public int getCurrStatus() {
        return currStatus;
    }

    public void setCurrStatus(int status) {
        currStatus = status;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    @Override
    public double getCpm() {
        return cpm;
    }

    public long getLastResponseTime() {
        return lastResponseTime;
    }

    private MediationInfoData getInfo() {
        MediationManager2 target = manager;
        if (target == null || index < 0 || index >= target.providers.length) return null;
        return target.providers[index];
    }

    @Override
    public AdType getAdType() {
        return manager == null ? AdType.None : manager.getAdType();
    }

    @Override
    public String getIdentifier() {
        MediationInfoData info = getInfo();
        return info == null ? "" : info.getIdentifier();
    }

    @Override
    public String getNetwork() {
        MediationInfoData info = getInfo();
        return info == null ? "" : info.getNet();
    }

    @Override
    public String getStatus() {
        switch (currStatus) {
            case 0:
                return isAdCached() ? "Loaded" : "Idle";
            case 1:
                return "Loading";
            case 2:
                return "Timeout";
            case 3:
            case 10:
                return "Failed";
            case 9:
                return "Level off";
            default:
                return "Not available";
        }
    }

    @Override
    public String getError() {
        return message;
    }

    @Override
    public int getPriceAccuracy() {
        return 0;
    }

    @Override
    public String getVersionInfo() {
        return "";
    }

    /**
     * Overpriced agents are those whose provider uses the Overprice load mode (3).
     */
    public boolean isOverpriced() {
        MediationInfoData info = getInfo();
        return info != null && info.getLoad_mode() == 3;
    }

    public ContextService getContextService() {
        return LifecycleHandler.INSTANCE;
    }

    public Context getContext() {
        return getContextService().getContext();
    }

    public ManagerSettings getAdSettings() {
        return manager.settings;
    }

    public Activity findActivity() throws ActivityNotFoundException {
        return getContextService().getActivity();
    }

    /**
     * The app manifest meta-data value for the key, or null.
     */
    public String getMetaData(String key) {
        return LifecycleHandler.INSTANCE.getMetaData(key);
    }

    @Override
    public boolean isAdCached() {
        return currStatus == 0 && loaded;
    }

    public boolean isAdReady() {
        return isAdCached();
    }

    public boolean isWaitingOperation() {
        return currStatus == 1 || ((currStatus == 2 || currStatus == 3) && retryTime > 0);
    }

    /**
     * A load past the manager's timeout fails, and a failed agent whose delay is over may load
     * again. Returns true when the waterfall should run again. In parallel mode a timeout
     * counts as a manual-mode failure.
     */
    public boolean checkState(long time, boolean parallel) {
        if (currStatus == 1) {
            if (time - requestTime < manager.getLoadTimeout()) return false;
            lastResponseTime = time - requestTime;
            message = "Timeout";
            currStatus = parallel ? 10 : 2;
            retryTime = parallel ? 0 : time + DEFAULT_RETRY_MILLIS;
            manager.getParent().dispatchStatus(this);
            return true;
        }
        if ((currStatus == 2 || currStatus == 3) && retryTime > 0 && time >= retryTime) {
            retryTime = 0;
            currStatus = 0;
            return true;
        }
        return false;
    }

    /**
     * Starts a load; the manager calls it for an idle agent.
     */
    public void beginRequest() {
        currStatus = 1;
        message = "";
        loaded = false;
        requestTime = System.currentTimeMillis();
        request(this::requestAd);
    }

    /**
     * Runs a request step; an exception there fails the load, a missing activity for 5 seconds.
     */
    private void request(Runnable step) {
        try {
            step.run();
        } catch (ActivityNotFoundException e) {
            onAdFailedToLoad("Activity not found", 5f);
        } catch (Throwable e) {
            onAdFailedToLoad(e.toString());
        }
    }

    public abstract void requestAd();

    public abstract void showAd();

    /**
     * Shows the loaded ad; call on the main thread.
     */
    public void show() {
        try {
            showAd();
        } catch (Throwable e) {
            showFailed(e.toString(), 0L);
        }
    }

    public void disposeAd() {
        loaded = false;
    }

    public void safeDisposeAd() {
        try {
            disposeAd();
        } catch (Throwable e) {
            Log.e("CAS", "Catched dispose ad " + getNetwork(), e);
        }
        loaded = false;
        if (currStatus == 1 || currStatus == 2 || currStatus == 3 || currStatus == 10) {
            currStatus = 0;
            retryTime = 0;
        }
    }

    public void onAdLoaded() {
        final MediationManager2 target = manager;
        lastResponseTime = System.currentTimeMillis() - requestTime;
        loaded = true;
        currStatus = 0;
        message = "";
        retryTime = 0;
        if (target == null) return;
        target.getParent().dispatchStatus(this);
        CASHandler.INSTANCE.self(() -> target.onAgentLoaded(this));
    }

    public void onAdFailedToLoad(String message) {
        onAdFailedToLoad(message, 0f);
    }

    /**
     * A failed agent waits delaySeconds (a default when 0 or less) before it may load again;
     * in manual mode it waits for the next manual load instead.
     */
    public void onAdFailedToLoad(String message, float delaySeconds) {
        final MediationManager2 target = manager;
        long time = System.currentTimeMillis();
        lastResponseTime = time - requestTime;
        loaded = false;
        this.message = message == null ? "Unknown" : message;
        if (target == null) return;
        if (target.settings.getLoadingMode() == 5) {
            currStatus = 10;
            retryTime = 0;
        } else {
            currStatus = 3;
            retryTime = time + (delaySeconds > 0 ? (long) (delaySeconds * 1000) : DEFAULT_RETRY_MILLIS);
        }
        target.getParent().dispatchStatus(this);
        CASHandler.INSTANCE.self(() -> target.onAgentLoadFailed(this));
    }

    public void onAdShown() {
        final MediationManager2 target = manager;
        if (target != null) CASHandler.INSTANCE.self(() -> target.onAgentShown(this));
    }

    public void onAdClicked() {
        final MediationManager2 target = manager;
        if (target != null) CASHandler.INSTANCE.self(() -> target.onAgentClicked(this));
    }

    public void onAdCompleted() {
        final MediationManager2 target = manager;
        if (target != null) CASHandler.INSTANCE.self(() -> target.onAdEvent("Completed", index));
    }

    /**
     * A closed ad is used up: the agent is idle again and the waterfall loads the next one.
     */
    public void onAdClosed() {
        final MediationManager2 target = manager;
        loaded = false;
        if (target != null) CASHandler.INSTANCE.self(() -> target.onAgentClosed(this));
    }

    public void showFailed(String message, long code) {
        final MediationManager2 target = manager;
        this.message = message;
        loaded = false;
        if (target != null) CASHandler.INSTANCE.self(() -> target.onAdEvent("ShowFailed: " + message, code));
    }

    /**
     * Runs onRequestMainThread() on the main thread; an exception there fails the load.
     */
    public void requestMainThread() {
        CASHandler.INSTANCE.main(() -> request(this::onRequestMainThread));
    }

    public void onRequestMainThread() {
    }

    public void destroyMainThread(Object target) {
        if (target == null) return;
        CASHandler.INSTANCE.main(() -> {
            try {
                onDestroyMainThread(target);
            } catch (Throwable e) {
                Log.e("CAS", "Catched destroy " + getNetwork(), e);
            }
        });
    }

    public void onDestroyMainThread(Object target) {
    }

    /**
     * Answers isAdReadyMainThread() from the main thread, waiting for it at most one second
     * when called from another thread.
     */
    public boolean checkAdReadyMainThread() {
        if (Looper.myLooper() == Looper.getMainLooper()) return isAdReadyMainThread();
        FutureTask<Boolean> task = new FutureTask<>(this::isAdReadyMainThread);
        CASHandler.INSTANCE.main(task);
        try {
            return task.get(1, TimeUnit.SECONDS);
        } catch (Throwable e) {
            return false;
        }
    }

    public boolean isAdReadyMainThread() {
        return true;
    }
}
