/*
 * Converts clock readings to hand angles and back: 6° per second or minute and 30° per hour, with
 * fractions carried. For example, 3:30 puts the hour hand at (3 + 30/60) × 30 = 105°. Nothing
 * wraps: hour 13 gives 390°.
 */
package com.angles;

/**
 * Clock hand angles in degrees, 0 at twelve o'clock and growing clockwise.
 */
public class HandAngles {

    public static float secondToAngle(float second) {
        return second * 6.0F;
    }

    public static float minuteToAngle(float minute) {
        return minute * 6.0F;
    }

    public static float hourToAngle(float hour) {
        return hour * 30.0F;
    }

    public static float minuteAndSecondToAngle(float minute, float second) {
        return (minute + second / 60.0F) * 6.0F;
    }

    public static float hourAndMinuteToAngle(float hour, float minute) {
        return (hour + minute / 60.0F) * 30.0F;
    }

    public static float angleToMinute(float angle) {
        return angle / 6.0F;
    }

    public static float angleToHour(float angle) {
        return angle / 30.0F;
    }
}
