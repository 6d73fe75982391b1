/*
 * Reads the SSH protocol JSON file under the application root and turns named array fields into
 * comma-separated strings. getEncryptionAlgorithmsString and getMacsString each call getFieldList,
 * which parses the whole file again on every call. getFieldList checks that the field is a list
 * with no null elements and copies it into an array, which getArrayString then joins. Every
 * failure is logged and returns null, which EncryConfigUtil treats as "use the defaults".
 */
package com.ralledor.col.cbb.protocol.ssh.util;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.huawei.bsp.deploy.util.DefaultEnvUtil;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <JSON解析类>
 */
public class ResolveJson {
    
    private static final Logger LOGGER = LoggerFactory.getLogger(ResolveJson.class);
    
    /**
     * Top-level keys looked up in the JSON object.
     */
    private static final String ENCRYPTION_ALGORITHMS = "encryption_algorithms";
    
    private static final String MACS = "macs";
    
    private ResolveJson() {
        
    }
    
    /**
     * <获取加密算法的配置字符串>
     * @return 加密算法的配置字符串
     */
    public static String getEncryptionAlgorithmsString() {
        String[] encryptionAlgorithms = getFieldList(ENCRYPTION_ALGORITHMS);
        return getArrayString(encryptionAlgorithms);
    }
    
    /**
     * <获取消息校验算法的配置字符串>
     * @return 消息校验算法的配置字符串
     */
    public static String getMacsString() {
        String[] macs = getFieldList(MACS);
        return getArrayString(macs);
    }
    
    /**
     * <获得某一字段的配置数组>
     * @param field 字段名
     * @return 某一字段的配置数组，获取失败则返回null
     */
    public static String[] getFieldList(String field) {
        // A file that is missing or cannot be parsed gives null here, and that null is passed
        // straight back.
        Map<String, Object> transformResult = readJson2Map();
        if (transformResult == null) {
            return null;
        }
        
        List<String> fieldList = null;
        if (transformResult.containsKey(field)) {
            try {
                // Because of erasure, this cast only checks that the value is a List. A string
                // value throws here, but a list of numbers passes and fails later in the copy
                // loop.
                fieldList = (List<String>) transformResult.get(field);
            } catch (ClassCastException e) {
                LOGGER.error("the json config file doesn't contain the correct string: {}!", e);
                return null;
            }
            
            // Rejects a JSON null value or any null element. An empty list is accepted and ends up
            // as "".
            if (fieldList == null || fieldList.contains(null)) {
                LOGGER.error("the json config file contains the null string!");
                return null;
            }
        } else {
            LOGGER.error("the json config file doesn't contian the special field!");
            return null;
        }
        
        int listSize = fieldList.size();
        String[] fieldStrings = new String[listSize];
        try {
            for (int i = 0; i < listSize; i++) {
                // Each assignment to the String array carries an implicit cast, so an element such
                // as 1 in [1, "x"] throws ClassCastException here.
                fieldStrings[i] = fieldList.get(i);
            }
        } catch (ClassCastException e) {
            LOGGER.error("the json config file doesn't contain the correct string: {}!", e);
            return null;
        }
        
        return fieldStrings;
    }
    
    
    /**
     * <从配置文件中读取json到HashMap>
     * 
     * @return 成功则返回HashMap，失败则返回null
     */
    private static Map<String, Object> readJson2Map() {
        Map<String, Object> transformResult = null;
        //SSH协议配置文件路径
        String protocolSSHFileName = DefaultEnvUtil.getAppRoot() + File.separator + "etc" + File.separator
                + "protocol.ssh.json";
        File protocolSSHFile = new File(protocolSSHFileName);
        
        ObjectMapper mapper = new ObjectMapper();
        if (protocolSSHFile.isFile() && protocolSSHFile.exists()) {  
            mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
            try {  
                // Reading into a raw Map turns JSON arrays into Lists and strings into Strings;
                // malformed JSON raises an IOException and gives null.
                transformResult = mapper.readValue(protocolSSHFile, Map.class);  
            } catch (IOException e) {
                LOGGER.error("can't read data from the json config file!");
                return null;
            }  
        } else {
            LOGGER.error("can't find the json config file or the json configure file is abnormal!");
            return null;
        }
        
        return transformResult;
    }
    
    /**
     * 将String类型的数组转换为字符串，数组之间都使用逗号分隔
     * @param arrayStrings String类型的数组
     * @return 转换后的字符串
     */
    private static String getArrayString(String[] arrayStrings) {
        if (arrayStrings == null) {
            return null;
        }
        // Each element is followed by a comma and the last comma is then cut off, so ["a","b"]
        // becomes "a,b," and then "a,b". An empty array returns "" through the length check.
        StringBuilder sb = new StringBuilder();
        for (String s : arrayStrings) {
            sb.append(s);
            sb.append(',');
        }
        
        if (sb.length() == 0) {
            return "";
        }
        return sb.toString().substring(0, sb.length() - 1);
    }
}
