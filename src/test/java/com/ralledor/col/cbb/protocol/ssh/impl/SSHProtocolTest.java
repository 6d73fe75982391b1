/*
 * Drives SSHProtocol and SSHProtocolCache end to end against an in-process OltDeviceStub SSH
 * server that starts once for the class. startDevice writes a fresh RSA key pair to a temp
 * directory so that key-file login can be tested. The stub's login counter and its changeTip and
 * denyShell switches are shared by all tests, so a test that sets a switch resets it in a finally
 * block. Helpers build params with Base64-encoded passwords and turn a thrown CommException into
 * its error code.
 */
package com.ralledor.col.cbb.protocol.ssh.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jcraft.jsch.JSch;
import com.jcraft.jsch.KeyPair;
import com.ralledor.col.cbb.protocol.Constants;
import com.ralledor.col.cbb.protocol.exception.CommException;
import com.ralledor.col.cbb.protocol.restproxy.ssh.model.SSHParam;
import com.ralledor.col.cbb.protocol.util.Encrytor;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Path;
import java.util.Base64;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import olt.OltDeviceStub;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;

/**
 * The library's jobs, run against the device stand-in as a caller runs them.
 */
class SSHProtocolTest {

    private static final String USER = "admin";

    private static final String PASSWORD = "admin123";

    private static final String SUPER_PASSWORD = "super123";

    @TempDir
    static Path keys;

    private static OltDeviceStub device;

    @BeforeAll
    static void startDevice() throws Exception {
        KeyPair key = KeyPair.genKeyPair(new JSch(), KeyPair.RSA, 2048);
        key.writePrivateKey(keys.resolve("id_rsa").toString());
        key.writePublicKey(keys.resolve("authorized_keys").toString(), "test");
        // Port 0 lets the server pick a free port, which param reads back through getPort.
        device = new OltDeviceStub(0, USER, PASSWORD, SUPER_PASSWORD, keys.resolve("authorized_keys"));
    }

    @AfterAll
    static void stopDevice() throws Exception {
        device.stop();
    }

    private static String encode(String password) {
        return Base64.getEncoder().encodeToString(password.getBytes(Constants.DEFAULT_CHARSET));
    }

    private static SSHParam param(String password) {
        SSHParam param = new SSHParam();
        param.setHostIp("127.0.0.1");
        param.setPortNo(device.getPort());
        param.setUserName(USER);
        param.setPaswd(encode(password));
        return param;
    }

    private static SSHProtocol connect(SSHParam param) throws CommException {
        // Builds SSHProtocol directly rather than through SSHProtocolCache, so the test itself
        // must disconnect it.
        return new SSHProtocol(param, new Encrytor(), Constants.DEFAULT_CHARSET);
    }

    private static int errorCode(Executable executable) {
        // Fails the test unless the call throws CommException, then returns that exception's error
        // code.
        return assertThrows(CommException.class, executable).getErrorCode();
    }

    @Test
    void addProtocolCachesOneConnectionPerCredentials() throws Exception {
        SSHParam param = param(PASSWORD);
        param.setNeSshKey("cache");
        String key = SSHProtocolCache.addProtocol(param);
        // Read after the first add so that only later logins count; adding the same param again
        // must leave the count unchanged.
        int logins = device.logins.get();
        assertEquals(key, SSHProtocolCache.addProtocol(param));
        assertEquals(logins, device.logins.get());
        assertTrue(key.startsWith("127.0.0.1_"));

        // Changing only userSshKey must give a different key and exactly one new login.
        param.setUserSshKey("changed");
        String other = SSHProtocolCache.addProtocol(param);
        assertNotEquals(key, other);
        assertEquals(logins + 1, device.logins.get());
        assertEquals("version line 1", SSHProtocolCache.send(other, "display version"));
    }

    @Test
    void changePasswordTipIsAnsweredNo() throws Exception {
        // The stub shows the tip at login; the finally block clears it so later tests log in
        // without the tip, even when connect throws.
        device.changeTip = true;
        SSHProtocol ssh;
        try {
            ssh = connect(param(PASSWORD));
        } finally {
            device.changeTip = false;
        }
        assertEquals("n", device.tipAnswer);
        assertEquals("version line 1", ssh.retrySend("display version"));
        ssh.disconnect();
    }

    @Test
    void keyFileLogsIn() throws Exception {
        // The password is wrong on purpose, so login can succeed only through the private key
        // file.
        SSHParam param = param("not the password");
        param.setKeyFile(keys.resolve("id_rsa").toString());
        SSHProtocol ssh = connect(param);
        assertEquals("version line 1", ssh.retrySend("display version"));
        ssh.disconnect();
    }

    @Test
    void superNeedsItsPassword() throws Exception {
        SSHParam param = param(PASSWORD);
        param.setEnableSuper(1);
        param.setSuperLevel(3);
        param.setSuperOperate(2);
        param.setSuperPassword(encode(SUPER_PASSWORD));
        connect(param).disconnect();

        param.setSuperPassword(encode("wrong"));
        // With a wrong super password the stub answers Access Denied, and connect must fail with
        // code 11.
        assertEquals(11, errorCode(() -> connect(param)));
    }

    @Test
    void sendReturnsWholePagedOutputAndAnswersLocationQuestion() throws Exception {
        String key = SSHProtocolCache.addProtocol(param(PASSWORD));
        // 45 lines span three of the stub's 20-line pages, so send must get past two More prompts
        // and return only the lines joined by CRLF, with no More text or erase codes.
        String expected = IntStream.rangeClosed(1, 45).mapToObj(i -> "board line " + i)
                .collect(Collectors.joining("\r\n"));
        assertEquals(expected, SSHProtocolCache.send(key, "display board 45"));
        // The stub asks a (y/n) question here and prints the location only when it gets y, so this
        // checks that the library answered y.
        assertTrue(SSHProtocolCache.send(key, "display location 0/1").endsWith("Location of 0/1: frame 0 slot 1"));
    }

    @Test
    void enableAndSysMoveThePrompt() throws Exception {
        SSHProtocol ssh = connect(param(PASSWORD));
        // enable and sys print nothing but change the prompt to OLT# and [OLT]; each following
        // display checks that the output's end is still found.
        assertEquals("", ssh.retrySend("enable"));
        assertEquals("version line 1", ssh.retrySend("display version"));
        assertEquals("", ssh.retrySend("sys"));
        assertEquals("version line 1", ssh.retrySend("display version"));
        ssh.disconnect();
    }

    @Test
    void reconnectsAfterDropAndSendsEnableAgain() throws Exception {
        SSHParam param = param(PASSWORD);
        param.setEnableSuper(1);
        param.setSuperPassword(encode(SUPER_PASSWORD));
        SSHProtocol ssh = connect(param);
        ssh.retrySend("enable");
        int logins = device.logins.get();
        device.dropConnections();
        // Gives the dropped session time to close before the next send.
        Thread.sleep(500);
        assertEquals("version line 1", ssh.retrySend("display version"));
        // Exactly one more login shows that retrySend reconnected once.
        assertEquals(logins + 1, device.logins.get());
        ssh.disconnect();
    }

    @Test
    void disconnectedOrUnknownIsNotInCache() throws Exception {
        // No connection exists under that key, so send fails with 88888888.
        assertEquals(88888888, errorCode(() -> SSHProtocolCache.send("127.0.0.1_0", "display version")));
        SSHProtocol ssh = connect(param(PASSWORD));
        ssh.disconnect();
        // A disconnected protocol gives the same code as an unknown key.
        assertEquals(88888888, errorCode(() -> ssh.retrySend("display version")));
    }

    @Test
    void wrongPasswordDeniedShellAndClosedPortFail() throws Exception {
        // A rejected password fails with code 19, unlike the code 11 expected below for a denied
        // shell and for a closed port.
        assertEquals(19, errorCode(() -> SSHProtocolCache.addProtocol(param("wrong"))));
        device.denyShell = true;
        try {
            assertEquals(11, errorCode(() -> connect(param(PASSWORD))));
        } finally {
            device.denyShell = false;
        }
        SSHParam closed = param(PASSWORD);
        closed.setNeSshKey("closed");
        // Binding port 0 and then closing the socket leaves a loopback port with nothing
        // listening, so the connection is refused.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closed.setPortNo(socket.getLocalPort());
        }
        assertEquals(11, errorCode(() -> SSHProtocolCache.addProtocol(closed)));
    }
}
