package com.lorroto.suara.knalpot.motor;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app under Robolectric as its launcher does and prints what the screen shows:
 * {@code mvn -B -q test -Dtest=StartApp [-Dscreen=Audio594110]}. Not one of the tests.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
   @Test
   public void start() throws Exception {
      AppHost host = new AppHost();
      String screen = System.getProperty("screen", "");
      Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(host.app.getPackageName());
      String name = screen.isEmpty() ? host.app.getPackageManager().queryIntentActivities(intent, 0).get(0).activityInfo.name : host.app.getPackageName() + "." + screen;
      intent.setClassName(host.app, name);
      Activity activity = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), intent).setup().get();
      host.runUntil("the list", () -> !AppHost.rows(activity).isEmpty());
      System.out.println(AppHost.describe(activity));
   }
}
