/*
 * Runs a pen-dot test screen: it takes pen dots from EventBus, counts breaks in each dot's running
 * counter, stores every dot as a text row in one of three Room databases, and draws the dots on a
 * drawing view. The "type" argument picks both the database and the one event type the fragment
 * acts on. The subscribers run on the main thread and call addBean for counting and storage, then
 * processEachDot for filtering, page switching and drawing. All database reads, writes, deletes
 * and the export go through one single-thread executor, so they run in the order they were queued.
 * A list view reads stored rows back 20 at a time on that executor and hands each page to the
 * adapter through the handler.
 */
package com.midera.smartpen.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.google.common.collect.ArrayListMultimap;
import com.midera.room.RoomDot;
import com.midera.room.RoomDotLink;
import com.midera.room.RoomDotNDK;
import com.midera.room.database.OriginalDotData;
import com.midera.room.database.OriginalDotDataLink;
import com.midera.room.database.OriginalDotDataNDK;
import com.midera.smartpen.R;
import com.midera.smartpen.adapter.BitTestAdapter;
import com.midera.smartpen.bean.BitTestBean;
import com.midera.surfaceview.DrawViewDotTest;
import com.midera.tqlpencomm.PenCommAgent;
import com.midera.tqlpencomm.bean.Dot;
import com.midera.tqlpencomm.listener.ExportLogListener;
import com.midera.tqlpencomm.util.SaveDotLogUtils;
import com.midera.util.ColorUtil;
import com.midera.util.DotUtils;
import com.midera.util.Events;
import com.midera.util.LogUtils;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Holds all counters and drawing state in instance fields, so one instance tracks one test run
 * until resetView clears it.
 */
public class DotTestNDKFragment extends Fragment {
    private final static String TAG = "DotTestNDKFragment";
    private DrawViewDotTest mPenView;
    /**
     * Starts at 100 while gCurPageID starts at -1. Page ids below zero are dropped before the page
     * check, so the first accepted PEN_DOWN always counts as a page change and loads a background.
     */
    private int gCurBookID = 100;

    private int gColor = 1;
    /**
     * Copied into each dot's width by saveData. gColor is passed along too, but the dot's colour
     * is read from the view.
     */
    private int gWidth = 1;
    private View mView;
    /**
     * One multimap from page id to dots, shared by every book. map stores this same object under
     * each book id, which is why drawExistingStroke checks each dot's BookID again.
     */
    private ArrayListMultimap<Integer, Dot> dot_number = ArrayListMultimap.create();
    private HashMap<Integer, ArrayListMultimap> map = new HashMap<>();

    /**
     * Zero-based index of the next list page to load. Rows are requested from offset number * 20.
     */
    int number;
    BitTestAdapter mAdapter;
    private RecyclerView mRecyclerView;
    List<BitTestBean> mDotAdapterCachaData = new ArrayList<>();
    /**
     * One thread only, so a reset's delete or an export runs after every dot write queued before
     * it.
     */
    Executor executor = Executors.newFixedThreadPool(1);
    private TextView fragment_name;
    private TextView downDot_test;
    private TextView UpDownDot_test;
    private TextView MoveDot_test;
    /**
     * Total dots since the last reset. It is the denominator for both percentage strings.
     */
    private int mPEN_Sum_Number;
    private int mPENDown;
    /**
     * Dots whose counter jumped while the dot was not PEN_MOVE.
     */
    private int mPENDownUp;
    /**
     * Formatted percentage, held so exportData can reuse the value last shown on screen.
     */
    private String mFLPENDownUp;
    private int mPENMove;
    private String mFlPENMove;
    /**
     * 0, 1 or 2, read from the "type" argument. It selects the database, the subscriber that
     * reacts, the export file prefix and the title.
     */
    private int fragmentType;
    private OriginalDotData dataBase;
    private OriginalDotDataLink dataBaseLinK;
    private OriginalDotDataNDK dataBaseNDK;

    /**
     * getArguments() must be non-null, or this throws. A type other than 0, 1 or 2 leaves all
     * three databases null, and every database branch then does nothing.
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_dot_test, container, false);
        fragmentType = getArguments().getInt("type");
        //type:0.原始数据,解析;1.NDK过滤后; 2.全部算法 ,
        if (fragmentType != 0) {
            if (fragmentType == 1) {
                dataBaseLinK = OriginalDotDataLink.getInstance(getActivity());
            } else if (fragmentType == 2) {
                dataBase = OriginalDotData.getInstance(getActivity());
            }
        } else {
            dataBaseNDK = OriginalDotDataNDK.getInstance(getActivity());
        }
        initView();
        initData();
        return mView;
    }

    public void setNormalPenOpen(boolean penOpen) {
        mPenView.setNormalPenOpen(penOpen);
    }

    public void setOpenOriginal(boolean openOriginal) {
        mPenView.setOpenOriginal(openOriginal);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Static flag on PenCommAgent, set only while this fragment is resumed and cleared again
        // in onStop.
        PenCommAgent.mDotTest = true;
    }

    @Override
    public void onStop() {
        super.onStop();
        PenCommAgent.mDotTest = false;
    }

    private void initData() {
        // The guard is needed because onCreateView can run again for the same instance, and
        // registering twice would throw.
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);
    }

    private void initView() {
        mPenView = mView.findViewById(R.id.fragment_dot_test);
        mPenView.setPenMode(DrawViewDotTest.TYPE_NORMAL_PEN);
        fragment_name = mView.findViewById(R.id.fragment_name);
        downDot_test = mView.findViewById(R.id.fragment_downDot_test);
        UpDownDot_test = mView.findViewById(R.id.fragment_UpDownDot_test);
        MoveDot_test = mView.findViewById(R.id.fragment_MoveDot_test);
        // what == 1 draws the counters and the title once at start. After that they refresh only
        // when an MCU reply event arrives.
        mHandler.sendEmptyMessage(1);
        mRecyclerView = mView.findViewById(R.id.fragment_dot_recyclerView);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(linearLayoutManager);
        // Starts empty. Rows are loaded only when the list is first shown.
        mAdapter = new BitTestAdapter(null);
        mRecyclerView.setAdapter(mAdapter);
        // Tapping the layout switches between the stored-row list and the drawing view. Only one
        // of them is visible at a time.
        mView.findViewById(R.id.fragment_dot_rl_layout).setOnClickListener(v -> {
            isShowRecyclerView = !isShowRecyclerView;
            if (isShowRecyclerView) {
                mRecyclerView.setVisibility(View.VISIBLE);
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        // Loads a page only into an empty adapter. After resetView empties it and
                        // sets number to 0, the next show starts again from the first page.
                        if (mAdapter.getItemCount() == 0) {
                            // A fresh list each time, so the clear inside addAdapterData cannot
                            // empty a list already sent to the handler.
                            mDotAdapterCachaData = new ArrayList<>();
                            addAdapterData(mDotAdapterCachaData, number);
                            // A full page of 20 means more rows may follow. With 45 stored rows,
                            // pages hold 20, 20 and 5, and the short third page stops further
                            // loading.
                            if (mDotAdapterCachaData.size() == 20) {
                                isHaveNumber = true;
                            } else {
                                isHaveNumber = false;
                            }
                            mHandler.obtainMessage(2, mDotAdapterCachaData).sendToTarget();
                        }
                    }
                });
                mPenView.setVisibility(View.GONE);
            } else {
                mRecyclerView.setVisibility(View.GONE);
                mPenView.setVisibility(View.VISIBLE);
            }
            // Runs before the background read finishes. The loaded rows reach the adapter later
            // through the what == 2 message.
            mAdapter.notifyDataSetChanged();
        });

        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
            }

            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                // Loads the next page only when scrolling stops with the last adapter item visible
                // and the previous page was full.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    RecyclerView.LayoutManager lm = recyclerView.getLayoutManager();
                    int lastVisibleItem = -1;
                    if (lm instanceof GridLayoutManager) {
                        lastVisibleItem = ((GridLayoutManager) lm).findLastVisibleItemPosition();
                    } else if (lm instanceof LinearLayoutManager) {
                        lastVisibleItem = ((LinearLayoutManager) lm).findLastVisibleItemPosition();
                    } else if (lm instanceof StaggeredGridLayoutManager) {
                        StaggeredGridLayoutManager staggeredGridLayoutManager = (StaggeredGridLayoutManager) lm;
                        int[] itemPositions = new int[staggeredGridLayoutManager.getSpanCount()];
                        staggeredGridLayoutManager.findLastVisibleItemPositions(itemPositions);
                        // A staggered grid reports one last position per span. The largest of them
                        // is the last visible item.
                        lastVisibleItem = findMax(itemPositions);
                    }
                    if (lastVisibleItem == recyclerView.getLayoutManager().getItemCount() - 1) {
                        if (isHaveNumber) {
                            executor.execute(new Runnable() {
                                @Override
                                public void run() {
                                    // Advances before loading, so with number 1 the read starts at
                                    // offset 20 and covers rows 20 to 39.
                                    number++;
                                    mDotAdapterCachaData = new ArrayList<>();
                                    addAdapterData(mDotAdapterCachaData, number);
                                    if (mDotAdapterCachaData.size() == 20) {
                                        isHaveNumber = true;
                                    } else {
                                        isHaveNumber = false;
                                    }
                                    mHandler.obtainMessage(2, mDotAdapterCachaData).sendToTarget();
                                }
                            });
                        }
                    }
                }
            }
        });
    }

    /**
     * Returns the largest entry. It reads index 0 first, so the array needs at least one element,
     * which any span count of one or more gives.
     */
    private int findMax(int[] lastPositions) {
        int max = lastPositions[0];
        for (int value : lastPositions) {
            if (value > max) {
                max = value;
            }
        }
        return max;
    }

    /**
     * Written by the executor thread after each load and read by the scroll listener to decide
     * whether to request another page.
     */
    boolean isHaveNumber;
    private boolean isShowRecyclerView;
    /**
     * 显示数据
     */
    final void addAdapterData(List<BitTestBean> beans, int number) {
        // Each page is read into a new cache list on the executor. The handler's what == 2
        // message carries that list to the adapter on the main thread.
        beans.clear();
        // The DAO receives 20 and number * 20. A stored dotError of 0 marks a flagged dot (see
        // addDataRoom), so flagged rows become beans with true.
        if (fragmentType != 0) {
            if (fragmentType == 1) {
                List<RoomDotLink> bits = dataBaseLinK.roomDotDao().getDots(20, number * 20);
                for (RoomDotLink bit : bits) {
                    beans.add(new BitTestBean(bit.dotInformation, bit.dotError == 0));
                }
            } else if (fragmentType == 2) {
                List<RoomDot> bits = dataBase.roomDotDao().getDots(20, number * 20);
                for (RoomDot bit : bits) {
                    beans.add(new BitTestBean(bit.dotInformation, bit.dotError == 0));
                }
            }
        } else {
            List<RoomDotNDK> bits = dataBaseNDK.roomDotDao().getDots(20, number * 20);
            for (RoomDotNDK bit : bits) {
                beans.add(new BitTestBean(bit.dotInformation, bit.dotError == 0));
            }
        }
    }
    /**
     * Uses the no-argument Handler constructor, so it is bound to the looper of the thread that
     * constructs the fragment.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            // what == 1 refreshes the three counters and the title. Any other value appends the
            // page that the message carries, which is why both background loaders send 2.
            if (msg.what == 1) {
                setTextViewDown(downDot_test, mPENDown);
                setTextViewUpDown(UpDownDot_test, mPENDownUp);
                setTextViewMove(MoveDot_test, mPENMove);
                // Any other fragmentType leaves the title unchanged.
                switch (fragmentType) {
                    case 0:
                        fragment_name.setText("原始数据,解析");
                        break;
                    case 1:
                        fragment_name.setText("NDK过滤后,没有平滑");
                        break;
                    case 2:
                        fragment_name.setText("全部算法\n(平滑滤波算法不计入其中)");
                        break;
                }
            } else {
                // msg.obj is the list built by the loader on the executor.
                mAdapter.addData((List<BitTestBean>) msg.obj);
            }
        }
    };

    //总D点数
    private void setTextViewDown(TextView fragmentDownDotTest, int penDotCount) {
        // In this text, index 1 is the "D" and index 4 is the full-width colon. The red span
        // covers that one letter, and the green span runs from the colon to the end.
        String text = "总D点数：" + penDotCount + " / 总数: " + mPEN_Sum_Number;
        SpannableStringBuilder builder = new SpannableStringBuilder(text);
        ForegroundColorSpan redSpan = new ForegroundColorSpan(Color.RED);
        builder.setSpan(redSpan, 1, 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ForegroundColorSpan greenSpan = new ForegroundColorSpan(Color.parseColor("#76C8A1"));
        builder.setSpan(greenSpan, 4, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        fragmentDownDotTest.setText(builder);
    }

    DecimalFormat df = new DecimalFormat("#0.00");

    //UD点不连续数
    private void setTextViewUpDown(TextView fragmentUpDownDotTest, int penDotCount) {
        // The zero check avoids dividing by zero before any dot arrives. Otherwise, 3 breaks out
        // of 200 dots give 3 / 200 * 100 = 1.5, formatted as "1.50".
        if (mPEN_Sum_Number == 0) {
            mFLPENDownUp = "0";
        } else {
            mFLPENDownUp = df.format((penDotCount / (Float.valueOf(mPEN_Sum_Number).floatValue())) * 100f);
        }
        String text = "UD点不连续数：" + penDotCount + " / " + mFLPENDownUp + "%";
        SpannableStringBuilder builder = new SpannableStringBuilder(text);
        ForegroundColorSpan redSpan = new ForegroundColorSpan(Color.RED);
        // Index 0 is "U", index 1 is "D" and index 7 is the colon, so U shows red, D green, and
        // everything from the colon on green.
        builder.setSpan(redSpan, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ForegroundColorSpan greenSpan = new ForegroundColorSpan(Color.parseColor("#76C8A1"));
        builder.setSpan(greenSpan, 1, 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ForegroundColorSpan greenSpan1 = new ForegroundColorSpan(Color.parseColor("#76C8A1"));
        builder.setSpan(greenSpan1, 7, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        fragmentUpDownDotTest.setText(builder);
    }

    //M点不连续数
    private void setTextViewMove(TextView fragmentMoveDotTest, int penDotCount) {
        if (mPEN_Sum_Number == 0) {
            mFlPENMove = "0";
        } else {
            mFlPENMove = df.format((penDotCount / (Float.valueOf(mPEN_Sum_Number).floatValue())) * 100f);
        }
        String text = "M点不连续数：" + penDotCount + " / " + mFlPENMove + "%";
        SpannableStringBuilder builder = new SpannableStringBuilder(text);
        ForegroundColorSpan greenSpan = new ForegroundColorSpan(Color.parseColor("#76C8A1"));
        // Index 6 is the colon in this label, so the green span covers the count and the
        // percentage.
        builder.setSpan(greenSpan, 6, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        fragmentMoveDotTest.setText(builder);
    }

    @Subscribe(priority = 1, threadMode = ThreadMode.MAIN)
    public void receiveDotNDK(Events.ReceiveDotNDK dot) {
        // Each of the three subscribers ignores events that do not match fragmentType, so each
        // instance reacts to exactly one source.
        if (fragmentType == 0) {
            Dot dots = dot.dot;
            addBean(dots);
            processDots(dots);

        }
    }

    @Subscribe(priority = 1, threadMode = ThreadMode.MAIN)
    public void receiveDotLink(Events.ReceiveDotLink dot) {
        if (fragmentType == 1) {
            Dot dots = dot.dot;
            addBean(dots);
            processDots(dots);

        }
    }

    @Subscribe(priority = 1, threadMode = ThreadMode.MAIN)
    public void receiveDot(Events.ReceiveDotTest dot) {
        if (fragmentType == 2) {
            Dot dots = dot.dot;
            addBean(dots);
            processDots(dots);
        }
    }

    /**
     * Compares each dot's Counter with the previous dot's. A step of exactly 1 is continuous, and
     * any other step is recorded as a break. lastCount 10 then Counter 12 counts as a move break
     * for PEN_MOVE and as an UpDown break for any other type.
     */
    private void addBean(Dot dots) {
        // Counts every matching event, including dots that processEachDot later drops.
        mPEN_Sum_Number++;
        if (dots.type == Dot.DotType.PEN_DOWN) {
            mPENDown++;
        }
        // -1 means no previous dot since start or reset, so the first dot can never be a break.
        if (lastCount != -1) {
            // A step from 246 to 0 is accepted as continuous. A step from 246 to any other value
            // except 247 is still a break.
            if (lastCount == 246 && dots.Counter == 0) {
                // 计数器从246回到0,视为连续
                addDataRoom(dots, false, "");
            } else if ((dots.Counter - lastCount) != 1) {
                if (dots.type == Dot.DotType.PEN_MOVE) {
                    mPENMove++;
                    addDataRoom(dots, true, "move不连续");
                } else {
                    mPENDownUp++;
                    addDataRoom(dots, true, "UpDown不连续");
                }
            } else {
                addDataRoom(dots, false, "");
            }
        } else {
            addDataRoom(dots, false, "");
        }
        // Updated after every dot, flagged or not, so one gap is counted once and the next dot is
        // compared against the new value.
        lastCount = dots.Counter;
    }

    //点数据存入数据库
    private void addDataRoom(Dot dots, boolean fEBitError, String error) {
        // Each row holds the dot's toString() plus the break label. dotError is 0 for a flagged
        // dot and 1 for a normal one.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (fragmentType != 0) {
                    if (fragmentType == 1) {
                        dataBaseLinK.roomDotDao().addDot(new RoomDotLink(dots.toString() + error, fEBitError ? 0 : 1));
                    } else if (fragmentType == 2) {
                        dataBase.roomDotDao().addDot(new RoomDot(dots.toString() + error, fEBitError ? 0 : 1));
                    }
                } else {
                    dataBaseNDK.roomDotDao().addDot(new RoomDotNDK(dots.toString() + error, fEBitError ? 0 : 1));
                }
            }
        });
    }

    /**
     * Holds the previous dot's Counter. -1 is the no-previous-dot state that resetView restores.
     */
    private int lastCount = -1;

    /**
     * The summary is built on the calling thread from the current counters. The rows are then
     * read, deleted and written out on the executor, so the export includes every dot queued
     * before this call.
     */
    public synchronized void exportData(ExportLogListener el) {
        // The file name is the type prefix plus the current time in this pattern plus ".txt".
        final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
        String fileDate = sdf.format(new Date(System.currentTimeMillis()));
        final SaveDotLogUtils instance = new SaveDotLogUtils();
        // The percentage fields hold the values from the last counter refresh, not values
        // recomputed here.
        instance.addLog("总点数 : " + mPEN_Sum_Number + " \n" + "总D点数 : " + mPENDown + " " + "\nUD点不连续 : " + mPENDownUp + " \n" + "UD点不连续概率 : " + mFLPENDownUp + "% \n" + "M点不连续 : " + mPENMove + " \n" + "M点不连续概率 : " + mFlPENMove + "% \n");
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (fragmentType != 0) {
                    if (fragmentType == 1) {
                        instance.setFileName("LinK_" + fileDate + ".txt");
                        // Rows are appended after the summary line in the order the DAO returns
                        // them.
                        for (RoomDotLink roomDot : dataBaseLinK.roomDotDao().getDots()) {
                            instance.addLog(roomDot.dotInformation);
                        }
                        // The rows are deleted before exportLog runs, so after an export they
                        // exist only in the collected log. The counters are not reset here.
                        dataBaseLinK.roomDotDao().deleteAllDot();
                        instance.exportLog(el);
                    } else if (fragmentType == 2) {
                        instance.setFileName("Pen_" + fileDate + ".txt");
                        for (RoomDot roomDot : dataBase.roomDotDao().getDots()) {
                            instance.addLog(roomDot.dotInformation);
                        }
                        dataBase.roomDotDao().deleteAllDot();
                        instance.exportLog(el);
                    }
                } else {
                    instance.setFileName("NDK_" + fileDate + ".txt");
                    for (RoomDotNDK roomDot : dataBaseNDK.roomDotDao().getDots()) {
                        instance.addLog(roomDot.dotInformation);
                    }
                    dataBaseNDK.roomDotDao().deleteAllDot();
                    instance.exportLog(el);
                }
            }
        });
    }

    /**
     * Clears the counters, the view and the list. The per-page dot history in map and dot_number
     * is kept.
     */
    public void resetView() {
        mPenView.reset();
        mPENDown = 0;
        mPENDownUp = 0;
        mPENMove = 0;
        lastCount = -1;
        // Queued behind any pending writes, so dots received before the reset are deleted too.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (fragmentType != 0) {
                    if (fragmentType == 1) {
                        dataBaseLinK.roomDotDao().deleteAllDot();
                    } else if (fragmentType == 2) {
                        dataBase.roomDotDao().deleteAllDot();
                    }
                } else {
                    dataBaseNDK.roomDotDao().deleteAllDot();
                }
            }
        });
        // number is reset with the adapter so the next list show reloads from offset 0.
        mAdapter.setNewData(null);
        number = 0;
        mPEN_Sum_Number = 0;
    }

    @Subscribe(priority = 1, threadMode = ThreadMode.MAIN)
    public void receiveDotNumber(Events.onReceiveMcuReply mcu) {
        // The counter labels refresh only on this event and once at start.
        mHandler.sendEmptyMessage(1);
    }


    /**
     * -1 matches no accepted page, so the first PEN_DOWN always loads a background.
     */
    private int gCurPageID = -1;

    private void processDots(Dot dot) {
        processEachDot(dot);
    }

    /**
     * Drops bad dots, maps board coordinates, records the dot per page, then either switches pages
     * or draws the dot.
     */
    private void processEachDot(Dot dot) {
        // These checks come before saveData, so dropped dots are neither replayed nor drawn.
        if (dot.force < 0) return;//点有异常
        if (dot.type == null) return;//点有异常
        int book = dot.BookID;
        int page = dot.PageID;
        if (page < 0 || book < 0) {
            return;
        }
        // For section 2, owner 200, only two boxes are accepted and each is shifted to start at
        // zero. x 500, y 100 falls in the first box and becomes 95, 80. x 100, y 300 falls in the
        // second box and becomes 100, 100.
        if (dot.SectionID == 2 && dot.OwnerID == 200) {
            if (dot.x > 405 && dot.y > 20 && dot.x < 615 && dot.y < 175) {
                LogUtils.i(TAG, "processEachDot: 小尺寸板");
                // Only the x and y fields are shifted. savePointData positions the dot from ab_x
                // and ab_y.
                dot.x = dot.x - 405;
                dot.y = dot.y - 20;
            } else if (dot.x > 0 && dot.y > 200 && dot.x < 260 && dot.y < 390) {
                LogUtils.i(TAG, "processEachDot: 大尺寸板");
                dot.x = dot.x + 0;
                dot.y = dot.y - 200;
            } else {
                LogUtils.i(TAG, "processEachDot: return");
                // Dots outside both boxes are dropped.
                return;
            }
        }
        //选择笔点颜色
        saveData(dot, gColor, gWidth);
        // Only a PEN_DOWN switches pages. Other dot types carrying a new page id are drawn on the
        // current background, and the current ids stay unchanged.
        if (page != gCurPageID || book != gCurBookID) {
            if (dot.type == Dot.DotType.PEN_DOWN) {
                backgroundRefresh(dot, book, page);
            } else {
                savePointData(dot, book, page);
            }
        } else {
            savePointData(dot, book, page);
        }
    }

    /**
     * The colour is parsed from the view's current pen colour string. The color argument is not
     * read.
     */
    private void saveData(Dot dot, int color, int width) {
        dot.color = Color.parseColor(mPenView.getPenColor());
        dot.width = width;
        dot.penModel = mPenView.getCurrentPenMode();
        // Both branches append the dot under its page id, and both branches below store the shared
        // multimap under the dot's book id.
        if (dot_number.containsKey(dot.PageID)) {
            dot_number.put(dot.PageID, dot);
        } else {
            dot_number.put(dot.PageID, dot);
        }
        if (dot.BookID != gCurBookID) {
            map.put(dot.BookID, dot_number);
        } else {
            map.put(dot.BookID, dot_number);
        }
    }

    /**
     * Sets the note's ids and swaps the background, which also resets the view, then replays
     * stored dots for the page. saveData has already run, so the triggering dot is among those
     * replayed before savePointData draws it.
     */
    private void backgroundRefresh(Dot dot, int bookID, int pageID) {
        mPenView.setLastBookId();
        mPenView.setNoteParameter(bookID, pageID);
        setBackgroundImage(dot.SectionID, dot.OwnerID, bookID, pageID);
        // When the book changes and the view reports a layout change, the redraw waits for the
        // size-change callback so coordinates use the new size. Until that callback runs,
        // gCurBookID and gCurPageID keep their old values.
        if (bookID != gCurBookID && mPenView.isChangLayout()) {
            mPenView.setOnSizeChangeListener(new DrawViewDotTest.OnSizeChangeListener() {
                @Override
                public void onSizeChanged(int w, int h, int old_w, int old_h) {
                    drawExistingStroke(bookID, pageID);
                    gCurPageID = pageID;
                    gCurBookID = bookID;
                    savePointData(dot, bookID, pageID);
                }
            });
        } else {
            drawExistingStroke(bookID, pageID);
            gCurPageID = pageID;
            gCurBookID = bookID;
            savePointData(dot, bookID, pageID);
        }
    }

    /**
     * Finds the page's dots in the multimap stored for the book and replays each one into the view
     * with its saved colour.
     */
    @SuppressWarnings("unchecked")
    private void drawExistingStroke(int bookId, int pageId) {
        ArrayListMultimap multimap = map.get(bookId);
        if (null != multimap && !multimap.isEmpty()) {
            Set keySet = multimap.keySet();
            Iterator iterator = keySet.iterator();
            while (iterator.hasNext()) {
                int key = (int) iterator.next();
                if (key == pageId) {
                    List list = multimap.get(key);
                    for (int i = 0; i < list.size(); i++) {
                        Dot dot = (Dot) list.get(i);
                        // The multimap is shared by every book, so dots from other books on the
                        // same page id are skipped here.
                        if (dot.BookID == bookId) {
                            setPenColor(dot.color);
                            mPenView.setNoteParameter(dot.BookID, dot.PageID);
                            mPenView.processDot(dot);
                        }
                    }
                }
            }
        }
    }

    /**
     * Only the codes 0 to 8 change the pen colour. Any other value leaves the current colour in
     * place.
     */
    private void setPenColor(int color) {
        switch (color) {
            case 0:
                mPenView.setPenColor(ColorUtil.int2Hex(Color.GRAY));
                break;
            case 1:
                // Passes the int directly, while the other cases pass a hex string from
                // ColorUtil.int2Hex.
                mPenView.setPenColor(Color.RED);
                break;
            case 2:
                mPenView.setPenColor(ColorUtil.int2Hex(Color.rgb(0xc0, 0xc0, 0)));
                break;
            case 3:
                mPenView.setPenColor(ColorUtil.int2Hex(Color.rgb(0, 0x80, 0)));
                break;
            case 4:
                mPenView.setPenColor(ColorUtil.int2Hex(Color.rgb(0, 0, 0xc0)));
                break;
            case 5:
                mPenView.setPenColor(ColorUtil.int2Hex(Color.BLUE));
                break;
            case 6:
                mPenView.setPenColor(ColorUtil.int2Hex(Color.BLACK));
                break;
            case 7:
                mPenView.setPenColor(ColorUtil.int2Hex(Color.MAGENTA));
                break;
            case 8:
                mPenView.setPenColor(ColorUtil.int2Hex(Color.CYAN));
                break;
        }
    }

    /**
     * Checks run in order: section 2 with owner 200 first, then book 168 page 212 before book 168
     * in general. For any other book, book 5 page 70 gets pager_positive_null and book 5 page 10
     * gets pager_positive.
     */
    private void setBackgroundImage(int sectionId, int ownerId, int bookId, int pageId) {
        if (sectionId == 2 && ownerId == 200) {
            if (bookId == 0 && pageId == 100)
                mPenView.replaceBackgroundImage(R.drawable.empty_page1, 300);
            else
                mPenView.replaceBackgroundImage(R.drawable.pager_positive, 300);
        } else if (bookId == 168 && pageId == 212) {
            mPenView.replaceBackgroundImage(R.drawable.pager7, 300);
        } else if (bookId == 101) {
            mPenView.replaceBackgroundImage(R.drawable.pager_positive101, 300);
        } else if (bookId == 168) {
            mPenView.replaceBackgroundImage(R.drawable.board, 300);
        } else if (bookId == 30) {
            mPenView.replaceBackgroundImage(R.drawable.pager_30, 300);
        } else if (pageId > 64) {
            mPenView.replaceBackgroundImage(R.drawable.pager_positive_null, 300);
        } else {
            mPenView.replaceBackgroundImage(R.drawable.pager_positive, 300);
        }
        // Every background swap also clears the view, which is why backgroundRefresh replays
        // stored dots afterwards.
        resetData();
    }

    private void resetData() {
        mPenView.reset();
    }

    /**
     * Converts ab_x and ab_y into view coordinates using the background and paper sizes. The last
     * processDot argument is 0 for a down, 1 for a move and 2 for an up.
     */
    private void savePointData(Dot dot, int book, int page) {
        float x = DotUtils.getPoint(dot.ab_x, mPenView.getBG_WIDTH(), mPenView.getPAPER_WIDTH(), DotUtils.getDistPerunit());
        float y = DotUtils.getPoint(dot.ab_y, mPenView.getBG_HEIGHT(), mPenView.getPAPER_HEIGHT(), DotUtils.getDistPerunit());
        int force = dot.force;
        if (force > 0) {
            // A PEN_DOWN or PEN_MOVE is drawn only with force above 0.
            if (dot.type == Dot.DotType.PEN_DOWN) {
                if (page < 0 || book < 0)
                    return;
                mPenView.processDot(x, y, dot.force, 0);

            }
            if (dot.type == Dot.DotType.PEN_MOVE) {
                mPenView.processDot(x, y, dot.force, 1);
            }
        } else {
            // A PEN_UP is drawn only with force 0 or less. A PEN_UP with positive force, or a down
            // or move with zero force, is not drawn.
            if (dot.type == Dot.DotType.PEN_UP) {
                mPenView.processDot(x, y, dot.force, 2);
            }
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // initData runs on every onCreateView but registers only once, while unregistering
        // happens here.
        EventBus.getDefault().unregister(this);
    }
}
