/*
 * Checks that VideoDownload.getVirtualBarHeight returns the default display's real height less its
 * usable height. With the Robolectric display shadow set to 2340 real and 2214 usable, 2340 − 2214
 * gives 126.
 */
package com.evvifen.download;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.Display;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VirtualBarHeightTest {

    @Test
    public void isTheRealHeightLessTheUsableHeight() {
        Context context = RuntimeEnvironment.getApplication();
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        shadowOf(display).setRealHeight(2340);
        shadowOf(display).setHeight(2214);

        assertEquals(126, VideoDownload.getVirtualBarHeight(context));
    }
}
