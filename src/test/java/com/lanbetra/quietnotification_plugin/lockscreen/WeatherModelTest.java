/*
 * Pins WeatherModel.codeToIndex, which turns a four-character weather code into an icon group from
 * 0 to 5, or into -1 when the code is null, too short, unknown or non-numeric.
 */
package com.lanbetra.quietnotification_plugin.lockscreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
public class WeatherModelTest {

    @Test
    public void codesMapToTheirIconGroups() {
        WeatherModel model = new WeatherModel();
        String[] codes = {"0000", "0142", "0210", "0300", "0310", "0340", "0400", "0424", "0312", "0442", "0443",
                "0500", "0907"};
        // groups[i] is the expected index for codes[i]. The code is passed as the assertion
        // message, so a failure names the code that failed.
        int[] groups = {0, 0, 1, 1, 2, 2, 3, 3, 4, 4, 5, 0, 0};
        for (int i = 0; i < codes.length; i++) {
            assertEquals(codes[i], groups[i], model.codeToIndex(codes[i]));
        }
    }

    @Test
    public void malformedCodesGiveNoIcon() {
        WeatherModel model = new WeatherModel();
        for (String code : new String[]{null, "", "01", "0999", "0abc"}) {
            assertEquals(code, -1, model.codeToIndex(code));
        }
        assertFalse(model.isDataComplete());
    }
}
