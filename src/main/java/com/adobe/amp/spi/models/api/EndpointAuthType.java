/*
 * Lists three endpoint authentication kinds: none, client authentication and secret.
 */
package com.adobe.amp.spi.models.api;

public enum EndpointAuthType {
	NONE, CLIENTAUTH, SECRET
}
