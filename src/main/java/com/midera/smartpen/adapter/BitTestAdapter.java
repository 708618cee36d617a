/*
 * Keeps its own copy of the items, so later changes to a caller's list do not change the rows.
 * addData appends, setNewData replaces, and both then redraw every row. Each row shows the bean's
 * info, in red when flag is set and dark grey otherwise.
 */
package com.midera.smartpen.adapter;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.midera.smartpen.R;
import com.midera.smartpen.bean.BitTestBean;

import java.util.ArrayList;
import java.util.List;

/**
 * The stored dots of a panel, one row each; discontinuous dots are shown in red.
 */
public class BitTestAdapter extends RecyclerView.Adapter<BitTestAdapter.ViewHolder> {
    /**
     * The constructor and both setters copy into this list; the caller's list is never kept.
     */
    private final List<BitTestBean> mData = new ArrayList<>();

    public BitTestAdapter(List<BitTestBean> data) {
        // A null list gives an empty adapter.
        if (data != null) {
            mData.addAll(data);
        }
    }

    /**
     * Copies the items in, since the caller refills its list on another thread.
     */
    public void addData(List<BitTestBean> data) {
        // data must not be null here, while setNewData and the constructor treat null as empty.
        mData.addAll(data);
        notifyDataSetChanged();
    }

    public void setNewData(List<BitTestBean> data) {
        // Cleared first, so passing null leaves the list empty.
        mData.clear();
        if (data != null) {
            mData.addAll(data);
        }
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_bit_test, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        BitTestBean bean = mData.get(position);
        holder.tv_info.setText(bean.info);
        // The colour is set in both cases because holders are recycled; a reused red row would
        // otherwise stay red.
        holder.tv_info.setTextColor(bean.flag ? Color.RED : Color.parseColor("#333333"));
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView tv_info;

        ViewHolder(View itemView) {
            super(itemView);
            // Looked up once per holder, not on every bind.
            tv_info = itemView.findViewById(R.id.tv_info);
        }
    }
}
