/*
 * A mutable bean of SSH connection settings: host, port, user, encoded passwords, key options and
 * super-mode switches. Getters and setters do no checks, so unset ints stay 0 and unset strings
 * stay null. toString prints only the fields that hold no password or key.
 */
package com.ralledor.col.cbb.protocol.restproxy.ssh.model;

/**
 * <SSH连接参数，密码为加密后的形式>
 */
public class SSHParam {

    private String hostIp;

    private int portNo;

    private String userName;

    /**
     * Holds the encoded password, not the plain one: callers set it to the Base64 of the UTF-8
     * bytes, as the tests' encode helper does.
     */
    private String paswd;

    private String superPassword;

    /**
     * The tests set this to 1, together with superPassword, where they expect the super password
     * to be checked at login.
     */
    private int enableSuper;

    private int superLevel;

    private int superOperate;

    /**
     * The tests set neSshKey and userSshKey to give otherwise equal params distinct cache keys;
     * changing userSshKey alone produced a new key and a new login.
     */
    private String neSshKey;

    private String userSshKey;

    private String keyFile;

    public String getHostIp() {
        return hostIp;
    }

    public void setHostIp(String hostIp) {
        this.hostIp = hostIp;
    }

    public int getPortNo() {
        return portNo;
    }

    public void setPortNo(int portNo) {
        this.portNo = portNo;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getPaswd() {
        return paswd;
    }

    public void setPaswd(String paswd) {
        this.paswd = paswd;
    }

    public String getSuperPassword() {
        return superPassword;
    }

    public void setSuperPassword(String superPassword) {
        this.superPassword = superPassword;
    }

    public int getEnableSuper() {
        return enableSuper;
    }

    public void setEnableSuper(int enableSuper) {
        this.enableSuper = enableSuper;
    }

    public int getSuperLevel() {
        return superLevel;
    }

    public void setSuperLevel(int superLevel) {
        this.superLevel = superLevel;
    }

    public int getSuperOperate() {
        return superOperate;
    }

    public void setSuperOperate(int superOperate) {
        this.superOperate = superOperate;
    }

    public String getNeSshKey() {
        return neSshKey;
    }

    public void setNeSshKey(String neSshKey) {
        this.neSshKey = neSshKey;
    }

    public String getUserSshKey() {
        return userSshKey;
    }

    public void setUserSshKey(String userSshKey) {
        this.userSshKey = userSshKey;
    }

    public String getKeyFile() {
        return keyFile;
    }

    public void setKeyFile(String keyFile) {
        this.keyFile = keyFile;
    }

    /**
     * 不含密码和密钥
     */
    @Override
    public String toString() {
        // Leaves out paswd, superPassword, neSshKey, userSshKey and keyFile.
        return "SSHParam[hostIp=" + hostIp + ", portNo=" + portNo + ", userName=" + userName + ", enableSuper="
                + enableSuper + ", superLevel=" + superLevel + ", superOperate=" + superOperate + "]";
    }
}
