/*
 * Holds the string codes carried by TokenException. When a TokenException is built with a code and
 * no message, the code also becomes its message. Codes sharing a prefix form a group, such as
 * 9100xx for token and code checks.
 */
package com.mideno.atpass.exception;

/**
 * Error and exception codes used by {@link TokenException}.
 */
public class CodeConstant {
   public static final String ERROR_INVALID_RETRIEVAL_CODE = "910001";
   public static final String ERROR_TOKEN_NOT_EXISTS = "910002";
   public static final String ERROR_TOKEN_NOT_ACTIVATED = "910003";
   public static final String ERROR_TOKEN_HAS_ACTIVATED = "910004";
   public static final String ERROR_TOKEN_ALREADY_EXISTS = "910005";
   public static final String ERROR_CONFIRMATION_CODE_NOT_MATCH = "910006";

   public static final String ERROR_FAIL_GEN_OTP = "920001";

   /**
    * PinManager.verifyPin throws this code while its penalty timer is running.
    */
   public static final String ERROR_PIN_PENALTY_EXISTS = "930001";

   // crypto util errors
   public static final String EXCEPTION_CRYPTO_PROBLEM = "980002";
   public static final String EXCEPTION_IO_ERROR = "980008";

   // internal program error
   public static final String EXCEPTION_UNCLASSIFIED_PROBLEM = "909901";
   // datasource exception
   public static final String EXCEPTION_DATASOURCE_PROBLEM = "900002";
}
