/*
 * Test helpers: launches MainActivity as the app starts, finds views by their text or content
 * description, taps them as a user does, and reads or answers the dialog on top.
 */
package cn.welbevo.game2048;

import android.app.Activity;
import android.app.Dialog;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

final class Ui {
    static ActivityController<MainActivity> controller;

    static MainActivity launch() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return controller.get();
    }

    static void idle() { shadowOf(getMainLooper()).idle(); }

    /** Every view under root whose text or content description starts with label. */
    static List<View> all(View root, String label, List<View> found) {
        CharSequence text = root instanceof TextView ? ((TextView) root).getText() : null;
        if (text != null && text.toString().startsWith(label) || root.getContentDescription() != null && root.getContentDescription().toString().startsWith(label)) found.add(root);
        if (root instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) all(((ViewGroup) root).getChildAt(i), label, found);
        return found;
    }

    static View find(View root, String label) {
        List<View> found = all(root, label, new ArrayList<>());
        return found.isEmpty() ? null : found.get(0);
    }

    static View find(Activity activity, String label) { return find(activity.getWindow().getDecorView(), label); }

    static String text(Activity activity, String label) { View view = find(activity, label); assertNotNull(label, view); return ((TextView) view).getText().toString(); }

    /** Taps the view, or the row that holds it when only the row listens, leaving posted work waiting. */
    static void tap(View view) {
        assertNotNull(view);
        listener(view).performClick();
    }

    static void click(View view) { tap(view); idle(); }

    /** The view, or the row that holds it, that listens for taps, or null. */
    static View listener(View view) {
        while (view != null && !view.hasOnClickListeners()) view = view.getParent() instanceof View ? (View) view.getParent() : null;
        return view;
    }

    /** Taps the first view under root with that label that listens for taps, itself or through its row. */
    static void click(View root, String label) {
        for (View view : all(root, label, new ArrayList<>())) if (listener(view) != null) { click(view); return; }
        throw new AssertionError("nothing to tap: " + label);
    }

    static void click(Activity activity, String label) { click(activity.getWindow().getDecorView(), label); }

    static Dialog dialog() { return ShadowDialog.getLatestDialog(); }

    static View inDialog(String label) { return find(dialog().getWindow().getDecorView(), label); }

    static void answer(String label) { click(dialog().getWindow().getDecorView(), label); }

    static void back(Activity activity) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle();
    }
}
