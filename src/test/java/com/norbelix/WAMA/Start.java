/*
 * Runs the Screen test from a plain main method through JUnitCore, prints the trace of each
 * failure and exits with 0 only when every test passed. Screen builds the player activity under
 * Robolectric and waits until the playlist adapter has at least one row. It then lays out the
 * window at a fixed 480 by 800 size and prints the toolbar title, the track title and times, the
 * visible control buttons and the visible text of each laid-out row. Last, it draws the same
 * laid-out window into a bitmap and saves it as target/screen.png.
 */
package com.norbelix.WAMA;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts the player screen with Robolectric as the host (see README): it prints what the screen shows and writes
 * target/screen.png.
 */
public class Start {
    public static void main(String[] args) {
        // runClasses honours the @RunWith on Screen, so the test still gets the Robolectric runner
        // and its Android classes even though nothing here is started by a test tool.
        org.junit.runner.Result result = JUnitCore.runClasses(Screen.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        // Robolectric leaves a non-daemon thread behind.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /**
     * Native graphics mode makes drawing into the Bitmap produce real pixels, which is what lets
     * the saved PNG show the screen.
     */
    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class Screen {
        @Test
        public void show() throws Exception {
            Host host = new Host();
            Audio558736 activity = Robolectric.buildActivity(Audio558736.class).setup().get();
            RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
            // The rows printed below are the RecyclerView's children, and there are none until the
            // adapter is set and holds items, so the test waits for both.
            host.waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
            View root = activity.getWindow().getDecorView();
            // Measuring and laying out with exact sizes gives every view a position and size;
            // without this pass the RecyclerView would have no child rows to print and draw would
            // have nothing sized to paint.
            root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 480, 800);

            System.out.println("Toolbar: " + ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
            System.out.println("Track: " + text(activity, R.id.track_title) + "  time " + text(activity, R.id.time_current)
                    + " / " + text(activity, R.id.time_total));
            StringBuilder buttons = new StringBuilder("Buttons shown:");
            // names and ids are parallel arrays: names[i] labels ids[i], so a new button must be
            // added at the same index in both.
            String[] names = {"play", "pause", "prev", "next", "shuffle", "repeat"};
            int[] ids = {R.id.play, R.id.pause, R.id.prev, R.id.next, R.id.indicator_shuffle, R.id.indicator_repeat};
            for (int i = 0; i < ids.length; i++) {
                if (activity.findViewById(ids[i]).getVisibility() == View.VISIBLE) {
                    buttons.append(' ').append(names[i]);
                }
            }
            System.out.println(buttons);
            // Only rows that fit in the 800 pixel layout become children, so rows further down the
            // playlist are not printed.
            for (int i = 0; i < list.getChildCount(); i++) {
                List<String> texts = new ArrayList<>();
                collect(list.getChildAt(i), texts);
                System.out.println("Row " + (i + 1) + ": " + String.join(" | ", texts));
            }

            Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            // The path is relative to the working directory, and the target folder must already
            // exist or FileOutputStream throws.
            try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Wrote target/screen.png");
        }

        private static String text(Audio558736 activity, int id) {
            // String.valueOf turns a null text into the word null rather than throwing.
            return String.valueOf(((TextView) activity.findViewById(id)).getText());
        }

        /**
         * Walks the tree depth first and collects only visible, non-empty TextView texts, in child
         * order; a hidden ViewGroup is still searched, because visibility is only checked on
         * TextViews.
         */
        private static void collect(View view, List<String> texts) {
            if (view instanceof TextView && view.getVisibility() == View.VISIBLE
                    && ((TextView) view).getText().length() > 0) {
                texts.add(((TextView) view).getText().toString());
            } else if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    collect(((ViewGroup) view).getChildAt(i), texts);
                }
            }
        }
    }
}
