/*
 * Refreshes the guide overlay. Each run writes the current time to the activity's clock, sets the
 * progress bar to the seconds since the current programme started, and schedules itself again one
 * second later while the guide panel is visible. The two time labels get auto-scroll animations
 * when the updater is built.
 */
package app.core;

import android.animation.ObjectAnimator;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.galletor.ace.MainActivity;
import org.galletor.ace.R;
import org.threeten.bp.LocalTime;
import org.threeten.bp.format.DateTimeFormatter;

public class ProgressUpdater implements Runnable {
    public final MainActivity activity;
    public final TextView currentTimeView;
    public final TextView endTimeView;
    public final DateTimeFormatter formatter;
    public final TimedEntry currentProgramme;
    public final DelayedTaskScheduler scheduler;
    public ObjectAnimator currentAnimator;
    public ObjectAnimator endAnimator;

    @Override
    public void run() {
        TextView clockView = this.activity.epgClockText;
        LocalTime now = LocalTime.now();
        DateTimeFormatter formatter = this.formatter;
        clockView.setText(now.format(formatter));
        TimedEntry currProgramme = this.currentProgramme;
        if (currProgramme != null) {
            // Elapsed time is rounded to whole seconds, so a start 90.6 s ago gives 91; a
            // programme that starts in the future gives a negative value.
            int secondsElapsed = Math.round((System.currentTimeMillis() - currProgramme.start.getTime()) / 1000f);
            ((ProgressBar) this.activity.findViewById(R.id.pbCurrent)).setProgress(secondsElapsed);
            // Rescheduling stops once the panel is hidden or there is no programme, which also
            // stops the clock updates.
            if (this.activity.findViewById(R.id.epgInfo).isShown()) {
                this.scheduler.scheduleDelayed(this.activity, this, 1000);
            }
        }
        // The animators made in the constructor are kept; a new one starts only if the field is
        // still null.
        if (this.currentAnimator == null) {
            this.currentAnimator = AppUtils.startAutoScroll(this.currentTimeView, 2000);
        }
        if (this.endAnimator == null) {
            this.endAnimator = AppUtils.startAutoScroll(this.endTimeView, 2000);
        }
    }

    public ProgressUpdater(MainActivity activity, TextView textViewCurrentTime, TextView textViewTotalTime,
                           DateTimeFormatter timeFormatter,  TimedEntry currentProgram,
                           DelayedTaskScheduler scheduler) {
        this.activity = activity;
        this.currentTimeView = textViewCurrentTime;
        this.endTimeView = textViewTotalTime;
        this.formatter = timeFormatter;
        this.currentProgramme = currentProgram;
        this.scheduler = scheduler;
        currentAnimator = AppUtils.startAutoScroll(textViewCurrentTime, 2000);
        endAnimator = AppUtils.startAutoScroll(textViewTotalTime, 2000);
    }
}
