/*
 * Shows a custom on-screen keyboard for an EditText in place of the system input method, and reads
 * back the entered value as ciphertext or plain text from a KeyboardManager. Settings come first
 * from the "safekeyboard" config loaded at construction, then from any setters the host calls.
 * initKeyboardManager() must run after those setters, because it reads every field once to build
 * and configure the manager. Until it runs, keyboardManager is null and most calls either return
 * defaults or fail. Touch, back-key and focus events then show or hide the keyboard, and the
 * manager's text-change callback copies the typed text back into this view.
 */
package com.wellebex.safekeyboardgmu.keyboard;

import android.content.Context;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.wellebex.gmubase.manager.GmuManager;
import com.wellebex.gmubase.manager.HybridCore;
import com.wellebex.safekeyboardgmu.encrypt.RSAMethod;
import com.wellebex.safekeyboardgmu.encrypt.sm.SM2;
import com.wellebex.safekeyboardgmu.utils.ConstantEnum;
import com.wellebex.safekeyboardgmu.utils.KeyboardUtil;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.List;

import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SafeInputText extends EditText{

    private static final String LOG_TAG = SafeInputText.class.getClass().getName();

    /**
     * Compared upper-cased in initKeyboardManager and getCiphertextByte, so "md5" and "MD5" select
     * the same mode.
     */
    private String encryptionMode = "MD5";//加密方式
    /**
     * How this string is read depends on the mode. For SM2 it is split on '&', and SM4, AES and
     * RSA use it whole. With oldEncryptStandard it is converted here into a key object; otherwise
     * it is passed on as text.
     */
    private String secretKey;
    /**
     * Values of zero or below are replaced with 16 when the manager is built.
     */
    private int maxLength = 16;//限制长度
    private String titleText = "";//标题
    private String spaceBtnImage;//空格图片
    private String brandImage;//品牌图片
    /**
     * Only "plain" and "delayasterisk" (any case) set flags on the manager. Any other value,
     * including the config default "InstantAsterisk", leaves both flags false.
     */
    private String textShow = "";//是否明文显示
    private String keyboardHeaderType;//头部
    private boolean isVibrate = false;//震动
    private boolean isTouchHideKeyboard = true;//点击软键盘以外的区域隐藏软键盘
    private boolean oldEncryptStandard = false;//老加密标准
    /**
     * When the mode is SM2 and this is exactly "hash", getCiphertextByte returns hex instead of
     * Base64.
     */
    private String cipherFormat = "";//SM2加密格式
    private String keyboardType = "";//键盘类型
    private String disorderType = "";//键盘乱序
    private String disorderEffect = "";//乱序效果
    private String clickEffect = "";//点击效果

    private GmuManager mGmuManager;
    /**
     * Stays null until initKeyboardManager() runs, which is why most methods below check it.
     */
    private KeyboardManager keyboardManager;
    /**
     * Holds only the most recently added watcher, so hide() can detach it.
     */
    private TextWatcher textWatcher;
    private JSONArray regularArr;//正则表达式

    private KeyboardHiddenListener keyboardHiddenListener = null;//键盘隐藏事件


    /**
     * init() loads the config here, so any setter called after construction overrides the config
     * value for that field.
     */
    public SafeInputText(Context context) {
        super(context, null);
        init();
    }

    public void init() {
        loadSafeKeyboardParams();
        setLongClickable(false);//屏蔽系统长按事件
        setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Losing focus hides the custom keyboard, so it does not stay open for a field the
                // user has left.
                if (hasFocus == false && keyboardManager != null) {
                    keyboardManager.hide();
                }
            }
        });
    }

    /**
     * 加载安全键盘参数
     */
    private void loadSafeKeyboardParams() {
        // Fields change only when the config object has a "config" entry; otherwise the field
        // initializers stay. The optX defaults here differ from some initializers, e.g. textShow
        // becomes "InstantAsterisk" instead of "".
        try {
            mGmuManager = GmuManager.getInstance();
            JSONObject jsonObject = mGmuManager.loadGmuConfig("safekeyboard");
            if (jsonObject != null && jsonObject.has("config")) {
                JSONObject config = jsonObject.getJSONObject("config");
                textShow = config.optString("textShow", "InstantAsterisk");
                disorderType = config.optString("disorder", "none");
                disorderEffect = config.optString("disorderEffect", "click");
                clickEffect = config.optString("pressEffect", "default");
                keyboardType = config.optString("keyboardType", "");
                maxLength = config.optInt("maxLength", 16);
                encryptionMode = config.optString("encryptMode", "MD5");
                secretKey = config.optString("secretKey", "");
                titleText = config.optString("titleText", "");
                keyboardHeaderType = config.optString("keyboardHeaderType", "");
            }
        }catch (JSONException e) {
            // Fields assigned before the failing call keep their new values, and the rest keep
            // their previous ones.
            e.printStackTrace();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Consuming ACTION_UP stops the EditText's own handling, which would bring up the system
        // input method. That is hidden explicitly and the custom keyboard is shown instead. Other
        // actions go to the default handling.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            setFocusable(true);
            requestFocus();
            if (HybridCore.getInstance() != null && HybridCore.getInstance().getCurrentActivity() != null) {
                InputMethodManager imm = (InputMethodManager) HybridCore.getInstance().getCurrentActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(getWindowToken(), 0);
                keyboardManager.show();
            }

            return true;
        }

        return super.onTouchEvent(event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed only when a keyboard manager exists to hide; otherwise the default back
        // behaviour runs.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (hide())
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Removes the last registered watcher before hiding, and show() does not add it back. Returns
     * false only when the manager has not been built.
     */
    public boolean hide() {
        if (textWatcher != null) {
            removeTextChangedListener(textWatcher);
        }

        if (keyboardManager != null) {
            keyboardManager.hide();
            return true;
        }

        return false;
    }

    public void setTextShow(String textShow) {
        this.textShow = textShow;
    }

    public void setIsVibrate(Boolean isVibrate) {
        this.isVibrate = isVibrate;
    }

    public void setTouchHideKeyboard(boolean isTouch) {
        this.isTouchHideKeyboard = isTouch;
    }

    public void setEncryptionMode(String mode) {
        this.encryptionMode = mode;
    }

    public void setSecretKey(String key) {
        this.secretKey = key;
    }

    public void setMaxLength(int maxLen) {
        this.maxLength = maxLen;
    }

    /**
     * A null or empty title is ignored, so the configured titleText is kept.
     */
    public void setTitleText(String title) {
        if (!TextUtils.isEmpty(title))
            this.titleText = title;
    }

    public void setKeyboardType(String kt) {
        this.keyboardType = kt;
    }

    public void setDisorderType(String dt) {
        this.disorderType = dt;
    }

    public void setDisorderEffect(String de) {
        this.disorderEffect = de;
    }

    public void setClickEffect(String ce) {
        this.clickEffect = ce;
    }

    public void setKeyboardHeaderType(String type) {
        this.keyboardHeaderType = type;
    }

    public void setOldEncryptStandard(boolean old) {
        this.oldEncryptStandard = old;
    }

    public void setCipherFormat(String format) { this.cipherFormat = format; }

    public void setSpaceBtnImage(String image) {
        this.spaceBtnImage = image;
    }

    public void setBrandImage(String image) {
        this.brandImage = image;
    }

    /**
     * Picks the text encoding of the ciphertext bytes by mode. MD5 and SM3 give hex, and so does
     * SM2 with cipherFormat "hash". SM2 in other formats, SM4, AES, RSA and any other mode give
     * Base64 with NO_WRAP, so there are no line breaks.
     */
    public String getCiphertextByte() {
        if (keyboardManager.getCiphertextByte() == null){
            return null;
        }

        //SM2 加密的hash格式，进行16进制的编码
        if ("SM2".equals(encryptionMode.toUpperCase()) && "hash".equals(cipherFormat))
            return KeyboardUtil.bytesToHexString(keyboardManager.getCiphertextByte());

        // True for the two digest modes, whose output is rendered as hex.
        Boolean isNotBase64 = "MD5".equals(encryptionMode.toUpperCase())
                        || "SM3".equals(encryptionMode.toUpperCase());

        if (!isNotBase64)
            return Base64.encodeToString(keyboardManager.getCiphertextByte(), Base64.NO_WRAP);
        else
            return KeyboardUtil.bytesToHexString(keyboardManager.getCiphertextByte());
    }

    public int getPasswordStrength() {
        int res = 0;
        try {
            // When the manager is null, the NullPointerException is caught and 0 is returned.
            res = keyboardManager.getPasswordStrength();
        }catch (NullPointerException e) {
            e.printStackTrace();
        }

        return res;
    }

    public String getKeyCode() {
        if (keyboardManager != null)
            return keyboardManager.getKeyCode();
        else
            return "";
    }

    public String getInputText() {
        try {
            // The manager's bytes are decoded as UTF-8. A null manager or any failure yields "".
            if (keyboardManager != null)
                return new String(keyboardManager.getInputText(), "UTF-8");
        }catch (Exception e) {
            e.printStackTrace();
        }

        return "";
    }

    @Override
    public void addTextChangedListener(TextWatcher watcher) {
        super.addTextChangedListener(watcher);
        this.textWatcher = watcher;
    }

    /**
     * Returns true whenever the manager exists, even if no current activity is available and
     * nothing was shown.
     */
    public boolean show() {
        if (keyboardManager != null) {
            if (HybridCore.getInstance() != null && HybridCore.getInstance().getCurrentActivity() != null) {
                InputMethodManager imm = (InputMethodManager) HybridCore.getInstance().getCurrentActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(getWindowToken(), 0);
                keyboardManager.show();
            }
            return true;
        }
        return false;
    }

    public boolean isShow() {
        if (keyboardManager != null) {
            return keyboardManager.getShow();
        }
        else
            return false;
    }

    /**
     * 初始化KeyboardManager
     */
    public void initKeyboardManager() {
        // Reads every configuration field once, so setters called afterwards have no effect until
        // this runs again. getWindowToken() returns null before the view is attached to a window,
        // so calling this after attachment gives the manager a real token.
        if (maxLength <= 0) {
            //默认16
            maxLength = 16;
        }

        boolean isNumber = false;
        boolean isAlpha = false;

        // "number" shuffles digits only and "numberandalpha" shuffles digits and letters. Any
        // other value, such as "none", shuffles nothing, and disorderEffect is then ignored.
        if ("number".equals(disorderType.toLowerCase())) {
            isNumber = true;
        }else if ("numberandalpha".equals(disorderType.toLowerCase())) {
            isNumber = true;
            isAlpha = true;
        }

        keyboardType = keyboardType.toLowerCase();
        // keyboardType is a '|'-separated set. For example, "alpha|number" gives index 2,
        // "symbol|alpha" gives 1, and "number" alone gives 3. An empty string or an unmatched
        // combination keeps the default of 0. The idcard and decimal checks come last, so
        // "number|idcard" gives 3, not 4.
        List<String> kbTypeList = Arrays.asList(keyboardType.split("\\|"));
        int index = 0;
        if (kbTypeList.contains("number") && kbTypeList.contains("symbol") && kbTypeList.contains("alpha")) {
            index = 0;
        }else if (kbTypeList.contains("number") && !kbTypeList.contains("symbol") && kbTypeList.contains("alpha")) {
            //数字+字母
            index = 2;
        }else if (!kbTypeList.contains("number") && kbTypeList.contains("symbol") && kbTypeList.contains("alpha")) {
            //符号+字母
            index = 1;
        }else if (kbTypeList.contains("number") && !kbTypeList.contains("symbol") && !kbTypeList.contains("alpha")) {
            //数字
            index = 3;
        }else if (kbTypeList.contains("idcard")) {
            //身份证
            index = 4;
        }else if (kbTypeList.contains("decimal")) {
            //小数点
            index = 5;
        }

        // Each setter returns the manager, so the whole configuration is applied in one chain. The
        // header flags test for the substrings "brand" and "input" case-sensitively. Only
        // clickEffect "default" (any case) enables the click effect.
        keyboardManager = KeyboardManager.getInstance()
                .setTextShowPlain("plain".equals(textShow.toLowerCase()))
                .setShowAsteriskDelay("delayasterisk".equals(textShow.toLowerCase()))
                .setNumberChaos(isNumber)
                .setAlphaChaos(isAlpha)
                .setClickEffect("default".equals(clickEffect.toLowerCase()))
                .setMaxLength(maxLength)
                .setKeyboardType(index)
                .setTitleText(titleText)
                .setSpaceImageAssetsPath(spaceBtnImage)
                .setBrandImageAssetsPath(brandImage)
                .setBrandShow(keyboardHeaderType.contains("brand"))
                .setInputShow(keyboardHeaderType.contains("input"))
                .setToken(getWindowToken())
                .setIsVibrate(isVibrate)
                .setCipherFormat(cipherFormat)
                .setTouchHideKeyboard(isTouchHideKeyboard)
                .setOldEncryptStandard(oldEncryptStandard);

        if (isNumber || isAlpha) {
            // The three values are exact matches and exclusive of each other: "click" sets click
            // chaos, "appearandclick" sets both, and "appear" sets only appear chaos. Any other
            // value sets neither.
            if ("click".equals(disorderEffect.toLowerCase())) {
                keyboardManager.setChaosClick(true);
            }
            if ("appearandclick".equals(disorderEffect.toLowerCase())) {
                keyboardManager.setChaosClick(true);
                keyboardManager.setChaosAppear(true);
            }
            if ("appear".equals(disorderEffect.toLowerCase())) {
                keyboardManager.setChaosAppear(true);
            }
        }

        // A mode not listed here sets no encrypt mode on the manager. MD5 and SM3 need no key, so
        // secretKey is unused for them.
        switch (encryptionMode.toUpperCase()) {
            case "MD5":
                keyboardManager.setEncryptMode(ConstantEnum.MD5_ENCYPTION);
                break;
            case "SM2":
                keyboardManager.setEncryptMode(ConstantEnum.SM2_ENCYPTION);
                // 二次开发版本和独立的安全键盘，设置SM2参数的值
                if (oldEncryptStandard) {
                    // Expects two '&'-separated parts. For example, "A&B" gives keyArray
                    // {"A","B"}, which are passed to SM2.CreatePoint. The newer path below passes
                    // only the part before the first '&'.
                    String[] keyArray = secretKey.split("\\&");
                    keyboardManager.setSm2Ec(SM2.CreatePoint(keyArray[0], keyArray[1]));
                }else {
                    keyboardManager.setSecretKey(secretKey.split("\\&")[0]);
                }
                break;
            case "SM3":
                keyboardManager.setEncryptMode(ConstantEnum.SM3_ENCYPTION);
                break;
            case "SM4":
                keyboardManager.setEncryptMode(ConstantEnum.SM4_ENCYPTION);
                // 二次开发版本和独立的安全键盘，设置SM4参数的值
                if (oldEncryptStandard) {
                    try {
                        //这里必须转换，用byte的格式
                        keyboardManager.setSm4Key(secretKey.getBytes("UTF-8"));
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }else {
                    keyboardManager.setSecretKey(secretKey);
                }
                break;
            case "AES":
                keyboardManager.setEncryptMode(ConstantEnum.AES_ENCYPTION);
                // 二次开发版本和独立的安全键盘，设置AES参数的值
                if (oldEncryptStandard) {
                    try {
                        // Wraps the UTF-8 bytes of the key string as an AES key spec, so the
                        // string's byte length sets the key size.
                        SecretKeySpec secretKey_ = new SecretKeySpec(secretKey.getBytes("UTF-8"),"AES");
                        keyboardManager.setAesKey(secretKey_);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }else {
                    keyboardManager.setSecretKey(secretKey);
                }
                break;
            case "RSA":
                keyboardManager.setEncryptMode(ConstantEnum.RSA_ENCYPTION);
                // 二次开发版本:传入的是Base64编码的公钥，在此进行处理.
                if (oldEncryptStandard) {
                    // The key string is handed to RSAMethod.restorePublicKey to build the public
                    // key object.
                    keyboardManager.setRsaPbk(RSAMethod.restorePublicKey(secretKey));
                }else {
                    keyboardManager.setSecretKey(secretKey);
                }
                break;
        }

        // Routes the manager's hidden events through the bridge field below to whatever listener
        // the host has set.
        keyboardManager.setKeyboardHiddenListener(keyboardManagerHiddenListener);

        //文本发生变化
        keyboardManager.setTextChangeListener(new KeyboardManager.onTextChangeListener() {
            @Override
            public void afterChange(String text) {
                // Copies the manager's text into this view and puts the cursor at its end. Because
                // it goes through setText, any attached TextWatcher also fires.
                setText(text);
                setSelection(text.length());
            }
        });
    }

    //密码是否加密成功
    public boolean isEncryptSuccess(){
        return keyboardManager.isEncryptSuccess();
    }

    /**
     * Forwards the manager's hidden event with its password string to the host listener. The event
     * is dropped when no listener has been set.
     */
    private KeyboardManager.KeyboardHiddenListener keyboardManagerHiddenListener = new KeyboardManager.KeyboardHiddenListener() {
        @Override
        public void onKeyboardHidden(String password) {
            if (keyboardHiddenListener != null) {
                keyboardHiddenListener.onKeyboardHidden(password);
            }
        }
    };

    public void setKeyboardHiddenListener(KeyboardHiddenListener listener) {
        keyboardHiddenListener = listener;
    }

    public interface KeyboardHiddenListener {
        public void onKeyboardHidden(String password);
    }

    /**
     * Only stored and returned here, for callers that keep validation patterns alongside the
     * field.
     */
    public JSONArray getRegularArr() {
        return regularArr;
    }

    public void setRegularArr(JSONArray regularArr) {
        this.regularArr = regularArr;
    }
}
