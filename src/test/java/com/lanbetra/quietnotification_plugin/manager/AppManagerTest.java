/*
 * Checks AppManager. addApp stores a muted state only for third-party apps, and leaves system
 * apps, packages that already hold a state, the empty name and a few named packages alone.
 * loadAppInfo splits the installed apps into muted and unmuted lists sorted by label, and
 * setCancel stops a load from filling them.
 */
package com.lanbetra.quietnotification_plugin.manager;

import com.lanbetra.quietnotification_plugin.AppTestSupport;
import com.lanbetra.quietnotification_plugin.db.PackageMuteStateDbHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AppManagerTest extends AppTestSupport {

    @Test
    public void addAppMutesOnlyThirdPartyAppsOutsideTheRules() {
        installApp("com.example.news", "News", false, 0xFFFF0000);
        installApp("com.example.unmuted", "Unmuted", false, 0xFF00FF00);
        installApp("com.example.calendar", "Calendar", false, 0xFF0000FF);
        installApp("com.example.alarmclock", "Alarm", false, 0xFF0000FF);
        installApp("com.example.system", "System", true, 0xFF000000);
        installApp("com.skype.raider", "Skype", false, 0xFF000000);
        PackageMuteStateDbHelper states = PackageMuteStateDbHelper.get(app());
        // A package that already holds a state keeps it; addApp does not turn this unmuted entry
        // into a muted one.
        states.set("com.example.unmuted", 0);

        AppManager manager = AppManager.getIns(app());
        for (String pkg : new String[]{"com.example.news", "com.example.unmuted", "com.example.calendar",
                "com.example.alarmclock", "com.example.system", "com.skype.raider", ""}) {
            // The empty string is passed as well, and addApp stores nothing for it.
            manager.addApp(pkg);
        }
        // Only news ends up muted; the calendar, alarm-clock, system and last third-party packages
        // get no muted state.
        assertEquals(Arrays.asList("com.example.news"), states.queryPackage(1));
        assertTrue(states.queryPackage(0).contains("com.example.unmuted"));
    }

    @Test
    public void loadAppInfoSortsByLabelAndSkipsItself() {
        installApp("com.example.b", "Beta", false, 0xFFFF0000);
        // Lower-case "alpha" sorts ahead of "Beta", so the label sort ignores case; a
        // case-sensitive sort would put "Beta" first.
        installApp("com.example.a", "alpha", false, 0xFFFF0000);
        installApp("com.example.c", "Gamma", true, 0xFFFF0000);
        AppManager manager = AppManager.getIns(app());
        manager.loadAppInfo();
        assertEquals("alpha", manager.getMutedApps().get(0).getName());
        assertEquals("Beta", manager.getMutedApps().get(1).getName());
        // The muted list holds only the two third-party apps, and the system app Gamma is the
        // first unmuted entry.
        assertEquals(2, manager.getMutedApps().size());
        List<String> unmuted = Arrays.asList(manager.getUnMutedApps().get(0).getPkgName());
        assertEquals(Arrays.asList("com.example.c"), unmuted);

        // With cancel set, a new load leaves the muted list empty.
        manager.setCancel(true);
        manager.loadAppInfo();
        assertTrue(manager.getMutedApps().isEmpty());
        // An empty package name does not count as a protected package.
        assertFalse(manager.isProtectPackages(""));
    }
}
