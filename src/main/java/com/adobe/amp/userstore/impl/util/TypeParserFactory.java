/*
 * Converts strings into Java values by looking up a parser keyed on the target class in a static
 * map that is filled once when the class loads. Boxed and primitive classes share one parser, and
 * the numeric parsers rethrow format errors as IllegalArgumentException. parseValue takes an array
 * of strings: for a non-array target it parses only the first element, and for an array target it
 * builds an array of the component type and parses each element into it. Unsupported target types
 * yield null rather than an error.
 */
package com.adobe.amp.userstore.impl.util;

import java.io.File;
import java.lang.reflect.Array;
import java.util.HashMap;
import java.util.Map;

import org.identityconnectors.common.security.GuardedString;

/**
 * Static convenience class for parsing strings back into java types.
 */
public class TypeParserFactory {

    /**
     * Keyed by both wrapper and primitive class so that int.class and Integer.class resolve to the
     * same parser; written only in the static block below.
     */
    private static Map<Class<?>, SimpleTypeParser<?>> simpleParsers = new HashMap<Class<?>, SimpleTypeParser<?>>();

    static {
        // Number parsing
        ByteTypeParser bt = new ByteTypeParser();
        simpleParsers.put(Byte.class, bt);
        simpleParsers.put(byte.class, bt);

        IntegerTypeParser it = new IntegerTypeParser();
        simpleParsers.put(Integer.class, it);
        simpleParsers.put(int.class, it);

        ShortTypeParser st = new ShortTypeParser();
        simpleParsers.put(Short.class, st);
        simpleParsers.put(short.class, st);

        LongTypeParser lt = new LongTypeParser();
        simpleParsers.put(Long.class, lt);
        simpleParsers.put(long.class, lt);

        FloatTypeParser ft = new FloatTypeParser();
        simpleParsers.put(Float.class, ft);
        simpleParsers.put(float.class, ft);

        DoubleTypeParser dt = new DoubleTypeParser();
        simpleParsers.put(Double.class, dt);
        simpleParsers.put(double.class, dt);

        // Other types
        BooleanTypeParser booleanTypeParser = new BooleanTypeParser();
        simpleParsers.put(Boolean.class, booleanTypeParser);
        simpleParsers.put(boolean.class, booleanTypeParser);

        CharacterTypeParser characterTypeParser = new CharacterTypeParser();
        simpleParsers.put(Character.class, characterTypeParser);
        simpleParsers.put(char.class, characterTypeParser);

        simpleParsers.put(File.class, new FileTypeParser());

        simpleParsers.put(String.class, new StringTypeParser());

        // guarded
        simpleParsers.put(GuardedString.class, new GuardedStringTypeParser());
    }

    public static <T> T parseValue(String[] values, Class<T> type) {
        Class<?> componentType = type.getComponentType();
        if (componentType == null) {
            // Only values[0] is parsed: extra elements are ignored, and an empty array throws
            // ArrayIndexOutOfBoundsException.
            return getValue(values, type);
        } else {
            // deal with arrays of supported simple types
            Object array = Array.newInstance(componentType, values.length);

            SimpleTypeParser<?> parser = getSimpleTypeParser(componentType);
            if (parser != null) {
                for (int i = 0; i < values.length; ++i) {
                    Array.set(array, i, parser.parse(values[i]));
                }

                @SuppressWarnings("unchecked") T ret = (T) array;
                return ret;
            }
        }
        // Reached when the component type has no parser, including arrays of arrays, so no partial
        // array is returned.
        return null;
    }

    public static <T> boolean isParserFound(Class<T> classType) {
        return getSimpleTypeParser(classType) != null;
    }

    private static <T> T getValue(String[] value, Class<T> type) {
        return getValue(value[0], type);
    }

    public static <T> T getValue(String value, Class<T> type) {
        // Returns null when no parser is registered for the type; exceptions thrown by the parser
        // reach the caller unchanged.
        SimpleTypeParser<?> parser = getSimpleTypeParser(type);
        if (parser != null) {
            @SuppressWarnings("unchecked") T t = (T) parser.parse(value);
            return t;
        }
        return null;
    }

    public static SimpleTypeParser<?> getSimpleTypeParser(Class<?> classType) {
        return simpleParsers.get(classType);
    }


    /**
     * Subclasses supply valueOf, and parse rethrows NumberFormatException as a plain
     * IllegalArgumentException with the original as its cause. A null value fails with
     * NullPointerException instead, which is not wrapped.
     */
    abstract static class NumberTypeParser<T extends Number> implements SimpleTypeParser<T> {

        public T parse(String value) {
            try {
                return valueOf(value);
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException(e);
            }
        }

        abstract T valueOf(String value);
    }

    static class ByteTypeParser extends NumberTypeParser<Byte> {
        public Byte valueOf(String value) {
            // Whitespace is trimmed first, so " 7 " parses to 7; out-of-range input such as "200"
            // fails as a format error.
            return Byte.valueOf(value.trim());
        }
    }

    static class IntegerTypeParser extends NumberTypeParser<Integer> {
        public Integer valueOf(String value) {
            return Integer.valueOf(value.trim());
        }
    }

    static class ShortTypeParser extends NumberTypeParser<Short> {
        public Short valueOf(String value) {
            return Short.valueOf(value.trim());
        }
    }

    static class LongTypeParser extends NumberTypeParser<Long> {
        public Long valueOf(String value) {
            return Long.valueOf(value.trim());
        }
    }

    static class FloatTypeParser extends NumberTypeParser<Float> {
        public Float valueOf(String value) {
            // No trim is needed here because Float.valueOf itself ignores leading and trailing
            // whitespace; the same holds for Double below.
            return Float.valueOf(value);
        }
    }

    static class DoubleTypeParser extends NumberTypeParser<Double> {
        public Double valueOf(String value) {
            return Double.valueOf(value);
        }
    }


    static class BooleanTypeParser implements SimpleTypeParser<Boolean> {
        public Boolean parse(String value) {
            // Never throws: only "true" in any letter case gives true, and every other string,
            // including null, gives false.
            return Boolean.valueOf(value);
        }
    }

    static class CharacterTypeParser implements SimpleTypeParser<Character> {
        public Character parse(String value) {
            // The string is not trimmed, so " a" is rejected, and so is an empty string; null
            // throws NullPointerException.
            if (value.length() == 1) {
                return value.charAt(0);
            }
            throw new IllegalArgumentException(value + " must only contain a single character.");
        }
    }

    static class FileTypeParser implements SimpleTypeParser<File> {
        public File parse(String value) {
            return new File(value.trim());
        }
    }

    static class StringTypeParser implements SimpleTypeParser<String> {
        public String parse(String value) {
            // Returned unchanged, so null stays null.
            return value;
        }
    }

    static class GuardedStringTypeParser implements SimpleTypeParser<GuardedString> {
        public GuardedString parse(String value) {
            // Built from the string's characters; null input throws NullPointerException.
            return new GuardedString(value.toCharArray());
        }
    }
}
