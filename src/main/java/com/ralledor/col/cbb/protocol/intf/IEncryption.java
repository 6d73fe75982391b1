package com.ralledor.col.cbb.protocol.intf;

/**
 * <密码解密接口>
 */
public interface IEncryption {
    
    /**
     * <解密>
     * @param encoded 加密后的字符
     * @return 解密后的字符
     */
    char[] decode(char[] encoded);
    
    /**
     * <清除字符数组中的敏感数据>
     * @param chars 字符数组
     */
    void clearCharArray(char[] chars);
}
