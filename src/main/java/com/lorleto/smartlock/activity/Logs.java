/*
 * Shows a device's operation or alarm records in a pull-to-refresh list, loaded in pages of 25
 * that are keyed by creation time. The first load, a pull to refresh and a tab switch each request
 * from startTime 0, and that response replaces the adapter. Reaching the last item requests the
 * next page, starting from the last record's creation time, and appends it. Each page is parsed by
 * type, has its repeats removed, and marks the adapter complete when the server returns fewer than
 * 25 records.
 */
package com.lorleto.smartlock.activity;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lorleto.smartlock.R;
import com.lorleto.smartlock.Utils.ToastUtil;
import com.lorleto.smartlock.adapter.LogAdapter;
import com.lorleto.smartlock.bean.AlarmRecord;
import com.lorleto.smartlock.bean.BeanFatory;
import com.lorleto.smartlock.bean.OperationRecord;
import com.lorleto.smartlock.log.IRecordEntity;
import com.lorleto.smartlock.task.OperationSet;
import com.lorleto.smartlock.task.ResponseTask;

import java.util.ArrayList;
import java.util.List;

public class Logs extends BaseActivity {

    /**
     * The page size sent with each request, and the test for the end of data: a page with fewer
     * raw records means no more remain.
     */
    private static final int GET_COUNT_ONE_TIME = 25;

    /**
     * Sent as the log type in the request, and used to choose which parser reads the response.
     */
    private static final int TYPE_OPERATION = 1;

    private static final int TYPE_ALARM = 2;


    /**
     * The selected tab; its id decides whether refresh and paging ask for TYPE_OPERATION or
     * TYPE_ALARM.
     */
    private View selectedView;

    private LogAdapter adapter;

    private PullToRefreshListView logList;

    /**
     * Device serial from the launching intent, sent with every log request.
     */
    String serial;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_logs);

        findViewById(R.id.backBtn).setOnClickListener(onClickListener);

        // The operation tab starts selected to match the first load in onServiceBind, which
        // requests TYPE_OPERATION.
        selectedView = findViewById(R.id.logOperation);
        selectedView.setSelected(true);
        selectedView.setOnClickListener(onClickListener);

        findViewById(R.id.logAlram).setOnClickListener(onClickListener);

        serial = getIntent().getStringExtra("serial");

        logList = (PullToRefreshListView) findViewById(R.id.logList);

        logList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                getLog(selectedView.getId() == R.id.logOperation ? TYPE_OPERATION : TYPE_ALARM, 0);
            }
        });
        logList.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
            @Override
            public void onLastItemVisible() {
                // Once the adapter is marked complete, reaching the end shows a toast instead of
                // requesting more.
                if (adapter.isAll()) {
                    ToastUtil.showToast(Logs.this, R.string.last_record_item);

                } else {
                    // The next page starts at the last shown record's creation time in
                    // milliseconds; if there is no last record, only an error is logged.
                    IRecordEntity entity = adapter.getLastOne();
                    if (entity != null) {
                        getLog(selectedView.getId() == R.id.logOperation ? TYPE_OPERATION : TYPE_ALARM, entity.getCreateTime().getTime());
                    } else {
                        Log.e("Log", "List Adapter last one is null");
                    }

                }

            }
        });
    }

    /**
     * Loads the first page of operation records, with startTime 0 meaning a fresh list.
     */
    @Override
    public void onServiceBind() {
        getLog(TYPE_OPERATION, 0);
    }

    private void getLog(final int type, final long startTime) {
        executorTask(OperationSet.Device.getActionLogs(type, serial, startTime, GET_COUNT_ONE_TIME, new ResponseTask.ResponseCallbackIml() {
            @Override
            public boolean onSuccessed(final String data) {
                // The response is parsed and the list updated inside runOnUiThread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        List<IRecordEntity> list;
                        if (type == TYPE_OPERATION) {
                            list = BeanFatory.getActionLogs(data);
                        } else {
                            list = BeanFatory.getAlarmLogs(data);
                        }

                        int count = list.size(); // checkRepeatLog drops repeats from list itself
                        List<IRecordEntity> mList = checkRepeatLog(list);
                        Log.e("", "mList: " + mList.size());
                        // startTime 0 builds a new adapter, which drops earlier pages and any
                        // complete flag. Any other start appends to the current adapter.
                        if(startTime == 0) {
                            adapter = new LogAdapter(mList, Logs.this);
                            logList.setAdapter(adapter);
                        }else {
                            adapter.addLog(mList);
                            adapter.notifyDataSetChanged();
                        }

                        // Uses the raw count from before removing repeats: 25 records with 3
                        // repeats still count as a full page, so 22 are shown and paging
                        // continues, while 18 raw records mark the list complete.
                        if (count < GET_COUNT_ONE_TIME) {
                            adapter.setIsAll(true);
                        }

                        // Ends the refresh indicator after both fresh and appended loads.
                        logList.onRefreshComplete();
                    }
                });
                return true;
            }
        }));
    }

    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.backBtn:
                    finish();
                    break;
                case R.id.logOperation:
                case R.id.logAlram:
                    // Moves the selection to the clicked tab, then reloads that type from the
                    // start.
                    if (selectedView != null) {
                        selectedView.setSelected(false);
                    }
                    v.setSelected(true);
                    selectedView = v;

                    getLog(selectedView.getId() == R.id.logOperation ? TYPE_OPERATION : TYPE_ALARM, 0);
                    break;
            }
        }
    };

    /**
     * For each index i, scans j from the end down to i+1. When a later record has the same type
     * (alarm) or action (operation) and the same creation time in milliseconds, it removes the
     * earlier one at i, keeping the later copy. For example, [A@t1, B@t2, A@t1] drops index 0 and
     * leaves [B@t2, A@t1]. The element at i decides the comparison: AlarmRecord, or else a cast to
     * OperationRecord. Any exception stops the scan, and the list is returned as it stands.
     */
    private List<IRecordEntity> checkRepeatLog(List<IRecordEntity> list) {
        List<IRecordEntity> repeatList = new ArrayList<>();
        repeatList.addAll(list);
        List<Integer> numList = new ArrayList<>();
        try {
            for (int i = 0; i < list.size(); i++) {
                for (int j = list.size() - 1; j > i;j--) {
                    if (list.get(i) instanceof AlarmRecord) {
                        AlarmRecord fLog = (AlarmRecord) list.get(i);
                        if (j < list.size()) {
                            AlarmRecord bLog = (AlarmRecord) list.get(j);
                            if (bLog.getType() == fLog.getType() && fLog.getCreateTime().getTime() == bLog.getCreateTime().getTime()) {
                                list.remove(i);
                                if (numList.indexOf(Integer.valueOf(j)) == -1) {
                                    numList.add(Integer.valueOf(j));
                                }
                                i--; // the next record moved to i: compare it afresh
                                break;
                            }
                        }
                    }else {
                        OperationRecord fLog = (OperationRecord) list.get(i);
                        if (j < list.size()) {
                            OperationRecord bLog = (OperationRecord) list.get(j);
                            if (bLog.getAction() == fLog.getAction() && fLog.getCreateTime().getTime() == bLog.getCreateTime().getTime()) {
                                list.remove(i);
                                i--;
                                break;
                            }
                        }
                    }

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return list;


    }

    private void deleteLog(List<IRecordEntity> list, OperationRecord log) {
        List<IRecordEntity> mList = new ArrayList<>();
        mList.addAll(list);
        int s = mList.size();
        for (int m = 0; m < s; m++) {
            OperationRecord current = (OperationRecord) mList.get(m);
            if (current.getAction() == log.getAction() && current.getCreateTime().getTime() == log.getCreateTime().getTime()) {
                mList.remove(m);
            }
        }
    }
}
