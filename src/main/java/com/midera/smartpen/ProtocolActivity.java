/*
 * Shows one of two agreement pages in a web view and lets the user confirm having read it. The
 * page is chosen by the integer "type" extra of the launching intent. initView wires the views,
 * configures the web view, then calls setType, which loads the page and sets the button label and
 * title. Tapping the agree button reports true to any registered listener and closes the screen.
 */
package com.midera.smartpen;

import android.net.http.SslError;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.midera.base.BaseActivity;

public class ProtocolActivity extends BaseActivity implements View.OnClickListener {
    private WebView wv_protocol;
    private TextView tvAgree;
    private PopListener popListener;
    private TextView tv_title;

    @Override
    protected void initView() {
        wv_protocol = (WebView) findViewById(R.id.wv_protocol);
        tvAgree = (TextView) findViewById(R.id.tv_agree);
        findViewById(R.id.rl_left).setOnClickListener(v -> finish());
        tv_title = (TextView) findViewById(R.id.tv_title);

        WebSettings webSettings = wv_protocol.getSettings();
        webSettings.setJavaScriptEnabled(true);//支持js
        webSettings.setDomStorageEnabled(true);
        webSettings.setUseWideViewPort(true);//将图片调整到适合webView的大小
        webSettings.setLoadWithOverviewMode(true);// 缩放至屏幕的大小

        wv_protocol.setWebViewClient(new WebViewClient(){
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                //证书错误时取消加载
                if(handler != null){
                    handler.cancel();
                }

            }
        });

        // The extras must be present. Type 1 selects the user agreement and 2 the privacy policy;
        // any other value leaves the web view, button text and title as the layout defines them.
        int type = getIntent().getExtras().getInt("type");
        tvAgree.setOnClickListener(this);

        setType(type);
    }

    public void setType(int type) {
        if (type == 1) {// 用户协议
            wv_protocol.loadUrl("https://docs.smartpen.example/doc/ServiceAgreement/SmartPen.html");
            tvAgree.setText(getResources().getString(R.string.already_read));
            tv_title.setText("用户协议");
        } else if (type == 2) {
            wv_protocol.loadUrl("https://docs.smartpen.example/doc/PrivacyPolicy/SmartPen.html");
            tvAgree.setText(getResources().getString(R.string.already_read_privacy));
            tv_title.setText("隐私协议");
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tv_agree) {
            // The listener is optional; without one, tapping agree only closes the screen.
            if (null != popListener) {
                popListener.onResult(true);
            }
            finish();
        }
    }

    public void setPopListener(PopListener popListener) {
        this.popListener = popListener;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.popup_protocol;
    }

    @Override
    protected void initData() {

    }

    /**
     * Callback for the agree button; the only call in this class passes true.
     */
    public interface PopListener {
        void onResult(boolean flag);
    }
}
