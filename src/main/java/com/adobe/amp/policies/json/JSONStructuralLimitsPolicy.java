/*
 * Enforces configurable structural limits on a JSON payload, failing when a key name, scalar
 * value, object entry count, array element count or nesting depth goes over its bound. applyPolicy
 * and test each build a Jackson streaming parser over the payload, set up from the policy's parser
 * features, and pass the first token to processJSONValue with depth 0. processJSONValue,
 * processJSONObject and processJSONArray then call each other token by token on that one shared
 * parser, so validation stops at the first violation. Limit violations surface as JSONException
 * subtypes and malformed input as JsonParseException; applyPolicy turns these into a failed result
 * and test turns them into a PolicyException.
 */
package com.adobe.amp.policies.json;

import com.adobe.amp.policies.Messages;
import com.adobe.amp.policies.json.exception.JSONArrayElementCountExceededException;
import com.adobe.amp.policies.json.exception.JSONException;
import com.adobe.amp.policies.json.exception.JSONNestedDepthExceededException;
import com.adobe.amp.policies.json.exception.JSONObjectEntryCountExceededException;
import com.adobe.amp.policies.json.exception.JSONObjectEntryNameLengthExceededException;
import com.adobe.amp.policies.json.exception.JSONValueLengthExceededException;
import com.adobe.amp.spi.api.APIContext;
import com.adobe.amp.spi.api.APIRequest;
import com.adobe.amp.spi.api.StatusCode;
import com.adobe.amp.spi.policies.Condition;
import com.adobe.amp.spi.policies.ConditionalPolicy;
import com.adobe.amp.spi.policies.PolicyData;
import com.adobe.amp.spi.policies.PolicyException;
import com.adobe.amp.spi.policies.PolicyMetadata;
import com.adobe.amp.spi.policies.PolicyResult;
import com.adobe.amp.spi.policies.ValidatingPolicy;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonLocation;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;

/**
 * A limit that is absent from the policy data disables its check. A limit that is present is
 * compared with a strict greater-than, so a value equal to the limit passes.
 */
public class JSONStructuralLimitsPolicy extends ConditionalPolicy implements ValidatingPolicy {

    /**
     * Pattern formatted with the line and column of the offending token, then appended to
     * parse-failure messages.
     */
    private static final String LINE_COLUMN_MSG = Messages.getString("JSONStructuralLimitsPolicy.lineColumnNumbers");

    private JSONStructuralLimitsPolicyData policyData;

    private JsonFactory factory;

    public JSONStructuralLimitsPolicy(Condition condition, PolicyData policyData) {
        super(policyData,condition);
        // Typed view over the raw configs; getPolicyData rebuilds its result from these configs.
        this.policyData = new JSONStructuralLimitsPolicyData(policyData.getConfigs());
        // One factory serves every call, and each call creates its own parser from it.
        factory = new JsonFactory();
    }

    @Override
    public PolicyMetadata getMetadata() {
        return JSONStructuralLimitsPolicyProvider.policyMetadata;
    }

    @Override
    public PolicyResult applyPolicy(APIContext ctx) {
        JsonParser parser= null;
        try {
            parser = getJSONParser(ctx);
            // Validate the root JSON value
            processJSONValue(parser.nextToken(), parser, 0);
            return PolicyResult.next();
        } catch (JSONException e) {
            return PolicyResult.fail(e.getStatus(), e.getErrorCode(), e.getMessage());
        } catch (JsonParseException e) {
            // JsonParseException extends IOException, so this catch must stay before the
            // IOException one. The location comes from the current token when a parser exists, and
            // otherwise from the exception itself.
            return PolicyResult.fail(StatusCode.BAD_REQUEST, "JSONParsingFailure", addLineColumnNumbers(Messages.getString("JSONStructuralLimitsPolicy.JSONParseFailure"), parser != null ? getLocation(parser) : e.getLocation()),e);
        } catch (IOException cause) {
            // Any other read failure, such as a failing payload stream, becomes a system error.
            return PolicyResult.fail("SystemError", Messages.getString("JSONStructuralLimitsPolicy.SYSTEM_ERROR"),cause);
        }
    }

    @Override
    public void test(APIRequest request) throws PolicyException {
        try {
            // Runs the same validation as applyPolicy, but always on a request payload, and throws
            // failures as PolicyException instead of returning them.
            JsonParser parser = getJSONParser(request.getStreamPayload());
            processJSONValue(parser.nextToken(), parser, 0);
        } catch (JSONException e) {
            throw new PolicyException(e.getErrorCode(), e.getMessage());
        } catch (JsonParseException e) {
            // Unlike applyPolicy, the location here is always taken from the exception.
            throw new PolicyException("JSONParsingFailure", addLineColumnNumbers(Messages.getString("JSONStructuralLimitsPolicy.JSONParseFailure"), e.getLocation()));
        } catch (IOException cause) {
            throw new PolicyException("SystemError", Messages.getString("JSONStructuralLimitsPolicy.SYSTEM_ERROR"),cause);
        }
    }

    protected JsonParser getJSONParser(APIContext ctx) throws JsonParseException, IOException {
        return getJSONParser(getInputStream(ctx));
    }

    private JsonParser getJSONParser(InputStream payload) throws JsonParseException, IOException {
        JsonParser parser = factory.createParser(payload);
        JSONParserFeatures parserFeatures = policyData.getParserFeatures();
        parser.configure(JsonParser.Feature.ALLOW_COMMENTS, parserFeatures.isAllowComments());
        parser.configure(JsonParser.Feature.ALLOW_UNQUOTED_FIELD_NAMES, parserFeatures.isAllowUnquotedFieldNames());
        parser.configure(JsonParser.Feature.ALLOW_UNQUOTED_CONTROL_CHARS, parserFeatures.isAllowUnquotedControlChars());
        parser.configure(JsonParser.Feature.ALLOW_BACKSLASH_ESCAPING_ANY_CHARACTER, parserFeatures.isAllowBackSlashEscapingAnyCharacter());
        parser.configure(JsonParser.Feature.ALLOW_NUMERIC_LEADING_ZEROS, parserFeatures.isAllowNumericLeadingZeroes());
        parser.configure(JsonParser.Feature.ALLOW_SINGLE_QUOTES, parserFeatures.isAllowSingleQuotes());
        // With duplicate detection on, a repeated key in one object becomes a JsonParseException,
        // so it is reported as a parsing failure rather than as a limit error.
        parser.configure(JsonParser.Feature.STRICT_DUPLICATE_DETECTION, parserFeatures.isDuplicateDetection());
        return parser;
    }

    protected InputStream getInputStream(APIContext ctx) throws IOException {
        switch(ctx.getFlowState().getFlow()) {
            case REQUEST:
                return ctx.getRequest().getStreamPayload();
            default:
                // Every flow other than REQUEST reads the response payload.
                return ctx.getResponse().getPayloadAsStream();
        }
    }

    /**
     * Parses and validates the JSON Object
     *
     * @param parser
     * @param depth : A counter for maintaining nesting depth of the json object
     * @throws IOException
     */
    private void processJSONObject(JsonParser parser, int depth) throws IOException {
        // Reads one key per pass. The loop ends at END_OBJECT, or at any token that is not a key,
        // including null at end of input.
        while (parser.isClosed() == false) {
            JsonToken token = parser.nextToken();
            if (JsonToken.END_OBJECT.equals(token) || JsonToken.FIELD_NAME.equals(token) == false) {
                break;
            }
            // Check for MaxKeyNameLengthPerObject
            if (policyData.getMaxKeyNameLength().isPresent() && parser.getCurrentName().length() > policyData.getMaxKeyNameLength().getAsInt()) {
                throw new JSONObjectEntryNameLengthExceededException(policyData.getMaxKeyNameLength().getAsInt(), getLocation(parser));
            }
            // Check for MaxEntryPerObject
            if (policyData.getMaxEntryPerObject().isPresent() && parser.getParsingContext().getEntryCount() > policyData.getMaxEntryPerObject().getAsInt()) {
                throw new JSONObjectEntryCountExceededException(policyData.getMaxEntryPerObject().getAsInt(), getLocation(parser));
            }
            // Advances to the key's value. This object's depth is passed on unchanged, because
            // processJSONValue adds a level itself when the value is a container.
            token = parser.nextToken();
            processJSONValue(token, parser, depth);
        }
    }


    /**
     * Parses and validates the Json Array
     *
     * @param parser
     * @param depth : A counter for maintaining nesting depth of the json array
     * @throws IOException
     */
    private void processJSONArray(JsonParser parser, int depth) throws IOException {
        while (parser.isClosed() == false) {
            JsonToken token = parser.nextToken();
            if (JsonToken.END_ARRAY.equals(token)) {
                break;
            }
            // Check for MaxElementsPerArray
            if (policyData.getMaxElementsPerArray().isPresent() && parser.getParsingContext().getEntryCount() > policyData.getMaxElementsPerArray().getAsInt()) {
                throw new JSONArrayElementCountExceededException(policyData.getMaxElementsPerArray().getAsInt(), getLocation(parser));
            }
            processJSONValue(token,parser,depth);
        }
    }

    /**
     * Parses and validates the Json value
     *
     * @param token
     * @param parser
     * @param depth : A counter for maintaining nesting depth of the json object
     * @throws IOException
     */
    private void processJSONValue(JsonToken token,JsonParser parser,int depth) throws IOException {
        if(JsonToken.START_OBJECT.equals(token)) {
            // Check for MaxNestingDepth
            depth = incrementDepth(parser, depth);
            processJSONObject(parser, depth);
        } else if(JsonToken.START_ARRAY.equals(token)) {
            // Check for MaxNestingDepth only if json array is not at root level
            // Check for JsonArraySize is done after counting nesting depth
            if(parser.getParsingContext().getParent().inRoot() == false) {
                depth = incrementDepth(parser, depth);
            }
            processJSONArray(parser,depth);
        } else if(token == null) {
            // An empty payload holds no JSON value
            throw new JsonParseException(parser, "No JSON value");
        } else if(token.isScalarValue()) {
            // A JSON null has no string value
            String value = policyData.getMaxStringValueLength().isPresent() ? parser.getValueAsString() : null;
            // The value is read only when a length limit is set. With a limit of 5, the string
            // "abcdef" fails, while a JSON null is skipped.
            if (value != null && value.length() > policyData.getMaxStringValueLength().getAsInt()) {
                throw new JSONValueLengthExceededException(policyData.getMaxStringValueLength().getAsInt(), getLocation(parser));
            }
        }
    }

    /**
     * Increments depth of the json and checks if it exceeds allowed nesting depth
     * in the policy
     *
     * @param parser
     * @param depth : A counter for maintaining nesting depth of the json
     * @return the new depth, or -1 when no nesting depth limit is set
     */
    private int incrementDepth(JsonParser parser, int depth) {
        // With a limit of 2, depths 1 and 2 pass, and a third nested container fails because 2 + 1
        // > 2.
        if(policyData.getMaxNestingDepth().isPresent()) {
            if (depth + 1 > policyData.getMaxNestingDepth().getAsInt()) {
                throw new JSONNestedDepthExceededException(policyData.getMaxNestingDepth().getAsInt(), getLocation(parser));
            }
            depth += 1;
        } else {
            // Without a limit, depth is not tracked. The -1 returned here is passed down to nested
            // containers unchanged, because every later call also takes this branch.
            depth = -1;
        }

        return depth;
    }

    public static String addLineColumnNumbers(String message, JsonLocation location) {
        // Joins the message and the formatted position with a single space.
        return  message+" "+MessageFormat.format(LINE_COLUMN_MSG, location.getLineNr(), location.getColumnNr());
    }

    @Override
    public PolicyData getPolicyData() {
        // Built fresh on each call from the current category, name, active flag and the configs
        // held by the typed policy data.
        return new PolicyData.Builder().category(getCategoryKey()).name(getName()).configs(policyData.getConfigs()).active(isActive()).build();
    }

    protected JsonLocation getLocation(JsonParser parser) {
        // The position where the current token starts, so the reported line and column point to
        // the start of the offending key or value.
        return parser.getTokenLocation();
    }
}
