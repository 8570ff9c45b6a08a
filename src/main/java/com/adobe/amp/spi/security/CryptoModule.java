/*
 * Jackson module that gives every String bean property annotated Encrypted an encrypting
 * serializer and a decrypting deserializer. Both modifiers run when Jackson builds a bean's
 * serializer or deserializer, and both use the same isEncrypted test. The inner serializers ask
 * the security config for its encryptor on each value rather than capturing one, so a replaced
 * encryptor applies to every later read and write.
 */
package com.adobe.amp.spi.security;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.BeanDescription;
import com.fasterxml.jackson.databind.DeserializationConfig;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializationConfig;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.deser.BeanDeserializerBuilder;
import com.fasterxml.jackson.databind.deser.BeanDeserializerModifier;
import com.fasterxml.jackson.databind.deser.SettableBeanProperty;
import com.fasterxml.jackson.databind.introspect.AnnotatedMember;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.databind.ser.BeanPropertyWriter;
import com.fasterxml.jackson.databind.ser.BeanSerializerModifier;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Makes the shared JSON mapper write the String properties marked {@link Encrypted} encrypted, and
 * decrypt them when read, with the encryptor the security config holds at that moment.
 */
public class CryptoModule extends SimpleModule {

	private static final long serialVersionUID = 1L;

	/**
	 * Marked transient so Java serialization of the module skips it. The inner serializers reach
	 * the encryptor through it on every call.
	 */
	private final transient SecurityConfig securityConfig;

	public CryptoModule(SecurityConfig securityConfig) {
		super("CryptoModule");
		this.securityConfig = securityConfig;
		setSerializerModifier(new BeanSerializerModifier() {
			@Override
			public List<BeanPropertyWriter> changeProperties(SerializationConfig config, BeanDescription beanDesc,
					List<BeanPropertyWriter> beanProperties) {
				for (BeanPropertyWriter writer : beanProperties) {
					if (isEncrypted(writer.getMember(), writer.getType().getRawClass())) {
						writer.assignSerializer(new EncryptingSerializer());
					}
				}
				return beanProperties;
			}
		});
		setDeserializerModifier(new BeanDeserializerModifier() {
			@Override
			public BeanDeserializerBuilder updateBuilder(DeserializationConfig config, BeanDescription beanDesc,
					BeanDeserializerBuilder builder) {
				// Matches are collected first and replaced afterwards, because
				// addOrReplaceProperty changes the builder's properties while getProperties is
				// still being iterated.
				List<SettableBeanProperty> encrypted = new ArrayList<>();
				builder.getProperties().forEachRemaining(property -> {
					if (isEncrypted(property.getMember(), property.getType().getRawClass())) {
						encrypted.add(property);
					}
				});
				for (SettableBeanProperty property : encrypted) {
					// The true flag lets the copy that decrypts take the place of the existing
					// property of the same name.
					builder.addOrReplaceProperty(property.withValueDeserializer(new DecryptingDeserializer()), true);
				}
				return builder;
			}
		});
	}

	private static boolean isEncrypted(AnnotatedMember member, Class<?> type) {
		// Annotated properties of other types keep their default handling, because both
		// serializers work only with String values.
		return member != null && member.hasAnnotation(Encrypted.class) && type == String.class;
	}

	private class EncryptingSerializer extends JsonSerializer<Object> {
		@Override
		public void serialize(Object value, JsonGenerator gen, SerializerProvider serializers) throws IOException {
			// The cast holds because only String properties are given this serializer.
			gen.writeString(securityConfig.getEncryptor().encrypt((String) value));
		}
	}

	private class DecryptingDeserializer extends JsonDeserializer<Object> {
		@Override
		public Object deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
			// Reads the JSON value as text and hands it to the encryptor the config holds at that
			// moment.
			return securityConfig.getEncryptor().decrypt(p.getValueAsString());
		}
	}
}
