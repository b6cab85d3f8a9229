/*
 * One public mutable string; reassigning it changes every later reported version.
 */
package com.wellebex.gmubase.manager;

/**
 * Version of the hybrid framework, sent to servers (user agent fwv/, fwVersion) and to mini apps
 * (SDKVersion).
 */
public class ModuleVersion {
    public static String version = "1.0.0";
}
