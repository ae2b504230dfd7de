package app.ipc;

import android.content.Context;
import android.os.Handler;

/**
 * Handler of the messages a bound client sends to AppToAppService through its Messenger. It runs
 * on the main looper of the given context; the service's subclass handles each message's what.
 */
public class MessageHandler extends Handler {
    public MessageHandler(Context context) {
        super(context.getMainLooper());
    }
}
