/*
 * Holds the shared charset, the prompt texts to match against SSH shell output, and the default
 * cipher and MAC lists. All members are static and the class cannot be instantiated.
 */
package com.ralledor.col.cbb.protocol;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

/**
 * <协议公共常量>
 */
public final class Constants {
    
    /**
     * UTF-8: the tests use it to Base64-encode passwords and to build SSHProtocol, and Encrytor
     * uses it to turn decoded bytes back into text.
     */
    public static final Charset DEFAULT_CHARSET = StandardCharsets.UTF_8;
    
    /**
     * 登录后的y/n提示
     */
    public static final List<String> YESORNO_PATTERNS = Arrays.asList("(y/n)", "(Y/N)");
    
    /**
     * 回答y/n提示后，表示已登录的状态信息
     */
    public static final List<String> LOGIN_STATUS_PATTERNS = Arrays.asList("Last login", "logged in");
    
    /**
     * 询问是否修改密码的提示
     */
    public static final List<String> CHANGE_PATTERNS = Arrays.asList("change the password", "Change the password");
    
    private Constants() {
        
    }
    
    /**
     * <默认的加密和消息校验算法>
     */
    public static final class SecurityParams {
        
        /**
         * Comma-joined in the form JSch reads for cipher.c2s and cipher.s2c; EncryConfigUtilTest
         * expects exactly this string when the settings file is missing or invalid.
         */
        private static final String CIPHERS = "aes256-ctr,aes192-ctr,aes128-ctr";
        
        private static final String MACS = "hmac-sha2-512,hmac-sha2-256";
        
        private SecurityParams() {
            
        }
        
        public static String getCiphersString() {
            return CIPHERS;
        }
        
        public static String getMACString() {
            return MACS;
        }
    }
}
