/*
 * An abstract JUnit base for screens whose track info comes from their own callback classes. It
 * keeps the inherited ScreenJobsTest checks and replaces the track-info check, so the dialog must
 * show the bundled file's tags, including an album that each subclass passes in. A second test
 * runs a local HTTP server that answers a stream's status page with no status in it. It then opens
 * the info dialog twice and checks that the page was fetched only once.
 */
package com.lorroto.suara.knalpot.motor;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/**
 * The screens whose track info runs through their own callback classes (StreamInfoCallback and
 * the rest): a bundled file's tags where the others read its bitrate, and a stream whose status
 * page cannot be read is not asked again.
 */
public abstract class TagReadingScreenJobsTest<T extends Activity> extends ScreenJobsTest<T> {
   /**
    * Album text the info dialog must show for a bundled track, supplied by the concrete subclass.
    */
   private final String album;

   protected TagReadingScreenJobsTest(Class<T> screenClass, String album) {
      super(screenClass);
      this.album = album;
   }

   /**
    * Picks the track-info context item on the given row and waits until the newest dialog holds
    * R.id.title_text. It returns the dialog's decor view so AppHost.text can read its fields.
    */
   private View openTrackInfo(int row) {
      this.contextItem(row, R.string.audio_context_menu_track_info);
      this.host.runUntil("the info dialog", () -> ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
      return ShadowDialog.getLatestDialog().getWindow().getDecorView();
   }

   @Override
   @Test
   public void trackInfoShowsTheTitleAndDescription() {
      this.start(new Intent(), this.titles.length);
      View info = this.openTrackInfo(1);
      // Joins six fields with " / ". The shoutcast field is empty for a bundled file, so "2024 / "
      // is followed directly by " / " and the description.
      assertEquals(this.titles[1] + " / Test Engine / " + this.album + " / 2024 /  / " + this.descriptions[1], String.join(" / ", AppHost.text(info, R.id.title_text),
            AppHost.text(info, R.id.artist_text), AppHost.text(info, R.id.album_text), AppHost.text(info, R.id.year_text), AppHost.text(info, R.id.shoutcast_text), AppHost.text(info, R.id.description_text)));
      assertEquals(View.GONE, info.findViewById(R.id.shoutcast_heading).getVisibility());
   }

   @Test
   public void aStreamWhoseStatusPageCannotBeReadIsNotAskedAgain() throws IOException {
      AtomicInteger asked = new AtomicInteger();
      HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
      // Counts each request for the status page. The reply is a 200 whose body holds no status, so
      // reading it yields nothing.
      server.createContext("/7.html", exchange -> {
         asked.incrementAndGet();
         byte[] page = "<html>no status here</html>".getBytes();
         exchange.sendResponseHeaders(200, page.length);
         try(OutputStream out = exchange.getResponseBody()) {
            out.write(page);
         }
      });
      server.start();
      try {
         String uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
         this.savePlaylist(new String[] {"live"}, uri);
         this.start(new Intent(), 1);
         // With nothing read from the page, the title falls back to the stream URI on both
         // openings.
         for(int i = 0; i < 2; i++) {
            View info = this.openTrackInfo(0);
            assertEquals(uri, AppHost.text(info, R.id.title_text));
            assertEquals(View.GONE, info.findViewById(R.id.shoutcast_heading).getVisibility());
         }
         // One fetch across two openings shows that the failed read is remembered.
         assertEquals(1, asked.get());
      } finally {
         // Stopping in finally frees the port even when an assertion above fails.
         server.stop(0);
      }
   }
}
