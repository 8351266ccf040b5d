/*
 * A mutable record of an ad event, holding the ad's ids, type, platform, load state, error and
 * eCpm together with app details and device details such as brand, model, IP address and
 * identifiers. It holds values only: each field has a plain getter and setter with no checks, and
 * unset fields stay null, 0, 0f or false. Nothing in the class ties related fields together, so
 * callers must fill each one they need.
 */
package com.quavonex.gameproject.bean;

public class EventBean {

    private String adAppId;
    /**
     * An int code, while adPlatType and adPlatform are strings; no conversion between them happens
     * here.
     */
    private int adLoadState;
    private String adPlatType;
    private String adPlatform;
    private String adPosId;
    private String adSourceId;
    /**
     * adTypeName and adTypeValue are set on their own, so nothing keeps the name and the numeric
     * code in agreement.
     */
    private String adTypeName;
    private int adTypeValue;
    private String androidId;
    private String appId;
    private String appName;
    private int code;
    /**
     * createTime is a long and dayTime a free-form string; neither is derived from the other.
     */
    private long createTime;
    private String dayTime;
    private String errorMsg;
    private String ipAddress;
    private String juHeAdPosId;
    private boolean juHeState;
    private String osPlatform;
    private String phoneBrand;
    private String phoneModel;
    private String uniqueDeviceId;


    private String oAid;
    /**
     * Stored as a float, so fractional values keep only float precision.
     */
    private float eCpm;

    public String getAdAppId() {
        return adAppId;
    }

    public void setAdAppId(String adAppId) {
        this.adAppId = adAppId;
    }

    public int getAdLoadState() {
        return adLoadState;
    }

    public void setAdLoadState(int adLoadState) {
        this.adLoadState = adLoadState;
    }

    public String getAdPlatType() {
        return adPlatType;
    }

    public void setAdPlatType(String adPlatType) {
        this.adPlatType = adPlatType;
    }

    public String getAdPlatform() {
        return adPlatform;
    }

    public void setAdPlatform(String adPlatform) {
        this.adPlatform = adPlatform;
    }

    public String getAdPosId() {
        return adPosId;
    }

    public void setAdPosId(String adPosId) {
        this.adPosId = adPosId;
    }

    public String getAdSourceId() {
        return adSourceId;
    }

    public void setAdSourceId(String adSourceId) {
        this.adSourceId = adSourceId;
    }

    public String getAdTypeName() {
        return adTypeName;
    }

    public void setAdTypeName(String adTypeName) {
        this.adTypeName = adTypeName;
    }

    public int getAdTypeValue() {
        return adTypeValue;
    }

    public void setAdTypeValue(int adTypeValue) {
        this.adTypeValue = adTypeValue;
    }

    public String getAndroidId() {
        return androidId;
    }

    public void setAndroidId(String androidId) {
        this.androidId = androidId;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public String getDayTime() {
        return dayTime;
    }

    public void setDayTime(String dayTime) {
        this.dayTime = dayTime;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public String getJuHeAdPosId() {
        return juHeAdPosId;
    }

    public void setJuHeAdPosId(String juHeAdPosId) {
        this.juHeAdPosId = juHeAdPosId;
    }

    public boolean isJuHeState() {
        return juHeState;
    }

    public void setJuHeState(boolean juHeState) {
        this.juHeState = juHeState;
    }

    public String getOsPlatform() {
        return osPlatform;
    }

    public void setOsPlatform(String osPlatform) {
        this.osPlatform = osPlatform;
    }

    public String getPhoneBrand() {
        return phoneBrand;
    }

    public void setPhoneBrand(String phoneBrand) {
        this.phoneBrand = phoneBrand;
    }

    public String getPhoneModel() {
        return phoneModel;
    }

    public void setPhoneModel(String phoneModel) {
        this.phoneModel = phoneModel;
    }

    public String getUniqueDeviceId() {
        return uniqueDeviceId;
    }

    public void setUniqueDeviceId(String uniqueDeviceId) {
        this.uniqueDeviceId = uniqueDeviceId;
    }

    /**
     * The accessor names keep the field's lowercase second letter, as in geteCpm and getoAid, so
     * code that looks these properties up by name must use these exact spellings.
     */
    public float geteCpm() {
        return eCpm;
    }

    public void seteCpm(float eCpm) {
        this.eCpm = eCpm;
    }

    public String getoAid() {
        return oAid;
    }

    public void setoAid(String oAid) {
        this.oAid = oAid;
    }

    public String getPckName() {
        return pckName;
    }

    public void setPckName(String pckName) {
        this.pckName = pckName;
    }

    /**
     * Declared after its accessors but used like every other field, and it starts as null.
     */
    private String pckName;
}
