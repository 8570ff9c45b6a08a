package com.adobe.amp.web;

/**
 * A web application being put together for a BaseWebEngine; each engine takes its own kind.
 */
public interface WARBuilder {
}
