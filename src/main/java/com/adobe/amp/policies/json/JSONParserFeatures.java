/*
 * Reads the parser leniency switches of a JSON policy from its config map. Each getter checks one
 * fixed key.
 */
package com.adobe.amp.policies.json;

import java.util.Map;

/**
 * The non-standard JSON a policy lets through, each off unless its config is true.
 */
public class JSONParserFeatures {

    private final Map<String, Object> configs;

    public JSONParserFeatures(Map<String, Object> configs) {
        this.configs = configs;
    }

    public boolean isAllowComments() {
        return isSet("allowComments");
    }

    public boolean isAllowUnquotedFieldNames() {
        return isSet("allowUnquotedFieldNames");
    }

    public boolean isAllowUnquotedControlChars() {
        return isSet("allowUnquotedControlChars");
    }

    public boolean isAllowBackSlashEscapingAnyCharacter() {
        return isSet("allowBackSlashEscapingAnyCharacter");
    }

    public boolean isAllowNumericLeadingZeroes() {
        return isSet("allowNumericLeadingZeroes");
    }

    public boolean isAllowSingleQuotes() {
        return isSet("allowSingleQuotes");
    }

    public boolean isDuplicateDetection() {
        return isSet("duplicateDetection");
    }

    private boolean isSet(String name) {
        // String.valueOf turns a missing key into "null", and parseBoolean is true only for "true"
        // in any letter case. So Boolean.TRUE or "TRUE" enables a switch, while 1 or "yes" do not.
        // A null map disables every switch.
        return configs != null && Boolean.parseBoolean(String.valueOf(configs.get(name)));
    }
}
