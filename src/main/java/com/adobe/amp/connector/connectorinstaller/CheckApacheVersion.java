package com.adobe.amp.connector.connectorinstaller;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Runs the binary at construction. apacheVersion stays "" if that fails or no Architecture line is
 * found.
 */
public class CheckApacheVersion
{

    public String binPath = "";

    public String apacheVersion = "";

    public CheckApacheVersion(String binPath)
    {
        this.binPath = binPath;
        setApacheVersion();
    }

    /**
     *Runs the Apache binary with -V and stores its architecture in apacheVersion.
     */
    private void setApacheVersion()
    {
        try
        {
            // The array form keeps a binPath containing spaces as a single argument.
            String[] command = { this.binPath, "-V" };
            Runtime r = Runtime.getRuntime();
            Process proc = r.exec(command);
            try
            {
                InputStream is = proc.getInputStream();
                this.apacheVersion = this.getVersionString(is);
                proc.waitFor();
            }
            finally
            {
                proc.getInputStream().close();
                proc.getOutputStream().close();
                proc.getErrorStream().close();
            }
        }
        catch (Exception e)
        {
        	CIUtil.logDebug(e.getMessage(), e);
        }
    }

    /**
     *Method which execute system print out.
     */
    private void sop(Object o)
    {
        System.out.println(o);
    }

    /**
     *Method which take input stream and find the Apache architecture.
     *@return "32" or "64" from the Architecture line, or an empty string if none is found.
     */
    private String getVersionString(InputStream is)
    {
        String version = "";
        try
        {
            InputStreamReader isr = new InputStreamReader(is);
            BufferedReader br = new BufferedReader(isr);
            String line;
            while ((line = br.readLine()) != null)
            {
                // look for pattern: Architecture: 32-bit
                if ((line.indexOf("Architecture:") != -1) && (line.indexOf("32") != -1))
                {
                    version = "32";
                    break;
                }
                else if ((line.indexOf("Architecture:") != -1) && (line.indexOf("64") != -1))
                {
                    version = "64";
                    break;
                }
            }

        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

        return version;
    }

}
