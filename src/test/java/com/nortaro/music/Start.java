/*
 * Runs the launch path once as an ordinary test. Start is not ZortMusicActivityTest, so that
 * class's @Before never runs here, and both startSite and launch are called by hand.
 */
package com.nortaro.music;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start: the stand-in site, then ZortMusicActivity under Robolectric, its host here;
 * prints the rows that its list shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        ZortMusicActivityTest.startSite();
        ZortMusicActivityTest app = new ZortMusicActivityTest();
        app.launch();
        app.rows().forEach(System.out::println);
    }
}
