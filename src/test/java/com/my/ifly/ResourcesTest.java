/*
 * Checks the hand-written R classes against the compiled resource table. For each type class
 * nested in four R classes, every field's integer id must resolve to a resource of the app
 * package, with a matching type name and entry name.
 */
package com.my.ifly;

import static org.junit.Assert.assertEquals;

import android.content.res.Resources;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {
    /** Every field of each hand-written R names the same resource in the compiled table. */
    @Test
    public void handWrittenRMatchesResourceTable() throws Exception {
        Resources res = RuntimeEnvironment.getApplication().getResources();
        for (Class<?> r : new Class<?>[]{com.my.ifly.R.class, com.my.hawk.air.shooter.R.class,
                games.my.mrgs.advertising.R.class, games.my.mrgs.gc.R.class}) {
            for (Class<?> type : r.getDeclaredClasses()) {
                for (Field f : type.getDeclaredFields()) {
                    // getInt(null) reads the field as a static int, so any field that is not a
                    // static int ends the test with an exception.
                    int id = f.getInt(null);
                    String where = type.getName() + "." + f.getName();
                    assertEquals(where, "com.my.hawk.air.shooter", res.getResourcePackageName(id));
                    assertEquals(where, type.getSimpleName(), res.getResourceTypeName(id));
                    // Field names cannot contain dots, so an entry named a.b is compared as a_b.
                    assertEquals(where, f.getName(), res.getResourceEntryName(id).replace('.', '_'));
                }
            }
        }
    }
}
