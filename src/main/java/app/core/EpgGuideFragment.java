/*
 * Program-guide screen that, for the selected row, fills the detail title, time range, scrolling
 * description and image, and drives a live preview of that row's channel. onScheduleSelected calls
 * updatePreview, which either schedules a MediaLoadTask through previewTimer after 1.5 s or tears
 * the preview player down. EpgPlayerListener shows the texture once the player is ready and
 * re-runs updatePreview on errors. previewPosition and imagePosition remember the last row
 * handled, so repeated selections of one row do not restart work. requestRefresh hands an
 * EpgUpdater to the UI thread to reload the guide.
 */
package app.core;

import android.animation.ObjectAnimator;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.Spanned;
import android.text.SpannedString;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;

import java.text.SimpleDateFormat;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.galletor.ace.MainActivity;
import org.galletor.ace.R;
import org.threeten.bp.LocalDate;

import epg.GuideFragment;
import epg.model.Entry;
import epg.model.EpgGroup;
import app.util.ErrorLogger;

/**
 * Guide screen state that fills the details pane for the selected row and starts a delayed live
 * preview of that row's channel.
 */
public final class EpgGuideFragment extends GuideFragment<TimedEntry> {
	/**
	 * Preview player; updatePreview stops it before each new preview, and releases and nulls it
	 * when the preview is torn down.
	 */
	public SimpleExoPlayer player;
	public boolean previewPending = false;
	public ObjectAnimator descriptionAnimator = null;
	public final DelayedTaskScheduler previewTimer = new DelayedTaskScheduler();
	/**
	 * -1 means nothing previewed or loaded yet, so the first selection of any valid row always
	 * counts as a change.
	 */
	public int previewPosition = -1, imagePosition = -1;
	/**
	 * Looked up again on every selection, so it is null whenever the current layout has no preview
	 * texture.
	 */
	public View previewTexture = null;
	
	/**
	 * Guide group for one channel row; getName returns the description text, not the title.
	 */
	public static final class EpgPreviewItem implements EpgGroup {
		public String title;
		public Spanned description;
		public EpgPreviewItem(String title, String description, String image) {
			this.title = title;
			this.description = new SpannedString(description);
		}
		@Override
		public String getId() {
			return (title == null) ? "" : title;
		}
		@Override
		public Spanned getName() {
			return (description == null) ? new SpannedString("") : description;
		}
		@Override
		public Bitmap getImage() {
			// The image is the placeholder bitmap of the first channel whose display name matches
			// the title, ignoring case; a null title or no match gives null.
			final String t = title;
			Bitmap b = null;
			Channel channel = null;
			// ChannelList.channels must be non-null here; when names repeat, the first match wins.
			for (Channel c : ChannelList.channels) {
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
	public boolean isTopMenuVisible() {
		return false;
	}
	
	@Override
	public void onScheduleSelected(final Entry<TimedEntry> detailsView) {
		// Row now highlighted in the guide grid; it is used for the preview, the details and the
		// image.
		final int index = getProgramGuideGrid().getSelectedPosition();
		// A preview stays pending when there are no details, when the entry is not on now, or when
		// the selected row differs from selectedChannelIndex.
		previewPending = (detailsView == null || !(detailsView.isCurrentProgram()) || selectedChannelIndex != index);
		if (getView() != null) {
			TextView tv_1 = null, tv_2 = null, tv_3 = null;
			ImageView iv = null;
			View view = getView();
			tv_1 = view.findViewById(R.id.programguide_detail_title);
			tv_2 = view.findViewById(R.id.programguide_detail_metadata);
			tv_3 = view.findViewById(R.id.programguide_detail_description);
			iv = view.findViewById(R.id.programguide_detail_image);
			// The preview is only touched when the layout has a texture view, and it is restarted
			// only when the row differs from selectedChannelIndex.
			if ((previewTexture = view.findViewById(R.id.programguide_detail_preview_texture)) != null)
				updatePreview(index != selectedChannelIndex);
			// Every group in epgData must be an EpgPreviewItem, or this cast throws.
			final EpgPreviewItem previewItem = (EpgPreviewItem) epgData.getGroup(index);
			// Gap entries count as having no EPG, so they get the no-information texts.
			final boolean epgAvailable = (detailsView != null && !(detailsView.isGap));
			TimedEntry epg = null;
			String title = null;
			// The detailed texts need both an available entry and a non-null program, and the cast
			// needs program to be a TimedEntry.
			if (epgAvailable && ((epg = (TimedEntry) detailsView.program) != null)) {
				title = detailsView.title;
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
					// The returned animator is kept so that the next selection can cancel it.
					descriptionAnimator = AppUtils.startAutoScroll(tv_3, 4000);
				}
			} else {
				if (tv_1 != null)
					tv_1.setText(getString(R.string.epg_no_information));
				if (tv_2 != null)
					tv_2.setText("");
				if (tv_3 != null)
					tv_3.setText(getString(R.string.toast_no_epg_for_current));
			}
			if (iv != null) {
				// The image is reloaded only when the row changes, not on every refresh of the
				// same row.
				if (imagePosition != index) {
					// With an item, the image loads through Glide; without one, the placeholder
					// drawable is shown or, when there is no context for resources, the view is
					// cleared.
					if (previewItem != null) {
						// imagePosition is set only when there is an item, so a row without one is
						// tried again on its next selection.
						imagePosition = index;
						// Fit the channel image and cross-fade it in over 300 ms
						RequestBuilder<Drawable> request = Glide.with(iv).load(previewItem.getImage()).fitCenter();
						RequestBuilder<Drawable> builder = request.error(R.drawable.programguide_icon_placeholder);
						DrawableTransitionOptions transition = DrawableTransitionOptions.withCrossFade(300);
						builder.transition(transition).into(iv);
					} else if (getContext() != null)
						iv.setImageDrawable(getResources().getDrawable(R.drawable.programguide_icon_placeholder,
							getContext().getTheme()));
					else
						Glide.with(iv).clear(iv);
				}
			}
		}
	}
	
	@Override
	public void onScheduleClicked(Entry<TimedEntry> detailsView) {
		final MainActivity activity = (MainActivity) getActivity();
		if (activity != null) {
			// A click clears previewPending, closes the guide and plays the selected row's
			// channel.
			previewPending = false;
			activity.toggleEpg(false);
			activity.playChannel(getProgramGuideGrid().getSelectedPosition());
		}
	}
	
	public class EpgPlayerListener implements Player.Listener {
		@Override
		public void onPlaybackStateChanged(int state) {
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
		public void onPlayerError(ExoPlaybackException error) {
			// On error the texture is hidden and the preview is attempted again for the current
			// selection.
			if (previewTexture != null)
				previewTexture.setVisibility(View.GONE);
			// When the selected row is selectedChannelIndex this passes false, which stops and
			// releases the preview player.
			updatePreview(EpgGuideFragment.this.getProgramGuideGrid().getSelectedPosition() != selectedChannelIndex);
		}
	}
	
	@Override
	public void requestRefresh() {
		// Today's date in the guide's time zone
		LocalDate today = LocalDate.now(this.timeZone);
		final MainActivity activity = (MainActivity) getActivity();
		if (AppUtils.isActivityAlive(activity)) {
			// The guide shows its loading state before the updater runs.
			onScheduleLoaded(GuideFragment.State.LoadState.LOADING);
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
				executor.shutdown();
			}
		}
	}
	
	/**
	 * true means the selection may have moved: a preview for the selected row is scheduled unless
	 * that row is already the previewed one. false stops the timer, hides the texture and releases
	 * the player.
	 */
	public void updatePreview(final boolean aboutToChange) {
		final MainActivity activity = (MainActivity) getActivity();
		// With the activity no longer alive, only the timer is cancelled; the player is not
		// released on that path.
		if (AppUtils.isActivityAlive(activity)) {
			if (aboutToChange) {
				try {
					final int selectedPosition = getProgramGuideGrid().getSelectedPosition();
					// Returns early when the selected row is already the previewed one, so
					// repeated calls don't restart it.
					if ((player != null && player.isPlaying() && selectedPosition == previewPosition) || selectedPosition == previewPosition)
						return;
					// Recorded before the range and lock checks, so a row that gets no preview is
					// not tried again until another row has been previewed.
					previewPosition = selectedPosition;
					if (previewTexture != null)
						previewTexture.setVisibility(View.GONE);
					// Rows beyond the end of the channel list get no preview.
					if ((ChannelList.channels == null || ChannelList.channels.isEmpty()) || ChannelList.channels.size() < (selectedPosition + 1))
						return;
					// Reached only for rows inside the list: with 3 channels, row 3 returns above
					// because 3 < 4. The row index is used directly as the list index.
					final Channel channel = ChannelList.channels.get(selectedPosition);
					// Locked channels are previewed only while the lock is open.
					if (!AppState.unlocked && channel.isLocked())
						return;
					// stop(true) also resets the player, so the old stream is dropped before the
					// new load is scheduled.
					if (player != null)
						player.stop(true);
					// A 1.5 s delay means the preview starts only after the selection has settled.
					previewTimer.scheduleDelayed(activity, new MediaLoadTask(this, channel, activity), 1500L);
				} catch (Exception e) {
					ErrorLogger.logError(e, ErrorLogger.newMessage("EPG Browser preview update error: "), true);
				}
			} else {
				// The player is released and nulled so that the next preview builds a fresh one.
				previewTimer.cancelTask();
				if (previewTexture != null)
					previewTexture.setVisibility(View.GONE);
				if (player != null) {
					player.stop(true);
					player.release();
					player = null;
				}
			}
		} else
			previewTimer.cancelTask();
	}
}
