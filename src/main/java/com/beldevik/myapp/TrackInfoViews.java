package com.beldevik.myapp;

import android.view.View;
import android.widget.TextView;

/**
 * Fills the view of the screens' track info dialog (dialog 2) with a track's fields, as their
 * onPrepareDialog does: the title (or the no-title text) and each section that has text; sections
 * without text are hidden. Does nothing before the dialog view is inflated.
 */
class TrackInfoViews {

    private static final int[][] SECTIONS = {
            {R.id.artist_heading, R.id.artist_line, R.id.artist_text},
            {R.id.album_heading, R.id.album_line, R.id.album_text},
            {R.id.year_heading, R.id.year_line, R.id.year_text},
            {R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text},
            {R.id.description_heading, R.id.description_line, R.id.description_text}
    };

    static void fill(View trackInfoView, String title, String artist, String album, String year, String shoutcast, String description) {
        if (trackInfoView == null) {
            return;
        }
        TextView titleView = trackInfoView.findViewById(R.id.title_text);
        if (titleView != null) {
            titleView.setText(title != null && title.length() > 0 ? title : trackInfoView.getContext().getString(R.string.track_has_no_title));
        }
        String[] texts = {artist, album, year, shoutcast, description};
        for (int i = 0; i < texts.length; i++) {
            boolean hasText = texts[i] != null && texts[i].length() > 0;
            for (int viewId : SECTIONS[i]) {
                View view = trackInfoView.findViewById(viewId);
                if (view != null) {
                    view.setVisibility(hasText ? View.VISIBLE : View.GONE);
                }
            }
            TextView textView = trackInfoView.findViewById(SECTIONS[i][2]);
            if (hasText && textView != null) {
                textView.setText(texts[i]);
            }
        }
    }
}
