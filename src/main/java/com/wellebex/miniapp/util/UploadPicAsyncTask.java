/*
 * Runs one HTTP request on a background thread and posts the outcome to a Handler. The request
 * type fixed at construction picks the path: type 273 sends a local file as a multipart upload
 * through uploadFile, while any other type with three params sends a POST through sendPost, with a
 * user-token header and a cookie built by getCookie. onPostExecute parses the body with
 * upLoadImgHead or uploadFeedback, depending on the type. It then sends a Message whose what is
 * the request type and whose obj is the parsed value. A null response yields a message with the
 * default what and no obj.
 */
package com.wellebex.miniapp.util;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.wellebex.gmubase.manager.AppConfig;
import com.wellebex.gmubase.utils.LogUtils;
import com.wellebex.gmubase.utils.URLWrapper;
import com.wellebex.miniapp.LMAJSCoreManager;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class UploadPicAsyncTask extends AsyncTask<Object, String, String> {
    private static final String TAG = UploadPicAsyncTask.class.getSimpleName();
    /**
     * Selects both the request path in doInBackground and the response parser in onPostExecute.
     */
    private int mReqType;
    private Handler mHandler;

    public UploadPicAsyncTask(int reqType, Handler handler) {
        mReqType = reqType;
        mHandler = handler;
    }

    /**
     * Returns a new task on each call, since an AsyncTask instance can be executed only once.
     */
    public static UploadPicAsyncTask getInstance(int reqType, Handler handler) {
        return new UploadPicAsyncTask(reqType, handler);
    }

    @Override
    protected String doInBackground(Object... params) {
        // params[0] is the URL and params[1] the file path or form body; both are logged before
        // any length check, so at least two params are required.
        LogUtils.d(TAG, "doInBackground url: " + params[0]);
        LogUtils.d(TAG, "doInBackground param: " + params[1]);
        if (mReqType == 273) {
            return uploadFile((String) params[1], (String) params[0]);
        } else if (params.length == 3) {
            return sendPost((String) params[0], (String) params[1], (String) params[2]);
        }
        return null;
    }

    @Override
    protected void onPostExecute(String s) {
        LogUtils.d(TAG, "result: " + s);
        if (mHandler != null) {
            Message message = mHandler.obtainMessage();
            // what is set only for a non-null response, so a failed request arrives with the
            // message's default what; a type other than 273 or 274 gets its what but no obj.
            if (s != null) {
                message.what = mReqType;
                if (mReqType == 273) { // 头像上传
                    message.obj = upLoadImgHead(s);
                } else if (mReqType == 274) { // 意见反馈上传
                    message.obj = uploadFeedback(s);
                }
            }
            mHandler.sendMessage(message);
        }
    }

    /**
     * Builds one cookie named "light.auth" whose value is JSON holding the uid and token from the
     * bridge's user info, when present, and the device UUID, e.g.
     * light.auth={"user.uid":..,"user.token":..,"device_uid":..}. Returns null if the JSON work or
     * the cross-process call throws.
     */
    private String getCookie() {
        String cookie;
        try {
            JSONObject cookieJsonObj = new JSONObject();
            String userInfo = LMAJSCoreManager.getInstance().getBridge().getMultiProcessJSAPI().getUserInfo();
            if (!TextUtils.isEmpty(userInfo)) {
                JSONObject oldJsonObj = new JSONObject(userInfo);
                // opt returns null for a missing key instead of throwing, and JSONObject.put with
                // a null value removes the key, so an absent uid or token is simply left out.
                cookieJsonObj.put("user.uid", oldJsonObj.opt("uid"));
                cookieJsonObj.put("user.token", oldJsonObj.opt("token"));
            }
            cookieJsonObj.put("device_uid", AppConfig.getDeviceUUID());
            cookie = "light.auth" + "=" + cookieJsonObj.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            cookie = null;
        } catch (RemoteException e) {
            e.printStackTrace();
            cookie = null;
        }
        return cookie;
    }

    /**
     * 向指定 URL 发送POST方法的请求
     *
     * @param url   发送请求的 URL
     * @param param 请求参数，请求参数应该是 name1=value1&name2=value2 的形式。
     * @param token 用于 Authorization 请求头的用户令牌
     * @return 所代表远程资源的响应结果
     */
    public String sendPost(String url, String param, String token) {
        PrintWriter out = null;
        BufferedReader in = null;
        // Starts as "" rather than null, so after a failed request onPostExecute still sets what
        // and passes an empty body to the parser, which then yields null or false.
        String result = "";
        try {
            URL realUrl = new URL(url);
            URLConnection conn;
            // 打开和URL之间的连接
            if ("HTTPS".equals(realUrl.getProtocol().toUpperCase())) {
                conn = (HttpsURLConnection) realUrl.openConnection();
            } else {
                conn = (HttpURLConnection) realUrl.openConnection();
            }
            // 设置通用的请求属性
            conn.setRequestProperty("accept", "*/*");
            conn.setRequestProperty("connection", "Keep-Alive");
            // The header reads "UserToken " followed by the token, e.g. token abc gives "UserToken
            // abc".
            conn.setRequestProperty("Authorization", String.format("UserToken %s", token));
            conn.setRequestProperty("Cookie", getCookie());
            conn.setRequestProperty("user-agent",
                    "Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1;SV1) (LightOS/Native)");
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            // 发送POST请求必须设置如下两行
            conn.setDoOutput(true);
            conn.setDoInput(true);
            // 获取URLConnection对象对应的输出流
            out = new PrintWriter(conn.getOutputStream());
            // 发送请求参数
            out.print(param);
            // flush输出流的缓冲
            out.flush();
            // 定义BufferedReader输入流来读取URL的响应
            in = new BufferedReader(
                    new InputStreamReader(conn.getInputStream()));
            String line;
            // Lines are joined with no separator, so the line breaks of the body are dropped from
            // the result.
            while ((line = in.readLine()) != null) {
                result += line;
            }
        } catch (Exception e) {
            // Any failure, including a connect or read timeout after 10 seconds, is only logged,
            // and whatever was read so far is returned.
            LogUtils.e(TAG, "发送POST请求异常: " + Log.getStackTraceString(e));
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
                if (in != null) {
                    in.close();
                }
            } catch (IOException ex) {
                LogUtils.e(TAG, "关闭输入流、输出流异常: " + Log.getStackTraceString(ex));
            }
        }
        LogUtils.d(TAG, "sendPost --> result: " + result);
        return result;
    }

    /**
     * Uploads one file as multipart/form-data under the form field "file" and returns the raw
     * response body; the result stays null when filePath is null or a URL or I/O error is thrown.
     */
    public String uploadFile(String filePath, String url) {
        HttpURLConnection conn = null;
        // A random UUID makes it unlikely that the boundary text also appears inside the file
        // bytes.
        String BOUNDARY = UUID.randomUUID().toString(); // 边界标识 随机生成
        String PREFIX = "--";
        String LINE_END = "\r\n";
        String CONTENT_TYPE = "multipart/form-data"; // 内容类型
        String result = null;
        try {
            URLWrapper wrapper = new URLWrapper(url);
            // 头部属性
            Map<String, String> headers = new HashMap<String, String>();
            headers.put("Charset", "utf-8");
            headers.put("connection", "keep-alive");
            headers.put("Content-Type", CONTENT_TYPE + ";boundary=" + BOUNDARY);
            // Both branches make the same openConnection call with 3000 ms timeouts; the HTTPS
            // branch differs only by its cast.
            if ("HTTPS".equals(wrapper.getURL().getProtocol().toUpperCase())) {
                conn = (HttpsURLConnection) wrapper.openConnection(
                        "POST", 3000, 3000, headers, null,
                        true, false, true, true
                );
            } else {
                conn = wrapper.openConnection(
                        "POST", 3000, 3000, headers, null,
                        true, false, true, true
                );
            }
            if (filePath != null) {
                File file = new File(filePath);
                /* 设置DataOutputStream,getOutputStream中默认调用connect() */
                LogUtils.e(TAG, "====DataOutputStream===");
                DataOutputStream dos = new DataOutputStream(conn.getOutputStream());

                StringBuffer sb = new StringBuffer();
                sb.append(PREFIX);
                sb.append(BOUNDARY);
                sb.append(LINE_END);
                /**
                 * 这里重点注意：
                 * name里面的值为服务器端需要key只有这个key 才可以得到对应的文件
                 * filename是文件的名字，包含后缀名的 比如:abc.png
                 */

                sb.append("Content-Disposition: form-data; name=\"file\"; filename=\"" + file.getName() + "\"" + LINE_END);
                sb.append("Content-Type: application/octet-stream; charset=utf-8" + LINE_END);
                sb.append(LINE_END);
                // The part header is "--" plus the boundary, then the Content-Disposition and
                // Content-Type lines and a blank line, and the raw file bytes follow it directly.
                dos.write(sb.toString().getBytes());
                InputStream is = new FileInputStream(file);
                byte[] bytes = new byte[1024];
                int len = 0;
                while ((len = is.read(bytes)) != -1) {
                    dos.write(bytes, 0, len);
                }
                is.close();
                // A CRLF ends the file part, then "--" plus the boundary plus "--" closes the
                // multipart body, which lets the server find the end of the part.
                dos.write(LINE_END.getBytes());
                byte[] end_data = (PREFIX + BOUNDARY + PREFIX + LINE_END).getBytes();
                dos.write(end_data);
                dos.flush();
                LogUtils.d(TAG, "====flush===");
                /**
                 * 获取响应的流
                 */
                InputStream input = conn.getInputStream();
                StringBuffer sb1 = new StringBuffer();
                int ss;
                // Each byte becomes one char, so the text matches the body only where the body is
                // single-byte text such as plain ASCII JSON.
                while ((ss = input.read()) != -1) {
                    sb1.append((char) ss);
                }
                result = sb1.toString();
                LogUtils.d(TAG, "result : " + result);
            }

        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Expects JSON such as {"err_no":0,"data":"<url>"}; it returns the data string only when
     * err_no is 0, and null for any other code or a body that is not JSON.
     */
    private String upLoadImgHead(String result) {
        String headUrl = null;
        try {
            JSONObject cookieObject = new JSONObject(result);
            if (cookieObject.getInt("err_no") == 0) {
                headUrl = cookieObject.getString("data");
            }
        } catch (JSONException e) {
            LogUtils.e(TAG, "upLoadImgHead --> " + Log.getStackTraceString(e));
        }
        return headUrl;
    }

    /**
     * Uses the same err_no check: true only for 0, and false for any other code or a body that
     * does not parse.
     */
    private boolean uploadFeedback(String result) {
        boolean feedback = false;
        try {
            JSONObject cookieObject = new JSONObject(result);
            if (cookieObject.getInt("err_no") == 0) {
                feedback = true;
            }
        } catch (JSONException e) {
            LogUtils.e(TAG, "uploadFeedback --> " + Log.getStackTraceString(e));
        }
        return feedback;
    }
}
