/*
 * Drives one screen end to end in Robolectric and prints what it shows. It launches the activity
 * class named by the screen property through ScreenHost, then prints the action bar title and each
 * row's title and description. It then taps the first row and prints the playback controls, and it
 * closes the host even if a step throws.
 */
package com.beldevik.myapp;

import android.app.Activity;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: runs the screen named by -Dscreen (Audio524441 by default) as the launcher starts it,
 * taps its first row and prints what the screen shows.
 * mvn -q test -Dtest=StartScreen -Dscreen=Audio524441 -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class StartScreen {
    @Test
    public void run() throws Exception {
        ScreenHost host = new ScreenHost();
        try {
            String name = System.getProperty("screen", "Audio524441");
            // A name that is not a class throws ClassNotFoundException, and a class that is not an
            // Activity throws ClassCastException from asSubclass.
            Activity screen = host.launch(Class.forName("com.beldevik.myapp." + name).asSubclass(Activity.class));
            host.runFor(1000);
            System.out.println("Screen: " + ((AppCompatActivity) screen).getSupportActionBar().getTitle());
            RecyclerView list = screen.findViewById(R.id.recycler);
            // Measuring the list and laying it out at 1080 by 1920 makes it bind rows;
            // findViewHolderForAdapterPosition gives null for a position that has no laid-out
            // holder.
            list.measure(0, 0);
            list.layout(0, 0, 1080, 1920);
            for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
                RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(i);
                System.out.println("  " + (i + 1) + ". " + host.text(row.itemView, R.id.row_title) + " - " + host.text(row.itemView, R.id.row_description));
            }
            host.tapRow(0);
            host.runFor(1500);
            System.out.println("Tapped row 1. Controls: " + host.text(R.id.track_title) + ", "
                    + (ScreenHost.shown(screen.findViewById(R.id.pause)) ? "playing" : "not playing")
                    + ", " + host.text(R.id.time_current) + " / " + host.text(R.id.time_total));
        } finally {
            host.close();
        }
    }
}
