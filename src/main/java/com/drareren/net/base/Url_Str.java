/*
 * Lists the server endpoints as instance fields, so callers create a Url_Str to read them. Every
 * field points at the same host and differs only in its final path segment, which names the
 * operation.
 */
package com.drareren.net.base;

public class Url_Str {
    /**
     * Each field is final but not static, so its value is fixed per instance and identical across
     * instances.
     */
    public final String API_URL_REGISTER =  "http://api2.courier-app.example/userregister";
    public final String API_URL_LOGIN = 	"http://api2.courier-app.example/userlogin";
    public final String API_URL_UPDATETOKEN =	 "http://api2.courier-app.example/updatetoken";
    /**
     * The order list fragment posts token, phone, reqmode=new, area and page here. The reply
     * carries a status and a listorder array.
     */
    public final String API_URL_LISTORDER = "http://api2.courier-app.example/listorder";
    public final String API_URL_CHANGEAREA = "http://api2.courier-app.example/changearea";
    /**
     * Posted with token, phone and orderId. The fragment reads the first element of the reply's
     * listorder array as the order detail.
     */
    public final String API_URL_INFOORDER = "http://api2.courier-app.example/infoorder";
    public final String API_URL_GETORDER = "http://api2.courier-app.example/getorder";
    public final String API_URL_FINISHORDER = "http://api2.courier-app.example/finishorder";
    public final String API_URL_FINDFEE = "http://api2.courier-app.example/findfee";
    public final String API_URL_MANAGEFEE = "http://api2.courier-app.example/managefee";
    public final String API_URL_WITHDRAWCASH = "http://api2.courier-app.example/withdrawcash";
    public final String API_URL_REGFEE = "http://api2.courier-app.example/regfee";
    public final String API_URL_COUNTMONEY = "http://api2.courier-app.example/countmoney";
    public final String API_URL_REQUESTSENDPHONEAUTHENCODE = "http://api2.courier-app.example/requestsendphoneauthencode";
    public final String API_URL_CHECKPHONECODE = "http://api2.courier-app.example/checkphonecode";
    public final String API_URL_CHANGEUSER = "http://api2.courier-app.example/changeuser";
    public final String API_URL_WITHDRAWCASHLIST = "http://api2.courier-app.example/withdrawcashlist";
    public final String API_URL_SENDUSERPHONESENDOK = "http://api2.courier-app.example/senduserphonesendok";
    public final String API_URL_REGIONLIST = "http://api2.courier-app.example/regionlist";
    public final String API_URL_REGIONS = "http://api2.courier-app.example/regions";
    public final String API_URL_SEARCHSIMPLE = "http://api2.courier-app.example/searchsimple";
    public final String API_URL_GETORDERSTATUS = "http://api2.courier-app.example/getorderstatus";
    public final String API_URL_UPDATESOFT = "http://api2.courier-app.example/updatesoft";
    public final String API_URL_POSTFEELOCATION = "http://api2.courier-app.example/postfeelocation";
}
