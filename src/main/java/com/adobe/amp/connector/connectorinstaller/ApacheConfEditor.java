/*
 * Adds or removes a mod_jk connector setup in an Apache httpd configuration. readApacheFile loads
 * httpd.conf into filedata, holding back any uncommented line that mentions mod_jk.conf in
 * modJkEntry. When the chosen virtual host is defined in another file, it loads that file into
 * vhostfiledata. insert and remove then edit these in-memory line lists, write the generated
 * mod_jk.conf and mod_jk_vhost.conf files or delete them, and finally overwrite the edited Apache
 * files, so readApacheFile has to run first.
 */
package com.adobe.amp.connector.connectorinstaller;

import com.adobe.amp.connector.util.OrderedProperties;
import com.adobe.amp.connector.util.RB;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Vector;

class ApacheConfEditor{

	private File httpdFile;
	/**
	 * Lines of the httpd file, minus the held-back mod_jk.conf include; the writers also accept
	 * nested Vector elements and print their lines in place.
	 */
	private Vector filedata;
	/**
	 * Lines of the file that holds the selected virtual host; the constructor points this at the
	 * same list as filedata when that file is httpd itself.
	 */
	private Vector vhostfiledata;
	/**
	 * Last uncommented mod_jk.conf line seen by readApacheFile, re-added to filedata whenever
	 * httpd must still include it; null if none was found.
	 */
	private String modJkEntry = null;
	private boolean vHostInHttpd = false;
	private boolean bIsCF;
	/**
	 * File extensions passed to the jakarta-servlet handler when ColdFusion support is enabled.
	 */
	private static final String handlerlist = ".cfm .cfml .cfc .cfr .cfswf";
	private String apacheBinPath;
	private WebSite apacheWS;

	/**
	 * Fails fast if the httpd file is missing; the virtual host is looked up by the name held in
	 * wsInfo.
	 */
	public ApacheConfEditor( File httpdFile, WebServerInfo wsInfo )throws ConnectorInstallerException {

		if( httpdFile == null || ! httpdFile.exists() ) {
			throw new ConnectorInstallerException( RB.getString( this, "ConnectorInstaller.FileNotFound", httpdFile ) );
		}
		this.httpdFile = httpdFile;
		filedata = new Vector( 50, 25 );
		vhostfiledata = new Vector( 50, 25 );
		bIsCF = wsInfo.isCfEnabled();	
		apacheBinPath = wsInfo.getApacheBinPath();
		apacheWS = ApacheWebSites.getWebSite( wsInfo.getApacheVirtualHost() );

		// Plain string comparison against the absolute path, so the vhost file counts as httpd
		// only when both paths are spelled identically.
		if( apacheWS.getConfFile().equals( httpdFile.getAbsolutePath() ) ) {
			vHostInHttpd = true;
			vhostfiledata = filedata;
		}

	}

	public void remove( )throws IOException , ConnectorInstallerException {
		remove( false , null );
	}

	/**
	 * Deletes the shared mod_jk.conf and workers.properties only when exactly one site is still
	 * configured, then removes this site's mod_jk_vhost.conf include and rewrites whichever Apache
	 * files changed.
	 */
	public void remove( boolean backup , String destDirPath )throws IOException , ConnectorInstallerException {

		boolean writeHttpdFile = false;
		if( ApacheWebSites.getNoOfConfiguredSites() == 1 ) {
			/*
			*	this would be the last site configured with defWS 
			*	removing the common conf file mod_jk.conf
			*/
			writeHttpdFile = true;
			CIUtil.logDebug( RB.getString( this, "CI.RemoveConfig", "Apache", httpdFile ) );
			String confFilePath = httpdFile.getParent()+File.separator+"mod_jk.conf";
			File confFile = new File( confFilePath );
			// A failure to delete either file is only logged, and the message names mod_jk.conf
			// even when workers.properties was the one that failed.
			boolean success = confFile.delete();
			String workerFilePath = httpdFile.getParent()+File.separator+"workers.properties";
			File workerFile = new File( workerFilePath ); 
			if( backup == true ) {
				// The copy is taken before the delete; destDirPath is read only when backup is
				// true.
				createBackup( workerFile , new File( destDirPath+File.separator+"workers.properties" ) );
			}
			success &= workerFile.delete();
			if( success == false ) {
				CIUtil.logDebug( RB.getString( CIUtil.class, "ConnectorInstaller.DeleteFileErr", confFilePath ) );
			}
		}

		if( apacheWS.isMainSite() ) {
			// Scans backward from the end, because insert appends the main-site include at the end
			// of filedata.
			for( int index = filedata.size()- 1; index >= 0; index-- ) {
				if( ( ( String ) filedata.elementAt( index ) ).contains( "mod_jk_vhost.conf" ) ) {
					filedata.removeElementAt( index );
					// modJkEntry goes back unless this was the last site, whose mod_jk.conf has
					// just been deleted.
					if( writeHttpdFile == false ) {
							filedata.add( modJkEntry );
					}
					writeHttpdFile = true;
					break;
				}
			}
		} else {
			// For a non-main site, only the first include at or after the site's recorded line is
			// removed. A separate vhost file is written at once, while httpd is rewritten only if
			// it holds the vhost or the last site was removed.
			for( int index = apacheWS.getConfLineNo(); index < vhostfiledata.size(); index++ ) {
				if( ( ( String ) vhostfiledata.elementAt( index ) ).contains( "mod_jk_vhost.conf" ) ) {
					vhostfiledata.removeElementAt( index ); 
					if( vHostInHttpd == true ) {
						if( writeHttpdFile == false ) {
								filedata.add( modJkEntry );
						}
						writeHttpdFile = true;
					}
					else
						writeVHostsFile();
					break;
				}
			}
		}

		if( writeHttpdFile == true ) {
			writeApacheFile();
		}
	}

	/**
	 * With no site configured yet, this writes mod_jk.conf and appends its include. For the main
	 * site, it re-appends the include built from the path. For other sites in httpd, it restores
	 * modJkEntry. Then writeConfFile adds this site's include, so the mod_jk.conf include ends up
	 * before the vhost include.
	 */
	public void insert(OrderedProperties properties) throws IOException , ConnectorInstallerException , Exception {
		boolean writeHttpdFile = false;
		if( ApacheWebSites.getNoOfConfiguredSites() == 0 ) {
			/*
			*	no site is being configured add common conf file mod_jk.conf
			*/
			String commonConfFilePath = httpdFile.getParent()+File.separator+"mod_jk.conf";
			writeCommonConfFile( commonConfFilePath , properties );
			filedata.addElement( "Include \""+ commonConfFilePath+'"' );
			writeHttpdFile = true;
		} else if( apacheWS.isMainSite() ) {
				String commonConfFilePath = httpdFile.getParent()+File.separator+"mod_jk.conf";
				filedata.addElement( "Include \""+ commonConfFilePath+'"' );
				writeHttpdFile = true;
		} else {
			// readApacheFile took the mod_jk.conf include out of httpd.conf; it goes back when httpd.conf is written
			if( vHostInHttpd == true ) {
				filedata.addElement( modJkEntry );
				writeHttpdFile = true;
			}
		} 
		writeConfFile( properties );

		if( writeHttpdFile == true ) {
			writeApacheFile();
		}
	
		CIUtil.logDebug( RB.getString(this, "CI.AddConfig", "Apache", this.httpdFile ) );
	
	}

	/**
	 * Missing properties are written as the text "null" by string concatenation; the method
	 * returns true or throws.
	 */
	public boolean writeCommonConfFile( String path , OrderedProperties props ) throws Exception {

		Vector confData = new Vector( 20 );
		PrintWriter writer = null;

		confData.addElement( "# Where to find workers.properties" );
		confData.addElement( "JkWorkersFile \""+props.getProperty( "workerfile" ) + '"' );
		confData.addElement( "# Where to put jk shared memory" );
		confData.addElement( "JkShmFile \""+props.getProperty( "shmFile" ) + '"' );
		confData.addElement( "# Worker File reload interval in seconds" );
		confData.addElement( "JkWorkersFileReload \""+props.getProperty( "workerFileReloadInterval" ) + '"' );

		try {
			writer = new PrintWriter( new BufferedWriter( new FileWriter( path ) ) );
			for( int i = 0; i < confData.size(); i++ ) {
				writer.println( (String)confData.elementAt(i) );
			}
			writer.flush( );
		} catch( IOException io ) {
			throw new ConnectorInstallerException( RB.getString( this, "ConnectorInstaller.CommitFileErr", path ) );
		} finally {
			// If opening the file failed, writer is still null, and the exception from close is
			// swallowed here.
			try {
				 writer.close( );
			} catch( Exception e ) {}
		}

		return true;
	}

	public void writeConfFile( OrderedProperties props ) throws Exception {


		Vector confData = new Vector( 20 );
		PrintWriter writer = null;
		// Example: sofile "/opt/jk/mod_jk.so" gives "/opt/jk/mod_jk_vhost.conf".
		String path = ( new File( props.getProperty("sofile") ) ).getParent()+File.separator+"mod_jk_vhost.conf";

		if( apacheWS.isMainSite() ){
			filedata.addElement("Include \""+path+'"');
		} else {
			// Moves from the site's recorded line to its first "</VirtualHost>" and inserts before
			// it, so the include lands inside the block; with no closing tag the index reaches
			// size and the include is appended.
			int index = apacheWS.getConfLineNo();
			while( index < vhostfiledata.size() && ( !( ( (String) vhostfiledata.elementAt( index ) ).contains( "</VirtualHost>" ) ) ) ) {
				index++;
			}
			vhostfiledata.insertElementAt( "Include \""+path+'"' , index );

			// A vhost inside httpd is written later by the caller through writeApacheFile.
			if( vHostInHttpd == false ) 
				writeVHostsFile();
		}
		confData.addElement("# Load mod_jk module");
		confData.addElement("LoadModule    jk_module  \"" + props.getProperty("sofile") + '"');
		confData.addElement("JkMountFile \"" + props.getProperty("uriworkermapfile") + '"');
		// JkMountCopy is added only for the main site.
		if( apacheWS.isMainSite() == true ) {
			confData.addElement("JkMountCopy \"All\"");
		}
		confData.addElement("# Where to put jk logs");
		confData.addElement("JkLogFile \"" + props.getProperty("LogFile") + '"');
		confData.addElement("# custom environment variables");
		confData.addElement("JkEnvVar REDIRECT_URL");
		confData.addElement("JkEnvVar REDIRECT_REMOTE_HOST");
		confData.addElement("JkEnvVar REDIRECT_PATH");
		confData.addElement("JkEnvVar REDIRECT_QUERY_STRING");
		confData.addElement("JkEnvVar REDIRECT_HTTP_ACCEPT");
		confData.addElement("JkEnvVar REDIRECT_HTTP_USER_AGENT");
		confData.addElement("JkEnvVar REDIRECT_REMOTE_ADDR");
		confData.addElement("JkEnvVar REDIRECT_SERVER_NAME");
		confData.addElement("JkEnvVar REDIRECT_SERVER_PORT");
		confData.addElement("JkEnvVar REDIRECT_SERVER_SOFTWARE");
		confData.addElement("# Set the jk log level [debug/error/info]");
		confData.addElement("JkLogLevel " + props.getProperty("LogLevel"));
		confData.addElement("# Select the timestamp log format");
		confData.addElement("JkLogStampFormat \"" + props.getProperty("LogStampFormat") + '"');
		if( bIsCF ) {
			confData.addElement("AddHandler jakarta-servlet " + handlerlist);
			confData.addElement("DirectoryIndex index.cfm");
			confData.addElement("Alias /cf_scripts \"" + props.getProperty("CfscriptsPath") + '"');
			confData.addElement("<Directory \"" + props.getProperty("CfscriptsPath") + '"' + ">");
			confData.addElement("Options Indexes FollowSymLinks");
			confData.addElement("AllowOverride None");
			// Major and minor are tested separately: 2.4 gets the "Require" form, while 2.2 gets
			// the "Order"/"Allow" pair.
			if( ApacheInstaller.getMajorVersion( apacheBinPath ) >= 2 && ApacheInstaller.getMinorVersion( apacheBinPath ) >= 4 )
				confData.addElement("Require all granted");
			else {
				confData.addElement("Order allow,deny");
				confData.addElement("Allow from all");
			}
			confData.addElement("</Directory>");
			// Access is refused to files matching the hbmxml pattern, using the same version
			// check.
			confData.addElement("<Files ~ \".hbmxml$\">");
			if( ApacheInstaller.getMajorVersion( apacheBinPath ) >= 2 && ApacheInstaller.getMinorVersion( apacheBinPath ) >= 4 ) {
				confData.addElement("Require all denied");
			} else {
				confData.addElement("Order allow,deny");
				confData.addElement("Deny from all");
			}
			confData.addElement("</Files>");
		}

		try {
			writer= new PrintWriter( new BufferedWriter( new FileWriter( path ) ) );
			for( int i = 0; i < confData.size(); i++ ) {
				writer.println( (String)confData.elementAt(i) );
			}
			writer.flush( );
		} catch( IOException io ) {
			throw new ConnectorInstallerException( RB.getString( this, "ConnectorInstaller.CommitFileErr" , path ) );
		} finally {
			try {
				 writer.close( );
			} catch( Exception e ) {}
		}


	}

	/**
	 * Returns true if the httpd file has an uncommented line mentioning mod_jk.conf. Every such
	 * line is left out of filedata, and only the last one is kept in modJkEntry. A line with
	 * whitespace before "#" is not treated as a comment.
	 */
	boolean readApacheFile( ) throws ConnectorInstallerException{

		boolean appServerConfigured = false;
		CIUtil.logDebug( RB.getString( this , "CI.ParseConfig", "Apache", httpdFile ) );

		BufferedReader reader = null;
		try {
			reader = new BufferedReader( new FileReader( this.httpdFile ) );
			String line = null;
			while( ( line = reader.readLine( ) ) != null ) {
				if( !line.startsWith("#") && line.indexOf("mod_jk.conf" ) >= 0 ) {
					appServerConfigured = true;
					modJkEntry = line;
				}
				else {
					filedata.addElement( line );
				}
			}
		} catch ( IOException io ) {
			throw new ConnectorInstallerException( RB.getString( this , "ConnectorInstaller.LoadFileErr", httpdFile ) );
		} finally {
			try {
				if( reader != null )
					reader.close( );
			} catch( IOException e ) {}
		}

		// When the vhost is in httpd, vhostfiledata already shares filedata's lines, so no second
		// read is needed.
		if( vHostInHttpd == false ) {
			try {
				reader = new BufferedReader( new FileReader( this.apacheWS.getConfFile() ) );
				String line = null;
				while( ( line = reader.readLine( ) ) != null ) {
					vhostfiledata.addElement( line );
				}
			} catch ( IOException io ) {
				throw new ConnectorInstallerException( RB.getString( this, "ConnectorInstaller.LoadFileErr", this.apacheWS.getConfFile() ) );
			} finally {
				try {
					if( reader != null )
						reader.close( );
				} catch( IOException e ) {}
			}
		}
		return appServerConfigured;
	}

	/**
	 * Overwrites the httpd file with filedata, expanding any nested Vector element into its own
	 * lines.
	 */
	private void writeApacheFile() throws ConnectorInstallerException {
		PrintWriter writer = null;

		try {
			writer = new PrintWriter( new BufferedWriter( new FileWriter( httpdFile ) ) );
			for( int i = 0; i < filedata.size(); i++ ) {
				Object elem = filedata.elementAt( i );
				// The check compares class names, so a Vector subclass would take the else branch
				// and be cast to String.
				if( elem.getClass( ).toString( ).equalsIgnoreCase( "class java.util.Vector" ) ) {
					Vector temp = ( Vector ) filedata.elementAt( i );
					for( int j = 0; j < temp.size( ); j++ ) {
						writer.println( (String) temp.elementAt( j ) );
					}
				} else {
					writer.println( (String) filedata.elementAt( i ) );
				}
			}
			writer.flush( );
			CIUtil.logDebug( RB.getString( this, "ConnectorInstaller.WriteFile", httpdFile ) );
		} catch (IOException io) {
			throw new ConnectorInstallerException( RB.getString( this, "ConnectorInstaller.CommitFileErr", httpdFile ) );
		} finally {
			try {
				writer.close( );
			} catch( Exception e ) {}
		}
	}

	/**
	 * Same write as writeApacheFile, but from vhostfiledata to the virtual host's own conf file.
	 */
	private void writeVHostsFile() throws ConnectorInstallerException {
		PrintWriter writer = null;

		try {
			writer = new PrintWriter( new BufferedWriter( new FileWriter( apacheWS.getConfFile() ) ) );
			for( int i = 0; i < vhostfiledata.size(); i++ ) {
				Object elem = vhostfiledata.elementAt( i );
				if( elem.getClass( ).toString( ).equalsIgnoreCase( "class java.util.Vector" ) ) {
					Vector temp = ( Vector ) vhostfiledata.elementAt( i );
					for( int j = 0; j < temp.size( ); j++ ) {
						writer.println( (String) temp.elementAt( j ) );
					}
				} else {
					writer.println( (String) vhostfiledata.elementAt( i ) );
				}
			}
			writer.flush( );
			CIUtil.logDebug( RB.getString( this, "ConnectorInstaller.WriteFile", apacheWS.getConfFile() ) );
		} catch (IOException io) {
			throw new ConnectorInstallerException( RB.getString( this, "ConnectorInstaller.CommitFileErr", apacheWS.getConfFile() ) );
		} finally {
			try {
				writer.close( );
			} catch( Exception e ) {}
		}
	}

    /**
     * Does nothing when either file is null or the source is missing. Otherwise it copies line by
     * line, so line endings follow the platform separator used by println.
     */
    private void createBackup( File sourceFile , File destFile )throws IOException {

	if( sourceFile == null || destFile == null )
		return;

	BufferedReader reader = null;
	PrintWriter writer = null;

	if( sourceFile.exists() == false )
		return;

        try {
		reader = new BufferedReader( new FileReader( sourceFile ) );
		writer = new PrintWriter( new BufferedWriter ( new FileWriter ( destFile ) ) );
		String line = null;

		while( ( line = reader.readLine() ) != null ) {
			writer.println( line );
   		}
		writer.flush();
	} catch (IOException io) {
		throw io;
	} finally {
		try{ reader.close(); } catch( Exception e ) {}
		try{ writer.close(); } catch( Exception e ) {}
	}
   
    }


}
