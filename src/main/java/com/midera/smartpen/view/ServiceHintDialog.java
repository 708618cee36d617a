/*
 * Shows a top-aligned, cancelable dialog with a caller-given title and message. The newest
 * instance is kept in a static field so that dismissDialog can close it later from anywhere.
 */
package com.midera.smartpen.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

import com.midera.smartpen.R;

/**
 * description: 协议使用说明
 */
public class ServiceHintDialog extends Dialog {

    /**
     * Private, so instances come only from ShowDialog, which records each one in the static field.
     */
    private ServiceHintDialog(Context context) {
        super(context);
    }

    /**
     * Refers only to the most recently shown dialog; each ShowDialog call overwrites it.
     */
    private static ServiceHintDialog mServiceAgreementDialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_service_agreement_hint);
    }

    /**
     * 显示对话框
     *
     * @param mContext 上下文
     */
    public static void ShowDialog(Context mContext, String title, String hintCon) {
        mServiceAgreementDialog = new ServiceHintDialog(mContext);
        mServiceAgreementDialog.getWindow().setGravity(Gravity.TOP);
        mServiceAgreementDialog.setCanceledOnTouchOutside(true);
        mServiceAgreementDialog.setCancelable(true);
        // The text views are looked up after show, because setContentView runs in onCreate, which
        // show triggers; before that, findViewById would return null.
        mServiceAgreementDialog.show();
        TextView tv_title = (TextView) mServiceAgreementDialog.findViewById(R.id.tv_title);
        tv_title.setText(title);
        TextView tv_msg = (TextView) mServiceAgreementDialog.findViewById(R.id.tv_msg);
        tv_msg.setText(hintCon);

    }


    /**
     * 隐藏对话框
     */
    public static void dismissDialog() {
        // The field is cleared also when a touch outside or back has already closed the dialog.
        if (mServiceAgreementDialog != null && mServiceAgreementDialog.isShowing()) {
            mServiceAgreementDialog.dismiss();
        }
        mServiceAgreementDialog = null;

    }
}
