/*
 * Two SpUtil instances on the same application show that, before anything is stored, the
 * definition reads -1 and its name "HD". They also show that values written through one instance
 * are read back through a new one.
 */
package com.torrodex.cto51_aliplayer.baseutils;

import static org.junit.Assert.assertEquals;

import org.robolectric.RuntimeEnvironment;

import com.torrodex.cto51_aliplayer.baseutils.util.SpUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SpUtilTest {

    @Test
    public void definitionDefaultsThenReadsBackWhatWasStored() {
        SpUtil sp = new SpUtil(RuntimeEnvironment.getApplication());
        assertEquals(-1, sp.getDefinations());
        assertEquals("HD", sp.getDefinationsName());

        sp.setDefinations(2);
        sp.setDefinationsName("SD");

        SpUtil again = new SpUtil(RuntimeEnvironment.getApplication());
        assertEquals(2, again.getDefinations());
        assertEquals("SD", again.getDefinationsName());
    }
}
