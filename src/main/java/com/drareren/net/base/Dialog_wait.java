/*
 * A dialog whose back key ends the whole process instead of closing the dialog. The order list
 * uses it as its blocking wait dialog.
 */
package com.drareren.net.base;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

public class Dialog_wait extends Dialog {

    public Dialog_wait(Context context){
        super(context);
    }
    public Dialog_wait(Context context, int themeResId) {
        super(context, themeResId);
    }

    protected Dialog_wait(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {

        super(context, cancelable, cancelListener);

    }

    // 返回键直接退出程序
    @Override
    public void onBackPressed() {
        // Terminates the JVM, so no further activity lifecycle callbacks run.
        System.exit(0);
    }
}
