/*
 * Runs the tag-reading screen job tests on Audio594229 with the text "Tones 4".
 */
package com.lorroto.suara.knalpot.motor;

public class Audio594229JobsTest extends TagReadingScreenJobsTest<Audio594229> {
   public Audio594229JobsTest() {
      super(Audio594229.class, "Tones 4");
   }
}
