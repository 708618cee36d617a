/*
 * Sends pen strokes held in the static dotsList to a handwriting recognition web service and shows
 * the returned text. dotsList must be set before initData runs. initData reads an optional
 * override of the service address from preferences, then on a background thread turns the dots
 * into a JSON request with getJsonString and posts it with requestService. The response text or
 * failure text reaches the screen through setTextView, which switches to the UI thread and hides
 * the loading dialog. dotsList is cleared on back navigation and in onDestroy.
 */
package com.midera.smartpen;

import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.midera.base.BaseActivity;
import com.midera.tqlpencomm.bean.Dot;
import com.midera.tqlpencomm.util.BLEFileUtil;
import com.midera.util.DotUtils;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class RecognitionActivity extends BaseActivity implements View.OnClickListener {
    public TextView tv_title;
    public RelativeLayout rl_left;
    public RelativeLayout rl_right;
    public ImageView iv_left;
    public ImageView iv_right;
    private TextView mTextView;
    /**
     * Static, so it is shared with whatever code opens this screen; null means there is nothing to
     * recognize.
     */
    public static List<Dot> dotsList;

    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    /**
     * Default service address; initData may replace it before the request is sent.
     */
    private String url = "https://hwrapi.smartpen.example/script";

    // Application key of the handwriting recognition service
    private String key = "YOUR_APPLICATION_KEY";

    @Override
    protected int getLayoutId() {
        return R.layout.activity_recognition;
    }

    @Override
    protected void initView() {
        tv_title = (TextView) findViewById(R.id.tv_title);
        rl_left = (RelativeLayout) findViewById(R.id.rl_left);
        rl_right = (RelativeLayout) findViewById(R.id.rl_right);
        iv_left = (ImageView) findViewById(R.id.iv_left);
        iv_right = (ImageView) findViewById(R.id.iv_right);
        rl_left.setOnClickListener(this);
        iv_left.setOnClickListener(this);
        tv_title.setText(getResources().getString(R.string.recognition));
        iv_right.setVisibility(View.GONE);

        mTextView = (TextView) findViewById(R.id.tv_recognition);
    }

    @Override
    protected void initData() {
        // The "url" value of the "recognition" preferences, when set, replaces the default address
        // (e.g. a local stand-in of the service).
        url = getSharedPreferences("recognition", MODE_PRIVATE).getString("url", url);
        if (getIntent() != null) {
            // Without dots the screen shows only a toast, and neither the loading dialog nor a
            // request is started.
            if (dotsList == null) {
                showToast(getResources().getString(R.string.no_data_recognition));
                return;
            }

            showLoadingDialog(this, getString(R.string.sbz));
            // Building the JSON and queueing the call run off the main thread. The HTTP call
            // itself is then queued by OkHttp's enqueue, so this thread ends once the request is
            // queued.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Log.i(TAG, "run");
                        String json = getJsonString(dotsList);
                        requestService(url, json);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        }
    }

    /**
     * Builds the request body from a fixed canvas size, the key, script type, language and DPI,
     * plus penData. penData holds one object per stroke, whose x and y are comma-separated
     * strings, each value built by DotUtils.joiningTogether from d.x with d.fx or d.y with d.fy. A
     * stroke starts at PEN_DOWN, grows with each PEN_MOVE, and is closed and appended at PEN_UP.
     * For example, DOWN, MOVE, UP gives x with three comma-separated values. A stroke with no
     * PEN_UP is not added.
     */
    private String getJsonString(List<Dot> dotsList) {
        JSONObject mJsonObject = new JSONObject();
        try {
            mJsonObject.put("viewSizeHeight", 1900);
            mJsonObject.put("viewSizeWidth", 2300);
            mJsonObject.put("applicationKey", key);
            mJsonObject.put("scriptType", "Text");
            mJsonObject.put("languages", "zh_CN");
            mJsonObject.put("xDPI", 20);
            mJsonObject.put("yDPI", 20);
            JSONArray jsonArray = new JSONArray();
            if (dotsList != null && dotsList.size() > 0) {
                JSONObject jsonObject = null;
                String x = "";
                String y = "";
                for (Dot d : dotsList) {
                    Log.i(TAG, "getJsonString: " + d.toString());
                    if (d.type == Dot.DotType.PEN_DOWN) {
                        jsonObject = new JSONObject();
                        x += DotUtils.joiningTogether(d.x, d.fx);
                        y += DotUtils.joiningTogether(d.y, d.fy);
                    } else if (d.type == Dot.DotType.PEN_MOVE) {
                        x += "," + DotUtils.joiningTogether(d.x, d.fx);
                        y += "," + DotUtils.joiningTogether(d.y, d.fy);
                    } else if (d.type == Dot.DotType.PEN_UP) {
                        x += "," + DotUtils.joiningTogether(d.x, d.fx);
                        y += "," + DotUtils.joiningTogether(d.y, d.fy);
                        jsonObject.put("x", x);
                        jsonObject.put("y", y);
                        jsonArray.put(jsonObject);
                        // Reset so the next PEN_DOWN starts a fresh string without a leading
                        // comma.
                        x = "";
                        y = "";
                    }
                }
            }
            mJsonObject.put("penData", jsonArray);
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.i(TAG, "getJsonString: " + mJsonObject.toString());
        // Each request body is also written to test.txt under tql on external storage.
        BLEFileUtil.writeTxtToFile(mJsonObject.toString(), Environment.getExternalStorageDirectory() + "/tql/", "test.txt");
        return mJsonObject.toString();
    }

    public void requestService(String url, String json) {
        // A null or empty body sends nothing and leaves the text view unchanged.
        if (json == null || json.equals("")) {
            return;
        }

        try {

            // A new client is built for every call, with 10-second connect, read and write
            // timeouts.
            OkHttpClient httpClient = new OkHttpClient.Builder()
                    .readTimeout(10, TimeUnit.SECONDS)//设置读取超时时间
                    .writeTimeout(10, TimeUnit.SECONDS)//设置写的超时时间
                    .connectTimeout(10, TimeUnit.SECONDS)//设置连接超时时间
                    .build();

            RequestBody requestBody = RequestBody.create(JSON, json);

            Request request = new Request.Builder().url(url).post(requestBody).build();

            Call call = httpClient.newCall(request);
            // Both callbacks run on an OkHttp worker thread, which is why they report through
            // setTextView instead of touching views directly.
            call.enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    setTextView("Failure " + e.toString());
                }

                @Override
                public void onResponse(Call call, Response response) {

                    try {
                        // The body must be a JSON object with code, message and data. Code 0 shows
                        // data and any other code shows message. data is read even when code is
                        // non-zero, so a response lacking it, or a non-JSON body, shows the
                        // exception text instead.
                        JSONObject jsonObject = new JSONObject(response.body().string());
                        int code = jsonObject.getInt("code");
                        String message = jsonObject.getString("message");
                        String data = jsonObject.getString("data");
                        if (code == 0) {
                            setTextView(data);
                        } else {
                            setTextView(message);
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                        setTextView("Exception " + e.toString());
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            setTextView("Exception " + e.toString());
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clearing the static list keeps these strokes from being sent again when the screen is
        // next opened.
        dotsList = null;
    }

    /**
     * Every outcome of the request ends here, so hiding the loading dialog in this method closes
     * the wait in each case.
     */
    private void setTextView(final String text) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hideLoadingDialog();
                mTextView.setText(text);
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Both the back container and its icon clear the strokes before closing the screen.
        switch (v.getId()) {
            case R.id.iv_left:
            case R.id.rl_left:
                dotsList = null;
                finish();
                break;
        }
    }
}
