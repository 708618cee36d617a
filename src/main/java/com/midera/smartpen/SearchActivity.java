package com.midera.smartpen;

import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.midera.base.BaseActivity;
import com.midera.base.BindEventBus;
import com.midera.util.Events;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The pen search screen; it closes once a pen is connected.
 */
@BindEventBus
public class SearchActivity extends BaseActivity {

    @Override
    protected int getLayoutId() {
        return R.layout.activity_search;
    }

    @Override
    protected void initView() {
        ((TextView) findViewById(R.id.tv_title)).setText("搜索笔");
        findViewById(R.id.rl_left).setOnClickListener(v -> finish());
        RecyclerView rv_devices = findViewById(R.id.rv_devices);
        rv_devices.setLayoutManager(new LinearLayoutManager(this));
    }

    @Override
    protected void initData() {
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void receiveConnected(Events.DeviceConnected connected) {
        finish();
    }
}
