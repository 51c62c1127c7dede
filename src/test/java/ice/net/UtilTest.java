/*
 * Checks that Util.parseDate reads both the comma-and-space and dashed HTTP date forms with GMT or
 * CST zones, and returns null for unparseable text and for null.
 */
package ice.net;

import static org.junit.jupiter.api.Assertions.*;

import java.time.Instant;

import org.junit.jupiter.api.Test;

class UtilTest {

    private static long at(String instant) {
        return Instant.parse(instant).toEpochMilli();
    }

    @Test
    void parsesTheHttpDateForms() {
        // CST is taken as six hours behind UTC, so 05:39:26 CST equals 11:39:26Z.
        assertEquals(at("1998-07-08T11:39:26Z"), Util.parseDate("Wed, 08 Jul 1998 05:39:26 CST").getTime());
        assertEquals(at("1998-07-08T05:39:26Z"), Util.parseDate("Wed, 08 Jul 1998 05:39:26 GMT").getTime());
        assertEquals(at("1998-07-08T11:39:26Z"), Util.parseDate("Wednesday, 08-Jul-98 05:39:26 CST").getTime());
        assertEquals(at("1998-07-08T05:39:26Z"), Util.parseDate("Wednesday, 08-Jul-98 05:39:26 GMT").getTime());
        assertNull(Util.parseDate("yesterday"));
        assertNull(Util.parseDate(null));
    }
}
