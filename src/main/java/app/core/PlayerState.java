package app.core;

import android.animation.ObjectAnimator;
import android.graphics.Bitmap;
import android.text.Spanned;
import android.text.SpannedString;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.galletor.ace.MainActivity;
import org.galletor.ace.R;

/**
 * Guide screen state that fills the details pane for the selected row and starts a delayed live
 * preview of that row's channel.
 */
public final class PlayerState extends c.d.a.a_2<TimedEntry> {
	public c.e.a.a.b2 player;
	public boolean previewPending = false;
	public ObjectAnimator descriptionAnimator = null;
	public final DelayedTaskScheduler previewTimer = new DelayedTaskScheduler();
	/**
	 * -1 means nothing previewed or loaded yet, so the first selection of any valid row always
	 * counts as a change.
	 */
	public int previewPosition = -1, imagePosition = -1;
	public View previewTexture = null;
	
	public static final class EpgPreviewItem implements c.d.a.m.a_2 {
		public String title;
		public Spanned description;
		public EpgPreviewItem(String title, String description, String image) {
			this.title = title;
			this.description = new SpannedString(description);
		}
		@Override
		public String c() {
			return (title == null) ? "" : title;
		}
		@Override
		public Spanned b() {
			return (description == null) ? new SpannedString("") : description;
		}
		@Override
		public Bitmap a() {
			// The image is the placeholder bitmap of the first channel whose display name matches
			// the title, ignoring case; a null title or no match gives null.
			final String t = title;
			Bitmap b = null;
			Channel channel = null;
			for (Channel c : ChannelStore.channels) {
				if (c.displayName().equalsIgnoreCase(t)) {
					channel = c;
					break;
				}
			}
			if (channel != null)
				b = channel.createPlaceholderBitmap();
			return b;
		}
	}
	
	@Override
	public boolean R0() {
		return false;
	}
	
	@Override
	public void T0(final c.d.a.m.c_2 detailsView) {
		final int index = q().getSelectedPosition();
		// A preview stays pending when there are no details, when the details flag is set, or when
		// the selected row differs from l0.
		previewPending = (detailsView == null || !(detailsView.b()) || l0 != index);
		if (H != null) {
			TextView tv_1 = null, tv_2 = null, tv_3 = null;
			ImageView iv = null;
			View view = H;
			tv_1 = view.findViewById(R.id.programguide_detail_title);
			tv_2 = view.findViewById(R.id.programguide_detail_metadata);
			tv_3 = view.findViewById(R.id.programguide_detail_description);
			iv = view.findViewById(R.id.programguide_detail_image);
			// The preview is only touched when the layout has a texture view, and it is restarted
			// only when the row differs from l0.
			if ((previewTexture = view.findViewById(R.id.programguide_detail_preview_texture)) != null)
				updatePreview(index != l0);
			final EpgPreviewItem previewItem = (EpgPreviewItem) q0.a(index);
			final boolean epgAvailable = (detailsView != null && !(detailsView.b));
			TimedEntry epg = null;
			String title = null;
			if (epgAvailable && ((epg = (TimedEntry) detailsView.i) != null)) {
				title = detailsView.h;
				if (tv_1 != null && title != null)
					tv_1.setText(title);
				if (tv_2 != null) {
					// 24-hour times in the default time zone, shown for example as 14:05 ~ 15:30.
					final SimpleDateFormat ts = new SimpleDateFormat("HH:mm");
					tv_2.setText(ts.format(epg.start) + " ~ " + ts.format(epg.end));
				}
				if (tv_3 != null) {
					// The previous scroll animation is cancelled first so that two animators never
					// drive the same view.
					if (descriptionAnimator != null)
						descriptionAnimator.cancel();
					tv_3.setText(epg.token);
					descriptionAnimator = AppUtils.startAutoScroll(tv_3, 4000);
				}
			} else {
				if (tv_1 != null)
					tv_1.setText(Q(R.string.epg_no_information));
				if (tv_2 != null)
					tv_2.setText("");
				if (tv_3 != null)
					tv_3.setText(Q(R.string.toast_no_epg_for_current));
			}
			if (iv != null) {
				// The image is reloaded only when the row changes, not on every refresh of the
				// same row.
				if (imagePosition != index) {
					if (previewItem != null) {
						imagePosition = index;
						// Fit the channel image and cross-fade it in over 300 ms
						c.b.a.q.a_2 request = c.b.a.b_2.d(iv).m(previewItem.a()).o(c.b.a.m.u.c.l.a, new c.b.a.m.u.c.q());
						request.A = true;
						c.b.a.h_2 builder = (c.b.a.h_2) ((c.b.a.h_2) request).e(R.drawable.programguide_icon_placeholder);
						c.b.a.j transition = new c.b.a.m.u.e.c_2();
						transition.c_4 = new c.b.a.q.k.a_2(300, false);
						builder.A(transition).x(iv);
					} else if (y() != null)
						iv.setImageDrawable(M().getDrawable(R.drawable.programguide_icon_placeholder,
							y().getTheme()));
					else
						c.b.a.b_2.d(iv).l(new c.b.a.i_2.b_2(iv));
				}
			}
		}
	}
	
	@Override
	public void S0(c.d.a.m.c_2 detailsView) {
		final MainActivity activity = (MainActivity) v();
		if (activity != null) {
			previewPending = false;
			activity.toggleEpg(false);
			activity.playChannel(q().getSelectedPosition());
		}
	}
	
	public class EpgPlayerListener implements c.e.a.a.p1.e_2 {
		@Override
		public void L(int state) {
			// 3: ready to play
			if (state == 3) {
				// Once playback is ready, any pending delayed task is dropped and the texture is
				// shown.
				previewTimer.cancelTask();
				if (previewTexture != null)
					previewTexture.setVisibility(View.VISIBLE);
			}
		}
		@Override
		public void q(c.e.a.a.r0 error) {
			// On error the texture is hidden and the preview is attempted again for the current
			// selection.
			if (previewTexture != null)
				previewTexture.setVisibility(View.GONE);
			updatePreview(PlayerState.this.q().getSelectedPosition() != l0);
		}
	}
	
	@Override
	public void U0() {
		// Today's date in the guide's time zone
		h.d.a.q zone = this.b0;
		c.e.a.c.a_2.w0(zone, "zone");
		h.d.a.e_2 now = h.d.a.e_2.o(System.currentTimeMillis());
		h.d.a.r offset = zone.n().a(now);
		// Local seconds (epoch seconds plus the zone offset) are turned into a day count using
		// 86400 seconds per day.
		h.d.a.f_2 today = h.d.a.f_2.K(c.e.a.c.a_2.L(now.d + offset.i, 86400L));
		final MainActivity activity = (MainActivity) v();
		if (AppUtils.isActivityAlive(activity)) {
			V0(c.d.a.a_2.a_3.c_2.a);
			final Runnable updater = new EpgUpdater(this, activity, today);
			if (activity != null && AppUtils.isActivityAlive(activity)) {
				// A one-shot single-thread executor hands the update back to the UI thread,
				// because the updater touches views.
				ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(1);
				executor.setRemoveOnCancelPolicy(true);
				executor.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);
				executor.setContinueExistingPeriodicTasksAfterShutdownPolicy(false);
				TimeUnit unit = TimeUnit.MILLISECONDS;
				executor.setKeepAliveTime(0L, unit);
				executor.schedule(() -> activity.runOnUiThread(updater), 0L, unit);
			}
		}
	}
	
	public void updatePreview(final boolean aboutToChange) {
		final MainActivity activity = (MainActivity) v();
		if (AppUtils.isActivityAlive(activity)) {
			if (aboutToChange) {
				try {
					final int selectedPosition = q().getSelectedPosition();
					// Returns early when the selected row is already the previewed one, so
					// repeated calls don't restart it.
					if ((player != null && player.r() && selectedPosition == previewPosition) || selectedPosition == previewPosition)
						return;
					previewPosition = selectedPosition;
					if (previewTexture != null)
						previewTexture.setVisibility(View.GONE);
					// Rows beyond the end of the channel list get no preview.
					if ((ChannelStore.channels == null || ChannelStore.channels.isEmpty()) || ChannelStore.channels.size() < (selectedPosition + 1))
						return;
					final Channel channel = ChannelStore.channels.get(selectedPosition);
					// Favourite channels are previewed only while the app is paused.
					if (!AppState.paused && channel.isFavorite())
						return;
					if (player != null)
						player.h0(true);
					// A 1.5 s delay means the preview starts only after the selection has settled.
					previewTimer.scheduleDelayed(activity, new DelayedPreviewTask(this, channel, activity), 1500L);
				} catch (Exception e) {
					c.a.b.a.a_2.B(e, c.a.b.a.a_2.u("EPG Browser preview update error: "), true);
				}
			} else {
				// The player is released and nulled so that the next preview builds a fresh one.
				previewTimer.cancelTask();
				if (previewTexture != null)
					previewTexture.setVisibility(View.GONE);
				if (player != null) {
					player.h0(true);
					player.a0();
					player = null;
				}
			}
		} else
			previewTimer.cancelTask();
	}
}
