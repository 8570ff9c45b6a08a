package com.adobe.coldfusion.enums;

/**
 * The installer's modes, as the -i switch names them.
 */
public enum InstallerMode {
    CONSOLE("console"),
    SILENT("silent");

    private final String installerMode;

    InstallerMode(String installerMode) {
        this.installerMode = installerMode;
    }

    public String getInstallerMode() {
        return installerMode;
    }
}
