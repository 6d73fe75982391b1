/*
 * A non-interactive JSch UserInfo. It supplies no password or passphrase, returns false to every
 * prompt and ignores messages, so JSch gets nothing from it and any yes/no question, such as an
 * unknown host key, is refused.
 */
package com.ralledor.col.cbb.protocol.ssh.model;

import com.jcraft.jsch.UserInfo;

/**
 * <不做任何交互的用户信息：拒绝所有提示，密码错误时JSch报Auth cancel>
 */
public class SshUserInfo implements UserInfo {
    
    @Override
    public String getPassphrase() {
        return null;
    }
    
    @Override
    public String getPassword() {
        return null;
    }
    
    @Override
    public boolean promptPassword(String message) {
        return false;
    }
    
    @Override
    public boolean promptPassphrase(String message) {
        return false;
    }
    
    @Override
    public boolean promptYesNo(String message) {
        return false;
    }
    
    @Override
    public void showMessage(String message) {
        
    }
}
