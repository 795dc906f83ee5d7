/*
 * Redraws each home-screen widget instance when an update arrives. For each id it builds a
 * RemoteViews from the appwidget layout and makes the whole frame open BluetoothActivity through a
 * PendingIntent. It then picks the on icon and label when the static VoiceService.status is 1, and
 * the off ones for any other value.
 */
package com.lorrarix.smartvoiceassistant.views;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.RemoteViews;

import com.lorrarix.smartvoiceassistant.R;
import com.lorrarix.smartvoiceassistant.service.VoiceService;
import com.lorrarix.smartvoiceassistant.views.activities.BluetoothActivity;

public class WidgetProvider extends AppWidgetProvider{

	private static String logTag = "WidgetProvider";

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,int[] appWidgetIds) {
		final int N = appWidgetIds.length;
		Log.d(logTag,"onUpdate");
		for (int i=0; 
				 i<N; i++) {
		    int appWidgetId = appWidgetIds[i];
		    Intent widgetIntent = new Intent(context, BluetoothActivity.class);
			// Request code 0 and flags 0 are the same for every widget id, so all instances get
			// equivalent PendingIntents that launch the same activity.
			PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, widgetIntent, 0);

		    // Get the layout for the App Widget and attach an on-click listener to the frame
		    RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.appwidget);
		    views.setOnClickPendingIntent(R.id.widget_frame, pendingIntent);

		    // The status is read only here, so the widget keeps showing this state until the next
		    // onUpdate call.
		    if (VoiceService.status == 1){
		    views.setImageViewResource(R.id.widget_button, R.drawable.ic_widget_on);
		    views.setTextViewText(R.id.widget_text, context.getResources().getString(R.string.n_on_btn));
		    Log.d(logTag,"widget on");
		    
		    } else{
			    views.setImageViewResource(R.id.widget_button, R.drawable.ic_widget_off);
			    views.setTextViewText(R.id.widget_text, context.getResources().getString(R.string.n_off_btn));
			    Log.d(logTag,"widget off");
		    	
		    }
	        // Tell the AppWidgetManager to perform an update on the current app widget
		    appWidgetManager.updateAppWidget(appWidgetId, views);
		}
	}
	

}
