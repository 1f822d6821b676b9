package com.lorroto.suara.knalpot.motor;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class Audio594229JobsTest extends ScreenJobsTest<Audio594229> {
   public Audio594229JobsTest() {
      super(Audio594229.class);
   }

   @Test
   public void trackInfoOfABundledFileShowsItsTags() {
      this.start(new Intent(), this.titles.length);
      this.contextItem(1, R.string.audio_context_menu_track_info);
      this.host.runUntil("the track info", () -> ShadowDialog.getLatestDialog().findViewById(R.id.artist_text) != null);
      View info = ShadowDialog.getLatestDialog().getWindow().getDecorView();
      assertEquals(this.titles[1] + " / Test Engine / Tones 4 / 2024 /  / " + this.descriptions[1], String.join(" / ", AppHost.text(info, R.id.title_text),
            AppHost.text(info, R.id.artist_text), AppHost.text(info, R.id.album_text), AppHost.text(info, R.id.year_text), AppHost.text(info, R.id.shoutcast_text), AppHost.text(info, R.id.description_text)));
      assertEquals(View.GONE, info.findViewById(R.id.shoutcast_heading).getVisibility());
   }
}
