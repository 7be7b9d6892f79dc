/*
 * Checks that readLocation gives null before any fix is saved and after null is saved, and that it
 * returns latitude then longitude, exactly, for a saved fix. It also checks that the location
 * stays null when loadLocation runs with permissions granted but every provider disabled.
 */
package util.android.location;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.lanbetra.quietnotification_plugin.AppTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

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
        // A delta of 0 requires the saved values to come back unchanged, in the order latitude,
        // longitude.
        assertArrayEquals(new double[]{-33.9, 18.4}, LocationUtils.readLocation(app()), 0);
    }

    @Test
    public void loadLocationWithNoProviderOnLeavesTheLocationUnknown() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager lm = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        for (String provider : lm.getAllProviders()) {
            shadowOf(lm).setProviderEnabled(provider, false);
        }
        // The callback saves whatever it is handed, so a null from readLocation means it either
        // was never called or was handed null.
        LocationUtils.loadLocation(app(), location -> LocationUtils.saveLocation(app(), location));
        assertNull(LocationUtils.readLocation(app()));
    }
}
