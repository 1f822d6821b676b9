/*
 * Runs the shared screen job tests against the Audio593967 screen class.
 */
package com.lorroto.suara.knalpot.motor;

public class Audio593967JobsTest extends ScreenJobsTest<Audio593967> {
   public Audio593967JobsTest() {
      super(Audio593967.class);
   }
}
