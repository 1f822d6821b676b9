/*
 * Runs the tag-reading screen job tests on Audio594242 with the text "Tones 5".
 */
package com.lorroto.suara.knalpot.motor;

public class Audio594242JobsTest extends TagReadingScreenJobsTest<Audio594242> {
   public Audio594242JobsTest() {
      super(Audio594242.class, "Tones 5");
   }
}
