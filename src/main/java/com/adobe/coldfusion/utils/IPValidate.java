/*
 * Checks IP addresses and allow-list patterns that use "*" wildcards and "a-b" ranges per group.
 * getExpandedIPNValidate normalises a plain address through InetAddress, or checks a pattern's
 * group count and group syntax; either way it throws a RuntimeException when the input is invalid.
 * isAllowedIP resolves an address, then tries each comma-separated allowed entry of the same IP
 * version against it with matchIP, which compares group by group.
 */
package com.adobe.coldfusion.utils;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.util.StringTokenizer;
import java.util.regex.Pattern;

public class IPValidate
{
    public static String getExpandedIPNValidate (String ip)
    {
        boolean validIP = true;
        
        boolean isIPv6 = false;
        
        String IParr[] = null;
             
        try {
            // Without wildcards or ranges the text goes to InetAddress, so a literal or a host
            // name comes back as numeric address text.
            if (ip.indexOf('*') == -1 && ip.indexOf('-') == -1) {
                InetAddress addr = InetAddress.getByName(ip);             
                ip = addr.getHostAddress();
            }
            else
            {       
                // Any colon marks the pattern as IPv6. It may contain only digits, colons, dashes
                // and stars, and must have exactly 8 groups.
                if (ip.indexOf(':') != -1)  //IPv6.
                    isIPv6 = true;         
                                    
                if (isIPv6)
                {              
                    if (!Pattern.matches("[0-9:\\-\\*]*", ip))
                        validIP = false;
                    else
                    {
                        IParr = ip.split(":");                        
                        if (IParr.length != 8 )
                            validIP = false;
                    }                
                }
                else
                {
                    if (!Pattern.matches("[0-9\\.\\-\\*]*", ip))
                        validIP = false;
                    else
                    {
                        // IPv4 patterns need exactly 4 dot-separated groups, e.g. "10.1.*.1-20".
                        IParr = ip.split("\\.");
                        if (IParr.length != 4 )
                            validIP = false;                
                    }
                }
                if (validIP)
                {                    
                    validIP = scanIndividualIPTokenValidity(IParr);
                }
            }
        }
        catch(Exception e)
        {
            // Any failure, including a failed lookup or a null ip, surfaces as the same "Not a
            // valid address" exception.
            throw new RuntimeException("Not a valid address");
        }

        if (!validIP)        
            throw new RuntimeException("Not a valid address");
        
        return ip;
    }

    private static boolean scanIndividualIPTokenValidity(String[] iparr) {
        
        for (int i=0; i<iparr.length; i++) {
            String token = iparr[i];
            // A group is either digits and dashes (an empty group also matches) or a single "*",
            // so "1*" is rejected.
            if (!Pattern.matches("[0-9\\-]*|[\\*]", token)) {
                return false;
            }

            // TODO: also we need to take care of cases like "1--26.1.0.1" where the actually number of dashes are 2
            int indexOfDash = token.indexOf('-');
            if(indexOfDash != -1) {
                // A dash may not lead or trail the group: "-5" and "5-" fail while "1-20" passes.
                if(indexOfDash == 0 || indexOfDash == (token.length() - 1)) {
                    return false;
                }
            }
        }
        
        return true;
    }

    /**
     * Returns true when ip matches any entry of the comma-separated allowedIPs. An empty list, an
     * unresolvable ip or any exception gives false.
     */
    public boolean isAllowedIP (String ip, String allowedIPs)
    {        
        boolean allowed = false;
        
        boolean isIPv6 = false;
        boolean isAllowedIPv6 = false;
      
        StringTokenizer allowedIPList = new StringTokenizer(allowedIPs, ",");
        
        try {
            InetAddress addr = InetAddress.getByName(ip);
            
            // The address's version comes from its resolved type, while each allowed entry's
            // version comes only from whether it contains a colon.
            if (addr instanceof Inet6Address)
                isIPv6 = true;
                
            ip = addr.getHostAddress();
            
            while(allowedIPList.hasMoreTokens())
            {
                isAllowedIPv6 = false;
                
                String allowedIP = allowedIPList.nextToken();    
                
                if (allowedIP.indexOf(':') != -1) //Allowed IP is IPv6.
                    isAllowedIPv6 = true;
            
                if (isIPv6 != isAllowedIPv6) //If IP to be matched is not the same version as of the allowedIP don't match.
                    continue;
            
                boolean matched = matchIP(ip, allowedIP, isIPv6);
                
                if (matched)
                {
                    allowed = true;
                    break;
                }
            }            
        } catch(Exception e)
        {
            allowed = false;
        }
      
       return allowed; 
    }
    
    public static boolean matchIP (String ip, String allowedIP, boolean isIPv6)
    {
        boolean matched = true;
        
        String IParr[] = null;
        String allowedIParr[] = null;
                
        if (isIPv6)
        {
            IParr = ip.split(":");
            allowedIParr = allowedIP.split(":");
        }
        else
        {
            IParr = ip.split("\\.");
            allowedIParr = allowedIP.split("\\.");
        }
        
        if (IParr.length != allowedIParr.length)
            return false;
        
        for (int i = 0; i < IParr.length; i++)
        {
            if (!IParr[i].equals(allowedIParr[i]))
            {
                if (allowedIParr[i].equals("*"))
                    continue;
                else if (allowedIParr[i].indexOf("-") != -1)
                {
                    String allowedIPPair[] = allowedIParr[i].split("-");
                    try
                    {
                        // IPv6 groups are hex, so ranges are parsed in base 16 and "a-ff" covers
                        // 10..255.
                        int radix = isIPv6 ? 16 : 10;
                        int intIParr = Integer.parseInt(IParr[i], radix);
                        if (intIParr < Integer.parseInt(allowedIPPair[0], radix) || intIParr > Integer.parseInt(allowedIPPair[1], radix))
                            matched = false;
                    }
                    catch(Exception ex)
                    {
                        // A group or range bound that is not a number in that base makes the whole
                        // match fail.
                        matched = false;
                    }
                }
                else
                {
                    matched = false;
                }
            }
        }
        
        return matched;
    }
    
}
