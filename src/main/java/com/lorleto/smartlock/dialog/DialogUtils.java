/*
 * Builds the app's dialogs and toasts on the platform Dialog and Toast classes. The text dialogs
 * share one layout and hide its cancel button for hints. Their buttons, and those of the input
 * dialog, pass through setButtons, which dismisses first and then forwards the clicked view. A
 * cancel by back is routed into that same path by clicking the cancel view. The config chooser
 * routes its clicks itself.
 */
package com.lorleto.smartlock.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.lorleto.smartlock.AnimationDialog;
import com.lorleto.smartlock.R;

/**
 * The app's dialogs, progress and toasts. A dialog button's listener gets the clicked view
 * (R.id.dialogOk or R.id.dialogCancel) after the dialog is dismissed; back on a question acts as its
 * cancel button.
 */
public class DialogUtils {

    /**
     * A question with OK and cancel.
     */
    public static Dialog showDialog(Context context, String text, View.OnClickListener listener) {
        // The cancel button is shown and back is allowed, so back reaches the listener as a cancel
        // click.
        return showTextDialog(context, text, true, true, listener);
    }

    /**
     * A hint with OK only. It may be called off the UI thread: then it is shown from there and
     * null is returned.
     */
    public static Dialog showHintDialog(final Context context, final String text, final boolean cancelable,
                                        final View.OnClickListener listener) {
        // Off the main thread, the dialog is posted to the main looper. The caller gets null
        // because the dialog is built later, so the caller cannot dismiss it.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    showTextDialog(context, text, false, cancelable, listener);
                }
            });
            return null;
        }
        return showTextDialog(context, text, false, cancelable, listener);
    }

    private static Dialog showTextDialog(Context context, String text, boolean withCancel, boolean cancelable,
                                         View.OnClickListener listener) {
        Dialog dialog = new Dialog(context, R.style.NobackDialog);
        dialog.setContentView(R.layout.dialog_common);
        ((TextView) dialog.findViewById(R.id.dialogText)).setText(text);
        dialog.findViewById(R.id.dialogCancel).setVisibility(withCancel ? View.VISIBLE : View.GONE);
        setButtons(dialog, listener);
        final View cancel = dialog.findViewById(R.id.dialogCancel);
        // Back, when allowed, clicks the cancel view. performClick runs the view's listener even
        // when the view is GONE, so a cancelled hint also reports R.id.dialogCancel after
        // dismissing.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface d) {
                cancel.performClick();
            }
        });
        // When this is false, back is ignored and the cancel listener never runs, which leaves OK
        // as the only way out of a hint.
        dialog.setCancelable(cancelable);
        dialog.show();
        return dialog;
    }

    private static void setButtons(final Dialog dialog, final View.OnClickListener listener) {
        View.OnClickListener l = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is closed before the listener runs, so the listener sees it already
                // gone and may open another one.
                dialog.dismiss();
                if (listener != null) {
                    listener.onClick(v);
                }
            }
        };
        dialog.findViewById(R.id.dialogOk).setOnClickListener(l);
        dialog.findViewById(R.id.dialogCancel).setOnClickListener(l);
    }

    public static Dialog showProgress(Context context) {
        return showProgress(context, null);
    }

    public static Dialog showProgress(Context context, String text) {
        Dialog dialog = new Dialog(context, R.style.NobackDialog);
        dialog.setContentView(R.layout.dialog_progress);
        TextView textView = (TextView) dialog.findViewById(R.id.progressText);
        // A null text keeps the layout's own text.
        if (text != null) {
            textView.setText(text);
        }
        // Outside taps are ignored, but back still closes the dialog because it stays cancelable.
        // The caller keeps the returned dialog to dismiss it when the work ends.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        return dialog;
    }

    public static void showToast(Context context, String text, int duration) {
        // The view is inflated without a parent because the Toast shows it. It appears centred,
        // for the given Toast duration.
        View view = LayoutInflater.from(context).inflate(R.layout.toast_view, null);
        ((TextView) view.findViewById(R.id.tv_toast_content)).setText(text);
        Toast toast = new Toast(context);
        toast.setView(view);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.setDuration(duration);
        toast.show();
    }

    public static Dialog showInput(Context context, String defaultText, IInputCallback callback, boolean isPassword) {
        // These overloads pass a null hint and no help button.
        return showInput(context, defaultText, null, callback, isPassword, null);
    }

    public static Dialog showInput(Context context, String defaultText, String hint, IInputCallback callback,
                                   boolean isPassword) {
        return showInput(context, defaultText, hint, callback, isPassword, null);
    }

    /**
     * A text input; OK hands the text to the callback. helpListener, when given, gets the clicks
     * of the help button (R.id.configBtn).
     */
    public static Dialog showInput(Context context, String defaultText, String hint, final IInputCallback callback,
                                   boolean isPassword, View.OnClickListener helpListener) {
        Dialog dialog = new Dialog(context, R.style.NobackDialog);
        dialog.setContentView(R.layout.dialog_input);
        final EditText input = (EditText) dialog.findViewById(R.id.inputText);
        // The password variation only takes effect when combined with the text class, hence the
        // OR.
        input.setInputType(isPassword ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD
                : InputType.TYPE_CLASS_TEXT);
        input.setText(defaultText);
        // Puts the cursor after the default text, so typing appends to it.
        input.setSelection(input.length());
        if (hint != null) {
            input.setHint(hint);
        }
        if (helpListener != null) {
            View help = dialog.findViewById(R.id.configBtn);
            help.setVisibility(View.VISIBLE);
            help.setOnClickListener(helpListener);
        }
        // Both buttons dismiss through setButtons, but only OK hands over the text. Cancel, and
        // back, which this dialog does not catch, give the callback nothing.
        setButtons(dialog, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.getId() == R.id.dialogOk && callback != null) {
                    callback.onInputString(input.getText().toString());
                }
            }
        });
        dialog.show();
        return dialog;
    }

    /**
     * The choice of smart config (R.id.configSmart) or QR code (R.id.configQRCode), with the help
     * image button R.id.configBtn, at the bottom of the screen. A choice closes it.
     */
    public static Dialog showConfigItem(Context context, final View.OnClickListener listener) {
        final AnimationDialog dialog = new AnimationDialog(context);
        dialog.setContentView(R.layout.dialog_config_item);
        dialog.setAllItemClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The help button leaves the sheet open; any other click, cancel included, closes
                // it.
                if (v.getId() != R.id.configBtn) {
                    dialog.dismiss();
                }
                // Cancel is not forwarded, so the listener sees only the two choices and help. The
                // listener must not be null.
                if (v.getId() != R.id.dialogCancel) {
                    listener.onClick(v);
                }
            }
        });
        dialog.show(true);
        return dialog;
    }
}
