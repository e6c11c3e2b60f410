// Stand-in for the myTarget SDK: a solid-coloured banner showing "myTarget"; slot 404 answers no ad, any other fills.
package com.my.target.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

public class MyTargetView extends FrameLayout {
    public interface MyTargetViewListener {
        void onLoad(MyTargetView view);

        void onNoAd(String reason, MyTargetView view);

        void onShow(MyTargetView view);

        void onClick(MyTargetView view);
    }

    private int slotId;
    private MyTargetViewListener listener;

    public MyTargetView(Context context) {
        super(context);
        setBackgroundColor(0xFFFF4F00);
        TextView text = new TextView(context);
        text.setText("myTarget");
        text.setTextColor(0xFFFFFFFF);
        text.setGravity(Gravity.CENTER);
        addView(text, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setSlotId(int slotId) {
        this.slotId = slotId;
    }

    public void setListener(MyTargetViewListener listener) {
        this.listener = listener;
    }

    public void load() {
        // No ad is fetched; the answer comes on the next main-thread turn and is dropped if
        // destroy has cleared the listener first.
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener == null) return;
            if (slotId == 404) listener.onNoAd("No ad", this);
            else listener.onLoad(this);
        });
    }

    public void destroy() {
        listener = null;
    }
}
