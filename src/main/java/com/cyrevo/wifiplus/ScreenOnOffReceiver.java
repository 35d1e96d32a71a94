/*
 * Forwards screen on and off broadcasts to MainService with a boolean extra saying whether the
 * screen went dark, and does nothing while airplane mode is on.
 */
package com.cyrevo.wifiplus;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.cyrevo.util.CommonUtil;

public class ScreenOnOffReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

        if (CommonUtil.isAirModeOn(context)){
            return;
        }

        String action = intent.getAction();
        Intent service = new Intent(context, MainService.class);
        service.setAction("fast_ap_action_screen_on_off");
        // Any other action still starts the service, but without the extra.
        if (action.equals(Intent.ACTION_SCREEN_ON)) {
            service.putExtra("screen_blacked", false);
        } else if (action.equals(Intent.ACTION_SCREEN_OFF)) {
            service.putExtra("screen_blacked", true);
        }
        context.startService(service);
    }
}
