package com.adobe.coldfusion.enums;

public enum OperatingSystem {
    WINDOWS, MACOSX, LINUX, SOLARIS
}
