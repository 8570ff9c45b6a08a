package com.adobe.amp.spi.util;

import com.adobe.amp.spi.Service;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;

public class ServiceProviderUtils {

    /**
     * Retrieve an iterator to all available service providers for the given class.
     *
     * @param providerClass to retrieve providers for
     * @param <T>           the expected class object type
     * @return an iterator of instances
     */
    public static <T> Iterator<? extends T> getServiceProviders(Class<? extends T> providerClass) {
        // Uses the thread context class loader; providers are only instantiated as the iterator
        // advances.
        ServiceLoader<? extends T> loader = ServiceLoader.load(providerClass);
        return loader.iterator();
    }

    /**
     * Retrieve all available service providers for the given class
     * and inject the core service implementations at runtime if possible.
     *
     * @param providerClass        to retrieve providers for
     * @param availableServicesMap core services to inject, may be null
     * @param <T>                  the expected class object type
     * @return a list of instances
     */
    public static <T> List<T> getServiceProviders(
            Class<? extends T> providerClass,
            Map<Class<? extends Service>, Service> availableServicesMap) {

        Iterator<? extends T> iterator = getServiceProviders(providerClass);
        List<T> providers = new ArrayList<T>();

        // Each provider is created here, so a provider whose construction fails surfaces as an
        // error from the iterator.
        while (iterator.hasNext()) {
            T provider = iterator.next();
            // With a null map, providers are returned exactly as ServiceLoader built them.
            if (availableServicesMap != null) {
                // try to inject core services
                injectCoreServices(provider, availableServicesMap);
            }
            providers.add(provider);
        }
        return providers;
    }

    // Fields injection, walking up the class hierarchy
    @SuppressWarnings("unchecked")
    private static <T> void injectCoreServices(
            T provider,
            Map<Class<? extends Service>, Service> availableServicesMap) {
        Class<?> currentClass = provider.getClass();
        // Visits the concrete class and then each superclass up to Object, so private fields
        // declared in base classes are injected too.
        do {
            for (Field field : currentClass.getDeclaredFields()) {
                injectCoreService(provider, field, availableServicesMap);
            }
            currentClass = currentClass.getSuperclass();
        } while (currentClass != null && !currentClass.isInterface());
    }

    private static <T> void injectCoreService(
            T provider,
            Field field,
            Map<Class<? extends Service>, Service> availableServicesMap) {
        // Only fields declared with a Service subtype are considered; all other fields are left
        // untouched.
        if (Service.class.isAssignableFrom(field.getType())) {
            Service serviceToInject = getServiceToInject(field, availableServicesMap);
            // Any value the field already holds is overwritten, and fields with no matching
            // service keep their value.
            if (serviceToInject != null) {
                boolean isAccessible = field.isAccessible();
                field.setAccessible(true);
                try {
                    field.set(provider, serviceToInject);
                } catch (IllegalAccessException ex) {
                    throw new RuntimeException(ex);
                }
                // Restores the original accessibility flag after a successful set.
                field.setAccessible(isAccessible);
            }
        }
    }

    // first available service whose key type is assignable from the field type and whose
    // instance fits the field
    private static Service getServiceToInject(Field field,
                                              Map<Class<? extends Service>, Service> availableServicesMap) {
        // The map's iteration order decides which entry wins when several keys are supertypes of
        // the field type.
        for (Map.Entry<Class<? extends Service>, Service> entry : availableServicesMap.entrySet()) {
            if (entry.getKey().isAssignableFrom(field.getType())
                    && field.getType().isInstance(entry.getValue())) {
                return entry.getValue();
            }
        }
        return null;
    }
}
