/*
 * Holds the application's name, version and contact constants; the private constructor prevents
 * instantiation.
 */
package com.example.demo;

public final class AppInfo {
    public static final String appName = "AlMohamy" ;
    public static final String appVersion = "4.9.4" ;
    public static final String websiteUrl = "https://lawoffice.example/" ;
    public static final String whatsappUrl = "https://contact.example/200000000000" ;
    private AppInfo(){}
}
