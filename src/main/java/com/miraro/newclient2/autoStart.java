package com.miraro.newclient2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class autoStart extends BroadcastReceiver

{
 @Override
 public void onReceive(Context context, Intent intent) 
 {
 Intent service1Intent = new Intent(context, service1.class );
 context.startService(service1Intent);
 // start service to run on background
 Intent xmppIntent = new Intent(context, xmppBackground.class);
 context.startService(xmppIntent);
 
 }

}
