/*
 * Holds the scripting security settings read from script-security.config in the conf directory: a
 * class blacklist and whitelist, CPU time and memory limits, protected mode and the load-function
 * switch. The constructor registers a file watch and then reads the file once, so the fields are
 * filled before it returns. Each later change to the file reruns loadList and overwrites the
 * fields in place. isAllowed answers class checks from the two lists, which ClassListData builds
 * from the JSON parsed into ScriptSecurityConfigFile.
 */
package com.adobe.amp.spi.scripting;

import com.adobe.amp.spi.config.ConfigService;
import com.adobe.amp.spi.config.FileWatchEventListener;
import com.adobe.amp.spi.util.AMPDirectoryStructure;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ScriptingConfig {

    /**
     * Either list stays null until the file supplies it, and isAllowed treats a null list as
     * matching nothing.
     */
    private ClassListData whitelist;
    private ClassListData blacklist;
    private long maxcputime;
    private long maxmemory;
    private boolean protectedMode;
    private boolean allowLoadFunction;

	private Logger logger = LogManager.getLogger();

    public ScriptingConfig(ConfigService configService) throws IOException {
        String neoConf = AMPDirectoryStructure.getConf(true);

        // The watch path is built by string concatenation, so getConf(true) must end in a
        // separator for it to name the same file that Paths.get opens below.
        configService.watch(new String[]{neoConf + "script-security.config"}, new ScriptingSecurityConfigFileWatchListener());

        Path script = Paths.get(neoConf, "script-security.config");
        loadList(script);
    }

    public long getMaxcputime() {
        return maxcputime;
    }

    public long getMaxmemory() {
        return maxmemory;
    }

    /**
     * The blacklist wins over the whitelist, and anything on neither list is refused. For example,
     * with java.util.* whitelisted and java.util.Random blacklisted, java.util.HashMap is allowed
     * and java.util.Random is not.
     */
    public boolean isAllowed(String javaClassName) {
        if (blacklist != null && blacklist.contains(javaClassName)) {
            return false;
        }
        if (whitelist != null && whitelist.contains(javaClassName)) {
            return true;
        }

        return false;
    }

    public boolean isProtectedMode() {
        return protectedMode;
    }

    public boolean isAllowLoadFunction() {
        return allowLoadFunction;
    }

    /**
     * A read or parse failure is rethrown as a RuntimeException, and fields are assigned only
     * after a successful parse, so a bad file keeps the old values. A list that is absent from the
     * file keeps the one loaded before, while the four scalar settings are always replaced, with 0
     * or false when absent.
     */
    protected void loadList(Path path) throws IOException {
        ObjectMapper om = new ObjectMapper();
        // Unknown keys are skipped and comments are accepted, so the file can carry notes and
        // extra fields without breaking the load.
        om.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        om.configure(JsonParser.Feature.ALLOW_COMMENTS, true);
        ScriptSecurityConfigFile scriptConfig = null;
        try {
            scriptConfig = om.readValue(Files.newInputStream(path, StandardOpenOption.READ), ScriptSecurityConfigFile.class);
        } catch (Exception e) {
            throw new RuntimeException( "Failed loading Scripting config from " +
                "script-security.config" + ". File is not present or it is corrupted", e);
        }

        if (scriptConfig.getBlacklist() != null) blacklist = scriptConfig.getBlacklist().toClassListData();
        if (scriptConfig.getWhitelist() != null) whitelist = scriptConfig.getWhitelist().toClassListData();
        this.maxcputime = scriptConfig.getMaxcputime();
        this.maxmemory = scriptConfig.getMaxmemory();
        this.allowLoadFunction = scriptConfig.isAllowLoadFunction();
        this.protectedMode = scriptConfig.isProtectedMode();
    }

    /**
     * Lookup form of one list. It holds exact class names, package prefixes whose match also
     * covers subpackages, or a flag that matches every name.
     */
    private static class ClassListData {
        private Map<String, Boolean> classes = new HashMap<>();
        private Map<String, Boolean> packages = new HashMap<>();
        private boolean any = false;

        public ClassListData(boolean any) {
            this.any = any;
        }
        public ClassListData(Map<String, Boolean> classes, Map<String, Boolean> packages) {
            this.classes = classes;
            this.packages = packages;
        }

        /**
         * Checks the exact name first, then strips one trailing segment at a time and looks each
         * prefix up as a package. For example, java.util.concurrent.Future tries
         * java.util.concurrent, then java.util, then java. A name with no dots matches only as a
         * class or through the flag.
         */
        public boolean contains(String className) {
            if (any) return true;
            if (classes.get(className) == null) {
                int lastDot = -1;
                // walk up the enclosing packages looking for a match
                while((lastDot = className.lastIndexOf('.')) > -1) {
                    className = className.substring(0, lastDot);
                    if (packages.get(className) != null) {
                        return true;
                    }
                }
                return false;
            } else {
                return true;
            }
        }
    }

    public static class ScriptSecurityConfigFile {

        public class JavaProtectionList {
            private Set<String> classes = new HashSet<>();
            private Set<String> packages = new HashSet<>();

            public Set<String> getClasses() {
                return classes;
            }

            public void setClasses(Set<String> classes) {
                this.classes = classes;
            }

            public Set<String> getPackages() {
                return packages;
            }

            public void setPackages(Set<String> packages) {
                this.packages = packages;
            }

            public ClassListData toClassListData() {
                // A lone * in either set makes the whole list match every class.
                if (classes.contains("*") || packages.contains("*"))
                    return new ClassListData(true);

                Map<String, Boolean> clsMap = new HashMap<>();
                classes.forEach(cls -> {
                    Boolean b = clsMap.put(cls, true);
                });

                Map<String, Boolean> packageMap = new HashMap<>();
                packages.forEach(pkg -> {
                    // A trailing .* is dropped, so java.util.* and java.util store the same key,
                    // and contains already lets a package entry cover everything below it.
                    if (pkg.endsWith(".*")) pkg = pkg.substring(0, pkg.length() - 2);
                    packageMap.put(pkg, true);
                });

                return new ClassListData(clsMap, packageMap);
            }
        }

        private JavaProtectionList blacklist;
        private JavaProtectionList whitelist;
        private long maxcputime;
        private long maxmemory;
        private boolean protectedMode = false;
        private boolean allowLoadFunction;

		public JavaProtectionList getBlacklist() {
            return blacklist;
        }

        public void setBlacklist(JavaProtectionList blacklist) {
            this.blacklist = blacklist;
        }

        public JavaProtectionList getWhitelist() {
            return whitelist;
        }

        public void setWhitelist(JavaProtectionList whitelist) {
            this.whitelist = whitelist;
        }

        public long getMaxcputime() {
            return maxcputime;
        }

        public void setMaxcputime(long maxcputime) {
            this.maxcputime = maxcputime;
        }

        public long getMaxmemory() {
            return maxmemory;
        }

        public void setMaxmemory(long maxmemory) {
            this.maxmemory = maxmemory;
        }

        public boolean isProtectedMode() {
            return protectedMode;
        }

        public void setProtectedMode(boolean protectedMode) {
            this.protectedMode = protectedMode;
        }

        public boolean isAllowLoadFunction() {
            return allowLoadFunction;
        }

        public void setAllowLoadFunction(boolean allowLoadFunction) {
            this.allowLoadFunction = allowLoadFunction;
        }
    }

    /**
     * Runs loadList on each modification event. loadList reports read and parse errors as
     * RuntimeException, so only an IOException reaches the log here.
     */
    private class ScriptingSecurityConfigFileWatchListener implements FileWatchEventListener
    {

        @Override
        public void fileModified(Path path)
        {
            try
            {
                loadList(path);
            }
            catch (IOException e)
            {
                logger.error(e);
            }
        }
    }

}
