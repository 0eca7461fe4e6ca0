/*
 * Shows a long, centered custom toast from the toast_view layout, with its background at half
 * opacity, given either a string resource id or a plain string.
 */
package com.lorleto.smartlock.Utils;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.lorleto.smartlock.R;

public class ToastUtil {
	
	public static void showToast(Context context,int res){
		View view = LayoutInflater.from(context).inflate(R.layout.toast_view, null);
		TextView tv = (TextView)view.findViewById(R.id.tv_toast_content);
		tv.setText(context.getResources().getString(res));
		// Alpha runs from 0 to 255, so 127 is about half transparent; it applies to the background
		// drawable, not the text.
		view.getBackground().setAlpha(127);
		// A Toast needs a thread with a Looper, which is why ErrorToasts posts its calls through
		// runOnUiThread.
		Toast toast = new Toast(context);
		toast.setView(view);
		// This overload is shifted 150 pixels vertically from center, while the String overload
		// sits at the exact center.
		toast.setGravity(Gravity.CENTER, 0, 150);
		toast.setDuration(Toast.LENGTH_LONG);
		toast.show();
	}
	public static void showToast(Context context,String res){
		View view = LayoutInflater.from(context).inflate(R.layout.toast_view, null);
		TextView tv = (TextView)view.findViewById(R.id.tv_toast_content);
		tv.setText(res);
		view.getBackground().setAlpha(127);
		Toast toast = new Toast(context);
		toast.setView(view);
		toast.setDuration(Toast.LENGTH_LONG);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}

}
