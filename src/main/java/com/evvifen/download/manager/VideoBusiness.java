/*
 * Requests a download credential for one video and reports it through ReqCallback. apiParams is a
 * JSON string that gives the url, the method and optional header fields. The video id and dispatch
 * go out as parameters, and on success the first data entry of the response becomes a VidAuth.
 * Every handled failure reaches onFail with a message, and a null callback is checked before each
 * call.
 */
package com.evvifen.download.manager;

import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;

import com.aliyun.player.source.VidAuth;
import com.evvifen.download.bean.AuthRespBean;
import com.evvifen.download.bean.VideoInfo;
import com.evvifen.download.utils.HttpUtil;
import com.google.gson.Gson;

import java.io.IOException;
import java.util.TreeMap;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 下载业务逻辑抽取，目前用于阿里
 */
public class VideoBusiness {

    private static final String TAG = "VideoBusiness";

    public void getAliDlAuth(VideoInfo videoInfo, String apiParams, final ReqCallback callback) {
        try {
            // TreeMap keeps parameters and headers in key order; type is always FILE_PLATFORM.
            TreeMap<String, String> paramsMap = new TreeMap<>();
            TreeMap<String, String> headersMap = new TreeMap<>();
            paramsMap.put("ids", videoInfo.getVid());
            paramsMap.put("dp", videoInfo.getDispatch());
            paramsMap.put("type", "FILE_PLATFORM");

            // A malformed apiParams fails here and goes to the JSONException handler below; a
            // missing url or method reads as an empty string through optString.
            JSONObject dataJson = new JSONObject(apiParams);
            String url = dataJson.optString("url");
            String method = dataJson.optString("method");
            //header参数
            JSONObject headerJson = dataJson.optJSONObject("header");
            // Headers are added only when a header object exists; within it, a missing key is
            // still put, with an empty string value.
            if (headerJson != null) {
                headersMap.put("Authorization", headerJson.optString("Authorization"));
                headersMap.put("X-Server-Platform", headerJson.optString("X-Server-Platform"));
                headersMap.put("X-Server-Version", headerJson.optString("X-Server-Version"));
                headersMap.put("X-Server-Application", headerJson.optString("X-Server-Application"));
            }

            Callback responseCallback = new Callback() {
                @Override
                public void onFailure(@NonNull Call call, @NonNull IOException e) {
                    if (callback != null) {
                        callback.onFail("请求更新AUTH接口，onFailure：" + e.getMessage());
                    }
                }

                @Override
                public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                    try {
                        // The body is read once as a string; a null body, unparsable JSON or any
                        // other exception here is caught below and sent to onFail.
                        String data = response.body().string();
                        Log.d(TAG, "=======开始阿里下载，请求AUTH onResponse：" + data);

                        AuthRespBean authRespBean = new Gson().fromJson(data, AuthRespBean.class);
                        // Only the first data entry is used; success needs both its video id and
                        // play auth to be non-empty, and the region is set to an empty string.
                        if (authRespBean != null && authRespBean.getData() != null && authRespBean.getData().size() > 0) {
                            AuthRespBean.dataBean authData = authRespBean.getData().get(0);
                            if (!TextUtils.isEmpty(authData.getVideoId()) && !TextUtils.isEmpty(authData.getPlayAuth())) {
                                VidAuth vidAuth = new VidAuth();
                                vidAuth.setVid(authData.getVideoId());
                                vidAuth.setPlayAuth(authData.getPlayAuth());
                                vidAuth.setRegion("");  //默认
                                if (callback != null) {
                                    callback.onSuccess(vidAuth);
                                }
                            } else if (callback != null) {
                                callback.onFail("请求更新AUTH接口，onResponse回调，返回的凭证为空");
                            }
                        } else {
                            Log.d(TAG, "=======开始阿里下载，请求AUTH onResponse，authRespBean=null");
                            if (callback != null) {
                                callback.onFail("请求更新AUTH接口，onResponse回调，返回数据有误");
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.e(TAG, "=======开始阿里下载，请求AUTH onResponse，Exception=" + e.getMessage());
                        if (callback != null) {
                            callback.onFail("请求更新AUTH接口，onResponse：" + e.getMessage());
                        }
                    }
                }
            };

            //按method选择请求方式
            if ("POST".equals(method)) {
                HttpUtil.postRequest(url, paramsMap, headersMap, responseCallback);
            } else {
                HttpUtil.GET(url, paramsMap, headersMap, responseCallback);
            }

        } catch (JSONException e) {
            e.printStackTrace();
            if (callback != null) {
                callback.onFail(e.getMessage());
            }

        }

    }

    /**
     * Receives either a VidAuth or a failure message; the calling thread is whichever thread
     * HttpUtil's callback runs on.
     */
    interface ReqCallback {

        void onSuccess(VidAuth vidAuth);

        void onFail(String msg);
    }
}
