/*
 * Starts, stops, restarts or queries the server from the command line. main first requires a
 * license properties file whose EULA_ACCEPTED entry is "true"; otherwise it prints a localized
 * message and exits. It then parses the arguments into mode flags, and init builds a class loader
 * over the install's jars, loads a launcher class from it and calls one no-argument method chosen
 * by those flags through reflection. Before a start, each non-empty Connector port in server.xml
 * is probed and the process exits if one is in use. Console log redirection is started for start
 * and restart unless -console was accepted.
 */
package com.adobe.coldfusion.bootstrap;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.Socket;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.Security;
import java.text.MessageFormat;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.juli.logging.Log;
import org.apache.juli.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class Bootstrap {

    private static Log log = LogFactory.getLog(Bootstrap.class);

    private static String COLDFUSION_HOME = System.getProperty("coldfusion.home");
    /**
     * Directory whose jar files go on the class loader; with a home of /opt/x it is
     * /opt/x/runtime/lib.
     */
    private static String CATALINA_HOME = COLDFUSION_HOME + "/runtime/lib";

    /**
     * Key looked up in lib/licenseinfo.properties; only a case-insensitive "true" counts as
     * accepted.
     */
    public static final String EULA_ACCEPTED = "EULA_ACCEPTED";

    /**
     * Filled by createClassLoaders and installed as the thread context loader in init.
     */
    private ClassLoader classLoader = null;

    /**
     * Mode flags written by parseArgs; init tests them in the order starting, stopping,
     * restarting, status and acts on the first true one, so a run performs at most one action.
     */
    private Boolean stopping = Boolean.valueOf(false);
    private Boolean starting = Boolean.valueOf(false);
    private Boolean restarting = Boolean.valueOf(false);
    private Boolean status = Boolean.valueOf(false);
    /**
     * Only decides whether usage is printed; main calls init either way.
     */
    private boolean validArgs = false;
    private boolean console = false;

    private Boolean isValidArgs() {
        return validArgs;
    }

    /**
     * The two named jars come first, then every readable jar found directly in runtime/lib; any
     * failure is logged and ends the process with status 1.
     */
    private void initClassLoaders() {
        String[] locations = { COLDFUSION_HOME + "/lib/cfusion-req.jar", COLDFUSION_HOME + "/bin/cf-startup.jar", CATALINA_HOME };
        try {
            classLoader = createClassLoaders(locations, null);
        }
        catch (Throwable t) {
            log.error("ClassLoader error", t);
            System.exit(1);
        }
    }

    /**
     * Must run after parseArgs, because the mode flags pick the launcher method; with no flag set,
     * only the home path is handed over and nothing else is invoked.
     */
    public void init() throws Exception {
        // An explicit securerandom.drbg.config system property is copied into the security
        // properties; otherwise FIPS mode sets a fixed HMAC_DRBG/SHA-256 configuration. This is
        // done before any launcher code is loaded.
        String sRandomDRBGConfig = System.getProperty("securerandom.drbg.config");
        if (sRandomDRBGConfig != null) {
            Security.setProperty("securerandom.drbg.config", sRandomDRBGConfig);
        } else {
            if (Boolean.getBoolean("coldfusion.enablefipscrypto")) {
                Security.setProperty("securerandom.drbg.config", "HMAC_DRBG,SHA-256,128,none");
            }
        }
        initClassLoaders();
        // The launcher and the classes it loads resolve through the install's jars because the
        // lookup below goes through this context loader.
        Thread.currentThread().setContextClassLoader(classLoader);

        Class<?> launcherClass = Thread.currentThread().getContextClassLoader().loadClass("com.adobe.coldfusion.launcher.Launcher");

        String methodName = null;

        // The launcher needs an accessible no-argument constructor.
        Object launcherInstance = launcherClass.getDeclaredConstructor().newInstance();

        methodName = "setColdFusionHome";
        Class<?>[] paramTypes = new Class<?>[1];
        paramTypes[0] = String.class;
        Method method = launcherInstance.getClass().getMethod(methodName, paramTypes);

        File fInstance_path = new File(COLDFUSION_HOME);
        // The static field is replaced by the canonical path, so later uses in this class see the
        // resolved home.
        COLDFUSION_HOME = fInstance_path.getCanonicalPath();
        method.invoke(launcherInstance, new Object[] { COLDFUSION_HOME });

        if (starting.booleanValue()) {
            // The rotation thread is started before run, so launcher output lands in the log files
            // once the thread's first pass installs the streams.
            if (!console) {
    			ConsoleLogRotationHandler.handleConsoleLogRotation();
    		}
            methodName = "run";
            method = launcherInstance.getClass().getMethod(methodName, new Class<?>[0]);
            method.invoke(launcherInstance, new Object[0]);
        }
        else if (stopping.booleanValue()) {
            methodName = "stopServer";
            method = launcherInstance.getClass().getMethod(methodName, new Class<?>[0]);
            method.invoke(launcherInstance, new Object[0]);
        }
        else if (restarting.booleanValue()) {
            methodName = "restartServer";
            method = launcherInstance.getClass().getMethod(methodName, new Class<?>[0]);
            method.invoke(launcherInstance, new Object[0]);
            // For restart the rotation thread starts only after restartServer returns.
            if (!console) {
    			ConsoleLogRotationHandler.handleConsoleLogRotation();
    		}
        }
        else if (status.booleanValue()) {
            methodName = "serverStatus";
            method = launcherInstance.getClass().getMethod(methodName, new Class<?>[0]);
            method.invoke(launcherInstance, new Object[0]);
        }
    }

    /**
     * Arguments match case-insensitively, with or without a leading dash, and later ones can
     * override earlier ones: "stop restart" leaves only restarting set, while "restart start"
     * leaves both set and init picks start.
     */
    private void parseArgs(String[] args) {
        for (String arg : args) {
            if ((arg.equalsIgnoreCase("-start")) || (arg.equalsIgnoreCase("start"))) {
                starting = Boolean.valueOf(true);
                stopping = Boolean.valueOf(false);
                validArgs = true;
                try {
					// The port check runs while parsing, once per start argument; parse errors are
					// only printed, and parsing continues.
					portcheck(COLDFUSION_HOME + "/runtime/conf/server.xml");
				} catch (ParserConfigurationException | SAXException | IOException e1) {
					e1.printStackTrace();
				}
            } else if ((arg.equalsIgnoreCase("-stop")) || (arg.equalsIgnoreCase("stop"))) {
                starting = Boolean.valueOf(false);
                stopping = Boolean.valueOf(true);
                validArgs = true;
            }
            else if ((arg.equalsIgnoreCase("-restart")) || (arg.equalsIgnoreCase("restart"))) {
                starting = Boolean.valueOf(false);
                stopping = Boolean.valueOf(false);
                restarting = Boolean.valueOf(true);
                validArgs = true;
            }
            else if ((arg.equalsIgnoreCase("-status")) || (arg.equalsIgnoreCase("status"))) {
                starting = Boolean.valueOf(false);
                stopping = Boolean.valueOf(false);
                restarting = Boolean.valueOf(false);
                status = Boolean.valueOf(true);
                validArgs = true;
            } else if (arg.equalsIgnoreCase("-console")) {
            	// -console is honoured only where the file separator is a backslash.
            	if(File.separator.equals("\\")) {
            		console = true;
            	}
            }
        }
    }

    /**
     * Printing usage does not stop the run; main still calls init.
     */
    public void printUsage() { 

        System.out.println(getClass().getName() + " : -start/-stop/-status ");
    }

    public static void main(String args[]) { 
    	Properties props = new Properties();
    	boolean eulaAccepted = false;
    	// A missing file, or an IOException while loading it, leaves eulaAccepted false.
    	File eulaAcceptFile = new File(COLDFUSION_HOME + "/lib/licenseinfo.properties");
    	if(eulaAcceptFile != null && eulaAcceptFile.exists()){
    		try {
				props.load(new FileReader(eulaAcceptFile));
			} catch (IOException e) {
			}
    		String eulaAcceptVal = props.getProperty(EULA_ACCEPTED);
    		if(eulaAcceptVal != null && eulaAcceptVal.equalsIgnoreCase("true")){
    			eulaAccepted = true;
    		}
    	}
    	if(!eulaAccepted) {
    		// The bin path in the message uses the platform's separator; if canonicalization
    		// fails, the raw home path is used.
    		boolean isWindows = System.getProperty("os.name").toUpperCase().startsWith("WINDOWS");  		
    		String cfHomeAbsPath = COLDFUSION_HOME;
    		try {
    			cfHomeAbsPath = new File(COLDFUSION_HOME).getCanonicalPath();
    		}
    		catch(IOException eFile) {
    		}
            String path = cfHomeAbsPath + "/bin";
            if(isWindows) {
            	path = cfHomeAbsPath + "\\bin";
            }
            Locale locale = Locale.getDefault();
            ResourceBundle rb = ResourceBundle.getBundle("com.adobe.coldfusion.bootstrap.resource", locale);        
            String pattern = rb.getString("eulamessage");
        	// The bin path is passed as the pattern's first format argument.
        	String eulaMessage = MessageFormat.format(pattern, path);
            System.err.println(eulaMessage);
            // Exits with status 0 even though nothing was launched.
            System.exit(0);
        }
        Bootstrap bootstrap = new Bootstrap();
        bootstrap.parseArgs(args);
        if (!bootstrap.isValidArgs().booleanValue()) {
            bootstrap.printUsage();
        }

        // Set English as default locale if language is not EN or JA
        String lang = System.getProperty("user.language");
        if ((lang != null) && (!lang.equals("en")) && (!lang.equals("ja"))) {
            System.setProperty("user.language", "en");
        }
        try {
            // Exceptions from init, including failures thrown inside launcher methods, are printed
            // and main returns.
            bootstrap.init();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Entries ending in .jar are taken as single files; any other entry is scanned as a directory,
     * one level deep, for .jar names. Missing or unreadable entries are skipped. Canonical URLs go
     * into a LinkedHashSet, so duplicates are dropped and first-seen order is kept.
     */
    private ClassLoader createClassLoaders(String[] locations, ClassLoader parent)
    throws Exception
    {
        Set<URL> set = new LinkedHashSet<URL>();

        if (locations != null) {
            for (String location : locations) {
                if (location.toLowerCase().endsWith(".jar")) {
                    File file = new File(location);
                    file = new File(file.getCanonicalPath());
                    if ((!file.exists()) || (!file.isFile()) || (!file.canRead()))
                        continue;
                    URL url = file.toURI().toURL();
                    set.add(url);
                }
                else
                {
                    File directory = new File(location);
                    directory = new File(directory.getCanonicalPath());
                    if ((!directory.exists()) || (!directory.isDirectory()) || (!directory.canRead()))
                        continue;
                    String[] filenames = directory.list();
                    for (String filename : filenames) {
                        if (!filename.toLowerCase().endsWith(".jar"))
                            continue;
                        File file = new File(directory, filename);

                        file = new File(file.getCanonicalPath());
                        if ((!file.exists()) || (!file.canRead()))
                            continue;
                        URL url = file.toURI().toURL();
                        set.add(url);
                    }

                }

            }

        }

        URL[] array = set.toArray(new URL[set.size()]);
        if (log.isDebugEnabled())
            for (int i = 0; i < array.length; ++i)
                log.debug("  location " + i + " is " + array[i]);

        // With no explicit parent, the URLClassLoader delegates to the system class loader; the
        // loader is also stored in the field.
        classLoader = new URLClassLoader(array);
        return classLoader;
    }

    /**
     * The parser refuses DOCTYPEs and external entities before reading server.xml. Connectors with
     * an empty port attribute are skipped.
     */
    private void portcheck(String serverXml) throws ParserConfigurationException, SAXException, IOException {
		File fXmlFile = new File(serverXml);
		String serverXmlAbs = fXmlFile.getCanonicalPath();
		DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
		dbFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		dbFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		dbFactory.setFeature("http://javax.xml.XMLConstants/feature/secure-processing", true);
		dbFactory.setXIncludeAware(false);
		dbFactory.setExpandEntityReferences(false);
		DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
		Document doc = dBuilder.parse(fXmlFile);

		doc.getDocumentElement().normalize();

		NodeList connectorLists = doc.getElementsByTagName("Connector");

		for (int item = 0; item < connectorLists.getLength(); item++) {
			Object nNode = connectorLists.item(item);
			Element eElement = (Element) nNode;
			String port = eElement.getAttribute("port");
            if(port==null || port.equals("")) {
            	continue;
            }
            // For example, port="8500" becomes 8500 and is probed on the loopback address.
            int iPort = Integer.parseInt(port);
            boolean isPortActive = isPortActive(iPort);
            if(isPortActive)
            {
            	System.err.println(System.getProperty("line.separator")+"Some other server/application is using the port "+ port +
            		System.getProperty("line.separator")+"Change the server connector port in the file " +
            			serverXmlAbs+" and start the server."+System.getProperty("line.separator")+"Exiting ....."+System.getProperty("line.separator")+
            			"Ex: <Connector port=\"8502\""+System.getProperty("line.separator"));
	            // Exits with status 2 at the first busy port; later connectors are not checked.
	            System.exit(2);
            }

		}
	}

    private boolean isPortActive(int port){
    	Socket s = null;
    	boolean IsActive;
    	try {
    		s = new Socket("127.0.0.1",port);
    		try{
    		    s.close();
    		}
    		catch(Exception e){}
            IsActive = true;
        } catch (Exception ex) {
            IsActive = false;
        }
    	return IsActive;
    }
}
