/*
 * Unit tests for Version, reached through its Kotlin companion's CURRENT value: ordering part by
 * part, printed form, value equality and hash, and refusal of parts outside 0 to 255.
 */
package version;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class VersionTest {

    @Test
    public void ordersByEachPartAndPrints() {
        Version current = Version.Companion.getCURRENT();
        assertEquals("1.3.61", current.toString());
        assertTrue(current.compareTo(new Version(1, 3, 60)) > 0);
        assertTrue(current.compareTo(new Version(1, 3, 62)) < 0);
        // A lower minor beats a larger patch, so ordering runs major, then minor, then patch.
        assertTrue(current.compareTo(new Version(1, 2, 255)) > 0);
        assertTrue(current.compareTo(new Version(1, 4, 0)) < 0);
        assertTrue(current.compareTo(new Version(0, 255, 255)) > 0);
        assertTrue(current.compareTo(new Version(2, 0, 0)) < 0);
        assertEquals(0, current.compareTo(new Version(1, 3, 61)));
    }

    @Test
    public void equalsByValue() {
        assertEquals(new Version(1, 3, 61), Version.Companion.getCURRENT());
        // 66365 is 1×65536 + 3×256 + 61, the three parts laid one byte each.
        assertEquals(66365, new Version(1, 3, 61).hashCode());
        assertNotEquals(new Version(1, 3, 61), new Version(1, 61, 3));
        // A String with the same printed text is still unequal.
        assertNotEquals(new Version(1, 3, 61), "1.3.61");
    }

    @Test
    public void refusesPartsOutsideOneByte() {
        assertThrows(InvalidVersionException.class, () -> new Version(256, 0, 0));
        assertThrows(InvalidVersionException.class, () -> new Version(1, 256, 0));
        assertThrows(InvalidVersionException.class, () -> new Version(1, 3, -1));
        // 255 is the largest part accepted.
        assertEquals("255.255.255", new Version(255, 255, 255).toString());
    }
}
