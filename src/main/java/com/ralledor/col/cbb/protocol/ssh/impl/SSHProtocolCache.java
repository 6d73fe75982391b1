/*
 * Keeps one shared map of SSH sessions, keyed by host IP plus a hash of the credential and
 * privilege settings. Callers register a connection with addProtocol and then send commands
 * through the key it returns. A timer started when the class loads periodically evicts and
 * disconnects sessions that report themselves useless. Because of this, send can fail for a key
 * that addProtocol returned earlier, and the caller must add the session again.
 */
package com.ralledor.col.cbb.protocol.ssh.impl;

import com.ralledor.col.cbb.protocol.Constants;
import com.ralledor.col.cbb.protocol.exception.CommException;
import com.ralledor.col.cbb.protocol.restproxy.ssh.model.SSHParam;
import com.ralledor.col.cbb.protocol.util.Encrytor;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SSHProtocolCache {
    private static final Logger LOGGER = LoggerFactory.getLogger(SSHProtocolCache.class);
    
    /**
     * Read and written by addProtocol, send and the timer thread; ConcurrentHashMap lets the
     * cleaner iterate while other threads put or get.
     */
    private static Map<String, SSHProtocol> proCaches = new ConcurrentHashMap<String, SSHProtocol>();

    static {
        
        // The first cleanup pass runs after TIMEOUT_CHECK_INTERVAL and then repeats at that same
        // interval for the life of the process.
        new Timer().schedule(new TimerTask() {
            
            @Override
            public void run() {
                // Any exception is caught inside run, because an uncaught exception in a TimerTask
                // would cancel the Timer and stop all later cleanup passes.
                try {
                    LOGGER.info("begin clean useless ssh.");
                    
                    // Useless keys are collected first and removed in a second loop, so eviction
                    // and disconnect happen outside the scan of the entry set.
                    Set<String> cleanKeys = new HashSet<String>();
                    for (Map.Entry<String, SSHProtocol> entry : proCaches.entrySet()) {
                        
                        if (entry.getValue().isUseless()) {
                            cleanKeys.add(entry.getKey());
                        }
                        
                    }
                    
                    for (String key : cleanKeys) {
                        SSHProtocol ssh = proCaches.remove(key);
                        LOGGER.warn("remove ssh key={} from cache.", key);
                        ssh.disconnect();
                    }
                    
                } catch (Exception ex) {
                    LOGGER.error("Error happend when clean useless ssh.", ex);
                } finally {
                    LOGGER.info("finish clean useless ssh.");
                }
            }
        }, SSHProtocol.TIMEOUT_CHECK_INTERVAL, SSHProtocol.TIMEOUT_CHECK_INTERVAL);
        
    }

    public static String addProtocol(SSHParam sshParam) throws CommException {
        String key = getSshKey(sshParam);
        // Fast path for an already cached session. The check and the insert are not atomic, so the
        // putIfAbsent below settles a race between two threads.
        if (proCaches.containsKey(key)) {
            LOGGER.warn("not need to create new. ssh key={} already exit.", key);
            return key;
        }
        
        SSHProtocol ssh = new SSHProtocol(sshParam, new Encrytor(), Constants.DEFAULT_CHARSET);
        // If another thread stored a session for the same key first, that one is kept and the
        // instance just built is disconnected; the caller gets the same key either way.
        SSHProtocol oldSsh = proCaches.putIfAbsent(key, ssh);
        if (oldSsh != null) {
            LOGGER.warn("key={}, oldSsh already exit.", key);
            ssh.disconnect();
        }
        
        return key;
    }
    
    /**
     * Looks the session up by the key from addProtocol. A missing key, for example after the timer
     * evicted it, raises CommException with NOT_IN_CACHE; otherwise the command goes to retrySend.
     */
    public static String send(String key, String cmd) throws CommException {
        SSHProtocol ssh = proCaches.get(key);
        if (ssh == null) {
            throw new CommException(88888888 ,"NOT_IN_CACHE");
        }
        return ssh.retrySend(cmd);
    }
    
    /**
     * The key is the host IP, an underscore and the signed int from getSshHash, so the same host
     * with different credentials gets a separate session.
     */
    private static String getSshKey(SSHParam sshParam) {
        String ip = sshParam.getHostIp();
        return ip + "_" + getSshHash(sshParam);
        
    }
    
    private static int getSshHash(SSHParam sshParam) {
        int enableSuper = sshParam.getEnableSuper();
        int superLevel = sshParam.getSuperLevel();
        int superOperate = sshParam.getSuperOperate();
        String paswd = sshParam.getPaswd();
        String superPas = sshParam.getSuperPassword();
        String userName = sshParam.getUserName();
        String nesshKey = sshParam.getNeSshKey();
        String userSshKey = sshParam.getUserSshKey();
        String sshkeyfile = sshParam.getKeyFile();
        
        // Uses a 31-based rolling hash in which null strings count as 0 and int overflow wraps.
        // For example, enableSuper=1, superLevel=0 and superOperate=0 step result from 1 to 32,
        // then 992, then 30752.
        final int prime = 31;
        int result = 1;
        result = prime * result + enableSuper;
        result = prime * result + superLevel;
        result = prime * result + superOperate;
        result = prime * result + ((paswd == null) ? 0 : paswd.hashCode());
        result = prime * result + ((superPas == null) ? 0 : superPas.hashCode());
        result = prime * result + ((userName == null) ? 0 : userName.hashCode());
        result = prime * result + ((nesshKey == null) ? 0 : nesshKey.hashCode());
        result = prime * result + ((userSshKey == null) ? 0 : userSshKey.hashCode());
        result = prime * result + ((sshkeyfile == null) ? 0 : sshkeyfile.hashCode());
        return result;
    }
}
