/*
 * Base for screens. onCreate sets the layout, registers with EventBus if the class carries
 * BindEventBus, then hands over to the subclass hooks. onDestroy drops the registration. It also
 * provides a toast helper and one loading dialog per screen that is reused across calls.
 */
package com.midera.base;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import org.greenrobot.eventbus.EventBus;

/**
 * Base of the app's screens: sets the layout, then runs initView and initData.
 */
public abstract class BaseActivity extends AppCompatActivity {
    protected final String TAG = getClass().getSimpleName();
    protected Context mContext;
    private ProgressDialog mLoadingDialog;

    protected abstract int getLayoutId();

    protected abstract void initView();

    protected abstract void initData();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        setContentView(getLayoutId());
        // Registered before initView and initData so events posted while they run reach the
        // screen. EventBus refuses to register a class with no @Subscribe method, so annotated
        // screens need one.
        if (getClass().isAnnotationPresent(BindEventBus.class)) {
            EventBus.getDefault().register(this);
        }
        initView();
        initData();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (getClass().isAnnotationPresent(BindEventBus.class)) {
            EventBus.getDefault().unregister(this);
        }
    }

    public void showToast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    public void showLoadingDialog(Context context, String msg) {
        // Built once with the first context passed; later calls only change the message and show
        // it again.
        if (mLoadingDialog == null) {
            mLoadingDialog = new ProgressDialog(context);
            mLoadingDialog.setCancelable(false);
        }
        mLoadingDialog.setMessage(msg);
        dialogShow(mLoadingDialog);
    }

    public void hideLoadingDialog() {
        if (mLoadingDialog != null) {
            dialogCancel(mLoadingDialog);
        }
    }

    public void dialogShow(Dialog dialog) {
        // Skips a dialog already on screen and any show while the activity is finishing.
        if (dialog != null && !dialog.isShowing() && !isFinishing()) {
            dialog.show();
        }
    }

    public void dialogCancel(DialogInterface dialog) {
        if (dialog != null) {
            dialog.dismiss();
        }
    }
}
