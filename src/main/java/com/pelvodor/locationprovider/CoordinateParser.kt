package com.pelvodor.locationprovider

import java.util.StringTokenizer

object CoordinateParser {

    /**
     * Parses coordinates in one of:
     * <ul>
     * <li>[dd]</li>
     * <li>[ddd*mm]</li>
     * <li>[ddd*mm*ss]</li>
     * </ul>
     *
     * ddd from 0 to 180<br></br>
     * mm from 0 to 59<br></br>
     * ss from 0 to 59<br></br>
     * prefixing with minus is allowed, e.g. [-dd], [-ddd*mm*ss]
     *
     * @param coordinate in decimal degrees or in dms format; only a lone degrees value, the minutes of [ddd*mm]
     * and the seconds may have fractions
     * @return coordinate in decimal degrees, 0 for a blank string
     * @throws IllegalArgumentException for incorrect coordinates
     */
    fun parseCoordinate(coordinate: String): Double {
        // A blank string means 0, not an error.
        if (coordinate.isBlank()) {
            return 0.0
        }
        var sign = 1.0
        val coord =
                if (coordinate[0] == '-') {
                    sign = -1.0
                    coordinate.substring(1)
                } else {
                    coordinate
                }
        // StringTokenizer folds repeated separators, so "12**30" reads like "12*30".
        val st = StringTokenizer(coord, "*")

        try {
            val len = st.countTokens()
            val degrees: Double
            var minutes = 0.0
            var seconds = 0.0

            // Reached for "-" alone or only separators.
            if (len < 1) {
                throw IllegalArgumentException("coordinate=$coord")
            }
            val degreesToken = st.nextToken()
            if (len == 1) {
                val value = degreesToken.toDouble()
                // 180 is accepted only with the minus, so "-180" parses and "180" throws.
                if (value > 180 || value == 180.0 && sign > 0) {
                    throw IllegalArgumentException("coordinate=$coord")
                }
                return sign * value
            }
            val minutesToken = st.nextToken()
            // Degrees must be whole in the dms forms, e.g. "12*30" gives 12.5.
            degrees = degreesToken.toInt().toDouble()
            if (st.hasMoreTokens()) {
                // With seconds present, minutes must be whole, e.g. "-12*30*36" gives -12.51.
                minutes = minutesToken.toInt().toDouble()
                seconds = st.nextToken().toDouble()
            } else {
                minutes = minutesToken.toDouble()
            }

            // "-180*0*0" is the one form allowed to reach 180 degrees.
            if (sign < 0 && degrees == 180.0 && minutes == 0.0 && seconds == 0.0) {
            } else if (degrees < 0 || degrees >= 180) {
                throw IllegalArgumentException("coordinate=$coord")
            }

            if (minutes < 0 || minutes >= 60) {
                throw IllegalArgumentException("coordinate=$coord")
            }

            if (seconds < 0 || seconds >= 60) {
                throw IllegalArgumentException("coordinate=$coord")
            }

            return sign * (degrees + minutes / 60 + seconds / 3600)

        } catch (e: NumberFormatException) {
            // Callers see one exception type for every bad input.
            throw IllegalArgumentException("coordinate=$coord")
        }
    }

}
