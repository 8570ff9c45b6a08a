package com.adobe.amp.spi.developerportal;

import com.adobe.amp.spi.Service;

/**
 * The developer portal service, looked up in the service repository under "DeveloperPortalService".
 */
public interface DeveloperPortalService extends Service {
}
