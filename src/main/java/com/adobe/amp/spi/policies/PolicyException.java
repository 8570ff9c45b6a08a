/*
 * Unchecked exception that carries a policy error code and an optional StatusCode;
 * PolicyChain.execute throws it when a policy fails.
 */
package com.adobe.amp.spi.policies;

import com.adobe.amp.spi.api.StatusCode;

public class PolicyException extends RuntimeException {

	private static final long serialVersionUID = -3288891115862880519L;
   private String errorCode;
   private StatusCode status;

   public PolicyException(String errorCode, String message) {
      super(message);
      this.errorCode = errorCode;
   }

   public PolicyException(String errorCode, String message, Throwable t) {
      super(message, t);
      this.errorCode = errorCode;
   }

   public PolicyException(String errorCode, String message, Throwable t, StatusCode status) {
      super(message, t);
      this.errorCode = errorCode;
      this.status = status;
   }

   public String getErrorCode() {
      return this.errorCode;
   }

   /**
    * Falls back to SERVER_ERROR whenever status is null, which is always the case after the two-
    * and three-argument constructors; getStatus applies the same fallback.
    */
   public int getStatusCode() {
      return status != null ? status.getStatus() : StatusCode.SERVER_ERROR.getStatus();
   }

   public StatusCode getStatus() {
      return status != null ? status : StatusCode.SERVER_ERROR;
   }
}
