package com.appsflyer;

/** Stand-in for the AppsFlyer SDK's logger settings (see AppsFlyerLib): the log level the SDK is set to. */
public class AFLogger {
    public enum LogLevel {
        DEBUG
    }
}
