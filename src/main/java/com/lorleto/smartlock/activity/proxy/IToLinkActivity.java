/*
 * Declares the single entry point through which callers hand a command task over for execution.
 */
package com.lorleto.smartlock.activity.proxy;

import com.lorleto.smartlock.task.CmdTask;

public interface IToLinkActivity {

    void executorTask(CmdTask task);
}
