/*
 * Shows or hides a view with a slide animation. The view's visibility changes only once the
 * animation finishes. Sliding in uses the up animation and ends VISIBLE; sliding out uses the down
 * animation and ends GONE.
 */
package com.obrifen.vpnsoft;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

public class DisplayUtil {
    public static void slideIn(Context context, View view) {
        slide(context, view, true);
    }

    public static void slideOut(Context context, View view) {
        slide(context, view, false);
    }

    public static void slide(Context context, final View v, final boolean visible) {
        // A true visible flag picks slide_up_anim and false picks slide_down_anim.
        Animation a = AnimationUtils.loadAnimation(context, !visible ? R.anim.slide_down_anim : R.anim.slide_up_anim);
        a.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {
            }

            @SuppressLint({"RestrictedApi"})
            public void onAnimationEnd(Animation animation) {
                // Visibility is set after the animation rather than before, so a view sliding out
                // stays visible while it moves. GONE also removes the view from layout.
                v.setVisibility(visible ? View.VISIBLE : View.GONE);
            }

            public void onAnimationRepeat(Animation animation) {
            }
        });
        v.startAnimation(a);
    }
}
