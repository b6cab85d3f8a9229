/*
 * Connects a JavaScript page to a native secure keyboard. show reads options from a JSON object
 * and checks each one against a fixed set of allowed values, logging and falling back to a default
 * when a value is not allowed. It then checks that the crypto classes and key it needs are
 * present, configures one shared SafeInputText and displays it. Results go back through the static
 * plugin callback: an "inputStarted" message, one message per text change, and a final message
 * when input ends, which carries the indexes of the regular expressions the input failed. If
 * setPluginCallback has not been called, every result is silently dropped.
 */
package com.wellebex.safekeyboardgmu.JSAPI;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;

import com.wellebex.JSAPI.IPluginCallback;
import com.wellebex.gmubase.manager.HybridCore;
import com.wellebex.safekeyboardgmu.keyboard.SafeInputText;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LightJSAPI {
    /**
     * Static, so every LightJSAPI instance reports through whichever callback was set last; each
     * send is guarded by a null check.
     */
    private static IPluginCallback mPluginCallback;

    public static void setPluginCallback(IPluginCallback pluginCallback) {
        mPluginCallback = pluginCallback;
    }

    private static final String TAG = "SafeKeyboard";
    /**
     * Group 2 captures the body between BEGIN/END PUBLIC KEY lines made of dashes, dropping one
     * optional newline on each side; the body must start and end with a non-dash character.
     */
    private static final Pattern PATTERN = Pattern.compile("(-+BEGIN PUBLIC KEY-+)[\\n]?([^-][\\s\\S]*[^-])[\\n]?(-+END PUBLIC KEY-+)");
    /**
     * Static, so at most one keyboard exists across all instances; the hidden listener sets it
     * back to null.
     */
    private static SafeInputText sit;


    public void show(final JSONObject params) {

        // A second show while the keyboard is visible is ignored and nothing is sent back.
        if (sit != null && sit.isShow()) {
            return;
        }
        // A keyboard that exists but is not showing is emptied and hidden before it is replaced,
        // so old input never carries over.
        if (sit != null) {
            sit.setText("");
            sit.hide();
            sit = null;
        }

        // Without a page manager and a current activity no keyboard is built, and show returns
        // without any callback.
        if (HybridCore.getInstance() != null && HybridCore.getInstance().getPageManager() != null && HybridCore.getInstance().getCurrentActivity() != null) {
            sit = new SafeInputText(HybridCore.getInstance()
                    .getCurrentActivity());
        }

        if (sit == null) {
            return;
        }
        // Runs when the keyboard hides itself. It reports the finish type and the failed rule
        // indexes, then drops the static reference so the next show builds a new keyboard.
        sit.setKeyboardHiddenListener(new SafeInputText.KeyboardHiddenListener() {
            @Override
            public void onKeyboardHidden(String fininshType) {
                try {
                    if (mPluginCallback != null) {
                        JSONObject object = new JSONObject();
                        object.put("finishedText", fininshType);
                        object.put("failValidIndexs", pattenRegular(sit.getInputText(), sit.getRegularArr()));
                        mPluginCallback.sendSuccessInfoJavascript(object);

                    }

                    if (sit != null) {
                        sit = null;
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });

        String textShow = "";//文本显示方式：plain、delayasterisk、instantasterisk
        String disorder = "";//键位乱序的规则：number、numberandalpha，默认none不乱序
        String disorderEffect = "";//键位乱序的时机：appear、click、appearandclick
        String pressEffect = "";
        String keyboardType = "";
        int maxLength = -1;//密码最大长度
        String encryptMode = "";//加密模式：AES,RSA,MD5,SM2,SM3,SM4
        String titleText = "";//键盘输入框标题
        String secretKey = "";//密钥
        String brandImage = "";//键盘品牌标志
        String spaceBtnImage = "";//键盘空格按钮图片
        String keyboardHeaderType = "";
        boolean vibrate = false;//是否需要震动
        boolean hiddenByTouchOutside = true;//点击页面其他地方是否消失
        JSONArray regulars = null;//正则表达式数组
        boolean oldEncryptStandard = false;// 是否使用老版本的加密标准
        // When params is null the locals keep their empty values and maxLength stays -1. The
        // checks below replace them with defaults (InstantAsterisk, none, click, default, 16, MD5,
        // brandinput). Only keyboardType and secretKey stay empty, and MD5 needs no key.
        if (params != null) {
            textShow = params.optString("textShow", "InstantAsterisk");
            disorder = params.optString("disorder", "none");
            disorderEffect = params.optString("disorderEffect", "click");
            pressEffect = params.optString("pressEffect", "default");
            keyboardType = params.optString("keyboardType", "alpha|number|symbol");
            maxLength = params.optInt("maxLength", 16);
            encryptMode = params.optString("encryptMode", "MD5");
            titleText = params.optString("titleText", "");
            secretKey = params.optString("secretKey", "");
            brandImage = params.optString("brandImage", "");
            spaceBtnImage = params.optString("spaceBtnImage", "");
            keyboardHeaderType = params.optString("keyboardHeaderType", "brandinput");
            vibrate = params.optBoolean("vibrate", false);
            regulars = params.optJSONArray("regulars");
            hiddenByTouchOutside = params.optBoolean("hiddenByTouchOutside", true);
            oldEncryptStandard = params.optBoolean("oldEncryptStandard",false);
        }

        // The check ignores case but keeps the caller's casing, so "Plain" passes and is handed on
        // as "Plain".
        boolean textShowStatus = ("plain".equals(textShow.toLowerCase()) || "delayasterisk".equals(textShow.toLowerCase()) || "instantasterisk".equals(textShow.toLowerCase())) ? false : true;//参数是否不合法
        if (textShowStatus == true) {
            Log.d(TAG, "textShow:" + textShow + "   参数不合法，已取默认值：" + "InstantAsterisk");
            textShow = "InstantAsterisk";
        }
//        加密框架依赖检测 （开发者因未集成依赖导致报错，提示）
        if (!"plain".equals(textShow.toLowerCase()) && !oldEncryptStandard) {
            // A failure here sends code 10000 and returns. The keyboard already created stays
            // assigned but is never shown.
            try {
                Class.forName("com.wellebex.cryptogmu.CryptoManager");
            } catch (ClassNotFoundException e) {
                if(mPluginCallback != null){
                    mPluginCallback.sendFailInfoJavascript("10000", "未集成cryptogmu模块");
                }
                return;
            }
            try {
                Class.forName("com.wellebex.securitygmu.HSGmSSLHelper");
            } catch (ClassNotFoundException e) {
                if(mPluginCallback != null){
                    mPluginCallback.sendFailInfoJavascript("10000", "未集成securitygmu模块");
                }
                return;
            }
        }

        boolean disorderStatus = ("none".equals(disorder.toLowerCase()) || "numberandalpha".equals(disorder.toLowerCase()) || "number".equals(disorder.toLowerCase())) ? false : true;
        if (disorderStatus == true) {
            Log.d(TAG, "disorder:" + disorder + "   参数不合法，已取默认值：" + "none");
            disorder = "none";
        }

        boolean disorderEffectStatus = ("appear".equals(disorderEffect.toLowerCase()) || "click".equals(disorderEffect.toLowerCase()) || "appearandclick".equals(disorderEffect.toLowerCase())) ? false : true;
        if (disorderEffectStatus == true) {
            Log.d(TAG, "disorderEffect:" + disorderEffect + "   参数不合法，已取默认值：" + "click");
            disorderEffect = "click";
        }

        boolean pressEffectStatus = ("default".equals(pressEffect.toLowerCase()) || "none".equals(pressEffect.toLowerCase())) ? false : true;
        if (pressEffectStatus == true) {
            Log.d(TAG, "pressEffect:" + pressEffect + "   参数不合法，已取默认值：" + "default");
            pressEffect = "default";
        }

        // Zero and negative values are rejected, so a null params (-1) ends up at 16.
        if (maxLength <= 0) {
            Log.d(TAG, "maxLength:" + maxLength + "   参数不合法，已取默认值：" + "16");
            maxLength = 16;
        }

        boolean encryptModeStatus = ("aes".equals(encryptMode.toLowerCase()) || "rsa".equals(encryptMode.toLowerCase()) || "md5".equals(encryptMode.toLowerCase()) || "sm2".equals(encryptMode.toLowerCase()) || "sm3".equals(encryptMode.toLowerCase()) || "sm4".equals(encryptMode.toLowerCase())) ? false : true;
        if (encryptModeStatus == true) {
            Log.d(TAG, "encryptionMode:" + encryptMode + "   参数不合法，已取默认值：" + "MD5");
            encryptMode = "MD5";
        }
        //AES、RSA、SM2、SM4模式需要传密钥
        boolean encryptStatus = ("aes".equals(encryptMode.toLowerCase()) || "rsa".equals(encryptMode.toLowerCase()) || "sm2".equals(encryptMode.toLowerCase()) || "sm4".equals(encryptMode.toLowerCase())) ? true : false;


        // The key is required only when the text is not shown as plain; in plain mode AES with no
        // key still continues.
        if (!"plain".equals(textShow.toLowerCase()) && encryptStatus && TextUtils.isEmpty(secretKey)) {
            if(mPluginCallback != null){
                mPluginCallback.sendFailInfoJavascript("10001","缺少必要的参数[secretKey]");
            }
            return;
        }

        boolean keyboardHeaderTypeStatus = ("brand".equals(keyboardHeaderType.toLowerCase()) || "input".equals(keyboardHeaderType.toLowerCase()) || "brandinput".equals(keyboardHeaderType.toLowerCase())) ? false : true;
        if (keyboardHeaderTypeStatus == true) {
            Log.d(TAG, "keyboardHeaderType:" + keyboardHeaderType + "   参数不合法，已取默认值：" + "brandinput");
            keyboardHeaderType = "brandinput";
        }

        // RSA keys given in PEM form are reduced to their body. A key with no BEGIN/END wrapper is
        // passed through unchanged.
        String finalSecretKey = "rsa".equalsIgnoreCase(encryptMode) ? patternSecretKey(secretKey) : secretKey;

        //sm2加密模式时，secretKey须由&分隔为两部分
        if("sm2".equalsIgnoreCase(encryptMode)){
            // "a&b" gives two parts and passes. "a&b&c" gives three and "a&" gives one, since
            // split drops trailing empty strings, so both fail with 10002.
            String[] arr =finalSecretKey.split("\\&");
            if(arr.length != 2){
                if(mPluginCallback != null){
                    mPluginCallback.sendFailInfoJavascript("10002","参数格式不正确[secretKey]");
                }
                return;
            }
        }
        String cipherFormat="";
        // This line is reached with a real params only when the mode is SM2, because a null params
        // leaves the mode at MD5 and the first test stops the evaluation. A non-string
        // cipherFormat is ignored, leaving it empty.
        if("sm2".equalsIgnoreCase(encryptMode) && params.has("cipherFormat") && (params.opt("cipherFormat") instanceof String)){
            cipherFormat=params.optString("cipherFormat").toLowerCase();
        }
        sit.setIsVibrate(vibrate);
        sit.setTouchHideKeyboard(hiddenByTouchOutside);
        sit.setTextShow(textShow);
        sit.setDisorderType(disorder);
        sit.setDisorderEffect(disorderEffect);
        sit.setClickEffect(pressEffect);
        sit.setKeyboardType(keyboardType.toLowerCase());
        sit.setMaxLength(maxLength);
        sit.setEncryptionMode(encryptMode);
        sit.setTitleText(titleText);
        sit.setSecretKey(finalSecretKey);
        sit.setBrandImage(brandImage);
        sit.setSpaceBtnImage(spaceBtnImage);
        sit.setKeyboardHeaderType(keyboardHeaderType);
        sit.setRegularArr(regulars);
        sit.setCipherFormat(cipherFormat);
        sit.setOldEncryptStandard(oldEncryptStandard);

        sit.initKeyboardManager();
        sit.show();

        // Sent once, right after the keyboard is shown, with the second argument true like the
        // per-change messages below.
        if (mPluginCallback != null) {
            JSONObject object = new JSONObject();
            try {
                object.put("startText", "inputStarted");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            mPluginCallback.sendSuccessInfoJavascript(object, true);
        }


        // Added after show, so every later change to the field sends a message with the full
        // current text and the password strength.
        sit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {


                try {
                    JSONObject object = new JSONObject();
                    object.put("text", sit.getText().toString());
                    // This reads the raw textShow from params, not the validated local. An invalid
                    // value such as "foo" was replaced by InstantAsterisk, so both are treated as
                    // non-plain here.
                    if ("plain".equals(params.optString("textShow", "").toLowerCase())) {
                        String keyCode = sit.getKeyCode();//删除按键时：DEL
                        if (!TextUtils.isEmpty(keyCode)) {
                            object.put("keyCode", keyCode);
                        }
                        String text = sit.getText().toString();
                        if (!TextUtils.isEmpty(text)&& !"DEL".equals(keyCode)) {
                            // For "ab1" after pressing "1", singleText is "1". When keyCode is DEL
                            // no character is added, because the last remaining one was not typed.
                            object.put("singleText", text.substring(text.length() - 1));
                        }
                    }
                    object.put("strength", sit.getPasswordStrength());
                    // Ciphertext is added only for masked display with non-empty text. If
                    // encryption failed, code 10003 is sent and the success message for this
                    // change is skipped.
                    if (!"plain".equals(params.optString("textShow", "").toLowerCase()) && !"".equals(sit.getText().toString())) {
                        object.put("cipherText", sit.getCiphertextByte() != null ? sit.getCiphertextByte() : "");//MD5加密在这里也返回密文
                        if(!sit.isEncryptSuccess() && mPluginCallback != null){
                            mPluginCallback.sendFailInfoJavascript(null,"10003","没有找到符合条件的数据:加密失败",true);
                            return;
                        }
                    } else {
                        object.put("cipherText", "");
                    }

                    if (mPluginCallback != null) {
                        mPluginCallback.sendSuccessInfoJavascript(object, true);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

    }

    /**
     * find searches anywhere in the string and uses the first match, so text before or after the
     * PEM block is discarded.
     */
    private String patternSecretKey(String secretKey) {
        Matcher matcher = PATTERN.matcher(secretKey);
        return matcher.find() ? matcher.group(2) : secretKey;
    }

    /**
     * Sends the same finish payload as the hidden listener, with a fixed "inputFinished" text. It
     * does nothing when there is no keyboard and leaves the static reference in place.
     */
    public void hide(JSONObject params) {
        if (sit != null) {
            sit.hide();
            try {
                if (mPluginCallback != null) {
                    JSONObject object = new JSONObject();
                    object.put("finishedText", "inputFinished");
                    object.put("failValidIndexs", pattenRegular(sit.getInputText(), sit.getRegularArr()));
                    mPluginCallback.sendSuccessInfoJavascript(object);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns the indexes of rules the input fails. A rule fails when it is not a string, is
     * empty, is not anchored with ^ and $, or does not match the whole input. With input "123" and
     * rules ["^\\d+$", "abc", 5], the result is [1,2].
     */
    private JSONArray pattenRegular(String val, JSONArray regularArr) {
        JSONArray failValidIndexs = new JSONArray();
        if (regularArr != null) {
            int i = 0;
            try {
                for (i = 0; i < regularArr.length(); i++) {
                    String regStr = "";
                    if (regularArr.get(i) != null && regularArr.get(i) instanceof String) {
                        regStr = regularArr.get(i).toString();
                    }
                    if (TextUtils.isEmpty(regStr) || !(regStr.startsWith("^") && regStr.endsWith("$") && val.matches(regStr))) {
                        failValidIndexs.put(i);
                    }
                }
            } catch (Exception e) {
                failValidIndexs.put(i);
            }
        }
        return failValidIndexs;
    }
}
