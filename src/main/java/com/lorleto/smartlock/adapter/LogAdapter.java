/*
 * Feeds a ListView with log records grouped under day headers. handleLogData flattens each
 * incoming batch into mData, inserting a GroupTitle whenever the day changes, both within a batch
 * and against the last record already held. getView renders headers and records with separate
 * recycled layouts, chosen by getItemViewType. Record rows show the type icon, time, title,
 * optional detail and up to three photo thumbnails loaded asynchronously. Tapping a thumbnail
 * opens it in a dialog. addLog appends a further page the same way, and callers notify the list
 * themselves.
 */
package com.lorleto.smartlock.adapter;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.lorleto.smartlock.R;
import com.lorleto.smartlock.Utils.TimeUtil;
import com.lorleto.smartlock.bean.AlarmRecord;
import com.lorleto.smartlock.log.IRecordEntity;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.time.DateUtils;
import org.json.JSONArray;
import org.json.JSONException;

public class LogAdapter extends BaseAdapter {
    private Context mContext;
    private LayoutInflater inflater;
    /**
     * Mixes GroupTitle headers and IRecordEntity records in display order; each header is followed
     * by at least one record, so the last element is always a record.
     */
    private List<Object> mData;
    /**
     * Once set, the final record row shows its bottom cover view.
     */
    private boolean isAll = false;
    /**
     * Base of every photo URL, read once per adapter from a system property, with a built-in
     * default when the property is unset.
     */
    private String photoHost = System.getProperty("smartlock.photo.host", "http://www.doorcloud.example");

    /**
     * mContext must be assigned before handleLogData, because that method reads it for the "today"
     * header; data must not be null, since its size is read.
     */
    public LogAdapter(List<IRecordEntity> data, Context context) {
        mContext = context;
        handleLogData(data);
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public Object getItem(int position) {
        return mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Two view types keep ListView from handing a header layout to a record row and the other
        // way round, so each convertView can be cast to its holder.
        switch (getItemViewType(position)) {
            case TYPE_TITLE:
                TitleViewHolder viewHolder = null;
                if (convertView == null) {
                    viewHolder = new TitleViewHolder();
                    convertView = inflater.inflate(R.layout.list_item_log_title, null);
                    viewHolder.titleView = (TextView) convertView.findViewById(R.id.title);
                    viewHolder.coverView = convertView.findViewById(R.id.coverUp);
                    convertView.setTag(viewHolder);
                } else {
                    viewHolder = (TitleViewHolder) convertView.getTag();
                }
                GroupTitle title = (GroupTitle) getItem(position);
                viewHolder.titleView.setText(title.title);
                // The top cover is visible only on the very first row of the list.
                if (position == 0) {
                    viewHolder.coverView.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.coverView.setVisibility(View.INVISIBLE);
                }
                break;
            case TYPE_ITEM:
                LogViewHolder logViewHolder = null;
                if (convertView == null) {
                    logViewHolder = new LogViewHolder();
                    convertView = inflater.inflate(R.layout.list_item_log, null);
                    logViewHolder.icon = (ImageView) convertView.findViewById(R.id.cImage);
                    logViewHolder.coverView = convertView.findViewById(R.id.coverDown);
                    logViewHolder.imgLayout = convertView.findViewById(R.id.imgLayout);
                    logViewHolder.title = (TextView) convertView.findViewById(R.id.title);
                    logViewHolder.time = (TextView) convertView.findViewById(R.id.time);
                    logViewHolder.detail = (TextView) convertView.findViewById(R.id.detail);
                    logViewHolder.img1 = (ImageView) convertView.findViewById(R.id.img1);
                    logViewHolder.img1.setOnClickListener(imageViewOnClick);
                    logViewHolder.img2 = (ImageView) convertView.findViewById(R.id.img2);
                    logViewHolder.img2.setOnClickListener(imageViewOnClick);
                    logViewHolder.img3 = (ImageView) convertView.findViewById(R.id.img3);
                    logViewHolder.img3.setOnClickListener(imageViewOnClick);
                    convertView.setTag(logViewHolder);
                } else {
                    logViewHolder = (LogViewHolder) convertView.getTag();
                }
                shortcutOperate(logViewHolder, (IRecordEntity) getItem(position), position);
                break;
        }
        return convertView;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // The type is decided by the item's runtime class: a GroupTitle is a header, and anything
        // else is treated as a record.
        return (getItem(position) instanceof GroupTitle) ? TYPE_TITLE : TYPE_ITEM;
    }

    private void shortcutOperate(final LogViewHolder viewHolder, IRecordEntity log, int position) {
        viewHolder.icon.setImageResource(log.getLogType().getIcon());
        viewHolder.time.setText(TimeUtil.TIME_NOT_SECOND_OF_DAY.format(log.getCreateTime()));
        viewHolder.title.setText(log.getLogType().getTitle(mContext));
        viewHolder.detail.setVisibility(View.VISIBLE);
        String detail = log.getLogType().getContent(mContext, log);
        // When there is no detail text, the detail view is GONE so the row reserves no space for
        // it.
        if(!TextUtils.isEmpty(detail)){
	        viewHolder.detail.setText(log.getLogType().getContent(mContext, log));
	        viewHolder.detail.setVisibility(View.VISIBLE);
        }else {
        	viewHolder.detail.setVisibility(View.GONE);
        }
        loadImages(log, viewHolder);
        // With isAll set, only the last row of the whole list shows the bottom cover; a recycled
        // row is reset to INVISIBLE otherwise.
        if (isAll && position == mData.size() - 1) {
            viewHolder.coverView.setVisibility(View.VISIBLE);
        } else {
            viewHolder.coverView.setVisibility(View.INVISIBLE);
        }
    }

    public void setIsAll(boolean isAll) {
        this.isAll = isAll;
    }

    public boolean isAll() {
        return this.isAll;
    }

    /**
     * Appends another batch after the existing rows, continuing the day grouping from the last
     * held record; it does not call notifyDataSetChanged.
     */
    public void addLog(List<IRecordEntity> data) {
        handleLogData(data);
    }

    /**
     * Shared by all three thumbnails. It reads the full URL that loadImages stored as the clicked
     * view's tag and shows the image in a dialog. Tapping the image or touching outside the dialog
     * closes it.
     */
    private View.OnClickListener imageViewOnClick = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            View imgEntryView = LayoutInflater.from(mContext).inflate(
                    R.layout.dialog_photo_entry, null);
            final Dialog dialog = new Dialog(mContext, R.style.NobackDialog);
            final ImageView img = (ImageView) imgEntryView.findViewById(R.id.large_image);
            // Loading is asynchronous, so the dialog opens first and the bitmap is filled in when
            // loading completes.
            ImageLoader.getInstance().loadImage(String.valueOf(v.getTag()), null, null, new SimpleImageLoadingListener() {
                @Override
                public void onLoadingComplete(String imageUri, View view,
                                              Bitmap loadedImage) {
                    super.onLoadingComplete(imageUri, view, loadedImage);
                    img.setImageBitmap(loadedImage);
                }
            });
            // The dialog is made as wide as the screen when the context is an Activity; otherwise
            // it falls back to MATCH_PARENT.
            int width = ViewGroup.LayoutParams.MATCH_PARENT;
            if (mContext instanceof Activity) {
                Activity act = (Activity) mContext;
                Display currDisplay = act.getWindowManager().getDefaultDisplay();
                width = currDisplay.getWidth();
            }
            dialog.setContentView(imgEntryView, new ViewGroup.LayoutParams(width,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            dialog.setCanceledOnTouchOutside(true);
            dialog.show();

            imgEntryView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View paramView) {
                    dialog.cancel();
                }
            });
        }

    };

    /**
     * Flattens a batch into mData. A header goes before the first record when the list is empty,
     * or when that record's day differs from the last held record. Further headers go in between
     * consecutive records from different days. For example, records from days D, D and D-1 become
     * header(D), r1, r2, header(D-1), r3. Input is assumed grouped by day; interleaved days would
     * produce repeated headers.
     */
    private void handleLogData(List<IRecordEntity> data) {
        if (mData == null) {
            mData = new ArrayList<Object>();
        }

        // An empty batch adds nothing, not even a header.
        if (data.size() == 0) {
            return;
        }
        if (mData.size() == 0) {
            GroupTitle groupTitle = new GroupTitle();
            // Only the first batch can get the "today" label, and only when its first record is
            // from today. Later batches always get a formatted date.
            if (DateUtils.isSameDay(data.get(0).getCreateTime(), new Date())) {
                groupTitle.title = mContext.getString(R.string.today);
                groupTitle.time = new Date();
                mData.add(0, groupTitle);
            } else {
                groupTitle.title = TimeUtil.DATE_NOT_YEAR_1.format(data.get(0).getCreateTime());
                groupTitle.time = data.get(0).getCreateTime();
                mData.add(0, groupTitle);
            }
        } else if (!DateUtils.isSameDay(data.get(0).getCreateTime(), getLastOne().getCreateTime())) {
            GroupTitle groupTitle = new GroupTitle(); // a next page that starts on another day
            groupTitle.title = TimeUtil.DATE_NOT_YEAR_1.format(data.get(0).getCreateTime());
            groupTitle.time = data.get(0).getCreateTime();
            mData.add(groupTitle);
        }
        mData.add(data.get(0));
        for (int i = 1, l = data.size(); i < l; i++) {
            if (!DateUtils.isSameDay(data.get(i).getCreateTime(), data.get(i - 1).getCreateTime())) {
                GroupTitle groupTitle = new GroupTitle();
                groupTitle.title = TimeUtil.DATE_NOT_YEAR_1.format(data.get(i).getCreateTime());
                groupTitle.time = data.get(i).getCreateTime();
                mData.add(groupTitle);
            }
            mData.add(data.get(i));
        }
    }

    /**
     * mData is never null after construction; on an empty list the index becomes -1, so this is
     * only meaningful after at least one record is held.
     */
    public IRecordEntity getLastOne() {
        return mData == null ? null : (IRecordEntity) mData.get(mData.size() - 1);
    }

    /**
     * View type values must run from 0 to getViewTypeCount() - 1, as ListView expects.
     */
    private final static int TYPE_TITLE = 0;
    private final static int TYPE_ITEM = 1;

    public class LogViewHolder {
        ImageView icon, img1, img2, img3;
        TextView title, time, detail;
        View coverView;
        View imgLayout;
    }

    /**
     * Header row: the text shown and the date it stands for.
     */
    private class GroupTitle {
        String title;
        Date time;
    }

    public class TitleViewHolder {
        TextView titleView;
        View coverView;
    }

    /**
     * Requests square thumbnails, using one dimension for both width and height, with memory and
     * disk caching and RGB_565 bitmaps.
     */
    private void loadImages(final IRecordEntity entity, final LogViewHolder viewHolder) {
        JSONArray imgs = entity.getImages();
        ImageSize mImageSize = new ImageSize(mContext.getResources().getDimensionPixelOffset(R.dimen.log_catch_image_width),
                mContext.getResources().getDimensionPixelOffset(R.dimen.log_catch_image_width));
        DisplayImageOptions options = new DisplayImageOptions.Builder().cacheInMemory(true)
                .cacheOnDisk(true).bitmapConfig(Bitmap.Config.RGB_565).build();
        // A record with no images hides the whole thumbnail strip.
        if (imgs == null || imgs.length() <= 0) {
            viewHolder.imgLayout.setVisibility(View.GONE);
        } else {
        	viewHolder.imgLayout.setVisibility(View.VISIBLE);
            // a recycled row may hold more photos than this record: hide the ones it has not
            viewHolder.img1.setVisibility(imgs.length() > 2 ? View.VISIBLE : View.INVISIBLE);
            viewHolder.img2.setVisibility(imgs.length() > 1 ? View.VISIBLE : View.INVISIBLE);
            try{
            	// Cases have no break until case 1, so each case also runs the ones below it.
            	// Three images load indexes 2, 1 and 0 into img1, img2 and img3. Two images load
            	// indexes 1 and 0 into img2 and img3. One image loads index 0 into img3 only.
            	switch (imgs.length()) {
                case 3:
                    // URL is photoHost, then "/alarmImg/", the record's serial, and the name from
                    // getImageUrl; for example, serial S1 with name a.jpg gives photoHost +
                    // "/alarmImg/S1/a.jpg".
                    final String url3 = photoHost + "/alarmImg/" + entity.getSerial() + "/" + getImageUrl(entity, 2);
                    // The tag is set before loading so the callback can tell whether this row
                    // still shows the same record; the black fill clears any bitmap left from a
                    // recycled row.
                    viewHolder.img1.setTag(url3);
                    viewHolder.img1.setImageResource(android.R.color.black);
                    ImageLoader.getInstance().loadImage(url3, mImageSize, options, new SimpleImageLoadingListener() {
                        @Override
                        public void onLoadingComplete(String imageUri, View view,
                                                      Bitmap loadedImage) {
                            super.onLoadingComplete(imageUri, view, loadedImage);
                            // If the row was rebound to another record before loading finished,
                            // its tag no longer matches and the late bitmap is dropped.
                            if (((String) viewHolder.img1.getTag()).equals(url3)) {
                                viewHolder.img1.setImageBitmap(loadedImage);
                            }
                        }
                    });
                case 2:
                    final String url2 = photoHost + "/alarmImg/" + entity.getSerial() + "/" + getImageUrl(entity, 1);
                    viewHolder.img2.setTag(url2);
                    viewHolder.img2.setImageResource(android.R.color.black);
                    ImageLoader.getInstance().loadImage(url2, mImageSize, options, new SimpleImageLoadingListener() {
                        @Override
                        public void onLoadingComplete(String imageUri, View view,
                                                      Bitmap loadedImage) {
                            super.onLoadingComplete(imageUri, view, loadedImage);
                            if (((String) viewHolder.img2.getTag()).equals(url2)) {
                                viewHolder.img2.setImageBitmap(loadedImage);
                            }
                        }
                    });
                case 1:
                    final String url1 = photoHost + "/alarmImg/" + entity.getSerial() + "/" + getImageUrl(entity, 0);
                    viewHolder.img3.setTag(url1);
                    viewHolder.img3.setImageResource(android.R.color.black);
                    ImageLoader.getInstance().loadImage(url1, mImageSize, options, new SimpleImageLoadingListener() {
                        @Override
                        public void onLoadingComplete(String imageUri, View view,
                                                      Bitmap loadedImage) {
                            super.onLoadingComplete(imageUri, view, loadedImage);
                            if (((String) viewHolder.img3.getTag()).equals(url1)) {
                                viewHolder.img3.setImageBitmap(loadedImage);
                            }
                        }
                    });
                    break;
            }
            }catch(Exception e){
            	e.printStackTrace();
            	viewHolder.imgLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Alarm records store each image as a JSON object whose "img" field holds the name; other
     * records store plain strings. A missing index or wrong type throws JSONException, which
     * loadImages catches.
     */
    private String getImageUrl(IRecordEntity r, int pos) throws JSONException{
    	if (r instanceof AlarmRecord) {
    		return r.getImages().getJSONObject(pos).getString("img");
    	}else {
    		return r.getImages().getString(pos);
		}
    }
}
