/*
 * Gathers host and installation facts for licensing: operating system, processor count, whether
 * the process runs in a Docker container, deployment type and the configured server instances. The
 * constructor detects the host facts, and loadInstallation must then be called with an install
 * directory to read the deployment type and instances. Most results are kept in static fields, so
 * all objects share them and the latest load or update wins; only the instance set belongs to each
 * object. The deployment type comes from a properties file in the install directory, and instances
 * come from an XML file under the server root's config folder.
 */
package coldfusion.license;

import coldfusion.log.CFLogs;
import coldfusion.server.CFService;
import coldfusion.util.RB;
import coldfusion.util.XmlUtils;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SystemInfo {

    private static OperatingSystem operatingSystem;

    private static String osName;

    private static Integer processors;

    private static Boolean insideDocker;

    private static String deploymentType;

    private static Boolean hasInstances;

    private Set<Pair<String, String>> instances;

    public Set<Pair<String, String>> getInstances() {
        return instances;
    }

    public void setInstances(Set<Pair<String, String>> instances) {
        this.instances = instances;
    }

    public static Boolean getInsideDocker() {
        return insideDocker;
    }

    public static Boolean getHasInstances() {
        return hasInstances;
    }

    public static void setHasInstances(Boolean hasInstances) {
        SystemInfo.hasInstances = hasInstances;
    }

    /**
     * Needs detectOperatingSystem to have matched one of its four prefixes; otherwise
     * operatingSystem is still null here.
     */
    public String getOperatingSystemName() {
        return operatingSystem.toString();
    }

    /**
     * Unboxes the static count, which the constructor sets before any caller can reach this.
     */
    public int getProcessors() {
        return processors;
    }

    public String getDeploymentType() {
        return deploymentType;
    }

    public SystemInfo() {
        detectOperatingSystem();
        detectProcessors();
        detectDocker();
    }

    public void loadInstallation(String installDir) {
        loadDeploymentType(installDir);
        loadInstances();
    }

    private void detectOperatingSystem() {
        // Uppercasing makes the prefix tests case-insensitive, e.g. "Mac OS X" becomes "MAC OS X"
        // and matches MAC; any other name leaves operatingSystem unchanged.
        osName = System.getProperty("os.name").toUpperCase();
        if (osName.startsWith("WINDOWS")) {
            operatingSystem = OperatingSystem.WINDOWS;
        } else if (osName.startsWith("MAC")) {
            operatingSystem = OperatingSystem.MACOSX;
        } else if (osName.startsWith("LINUX")) {
            operatingSystem = OperatingSystem.LINUX;
        } else if (osName.startsWith("SUNOS")) {
            operatingSystem = OperatingSystem.SOLARIS;
        }
    }

    public void detectProcessors() {
        processors = Runtime.getRuntime().availableProcessors();
        int i=0;
    }

    public void loadDeploymentType(String installDir) {
        DataInputStream in;
        Properties prop;
        // "Production" is the fallback when the file is missing or unreadable or lacks
        // DEPLOYMENT_TYPE, because the catch below swallows every error.
        String DEPLOYMENT_TYPE = "Production", fileLoc = installDir + File.separator + "licenseinfo.properties";
        try{
            in = new DataInputStream(new FileInputStream(fileLoc));
            prop = new Properties();
            prop.load(in);
            if(prop.getProperty("DEPLOYMENT_TYPE") != null){
                DEPLOYMENT_TYPE = prop.getProperty("DEPLOYMENT_TYPE");
            }
        }
        catch(Exception e){}

        deploymentType = DEPLOYMENT_TYPE;
    }

    public void updateDeploymentType(String installDir, String deploymentType) {
        DataInputStream in;
        Properties prop;
        String fileLoc = installDir + File.separator + "licenseinfo.properties";
        try{
            in = new DataInputStream(new FileInputStream(fileLoc));
            prop = new Properties();
            prop.load(in);
            // The file is rewritten with every property that was loaded plus the new value, so
            // other keys are kept.
            prop.setProperty("DEPLOYMENT_TYPE",deploymentType);
            prop.store(new FileWriter(fileLoc),"Deployment Type Updated");
        }
        catch(Exception e){
            // On failure the cached deployment type below is not changed.
            throw new IllegalArgumentException("An error occured while updating the deployment type." + e.getMessage());
        }

        SystemInfo.deploymentType = deploymentType;
    }

    public void loadInstances() {
        instances = new HashSet<>();
        int isCfusion=0;
        Integer remoteServerCount = 0, serverCount = 0;
        // The instances file is found under config in the parent of the server path.
        Path coldfusionRoot = Paths.get(CFService.getPath()).getParent();
        Path path = Paths.get(coldfusionRoot + File.separator + "config" + File.separator + "instances.xml");

        Object object = null;

        try {
            DocumentBuilderFactory dbFactory = XmlUtils.createSecureDocumentBuilderFactory();
            DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
            Document doc = dBuilder.parse(new File(path.toString()));
            doc.getDocumentElement().normalize();

            NodeList nList = doc.getElementsByTagName("server");

            for (int i = 0; i < nList.getLength(); i++) {
                Node nNode = nList.item(i);
                // Reset for each server so a cfusion match does not carry over to the next
                // element.
                isCfusion = 0;

                if (nNode.getNodeType() == Node.ELEMENT_NODE) {
                    Element eAttrElement = (Element) nNode;
                    try {
                        if (eAttrElement.getElementsByTagName("name").getLength() > 0) {
                            Node nameNode = eAttrElement.getElementsByTagName("name").item(0);
                            if (nameNode != null) {
                                isCfusion = nameNode.getTextContent().trim().equalsIgnoreCase("cfusion") ? 1 : 0;
                            }
                        }
                    } catch (Exception e) {
                    }
                    // Remote servers are only counted and never added to instances; the server
                    // named cfusion (any case) is neither counted nor added. Example: servers
                    // cfusion, inst1 and remote r1 give serverCount 1, remoteServerCount 1 and
                    // instances {(inst1, its directory)}.
                    if (eAttrElement.hasAttribute("remote") && eAttrElement.getAttribute("remote").equalsIgnoreCase("true")) {
                        remoteServerCount++;
                    } else {
                        if (isCfusion == 0) {
                            serverCount++;
                            Node nameNode = eAttrElement.getElementsByTagName("name").item(0);
                            Node directoryNode = eAttrElement.getElementsByTagName("directory").item(0);
                            if (nameNode != null) {
                                // A server with a name but no directory element throws here; the
                                // outer catch logs it and the scan stops with the counts gathered
                                // so far.
                                instances.add(new ImmutablePair<>(nameNode.getTextContent().trim(), directoryNode.getTextContent().trim()));
                            }
                        }
                    }
                }
            }

        } catch (Exception e) {
            // Parse or read errors are only logged at debug level, and hasInstances is still set
            // from whatever was counted before the error.
            CFLogs.LICENSINGDATA_LOG.debug(RB.getString(this, "LicenseDataLog.message.errorInstanceParsing"));
        }

        // hasInstances is true when at least one remote or non-cfusion local server was counted,
        // and false when there were none or the file could not be read.
        if(remoteServerCount <=0 && serverCount <= 0)
            setHasInstances(false);
        else
            setHasInstances(true);
    }

    public static void detectDocker() {
        if (isRunningInsideDocker()) {
            insideDocker = true;
        } else {
            insideDocker = false;
        }
    }

    /**
     * Either marker is enough: a line containing "docker" in the cgroup file of process 1, or the
     * presence of /.dockerenv. When neither file exists the result is false, and a read error
     * keeps whatever the scan had found so far.
     */
    public static boolean isRunningInsideDocker() {
        boolean isInCgroup = false;
        boolean isModeOn = false;
        File file = new File("/proc/1/cgroup");

        if (file.exists()) {
            try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    if (line.toLowerCase().contains("docker".toLowerCase())) {
                        isInCgroup = true;
                        break;
                    }
                }
            } catch (IOException e) {
            }
        }
        try {
            file = new File("/.dockerenv");
            isModeOn = file.exists();
        }
        catch (Exception e) {
            isModeOn = false;
        }
        return isInCgroup || isModeOn;
    }
}
