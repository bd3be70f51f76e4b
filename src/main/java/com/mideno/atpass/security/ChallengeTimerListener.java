package com.mideno.atpass.security;

/**
 * This interface is used to call to the parties listening to the ended of a
 * timer.
 * 
 */
public interface ChallengeTimerListener {
   /**
    * Call this method if the challenged timer has passed.
    */
   void onChallengeTimeEplased();
}
