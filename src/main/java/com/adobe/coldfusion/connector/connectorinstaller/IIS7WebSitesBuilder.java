/*
 * Gathers IIS site information from files in java.io.tmpdir. readIISSites parses "IISSites" lines
 * into WebSite objects. getSiteStatus runs an executable with -isConfigured and, only after it
 * exits with status zero, scans "ISSite" for the isapi_redirect.dll filter. isSiteConfigured scans
 * the same "ISSite" file for "jakarta".
 */
package com.adobe.coldfusion.connector.connectorinstaller;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class IIS7WebSitesBuilder {

	/**
	 * Returns a raw list of WebSite. The list is empty when the file is missing or unreadable.
	 */
	static ArrayList readIISSites() {
		String tmpFilePath = System.getProperty("java.io.tmpdir");
		String iisFilePath = tmpFilePath + File.separator + "IISSites";
		File file = new File(iisFilePath);
		// These are declared outside the loop, so their values carry over between lines. A line
		// without its own id or bindings part reuses the previous line's values.
		String name = null,no=null,portNo=null;
		FileInputStream fis = null;
		BufferedInputStream bis = null;
		BufferedReader reader = null;
		ArrayList webSites = new ArrayList();
		String line = null;
		try {
			fis = new FileInputStream(file);
			bis = new BufferedInputStream(fis);
			reader = new BufferedReader(new InputStreamReader(bis));
			while ((line = reader.readLine()) != null) {
				int i;
				int len = line.length();
				// split the line into whitespace-separated, optionally quoted tokens;
				// the token starting at column 5 is the site name
				Matcher matcher = Pattern.compile(
						"((\"[^\"]+?\")|('[^']+?')|([^\\s]+?))\\s++").matcher(
						line);
				// After a match, i jumps past the token and its trailing whitespace, so i==5 only
				// when a token starts at column 5. Example: for SITE "Default Web Site"
				// (id:1,...), "SITE " matches at 0 and i becomes 4, then 5. The quoted token is
				// then the name, with its quotes stripped. A token needs trailing whitespace to
				// match at all.
				for (i = 0; i < len; i++) {
					matcher.region(i, len);
					if (matcher.lookingAt()) {
						String s = matcher.group(1);
						if ((s.startsWith("\"") && s.endsWith("\""))
								|| (s.startsWith("'") && s.endsWith("'"))) {
							s = s.substring(1, s.length() - 1);
						}

						if (i == 5) {
							name = s;
						}
						// The minus one offsets the loop's own i++.
						i += matcher.group(0).length() - 1;
					}
				}
				// With no "(", indexOf gives -1 and the whole line is used.
				String s = line.substring(line.indexOf("(") + 1);
				if(s!=null && s.indexOf("id:")!=-1)
				{
					String[] items = s.split(",");
					if(items==null || items.length==0)
					{
						continue;
					}
					for(int j=0;j<items.length;j++){
					    String tmp=items[j];
					    if( tmp!=null && tmp.indexOf("id:")!=-1)
					    {
					    	no=tmp.substring(3);
					    }
					    else if(tmp!=null && tmp.indexOf("bindings:")!=-1)
					    {
					    	portNo=tmp.substring(tmp.indexOf(":")+1);
					    }
					}
				}
			    // Only lines that produce a non-empty port add a site.
			    if(portNo!=null && !portNo.equals(""))
			    {
				    WebSite site= new WebSite(no, name, portNo);
				    webSites.add(site);
			    }
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// Closing the reader also closes the wrapped streams. The stream is closed directly
			// only if the reader was never built.
			try {
				if (reader != null) {
					reader.close();
				} else if (fis != null) {
					fis.close();
				}
			}
			catch (IOException e) {
			}
		}
		
		return webSites;
		
	}
	
	/**
	 * Uses Win32Handler.appCmdExePath when it is set. Otherwise the bare executable name is left
	 * for the system to resolve. A nonzero exit, I/O failure or interruption gives UNCONFIGURED.
	 */
	public static IISWebSiteStatus getSiteStatus(String siteName) {
		String exe = null;
		if ( Win32Handler.appCmdExePath != null ) {
			exe = Win32Handler.appCmdExePath;
		} else {
			exe = "ExecuteAppCmd.exe" ;
		}
		Runtime rt = Runtime.getRuntime();
		String[] args = { exe, "-isConfigured", siteName };
		Process p = null;
		try {
			p = rt.exec(args);
			int exitStatus = p.waitFor();
			if (exitStatus != 0) {//not configured
				CIUtil.logDebug("Error while instaconfiguring connector on IIS. Make sure you have administrator privilages");
				System.out.println("Error while instaconfiguring connector on IIS. Make sure you have administrator privilages");
				return IISWebSiteStatus.UNCONFIGURED;
			}
		} catch (IOException e) {
			e.printStackTrace();
			return IISWebSiteStatus.UNCONFIGURED;//failed
		} catch (InterruptedException e) {
			e.printStackTrace();
			return IISWebSiteStatus.UNCONFIGURED;//failed
		}
		String tmpFilePath = System.getProperty("java.io.tmpdir");
		String iisFilePath = tmpFilePath + File.separator + "ISSite";
		File tmpfile = new File(iisFilePath);
		BufferedReader reader = null;
		try {
			String filterName = "isapi_redirect.dll";
			String rootDir = CIUtil.getJRunDir();
			reader = new BufferedReader(new FileReader(tmpfile));
			String line = null;
			while ((line = reader.readLine()) != null) {
				if(line.contains(filterName)) {
					try {
						// Takes the fourth quote-delimited piece as the dll path and compares its
						// grandparent directory with CIUtil.getJRunDir(). Example:
						// ...\wsconfig\1\isapi_redirect.dll yields ...\wsconfig. Fewer than four
						// pieces raises an exception that the outer catch turns into UNCONFIGURED.
						String configuredRootDir = new File(line.split("\"")[3]).getParentFile().getParent();
						if(rootDir.equals(configuredRootDir)) {
							return IISWebSiteStatus.CONFIGURED;
						}
					} catch (NullPointerException e) {
					}
					// The first line naming the filter decides the result. A directory mismatch or
					// a missing parent gives CONFIGURED_OTHER without reading further lines.
					return IISWebSiteStatus.CONFIGURED_OTHER;
				}
			}
		} catch (Exception e) {
			return IISWebSiteStatus.UNCONFIGURED;//failed
		} finally {
			try {
				if (reader != null) {
					reader.close();
				}
			}
			catch (IOException e) {
			}
		}
		return IISWebSiteStatus.UNCONFIGURED;//failed
	}
	
	/**
	 * True as soon as any line contains "jakarta". A missing or unreadable file gives false.
	 */
	public static boolean isSiteConfigured() {
		String tmpFilePath = System.getProperty("java.io.tmpdir");
		String iisFilePath = tmpFilePath + File.separator + "ISSite";
		String virDir = "jakarta";
		File tmpfile = new File(iisFilePath);
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new FileReader(tmpfile));
			String line = null;
			while ((line = reader.readLine()) != null) {
					if(line.contains(virDir))
					{
						return true;
					}
				}
			
		} catch (IOException e) {
		} finally {
			try {
				if (reader != null) {
					reader.close();
				}
			}
			catch (IOException e) {
			}
		}
		return false;
	}
	
	
	/**
	 * Runs readIISSites and discards the resulting list.
	 */
	public static void main(String args[]) {
		
		readIISSites();
	}
}
