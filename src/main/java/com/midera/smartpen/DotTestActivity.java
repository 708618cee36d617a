/*
 * Runs a smart-pen dot-test screen that hosts three DotTestNDKFragment panels of types 0, 1 and 2.
 * Its buttons reset the panels, load a saved .txt test log into PenCommAgent, query, fetch, stop
 * or delete the pen's offline data, and export the panels' logs one after another. Pen events
 * arrive through EventBus on the main thread and update the status text, an offline byte-count
 * dialog and an offline-progress popup. The flags startOffline, showProgress and endOffline are
 * shared by the buttons, the confirm dialog and the progress handler, so progress is only drawn
 * after a transfer is confirmed in showDialogTip.
 */
package com.midera.smartpen;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.hjq.permissions.OnPermissionCallback;
import com.hjq.permissions.XXPermissions;
import com.midera.app.App;
import com.midera.base.BaseActivity;
import com.midera.base.BindEventBus;
import com.midera.restructureFile.utils.Constant;
import com.midera.smartpen.fragment.DotTestNDKFragment;
import com.midera.smartpen.view.PopupListener;
import com.midera.smartpen.view.PopupOffline;
import com.midera.smartpen.view.PopupOfflineProgress;
import com.midera.smartpen.view.ServiceHintDialog;
import com.midera.tqlpencomm.PenCommAgent;
import com.midera.tqlpencomm.listener.ExportLogListener;
import com.midera.tqlpencomm.pen.PenData;
import com.midera.tqlpencomm.pen.PenUtils;
import com.midera.util.Events;
import com.midera.util.FileUtils;
import com.midera.util.LogUtils;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

@BindEventBus
public class DotTestActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Set in onResume and cleared in onStop; showOfflineNumberDialog checks it so that a count
     * event arriving while the screen is stopped shows no dialog.
     */
    private boolean isActiveActivity;
    /**
     * Set to null in onDestroy, which is why initView, the connect handler and onActivityResult
     * fetch it again when it is null.
     */
    private PenCommAgent penCommAgent;
    /**
     * The three fragments are static, so they outlive this activity; initView only creates them
     * when null and puts the same instances into a new activity, in place of any that the
     * fragment manager restored with it.
     */
    private static DotTestNDKFragment dotTestLinKFragment;
    private static DotTestNDKFragment dotTestNDKFragment;
    private static DotTestNDKFragment dotTestPENFragment;
    private TextView dot_test_del_view;
    private TextView dot_test_sel_data;
    private TextView dot_test_del_data;
    private TextView dot_test_stop_data;
    private TextView dot_test_get_data;
    private TextView dot_test_get_dataNumber;
    private Activity activity;
    /**
     * One Dialog instance is shared by the pen-status, offline-count and delete dialogs; each of
     * them calls setContentView on it, so opening one replaces whatever the previous one showed.
     */
    private Dialog dialog;
    /**
     * Holds the offline-progress popup; showOfflineProgressPopup replaces it when it holds any
     * other PopupWindow type.
     */
    private PopupWindow popup;
    private PopupWindow movePopup;
    private PopupWindow allocationPopup;
    private LinearLayout linearLayout;
    /**
     * startOffline allows progress events to draw the popup, showProgress marks a transfer in
     * progress, and endOffline latches once the pen reports it has finished.
     */
    private boolean startOffline;
    private boolean showProgress;
    private boolean endOffline;
    private boolean isRequesting;
    private boolean bIsReplay;

    private TextView tv_pen_status;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_dot_test;
    }


    /**
     * Messages: 0 shows loading, 3 ends the export, 4 reports a failed export, 9 reports that a
     * selected log file could not be read.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    showLoadingDialog(DotTestActivity.this, getResources().getString(R.string.loading));
                    break;
                case 3:
                    hideLoadingDialog();
                    Toast.makeText(activity, "导出成功", Toast.LENGTH_SHORT).show();
                    break;
                case 4:
                    hideLoadingDialog();
                    Toast.makeText(activity, "导出失败", Toast.LENGTH_SHORT).show();
                    break;

                case 9:
                    showToast("请选择正确的日志");
                    break;
            }
        }
    };
    /**
     * Starts at 0 and is only set by receiveOfflineNumber, so the fetch button refuses to start
     * until a count has been received and is nonzero.
     */
    private int offlineNumber;

    @Override
    protected void initView() {
        // Keeps the display awake while this window is visible, so long transfers are not
        // interrupted by the screen turning off.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        activity = this;
        if (penCommAgent == null)
            penCommAgent = PenCommAgent.GetInstance(getApplication());
        // Registers the application-level test-data listener; onDestroy later clears the agent's
        // listener.
        App.getInstance().setTestDataListener();

        RelativeLayout rl_left=findViewById(R.id.rl_left);
        rl_left.setOnClickListener(this);
        linearLayout = (LinearLayout) findViewById(R.id.linearLayout);

        tv_pen_status = (TextView) findViewById(R.id.tv_pen_status);
        tv_pen_status.setOnClickListener(this);

        FragmentManager supportFragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = supportFragmentManager.beginTransaction();
        // Each panel is created only on first use; because the fields are static, later activities
        // reuse the same instances and replace them into the new containers.
        if (dotTestNDKFragment == null) {
            dotTestNDKFragment = getDotTestNDKFragment(0);
        }
        // Each panel gets its own transaction, all committed right away; the type number decides
        // which panel lands in frame_view_1, 2 or 3.
        fragmentTransaction.replace(R.id.frame_view_1, dotTestNDKFragment).commit();
        FragmentTransaction fragmentTransaction2 = supportFragmentManager.beginTransaction();
        if (dotTestLinKFragment == null) {
            dotTestLinKFragment = getDotTestNDKFragment(1);
        }
        fragmentTransaction2.replace(R.id.frame_view_2, dotTestLinKFragment).commit();
        FragmentTransaction fragmentTransaction3 = supportFragmentManager.beginTransaction();
        if (dotTestPENFragment == null) {
            dotTestPENFragment = getDotTestNDKFragment(2);
        }
        fragmentTransaction3.replace(R.id.frame_view_3, dotTestPENFragment).commit();

        dot_test_del_view = (TextView) findViewById(R.id.dot_test_del_view);
        dot_test_sel_data = (TextView) findViewById(R.id.dot_test_sel_data);
        dot_test_del_data = (TextView) findViewById(R.id.dot_test_del_data);
        dot_test_stop_data = (TextView) findViewById(R.id.dot_test_stop_data);
        dot_test_get_data = (TextView) findViewById(R.id.dot_test_get_data);
        dot_test_get_dataNumber = (TextView) findViewById(R.id.dot_test_get_dataNumber);


        dot_test_del_view.setOnClickListener(this);
        dot_test_sel_data.setOnClickListener(this);
        dot_test_del_data.setOnClickListener(this);
        dot_test_stop_data.setOnClickListener(this);
        dot_test_get_data.setOnClickListener(this);
        dot_test_get_dataNumber.setOnClickListener(this);
        findViewById(R.id.dot_test_del_fr_data).setOnClickListener(this);
    }

    @NonNull
    private DotTestNDKFragment getDotTestNDKFragment(int i) {
        DotTestNDKFragment dotTestNDKFragment = new DotTestNDKFragment();
        Bundle bundle=new Bundle();
        bundle.putInt("type", i);
        dotTestNDKFragment.setArguments(bundle);
        return dotTestNDKFragment;
    }

    @Override
    protected void initData() {

    }

    /**
     * 界面更新笔连接状态
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void receivePenStatus(Events.DeviceDisconnected disconnected) {
        // The status text is changed only if App still reports no connection, so a disconnect
        // event that arrives after a new pen has connected leaves the connected text in place.
        if (!App.getInstance().isDeviceConnected()) {
            tv_pen_status.setText(getString(R.string.not_connect_pen));
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void receivePenStatus(Events.DeviceConnected connected) {
        Log.e(TAG, "receivePenStatus : 连接成功");
        tv_pen_status.setText(getString(R.string.connected, App.getInstance().getDeviceName()));
        // setIsSplitFiltration(false) is applied only when the agent had to be fetched again here;
        // an agent already held keeps its current setting.
        if (penCommAgent == null) {
            penCommAgent = PenCommAgent.GetInstance(getApplication());
            penCommAgent.setIsSplitFiltration(false);
        }
        Log.i(TAG, " 主界面   onResume  调用笔参数");
        // The pen parameters are queried again on every connect event, not only the first one.
        penCommAgent.getPenDotType();

    }

    private long mLastClickTime;   //上次点击的时间
    /**
     * Any two clicks less than 500 ms apart are dropped, across all buttons, since mLastClickTime is
     * shared.
     */
    @Override
    public void onClick(View view) {
        /**
         *  防止500毫秒内重复点击
         */
        if (System.currentTimeMillis() - mLastClickTime < 500){
            return;
        }
        mLastClickTime = System.currentTimeMillis();

        int id = view.getId();
        switch (id) {
            case R.id.dot_test_del_view:
                // The reset clears all three panels and also posts an MCU-reply event, the same as
                // onDestroy does.
                resetData();
                break;
            case R.id.dot_test_sel_data:
                // The storage permission is needed before the file picker opens; getPermissions(2)
                // runs the picker later, once the permission is granted.
                if (XXPermissions.isGranted(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    FileUtils.getInstance().openFilePath(activity);
                } else {
                    getPermissions(2);
                }
                break;
            case R.id.dot_test_del_data:
                deleteDataDialog();
                break;

            case R.id.dot_test_stop_data:
                // Stopping clears startOffline, so any progress events that still arrive go to the
                // dismiss branch of receiveOfflineProgress instead of reopening the popup.
                penCommAgent.ReqOfflineDataTransfer(false);
                showProgress = false;
                startOffline = false;
                if (popup != null && popup.isShowing()) {
                    popup.dismiss();
                }
                break;
            case R.id.dot_test_get_data:
                // While a transfer is running, a click only clears showProgress and returns, so it
                // takes another click to reach the count check and the confirm dialog.
                if (showProgress){
                    showProgress =false;
                    return;
                }
                if (offlineNumber == 0) {
                    Toast.makeText(activity, "当前暂无离线数据", Toast.LENGTH_SHORT).show();
                    return;
                }
                // Resets the static first-dot flag in PenData before a new transfer.
                PenData.firstDot = false;
                if (popup != null && popup instanceof PopupOffline) {
                    popup.dismiss();
                }
                // Below 10 the battery warning message is used instead of the charging advice;
                // both use state 2, so either dialog's button starts the transfer.
                if (App.mBattery < 10) {
                    showDialogTip(getResources().getString(R.string.Electric_quantity_judgment), getResources().getString(R.string.zdl), 2);
                } else {
                    showDialogTip(getResources().getString(R.string.Donot_charge_offline), getResources().getString(R.string.zdl_continue), 2);
                }
                break;
            case R.id.dot_test_get_dataNumber:
                // Only sends the request; the reply comes back as Events.ReceiveOffline to
                // receiveOfflineNumber.
                penCommAgent.getPenOfflineDataList();
                break;
            case R.id.dot_test_del_fr_data:
                // Export writes files, so it waits for the permission the same way as file
                // selection, using request code 1 to pick exportData.
                if (XXPermissions.isGranted(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    exportData();
                } else {
                    getPermissions(1);
                }
                break;
            case R.id.tv_pen_status:
                if (!App.getInstance().isDeviceConnected()) {
                    // With no pen connected, tapping the status opens the search screen; otherwise
                    // it shows the connected pen's details.
                    Intent intent = new Intent(mContext, SearchActivity.class);
                    startActivity(intent);
                } else {
                    showPenStatusDialog();
                }
                break;
            case R.id.rl_left:
                finish();
                break;
        }
    }

    private void resetData() {
        // Null checks are needed because onDestroy calls this too, and the panels may not have
        // been created yet.
        if (dotTestNDKFragment != null) {
            dotTestNDKFragment.resetView();
        }
        if (dotTestLinKFragment != null) {
            dotTestLinKFragment.resetView();
        }
        if (dotTestPENFragment != null) {
            dotTestPENFragment.resetView();
        }
        // Posts a reply code of 1 to EventBus subscribers after the panels are cleared.
        EventBus.getDefault().post(new Events.onReceiveMcuReply(1));
    }

    /**
     * Export runs in a fixed chain: fragment 0, then 1 after 1000 ms, then 2 after another 1000
     * ms; each step starts only from the previous exportLogEnd, so an error at any step stops the
     * chain, hides the loading dialog and reports the failure.
     */
    private void exportData() {
        if (dotTestNDKFragment != null) {
            dotTestNDKFragment.exportData(new ExportLogListener() {
                @Override
                public void exportLogStart() {
                    Log.e("xxxxxxxx", "xxxxxxxxxxx exportLogStart 1");
                    // Only the first panel's start shows the loading dialog; it stays up until
                    // message 3 or 4 hides it after the last step or an error.
                    mHandler.sendEmptyMessage(0);
                }

                @Override
                public void exportLogEnd() {
                    // The next panel starts 1000 ms after this one ends; onDestroy removes this
                    // pending runnable if the screen closes first.
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Log.e("xxxxxxxx", "xxxxxxxxxxx exportLogEnd 1");
                            export2();
                        }
                    }, 1000);
                }

                @Override
                public void exportLogError(String errorStr) {
                    Log.e("xxxxxxxx", "xxxxxxxxxxx exportLogError 1");
                    mHandler.sendEmptyMessage(4);
                }
            });
        }
    }

    private void export2() {
        if (dotTestLinKFragment != null) {
            dotTestLinKFragment.exportData(new ExportLogListener() {
                @Override
                public void exportLogStart() {
                    Log.e("xxxxxxxx", "xxxxxxxxxxx exportLogStart 2");
                }

                @Override
                public void exportLogEnd() {
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Log.e("xxxxxxxx", "xxxxxxxxxxx exportLogEnd 2");
                            export3();
                        }
                    }, 1000);
                }

                @Override
                public void exportLogError(String errorStr) {
                    Log.e("xxxxxxxx", "xxxxxxxxxxx exportLogError 2");
                    mHandler.sendEmptyMessage(4);
                }
            });
        }
    }

    private void export3() {
        if (dotTestPENFragment != null) {
            dotTestPENFragment.exportData(new ExportLogListener() {
                @Override
                public void exportLogStart() {
                    Log.e("xxxxxxxx", "xxxxxxxxxxx exportLogStart 3");
                }

                @Override
                public void exportLogEnd() {
                    Log.e("xxxxxxxx", "xxxxxxxxxxx exportLogEnd 3");
                    // Last step of the chain: hides loading and reports success.
                    mHandler.sendEmptyMessage(3);
                }

                @Override
                public void exportLogError(String errorStr) {
                    Log.e("xxxxxxxx", "xxxxxxxxxxx exportLogError 3");
                    mHandler.sendEmptyMessage(4);
                }
            });
        }
    }

    /**
     * On grant the asking button's job runs: 1 exports, any other value opens the file picker.
     */
    private void getPermissions(int i) {
        // A hint dialog is shown beside the system request; it is dismissed on grant, on a plain
        // denial, or by either button of the settings dialog.
        ServiceHintDialog.ShowDialog(this, "设备权限使用说明", "用于正常存储原始数据的日志");
        XXPermissions.with(this).permission(Manifest.permission.WRITE_EXTERNAL_STORAGE).request(new OnPermissionCallback() {
            @Override
            public void onGranted(List<String> permissions, boolean all) {
                ServiceHintDialog.dismissDialog();
                // If only part of the permission set is granted, neither export nor the picker
                // runs.
                if (all && i == 1) {
                    exportData();
                } else if (all) {
                    FileUtils.getInstance().openFilePath(activity);
                }
            }

            @Override
            public void onDenied(List<String> permissions, boolean never) {
                // A permanent denial cannot be asked again, so the user is pointed to the system
                // settings screen instead.
                if (never) {
                    ShowPermissions(permissions);
                } else {
                    ServiceHintDialog.dismissDialog();
                }
            }
        });
    }

    private void ShowPermissions(List<String> permissions) {
        AlertDialog dialog = new AlertDialog.Builder(this, R.style.Theme_AppCompat_Light_Dialog)
                .setTitle(R.string.permissions_tips1)
                .setMessage(R.string.permissions_tips_save)
                .setPositiveButton(R.string.toSet, (dialog1, which) -> {
                    isRequesting = false;
                    dialogCancel(dialog1);
                    XXPermissions.startPermissionActivity(this, permissions);
                    ServiceHintDialog.dismissDialog();
                })
                .setNegativeButton(R.string.cancel, (dialog1, which) -> {
                    isRequesting = false;
                    dialogCancel(dialog1);
                    ServiceHintDialog.dismissDialog();
                })
                .create();
        // Not cancelable, so the user has to choose settings or cancel, and both choices dismiss
        // the hint dialog.
        dialog.setCancelable(false);
        dialogShow(dialog);
    }

    /**
     * 点击状态栏时的dialog
     */
    private void showPenStatusDialog() {
        if (dialog == null) {
            dialog = new Dialog(this, R.style.customDialog);
        }
        LayoutInflater inflater = LayoutInflater.from(this);
        View penStatusView = inflater.inflate(R.layout.dialog_pen_status, null);

        RelativeLayout rl_close = (RelativeLayout) penStatusView.findViewById(R.id.rl_close);
        TextView tv_pen_name = (TextView) penStatusView.findViewById(R.id.tv_pen_name);
        TextView tv_pen_mac = (TextView) penStatusView.findViewById(R.id.tv_pen_mac);
        TextView tv_pen_battery = (TextView) penStatusView.findViewById(R.id.tv_pen_battery);

        TextView tv_change_pen = (TextView) penStatusView.findViewById(R.id.tv_change_pen);

        // Name, address and battery are read once when the dialog opens and are not refreshed
        // while it is shown.
        tv_pen_name.setText(getString(R.string.pen_name, App.getInstance().getDeviceName()));
        tv_pen_mac.setText(getString(R.string.pen_address, App.getInstance().getDeviceAddress()));
        tv_pen_battery.setText(getString(R.string.pen_battery, App.getInstance().getDeviceBattery()));

        rl_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        tv_change_pen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Changing pen dismisses the dialog and disconnects the current device before
                // opening the search screen.
                dialog.dismiss();
                App.getInstance().deviceDisConnect();
                Intent intent = new Intent(mContext, SearchActivity.class);
                startActivity(intent);
            }
        });

        dialog.setContentView(penStatusView);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }


    @Override
    protected void onResume() {
        super.onResume();

        isActiveActivity = true;
        // Set while this screen is in front and cleared in onStop; App reads this flag, but its
        // effect is not visible here.
        App.isNoGoToMain = true;
        // Refreshes the status text on every resume, because connect events sent while the screen
        // was stopped may have been missed.
        if (App.getInstance().isDeviceConnected()) {
            tv_pen_status.setText(getString(R.string.connected, App.getInstance().getDeviceName()));
        } else {
            tv_pen_status.setText(getString(R.string.not_connect_pen));
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 1000:
                LogUtils.i(TAG, "onActivityResult: resultCode=" + resultCode);
                if (resultCode == Activity.RESULT_OK) {
                    // Only request 1000 with RESULT_OK is handled; both branches read the file on
                    // a new thread and post message 9 to the main handler if readTestData returns
                    // false.
                    final Uri uri = data.getData();
                    if (penCommAgent == null) {
                        penCommAgent = PenCommAgent.GetInstance(getApplication());
                    }
                    // Mode 0 returns a list of plain paths in the RESULT_INFO extra, and only the
                    // first one is used; any other mode returns a uri that must first be resolved
                    // to a path.
                    if (FileUtils.getInstance().getModeType() == 0) {
                        ArrayList<String> paths = data.getStringArrayListExtra(Constant.RESULT_INFO);
                        final String path = paths.get(0);
                        // Only .txt logs are accepted; for example, a path ending in ".csv" shows
                        // the wrong-log toast and no thread is started.
                        if (!path.endsWith(".txt")) {
                            showToast("请选择正确的日志");
                            return;
                        }
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                if (!penCommAgent.readTestData(path)) {
                                    mHandler.sendEmptyMessage(9);
                                }
                            }
                        }).start();

                    } else {
                        // A null uri is not rejected here but is skipped by the next check, so
                        // nothing happens. A content uri's own path seldom ends in the file's
                        // name, so the extension is checked on the path it resolves to.
                        final String path = uri == null ? null : FileUtils.getRealPathFromURI(this, uri);
                        if (path != null && !path.endsWith(".txt")) {
                            showToast("请选择正确的日志");
                            return;
                        }
                        if (uri != null) {
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    if (!penCommAgent.readTestData(path)) {
                                        mHandler.sendEmptyMessage(9);
                                    }
                                }
                            }).start();
                        }
                    }
                }
                break;
        }
    }

    /**
     * 接收返回的离线数据量
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void receiveOfflineNumber(Events.ReceiveOffline number) {
        LogUtils.i(TAG, "receiveOfflineNumber : " + number.offlineNum);
        // Stores the count for the fetch button's zero check before showing it.
        offlineNumber = number.offlineNum;
        showOfflineNumberDialog(number.offlineNum);
    }

    /**
     * dialog显示离线数据量
     */
    private void showOfflineNumberDialog(int offlineNumber) {
        if (!isActiveActivity) {
            return;
        }
        if (dialog == null) {
            dialog = new Dialog(activity, R.style.customDialog);
        }
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        LayoutInflater inflater = LayoutInflater.from(activity);
        View offlineNumberView = inflater.inflate(R.layout.dialog_offline_number, null);
        TextView tv_title = offlineNumberView.findViewById(R.id.textView2);
        TextView tv_ok = offlineNumberView.findViewById(R.id.button);

        // The count is shown as raw bytes; for example, 2048 displays as "2048bytes".
        tv_title.setText(offlineNumber+"bytes");
        tv_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.setContentView(offlineNumberView);
        // If the shared dialog is already showing, its content is swapped but show is not called
        // again.
        if (dialog!=null&&!dialog.isShowing()){
            dialog.show();
        }
    }

    private void showDialogTip(String message, String buttonText, final int state) {
        new AlertDialog.Builder(activity)
                .setMessage(message)
                .setPositiveButton(buttonText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only state 2 is used; it arms the progress flags and resets the
                        // endOffline latch before requesting the transfer, so progress events that
                        // arrive later draw the popup.
                        if (state == 2) {
                            startOffline = true;
                            endOffline = false;
                            showProgress = true;
                            PenUtils.isReqOfflineData = true;
                            penCommAgent.ReqOfflineDataTransfer(true);
                        }
                    }
                }).show();
    }

    /**
     * Holds the most recent progress value from receiveOfflineProgress.
     */
    private int gProgress = 0;

    /**
     * 接收离线数据传输进度
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void receiveOfflineProgress(Events.ReceiveOfflineProgress finished) {
        LogUtils.i(TAG, "receiveOfflineProgress : " + finished.progress + "," + finished.finished);
        gProgress = finished.progress;
        // Once a finished event sets endOffline, later events cannot clear it; only showDialogTip
        // resets it for the next transfer.
        if (!endOffline) {
            endOffline = finished.finished;
        }
        // For example, progress 40 with finished false draws 40; a later event with progress 100
        // and finished true draws 100 and dismisses the popup after 200 ms.
        if (startOffline) {
            showOfflineProgressPopup(finished.progress);
        } else {
            if (popup != null && popup.isShowing()) {
                popup.dismiss();
            }
        }
    }

    PopupListener popupListener = new PopupListener() {
        @Override
        public void click(int view) {
            switch (view) {
                case R.id.tv_pause_continue:
                    pauseOrContinue();
                    break;
                case R.id.tv_pause_stop:
                    // Same effect as the stop button: it tells the pen to stop, clears the flags
                    // and dismisses the popup.
                    penCommAgent.ReqOfflineDataTransfer(false);
                    startOffline = false;
                    showProgress = false;
                    if (popup != null && popup.isShowing()) {
                        popup.dismiss();
                    }
                    break;
            }
        }
    };

    private void pauseOrContinue() {
        if (popup instanceof PopupOfflineProgress) {
            // isPause reports the popup's current state, so a paused popup sends continue (true)
            // and a running one sends pause (false).
            if (((PopupOfflineProgress) popup).isPause()) {//暂停状态点击了继续
                // Device type 0 cannot pause or resume, so a toast is shown instead of sending the
                // command.
                if (App.getInstance().getDeviceType() == 0) {
                    Toast.makeText(activity, "不支持", Toast.LENGTH_SHORT).show();
                } else {
                    penCommAgent.PauseOrContinueOfflineData(true);
                    LogUtils.i(TAG, "pauseOrContinue: continue");
                }
            } else {//点击了暂停
                if (App.getInstance().getDeviceType() == 0) {
                    Toast.makeText(activity, "不支持", Toast.LENGTH_SHORT).show();
                } else {
                    penCommAgent.PauseOrContinueOfflineData(false);
                    LogUtils.i(TAG, "pauseOrContinue: pause");
                }
            }
        }
    }

    private void showOfflineProgressPopup(int progress) {
        // The popup is created only once per transfer screen, and again whenever the field holds a
        // different popup type, such as a PopupOffline.
        if (popup == null || !(popup instanceof PopupOfflineProgress)) {
            popup = new PopupOfflineProgress(activity);
            ((PopupOfflineProgress) popup).setListener(popupListener);
            // Any dismissal, whether by stop, by finishing or by onDestroy, clears showProgress
            // and the PenUtils offline and MCU-upgrade flags.
            popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    Log.i(TAG, "OnDismissListener");
                    showProgress = false;
                    PenUtils.isMcuUpgrade = false;
                    PenUtils.isReqOfflineData = false;
                }
            });
            // On versions before Android N the popup is given wrap-content size and focus
            // explicitly.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                popup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
                popup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
                popup.setFocusable(true);
            }
        }
        // showAtLocation is called on every progress event, not only when the popup is created.
        popup.showAtLocation(linearLayout, Gravity.CENTER, 0, 0);
        // A reported 100 is shown as 99, so the bar reaches 100 only after the finished flag has
        // latched.
        if (progress == 100) {
            ((PopupOfflineProgress) popup).setProgress(99);
        } else {
            ((PopupOfflineProgress) popup).setProgress(progress);
        }
        if (endOffline) {
            ((PopupOfflineProgress) popup).setProgress(100);
            // The short delay lets the completed bar be seen before the popup closes.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    ((PopupOfflineProgress) popup).dismiss();
                    showProgress = false;
                }
            }, 200);
        }
    }

    /**
     * 删除离线数据弹窗
     */
    private void deleteDataDialog() {
        // Reuses the shared dialog; its content is replaced by the confirm layout, with the
        // confirm button relabeled.
        if (dialog == null) {
            dialog = new Dialog(activity, R.style.customDialog);
        }
        LayoutInflater inflater = LayoutInflater.from(activity);
        View deleteDataView = inflater.inflate(R.layout.dialog_go_connect, null);

        TextView tv_cancel = (TextView) deleteDataView.findViewById(R.id.cancel);
        TextView tv_confirm = (TextView) deleteDataView.findViewById(R.id.connect);
        TextView tv_title = (TextView) deleteDataView.findViewById(R.id.tv_connect_tip);


        tv_confirm.setText(getResources().getString(R.string.ok));
        tv_title.setText(getResources().getString(R.string.isDeleteData));

        tv_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        tv_confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Offline data is removed from the pen only after the user confirms.
                penCommAgent.RemoveOfflineData();
            }
        });


        dialog.setContentView(deleteDataView);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    @Override
    protected void onStop() {
        super.onStop();
        isActiveActivity = false;
        App.isNoGoToMain = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Dismisses the shared dialog and the popup here so that neither outlives the window that
        // owns them.
        if (null != dialog)
            dialog.dismiss();
        if (popup != null) {
            popup.dismiss();
        }
        hideLoadingDialog();
        // Drops queued messages and delayed runnables, such as the next export step and the
        // popup's 200 ms close, so they cannot run after destroy.
        mHandler.removeCallbacksAndMessages(null);
        penCommAgent.setOnTestDataListener(null);
        penCommAgent = null;
        // The panels are static and outlive this activity, so they are cleared here to leave the
        // next instance starting empty.
        resetData();
    }
}
