/*
 * Builds the notification transport and routes its buttons back to a surface. apply either cancels
 * the notification, or registers one broadcast receiver for the process and posts the
 * notification. Each button is a PendingIntent broadcast made by broadcast, carrying its key in an
 * extra. The receiver and the surface it forwards to are both static, so the surface passed to the
 * latest apply gets the presses from any posted notification.
 */
package de.rennotro.cs;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

/**
 * The transport in the notification area (preference "daw_wtp"). Any mode but 0 posts
 * notification 666 with rewind, stop, play, fast forward and record buttons; a button is sent
 * to the DAW as a press and release of the surface's transport key. Mode 0 and the close button
 * remove the notification.
 */
public class WtpSwitcher {

	private static final String ACTION = "de.rennotro.cs.WTP";
	/**
	 * keys, icons and titles are parallel: index i gives one action, so the three arrays must keep
	 * the same length and order.
	 */
	private static final int[] keys = {ViewIds.csf_rew, ViewIds.csf_stop, ViewIds.csf_play, ViewIds.csf_ffwd, ViewIds.csf_rec};
	private static final int[] icons = {Drawables.wtp_rew, Drawables.wtp_pause, Drawables.wtp_play, Drawables.wtp_ff, Drawables.wtp_rec};
	private static final String[] titles = {"Rewind", "Stop", "Play", "Forward", "Record"};
	private static BroadcastReceiver receiver;
	/**
	 * Replaced on every apply with a non-zero mode, so the receiver, registered only once,
	 * forwards to the most recent surface.
	 */
	private static ControlSurface target;

	public void apply(ControlSurface surface, int mode) {
		Context ctx = surface.getApplicationContext();
		NotificationManager nm = (NotificationManager)ctx.getSystemService(Context.NOTIFICATION_SERVICE);
		// Mode 0 only removes the notification; the receiver stays registered and target keeps its
		// surface.
		if (mode == 0) {
			nm.cancel(666);
			return;
		}
		target = surface;
		if (receiver == null) {
			receiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					int key = intent.getIntExtra("key", -1);
					// Key -1 comes from the close action, and also stands when the extra is
					// missing.
					if (key == -1) {
						((NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(666);
						return;
					}
					try {
						// A tap becomes a press (1) followed at once by a release (0).
						target.routeCsfKey(key, 1);
						target.routeCsfKey(key, 0);
					} catch (Exception ex) {ex.printStackTrace();}
				}
			};
			if (Build.VERSION.SDK_INT >= 33) ctx.registerReceiver(receiver, new IntentFilter(ACTION), Context.RECEIVER_NOT_EXPORTED);
			else ctx.registerReceiver(receiver, new IntentFilter(ACTION));
		}
		Notification.Builder builder;
		if (Build.VERSION.SDK_INT >= 26) {
			NotificationChannel channel = new NotificationChannel("wtp", ctx.getString(R.string.channel_name), NotificationManager.IMPORTANCE_LOW);
			channel.setDescription(ctx.getString(R.string.channel_desc));
			nm.createNotificationChannel(channel);
			builder = new Notification.Builder(ctx, "wtp");
		} else builder = new Notification.Builder(ctx);
		builder.setSmallIcon(Drawables.wtp_daw).setContentTitle(ctx.getString(R.string.app_name)).setOngoing(true)
				.setContentIntent(PendingIntent.getActivity(ctx, 0, new Intent(ctx, surface.getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), PendingIntent.FLAG_IMMUTABLE));
		// Request codes 1 to 5 for the keys and 6 for close keep the PendingIntents apart; intents
		// that differ only in extras would otherwise match, and FLAG_UPDATE_CURRENT would rewrite
		// one with another's key.
		for (int i = 0; i < keys.length; i++) builder.addAction(icons[i], titles[i], broadcast(ctx, i + 1, keys[i]));
		builder.addAction(Drawables.wtp_close, "Close", broadcast(ctx, keys.length + 1, -1));
		nm.notify(666, builder.build());
	}

	private static PendingIntent broadcast(Context ctx, int request, int key) {
		Intent intent = new Intent(ACTION).setPackage(ctx.getPackageName()).putExtra("key", key);
		return PendingIntent.getBroadcast(ctx, request, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
	}
}
