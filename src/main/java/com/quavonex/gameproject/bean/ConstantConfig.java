/*
 * Fixed integer codes for ad load results, ad types and ad platforms.
 */
package com.quavonex.gameproject.bean;

public class ConstantConfig {
    public static final int adLoadSuccess =1; //广告加载成功
    public static final int adLoadFailed =2; //广告加载失败
    public static final int adTypeJiLi =1; //激励
    public static final int adTypeKp =2; //开屏
    public static final int adTypeBanner =3; //横幅
    public static final int adTypeInsert =4; //插屏
    public static final int adTypeFeed =5; //信息流
    /**
     * Platform codes reuse 1 to 5, like the type and load-state codes, so a bare int does not show
     * which group it belongs to.
     */
    public static final int adPlatformCsj =1; //CSJ
    public static final int adPlatformGdt =2; //GDT
    public static final int adPlatformKs =3;
    public static final int adPlatformSig =4;
    public static final int adPlatformBd =5; //百度

}
