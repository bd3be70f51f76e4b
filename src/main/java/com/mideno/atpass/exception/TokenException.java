package com.mideno.atpass.exception;

/**
 * This exception indicate there are some exception happened inside tokens
 * class. Result of this exception are different according to the code of that.
 */
public class TokenException extends Exception {
   private String code;

   /**
    * Main constructor, to initialize the exception
    * @param code
    *          the code of code
    * @param message
    *          the message of the code
    * @param cause
    *          the exception that end this exception
    */
   public TokenException(String code, String message, Throwable cause) {
      super(message, cause);
      this.code = code;
   }

   public TokenException(String code, Throwable cause) {
      this(code, code, cause);
   }

   public TokenException(String code, String message) {
      this(code, message, null);
   }

   public TokenException(String code) {
      this(code, code, null);
   }

   public String getCode() {
      return code;
   }
}
