/*
 * Reads the manifest meta-data declared for this receiver and, for each key, loads the class of
 * that name. It creates that class through its public no-argument constructor and passes it the
 * same context and intent. A failure in one target is logged and the loop goes on, while a failure
 * in the lookup is logged and ends the broadcast.
 */
package jp.co.gu3.receiver;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import java.util.Set;

/**
 * Forwards each broadcast to every receiver class listed as a meta-data key of this receiver.
 */
public class ProxyReceiver extends BroadcastReceiver {
    /**
     * Logs the message, with a null message printed as "null", then every stack frame on its own
     * line.
     */
    protected void exceptionLogging(Exception e){
        String msg = "";
        StackTraceElement[] elements = e.getStackTrace();
        for (StackTraceElement element : elements) {
            msg += element.toString() + '\n';
        }

        Log.e("ProxyReceiver", String.valueOf(e.getMessage()));
        Log.e("ProxyReceiver", msg);

    }
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            ComponentName component = new ComponentName(context, getClass());
            ActivityInfo info = context.getPackageManager().getReceiverInfo(component, PackageManager.GET_META_DATA);
            // metaData is null when the receiver declares no meta-data; the resulting
            // NullPointerException is caught below.
            Set<String> keys = info.metaData.keySet();
            for (String className : keys) {
                try {
                    Class<?> classType = Class.forName(className);
                    ((BroadcastReceiver) classType.newInstance()).onReceive(context, intent);
                } catch (Exception e){exceptionLogging(e);}
            }
        } catch (NullPointerException e) {
            exceptionLogging(e);
        } catch (PackageManager.NameNotFoundException e) {
            exceptionLogging(e);
        } catch (Exception e) {
            exceptionLogging(e);
        }
    }
}
