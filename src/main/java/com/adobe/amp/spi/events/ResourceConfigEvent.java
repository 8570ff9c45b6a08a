package com.adobe.amp.spi.events;

/**
 * A change to a configured resource: which kind of resource, what happened to it, and the
 * resource itself (with its former state on an update).
 *
 * Listeners register with an event of the resource type alone and are told of every event on
 * that type, so two events are equal when their resource types are.
 */
public class ResourceConfigEvent {

    public enum ResourceType {
        API, APPLICATION, SUBSCRIPTION, APIUSER
    }

    public enum ResourceEventType {
        ADD, UPDATE, DELETE, LOAD
    }

    private final ResourceType resourceType;
    private final ResourceEventType eventType;
    private Object eventData;
    private Object oldEventData;

    public ResourceConfigEvent(ResourceType resourceType) {
        this(resourceType, null);
    }

    public ResourceConfigEvent(ResourceType resourceType, ResourceEventType eventType) {
        this.resourceType = resourceType;
        this.eventType = eventType;
    }

    public ResourceType getResourceType() {
        return resourceType;
    }

    public ResourceEventType getEventType() {
        return eventType;
    }

    public Object getEventData() {
        return eventData;
    }

    public void setEventData(Object eventData) {
        this.eventData = eventData;
    }

    public Object getOldEventData() {
        return oldEventData;
    }

    public void setOldEventData(Object oldEventData) {
        this.oldEventData = oldEventData;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ResourceConfigEvent && ((ResourceConfigEvent) o).resourceType == resourceType;
    }

    @Override
    public int hashCode() {
        return resourceType == null ? 0 : resourceType.hashCode();
    }
}
