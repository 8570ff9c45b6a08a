/*
 * Names the four credential fields of an application. Each constant has a short suffix and an
 * identifier flag that is true for every constant except CLIENTSECRET.
 */
package com.adobe.amp.spi.models.user;

public enum SecretKeyType {

   APPKEY("papk"), SANDBOXAPPKEY("sapk"), CLIENTSECRET(false, "cls"), CLIENTID("cld");
   private String suffix;
   private boolean isIdentifier;

   private SecretKeyType(String suffix) {
      this(true, suffix);
   }

   private SecretKeyType(boolean isIdentifier, String suffix) {
      this.isIdentifier = isIdentifier;
      this.suffix = suffix;
   }

   public String getSuffix() {
      return suffix;
   }

   public boolean isIdentifier() {
      return isIdentifier;
   }

   /**
    * Matches env and type ignoring case: prod accepts api, clientid and clientsecret, while
    * sandbox accepts only api, so get("sandbox", "clientid") returns null. A null env throws
    * NullPointerException, and so does a null type when env is prod or sandbox.
    */
   public static SecretKeyType get(String env, String type) {
      if (env.equalsIgnoreCase("prod")) {
         if (type.equalsIgnoreCase("api"))
            return APPKEY;
         else if (type.equalsIgnoreCase("clientid"))
            return CLIENTID;
         else if (type.equalsIgnoreCase("clientsecret"))
            return CLIENTSECRET;
      }
      else if (env.equalsIgnoreCase("sandbox")) {
         if (type.equalsIgnoreCase("api"))
            return SANDBOXAPPKEY;
      }
      return null;
   }

}
