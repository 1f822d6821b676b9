package com.lorroto.suara.knalpot.motor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Runs the app's services under Robolectric as Android would: bindService gets the binder of the
 * one real AudioService and AudioCacheService, and every started service gets its intents. Also
 * reads what a screen shows.
 */
final class AppHost {
   final Application app = RuntimeEnvironment.getApplication();
   private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
   private int startId;

   /** The screens bind the cache with this bare intent, and the player with intents of their own. */
   private final Intent cacheIntent = new Intent(this.app, AudioCacheService.class);

   AppHost() {
      // Robolectric's MediaPlayer decodes nothing: every track it is given plays for a minute.
      ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
      Intent playerIntent = new Intent(this.app, AudioService.class);
      shadowOf(this.app).setComponentNameAndServiceForBindService(playerIntent.getComponent(), this.service(AudioService.class).onBind(playerIntent));
      shadowOf(this.app).setComponentNameAndServiceForBindServiceForIntent(this.cacheIntent, this.cacheIntent.getComponent(), this.service(AudioCacheService.class).onBind(this.cacheIntent));
   }

   <S extends Service> S service(Class<S> type) {
      return type.cast(this.controller(type.getName()).get());
   }

   private ServiceController<? extends Service> controller(String className) {
      return this.services.computeIfAbsent(className, name -> {
         try {
            return Robolectric.buildService(Class.forName(name).asSubclass(Service.class)).create();
         } catch(ClassNotFoundException e) {
            throw new IllegalStateException(e);
         }
      });
   }

   void close() {
      this.services.values().forEach(ServiceController::destroy);
   }

   /** Runs the main looper and hands each started service its intent, until none is left. */
   void drain() {
      ShadowLooper.idleMainLooper();
      for(Intent intent; (intent = shadowOf(this.app).getNextStartedService()) != null; ShadowLooper.idleMainLooper()) {
         // Robolectric lists bound intents among the started ones; the cache's bind starts nothing.
         if(!intent.filterEquals(this.cacheIntent)) {
            this.controller(intent.getComponent().getClassName()).withIntent(intent).startCommand(0, ++this.startId);
         }
      }
   }

   /** Drains while background work goes on, until the condition holds; fails after ten seconds. */
   void runUntil(String what, BooleanSupplier done) {
      for(long end = System.currentTimeMillis() + 10000L; ; ) {
         this.drain();
         if(done.getAsBoolean()) {
            return;
         }
         if(System.currentTimeMillis() > end) {
            throw new AssertionError("timed out waiting for " + what);
         }
         try {
            Thread.sleep(10L);
         } catch(InterruptedException e) {
            throw new AssertionError(e);
         }
      }
   }

   static String text(View root, int id) {
      TextView view = (TextView)root.findViewById(id);
      return view != null ? view.getText().toString() : "";
   }

   /** The rows the list has laid out, as "title | description | state", the current one after "> ". */
   static List<String> rows(Activity screen) {
      RecyclerView list = (RecyclerView)screen.findViewById(R.id.recycler);
      list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
      list.layout(0, 0, 480, 1600);
      List<String> rows = new ArrayList<>();
      for(int i = 0; i < list.getChildCount(); i++) {
         View row = list.getChildAt(i);
         boolean current = row.getBackground() != null && ((android.graphics.drawable.ColorDrawable)row.getBackground()).getColor() == screen.getColor(R.color.row_current);
         rows.add((current ? "> " : "") + text(row, R.id.row_title) + " | " + text(row, R.id.row_description) + " | " + text(row, R.id.row_state));
      }
      return rows;
   }

   /** The player bar: "title  current / total  [play]" or "[pause]", whichever button shows. */
   static String bar(Activity screen) {
      boolean pause = screen.findViewById(R.id.pause).getVisibility() == View.VISIBLE;
      return text(screen, R.id.track_title) + "  " + text(screen, R.id.time_current) + " / " + text(screen, R.id.time_total) + (pause ? "  [pause]" : "  [play]");
   }

   private static String text(Activity screen, int id) {
      return text(screen.getWindow().getDecorView(), id);
   }

   static String describe(Activity screen) {
      return screen.getTitle() + "\n  " + String.join("\n  ", rows(screen)) + "\n" + bar(screen);
   }
}
