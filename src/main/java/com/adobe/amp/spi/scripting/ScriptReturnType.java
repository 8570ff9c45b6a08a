package com.adobe.amp.spi.scripting;

/**
 * Describes the function or method return type.
 **/
public class ScriptReturnType
{
    //
    // The return type.  Can be a List or a primitive or a pojo.
    //
    private final Class<?> returnType;
    //
    // The generic type.  For a List<String>, String would be the value.
    //
    private final Class<?> genericType;

    /**
     * Neither argument is checked. For a List<String> result, pass List.class and String.class.
     */
    public ScriptReturnType(Class<?> returnType, Class<?> genericType)
    {
        this.returnType = returnType;
        this.genericType = genericType;
    }

    
    /**
     * Returns the return type.
     **/
    public Class<?> getReturnType() {
        return returnType;
    }


    /**
     * Returns the generic type.
     **/
    public Class<?> getGenericType() {
        return genericType;
    }
}
