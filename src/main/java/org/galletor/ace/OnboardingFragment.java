/*
 * Runs a leanback onboarding flow whose only content is one ImageView showing a drawable per page,
 * with no titles, descriptions, background or foreground views. onCreate fills pageResIds, which
 * sets both the page count and each page's image. onCreateContentView shows the current page's
 * image, and onPageChanged cross-fades that same view to the new page. Finishing fades the image
 * out, then clears AppState.firstRun and closes the host activity.
 */
package org.galletor.ace;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.leanback.app.OnboardingSupportFragment;

import app.core.AppState;

public class OnboardingFragment extends OnboardingSupportFragment {

    /**
     * Used by the content view and by both animations, but assigned only in onCreateContentView,
     * so it stays null when no context was available there.
     */
    public ImageView pageImage;
    public int[] pageResIds;

    @Override
    public View onCreateContentView(LayoutInflater inflater, ViewGroup container) {
        final Context context = getContext();
        if (context != null) {
            pageImage = new ImageView(context);
            // pageResIds stays null until onCreate has filled it.
            pageImage.setImageResource(pageResIds[getCurrentPageIndex()]);
            return pageImage;
        }
        return null;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return null;
    }

    @Override
    public CharSequence getPageDescription(int position) {
        return null;
    }

    @Override
    public View onCreateBackgroundView(LayoutInflater inflater, ViewGroup container) {
        return null;
    }

    @Override
    public View onCreateForegroundView(LayoutInflater inflater, ViewGroup container) {
        return null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String doneText = getString(R.string.btn_start_using_app);
        // updates the button too if it was already created
        setStartButtonText(doneText);

        // Indexed by page position in onCreateContentView and onPageChanged, so this order is the
        // display order.
        pageResIds = new int[]{
                R.drawable.onboarding_page1,
                R.drawable.onboarding_page2,
                R.drawable.onboarding_page3,
                R.drawable.onboarding_page4,
                R.drawable.onboarding_page5,
                R.drawable.onboarding_help,
        };
    }

    @Override
    public int getPageCount() {
        // Gives 0 until onCreate has filled the list, then 6 for the pages below.
        return pageResIds != null ? pageResIds.length : 0;
    }

    @Override
    public void onFinishFragment() {
        // The finishing steps run in onAnimationEnd, so firstRun is cleared and the activity
        // closed only after this 300 ms fade to transparent.
        ObjectAnimator fadeOut = ObjectAnimator.ofFloat(pageImage, View.ALPHA, 1.0f, 0);
        fadeOut.setDuration(300);
        fadeOut.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                AppState.firstRun = false;
                getActivity().finish();
            }
        });
        fadeOut.start();
    }

    @Override
    public void onPageChanged(final int newPosition, int oldPosition) {
        ObjectAnimator fadeOutOld = ObjectAnimator.ofFloat(pageImage, View.ALPHA, 1.0f, 0);
        fadeOutOld.setDuration(200);
        fadeOutOld.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // The drawable is swapped only once the fade-out ends, while the image is fully
                // transparent; newPosition is final so this listener can capture it.
                pageImage.setImageResource(pageResIds[newPosition]);
            }
        });

        ObjectAnimator fadeInNew = ObjectAnimator.ofFloat(pageImage, View.ALPHA, 0, 1.0f);
        fadeInNew.setDuration(200);

        AnimatorSet animatorSet = new AnimatorSet();
        // Played one after the other, 200 ms out and then 200 ms in, so each page change takes
        // about 400 ms.
        animatorSet.playSequentially(fadeOutOld, fadeInNew);
        animatorSet.start();
    }
}
