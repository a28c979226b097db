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
import android.widget.Button;
import android.widget.ImageView;

import b.n.c.k;

import app.core.Settings;

public class OnboardingFragment extends k {

    public ImageView pageImage;
    public int[] pageResIds;

    @Override
    public View R0(LayoutInflater inflater, ViewGroup container) {
        final Context context = y();
        if (context != null) {
            pageImage = new ImageView(context);
            // pageResIds stays null until a0 has filled it.
            pageImage.setImageResource(pageResIds[i0]);
            return pageImage;
        }
        return null;
    }

    @Override
    public CharSequence N0(int position) {
        return null;
    }

    @Override
    public CharSequence O0(int position) {
        return null;
    }

    @Override
    public View S0(LayoutInflater inflater, ViewGroup container) {
        return null;
    }

    @Override
    public View T0(LayoutInflater inflater, ViewGroup container) {
        return null;
    }

    @Override
    public void a0(Bundle savedInstanceState) {
        super.a0(savedInstanceState);

        String doneText = Q(R.string.btn_start_using_app);
        j0 = doneText;
        k0 = true;
        if (a0 != null) {            // update the button if it was already created
            Button btnDone = (Button) a0;
            btnDone.setText(doneText);
        }

        // Indexed by page position in R0 and W0, so this order is the display order.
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
    public int M0() {
        // Gives 0 until a0 has filled the list, then 6 for the pages below.
        return pageResIds != null ? pageResIds.length : 0;
    }

    @Override
    public void U0() {
        // The flag is cleared and finish() called only after the 300 ms fade ends.
        ObjectAnimator fadeOut = ObjectAnimator.ofFloat(pageImage, View.ALPHA, 1.0f, 0);
        fadeOut.setDuration(300);
        fadeOut.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                Settings.showOnboarding = false;
                v().finish();
            }
        });
        fadeOut.start();
    }

    @Override
    public void W0(final int newPosition, int oldPosition) {
        // The image is swapped while fully transparent: 200 ms out, swap, 200 ms in, 400 ms in
        // all.
        ObjectAnimator fadeOutOld = ObjectAnimator.ofFloat(pageImage, View.ALPHA, 1.0f, 0);
        fadeOutOld.setDuration(200);
        fadeOutOld.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // newPosition must be a valid index into pageResIds.
                pageImage.setImageResource(pageResIds[newPosition]);
            }
        });

        ObjectAnimator fadeInNew = ObjectAnimator.ofFloat(pageImage, View.ALPHA, 0, 1.0f);
        fadeInNew.setDuration(200);

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playSequentially(fadeOutOld, fadeInNew);
        animatorSet.start();
    }
}
