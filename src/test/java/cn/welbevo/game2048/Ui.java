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

    /** The first view under root whose text or content description starts with label, or null. */
    static View find(View root, String label) {
        CharSequence text = root instanceof TextView ? ((TextView) root).getText() : null;
        if (text != null && text.toString().startsWith(label) || root.getContentDescription() != null && root.getContentDescription().toString().startsWith(label)) return root;
        if (root instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
            View found = find(((ViewGroup) root).getChildAt(i), label);
            if (found != null) return found;
        }
        return null;
    }

    static View find(Activity activity, String label) { return find(activity.getWindow().getDecorView(), label); }

    static String text(Activity activity, String label) { View view = find(activity, label); assertNotNull(label, view); return ((TextView) view).getText().toString(); }

    /** Taps the view, or the row that holds it when only the row listens, leaving posted work waiting. */
    static void tap(View view) {
        assertNotNull(view);
        while (!view.hasOnClickListeners()) view = (View) view.getParent();
        view.performClick();
    }

    static void click(View view) { tap(view); idle(); }

    static void click(Activity activity, String label) { click(find(activity, label)); }

    static Dialog dialog() { return ShadowDialog.getLatestDialog(); }

    static View inDialog(String label) { return find(dialog().getWindow().getDecorView(), label); }

    static void answer(String label) { click(inDialog(label)); }

    static void back(Activity activity) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle();
    }
}
