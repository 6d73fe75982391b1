package com.ralledor.col.cbb.protocol.example;

import com.ralledor.col.cbb.protocol.Constants;
import com.ralledor.col.cbb.protocol.exception.CommException;
import com.ralledor.col.cbb.protocol.restproxy.ssh.model.SSHParam;
import com.ralledor.col.cbb.protocol.ssh.impl.SSHProtocolCache;

import java.util.Base64;

/**
 * The library's example, a caller's part: connect through the cache, send each command, print each output.
 * Arguments: host port user password [--super superPassword superLevel] command...
 */
public class SSHExample {

    public static void main(String[] args) {
        SSHParam param = new SSHParam();
        param.setHostIp(args[0]);
        param.setPortNo(Integer.parseInt(args[1]));
        param.setUserName(args[2]);
        param.setPaswd(encode(args[3]));
        int first = 4;
        if (args.length > 6 && "--super".equals(args[4])) {
            param.setEnableSuper(1);
            param.setSuperPassword(encode(args[5]));
            param.setSuperLevel(Integer.parseInt(args[6]));
            first = 7;
        }
        int status = 0;
        try {
            String key = SSHProtocolCache.addProtocol(param);
            for (int i = first; i < args.length; i++) {
                System.out.println("> " + args[i]);
                System.out.println(SSHProtocolCache.send(key, args[i]));
            }
        } catch (CommException e) {
            System.out.println("failed: " + e.getMessage() + " (" + e.getErrorCode() + ")");
            status = 1;
        }
        // the cache's sweep timer and JSch's session threads keep running; the caller ends the process
        System.exit(status);
    }

    /** The library keeps passwords Base64-encoded, as Encrytor decodes them. */
    private static String encode(String password) {
        return Base64.getEncoder().encodeToString(password.getBytes(Constants.DEFAULT_CHARSET));
    }
}
