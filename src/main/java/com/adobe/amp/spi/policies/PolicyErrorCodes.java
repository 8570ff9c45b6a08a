/*
 * Collects the string codes that say why a policy rejected a request, grouped as JSON limits,
 * client address and HTTPS checks, policy lookup, XML entities, header, parameter and body limits,
 * and content type.
 */
package com.adobe.amp.spi.policies;

/**
 * Interface fields are implicitly public, static and final, so each constant is a compile-time
 * string that other classes can reference, or inherit by implementing the interface.
 */
public interface PolicyErrorCodes {

   /**
    * Constant names and their values are worded differently, for example CATEGORY_NOT_EXISTS holds
    * PolicyCategoryDoesNotExist, so a search for a code should use the value string.
    */
   public static final String JSON_NESTED_DEPTH_EXCEEDED = "JSONNestedDepthExceeded";
   public static final String JSON_OBJECT_ENTRY_COUNT_EXCEEDED = "JSONObjectEntryCountExceeded";
   public static final String JSON_ARRAY_ELEMENT_COUNT_EXCEEDED = "JSONArrayElementCountExceeded";
   public static final String JSON_OBJECT_ENTRYNAME_LENGTH_EXCEEDED = "JSONObjectEntryNameLengthExceeded";
   public static final String JSON_VALUE_LENGTH_EXCEEDED = "JSONValueLengthExceeded";
   public static final String JSON_PARSING_FAILURE = "JSONParsingFailure";
   public static final String IP_ADDRESS_NOT_ALLOWED = "IPAddressNotAllowed";
   public static final String CANT_DETERMINE_CLIENT_IP_ADDRESS = "CantDetermineClientIPAddress";
   public static final String HTTPS_IS_REQUIRED = "RequiresHTTPS";
   public static final String CATEGORY_NOT_EXISTS = "PolicyCategoryDoesNotExist";
   public static final String POLICY_NOT_EXISTS = "PolicyDoesNotExist";
   public static final String INVALID_POLICY = "PolicyInvalid";
   public static final String SYSTEM_ERROR = "SystemError";
   /**
    * This is the only XML-specific code, and its value begins with Xml even though the constant
    * name does not.
    */
   public static final String REMOTE_ENTITY_NOT_ALLOWED = "XmlRemoteEntityNotAllowed";
   public static final String TOO_MANY_REQUEST_HEADERS = "TooManyRequestHeaders";
   public static final String TOO_MANY_RESPONSE_HEADERS = "TooManyResponseHeaders";
   public static final String TOO_MANY_PARAMETERS = "TooManyParameters";
   public static final String LARGE_REQUEST_BODY_SIZE = "LargeRequestBodySize";
   public static final String LARGE_RESPONSE_BODY_SIZE = "LargeResponseBodySize";
   public static final String LARGE_REQUEST_HEADER_SIZE = "LargeRequestHeaderSize";
   public static final String LARGE_RESPONSE_HEADER_SIZE = "LargeResponseHeaderSize";
   public static final String CONTENT_TYPE_NOT_ALLOWED = "ContentTypeNotAllowed";
   public static final String MISSING_CONTENT_TYPE = "MissingContentType";
   public static final String INVALID_CONTENT_TYPE = "InvalidContentType";
   public static final String CANT_DETERMINE_CONTENT_TYPE = "CantDetermineContentType";
   /**
    * The value is spelled ContentTypeMisMatch with a capital M in the middle, so a case-sensitive
    * comparison must use that exact spelling.
    */
   public static final String CONTENT_TYPE_MISMATCH = "ContentTypeMisMatch";

}
