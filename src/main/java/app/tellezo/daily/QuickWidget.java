/*
 * Builds the home-screen widget: three buttons whose labels follow the stored "fa" preference, and
 * each button opens MainActivity with a "tool" extra equal to its index.
 */
package app.tellezo.daily;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

public final class QuickWidget extends AppWidgetProvider {

    /**
     * Redraws every placed instance of this widget by running onUpdate on a fresh provider with
     * all ids registered for this class, for example after "fa" changes.
     */
    static void update(Context context) {
        AppWidgetManager m = AppWidgetManager.getInstance(context);
        if (m == null) return;
        new QuickWidget().onUpdate(context, m, m.getAppWidgetIds(
                new ComponentName(context, QuickWidget.class)));
    }

    @Override public void onUpdate(Context ctx, AppWidgetManager m, int[] ids) {
        boolean fa = Reminder.prefs(ctx).getBoolean("fa", true);
        RemoteViews v = new RemoteViews(ctx.getPackageName(), R.layout.quick_widget);
        // ctrl and lbl must stay index-aligned, because the index also becomes the "tool" extra
        // and part of the request code.
        int[] ctrl  = { R.id.open_app, R.id.pause, R.id.write };
        String[] lbl = fa ? new String[] {"دود باما", "مکث", "یادداشت"}
                          : new String[] {"DoodBama", "Pause", "Note"};
        for (int i = 0; i < ctrl.length; i++) {
            v.setTextViewText(ctrl[i], lbl[i]);
            Intent tap = new Intent(ctx, MainActivity.class).setAction(Intent.ACTION_MAIN)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).putExtra("tool", i);
            // Request codes 70, 71 and 72 keep the three PendingIntents distinct. Intents that
            // differ only in extras would otherwise share one, and FLAG_UPDATE_CURRENT would give
            // every button the last tool.
            v.setOnClickPendingIntent(ctrl[i], PendingIntent.getActivity(ctx, 70 + i, tap,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        m.updateAppWidget(ids, v);
    }
}
