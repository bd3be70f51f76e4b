package com.mideno.atpass.exception;

/**
 * This exception indicates that the data source failed to read or write the
 * stored data.
 */
public class DataAccessException extends Exception {

   public DataAccessException(String message, Throwable cause) {
      super(message, cause);
   }
}
