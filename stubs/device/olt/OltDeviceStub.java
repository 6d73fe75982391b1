/*
 * Stand-in for a network device (an OLT) with an SSH CLI; no device is here. An SSH server on Apache MINA SSHD,
 * on 127.0.0.1, that checks a user and password, or a public key from an authorized_keys file. Its shell does what
 * the library reads and no more: it echoes each line, answers it, and shows the prompt on a line of its own: OLT>,
 * OLT# after enable, [OLT] after sys. It shows a change-password tip at login, or denies the shell, where asked to,
 * asks super's password, pages long display output with a More line, asks display location's (y/n) question, and
 * answers any other line with an error and a ^ marker.
 * Start: OltDeviceStub <port> <user> <password> <super password>
 */
package olt;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.sshd.server.Environment;
import org.apache.sshd.server.ExitCallback;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.channel.ChannelSession;
import org.apache.sshd.server.command.Command;
import org.apache.sshd.server.config.keys.AuthorizedKeysAuthenticator;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;

public class OltDeviceStub {

    private static final int PAGE_LINES = 20;

    private static final String MORE = "---- More ( Press 'Q' to break ) ----";

    private static final String ERASE = "\u001b[37D" + " ".repeat(37) + "\u001b[37D";

    private final SshServer server = SshServer.setUpDefaultServer();

    private final String superPassword;

    /** Shells started so far. */
    public final AtomicInteger logins = new AtomicInteger();

    /** When set, login shows a tip that asks to change the password. */
    public volatile boolean changeTip;

    /** When set, login is answered with Access Denied and the shell closes. */
    public volatile boolean denyShell;

    /** The answer given to the last tip. */
    public volatile String tipAnswer;

    public OltDeviceStub(int port, String user, String password, String superPassword, Path authorizedKeys)
            throws IOException {
        this.superPassword = superPassword;
        server.setHost("127.0.0.1");
        server.setPort(port);
        server.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
        server.setPasswordAuthenticator((u, p, session) -> user.equals(u) && password.equals(p));
        if (authorizedKeys != null) {
            server.setPublickeyAuthenticator(new AuthorizedKeysAuthenticator(authorizedKeys));
        }
        server.setShellFactory(channel -> new Shell());
        server.start();
    }

    public int getPort() {
        return server.getPort();
    }

    /** Closes every open connection, as a device that drops them. */
    public void dropConnections() {
        server.getActiveSessions().forEach(session -> session.close(true));
    }

    public void stop() throws IOException {
        server.stop(true);
    }

    public static void main(String[] args) throws Exception {
        OltDeviceStub device = new OltDeviceStub(Integer.parseInt(args[0]), args[1], args[2], args[3], null);
        System.out.println("device stand-in listening on 127.0.0.1:" + device.getPort());
        Thread.currentThread().join();
    }

    private final class Shell implements Command, Runnable {

        private InputStream in;

        private OutputStream out;

        private ExitCallback exitCallback;

        private Thread thread;

        private String prompt = "OLT>";

        @Override
        public void setInputStream(InputStream in) {
            this.in = in;
        }

        @Override
        public void setOutputStream(OutputStream out) {
            this.out = out;
        }

        @Override
        public void setErrorStream(OutputStream err) {
        }

        @Override
        public void setExitCallback(ExitCallback exitCallback) {
            this.exitCallback = exitCallback;
        }

        @Override
        public void start(ChannelSession channel, Environment env) {
            logins.incrementAndGet();
            thread = new Thread(this, "olt-shell");
            thread.setDaemon(true);
            thread.start();
        }

        @Override
        public void destroy(ChannelSession channel) {
            thread.interrupt();
        }

        @Override
        public void run() {
            try {
                if (denyShell) {
                    send("Access Denied\r\n");
                    return;
                }
                if (changeTip) {
                    send("The password has expired. Change the password now? (y/n)[n]");
                    tipAnswer = readLine();
                    send(tipAnswer + "\r\n");
                }
                send("Last login: " + LocalDateTime.now() + "\r\n" + prompt);
                for (String line = readLine(); line != null; line = readLine()) {
                    send(line + "\r\n");
                    send(answer(line.trim()) + "\r\n" + prompt);
                }
            } catch (IOException e) {
                // the connection is gone
            } finally {
                exitCallback.onExit(0);
            }
        }

        private String answer(String line) throws IOException {
            String[] words = line.split(" +");
            if (line.isEmpty()) {
                return "";
            } else if ("enable".equals(line)) {
                prompt = "OLT#";
                return "";
            } else if ("sys".equals(line)) {
                prompt = "[OLT]";
                return "";
            } else if (line.matches("super \\d+( read| write)?")) {
                send("Password:");
                return superPassword.equals(readLine()) ? "" : "Access Denied";
            } else if (line.startsWith("display location")) {
                send("The location will be displayed. Continue? (y/n)[n]:");
                String yes = readLine();
                send(yes + "\r\n");
                return "y".equals(yes) ? "Location of " + line.substring(16).trim() + ": frame 0 slot 1" : "";
            } else if ("display".equals(words[0]) && words.length > 1) {
                return display(words);
            }
            return "  ^\r\nError: unknown command '" + line + "' at '^' position.";
        }

        /** display WHAT [N]: N lines (1 without N) naming WHAT, paged. */
        private String display(String[] words) throws IOException {
            String last = words[words.length - 1];
            int count = words.length > 2 && last.matches("\\d+") ? Integer.parseInt(last) : 1;
            StringBuilder page = new StringBuilder();
            for (int i = 1; i <= count; i++) {
                if (i > PAGE_LINES && i % PAGE_LINES == 1) {
                    send(page + MORE);
                    page.setLength(0);
                    int key = in.read();
                    if (key < 0 || key == 'q' || key == 'Q') {
                        return "";
                    }
                    page.append(ERASE);
                }
                page.append(words[1]).append(" line ").append(i).append(i < count ? "\r\n" : "");
            }
            return page.toString();
        }

        private String readLine() throws IOException {
            ByteArrayOutputStream line = new ByteArrayOutputStream();
            for (int b = in.read(); b != '\n'; b = in.read()) {
                if (b < 0) {
                    return null;
                }
                if (b != '\r') {
                    line.write(b);
                }
            }
            return line.toString(StandardCharsets.UTF_8);
        }

        private void send(String text) throws IOException {
            out.write(text.getBytes(StandardCharsets.UTF_8));
            out.flush();
        }
    }
}
