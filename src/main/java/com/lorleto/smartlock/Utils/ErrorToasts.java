/*
 * Turns numeric error codes into user-facing messages. Each known code maps to a string resource,
 * which is passed to the String overload and shown as a toast on the UI thread. The codes fall in
 * three ranges: 99 to 122, 10001 to 10020 and 20000 to 20014. A code with no case, such as 112,
 * 119, 10014 or 10015, shows nothing. Two codes do more than show text: 104 goes through
 * DialogUtils, and 106 also opens the login screen.
 */
package com.lorleto.smartlock.Utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.lorleto.smartlock.R;
import com.lorleto.smartlock.activity.Login;
import com.lorleto.smartlock.dialog.DialogUtils;

public class ErrorToasts {

	/**
	 * Several codes share one message. device_user_not_exist serves 110, 116 and 10005;
	 * error_duplicate_user serves 109, 10004 and 10016; max_count_error serves 117 and 10006;
	 * data_error serves 100 and 10010. Every case reads its message through context.getString, so
	 * context must be non-null for any code that has a case.
	 */
	public static void showErrorDialog(Context context, int error) {
		switch (error) {
		case 99:
			String text = context.getString(R.string.protocol_error);
			showErrorDialog(context, text, text);
			break;
		case 100:
			String text2 = context.getString(R.string.data_error);
			showErrorDialog(context, text2, text2);
			break;
		case 101:
			String text3 = context.getString(R.string.error_account_or_pwd);
			showErrorDialog(context, text3,text3);
			break;
		case 102:
			String text4 = context.getString(R.string.add_user_failed);
			showErrorDialog(context, text4,text4);
			break;
		case 103:
			String text5 = context.getString(R.string.error_login_pwd);
			showErrorDialog(context, text5,text5);
			break;
		case 104:
			String text6 = context.getString(R.string.device_repeat_bind);
			// This is the only case that uses DialogUtils.showHintDialog instead of the String
			// overload, so it does not pass through that overload's Activity check.
			DialogUtils.showHintDialog(context, text6, false, null);
			break;
		case 105:
			String text7 = context.getString(R.string.repeat_login);
			showErrorDialog(context, text7,text7);
			break;
		case 106:
			String text8 = context.getString(R.string.not_login);
			// One code leads to both the message and the login screen. The toast goes through
			// runOnUiThread, while startActivity is called directly on the calling thread.
			showErrorDialog(context, text8,text8);
			// The login screen is started even when the context is not an Activity and no toast
			// appeared; from there it needs a task of its own.
			Intent intent = new Intent(context, Login.class);
			if (!(context instanceof Activity)) {
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			}
			context.startActivity(intent);
		    break;
		case 107:
			String text10 = context.getString(R.string.no_task_num);
			showErrorDialog(context, text10,text10);
			break;
		case 108:
			String text11 = context.getString(R.string.not_support_action);
			showErrorDialog(context, text11, text11);
			break;
		case 109:
			String text12= context.getString(R.string.error_duplicate_user);
			showErrorDialog(context, text12, null);
			break;
		case 110:
			String text13 = context.getString(R.string.device_user_not_exist);
			showErrorDialog(context, text13, text13);
			break;
			case 111:
			String text14 = context.getString(R.string.device_not_online);
			showErrorDialog(context, text14, text14);
			break;
			case 113:
			String text15 = context.getString(R.string.no_promission);
			showErrorDialog(context, text15, text15);
			break;
		case 114:
			String text16 = context.getString(R.string.time_out);
			showErrorDialog(context, text16, text16);
			break;
		case 115:
			String text17= context.getString(R.string.device_not_bind);
			showErrorDialog(context, text17, text17);
			break;
		case 116:
			String text18= context.getString(R.string.device_user_not_exist);
			showErrorDialog(context, text18, text18);
			break;
		case 117:
			String text19 = context.getString(R.string.max_count_error);
			showErrorDialog(context, text19, text19);
			break;
		case 118:
			String text20 = context.getString(R.string.auth_code_error);
			showErrorDialog(context, text20, text20);
			break;
			case 120:
			String text21 = context.getString(R.string.duplicate_temp_password);
			showErrorDialog(context, text21, text21);
			break;
		case 121:
			String text22 = context.getString(R.string.error_password_format);
			showErrorDialog(context, text22, text22);
			break;
		case 122:
			String text23 = context.getString(R.string.temp_password_no_out_of_ten);
			showErrorDialog(context, text23, text23);
			break;
		// Codes from 10001 upward mostly use the error_p2p messages, mixed with shared ones such
		// as data_error and error_duplicate_user.
		case 10001:
			String text24 = context.getString(R.string.failed_operation);
			showErrorDialog(context, text24, text24);
			break;
		case 10002:
			String text25 = context.getString(R.string.error_p2p_time_out);
			showErrorDialog(context, text25, text25);
			break;
		case 10003:
			String text26 = context.getString(R.string.error_p2p_enterring);
			showErrorDialog(context, text26, text26);
			break;
		case 10004:
			String text27 = context.getString(R.string.error_duplicate_user);
			showErrorDialog(context, text27, text27);
			break;
		case 10005:
			String text28 = context.getString(R.string.device_user_not_exist);
			showErrorDialog(context, text28, text28);
			break;
		case 10006:
			String text29 = context.getString(R.string.max_count_error);
			showErrorDialog(context, text29, text29);
			break;
		case 10007:
			String text30 = context.getString(R.string.error_p2p_unknown_command);
			showErrorDialog(context, text30, text30);
			break;
		case 10008:
			String text31 = context.getString(R.string.error_p2p_unknown_index);
			showErrorDialog(context, text31, text31);
			break;
		case 10009:
			String text32 = context.getString(R.string.error_p2p_flash_storage);
			showErrorDialog(context, text32, text32);
			break;
		case 10010:
			String text33 = context.getString(R.string.data_error);
			showErrorDialog(context, text33, text33);
			break;
		case 10011:
			String text34 = context.getString(R.string.error_p2p_operation_cancel);
			showErrorDialog(context, text34, text34);
			break;
		case 10012:
			String text35 = context.getString(R.string.error_p2p_lock_state);
			showErrorDialog(context, text35, text35);
			break;
		case 10013:
			String text36 = context.getString(R.string.error_p2p_content_length_not_enough);
			showErrorDialog(context, text36, text36);
			break;
		case 10016:
			String text37 = context.getString(R.string.error_duplicate_user);
			showErrorDialog(context, text37, text37);
			break;
			case 10017:
			String text38 = context.getString(R.string.error_admin_default_password);
			showErrorDialog(context, text38, text38);
			break;
		case 10018:
			String text39 = context.getString(R.string.error_mcu_upgrade);
			showErrorDialog(context, text39, text39);
			break;
		case 10019:
			String text40 = context.getString(R.string.error_no_support);
			showErrorDialog(context, text40, text40);
			break;
		case 10020:
			String text41 = context.getString(R.string.error_is_handling);
			showErrorDialog(context, text41, text41);
			break;
		// 20000 has its own task_time_out message, separate from the time_out message used by 114.
		case 20000:
			String text42 = context.getString(R.string.task_time_out);
			showErrorDialog(context, text42, text42);
			break;
		case 20012:
			String text43 = context.getString(R.string.error_phone_empty);
			// Codes 20012 to 20014 pass the shared verification code title as the title and their
			// own message as text. Every other case passes one string for both, apart from 109.
			showErrorDialog(context, context.getString(R.string.error_login_verification_code_title),
					text43);
			break;
		case 20013:
			String text44 = context.getString(R.string.error_login_get_verification_code_failed);
			showErrorDialog(context, context.getString(R.string.error_login_verification_code_title),
					text44);
			break;
		case 20014:
			String text45 = context.getString(R.string.error_login_check_verification_code_failed);
			showErrorDialog(context, context.getString(R.string.error_login_verification_code_title),
					text45);
			break;

		}
	}

	public static void showErrorDialog(final Context context, final String title,
			final String text) {
		// Nothing is shown unless context is an Activity, because runOnUiThread is needed to reach
		// the UI thread. From a Service or application context the call returns without effect.
		if (context instanceof Activity) {
			((Activity) context).runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// The toast displays the title string.
					ToastUtil.showToast(context, title);
				}
			});
		}
	}

}
