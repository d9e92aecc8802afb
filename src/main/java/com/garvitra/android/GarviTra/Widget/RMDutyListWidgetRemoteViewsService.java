/*
 * Supplies the roster widget's list with a RosterWidgetFactory built from the application context
 * and the intent whose widget id extra it reads.
 */
package com.garvitra.android.GarviTra.Widget;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.widget.RemoteViewsService;

@SuppressLint("NewApi") public class RMDutyListWidgetRemoteViewsService extends RemoteViewsService
{
    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent)
    {
        return ( new RosterWidgetFactory( getApplicationContext(), intent ) );
    }

}
