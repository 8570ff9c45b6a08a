/*
 * Stand-in for the application server's named logs, part of the server, which can't be had;
 * the licensing data log goes to log4j2 under the name "licensingdata".
 */
package coldfusion.log;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CFLogs {
    public static final Logger LICENSINGDATA_LOG = LogManager.getLogger("licensingdata");
}
