/*
 * Displays the user's devices as ViewPager pages, with an IndicatorView and a placeholder shown
 * when the list is empty. init inflates the layout before looking up its views, and DeviceAdapter
 * holds the device list. Every data change goes through notifyView, which refreshes the adapter,
 * rebinds the indicator at the current page and switches the placeholder on or off. Selecting a
 * page reports that page's device to an optional listener.
 */
package com.lorleto.smartlock;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.fenmeria.widgetlibrary.IndicatorView;
import com.lorleto.smartlock.adapter.DeviceAdapter;
import com.lorleto.smartlock.bean.Device;

import java.util.ArrayList;
import java.util.List;

public class DeviceView extends RelativeLayout {
    private ChangDeviceListener changDeviceListener;
    private View emptyView;
    private IndicatorView indicatorView;
    private DeviceAdapter mAdapter;
    private ViewPager viewPager;

    public interface ChangDeviceListener {
        void onDeviceChanged(Device device);
    }

    public DeviceView(Context context) {
        super(context);
        init(context);
    }

    public DeviceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * The layout must be inflated into this view before findViewById can locate empty, viewPager
     * and idv_banner.
     */
    private void init(Context context) {
        View.inflate(context, R.layout.widget_layout_device, this);
        this.emptyView = findViewById(R.id.empty);
        initDeviceViewPager(context);
    }

    public Device getCurrentDevice() {
        // With 0 devices and current item 0, 0 <= 0 returns null; with 3 devices and current item
        // 2, the third device is returned.
        if (this.mAdapter.getCount() <= this.viewPager.getCurrentItem()) {
            return null;
        }
        return this.mAdapter.get(this.viewPager.getCurrentItem());
    }

    public void initDeviceViewPager(Context context) {
        this.viewPager = (ViewPager) findViewById(R.id.viewPager);
        this.mAdapter = new DeviceAdapter(context);
        this.viewPager.setAdapter(this.mAdapter);
        this.viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                if (DeviceView.this.changDeviceListener != null) {
                    // This reads the pager's current item rather than the position argument.
                    DeviceView.this.changDeviceListener.onDeviceChanged(DeviceView.this.mAdapter.get(DeviceView.this.viewPager.getCurrentItem()));
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        this.indicatorView = (IndicatorView) findViewById(R.id.idv_banner);
    }

    public void setDataList(List<Device> list) {
        if (list == null) {
            // A null list becomes an empty one, so notifyView shows the placeholder.
            list = new ArrayList<>();
        }
        this.mAdapter.setData(list);
        notifyView();
    }

    public void addDevice(Device bean) {
        this.mAdapter.addDevice(bean);
        notifyView();
        // Adding to a list of 2 makes the count 3, so the pager moves to index 2; this runs after
        // notifyView so that the new page exists.
        this.viewPager.setCurrentItem(this.mAdapter.getCount() - 1);
    }

    public void notifyView() {
        this.mAdapter.notifyDataSetChanged();
        // This clears the indicator's children before rebinding it to the pager at the current
        // page.
        this.indicatorView.removeAllViews();
        this.indicatorView.setViewPager(this.viewPager, this.viewPager.getCurrentItem());
        if (this.mAdapter.getCount() == 0) {
            this.emptyView.setVisibility(View.VISIBLE);
        } else {
            this.emptyView.setVisibility(View.GONE);
        }
    }

    public void setCurrentItem(int index) {
        this.viewPager.setCurrentItem(index);
    }

    public ChangDeviceListener getChangDeviceListener() {
        return this.changDeviceListener;
    }

    /**
     * Passing null turns off page-change reports.
     */
    public void setChangDeviceListener(ChangDeviceListener changDeviceListener) {
        this.changDeviceListener = changDeviceListener;
    }
}
