/*
 * Keeps one interactive shell session open to a network device over SSH (JSch) and runs text
 * commands on it, returning the cleaned output. The constructor first builds and version-checks a
 * session, using a password decoded through IEncryption. It then opens a shell channel, reads the
 * login banner, answers any y/n question, learns the prompt character and optionally sends a super
 * command. retrySend is the public entry point: under two locks it rebuilds a dropped connection
 * through updateConnect, then calls sendMsg, which writes the command and calls read(). read()
 * collects output until the prompt, paging through more markers and answering questions and
 * password prompts on the way. The learned prompt, paging marker and y/n pattern are shared
 * instance state reused across commands; isUseless and disconnect let an owner evict an idle
 * instance.
 */
package com.ralledor.col.cbb.protocol.ssh.impl;

import com.jcraft.jsch.Channel;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.ralledor.col.cbb.protocol.Constants;
import com.ralledor.col.cbb.protocol.exception.CommException;
import com.ralledor.col.cbb.protocol.intf.IEncryption;
import com.ralledor.col.cbb.protocol.restproxy.ssh.model.SSHParam;
import com.ralledor.col.cbb.protocol.ssh.bean.OltCmd;
import com.ralledor.col.cbb.protocol.ssh.model.SshUserInfo;
import com.ralledor.col.cbb.protocol.ssh.util.EncryConfigUtil;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SSHProtocol {


    public static final String UNIX_ENTER_STRING = "\n";

    /**
     * Idle limit of 300000 ms (1000*60*5, five minutes); isUseless compares the time since the
     * last retrySend against it.
     */
    public static final int TIMEOUT_CHECK_INTERVAL = 1000*60*5;

    /**
     * eraseUserPattern keeps any prompt-bearing span that contains this text instead of cutting
     * it.
     */
    public static final String SHARED_KEY_CIPHER = "shared-key-cipher";

    private static final Logger LOGGER = LoggerFactory.getLogger(SSHProtocol.class);

    private static final String BLANK = " ";

    /**
     * Matched against the end of trimmed output; read() then answers with the decoded super
     * password.
     */
    private static final String[] PASSWOED_PROMPT = {
            "Password:"
    };

    /**
     * isAuthenticateSuccess sends the super command only when getEnableSuper() equals this value.
     */
    private static final int ENABLE_FLAG = 1;

    private static final String SUPER_CMD_PREFIX = "super";

    private static final String READ_OPERATE = "read";

    private static final String WRITE_OPERATE = "write";

    /**
     * Output containing this is only logged as an unsupported command; read() still waits for the
     * prompt and raises no error.
     */
    private static final String[] NO_SUPPORT_FLAG = {
            "^"
    };

    /**
     * read() throws USER_OR_PWD_ERROR as soon as any chunk contains this text.
     */
    private static final String[] ACCESS_DENIED = {
            "Access Denied"
    };
    /**
     * Built by getOLTCMDS during field initialization, before the constructor body runs, and
     * always holds the one key put there.
     */
    protected final Map<String, OltCmd> oltCmds = getOLTCMDS();
    /**
     * Searched in order by matchParameterInput until one is found in device output.
     */
    protected final String[] parameterPatterns = {
            "(y/n)[n]:"};
    /**
     * Empty until matchParameterInput first finds a pattern; from then on only this stored pattern
     * is checked.
     */
    protected String parameterPattern = "";

    /**
     * Null after closeConnect; updateConnect rebuilds the whole connection when it finds it null.
     */
    private volatile Session session;

    private Channel channel;

    private final SSHParam sshParam;

    private final IEncryption iEncryption;

    private OutputStream outputStream;

    private InputStream inputStream;

    private final Charset charset;

    /**
     * Always a single character: handleUserPrompt sets it to one USER_PROMPT entry at login, and
     * sendMsg swaps that character for enable and sys. closeConnect clears it so the next login
     * learns it again.
     */
    private String prompt = null;

    /**
     * First paging marker seen; closeConnect does not reset it, so it is kept across commands and
     * reconnects.
     */
    private String morePattern = null;

    private final String[] MORE_PATTERN = {"--more", "--More", "--MORE", "-- more", "-- More", "-- MORE",
            "--  more", "--  More", "--  MORE", "--(more", "--(More", "--(MORE", "-- (more", "-- (More", "-- (MORE",
            "--  (more", "--  (More", "--  (MORE"};

    /**
     * Checked in order, so the first entry that ends the output is the one learned as prompt.
     */
    private final String[] USER_PROMPT = {">", "#", "$", "]"};

    /**
     * Last command passed to sendMsg; read() checks it against oltCmds to decide whether to
     * auto-answer y/n questions.
     */
    private String currentCMD = "";

    private final Object accessTimeLock = new Object();

    /**
     * Taken together with the instance monitor by retrySend and disconnect, so a disconnect waits
     * for a running command to finish.
     */
    private final Object sshLock = new Object();

    /**
     * Set by disconnect and never cleared, so every later retrySend call fails with NOT_IN_CACHE.
     */
    private boolean isRemoveFromCache = false;

    /**
     * Starts at creation time so a new instance does not count as idle straight away.
     */
    private long lastAccessTime = System.currentTimeMillis();

    /**
     * Set once enable has been sent; updateConnect then resends enable after each reconnect so the
     * privilege level is restored.
     */
    private boolean needSendEnable = false;

    static {
        // Runs once when the class loads, before any instance builds a session.
        EncryConfigUtil.setConfig();
    }

    public SSHProtocol(final SSHParam sshParam, IEncryption iEncryption, final Charset charset) throws CommException {

        // A null iEncryption raises IllegalArgumentException, while a null sshParam raises
        // CommException.
        if (null == iEncryption) {
            throw new IllegalArgumentException("iEncryption can not be null");
        }
        if (sshParam == null)
        {
            LOGGER.error("Error to use SSH2 connect, the ssh param is null.");
            throw new CommException(11, "FAILED_TO_CONNECT");
        }

        this.sshParam = sshParam;

        this.iEncryption = iEncryption;

        this.charset = charset;


        // Connects at once: the session must exist before updateChannelIO opens a shell on it, and
        // a failure in either step throws out of the constructor.
        updateSession();

        updateChannelIO();

    }

    /**
     * 根据IO对象关闭IO
     *
     * @param closeable
     */
    private static void closeStream(final Closeable closeable)
    {
        // Null is skipped and an IOException on close is only logged, so closeChannelIO still goes
        // on to close the second stream and the channel.
        if (null != closeable)
        {
            try
            {
                closeable.close();
            }
            catch (IOException e)
            {
                LOGGER.error("Close stream error!" , e);
            }
        }
    }

    private void updateLastAccessTime() {
        synchronized (accessTimeLock) {
            lastAccessTime = System.currentTimeMillis();
        }
    }

    public boolean isUseless() {
        synchronized (accessTimeLock) {
            // Strictly greater: with the last access at t, a check at t+300000 ms gives false and
            // one at t+300001 ms gives true.
            return (System.currentTimeMillis() - lastAccessTime) > TIMEOUT_CHECK_INTERVAL ? true : false;
        }
    }

    /**
     * Takes the same two locks as retrySend, so it cannot close the connection in the middle of a
     * command.
     */
    public synchronized void disconnect() throws CommException{
        synchronized (sshLock) {
            LOGGER.warn("start to disconnect {}", sshParam);
            // Marked before closing so later retrySend calls fail fast instead of reconnecting.
            isRemoveFromCache = true;
            closeConnect();
        }
    }

    private void closeConnect() {
        // Channel and streams are closed before the session is, and prompt is cleared so the next
        // login has to learn it again.
        LOGGER.warn("start to closeConnect {}", sshParam);
        closeChannelIO();
        prompt = null;
        if (null != session){
            session.disconnect();
            session = null;
            LOGGER.warn("closeConnect {} session successed", sshParam);
        }
    }

    /**
     * Runs cmd with up to three attempts (the first try plus retryCount 2). Each failed attempt
     * closes the connection so updateConnect rebuilds it on the next turn, and the third failure
     * rethrows that attempt's exception. Example: failures on tries 0 and 1, then success on try
     * 2, return the output of try 2.
     */
    public synchronized String retrySend(String cmd) throws CommException {
        synchronized (sshLock) {
            if(isRemoveFromCache) {
                throw new CommException(88888888, "NOT_IN_CACHE");
            }
            // Refreshed again inside the loop so a slow reconnect does not leave the instance
            // looking idle.
            updateLastAccessTime();
            int retryTimes = 0;
            int retryCount = 2;
            while (retryTimes < retryCount + 1) {
                try {
                    updateLastAccessTime();
                    updateConnect();
                    return sendMsg(cmd);
                } catch (CommException ex) {
                    closeConnect();
                    if (retryTimes >= retryCount) {
                        throw ex;
                    }
                    retryTimes += 1;
                } catch (Exception e) {
                    closeConnect();
                    if (retryTimes >= retryCount) {
                        throw e;
                    }
                    retryTimes += 1;
                }
            }
            return null;
        }
    }

    /**
     * Opens an interactive shell channel, logs in through the banner, and runs the optional super
     * step. On any failure it closes the whole connection, session included, and raises
     * CommException. A JSch message containing 'Auth cancel' becomes USER_OR_PWD_ERROR, and
     * everything else becomes FAILED_TO_CONNECT.
     */
    private void updateChannelIO() throws CommException {

        LOGGER.warn("start to login {}", sshParam);
        try {
            channel = session.openChannel("shell");
            outputStream = channel.getOutputStream();
            inputStream = channel.getInputStream();
            // Waits up to 5000 ms for the channel to open.
            channel.connect(5000); //打开使用获取权限

            // Besides checking the banner, this sets prompt, which isAuthenticateSuccess and every
            // later read depend on.
            boolean loginSuccess = isLoginSuccess();
            if (!loginSuccess)
            {
                LOGGER.error("login {} failed", sshParam);
                throw new CommException(11, "FAILED_TO_CONNECT");
            }
            LOGGER.warn("login {} successed", sshParam);

            boolean authenticate = isAuthenticateSuccess();
            if (!authenticate)
            {
                LOGGER.error("authenticate {} failed", sshParam);
                throw new CommException(11, "FAILED_TO_CONNECT");
            }
            LOGGER.warn("authenticate {} successed", sshParam);
        } catch (JSchException e) {
            LOGGER.error("login {} failed", sshParam, e);
            closeConnect();
            if (e.getMessage().contains("Auth cancel")) {
                throw new CommException(19, "USER_OR_PWD_ERROR", e);
            }
            else {
                throw new  CommException(11, "FAILED_TO_CONNECT", e);
            }
        } catch (IOException e) {
            LOGGER.error("login {} failed", sshParam, e);
            closeConnect();
            throw new CommException(11, "FAILED_TO_CONNECT", e);
        } catch (CommException e){
            closeConnect();
            throw new CommException(11, "FAILED_TO_CONNECT", e);
        }
    }

    /**
     * Replaces session with a newly connected one and closes the partly built connection on
     * failure. A CommException from buildConnect, such as a rejected server version, is rewrapped
     * as FAILED_TO_CONNECT.
     */
    private void updateSession() throws CommException {

        try {
            session = buildConnect();
        } catch (JSchException e) {
            closeConnect();
            if (e.getMessage().contains("Auth cancel")) {
                throw new CommException(19, "USER_OR_PWD_ERROR", e);
            }
            else {
                throw new CommException(11, "FAILED_TO_CONNECT",e);
            }
        } catch (CommException e) {
            closeConnect();
            throw new CommException(11, "FAILED_TO_CONNECT",e);
        }
    }

    /**
     * 发送数据包文到设备，并从流中读取返回
     * 需拼接字符，如\r\n，\n
     * @param command
     * @return
     * @throws CommException
     */
    private String sendMsg(String command) throws CommException {
        // Set before writing because read() consults it while the device answers.
        currentCMD = command;
        if (sshParam == null)
        {
            LOGGER.error("Error to use SSH2 connect, the ssh param is null.");
            throw new CommException(11, "FAILED_TO_CONNECT");
        }
        LOGGER.info("start to send {} to {}", command, sshParam);
        // oltCmds always contains this key (see getOLTCMDS), so each command is followed by a 500
        // ms pause before reading starts.
        if (null != oltCmds.get("display location")) {
            write(command, 500);
        } else {
            write(command, 0);
        }
        // The command has already been written at this point; without a learned prompt there is
        // nothing to rewrite for enable or sys, so the call fails.
        if (prompt == null && ("enable".equals(command) || "sys".equals(command)))
        {
            LOGGER.warn("the response pdu of the device is null");
            throw new CommException(11, "FAILED_TO_CONNECT");
        }
        if ("enable".equals(command))
        {
            // Because prompt is one character, substring(0, 0) is empty and the new prompt is just
            // '#'; for example '>' becomes '#'.
            prompt = prompt.substring(0, prompt.length() - 1) + "#";
            needSendEnable = true;
        }
        else if ("sys".equals(command))
        {
            // Same swap for system view, for example '#' becomes ']'.
            prompt = prompt.substring(0, prompt.length() - 1) + "]";
        }
        // Reads until the adjusted prompt, then cuts prompt-bearing line starts from the output.
        String res = read(prompt);
        res = eraseUserPattern(res);
        // Removes every occurrence of the echoed command followed by CRLF, including identical
        // text inside the output.
        res = StringUtils.replace(res, command + "\r\n", "");
        LOGGER.info("send {} to {} successed", command, sshParam);
        return res;

    }

    /**
     * 关闭channel输入输出流
     */
    private void closeChannelIO() {

        // Streams are closed before the channel is disconnected, and the channel field is nulled
        // so updateConnect sees it as gone.
        closeStream(inputStream);
        closeStream(outputStream);
        if (null != channel) {
            channel.disconnect();
            channel = null;
            LOGGER.warn("disconnect {} channel successed", sshParam);
        }
    }

    /**
     * 建立连接，得到session
     *
     * @return session（索引会话）
     * @throws JSchException、CommException
     */
    private Session buildConnect() throws JSchException,CommException
    {
        if (sshParam == null || iEncryption == null)
        {
            LOGGER.error("Error to use SSH2 connect, the connect param is null.");
            throw new CommException(11, "FAILED_TO_CONNECT");
        }

        LOGGER.warn("{} new ssh Session connect dev "
                + "and this is {}", sshParam, this.toString());

        Session sshSession = null;

        JSch jsch = new JSch();

        String keyFile = sshParam.getKeyFile();

        // 私钥验证
        if (null != keyFile && !keyFile.isEmpty())
        {
            // Registers the key file as an identity, so JSch can offer it in addition to the
            // password set below.
            jsch.addIdentity(keyFile);
        }

        // SSH branch
        sshSession = jsch.getSession(sshParam.getUserName(), sshParam.getHostIp(), sshParam.getPortNo());
        if (sshSession == null)
        {
            LOGGER.error("Error to use SSH2 connect {}, the session is null.", sshParam);
            throw new CommException(11, "FAILED_TO_CONNECT");
        }
        sshSession.setUserInfo(new SshUserInfo());

        // 用户名密码验证
        sshSession.setConfig("StrictHostKeyChecking", "no");
        // Starts as an empty array so the finally block has something to clear even if decode
        // throws.
        char[] tempBytes = new char[] {};
        try
        {
            // The decoded password exists only in tempBytes and the String handed to JSch; the
            // array is cleared in finally whether connect, with its 30000 ms timeout, succeeds or
            // throws.
            tempBytes = iEncryption.decode(sshParam.getPaswd().toCharArray());
            sshSession.setPassword(String.valueOf(tempBytes));
            sshSession.connect(30000);
        }
        finally
        {
            iEncryption.clearCharArray(tempBytes);
        }

        if (!sshSession.isConnected()) {
            LOGGER.error("Error to use SSH2 connect {}, the session was not connected.", sshParam);
            throw new CommException(11, "FAILED_TO_CONNECT");
        }

        String version = sshSession.getServerVersion();
        LOGGER.info("The server SSH version is: {}", version);

        int srvVersionMajor;
        int srvVersionMinor;

        // Example: a banner 'SSH-2.0-server' splits on '-' into '2.0', giving major 2 and minor 0.
        // A banner not in the SSH-<n>.<n>- form gets -1/-1 and is rejected below.
        if (null != version && version.matches("^SSH-\\d+\\.\\d+-.*$")) {
            String sshVesion = version.split("-")[1];
            String[] v = sshVesion.split("\\.");
            srvVersionMajor = Integer.parseInt(v[0]);
            srvVersionMinor = Integer.parseInt(v[1]);
        } else {
            srvVersionMajor = -1;
            srvVersionMinor = -1;
        }

        // Accepts 1.5 and above, so 1.99 and 2.0 pass. 1.4 or an unparsed version disconnects the
        // session and fails.
        if (srvVersionMajor < 1 || ((srvVersionMajor == 1)  && (srvVersionMinor < 5))) {
            LOGGER.error("The SSH version is not support, version is: {}", version);
            sshSession.disconnect();
            throw new CommException(11, "FAILED_TO_CONNECT");
        }


        return sshSession;
    }


    /**
     * ssh登录
     *
     * @return boolean是否成功
     */
    private boolean isLoginSuccess()
    {
        // getFirstPkgAfterLogin returns "" rather than null when reading fails. handleChangeTip
        // then returns the same empty string, and handleUserPrompt rejects it.
        String firstPkg = getFirstPkgAfterLogin();
        if (null == firstPkg)
        {
            LOGGER.error("firstPkg is null, login[" + sshParam + "] failed");
            return false;
        }

        // handleChangeTip returns its argument itself when no y/n question is present, so equality
        // means the banner went straight to a prompt.
        String tipStr = handleChangeTip(firstPkg);
        if (firstPkg.equals(tipStr)) {
            LOGGER.info("The firstPkg is equals tipStr.");
            return handleUserPrompt(firstPkg);
        } else
        {
            if (null == tipStr)
            {
                LOGGER.error("tipStr is null, login[" + sshParam + "] failed");
                return false;
            }
            // After a question has been answered, the new output must also contain a login status
            // pattern; otherwise handleLoginStatus yields "" and handleUserPrompt rejects it.
            String status = handleLoginStatus(tipStr);
            if (handleUserPrompt(status)) {
                return true;
            }
        }
        return false;
    }

    private boolean isAuthenticateSuccess()
    {
        if (ENABLE_FLAG != sshParam.getEnableSuper()){
            LOGGER.warn("no enable ,no need to authenticate");
            return true;
        }

        LOGGER.warn("start to authenticate {}", sshParam);
        StringBuffer cmd = new StringBuffer();
        // Builds 'super <level>' and adds ' read' for operate 1 or ' write' for 2; any other value
        // sends only the level. Example: level 3 with operate 2 gives 'super 3 write'.
        cmd.append(SUPER_CMD_PREFIX)
                .append(BLANK)
                .append(sshParam.getSuperLevel());
        switch (sshParam.getSuperOperate())
        {
            case 1:
                cmd.append(BLANK)
                        .append(READ_OPERATE);
                break;
            case 2:
                cmd.append(BLANK)
                        .append(WRITE_OPERATE);
                break;
            default:
                break;
        }

        // Sent with a bare LF and no pause, unlike sendMsg commands, which end in CRLF.
        write(cmd.toString());

        try {
            // If the device asks for a password, read() answers it with the super password and
            // keeps reading until the learned prompt.
            read(this.prompt);
        } catch (CommException e) {
            LOGGER.error("read failed when do authenticate, cause exception {}", e);
            return false;
        }

        return true;
    }

    /**
     * 不同OLT的用户提示符，可以登录后读出
     *
     * @param msg
     * @return
     */
    private boolean handleUserPrompt(String msg){
        // The first call after login learns prompt as the first USER_PROMPT entry ending the
        // trimmed text, for example '...\r\ndevice>' sets '>'. Later calls only test for that
        // learned character.
        if (StringUtils.isEmpty(msg)) {
            return false;
        }
        String m = msg.trim();
        if (StringUtils.isEmpty(this.prompt))
        {
            for (String p : this.USER_PROMPT) {
                if (m.endsWith(p))
                {
                    this.prompt = p;
                    return true;
                }
            }
            return false;
        }
        return m.endsWith(this.prompt);
    }

    /**
     * 校验登录状态，匹配到登录状态模式时返回原内容，否则返回空串
     *
     * @param msg
     * @return
     */
    private String handleLoginStatus(String msg){
        // Returns the text unchanged when it contains any Constants.LOGIN_STATUS_PATTERNS entry,
        // so the caller can still look for the prompt in it.
        if (isLoginPatternGot(msg)){
            return msg;
        } else
        {
            LOGGER.error("handle login sattus return empty string");
            return "";
        }
    }

    /**
     * check if login pattern is got
     *
     * @param msg
     * @return
     */
    private boolean isLoginPatternGot(String msg){
        if (StringUtils.isEmpty(msg))
        {
            return false;
        }

        for (String l : Constants.LOGIN_STATUS_PATTERNS){
            if (msg.contains(l)){
                return true;
            }
        }

        return false;
    }

    /**
     * 不同OLT回车提示的处理：提示修改密码时发送n，其它y/n提示发送y
     *
     * @param msg
     * @return
     */
    private String handleChangeTip(String msg)
    {
        // Returns msg unchanged when it has no y/n question. Otherwise it answers with a 1000 ms
        // pause and returns the device's next output, or null when reading fails, which
        // isLoginSuccess treats as a failed login.
        int fromIdx = this.getYesOrNoTip(msg);
        if (fromIdx < 0)
        {
            return msg;
        }

        int chgIdx = this.searchPattern(Constants.CHANGE_PATTERNS, msg, 0);
        if (chgIdx < 0){
            this.write("y", 1000);
        } else {
            this.write("n", 1000);
        }

        String echo;
        try {
            // A null prompt lets read() stop at any USER_PROMPT character, since none has been
            // learned yet.
            echo = this.read(null);
            // 回显为y时，需另起一行输入回车
            if (echo.equalsIgnoreCase("y")){
                this.write("", 1000);
                echo = this.read(null);
            }
        } catch (CommException e) {
            LOGGER.error("handleChangeTip failed when read echo: ", e);
            return null;
        }
        return echo;

    }

    /**
     * 依次用各模式串在msg中查找，返回首个匹配到的位置
     * 如果都不匹配，则返回-1
     * @param patterns
     * @param msg
     * @param fromIdx
     * @return
     */
    private int searchPattern(List<String> patterns, String msg, int fromIdx) {
        // Returns the position for the first pattern in list order that occurs, not the smallest
        // position over all patterns.
        for(String pattern : patterns){
            int idx = msg.indexOf(pattern, fromIdx);
            if (idx >= 0){
                return idx;
            }
        }
        return -1;
    }

    /**
     * 查找登录后提示信息
     *
     * @param msg
     * @return
     */
    private int getYesOrNoTip(String msg)
    {
        // 当前仅支持是否是（y/n）类型的提示
        for (String tip : Constants.YESORNO_PATTERNS)
        {
            // Like searchPattern, list order decides which tip wins when several occur.
            int fromIdx = msg.indexOf(tip);
            if (fromIdx >= 0)
            {
                return fromIdx;
            }
        }
        return -1;
    }

    /**
     * 登录后的首条消息，可能是用户或口令错误或其它提示信息，也可能是登录命令提示
     *
     * @return
     */
    private String getFirstPkgAfterLogin()
    {
        try {
            // Read failures are logged and turned into an empty string so login checking continues
            // and fails on the empty text.
            return read(null);
        } catch (CommException e) {
            LOGGER.error("get the first package from server while behind login failed. e: ", e);
            return "";
        }

    }

    /**
     * Collects chunks until one ends in the prompt, or in any USER_PROMPT entry when prompt is
     * null. Each chunk is tested for paging, a y/n question, access denied, a password request and
     * finally the prompt, in that order. A chunk that matches an earlier test is never checked for
     * the prompt, so reading continues after it.
     */
    private String read(String prompt) throws CommException {

        StringBuffer sb = new StringBuffer();
        String echo = "";
        AtomicInteger retry = new AtomicInteger(0);
        try
        {
            while (true)
            {
                echo = readInputStream();
                // Each empty chunk has already cost up to 10 s in readInputStream, so eleven empty
                // chunks in a row raise FAILED2RECEIVE. A null from a missing stream counts as
                // empty too, and any non-empty chunk resets the count.
                if (StringUtils.isEmpty(echo)) //可能网络延迟所致，休眠重试
                {
                    retry.incrementAndGet();
                    if (retry.get() > 10) {
                        LOGGER.error("IO waitting exception while waitting the response");
                        throw new CommException(30, "FAILED2RECEIVE", new Exception("IO waitting exception while waitting the response"));
                    }
                    TimeUnit.MILLISECONDS.sleep(10);
                    continue; //重新读取
                }

                retry.set(0);
                sb.append(echo);

                // A space asks the device for the next page; the marker text itself is removed
                // later by eraseMorePattern.
                if (true == isMorePatternGot(echo))
                {
                    this.outputStream.write(BLANK.getBytes("UTF-8"));
                    this.outputStream.flush();
                }
                else if(null != matchOLTCMD(currentCMD) && matchParameterInput(echo))
                {
                    // 设备询问y/n[n]时回复y
                    boolean rt = write("y", 500);
                    // A failed y answer ends reading through the IOException path below as
                    // FAILED2RECEIVE.
                    if (!rt){
                        throw new IOException("File write failed");
                    }
                }
                else if (true == isFailedPatternGot(echo)) //用户名或密码错误
                {
                    LOGGER.error("Access Denied,username or password error");
                    throw new CommException(19, "USER_OR_PWD_ERROR");
                }
                else if (isPasswordPattern(echo))// 超级命令密码
                {
                    // The super password is decoded only when the device asks for it, and its
                    // array is cleared right after sending.
                    char[] decodeSuperPwd = iEncryption.decode(this.sshParam.getSuperPassword().toCharArray());
                    try
                    {
                        this.write(String.valueOf(decodeSuperPwd), 0);
                    }
                    finally
                    {
                        iEncryption.clearCharArray(decodeSuperPwd);
                    }
                }
                else
                {
                    if (indexOfNoSupportFlag(echo) >= 0) {
                        LOGGER.error("{} is not support this command", this.sshParam);
                    }
                    if (this.isPromptGot(prompt, echo))
                    {
                        break;
                    }
                }
            }
        }
        catch (IOException | InterruptedException e)
        {
            LOGGER.error("read failed cause exception {}", e);
            // Restores the interrupt flag so callers can still see the interruption after it is
            // wrapped.
            if (e instanceof InterruptedException)
            {
                Thread.currentThread().interrupt();
            }
            throw new CommException(30, "FAILED2RECEIVE", e);
        }
        // Trimmed and joined before markers are erased, so eraseMorePattern sees the whole output
        // rather than single chunks.
        String result = eraseMorePattern(sb.toString().trim());
        return result;
    }


    private boolean isPasswordPattern(String msg)
    {
        for (String p : PASSWOED_PROMPT)
        {
            if (msg.trim().endsWith(p))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * 本设备是否支持该命令
     * @param msg
     * @return
     */
    private int indexOfNoSupportFlag(String msg)
    {
        int flagIdx;
        for (String flag : NO_SUPPORT_FLAG )
        {
            // The first flag found wins; -1 means none was present.
            flagIdx = msg.indexOf(flag);
            if (flagIdx >= 0)
            {
                return flagIdx;
            }
        }
        return -1;
    }

    /**
     * 登录验证失败，通过返回的内容进行判定
     *
     * @param msg
     * @return
     */
    private boolean isFailedPatternGot(String msg)
    {
        if (StringUtils.isEmpty(msg))
        {
            return false;
        }

        for (String flag :  ACCESS_DENIED)
        {
            if (msg.contains(flag))
            {
                return true;
            }
        }

        return false;
    }

    /**
     * check if more is got
     *
     * @param msg
     * @return
     */
    private boolean isMorePatternGot(String msg)
    {
        // Stores the first MORE_PATTERN entry the chunk contains and afterwards checks only that
        // entry. Example: a chunk with '---- More ----' first matches '-- More', which is then
        // kept.
        if (StringUtils.isEmpty(msg))
        {
            return false;
        }
        if (StringUtils.isEmpty(this.morePattern))
        {
            for (String m : this.MORE_PATTERN)
            {
                if (msg.contains(m))
                {
                    this.morePattern = m;
                    return true;
                }
            }
            return false;
        }
        return msg.contains(this.morePattern);
    }

    /**
     * check if prompt is got
     *
     * @param prompt
     *            提示符
     * @param msg
     *            返回的数据包文
     * @return wasOutFlag
     */
    private boolean isPromptGot(String prompt, String msg)
    {
        // Without a learned prompt any USER_PROMPT ending counts; with one, the trimmed chunk must
        // end in it.
        if (StringUtils.isEmpty(msg))
        {
            return false;
        }
        if (StringUtils.isEmpty(prompt))
        {
            return this.matchUserPrompts(msg);
        }
        return msg.trim().endsWith(prompt);
    }

    /**
     * 擦除交互过程中用户输入行中的用户提示符
     *
     * @param result
     * @return result
     */
    private String eraseUserPattern(String result)
    {
        // For each occurrence of the prompt character, it cuts from the CRLF before it through
        // that character, which drops echoed 'device#' line starts along with their line break.
        // Example: with prompt '#', 'a\r\ndev#cmd' becomes 'acmd'. A prompt character anywhere in
        // the text counts, not only at line ends.
        if (StringUtils.isEmpty(result))
        {
            return result;
        }
        if (StringUtils.isEmpty(this.prompt))
        {
            return result;
        }

        int startIdx = result.indexOf(this.prompt, 0);
        String subStr = "";
        int beginIdx = 0;
        while (startIdx > -1)
        {
            beginIdx = result.lastIndexOf("\r\n", startIdx);
            // With no CRLF before it, the cut starts at the beginning of the text.
            if (-1 == beginIdx)
            {
                LOGGER.error("get the start possion failed\n");
                beginIdx = 0;
            }

            subStr = result.substring(beginIdx, startIdx + 1);
            if (!subStr.contains(SHARED_KEY_CIPHER))
            {
                // String.replace removes every copy of that span at once, and the search then
                // resumes one character past the old position in the shortened text.
                result = result.replace(subStr, "");
            }
            startIdx = result.indexOf(this.prompt, startIdx + 1);
        }
        return result;
    }


    /**
     *
     * 向设备发送数据
     * @param cmd 待发送数据
     * @param sleepTime 休眠时间
     * @return boolean
     */
    private boolean write(String cmd, int sleepTime)
    {

        // Appends CRLF and encodes as UTF-8 whatever charset is used for reading. Returns false on
        // an IOException or on an interrupted pause, and a sleepTime of 0 skips the pause.
        try
        {
            this.outputStream.write((cmd + "\r\n").getBytes("UTF-8"));
            this.outputStream.flush();
        }
        catch (IOException e)
        {
            LOGGER.error("write sent cmd catched io exception: {}", e);
            return false;
        }

        if (0 == sleepTime)
        {
            return true;
        }

        try
        {
            TimeUnit.MILLISECONDS.sleep(sleepTime);
        }
        catch (InterruptedException e)
        {
            LOGGER.error("write sent cmd catched interupted exception: {}", e);
            Thread.currentThread().interrupt();
            return false;
        }

        return true;
    }
    /**
     *
     * 向设备发送数据
     * @param cmd 待发送数据
     * @return boolean
     */
    private boolean write(String cmd)
    {
        try
        {
            // Used only by isAuthenticateSuccess; it ends the line with LF and never pauses.
            this.outputStream.write((cmd + "\n").getBytes("UTF-8"));
            this.outputStream.flush();
        }
        catch (IOException e)
        {
            LOGGER.error("write sent cmd catched io exception: {}", e);
            return false;
        }
        return true;
    }

    /**
     * more返回必须处理，否则表示接收数据不完整
     *
     * @param result
     * @return result
     */
    private String eraseMorePattern(String result)
    {
        // Removes each paging marker from the start of its line to the end found by
        // getEndIndexOfMore. It repeats from the start of the text, because replacing shifts
        // indices, until no marker remains or no usable end can be found.
        if (StringUtils.isEmpty(this.morePattern))
        {
            LOGGER.info("this.morePatten is empty, no need to replace");
            return result;
        }

        int startIndex = result.indexOf(this.morePattern, 0);
        while (-1 != startIndex)
        {
            int beginIndex = result.lastIndexOf("\r\n", startIndex);
            beginIndex = (-1 == beginIndex) ? 0 : beginIndex + "\r\n".length();
            if (-1 == beginIndex)
            {
                LOGGER.error("get the start possion failed\n");
                break;
            }

            int endIndex  = this.getEndIndexOfMore(result, startIndex + this.morePattern.length());
            if (-1 == endIndex)
            {
                LOGGER.error("get the end index failed");
                break;
            }
            else if (endIndex <= beginIndex)
            {
                LOGGER.info("endIndex is not bigger then beginIndex");
                break;
            }

            // Every copy of the cut span is removed, not only the one at this position.
            result = result.replace(result.substring(beginIndex, endIndex), "");

            startIndex = result.indexOf(this.morePattern, 0);
        }

        return result;
    }

    /**
     * 获取more符合的最后一个字符下标
     *
     * @param msg
     * @param startIndex
     * @return
     */
    private int getEndIndexOfMore(String msg, int startIndex)
    {
        // Returns -1 for empty text or a negative start, which makes eraseMorePattern stop.
        if (StringUtils.isEmpty(msg) || startIndex < 0)
        {
            return -1;
        }

        boolean isLocated = false;

        StringBuffer sb = new StringBuffer();

        int ret = -1;

        char[] buf = msg.toCharArray();
        // 提示符（以-.-开头），必须去除
        char[] morePattern = this.morePattern.toCharArray();
        // Scans from just past the marker. Once the marker's first character appears again, the
        // characters that follow are gathered in sb until a run of four spaces (isTab), and the
        // end is derived from there. Without such a run, ret stays -1.
        for (int i = startIndex; i < buf.length; i++)
        {
            if (morePattern[0] == buf[i] || isLocated)
            {
                if (morePattern[0] == buf[i])
                {
                    isLocated = true;
                } else {
                    if (isTab(buf, i))
                    {
                        ret = msg.substring(i - 1).indexOf(sb.toString()) + sb.length() + i - 1;
                        break;
                    }
                    sb.append(buf[i]);
                }
            }
        }

        // 跳过\r\n
        if (ret > -1)
        {
            int i;
            // Moves the end past CR characters that are followed by LF, so the cut also takes the
            // line breaks after the marker.
            for (i = ret; i < buf.length; i++)
            {
                if (('\r' == buf[i]) && ('\n' == buf[i + 1]))
                {
                    continue;
                }
                break;
            }
            ret = i;
        }

        return ret;
    }

    private boolean isTab(char[] buf, int i) {
        // Needs four characters from position i, so it returns false near the end of the text.
        if (buf.length < i + 4) {
            return false;
        }
        return ((' ' == buf[i]) && (' ' == buf[i+1]) && (' ' == buf[i+2]) && (' ' == buf[i+3]));
    }

    /**
     * Polls every 10 ms for up to 10000 ms until bytes are available. It then drains all bytes
     * available at that moment and decodes each read with the configured charset. It returns ""
     * after a timeout and null when there is no stream, and read() counts both as empty.
     */
    private String readInputStream() throws CommException
    {
        if (null == this.inputStream)
        {
            LOGGER.error("readInputStream failed for inStream is null");
            return null;
        }

        StringBuffer strBuff = new StringBuffer();
        byte[] byteBuff;
        int len = 0;
        try
        {
            long startTime = System.currentTimeMillis();

            while (inputStream.available() <= 0) {
                TimeUnit.MILLISECONDS.sleep(10L);
                if (System.currentTimeMillis() >= startTime + 10000L)
                {
                    LOGGER.warn("ip={}, IO_READ_TIMEOUT, break.",
                            this.sshParam.getHostIp());
                    break;
                }
            }

            len = this.inputStream.available();

            while (len > 0)
            {
                byteBuff = new byte[len];

                len = this.inputStream.read(byteBuff);

                if (0 < len)
                {
                    strBuff.append(new String(byteBuff, 0, len, this.charset));
                }

                // Loops while more bytes have arrived, so one call may return several device
                // writes joined.
                len = this.inputStream.available();
            }
        }
        catch (IOException e)
        {
            LOGGER.error("readInputStream exception");
            throw new CommException(30, "FAILED2RECEIVE", e);
        }
        catch (InterruptedException e)
        {
            LOGGER.error("readInputStream exception: {}", e);
            Thread.currentThread().interrupt();
            throw new CommException(30, "FAILED2RECEIVE", e);
        }

        return strBuff.toString();
    }

    /**
     * 用户提示符匹配
     *
     * @param msg
     * @return boolean
     */
    private boolean matchUserPrompts(String msg)
    {
        // Unlike handleUserPrompt, no trim is done, so output with whitespace after the prompt
        // character does not match.
        for (String p : this.USER_PROMPT) {
            if (msg.endsWith(p))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * 特殊指令匹配
     *
     * @param cmd
     * @return OltCmd
     */
    private OltCmd matchOLTCMD(String cmd)
    {
        // Returns the entry whose key the command contains, for example 'display location 0/1'
        // matches 'display location'; null means no automatic y/n answers.
        if (!this.oltCmds.isEmpty())
        {
            for (Map.Entry<String, OltCmd> c : this.oltCmds.entrySet())
            {
                if (cmd.contains(c.getKey()))
                {
                    return c.getValue();
                }
            }
        }
        return null;
    }

    /**
     * 特殊指令容器
     *
     * @return Map
     */
    private final Map<String, OltCmd> getOLTCMDS()
    {
        // The map has exactly one key; sendMsg and read() both depend on it being present.
        Map<String, OltCmd> parameterMap = new HashMap<String, OltCmd>();
        OltCmd oltCmd = new OltCmd();
        parameterMap.put("display location", oltCmd);
        return parameterMap;
    }

    /**
     * 匹配参数输入模式
     *
     * @param paragraph
     * @return boolean
     */
    private boolean matchParameterInput(String paragraph)
    {
        // Once a pattern has been learned, only it is tested; otherwise the first pattern found is
        // stored.
        if (StringUtils.isNotBlank(this.parameterPattern))
        {
            return paragraph.contains(this.parameterPattern);
        }

        for (String pattern : this.parameterPatterns)
        {
            if (paragraph.contains(pattern))
            {
                this.parameterPattern = pattern;
                return true;
            }
        }
        return false;
    }

    /**
     * Rebuilds when the session is gone or the channel has dropped. Old resources are closed
     * first, then a new session, shell and login are set up, and enable is resent if it had been
     * used before. Because enable goes through sendMsg, a failure here reaches retrySend as a
     * failed attempt.
     */
    private void updateConnect() throws CommException {

        if (session == null || !channel.isConnected()) {
            closeConnect();
            updateSession();
            updateChannelIO();
            if (needSendEnable) {
                sendMsg("enable");
            }
        }
    }


}
