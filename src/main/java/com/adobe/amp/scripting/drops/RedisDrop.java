package com.adobe.amp.scripting.drops;

import com.adobe.amp.spi.scripting.ScriptDrop;

/**
 * Script drop registered under the name "redis"
 * 
 *
 */
@ScriptDrop(value = "redis")
public class RedisDrop {
}
