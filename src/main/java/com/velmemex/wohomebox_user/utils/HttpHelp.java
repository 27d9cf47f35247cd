/*
 * Builds HTTP payloads: header JSON comes from StringUtils.headerInfo, request bodies are wrapped
 * as application/json OkHttp RequestBody objects, and objects are serialized to JSON through one
 * shared Gson instance.
 */
package com.velmemex.wohomebox_user.utils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.socks.library.KLog;
import com.velmemex.wohomebox_user.PostRequestManager;

import okhttp3.MediaType;
import okhttp3.RequestBody;

public class HttpHelp {

    private static Gson gson =new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
    //构造请求头的json数据
    public static String createHttpHeader(String sn,String data,String cid,String uid,String userKey)
    {
        return StringUtils.headerInfo(data,sn,false,cid,uid,userKey);
    }
    //构造普通data的json数据
    public static RequestBody createRequestBody(String json,String netWorkJsonKey) {
        KLog.json("发送Json:"+json);
        // A null json becomes PostRequestManager.NULL, so getBytes below is never called on null.
        String content=json==null?PostRequestManager.NULL:json;
        KLog.d("content:"+content);
        return RequestBody.create(MediaType.parse("application/json"),
                content.getBytes());
    }

    public static RequestBody createRequestBodySec(String json,String netWorkJsonKey) {
        KLog.json("发送JsonSec:"+json);
        return RequestBody.create(MediaType.parse("application/json"),
                json.getBytes());
    }


    public static String  processInfo(Object object){
        return gson.toJson(object);
    }
}
