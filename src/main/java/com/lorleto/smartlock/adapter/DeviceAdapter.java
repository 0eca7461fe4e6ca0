/*
 * Supplies ViewPager pages, one per Device, each showing the name, online-state images and two
 * battery readings. instantiateItem builds a page by taking a detached view from a pool of at most
 * three, or by inflating a new one. A ViewHolder tag caches the child lookups. destroyItem removes
 * pages and returns their views to the pool. setData replaces the list and notifies the pager;
 * because getItemPosition answers POSITION_NONE, every page is then rebuilt from the new list.
 */
package com.lorleto.smartlock.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorleto.smartlock.R;
import com.lorleto.smartlock.bean.Device;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;

public class DeviceAdapter extends PagerAdapter {
    /**
     * Pool of detached page views; the capacity of 3 caps how many removed pages are kept for
     * reuse.
     */
    private ArrayBlockingQueue<View> viewCache = new ArrayBlockingQueue<View>(3);
    private LayoutInflater inflater;
    private List<Device> devices;
    private ClickListener mClickListener;
    private Context mContext;

    public DeviceAdapter(Context context) {
        inflater = LayoutInflater.from(context);
        devices = new ArrayList<Device>();
        mContext = context;
    }

    @Override
    public int getCount() {
        // A null list, which setData can store, counts as zero pages.
        return devices == null ? 0 : devices.size();
    }

    public Device get(int position) {
        return devices.get(position);
    }

    /**
     * Keeps the caller's list object itself, so later changes to that list show up on the next
     * notify.
     */
    public void setData(List<Device> devices) {
        this.devices = devices;
        this.notifyDataSetChanged();
    }

    /**
     * Does not notify the pager, so callers must call notifyDataSetChanged themselves for the new
     * page to appear.
     */
    public void addDevice(Device device) {
        devices.add(device);
    }


    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // poll returns null when the pool is empty, which leads to a fresh inflate; a pooled view
        // already carries its ViewHolder as its tag.
        View v = viewCache.poll();
        ViewHolder vh;
        if (v == null) {
            v = inflater.inflate(R.layout.layout_device, null);
            vh = new ViewHolder();
            vh.name = (TextView) v.findViewById(R.id.deviceName);
            vh.upPower = (TextView) v.findViewById(R.id.tv_top_power);
            vh.downPower = (TextView) v.findViewById(R.id.tv_bottom_power);
            vh.deviceBg = (ImageView) v.findViewById(R.id.deviceBg);
            vh.deviceImg = (ImageView) v.findViewById(R.id.deviceImg);
            vh.catEyes = (ImageView) v.findViewById(R.id.catEyes);
            // This and iv_device_online_state_behind are looked up by the same id, so both fields
            // refer to one view.
            vh.device_state = (ImageView) v.findViewById(R.id.iv_device_online_state_behind);
            vh.iv_device_state_bottom = (ImageView) v.findViewById(R.id.iv_device_state_bottom);
            vh.iv_device_state_right = (ImageView) v.findViewById(R.id.line_state_right);
            vh.iv_device_state_top = (ImageView) v.findViewById(R.id.iv_device_state_top);
            vh.iv_device_online_state_behind = (ImageView) v.findViewById(R.id.iv_device_online_state_behind);
            vh.iv_up_power = (ImageView) v.findViewById(R.id.iv_top_power);
            vh.iv_down_power = (ImageView) v.findViewById(R.id.iv_bottom_power);
            vh.offline = v.findViewById(R.id.offline);
            v.setTag(vh);
        } else {
            vh = (ViewHolder) v.getTag();
        }
        Device device = devices.get(position);
        vh.position = position;
        vh.name.setText(device.getName());
        if(device.getOnline()){
           vh.device_state.setVisibility(View.VISIBLE);
            vh.iv_device_state_bottom.setImageResource(R.mipmap.line_icon_under);
            vh.iv_device_state_right.setImageResource(R.mipmap.line_icon_right);
            vh.iv_device_state_top.setImageResource(R.mipmap.line_icon_top);
        }else{
            vh.iv_device_state_bottom.setImageResource(R.mipmap.line_bottom_no_net);
            vh.iv_device_state_right.setImageResource(R.mipmap.line_right_no_net);
            vh.iv_device_state_top.setImageResource(R.mipmap.line_top_no_net);
        }

        // The behind image shows only when two or more devices are listed; with one device it is
        // INVISIBLE but still takes up its space.
        if(devices != null && devices.size() > 0){
            if(devices.size() > 1){
                vh.iv_device_online_state_behind.setVisibility(View.VISIBLE);
            }else{
                vh.iv_device_online_state_behind.setVisibility(View.INVISIBLE);
            }
        }else{
            vh.iv_device_online_state_behind.setVisibility(View.INVISIBLE);
            vh.iv_device_state_bottom.setImageResource(R.mipmap.line_icon_under);
            vh.iv_device_state_right.setImageResource(R.mipmap.line_icon_right);
            vh.iv_device_state_top.setImageResource(R.mipmap.line_icon_top);
            vh.name.setText(mContext.getResources().getString(R.string.empty_device));
            vh.name.setBackgroundResource(R.drawable.bg_main_device_name);
            vh.deviceImg.setImageResource(R.mipmap.main_not_device);
        }

        // The upper label and icon show the secondary power; the lower ones show the primary
        // power.
        setPowerView(vh.upPower, device.getSecondaryPower(), vh.iv_up_power);
        setPowerView(vh.downPower, device.getPrimaryPower(), vh.iv_down_power);

        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // A pooled view has no parent, because destroyItem removed it before pooling, so it can be
        // added here again.
        container.addView(v, lp);
        return v;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
        // offer returns false once three views are already pooled, and the extra view is simply
        // dropped.
        viewCache.offer((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    /**
     * Holds the child views found once per inflated page, so a reused page skips the findViewById
     * calls.
     */
    class ViewHolder {
        TextView name, upPower, downPower;
        ImageView deviceImg, catEyes, deviceBg,device_state,iv_device_state_bottom,iv_device_state_right,iv_device_state_top,iv_device_online_state_behind,iv_up_power,iv_down_power;
        int position;
        View offline;
    }

    public void setOnClickListener(ClickListener clickListener) {
        mClickListener = clickListener;
    }

    /**
     * Callback shape for page clicks, carrying the device and its pager position.
     */
    public interface ClickListener {
        void onClickListener(Device device, int position);
    }


    @Override
    public int getItemPosition(Object object) {
        // Reporting every page as gone makes the ViewPager destroy and re-create all of its pages
        // after each notifyDataSetChanged.
        return POSITION_NONE;
    }

    /**
     * Maps a percentage to one of six icons by range. For example, 5 gives power_0, 40 fails the
     * checks below 35 and passes below 45 to give power_2, and 90 gives power_5. The text shows
     * the raw value, such as "40%".
     */
    private void setPowerView(TextView v, int power,ImageView iv_power_icon) {
        int id;
        if (power <= 5) {
            id = R.mipmap.power_0;
        } else if (power < 35) {
            id = R.mipmap.power_1;
        } else if (power < 45) {
            id = R.mipmap.power_2;
        } else if (power < 70) {
            id = R.mipmap.power_3;
        } else if (power < 90) {
            id = R.mipmap.power_4;
        } else {
            id = R.mipmap.power_5;
        }
        iv_power_icon.setBackgroundResource(id);
        v.setText(power + "%");
    }

    /**
     * Only the one listed type code sets an image; any other code leaves the view unchanged.
     */
    private void setDeviceImage(ImageView deviceView, int type) {
        switch (type) {
            case 101003001:
                deviceView.setImageResource(R.mipmap.device_v3);
                break;
        }
    }
}
