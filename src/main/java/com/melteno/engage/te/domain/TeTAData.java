/*
 * Holds per-test and per-template tracking state in four in-memory maps, and whenever one entry
 * changes the whole affected map is written back to TeUserPrefs under a fixed key.
 * getDataFromPrefs replaces all four maps with the stored versions. The boolean getters treat a
 * missing key as false, while the string getters return null.
 */
package com.melteno.engage.te.domain;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

/**
 * TA 数据管理
 */
public class TeTAData {
    /**
     * 进入实验组、实验结果
     */
    //用户是否已经进入该实验组 key：abTestId value:isEnter
    private Map<String, Boolean> enterGroup = new HashMap<>();
    //软实验结果 key：abTestId value:abTreatmentResult
    private Map<String, Boolean> abTreatmentResult = new HashMap<>();
    //同实验系列不同组的变更，存储过去、变更后的组ID templateId,templateIdHistory:templateIdNew
    private Map<String, String> templateTreatmentChange = new HashMap<>();
    //变更类型  纵向-升级  横向-换组 templateId, changeType：type
    private Map<String, String> templateTreatmentChangeType = new HashMap<>();

    //-----------------------单例------------------------------
    private static TeTAData INSTANCE;
    /**
     * Lazily creates the single shared instance; synchronized so that concurrent first calls get
     * the same object.
     */
    public static synchronized TeTAData getInstance(){
        if (INSTANCE == null) {
            INSTANCE = new TeTAData();
        }
        return INSTANCE;
    }

    //-----------------------method------------------------------
    public void getDataFromPrefs() {
        // The TypeToken captures the generic map type so that stored JSON is read back as a map of
        // Boolean values.
        Type booleanMapType = new TypeToken<Map<String, Boolean>>() {}.getType();
        enterGroup = TeUserPrefs.getInstance().getMap("enterGroup",booleanMapType);
        abTreatmentResult = TeUserPrefs.getInstance().getMap("abTreatmentResult",booleanMapType);

        Type stringMapType = new TypeToken<Map<String, String>>() {}.getType();
        templateTreatmentChange = TeUserPrefs.getInstance().getMap("templateTreatmentChange",stringMapType);
        templateTreatmentChangeType = TeUserPrefs.getInstance().getMap("templateTreatmentChangeType",stringMapType);
    }

    public boolean getEnterGroupData(String key) {
        // Boolean.TRUE.equals yields false for both a missing key and a stored null, which avoids
        // unboxing a null.
        return Boolean.TRUE.equals(enterGroup.get(key));
    }

    public void setEnterGroup(String key,boolean value){
        enterGroup.put(key,value);
        // The full map is saved on every put, so persisted state always matches memory right after
        // a set.
        TeUserPrefs.getInstance().putMap("enterGroup",enterGroup);
    }

    public boolean getAbTreatmentResult(String key){
        return Boolean.TRUE.equals(abTreatmentResult.get(key));
    }

    public void setAbTreatmentResult(String key,boolean value){
        abTreatmentResult.put(key,value);
        TeUserPrefs.getInstance().putMap("abTreatmentResult",abTreatmentResult);
    }

    public String getTemplateTreatmentChange(String key){
        // Returns null when no change was recorded for the key.
        return templateTreatmentChange.get(key);
    }

    public void setTemplateTreatmentChange(String key,String value){
        templateTreatmentChange.put(key,value);
        TeUserPrefs.getInstance().putMap("templateTreatmentChange",templateTreatmentChange);
    }

    public String getTemplateTreatmentChangeType(String key){
        return templateTreatmentChangeType.get(key);
    }

    public void setTemplateTreatmentChangeType(String key,String value){
        templateTreatmentChangeType.put(key,value);
        TeUserPrefs.getInstance().putMap("templateTreatmentChangeType",templateTreatmentChangeType);
    }
}
