package com.adobe.amp.spi.notification;

import com.adobe.amp.spi.AbstractServiceProvider;
import com.adobe.amp.spi.ServiceException;
import com.adobe.amp.spi.ServiceRepository;

/**
 * Creates the notification service. It reads the notification and mail settings through the
 * config service it is given, so there is nothing more to configure.
 */
public class NotificationServiceProvider extends AbstractServiceProvider<NotificationService> {

    public NotificationServiceProvider(ServiceRepository serviceRepository) {
        super(serviceRepository);
    }

    @Override
    public void configure(NotificationService service) throws ServiceException {
    }

    @Override
    public Class<NotificationService> getServiceClass() {
        return NotificationService.class;
    }

    @Override
    public String getServiceName() {
        return "NotificationService";
    }
}
