/*
 * initView builds a RecyclerView whose adapter reads the shared devices list. initData gets the
 * PenCommAgent and starts a scan that appends each new device and notifies its row. The scan
 * callback uses adapter, so initView must run before initData. Tapping a row asks the agent to
 * connect by address. A DeviceConnected event, delivered on the main thread, finishes the screen,
 * and onDestroy stops the scan.
 */
package com.midera.smartpen;

import android.bluetooth.BluetoothDevice;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.midera.base.BaseActivity;
import com.midera.base.BindEventBus;
import com.midera.tqlpencomm.BLEException;
import com.midera.tqlpencomm.BLEScanner;
import com.midera.tqlpencomm.PenCommAgent;
import com.midera.util.Events;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.util.ArrayList;
import java.util.List;

/**
 * The pen search screen: scans for pens, lists each one found (name and address), connects to the
 * one tapped, and closes once a pen is connected.
 */
@BindEventBus
public class SearchActivity extends BaseActivity {
    /**
     * Shared by the adapter and the scan callback; items are only appended, so existing row
     * positions never shift.
     */
    private final List<BluetoothDevice> devices = new ArrayList<>();
    /**
     * Set in initData; row clicks and onDestroy both depend on it.
     */
    private PenCommAgent penCommAgent;
    private RecyclerView.Adapter<RecyclerView.ViewHolder> adapter;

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
        adapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @NonNull
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                // simple_list_item_2 supplies the text1 and text2 views that onBindViewHolder
                // fills.
                View item = LayoutInflater.from(parent.getContext())
                        .inflate(android.R.layout.simple_list_item_2, parent, false);
                // ViewHolder is abstract, hence the empty subclass; views are looked up on each
                // bind rather than cached.
                return new RecyclerView.ViewHolder(item) {
                };
            }

            @Override
            public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
                BluetoothDevice device = devices.get(position);
                ((TextView) holder.itemView.findViewById(android.R.id.text1)).setText(device.getName());
                ((TextView) holder.itemView.findViewById(android.R.id.text2)).setText(device.getAddress());
                // Set again on each bind, so a recycled row connects to the device it now shows;
                // the outcome arrives as an event, not here.
                holder.itemView.setOnClickListener(v -> penCommAgent.connect(device.getAddress()));
            }

            @Override
            public int getItemCount() {
                return devices.size();
            }
        };
        rv_devices.setAdapter(adapter);
    }

    @Override
    protected void initData() {
        penCommAgent = PenCommAgent.GetInstance(getApplication());
        penCommAgent.FindAllDevices(new BLEScanner.OnBLEScanListener() {
            @Override
            public void onScanResult(BluetoothDevice device, int rssi, byte[] scanRecord) {
                // BluetoothDevice equality compares addresses, so repeated results for one pen add
                // a single row.
                if (!devices.contains(device)) {
                    devices.add(device);
                    // Index of the item just appended; notifying that one row avoids rebinding the
                    // whole list.
                    adapter.notifyItemInserted(devices.size() - 1);
                }
            }

            @Override
            public void onScanFailed(BLEException bleException) {
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Stops the scan so that results no longer reach the adapter of a destroyed screen.
        penCommAgent.stopFindAllDevices();
        super.onDestroy();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void receiveConnected(Events.DeviceConnected connected) {
        // Any DeviceConnected event closes the screen, whichever connect caused it.
        finish();
    }
}
