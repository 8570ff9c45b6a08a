/*
 * Static helpers for a Redis-backed user store: they drop null and empty entries from string lists
 * and arrays, swap between the account and group object classes, strip a per-class key prefix from
 * an identifier, and produce UTC epoch-second values as longs or strings. The methods are
 * independent and hold no state.
 */
package com.adobe.aap.userstore.bundles.redis.util;

import com.adobe.aap.userstore.bundles.redis.RedisConfiguration;

import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.identityconnectors.framework.common.objects.ObjectClass;

public final class Utils {

	/**
	 * Adapts a list of Object to a list of String.
	 *
	 * @param values
	 *            the values
	 * @return the list
	 */
	public static List<String> adapt(final List<Object> values) {
		// A null list yields null, not an empty list.
		if (values != null) {
			final List<String> strings = new ArrayList<String>();

			for (final Object object : values) {
				if (object != null) {
					// Any non-String element makes this cast throw ClassCastException.
					final String objValue = (String) object;
					// Only empty strings are skipped, not whitespace: ["a", null, "", " "] becomes
					// ["a", " "].
					if (objValue.length() > 0) {
						strings.add(objValue);
					}
				}
			}
			return strings;
		}
		return null;
	}

	public static String[] listToArray(final List<String> input) {
		return input.toArray(new String[input.size()]);
	}

	public static String[] RemoveBlankValues(final String[] input) {
		// The result is a new array holding only the non-null, non-empty entries, in their
		// original order.
		return Arrays.stream(input).filter(s -> (s != null && s.length() > 0)).toArray(String[]::new);
	}

	/**
	 * Returns the opposite of the specified object class.
	 *
	 * @param oClass
	 * @return ObjectClass.Group for ObjectClass.Account and vice versa
	 */
	public static ObjectClass getOpposite(final ObjectClass oClass) {
		// Anything other than ACCOUNT, including GROUP, null or any other class, maps to ACCOUNT.
		if (ObjectClass.ACCOUNT.equals(oClass)) {
			return ObjectClass.GROUP;
		} else {
			return ObjectClass.ACCOUNT;
		}
	}

	public static String removeKeyPrefix(final String uid, final ObjectClass oClass, final RedisConfiguration config) {
		final String prefix = config.getKeyPrefix(oClass);
		// The prefix is removed only at the start: with prefix "user:", "user:42" becomes "42" and
		// "42" is returned unchanged.
		if (uid.startsWith(prefix)) {
			return uid.substring(prefix.length());
		}
		return uid;
	}

	public static String getUTCEpoch(final long plusSeconds) {
		// A negative plusSeconds gives a time in the past; the result is whole seconds since the
		// epoch, as a decimal string.
		final ZonedDateTime plusUtc = ZonedDateTime.now(ZoneOffset.UTC).plusSeconds(plusSeconds);
		return Long.toString(plusUtc.toInstant().getEpochSecond());
	}

	public static long getCurrentUTCEpoch() {
		final ZonedDateTime utc = ZonedDateTime.now(ZoneOffset.UTC);
		return utc.toInstant().getEpochSecond();
	}

	public static String getCurrentUTCTime() {
		return Long.toString(getCurrentUTCEpoch());
	}

	/**
	 * Null, empty or non-numeric text makes parseLong throw NumberFormatException, so each of
	 * those returns null.
	 */
	public static Long getLong(final String value) {
		try {
			final Long longValue = Long.parseLong(value);
			return longValue;
		} catch (final NumberFormatException e) {
			return null;
		}
	}
}
