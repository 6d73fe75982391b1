/*
 * Sets the cipher and MAC lists in JSch's static global configuration for both directions. The
 * values come from the JSON file read by ResolveJson, or from the defaults in
 * Constants.SecurityParams when that yields nothing.
 */
package com.ralledor.col.cbb.protocol.ssh.util;

import com.jcraft.jsch.JSch;
import com.ralledor.col.cbb.protocol.Constants;

/**
 * <设置各种加密算法>
 */
public class EncryConfigUtil {
    
    /**
     * <设置各种加密算法>
     */
    public static void setConfig() {
        //设置加密和解密的算法
        String encryptionAlgorithmsString = ResolveJson.getEncryptionAlgorithmsString();
        // A null result (missing file, missing field or bad content) or a blank result (an empty
        // list gives "") falls back to the defaults. Server-to-client and client-to-server always
        // get the same list.
        if (null == encryptionAlgorithmsString || encryptionAlgorithmsString.trim().isEmpty()) {
            JSch.setConfig("cipher.s2c", Constants.SecurityParams.getCiphersString());   //服务器端到客户端默认的加密算法
            JSch.setConfig("cipher.c2s", Constants.SecurityParams.getCiphersString());   //客户端到服务器端默认的加密算法
        } else {
            JSch.setConfig("cipher.s2c", encryptionAlgorithmsString);   //服务器端到客户端的加密算法
            JSch.setConfig("cipher.c2s", encryptionAlgorithmsString);   //客户端到服务器端的加密算法
        }
        
        //设置校验的算法
        String macsString = ResolveJson.getMacsString();
        // MACs follow the same fallback rule; this second lookup reads and parses the JSON file
        // again.
        if (null == macsString || macsString.trim().isEmpty()) {
            JSch.setConfig("mac.c2s", Constants.SecurityParams.getMACString());   //客户端到服务器端默认的消息校验算法
            JSch.setConfig("mac.s2c", Constants.SecurityParams.getMACString());   //服务器端到客户端默认的消息校验算法
        } else {
            JSch.setConfig("mac.c2s", macsString);
            JSch.setConfig("mac.s2c", macsString);
        }
    }
}
