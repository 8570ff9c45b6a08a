/*
 * Stand-in for the InstallAnywhere runtime's installer proxy, which no registry serves; holds
 * only the members the custom actions and the installer utilities (com.adobe.utils) call. It keeps
 * the installer variables by name, without the dollar signs, and the errors the actions log.
 */
package com.zerog.ia.api.pub;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class InstallerProxy {
    private static final Pattern VARIABLE = Pattern.compile("\\$([A-Za-z0-9_]+)\\$");

    final Map<String, Object> variables = new TreeMap<>();
    private final List<String> errors = new ArrayList<>();

    /**
     * Sets the variable, named with or without its dollar signs, and returns its former value.
     */
    public Object setVariable(String name, Object value) {
        return variables.put(name.replace("$", ""), value);
    }

    /**
     * Replaces each $NAME$ in the text with the variable's value, itself substituted; a variable
     * that is not set gives the empty string.
     */
    public String substitute(String text) {
        return substitute(text, 0);
    }

    private String substitute(String text, int depth) {
        Matcher matcher = VARIABLE.matcher(text);
        StringBuilder result = new StringBuilder();
        while (matcher.find()) {
            Object value = variables.get(matcher.group(1));
            String resolved = value == null ? "" : depth < 10 ? substitute(value.toString(), depth + 1) : value.toString();
            matcher.appendReplacement(result, Matcher.quoteReplacement(resolved));
        }
        return matcher.appendTail(result).toString();
    }

    /**
     * The installer's text for the key, kept among the variables under that name; the key itself
     * when there is none.
     */
    public String getValue(String key) {
        Object value = variables.get(key);
        return value == null ? key : value.toString();
    }

    /**
     * The errors logged so far, for the host.
     */
    public List<String> getErrors() {
        return errors;
    }

    /**
     * The error log service: each error logged through it is kept, as "description: message".
     */
    public Object getService(Class type) {
        if (type != CustomError.class)
            return null;
        return new CustomError() {
            private String description = "";
            private final StringBuilder message = new StringBuilder();

            public void setLogDescription(String text) {
                description = text;
            }

            public void appendMessage(String text) {
                message.append(text);
            }

            public void log() {
                errors.add(description + ": " + message);
            }
        };
    }
}
