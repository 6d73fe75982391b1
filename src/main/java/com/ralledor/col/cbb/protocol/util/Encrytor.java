/*
 * Decodes a Base64 char array back into the password's characters through UTF-8. clearCharArray
 * overwrites a decoded array with NUL characters once it is no longer needed.
 */
package com.ralledor.col.cbb.protocol.util;

import com.ralledor.col.cbb.protocol.Constants;
import com.ralledor.col.cbb.protocol.intf.IEncryption;

import java.util.Arrays;
import java.util.Base64;

/**
 * <Base64形式保存的密码的解码>
 */
public class Encrytor implements IEncryption {
    
    @Override
    public char[] decode(char[] encoded) {
        // Base64.Decoder throws IllegalArgumentException when the input is not valid Base64.
        byte[] bytes = Base64.getDecoder().decode(new String(encoded));
        return new String(bytes, Constants.DEFAULT_CHARSET).toCharArray();
    }
    
    @Override
    public void clearCharArray(char[] chars) {
        if (chars != null) {
            Arrays.fill(chars, '\0');
        }
    }
}
