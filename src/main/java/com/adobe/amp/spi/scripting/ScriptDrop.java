package com.adobe.amp.spi.scripting;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Kept at runtime and allowed only on types, so it can be read by reflection from a class. The
 * name has no default and must always be given.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ScriptDrop
{
    /**
     * The drop name.
     * @return the name of the drop.
     */
    String value();
}
