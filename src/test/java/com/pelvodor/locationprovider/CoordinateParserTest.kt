/*
 * Checks CoordinateParser's two forms: decimal degrees, and degrees, minutes and seconds joined by
 * '*'. For example "-12*30*36" is -(12 + 30/60 + 36/3600) = -12.51.
 */
package com.pelvodor.locationprovider

import com.pelvodor.locationprovider.CoordinateParser.parseCoordinate
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.junit.Test

class CoordinateParserTest {
    @Test
    fun readsDegreesAndDmsForms() {
        assertEquals(0.0, parseCoordinate(" "), 0.0)
        assertEquals(48.1, parseCoordinate("48.1"), 1e-9)
        assertEquals(-180.0, parseCoordinate("-180"), 0.0)
        assertEquals(12.5, parseCoordinate("12*30"), 1e-9)
        assertEquals(12.5125, parseCoordinate("12*30.75"), 1e-9)
        assertEquals(-12.51, parseCoordinate("-12*30*36"), 1e-9)
        assertEquals(-180.0, parseCoordinate("-180*0*0"), 0.0)
    }

    @Test
    fun refusesValuesOutOfBoundsAndFractionsWhereNotAllowed() {
        // The bounds are -180 inclusive to 180 exclusive, minutes and seconds must be under 60,
        // and only the last part may have a fraction; the message drops a leading minus.
        for (bad in listOf("180", "180.5", "180*0*0", "-180*0*1", "12*60", "12*30*60", "12.5*30", "12*30.5*10", "-", "**", "abc")) {
            try {
                parseCoordinate(bad)
                fail("accepted $bad")
            } catch (e: IllegalArgumentException) {
                assertEquals("coordinate=${bad.removePrefix("-")}", e.message)
            }
        }
    }
}
