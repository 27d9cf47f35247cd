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
    public static String createHttpHeader(String Key,String data,String cid,String uid,String userKey)
    {
        String headerdata= StringUtils.headerInfo(data,Key,false,cid,uid,userKey);
        return headerdata;
    }
    //构造普通data的json数据
    public static RequestBody createRequestBody(String json,String netWorkJsonKey) {
        KLog.json("发送Json:"+json);
        String content=json==null?PostRequestManager.NULL:json;
        KLog.d("content:"+content);
        RequestBody body = RequestBody.create(MediaType.parse("application/json"),
                content.getBytes());
        return body;
    }

    public static RequestBody createRequestBodySec(String json,String netWorkJsonKey) {
        KLog.json("发送JsonSec:"+json);
        String content=json;
        RequestBody body = RequestBody.create(MediaType.parse("application/json"),
                content.getBytes());
        return body;
    }


    public static String  processInfo(Object object){
        return gson.toJson(object);
    }
}
