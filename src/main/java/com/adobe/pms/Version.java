package com.adobe.pms;

import com.adobe.pms.utils.CommonUtil;

/**
 * Build values come from RB.getString lookups keyed by the constants below. Major, minor and the
 * product name are fixed here instead. The getters that check for null turn a missing value into
 * "" or 0.
 */
public class Version {

    /**
     * The version info properties key for Base version.
     */
    private static final String BASEVERSION                    = "aps.baseversion";    //No I18N

    /**
     * The version info properties key for current build number.
     */
    private static final String CURRENTBUILDNUMBER             = "aps.buildno";    //No I18N

    /**
     * The version info properties key for base build number.
     */
    private static final String BASEBUILDNUMBER             = "aps.basebuildno";    //No I18N

    /**
     * The version info properties key for hotfix version.
     */
    private static final String UPDATE_LEVEL                   = "aps.hotfixversion";

    /*
     * The version info properties key for build date for current version.
     */
    private static final String build_date                   = "aps.builddate";

    private static final String VERSION_SEPERATOR              = ",";    //No I18N

    /**
     * Name of the product.
     */
    private static final String product_name                   = "PMT Server";    //No I18N

    /**
     * Major version of the product.
     */
    private static final String major                         = "2021";    //No I18N

    /**
     * Minor version of the product.
     */
    private static final String minor                         = "0";    //No I18N

    /**
     * Service pack of product.
     */
    private static final String service_pack                  = "0";

    /**
     * Previous product version.
     */
    private static final String productVersionPrev            = "2018"; 

    /**
     * Returns the version string.
     *
     * @return the version string of form <b><Major>,<Minor>,<Service
     *         pack>,<build number></b>
     */
    public static String getVersionString() 
    {
        // The result has the form "<base version>,<build>". With base "2021,0,0", hotfix "5" and
        // build "1234" this returns "2021,0,05,1234". A hotfix of 10 or more is kept as is, e.g.
        // "2021,0,12,1234".
        String version = RB.getString(Version.class, BASEVERSION);
        String updateLevel = RB.getString(Version.class, UPDATE_LEVEL);
        String build_no = RB.getString(Version.class, CURRENTBUILDNUMBER);
        if (version == null) 
        {
            version = "";      //No I18N
        } 
        else 
        {
            String[] major_minor = version.split(VERSION_SEPERATOR);
            version = version.trim();
            if (CommonUtil.isStringEmpty(updateLevel))
            {
               version = version.trim();
            }
            else
            {
                // Replaces the last comma-separated field with the hotfix number padded to two
                // digits. The base version needs at least one comma and the hotfix must parse as
                // an integer, otherwise this throws.
                version = version.substring(0, version.lastIndexOf(","))+","+(Integer.valueOf(updateLevel.trim()) <= 9 ? "0"+updateLevel.trim() : updateLevel.trim());
            }
        }
        // A null build number still leaves the trailing separator, e.g. "2021,0,0,".
        if (build_no == null) 
        {
            build_no = "";
        } 
        else 
        {
            build_no = build_no.trim();
        }
        return version + VERSION_SEPERATOR + build_no;        
    }
    
    public static String getVersion() 
    {
        String version = RB.getString(Version.class, BASEVERSION);
        if (version == null) 
        {
            version = "";      //No I18N
        } 
        else 
        {
            version = version.trim();
        }
        return version;
    }
    
    /**
     * A missing build number reads as 0; a non-numeric one throws NumberFormatException.
     */
    public static Integer getBuildNo() 
    {

        String build_no = RB.getString(Version.class, CURRENTBUILDNUMBER);
        if (build_no == null) 
        {
            build_no = "0";
        } 
        else 
        {
            build_no = build_no.trim();
        }
        return Integer.valueOf(build_no);
    }

    public static String getProductName() 
    {
        return product_name;
    }

    /**
     * Returns the current build number.
     *
     * @return  the current build number
     *
     */ 
    public static String getBuild() 
    {
        return RB.getString(Version.class, CURRENTBUILDNUMBER);
    }
    /**
     * Baseline build number
     *
     * @return the base build number
     */
    public static String getBaseBuild() {
        return RB.getString(Version.class, BASEBUILDNUMBER);
    } 
   
    /**
     * Gets the product build date from properties file.
     *
     * @return a String containing the build date
     */
    public static String getBuildDate() 
    {
        return RB.getString(Version.class, build_date);
    }
   
    public static String getMajor() 
    {
        return major;
    }

    public static String getMinor() 
    {
        return minor;
    }
    
    public static String getBaseVersion() 
    {
        return RB.getString(Version.class, BASEVERSION);
    }
}
