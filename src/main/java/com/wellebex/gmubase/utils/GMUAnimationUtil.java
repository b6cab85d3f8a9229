/*
 * Turns transform text such as "scale(1.2) rotate(30deg)" into one Android animation. parse finds
 * each name(args) call with the FUNCTION pattern, reads its numbers through number, and adds a
 * matching scale, rotate or translate step to one shared set. scale builds its steps around the
 * view's centre. The set then gives every step the same duration and keeps the view in its end
 * state.
 */
package com.wellebex.gmubase.utils;

import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Animations from CSS-like transform text of the tab bar config, e.g. "scale(1.2) rotate(30deg)".
 */
public class GMUAnimationUtil {

    private static final long DURATION = 300;
    /**
     * Group 1 is the function name and group 2 the raw text between the parentheses; the argument
     * text ends at the first ")".
     */
    private static final Pattern FUNCTION = Pattern.compile("(\\w+)\\(([^)]*)\\)");

    /**
     * An animation of the view to the transformed state (kept after it ends) for each of
     * scale(x[,y]), scaleX(x), scaleY(y), rotate(&lt;n&gt;deg), translate(x[,y]), translateX(x),
     * translateY(y) (lengths in px); unknown functions are left out.
     */
    public static Animation parse(String transform) {
        AnimationSet set = new AnimationSet(true);
        Matcher m = FUNCTION.matcher(transform == null ? "" : transform);
        while (m.find()) {
            String name = m.group(1);
            // "scale(1.2)" gives args ["1.2"], so a = b = 1.2, while "translate(10px, 20px)" gives
            // a = 10 and b = 20. An empty "()" yields "" and a NumberFormatException, so only that
            // call is skipped and later calls still apply.
            String[] args = m.group(2).split(",");
            try {
                float a = number(args[0]);
                float b = args.length > 1 ? number(args[1]) : a;
                if ("scale".equals(name)) {
                    set.addAnimation(scale(a, b));
                } else if ("scaleX".equals(name)) {
                    set.addAnimation(scale(a, 1));
                } else if ("scaleY".equals(name)) {
                    set.addAnimation(scale(1, a));
                } else if ("rotate".equals(name)) {
                    set.addAnimation(new RotateAnimation(0, a, Animation.RELATIVE_TO_SELF, 0.5f,
                            Animation.RELATIVE_TO_SELF, 0.5f));
                } else if ("translate".equals(name)) {
                    // With one argument b already equals a, so the length test is what keeps
                    // translate(10) from also moving 10 down.
                    set.addAnimation(new TranslateAnimation(0, a, 0, args.length > 1 ? b : 0));
                } else if ("translateX".equals(name)) {
                    set.addAnimation(new TranslateAnimation(0, a, 0, 0));
                } else if ("translateY".equals(name)) {
                    set.addAnimation(new TranslateAnimation(0, 0, 0, a));
                }
            } catch (NumberFormatException ignored) {
            }
        }
        set.setDuration(DURATION);
        set.setFillAfter(true);
        return set;
    }

    private static ScaleAnimation scale(float x, float y) {
        return new ScaleAnimation(1, x, 1, y, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
    }

    private static float number(String text) {
        // Trims first, so " 30deg " becomes "30"; only a deg or px at the very end is removed.
        return Float.parseFloat(text.trim().replaceAll("(deg|px)$", ""));
    }
}
