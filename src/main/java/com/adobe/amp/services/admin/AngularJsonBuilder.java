/*
 * Converts between a user store configuration and an Angular schema-form JSON document, in both
 * directions. getAngularSchema walks the config's properties, pooling settings, attribute-mapping
 * bean, connector identifier and store fields, and fills a JSON-schema property map, a model map
 * of current values and a list of required keys; every key carries a group prefix such as
 * "config:". getJSON serializes these and splices in a locale-specific form file from the
 * template. getConfigFromJSON reads such a flat, prefixed model back and writes it into a template
 * default config or a clone of a stored one. Schema state is built once per instance and then
 * cached, so prefixes and locale must be set before the first schema call.
 */
package com.adobe.amp.services.admin;

import com.adobe.amp.spi.security.SecurityService;
import com.adobe.amp.spi.userstore.ConfigProperty;
import com.adobe.amp.spi.userstore.PoolingConfig;
import com.adobe.amp.spi.userstore.UserStoreConfig;
import com.adobe.amp.spi.userstore.UserStoreConfigTemplate;
import com.adobe.amp.spi.userstore.exceptions.UserStoreServiceException;
import com.adobe.amp.spi.userstore.model.AttributeMapping;
import com.adobe.amp.spi.userstore.model.ConnectorIdentifier;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.NullNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.identityconnectors.common.security.GuardedString;

/**
 * Builds Angular Form JSON using the config properties of the UserStoreConfig
 */
public class AngularJsonBuilder implements AngularJsonConstants
{


    /**
     * Maps Java property types to JSON-schema type names; setSchemaType looks enum types up under
     * Enum.class and array types by their component type.
     */
    private static final Map<Class<?>, String> schemaMapping;
    /**
     * Shared by all instances for parsing the posted model, reading form files and serializing
     * schema and model output.
     */
    private static final ObjectMapper mapper = new ObjectMapper();

    static
    {
        schemaMapping = new HashMap<>();
        schemaMapping.put(Integer.class, "integer");
        schemaMapping.put(int.class, "integer");
        schemaMapping.put(Long.class, "integer");
        schemaMapping.put(long.class, "integer");
        schemaMapping.put(byte.class, "integer");
        schemaMapping.put(short.class, "integer");
        schemaMapping.put(Float.class, "number");
        schemaMapping.put(float.class, "number");
        schemaMapping.put(Double.class, "number");
        schemaMapping.put(double.class, "number");
        schemaMapping.put(String.class, "string");
        schemaMapping.put(Character.class, "string");
        schemaMapping.put(char.class, "string");
        schemaMapping.put(GuardedString.class, "string");
        schemaMapping.put(Enum.class, "string");
        schemaMapping.put(Boolean.class, "boolean");
        schemaMapping.put(boolean.class, "boolean");
        // Null bean fields are left out of serialized output.
        mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);

    }
    /**
     * Set only by the config- and template-based constructors, which the schema-building methods
     * need; the SecurityService constructor leaves both null.
     */
    private UserStoreConfig config;
    private UserStoreConfigTemplate configTemplate;
    private Locale locale = DEFAULT_LOCALE;
    /**
     * These four are null until getAngularSchema runs, and then keep the built content for the
     * life of the instance.
     */
    protected Map<String, Object> schemaMap;
    protected Map<String, Map<String, Object>> propertyMap;
    protected Map<String, Object> modelMap;
    protected List<String> requiredProperties;
    /**
     * Cache for getFormJSON; stays null while no valid form file is found.
     */
    private String formJSON;
    /**
     * Prefixes put every group into one flat JSON object, e.g. config property "host" becomes key
     * "config:host"; the reading and writing code use the same fields, so both sides agree.
     */
    private String configPrefix = "config:";
    private String poolconfigPrefix = "pooling:";
    private String mappingconfigPrefix = "mapping:";
    private String connectorPrefix = "connector:";

    /**
     * Used only by getConfigFromJSON to resolve templates and stored configs.
     */
    private SecurityService securityService;

    public AngularJsonBuilder(SecurityService securityService) {
        this.securityService = securityService;
    }

    /**
     * With no store id, the result always starts from the template's default config and is treated
     * as new.
     */
    public UserStoreConfig getConfigFromJSON(String configJson) throws UserStoreServiceException {
        return getConfigFromJSON(configJson, null);
    }

    /**
     * Builds the UserStoreconfig from the Angular JSON model
     * @param configJson
     * @return
     */
    public UserStoreConfig getConfigFromJSON(String configJson, String storeId) throws UserStoreServiceException {
        try {
            // Malformed JSON raises an IOException here, which is rethrown as
            // UserStoreServiceException below.
            JsonNode rootNode = mapper.readTree(configJson);
            // The template is chosen by the bundle name, bundle version and connector name in the
            // model, which addConnectorConfig writes.
            ConnectorIdentifier identifier = getConnectorIdentifier(rootNode);
            UserStoreConfigTemplate configTemplate = securityService.getUserStoreConfigTemplate(identifier);

            if(configTemplate == null) {
                throw new UserStoreServiceException(Messages.getString("AngularJsonBuilder.0"));
            }

            // textValue gives null for a missing or non-text node, so a missing, numeric or blank
            // name is rejected by the next check.
            String storeName = rootNode.path(connectorPrefix + "name").textValue();

            if(storeName == null || storeName.trim().isEmpty()) {
                throw new UserStoreServiceException(Messages.getString("AngularJsonBuilder.1"));
            }

            UserStoreConfig storeConfig = null;
            boolean isNew = false;
            // An id with no stored config falls through to the defaults below and counts as new.
            if(storeId != null) {
                storeConfig = securityService.getUserStoreConfig(storeId);
            }

            if(storeConfig == null) {
                storeConfig = configTemplate.getDefaultConfig();
                isNew = true;
            }
            else {
                // Edits go to the clone, not to the instance the service returned.
                storeConfig = storeConfig.clone();
            }

            storeConfig.setUserStoreName(storeName);
            // booleanValue is false for a missing node, so leaving out "disabled" enables the
            // store.
            storeConfig.setDisabled(rootNode.path(connectorPrefix + "disabled").booleanValue());
            storeConfig.setDescription(rootNode.path(connectorPrefix + "description").textValue());
            storeConfig.setLogonIdentifier(rootNode.path(connectorPrefix + "logonidentifier").textValue());
            // isNew decides whether masked confidential values may overwrite existing ones.
            getConfigProperties(configPrefix, rootNode, storeConfig.getConfigProps(), isNew);
            setPoolingConfigFromJson(rootNode, storeConfig.getPoolingConfiguration());
            // Mapping values are applied only when the config has a mapping object.
            if(storeConfig.getAttributeMapping() != null) {
                setMappingConfigFromJson(rootNode, storeConfig.getAttributeMapping());
            }
            return storeConfig;
        } catch (IOException e) {
            throw new UserStoreServiceException(e.getMessage());
        }
    }

    /**
     * Copies the values of the JSON nodes with the given prefix into the config properties
     * @param prefix
     * @param rootNode
     * @param configProps
     */
    private void getConfigProperties(String prefix, JsonNode rootNode, Map<String, ConfigProperty> configProps, boolean isNew) {
        // Walks the config's own keys, so JSON keys with no matching property are ignored; a
        // property with no JSON key gets a null value unless the confidential branch applies.
        if(configProps != null) {
            for (Iterator<Map.Entry<String, ConfigProperty>> configPropsItr = configProps.entrySet().iterator(); configPropsItr.hasNext(); ) {
                Map.Entry<String, ConfigProperty> configPropEntry = configPropsItr.next();
                String configKey = configPropEntry.getKey();
                JsonNode configJsonNode = rootNode.get(prefix + configKey);
                ConfigProperty configProperty = configPropEntry.getValue();

                //Copy confidential values only if it has been modified from existing value
                if(!isNew && (configProperty.isConfidential() || configProperty.getType().equals(GuardedString.class))
                   && !(configJsonNode instanceof ArrayNode)) {
                    String value = getValue(configJsonNode);
                    if(value != null && !value.equals("************")) {
                        configProperty.setValue(getValue(configJsonNode));
                    }
                }
                else {

                    // Arrays become String[], objects a Map, and anything else its text, so the
                    // property receives the shape its form field produced.
                    if(configJsonNode instanceof ArrayNode) {
                        configProperty.setValue(getValue((ArrayNode)configJsonNode));
                    }
                    else if(configJsonNode instanceof ObjectNode) {
                        configProperty.setValue(getValue((ObjectNode) configJsonNode));
                    }
                    else {
                        configProperty.setValue(getValue(configJsonNode));
                    }
                }
            }
        }
    }

    /**
     * Keeps each element's text and drops nulls, e.g. ["a", null, 3] gives {"a", "3"}.
     */
    private String[] getValue(ArrayNode arrayNode) {
        Iterator<JsonNode> arrayNodes = arrayNode.elements();
        List<String> values = new ArrayList<>();
        while (arrayNodes.hasNext()) {
            String value = getValue(arrayNodes.next());
            if(value != null) {
                values.add(value);
            }
        }
        return values.toArray(new String[values.size()]);
    }

    private Map<String, String> getValue(ObjectNode objectNode) {
        // Jackson converts the object node to a Map keyed by the object's field names.
        return mapper.convertValue(objectNode, Map.class);
    }

    /**
     * A missing key (get returns null) and an explicit JSON null both give null; other scalars
     * give their text, e.g. 42 gives "42" and true gives "true".
     */
    private String getValue(JsonNode jsonNode) {
        if(jsonNode == null || jsonNode instanceof NullNode) {
            return null;
        }
        else {
            return jsonNode.asText();
        }
    }

    /**
     * Missing fields become null parts of the identifier.
     */
    private ConnectorIdentifier getConnectorIdentifier(JsonNode rootNode) throws UserStoreServiceException {
        String bundleName = rootNode.path(connectorPrefix + "bundlename").textValue();
        String bundleVersion = rootNode.path(connectorPrefix + "bundleversion").textValue();
        String connectorName = rootNode.path(connectorPrefix + "connectorname").textValue();
        return new ConnectorIdentifier(bundleName, bundleVersion, connectorName);
    }

    /**
     * Only keys present in the model are applied, so absent ones keep the current pooling values.
     * intValue and longValue give 0 for non-numeric nodes, so "maxIdle":"5" sets 0.
     */
    private void setPoolingConfigFromJson(JsonNode rootNode, PoolingConfig poolingConfig) {
        JsonNode jsonNode = rootNode.get(poolconfigPrefix + "maxIdle");
        if(jsonNode != null) {
            poolingConfig.setMaxIdleConnections(jsonNode.intValue());
        }
        jsonNode = rootNode.get(poolconfigPrefix + "minIdle");
        if(jsonNode != null) {
            poolingConfig.setMinIdleConnections(jsonNode.intValue());
        }
        jsonNode = rootNode.get(poolconfigPrefix + "maxConnections");
        if(jsonNode != null) {
            poolingConfig.setMaxConnections(jsonNode.intValue());
        }
        jsonNode = rootNode.get(poolconfigPrefix + "maxWait");
        if(jsonNode != null) {
            poolingConfig.setMaxWait(jsonNode.longValue());
        }
        jsonNode = rootNode.get(poolconfigPrefix + "minEvict");
        if(jsonNode != null) {
            poolingConfig.setMinEvictableIdleTimeMillis(jsonNode.longValue());
        }

    }

    private void setMappingConfigFromJson(JsonNode rootNode, AttributeMapping mapping) throws UserStoreServiceException {
        try {

            // Stopping at Object.class leaves out getClass, so only the mapping class's own bean
            // properties are read.
            BeanInfo info = Introspector.getBeanInfo(mapping.getClass(), Object.class);

            PropertyDescriptor[] props = info.getPropertyDescriptors();

            for(PropertyDescriptor pd : props) {
                // The display name defaults to the property name, matching the keys
                // addMappingConfig writes.
                String key = pd.getDisplayName();
                JsonNode mappingNode = rootNode.get(mappingconfigPrefix + key);
                // Read-only properties and keys absent from the model are skipped; textValue
                // passes null for a non-text node.
                if(mappingNode != null && pd.getWriteMethod() != null) {
                    pd.getWriteMethod().invoke(mapping, mappingNode.textValue());
                }
            }
        } catch (IntrospectionException | IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
            // Reflection failures are reported as the same service exception type as the other
            // parse errors.
            throw new UserStoreServiceException(e.getMessage());
        }
    }

    /**
     * Initialize input variables and looks up the template of the UserStoreConfig
     * @param config
     * @param service
     */
    public AngularJsonBuilder(UserStoreConfig config, SecurityService service)
    {
        this.config = config;
        UserStoreConfigTemplate template = service.getUserStoreConfigTemplate(config.getIdentifier());
        if (template == null)
        {
            throw new IllegalArgumentException(Messages.getString("AngularJsonBuilder.2"));
        }
        this.configTemplate = template;

    }


    /**
     * Initialize input variables and looks up the template of the UserStoreConfig,
     * using the given locale for messages and forms
     * @param config
     * @param service
     * @param locale
     */
    public AngularJsonBuilder(UserStoreConfig config, SecurityService service, Locale locale)
    {
        // A null locale keeps DEFAULT_LOCALE.
        this(config, service);
        setLocale(locale);

    }

    /**
     * Describes the template's default config, e.g. to offer a form for a new store.
     */
    public AngularJsonBuilder(UserStoreConfigTemplate configTemplate)
    {
        this.configTemplate = configTemplate;
        this.config = configTemplate.getDefaultConfig();
    }
    public AngularJsonBuilder(UserStoreConfigTemplate configTemplate, Locale locale)
    {
        this(configTemplate);
        setLocale(locale);
    }

    /**
     * Get the schema of the UserStoreConfig
     * @return
     * @throws Exception
     */
    public Map<String, Object> getAngularSchema() throws Exception
    {
        // Built on the first call only; later calls return the same maps, so changes to the config
        // afterwards are not reflected. The call order fixes the key order in the LinkedHashMaps:
        // config properties, pooling, mapping, connector, then store fields.
        if (schemaMap == null)
        {
            Map<String, ConfigProperty> configProperties = this.config.getConfigProps();
            requiredProperties = new ArrayList<>();
            propertyMap = new LinkedHashMap<>();
            modelMap = new LinkedHashMap<>();

            addConfigProperties(configProperties, configPrefix);
            addPoolingConfig();
            addMappingConfig(this.config.getAttributeMapping());
            addConnectorConfig();
            addUserStoreConfig();


            schemaMap = new LinkedHashMap<>();
            schemaMap.put("type", "object");
            schemaMap.put("properties", propertyMap);
            if (this.requiredProperties.size() > 0)
            {
                schemaMap.put("required", this.requiredProperties);
            }

        }
        return schemaMap;
    }

    /**
     * Writes into requiredProperties, propertyMap and modelMap, which exist only once
     * getAngularSchema has created them, so calling it earlier fails.
     */
    public void addConfigProperties(Map<String, ConfigProperty> properties, String prefix) {
        //Get UserStoreConfig Properties
        if(properties != null) {
            for (Map.Entry<String, ConfigProperty> configProps : properties.entrySet())
            {
                String propName = configProps.getKey();
                ConfigProperty prop = configProps.getValue();
                Map<String, Object> schemaProp = new LinkedHashMap<>();

                //Set the type of the schema
                setSchemaType(prop.getType(), schemaProp);

                //Add this property to the required property list
                if (prop.isRequired())
                {
                    // E.g. prefix "config:" and property "password" add "config:password" to the
                    // required list.
                    this.requiredProperties.add(prefix + propName);
                }

                //Set Title and Description of the schema
                schemaProp.put("title", getMessage(prop.getDisplayName(), prop.getDisplayName()));
                schemaProp.put("description", getMessage(prop.getHelpMessage(), prop.getHelpMessage()));
                //Add this to the schema and model
                addToPropertyMap(prefix, propName, schemaProp);
                Object value = prop.getValue();

                //Handle Passwords. If it is confidential, then mask the value
                if (prop.isConfidential() || prop.getType().equals(GuardedString.class))
                {
                    setConfidentialSchema(schemaProp);
                    if (value != null)
                    {
                        value = "************";
                    }
                }

                addToModelMap(prefix, propName, value);
            }
        }
    }

    /**
     * Get Angular JSON Form JSON
     * @return
     * @throws IOException
     */
    public String getFormJSON() throws IOException {
        // The file is read once; readTree throws IOException on unparsable content, and toString
        // writes the parsed tree back as compact JSON.
        File formFile = getAngularFormFile();

        if(formFile != null && this.formJSON == null) {
            String formJSON = mapper.readTree(formFile).toString();
            //Check whether it is a valid JSON
            if(isValidJSON(formJSON)) {
                this.formJSON = formJSON;
            }
        }

        return this.formJSON;
    }

    /**
     * Return the Schema Property Map
     * @return
     * @throws Exception
     */
    public Map<String, Map<String, Object>> getPropertyMap() throws Exception {
        // Triggers the full schema build if it has not run yet, which also fills the model map.
        if(this.propertyMap == null) {
            getAngularSchema();
        }
        return this.propertyMap;
    }

    /**
     * Return the Schema Model Map
     * @return
     * @throws Exception
     */
    public Map<String, Object> getModelMap() throws Exception {
        if(this.modelMap == null) {
            getAngularSchema();
        }
        return this.modelMap;
    }

    /**
     * Return the JSON string of the schema
     * @return
     * @throws Exception
     */
    public String getSchemaJSON() throws Exception
    {
        return mapper.writeValueAsString(getAngularSchema());
    }

    /**
     * Return the JSON string of the model
     * @return
     * @throws Exception
     */
    public String getModelJSON() throws Exception
    {
        return mapper.writeValueAsString(getModelMap());
    }

    /**
     * Build an Angular-JSON Schema Form representation of the UserConfig
     *
     * @return Angular-JSON Schema Form representation of the UserStoreConfig
     * @throws Exception
     */
    public String getJSON() throws Exception
    {
        // Serializes {"schema":...,"model":...}; the trailing "}" is then cut and the form
        // appended, e.g. {"schema":{..},"model":{..}} becomes
        // {"schema":{..},"model":{..},"form":[..]}. The second getFormJSON call returns the cached
        // string.
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("schema", getAngularSchema());
        map.put("model", getModelMap());
        String schemaModelJson = mapper.writeValueAsString(map);
        String formJSON = getFormJSON();
        if(formJSON != null) {

            StringBuilder builder = new StringBuilder();

            builder.append(schemaModelJson.substring(0, schemaModelJson.length()-1))
                    .append(",\"form\":")
                    .append(getFormJSON())
                    .append("}");

            return builder.toString();
        }
        return schemaModelJson;
    }

    private static void setSchemaType(Class<?> type, Map<String, Object> schemaProp)
    {

        // Lookup is by exact class, except that enum types are looked up as Enum. Types that are
        // not mapped and are not arrays of mapped types get no "type" entry.
        String schemaType = schemaMapping.get(type.isEnum() ? Enum.class : type);
        if (schemaType == null)
        {

            // Array types are described by their component, e.g. String[] gives type "array" with
            // items {"type":"string"}; an enum array's component is the enum class itself, which
            // is not in the map, so it gets no type.
            Class<?> arrayType = type.getComponentType();
            if( arrayType != null) {
                String arraySchemaType = schemaMapping.get(arrayType);
                if(arraySchemaType != null) {
                    schemaProp.put("type", "array");
                    Map<String, String> arrayClassType = new HashMap<>(1, 1);
                    arrayClassType.put("type", arraySchemaType);
                    schemaProp.put("items", arrayClassType);
                }
            }

        }
        else
        {
            {
                schemaProp.put("type", schemaType);
                if (type.isEnum())
                {
                    List<Object> enumValues = new ArrayList<>();
                    // The constants themselves are listed; Jackson writes enum values by their
                    // names unless configured otherwise.
                    for (Object obj : type.getEnumConstants())
                    {
                        enumValues.add(obj);
                    }
                    schemaProp.put("enum", enumValues);
                }
            }
        }
    }

    /**
     * Set the relevant form attributes to mask passwords
     * @param schemaProp
     */
    private void setConfidentialSchema(Map<String, Object> schemaProp)
    {
        // The x-schema-form hint with type "password" makes the form render a masked input.
        Map<String, String> confidentialProp = new HashMap<>();
        confidentialProp.put("type", "password");
        schemaProp.put("x-schema-form", confidentialProp);
    }


    /**
     * Add Pooling Config attributes to the schema and model map.
     */
    private void addPoolingConfig()
    {
        PoolingConfig poolConfig = this.config.getPoolingConfiguration();

        if (poolConfig != null)
        {
            // All pooling schema keys are typed "integer"; the five model keys are the ones
            // setPoolingConfigFromJson reads back.
            addToProperties("integer", poolconfigPrefix, poolingSchemaKeys);
            addToModelMap(poolconfigPrefix, "maxIdle", poolConfig.getMaxIdleConnections());
            addToModelMap(poolconfigPrefix, "minIdle", poolConfig.getMinIdleConnections());
            addToModelMap(poolconfigPrefix, "maxWait", poolConfig.getMaxWait());
            addToModelMap(poolconfigPrefix, "minEvict", poolConfig.getMinEvictableIdleTimeMillis());
            addToModelMap(poolconfigPrefix, "maxConnections", poolConfig.getMaxConnections());
        }
    }

    /**
     * Add mapping config attributess to the schema and model map
     *
     * @param mapping
     * @throws Exception
     */
    private void addMappingConfig(AttributeMapping mapping) throws Exception
    {
        if(mapping != null) {
            BeanInfo info = Introspector.getBeanInfo(mapping.getClass(), Object.class);

            PropertyDescriptor[] props = info.getPropertyDescriptors();

            for(PropertyDescriptor pd : props) {
                String key = pd.getDisplayName();
                // Message keys carry the prefix, e.g. property "uid" looks up
                // "mapping:uid.display" with fallback "mapping:uid".
                addToPropertyMap(mappingconfigPrefix, key, getProperty("string", mappingconfigPrefix + key));
                // The getter result is stored as is, so a null mapping field becomes a null model
                // value.
                addToModelMap(mappingconfigPrefix, key, pd.getReadMethod().invoke(mapping));
            }
        }
    }

    /**
     * Add Connector specific properties to the schema and model map
     * @throws Exception
     */
    private void addConnectorConfig() throws Exception
    {

        // Connector fields are read-only and have no description; three of the four model values
        // below are what getConnectorIdentifier reads back to find the template.
        addToProperties("string", connectorPrefix, connectorSchemaReadOnlyKeys, true, true);
        ConnectorIdentifier id = this.config.getIdentifier();
        addToModelMap(connectorPrefix, "category", configTemplate.getCategory());
        addToModelMap(connectorPrefix, "bundlename", id.getBundleName());
        addToModelMap(connectorPrefix, "bundleversion", id.getBundleVersion());
        addToModelMap(connectorPrefix, "connectorname", id.getConnectorName());
    }

    /**
     * Add UserStoreConfig properties to the schema and model map
     * @throws Exception
     */
    private void addUserStoreConfig() throws Exception
    {
        addToProperties(connectorPrefix, userStoreConfigKeys);
        // Message keys here have no prefix, e.g. "disabled.display"; the model key is
        // "connector:disabled".
        addToPropertyMap(connectorPrefix, "disabled", getProperty("boolean","disabled"));
        addToModelMap(connectorPrefix, "name", config.getUserStoreName());
        addToModelMap(connectorPrefix, "logonidentifier", config.getLogonIdentifier());
        addToModelMap(connectorPrefix, "description", config.getDescription());
        addToModelMap(connectorPrefix, "disabled", config.isDisabled());
        // The store name is always required, which matches the non-blank name check in
        // getConfigFromJSON.
        this.requiredProperties.add(connectorPrefix + "name");
    }

    private void addToProperties(String prefix, String [] keys) {
        addToProperties("string", prefix, keys);
    }

    private void addToProperties(String type, String prefix, String [] keys) {
        addToProperties(type, prefix, keys, false, false);
    }

    /**
     * Schema keys carry the prefix while message keys do not, e.g. prefix "pooling:" and key
     * "maxIdle" give schema key "pooling:maxIdle" titled from "maxIdle.display".
     */
    private void addToProperties(String type, String prefix, String [] keys, boolean readOnly, boolean noDescription) {
        for(String key : keys) {
            addToPropertyMap(prefix + key, getProperty(type, key, readOnly, noDescription));
        }
    }

    private void addToPropertyMap(String prefix, String key, Map<String, Object> attributeMap) {
        addToPropertyMap(prefix + key, attributeMap);
    }

    private void addToPropertyMap(String key, Map<String, Object> attributeMap) {
        // A later put under the same key replaces an earlier entry, keeping its original position
        // in the LinkedHashMap.
        this.propertyMap.put(key, attributeMap);
    }

    private void addToModelMap(String prefix, String key, Object value) {
        this.modelMap.put(prefix+key, value);
    }

    private Map<String, Object> getProperty(String type, String key) {
        return getProperty(type, key, false, false);
    }

    private Map<String, Object> getProperty(String type, String key, boolean readOnly, boolean noDescription) {
        Map<String, Object> attributeMap = new LinkedHashMap<>();
        // Title comes from key + ".display" and description from key + ".help"; the bare key is
        // the fallback for both.
        attributeMap.put("title", getMessage(key + ".display", key));
        attributeMap.put("type", type);
        if(readOnly) {
            attributeMap.put("readonly", true);
        }
        if(!noDescription) {
            attributeMap.put("description", getMessage(key + ".help", key));
        }
        return attributeMap;
    }


    /**
     * Tries the configured locale, then DEFAULT_LOCALE; returns null when the template has no form
     * files or neither locale has one. When the locale already is the default, there is no second
     * lookup.
     */
    protected File getAngularFormFile() {
        Map<Locale, File> formFiles = configTemplate.getFormFiles();
        File formFile = null;
        if(formFiles != null) {
            formFile = configTemplate.getFormFiles().get(locale);
            if (formFile == null)
            {
                if(locale.equals(DEFAULT_LOCALE)) {
                    return null;
                }
                formFile = configTemplate.getFormFiles().get(DEFAULT_LOCALE);
            }
        }
        return formFile;
    }

    /**
     * The resolved text is a MessageFormat pattern, e.g. "Port {0}" with argument 389; single
     * quotes in it act as escapes.
     */
    public String getMessage(String key, String defaultValue, Object ... args) {
        String message = getMessage(key, defaultValue);
        if(message != null) {
            return MessageFormat.format(message, args);
        }
        return null;
    }

    public String getMessage(String key, String defaultValue) {

        // Lookup order is the configured locale, then DEFAULT_LOCALE, then defaultValue; a
        // template without messages always gives defaultValue.
        if(configTemplate.getMessages() == null) {
            return defaultValue;
        }
        String message = getMessage(key, configTemplate.getMessages().get(locale));

        if (message == null)
        {
            if(locale.equals(DEFAULT_LOCALE)) return defaultValue;
            message = getMessage(key, configTemplate.getMessages().get(DEFAULT_LOCALE));
            if (message == null)
            {
                return defaultValue;
            }
        }

        return message;
    }

    /**
     * Blank or whitespace-only entries count as missing, so the caller falls back to the default
     * locale or default value.
     */
    public String getMessage(String key, Map<String, String> messages) {
        String message;
        if(messages != null && messages.size() > 0) {
            message = messages.get(key);
            if(message == null || message.trim().equals("")) {
                return null;
            }
        }
        else {
            return null;
        }
        return message;
    }

    public boolean isValidJSON(String json) {
        boolean valid = false;
        try {
            // Tokenizes the whole input; any exception, including a parse error, yields false.
            JsonParser parser = mapper.getFactory().createParser(json);
            while (parser.nextToken() != null);
            valid = true;
        } catch (Exception jpe) {
            valid = false;
        }
        return valid;
    }

    public String getMappingconfigPrefix()
    {
        return mappingconfigPrefix;
    }

    /**
     * These prefixes are used both when building the schema and when reading a model back; changes
     * after the first getAngularSchema call do not alter the cached schema.
     */
    public void setMappingconfigPrefix(String mappingconfigPrefix)
    {
        this.mappingconfigPrefix = mappingconfigPrefix;
    }

    public String getConfigPrefix() {
        return configPrefix;
    }

    public void setConfigPrefix(String configPrefix) {
        this.configPrefix = configPrefix;
    }

    public String getPoolconfigPrefix() {
        return poolconfigPrefix;
    }

    public void setPoolconfigPrefix(String poolconfigPrefix) {
        this.poolconfigPrefix = poolconfigPrefix;
    }

    public String getConnectorPrefix() {
        return connectorPrefix;
    }

    public void setConnectorPrefix(String connectorPrefix) {
        this.connectorPrefix = connectorPrefix;
    }

    protected void setLocale(Locale locale) {
        // A null locale is ignored, keeping the current one.
        if(locale != null) {
            this.locale = locale;
        }
    }
}
