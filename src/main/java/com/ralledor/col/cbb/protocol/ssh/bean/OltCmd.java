package com.ralledor.col.cbb.protocol.ssh.bean;

/**
 * <需要特殊交互处理的OLT命令>
 */
public class OltCmd {
    
}
