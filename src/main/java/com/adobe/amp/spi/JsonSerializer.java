/*
 * Converts Java objects to and from JSON text through one static Jackson ObjectMapper shared by
 * every caller. The static block configures it once: reads skip JSON properties the target class
 * lacks, and objects with no serializable properties are written as empty JSON objects instead of
 * failing.
 */
package com.adobe.amp.spi;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.Module;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.io.IOException;
import java.io.InputStream;

/**
 * A ready to use class to marshall java entities to
 * json and vice versa
 *
 */
public class JsonSerializer {

	private static ObjectMapper objectMapper = new ObjectMapper();
	
	static {
		objectMapper.configure(
				DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
		
		objectMapper.configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);
	}
	public static String serializeObject(Object objToSerialize)
			throws JsonProcessingException {

		return objectMapper.writeValueAsString(objToSerialize);

	}

	public static <T> T deSerializeObject(String stringToDeserialize,
			Class<T> classType) throws JsonParseException,
			JsonMappingException, IOException {
		T object = objectMapper.readValue(stringToDeserialize, classType);
		return object;
	}

	public static <T> T deSerializeObject(InputStream stream,
			Class<T> classType) throws JsonParseException,
			JsonMappingException, IOException {
		T object = objectMapper.readValue(stream, classType);
		return object;
	}
	
	/**
	 * Modules are added to the shared mapper, so they change every later call in the JVM; register
	 * them before the reads and writes that need them.
	 */
	public static void registerModules(Module... modules){
		objectMapper.registerModules(modules);
	}
}
