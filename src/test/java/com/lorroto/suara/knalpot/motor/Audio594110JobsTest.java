/*
 * Runs the shared screen job tests against the Audio594110 screen class.
 */
package com.lorroto.suara.knalpot.motor;

public class Audio594110JobsTest extends ScreenJobsTest<Audio594110> {
   public Audio594110JobsTest() {
      super(Audio594110.class);
   }
}
