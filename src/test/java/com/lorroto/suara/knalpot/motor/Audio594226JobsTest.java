/*
 * Runs the shared screen job tests against the Audio594226 screen class.
 */
package com.lorroto.suara.knalpot.motor;

public class Audio594226JobsTest extends ScreenJobsTest<Audio594226> {
   public Audio594226JobsTest() {
      super(Audio594226.class);
   }
}
