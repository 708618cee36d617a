/*
 * Inflates popup_offline_progress as a wrap-content popup and routes both buttons to onClick.
 * setProgress shows the same value on the bar and as a percent label. onClick first passes the
 * tapped view id to the listener; then, for pause/continue only, it flips isPause and relabels the
 * button.
 */
package com.midera.smartpen.view;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.midera.smartpen.R;

/**
 * Shows the offline transfer's progress, with pause/continue and stop controls.
 */
public class PopupOfflineProgress extends PopupWindow implements View.OnClickListener {
    private final ProgressBar pb_progress;
    private final TextView tv_progress;
    private final TextView tv_pause_continue;
    private PopupListener listener;
    /**
     * Starts false, meaning the transfer is running.
     */
    private boolean isPause;

    public PopupOfflineProgress(Activity activity) {
        // Inflated with no parent, so the popup size comes from the two WRAP_CONTENT arguments.
        super(LayoutInflater.from(activity).inflate(R.layout.popup_offline_progress, null),
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        View view = getContentView();
        pb_progress = view.findViewById(R.id.pb_progress);
        tv_progress = view.findViewById(R.id.tv_progress);
        tv_pause_continue = view.findViewById(R.id.tv_pause_continue);
        tv_pause_continue.setOnClickListener(this);
        // The stop button only reaches the listener; it leaves isPause unchanged.
        view.findViewById(R.id.tv_pause_stop).setOnClickListener(this);
    }

    public void setListener(PopupListener listener) {
        this.listener = listener;
    }

    public boolean isPause() {
        return isPause;
    }

    public void setProgress(int progress) {
        pb_progress.setProgress(progress);
        // For example, 40 sets the bar to 40 and the label to "40%".
        tv_progress.setText(progress + "%");
    }

    /**
     * The listener reads isPause() before the toggle: true means "continue" was tapped.
     */
    @Override
    public void onClick(View v) {
        // With no listener set, the pause toggle still flips.
        if (listener != null) {
            listener.click(v.getId());
        }
        if (v.getId() == R.id.tv_pause_continue) {
            // Flipped after the listener call, so the listener sees the state from before the tap.
            isPause = !isPause;
            tv_pause_continue.setText(isPause ? "继续" : "暂停");
        }
    }
}
