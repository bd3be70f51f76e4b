package com.mideno.atpass.security;

/**
 * Use to notify the listeners registered to this object the timer has ticked
 * after each time past.
 */
public interface ChallengeTimeCountDownListener {
   /**
    * When the timer has ticked, call for time change (either increase or
    * decrease).
    * @param months
    *          number of months left to the challenge end date.
    * @param days
    *          number of days left to the challenge end date.
    * @param hours
    *          number of hours left to the challenge end date.
    * @param minutes
    *          number of minutes left to the challenge end date.
    * @param seconds
    *          number of seconds left to the challenge end date.
    */
   void onTimeTickChange(int months, int days, int hours, int minutes,
         int seconds);
}
