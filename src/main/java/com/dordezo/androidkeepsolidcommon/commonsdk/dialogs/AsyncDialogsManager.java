package com.dordezo.androidkeepsolidcommon.commonsdk.dialogs;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.dordezo.androidkeepsolidcommon.commonsdk.utils.Logger;

import java.util.concurrent.Semaphore;

/**
 * Shows an SDK dialog from code that has no activity, such as the VPN service, and waits for the
 * user's answer. The dialog activity is found through DialogActivity.LAUNCH_INTENT_ACTION in the
 * app's own package and answers through the ResultReceiver it is given, which also works when the
 * caller runs in another process.
 */
public class AsyncDialogsManager {

    private static final String LOG_TAG = "AsyncDialogsManager";

    static final String DIALOG_EXTRA_KEY = "ASYNC_DIALOG_KIND_KEY";
    static final String RESULT_RECEIVER_EXTRA_KEY = "ASYNC_DIALOG_RESULT_RECEIVER_KEY";

    static final int RESULT_ACCEPTED = 1;
    static final int RESULT_REFUSED = 0;

    private AsyncDialogsManager() {
    }

    /**
     * Blocks the calling thread until the dialog activity answers, so it must not be called on the
     * main thread, which the activity needs. Returns the answer's data, or null when the user
     * refused or the window was closed without an answer.
     */
    public static Bundle showDialog(Context context, DialogActivity.DIALOG dialog) throws InterruptedException {
        Logger.debug(LOG_TAG, "showDialog " + dialog.name());
        // No permit until the answer arrives; the answer is written before the release, so it is
        // visible after the acquire.
        final Semaphore answerSemaphore = new Semaphore(0);
        final Bundle[] answer = new Bundle[1];

        // With no handler the result is delivered on the answering thread (or a binder thread),
        // never on this one, which is blocked below.
        ResultReceiver receiver = new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                answer[0] = (resultCode == RESULT_ACCEPTED) ? resultData : null;
                answerSemaphore.release();
            }
        };

        Intent intent = new Intent(DialogActivity.LAUNCH_INTENT_ACTION);
        intent.setPackage(context.getPackageName());
        // The caller may be a service or the application context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(DIALOG_EXTRA_KEY, dialog.name());
        intent.putExtra(RESULT_RECEIVER_EXTRA_KEY, receiver);
        context.startActivity(intent);

        answerSemaphore.acquire();
        Logger.debug(LOG_TAG, "dialog " + dialog.name() + " answered: " + (answer[0] != null));
        return answer[0];
    }
}
