/*
 * Stand-in for the deployment platform's DefaultEnvUtil, which no registry serves.
 * getAppRoot() returns the system property APP_ROOT, else the working directory.
 */
package com.huawei.bsp.deploy.util;

public final class DefaultEnvUtil {
    
    private DefaultEnvUtil() {
        
    }
    
    public static String getAppRoot() {
        return System.getProperty("APP_ROOT", System.getProperty("user.dir"));
    }
}
