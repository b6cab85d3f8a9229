/*
 * Connects a JavaScript plugin call to an on-screen secure keyboard. show builds a SafeInputText
 * on the current activity, checks each option from the JSON params and falls back to a default
 * when one is invalid, then configures and displays the keyboard. While input goes on, each text
 * change reports the text, its strength and the cipher text through the plugin callback. hide
 * closes the keyboard and reports "inputFinished"; both hide and the keyboard-hidden listener use
 * pattenRegular to list the regex rules the input fails. The keyboard and the callback are static,
 * so every LightJSAPI instance shares them, and nothing reaches JavaScript until setPluginCallback
 * has been given a non-null callback.
 */
package com.wellebex.keyboardgmu.JSAPI;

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

    private static IPluginCallback mPluginCallback;

    /**
     * Group 2 captures the key body between the BEGIN and END PUBLIC KEY armour lines. It skips
     * one optional newline after the header and before the footer, and the body must start and end
     * with a character that is not a dash.
     */
    private static final Pattern PATTERN = Pattern.compile("(-+BEGIN PUBLIC KEY-+)[\\n]?([^-][\\s\\S]*[^-])[\\n]?(-+END PUBLIC KEY-+)");

    public static void setPluginCallback(IPluginCallback pluginCallback) {
        mPluginCallback = pluginCallback;
    }

    /**
     * The single keyboard instance shared by all callers; the hidden listener sets it back to
     * null.
     */
    private static SafeInputText sit;

    private static final String TAG = "Keyboard";

    public LightJSAPI() {
    }

    public void show(final JSONObject params) {
        // A second show while the keyboard is open is ignored, and no start event is sent.
        if (sit != null && sit.isShow()) {
            return;
        }

        // A keyboard that exists but is not showing is emptied and dropped, so a new one is built
        // with the new options.
        if(sit != null){
            sit.setText("");
            sit.hide();
            sit = null;
        }

        // 生命周期异常拦截
        if(HybridCore.getInstance() != null
                && HybridCore.getInstance().getPageManager() != null
                && HybridCore.getInstance().getPageManager().getCurrentActivity() != null) {
            // Created only when the hybrid core, its page manager and the current activity all
            // exist; otherwise sit stays null and show returns without any callback.
            sit = new SafeInputText(HybridCore.getInstance().getPageManager().getCurrentActivity());
        }

        if (sit == null) {
            return;
        }
        sit.setKeyboardHiddenListener(new SafeInputText.KeyboardHiddenListener() {
            @Override
            public void onKeyboardHidden(String finishedText) {
                try {
                    if(mPluginCallback != null) {
                        JSONObject obj = new JSONObject();
                        obj.put("finishedText", finishedText);
                        // Read from sit before the field is cleared below.
                        obj.put("failValidIndexs", pattenRegular(sit.getInputText(), sit.getRegularArr()));
                        mPluginCallback.sendSuccessInfoJavascript(obj);
                    }
                    if(sit != null){
                        sit = null;
                    }
                } catch (Exception e){
                    e.printStackTrace();
                }

            }
        });
        // These values apply when params is null, and most of the checks below then replace them.
        // For example textShow "" becomes InstantAsterisk, disorder "" becomes none, encryptMode
        // "" becomes MD5, and maxLength -1 becomes 16. keyboardType stays "".
        String textShowTxt = "";
        String disorder = "";
        String disorderEffect = "";
        String pressEffect = "";
        String keyboardType = "";
        String encryptionMode = "";
        String titleText = "";
        String secretKey = "";
        String brandImage = "";

        String spaceBtnImage = "";
        int maxLength = -1;
        boolean hiddenByTouchOutside = true;
        JSONArray regulars = null;
        boolean isVibrate = false;

        if (params != null) {
            textShowTxt = params.optString("textShow", "InstantAsterisk");
            disorder = params.optString("disorder", "none");
            disorderEffect = params.optString("disorderEffect", "click");
            pressEffect = params.optString("pressEffect", "default");
            keyboardType = params.optString("keyboardType", "alpha|number|symbol");
            maxLength = params.optInt("maxLength", 16);
            encryptionMode = params.optString("encryptMode", "MD5");
            titleText = params.optString("titleText", "");
            secretKey = params.optString("secretKey", "");
            brandImage = params.optString("brandImage", "");
            spaceBtnImage = params.optString("spaceBtnImage", "");
            isVibrate = params.optBoolean("vibrate", false);
            regulars = params.optJSONArray("regulars");

            hiddenByTouchOutside = params.optBoolean("hiddenByTouchOutside", true);
        }

        // textShow：文本显示格式
        boolean isTextShowRight = "plain".equals(textShowTxt.toLowerCase()) || "delayasterisk".equals(textShowTxt.toLowerCase()) || "instantasterisk".equals(textShowTxt.toLowerCase());
        // Values are compared in lower case, but a valid value keeps the caller's casing; for
        // example "PLAIN" passes and is passed on as "PLAIN".
        if (!isTextShowRight) {
            Log.d(TAG, "textShow:" + textShowTxt + "   参数不合法，已取默认值：InstantAsterisk");
            textShowTxt = "InstantAsterisk";
        }
        // disorder：随机键盘
        boolean disorderRight = "none".equals(disorder.toLowerCase()) || "numberandalpha".equals(disorder.toLowerCase()) || "number".equals(disorder.toLowerCase());
        if (!disorderRight) {
            Log.d(TAG, "disorder:" + disorder + "   参数不合法，已取默认值：none");
            disorder = "none";
        }
        boolean disorderEffectRight = "appear".equals(disorderEffect.toLowerCase()) || "click".equals(disorderEffect.toLowerCase()) || "appearandclick".equals(disorderEffect.toLowerCase());
        if (!disorderEffectRight) {
            Log.d(TAG, "disorderEffect:" + disorderEffect + "   参数不合法，已取默认值：click");
            disorderEffect = "click";
        }
        // pressEffect：按键效果
        boolean pressEffectRight = "default".equals(pressEffect.toLowerCase()) || "none".equals(pressEffect.toLowerCase());
        if (!pressEffectRight) {
            Log.d(TAG, "pressEffect:" + pressEffect + "   参数不合法，已取默认值：default");
            pressEffect = "default";
        }

        // A zero or negative length, such as 0 or -3, is replaced with 16.
        if (maxLength <= 0) {
            Log.d(TAG, "maxLength:" + maxLength + "   参数不合法，已取默认值：16");
            maxLength = 16;
        }
        // encryptMode： 虚拟键盘加密方式
        boolean encryptionModeRight = "aes".equals(encryptionMode.toLowerCase()) || "rsa".equals(encryptionMode.toLowerCase())
                || "md5".equals(encryptionMode.toLowerCase()) || "sm2".equals(encryptionMode.toLowerCase()) || "sm3".equals(encryptionMode.toLowerCase())|| "sm4".equals(encryptionMode.toLowerCase());
        if (!encryptionModeRight) {
            Log.d(TAG, "encryptionMode:" + encryptionMode + "   参数不合法，已取默认值：MD5");
            encryptionMode = "MD5";
        }
        // For RSA, a PEM-armoured key is cut down to its body, and a key without the armour is
        // passed on unchanged.
        if ("rsa".equalsIgnoreCase(encryptionMode)) {
            secretKey = patternSecretKey(secretKey);
        }
        String cipherFormat = "";
        if ("sm2".equalsIgnoreCase(encryptionMode)) {
            // An SM2 key must split on '&' into exactly two parts. For example "a&b" passes, while
            // "a" or "a&b&c" sends error 10002 and returns before the keyboard is configured or
            // shown.
            String[] arr = secretKey.split("\\&");
            if (arr.length != 2) {
                if (mPluginCallback != null) {
                    mPluginCallback.sendFailInfoJavascript("10002", "参数格式不正确[secretKey]");
                }
                return;
            }

            // cipherFormat is taken only when it is a JSON string; otherwise it stays "", as it
            // does for every mode other than SM2.
            if (params.has("cipherFormat") && params.opt("cipherFormat") instanceof String) {
                cipherFormat = params.optString("cipherFormat").toLowerCase();
            }
        }
        sit.setIsVibrate(isVibrate);
        sit.setTouchHideKeyboard(hiddenByTouchOutside);
        sit.setTextShow(textShowTxt);// 文本显示方式
        sit.setDisorderType(disorder);// 按键顺序随机
        sit.setDisorderEffect(disorderEffect);// 按键时机计算
        sit.setClickEffect(pressEffect);// 按键效果
        sit.setKeyboardType(keyboardType.toLowerCase());// 键盘类型
        sit.setMaxLength(maxLength);// 限制输入长度
        sit.setEncryptionMode(encryptionMode);// 加密方式
        sit.setTitleText(titleText);
        sit.setSecretKey(secretKey);
        sit.setBrandImage(brandImage);
        sit.setSpaceBtnImage(spaceBtnImage);
        // The header type is always "brand", whatever the params say.
        sit.setKeyboardHeaderType("brand");
        sit.setRegularArr(regulars);
        sit.setCipherFormat(cipherFormat);
        // Called after every setter and before show, so the keyboard manager is set up with the
        // final options.
        sit.initKeyboardManager();
        sit.show();

        if (mPluginCallback != null) {
            JSONObject startObj = new JSONObject();
            try {
                startObj.put("startText", "inputStarted");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // The start event goes out once the keyboard is shown and before the text listener is
            // attached, so it comes ahead of any text event.
            mPluginCallback.sendSuccessInfoJavascript(startObj, true);
        }
        sit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                try {
                    JSONObject obj = new JSONObject();
                    obj.put("text", sit.getText().toString());
                    // In plain mode the event also carries the key pressed and the last character.
                    // singleText is left out after DEL or when the text is empty; for example,
                    // typing b into "a" gives text "ab" and singleText "b".
                    if ("plain".equals(params.optString("textShow", "").toLowerCase())) {
                        String keyCode = sit.getKeyCode();
                        if (!TextUtils.isEmpty(keyCode)) {
                            obj.put("keyCode", keyCode);
                        }
                        String text = sit.getText().toString();
                        if (!TextUtils.isEmpty(text) && !"DEL".equals(keyCode)) {
                            String lastCh = text.substring(text.length() - 1);
                            obj.put("singleText", lastCh);
                        }
                    }

                    obj.put("strength", sit.getPasswordStrength());

                    // In masked modes with non-empty text the cipher text is attached. If
                    // encryption failed, error 10003 is sent in place of the success event for
                    // this change. Plain mode, or empty text, sends cipherText "".
                    if (!"plain".equals(params.optString("textShow", "").toLowerCase())
                            && !"".equals(sit.getText().toString())) {
                        obj.put("cipherText", sit.getCiphertextByte() != null ? sit.getCiphertextByte() : "");
                        if (!sit.isEncryptSuccess()) {
                            if (mPluginCallback != null) {
                                mPluginCallback.sendFailInfoJavascript(null, "10003", "没有找到符合条件的数据:加密失败", true);
                            }
                            return;
                        }
                    } else {
                        obj.put("cipherText", "");
                    }
                    if (mPluginCallback != null) {
                        mPluginCallback.sendSuccessInfoJavascript(obj, true);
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
     * Returns group 2 of the first match, or the input unchanged when no armour is found.
     */
    private String patternSecretKey(String originSecretKey) {
        String temp = originSecretKey;
        Matcher matcher = PATTERN.matcher(originSecretKey);
        if (matcher.find()) {
            temp = matcher.group(2);
        }
        return temp;
    }

    /**
     * Reports "inputFinished" even when no keyboard exists, and in that case leaves out
     * failValidIndexs. sit is hidden here but not set back to null.
     */
    public void hide(JSONObject params) {
        if(sit != null){
            sit.hide();
        }
        try{
            if(mPluginCallback != null) {
                JSONObject obj = new JSONObject();
                obj.put("finishedText", "inputFinished");
                if(sit != null) {
                    obj.put("failValidIndexs", pattenRegular(sit.getInputText(), sit.getRegularArr()));
                }
                mPluginCallback.sendSuccessInfoJavascript(obj);
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Returns the indexes of the failing rules in ascending order. An entry fails if it is not a
     * string, is empty, lacks the ^ and $ anchors, or does not match the whole input. For example,
     * rules ["^\\d+$", "abc"] with input "12a" give [0, 1]: the first rule does not match and the
     * second has no anchors.
     */
    private JSONArray pattenRegular(String inputText, JSONArray jsonArray) {
        JSONArray array = new JSONArray();
        if (jsonArray != null) {
            int length = 0;
            try {
                length = jsonArray.length();
                for (int i = 0; i < length; i++) {
                    boolean isFail = false;
                    try {
                        String regular = "";
                        if (!(jsonArray.get(i) == null) && jsonArray.get(i) instanceof String) {
                            regular = jsonArray.get(i).toString();
                        }
                        if (TextUtils.isEmpty(regular) || !regular.startsWith("^") || !regular.endsWith("$")) {
                            isFail = true;
                        } else if (!inputText.matches(regular)) {
                            isFail = true;
                        }
                        if (isFail) {
                            array.put(i);
                        }
                    } catch (Exception e) {
                        // an entry that cannot be checked counts as failed and ends the check
                        array.put(i);
                        break;
                    }
                }
            } catch (Exception e) {
            }
        }
        // Empty when jsonArray is null or has no entries.
        return array;
    }
}
