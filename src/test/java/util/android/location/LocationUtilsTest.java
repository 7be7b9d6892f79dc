package util.android.location;

import android.location.Location;

import com.lanbetra.quietnotification_plugin.AppTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class LocationUtilsTest extends AppTestSupport {

    @Test
    public void readLocationGivesNullUntilAFixIsSaved() {
        assertNull(LocationUtils.readLocation(app()));
        LocationUtils.saveLocation(app(), null);
        assertNull(LocationUtils.readLocation(app()));

        Location fix = new Location("gps");
        fix.setLatitude(-33.9);
        fix.setLongitude(18.4);
        LocationUtils.saveLocation(app(), fix);
        assertArrayEquals(new double[]{-33.9, 18.4}, LocationUtils.readLocation(app()), 0);
    }
}
