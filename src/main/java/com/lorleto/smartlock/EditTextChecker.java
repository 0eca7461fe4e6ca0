package com.lorleto.smartlock;

import android.content.Context;
import android.text.TextUtils;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

/**
 * Checks fields against their rules in the order they were added. The first field that is empty
 * or breaks its rule gets the message as its error and the focus, and check returns false.
 */
public class EditTextChecker {
    private Context context;
    private int emptyHintResId;
    private List<CheckTask> tasks = new ArrayList<>();

    private static class CheckTask {
        EditText editText;
        IEditTextStyle style;
        int msgResId;
    }

    public EditTextChecker(Context context) {
        this.context = context;
    }

    public void addCheckTask(EditText editText, IEditTextStyle style, int msgResId) {
        CheckTask task = new CheckTask();
        task.editText = editText;
        task.style = style;
        task.msgResId = msgResId;
        tasks.add(task);
    }

    /**
     * The message for an empty field; without it an empty field gets its rule's message.
     */
    public void setEmptyHintResId(int emptyHintResId) {
        this.emptyHintResId = emptyHintResId;
    }

    public boolean check() {
        for (CheckTask task : tasks) {
            String text = task.editText.getText().toString();
            int msg = 0;
            if (TextUtils.isEmpty(text) && emptyHintResId != 0) {
                msg = emptyHintResId;
            } else if (!task.style.check(text)) {
                msg = task.msgResId;
            }
            if (msg != 0) {
                task.editText.setError(context.getString(msg));
                task.editText.requestFocus();
                return false;
            }
        }
        return true;
    }
}
