package com.adobe.amp.scripting.drops;

/**
 * Base Drop class
 * 
 *
 */
public class AbstractDrop {
}
