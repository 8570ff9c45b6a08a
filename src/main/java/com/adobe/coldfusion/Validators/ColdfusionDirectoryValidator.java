/*
 * Accepts a path only if it is a directory that also holds a "cfusion" subdirectory; otherwise it
 * warns with the path appended.
 */
package com.adobe.coldfusion.Validators;

import com.adobe.coldfusion.loc.Constants;
import com.adobe.coldfusion.userio.ConsoleMessages;

import java.io.File;

public class ColdfusionDirectoryValidator implements InputValidator<String> {
    public Boolean isInputValid(String input){
        // For example, "/opt/CF" passes only when both /opt/CF and /opt/CF/cfusion are
        // directories.
        if(!((new File(input)).isDirectory()) || !((new File(input + File.separator + "cfusion")).isDirectory())){
            ConsoleMessages.showWarning(Constants.COLDFUSION_LOCATION_INVALID + " : " + input);
            return false;
        }
        return true;
    }
}
