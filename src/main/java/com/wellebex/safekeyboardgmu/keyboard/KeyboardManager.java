/*
 * Provides a custom secure keyboard that runs as its own panel window docked at the bottom of the
 * current activity, instead of the system input method. Callers chain setters to configure it,
 * then call show(), which builds the view from that configuration, installs a window-callback
 * wrapper for back-key and outside-touch handling, and adds the window. While masked, each key
 * press decrypts the current input, appends the key, re-encrypts it under a session AES key and
 * shows one asterisk per character. When the input is read, getCiphertextByte decrypts that buffer
 * and encrypts it again in the selected mode, either through local helpers or through
 * CryptoManager. hide() reverses show() and clears the singleton, so the next getInstance()
 * returns a fresh, unconfigured manager.
 */
package com.wellebex.safekeyboardgmu.keyboard;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.Base64;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SearchEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.wellebex.cryptogmu.CryptoManager;
import com.wellebex.gmubase.manager.HybridCore;
import com.wellebex.gmubase.utils.LogUtils;
import com.wellebex.gmubase.widget.IHybridPage;
import com.wellebex.safekeyboardgmu.R;
import com.wellebex.safekeyboardgmu.encrypt.AESMethod;
import com.wellebex.safekeyboardgmu.encrypt.MD5Method;
import com.wellebex.safekeyboardgmu.encrypt.RSAMethod;
import com.wellebex.safekeyboardgmu.encrypt.sm.SM2;
import com.wellebex.safekeyboardgmu.encrypt.sm.SM3;
import com.wellebex.safekeyboardgmu.encrypt.sm.SM4;
import com.wellebex.safekeyboardgmu.encrypt.sm.sm2util.ECPoint;
import com.wellebex.safekeyboardgmu.utils.ConstantEnum;
import com.wellebex.safekeyboardgmu.utils.KeyboardUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.security.SecureRandom;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

/**
 * One instance is also the click listener for every key found in the inflated layout and in the
 * letter layout, so all input arrives through onClick.
 */
public class KeyboardManager implements View.OnClickListener {
    private static final String LOG_TAG = "KeyboardManager";
    // 字母数字下划线
    public static final int KT_ALPHA_SYMBOL_NUMBER = 0;
    // 字母符号
    public static final int KT_ALPHA_SYMBOL = 1;
    // 字母数字
    public static final int KT_ALPHA_NUMBER = 2;
    // 数字
    public static final int KT_NUMBER = 3;
    // 银行身份证
    public static final int KT_IDCARD = 4;
    // 带有小数点的数字
    public static final int KT_DECIMAL = 5;
    // api的编码
    private static final String UTF8 = "UTF-8";
    // 消除和延时显示键盘输入的数据
    private static final int MESSAGE_DELETE_FLAG = 100;
    /**
     * The handler reads both codes: 100 makes it run one goBack step, and 200 makes it replace the
     * last visible character with '*'.
     */
    private static final int MESSAGE_DELAY_SHOW = 200;
    // 需要显示的视图
    private View mView;
    /**
     * The activity window's original callback, saved in init before the wrapper is installed and
     * put back in hide.
     */
    private Window.Callback callback;
    /**
     * Window parameters rebuilt on every init and passed to WindowManager.addView in show.
     */
    private WindowManager.LayoutParams params;
    // 密码强度检测
    private int passwordStrength = 1;
    // 键盘类型
    private int keyboardType = KT_ALPHA_SYMBOL_NUMBER;
    // 输入框最大长度
    private int maxLength = 16;
    // 输入框内容
    private String text = "";
    // 输入框密文内容
    private byte[] aesCipherText;
    // 输入框AES密钥
    private SecretKey aesKey;
    // 存放密文
    private byte[] ciphertextByte;
    // 控制键盘是否显示
    private boolean isShow = false;
    // 控制数字键盘是否乱序
    private boolean numberChaos = true;
    // 控制字母键盘是否乱序
    private boolean alphaChaos = false;
    // 是否点击有效果
    private boolean clickEffect;
    // 是否震动
    private boolean isVibrate = false;
    // 是否点击触发隐藏键盘
    private boolean isTouchHideKeyboard = true;
    // 是否展示品牌和输入框区域
    private boolean brandShow;
    /**
     * Read only while setUpView builds the view, so a change after show() has no effect until the
     * next show.
     */
    private boolean inputShow;
    // 是否展示输入的明文
    private boolean textShowPlain;
    // 标题
    private String titleText;
    // 键盘布局
    private HsLetterKeyboardLayout letterKeyboardLayout;
    private LinearLayout symbolLayout;
    /**
     * At most one of numberLL, symbolLL and letterKeyboardLayout is made visible by setUpView and
     * the change* methods.
     */
    private LinearLayout numberLL;
    private LinearLayout symbolLL;
    // 结束文字展示
    private TextView hideText;
    // 安全输入框
    private EditText safeinput;

    /**
     * Display height in pixels, captured in init and used by the touch wrapper to decide whether a
     * tap is on the keyboard side.
     */
    private int screenheight;
    // 是否大写
    private boolean isUpperCase = false;
    // 动态生成的按钮数组
    private List<Button> ABCbuttons;
    /**
     * numberbuttons holds the digit-tagged buttons collected by initButton and is the list that
     * intermingleKeyBoard shuffles. allbutton holds every Button that was found.
     */
    private List<Button> numberbuttons;
    private List<Button> allbutton;
    // RSA公钥
    private RSAPublicKey rsaPbk;
    // SM2公钥
    private ECPoint sm2Ec;
    // SM4密钥
    private byte[] sm4Key;
    //加密模式
    private ConstantEnum encryptMode = ConstantEnum.MD5_ENCYPTION;
    //加密格式
    private String cipherFormat = "";
    //是否使用原有的加密标准
    private boolean oldEncryptStandard = false;
    //加密秘钥
    private String secretKey = "";
    //空格按钮图标
    private String spaceBtnImage = "";
    // 键盘Window Service类
    private WindowManager mWindowManager = null;
    // 控制线程
    Thread thread;
    // 运行键盘的延时显示密码过程
    MyRunnable runnable = new MyRunnable();
    private ImageView blank;
    private static boolean addflag = true;

    // 初始化
    public void init() {
        // The lists are recreated on each call, so running init again does not add duplicate
        // button references.
        ABCbuttons = new ArrayList<>();
        numberbuttons = new ArrayList<>();
        allbutton = new ArrayList<>();
        // The current activity's WindowManager hosts the panel, and the default display height
        // feeds screenheight for touch handling.
        mWindowManager = (WindowManager) HybridCore.getInstance().getCurrentActivity().getSystemService(Context.WINDOW_SERVICE);
        screenheight = mWindowManager.getDefaultDisplay().getHeight();
        // The original callback is read before setCallback runs. The MyWindowCallback constructor
        // also reads window.getCallback() while its argument is evaluated, so it wraps the
        // original callback and not itself.
        if (HybridCore.getInstance().getCurrentActivity() != null) {
            callback = HybridCore.getInstance().getCurrentActivity().getWindow().getCallback();
            HybridCore.getInstance().getCurrentActivity().getWindow().setCallback(new MyWindowCallback(HybridCore.getInstance().getCurrentActivity().getWindow()));
        }
        params = new WindowManager.LayoutParams();
        // An application panel window is tied to the window identified by params.token, so
        // setToken must be called before show.
        params.type = WindowManager.LayoutParams.TYPE_APPLICATION_PANEL;
        params.token = token;
        // FLAG_SECURE keeps the keyboard contents out of screenshots and non-secure displays.
        // FLAG_NOT_FOCUSABLE keeps key focus in the activity window, where MyWindowCallback sees
        // the back key.
        params.flags = WindowManager.LayoutParams.FLAG_SECURE | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        params.format = PixelFormat.TRANSLUCENT;
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        params.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE;
        // Full width and content height, anchored to the bottom of the screen, with the style
        // animation used when the window appears and disappears.
        params.gravity = Gravity.BOTTOM;
        params.windowAnimations = R.style.hlskb_take_photo_anim;
        // The view is built last because setUpView reads the configuration fields and needs the
        // button lists created above.
        mView = setUpView(HybridCore.getInstance().getCurrentActivity());

    }

    /**
     * Cleared in hide, so settings made on one instance do not carry over to the next keyboard
     * session.
     */
    public static KeyboardManager mKeyboardManager;

    // 单例设计
    public static KeyboardManager getInstance() {
        // Returns null when HybridCore or its current activity is missing, so callers must check
        // the result before chaining setters.
        if (null == mKeyboardManager && HybridCore.getInstance() != null && HybridCore.getInstance().getCurrentActivity() != null) {
            mKeyboardManager = new KeyboardManager();
        }
        return mKeyboardManager;
    }

    public void show() {
        // Repeated show() calls while the keyboard is visible do nothing. isShow is reset only
        // inside hide's UI-thread runnable.
        if (isShow)
            return;
        isShow = true;
        // Each show rebuilds the window callback, the layout params and the view from the current
        // configuration.
        init();

        // A 128-bit AES key is created only when none was supplied through setAesKey. If
        // generation throws, aesKey stays null.
        if (null == aesKey) {
            try {
                KeyGenerator generator = KeyGenerator.getInstance("AES");
                generator.init(128, new SecureRandom());
                aesKey = generator.generateKey();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Attaching the view is posted to the UI thread, so show() can return before the keyboard
        // is actually attached.
        HybridCore.getInstance().getCurrentActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // mView为需要显示的视图
                mWindowManager.addView(mView, params);
            }
        });

        // Other components can listen for this local broadcast, and hide sends a matching hide
        // action.
        Intent intent = new Intent();
        intent.setAction("light.keyboard.show");
        LocalBroadcastManager.getInstance(HybridCore.getInstance().getCurrentActivity()).sendBroadcast(intent);
        // Registered so that the activity being paused hides the keyboard. hide removes the
        // registration.
        HybridCore.getInstance().registerActivityStateCallbacks(activityStateCallback);
    }

    private View setUpView(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.hlskb_keyboard, null);
        inputRl = (RelativeLayout) view.findViewById(R.id.input_rl);
        brandRl = (RelativeLayout) view.findViewById(R.id.brand_rl);
        // The brand header and the input row are shown only when brandShow and inputShow were set
        // before show.
        brandRl.setVisibility(brandShow ? View.VISIBLE : View.GONE);
        inputRl.setVisibility(inputShow ? View.VISIBLE : View.GONE);
        titleTextView = (TextView) view.findViewById(R.id.brand_title_tv);
        // The brand image comes from assets when a path is set and decodes. Otherwise titleText is
        // placed in the header instead.
        if (brandShow) {
            if (!TextUtils.isEmpty(brandImageAssetsPath)) {
                Bitmap bmp = getBitmapFromAssetsPath(brandImageAssetsPath);
                if (bmp != null) {
                    ImageView brandImageView = (ImageView) view.findViewById(R.id.brand_iv);
                    brandImageView.setImageBitmap(bmp);
                } else {
                    titleTextView.setText(titleText);
                }
            } else {
                titleTextView.setText(titleText);
            }
        }
        // The close icon and the finish text both end input through hide, which notifies
        // keyboardHiddenListener.
        View brandCloseView = view.findViewById(R.id.brand_close_iv);
        brandCloseView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hide();
            }
        });

        safeinput = (EditText) view.findViewById(R.id.safeinput);
        // Focus goes to the field inside the keyboard window that mirrors the input as asterisks
        // or plain text.
        safeinput.requestFocus();
        hideText = (TextView) view.findViewById(R.id.finish);
        hideText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hide();
            }
        });
        letterKeyboardLayout = (HsLetterKeyboardLayout) view.findViewById(R.id.passguard_kb);
        numberLL = (LinearLayout) view.findViewById(R.id.numberpad_kb);
        symbolLL = (LinearLayout) view.findViewById(R.id.symbol_kb);

        // Keys inside the letter layout are routed to this class's onClick. Its delete listener
        // starts and stops the same repeat-delete executor that the delete ImageButton uses.
        letterKeyboardLayout.setOnBtnClickListener(this);
        letterKeyboardLayout.setOnDeleteEventListener(new HsLetterKeyboardLayout.OnDeleteEventListener() {
            @Override
            public void startSerialDelete() {
                updateAddOrSubtract();
            }

            @Override
            public void stopDelete() {
                stopAddOrSubtract();
            }
        });

        // This must run before the switch, because the number cases shuffle numberbuttons, which
        // initButton fills.
        initButton((ViewGroup) view);
        switch (keyboardType) {
            // The ID-card, decimal and number types each show only the number pad and differ only
            // in the bottom-right key. Each may shuffle the digits once when shown.
            case KT_IDCARD:
                letterKeyboardLayout.setVisibility(View.GONE);
                symbolLL.setVisibility(View.GONE);
                numberLL.setVisibility(View.VISIBLE);
                setIdCardTypeKeyboard(numberLL);
                if (numberChaos && chaosAppear) {
                    disorderNumberKeyboard();
                }
                break;
            case KT_DECIMAL:
                letterKeyboardLayout.setVisibility(View.GONE);
                symbolLL.setVisibility(View.GONE);
                numberLL.setVisibility(View.VISIBLE);
                setDecimalTypeKeyboard(numberLL);
                if (numberChaos && chaosAppear) {
                    disorderNumberKeyboard();
                }
                break;
            case KT_NUMBER:
                letterKeyboardLayout.setVisibility(View.GONE);
                symbolLL.setVisibility(View.GONE);
                numberLL.setVisibility(View.VISIBLE);
                setNumberTypeKeyboard(numberLL);
                if (numberChaos && chaosAppear) {
                    disorderNumberKeyboard();
                }
                break;
            // The letter-based types pass a numeric type code straight to HsLetterKeyboardLayout
            // and configure its centre key text, its image and whether it shuffles on appear.
            case KT_ALPHA_NUMBER:
                letterKeyboardLayout.setKeyboardType(3);
                letterKeyboardLayout.setCenterText(titleText);
                letterKeyboardLayout.setClickEffect(clickEffect);
                if (!TextUtils.isEmpty(spaceBtnImage)) {
                    Bitmap spaceBtnBitmap = getBitmapFromAssetsPath(spaceBtnImage);
                    if (spaceBtnBitmap != null) {
                        letterKeyboardLayout.setCenterBitmap(spaceBtnBitmap);
                    }
                }
                if (alphaChaos && chaosAppear) {
                    letterKeyboardLayout.setDisorderOnAppear(true);
                }
                break;
            case KT_ALPHA_SYMBOL:
                letterKeyboardLayout.setKeyboardType(5);
                letterKeyboardLayout.setCenterText(titleText);
                letterKeyboardLayout.setClickEffect(clickEffect);
                if (!TextUtils.isEmpty(spaceBtnImage)) {
                    Bitmap spaceBtnBitmap = getBitmapFromAssetsPath(spaceBtnImage);
                    if (spaceBtnBitmap != null) {
                        letterKeyboardLayout.setCenterBitmap(spaceBtnBitmap);
                    }
                }
                if (alphaChaos && chaosAppear) {
                    letterKeyboardLayout.setDisorderOnAppear(true);
                }
                break;
            case KT_ALPHA_SYMBOL_NUMBER:
                letterKeyboardLayout.setKeyboardType(7);
                letterKeyboardLayout.setCenterText(titleText);
                letterKeyboardLayout.setClickEffect(clickEffect);
                if (!TextUtils.isEmpty(spaceBtnImage)) {
                    Bitmap spaceBtnBitmap = getBitmapFromAssetsPath(spaceBtnImage);
                    if (spaceBtnBitmap != null) {
                        letterKeyboardLayout.setCenterBitmap(spaceBtnBitmap);
                    }
                }
                if (alphaChaos && chaosAppear) {
                    letterKeyboardLayout.setDisorderOnAppear(true);
                }
                break;
            // An unrecognised type leaves the layouts as inflated, with no extra configuration.
            default:
                break;
        }
        return view;
    }

    /**
     * A plain number pad hides the function button and shows the blank cell, optionally filled
     * with the configured space image.
     */
    private void setNumberTypeKeyboard(LinearLayout view) {
        View rightFinishBtn = view.findViewById(R.id.number_func_btn);
        rightFinishBtn.setVisibility(View.GONE);
        ImageView rightSpaceIv = (ImageView) view.findViewById(R.id.number_empty_iv);
        rightSpaceIv.setVisibility(View.VISIBLE);
        if (!TextUtils.isEmpty(spaceBtnImage)) {
            Bitmap spaceBtnBitmap = getBitmapFromAssetsPath(spaceBtnImage);
            if (spaceBtnBitmap != null) {
                rightSpaceIv.setImageBitmap(spaceBtnBitmap);
            }
        }
    }

    /**
     * The function button becomes an input key. Its tag "X" is what onClick's default branch
     * appends to the input.
     */
    private void setIdCardTypeKeyboard(LinearLayout view) {
        Button rightBtn = (Button) view.findViewById(R.id.number_func_btn);
        rightBtn.setVisibility(View.VISIBLE);
        rightBtn.setBackgroundResource(R.drawable.hlskb_selecter_button);
        View rightSpaceIv = view.findViewById(R.id.number_empty_iv);
        rightSpaceIv.setVisibility(View.GONE);
        rightBtn.setText("X");
        rightBtn.setTextSize(24);
        rightBtn.setTag("X");
    }


    /**
     * Same as the ID-card setup, but the extra key's tag "." makes it insert a decimal point.
     */
    private void setDecimalTypeKeyboard(LinearLayout view) {
        Button rightBtn = (Button) view.findViewById(R.id.number_func_btn);
        rightBtn.setVisibility(View.VISIBLE);
        rightBtn.setBackgroundResource(R.drawable.hlskb_selecter_button);
        View rightSpaceIv = view.findViewById(R.id.number_empty_iv);
        rightSpaceIv.setVisibility(View.GONE);
        rightBtn.setText(".");
        rightBtn.setTextSize(24);
        rightBtn.setTag(".");
    }

    // 自定义View的初始化，用以实现对于布局文件的分析，并实现对应的监听器
    private void initButton(ViewGroup group) {
        // Walks the view tree depth-first, but descends only into LinearLayout children. Buttons
        // nested in other ViewGroup types are not collected or wired here.
        for (int i = 0; i < group.getChildCount(); i++) {
            View view = group.getChildAt(i);

            // Every Button gets this class as its click listener, keeps its label casing, and is
            // sorted into the number or letter lists by its tag.
            if (view instanceof Button) {
                allbutton.add((Button) view);
                view.setOnClickListener(this);
                ((Button) view).setAllCaps(false);
                if (view.getTag() != null) {
                    // 按数字和字母分别存放按钮
                    if (KeyboardUtil.isNumber(view.getTag().toString())) {
                        numberbuttons.add((Button) view);
                    } else if (KeyboardUtil.isAlphabet(view.getTag().toString())) {
                        ABCbuttons.add((Button) view);
                    }
                    // Without click effect, function keys (tags beginning "func") get the
                    // function-key shape and other tagged keys get the normal key shape.
                    if (!clickEffect) {
                        if (view.getTag().toString().startsWith("func"))
                            view.setBackgroundResource(R.drawable.hlskb_shape_function_button);
                        else
                            view.setBackgroundResource(R.drawable.hlskb_shape_button);
                    }
                }
            } else if (view instanceof ImageButton) {
                view.setOnClickListener(this);
                if (view.getTag() != null && "funcSpace".equals(view.getTag())) {
                    if (!clickEffect)
                        view.setBackgroundResource(R.drawable.hlskb_shape_button);
                } else {
                    if (!clickEffect)
                        view.setBackgroundResource(R.drawable.hlskb_shape_function_button);
                }
                // The delete ImageButton starts repeat delete on long press. Its touch listener
                // returns false so the normal click still fires, and ACTION_UP or ACTION_CANCEL stops
                // the repeat.
                if ("funcDelete".equals(view.getTag())) {
                    view.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View view) {
                            updateAddOrSubtract();
                            return true;
                        }
                    });
                    view.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View view, MotionEvent motionEvent) {
                            if (motionEvent.getAction() == MotionEvent.ACTION_UP
                                    || motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
                                stopAddOrSubtract();
                            }
                            return false;
                        }
                    });
                }
            } else if (view instanceof LinearLayout) {
                // Recurses so that rows of keys nested in LinearLayouts are collected too.
                initButton((ViewGroup) view);
            }
        }
    }

    /**
     * Returns null for an empty name or when the asset cannot be opened. BitmapFactory can also
     * return null for data it cannot decode, so callers check the result.
     */
    private Bitmap getBitmapFromAssetsPath(String imageName) {
        if ("".equals(imageName)) {
            return null;
        }
        // The name is given without folder or extension. For example, "space" is looked up as
        // "gmu/gmu_icon/space.png".
        String assetsPath = "gmu/gmu_icon/" + imageName + ".png";
        AssetManager am = HybridCore.getInstance().getContext().getAssets();
        InputStream is = null;
        Bitmap bmp = null;
        try {
            is = am.open(assetsPath);
            bmp = BitmapFactory.decodeStream(is);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bmp;
    }

    /**
     * Does nothing when the keyboard is not marked as shown. Otherwise all teardown runs in one
     * UI-thread runnable.
     */
    public void hide() {
        if (isShow) {
            HybridCore.getInstance().getCurrentActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The view is removed immediately and isShow is reset. The static instance
                        // is dropped, so the next getInstance() creates a new, unconfigured
                        // manager with no AES key.
                        mWindowManager.removeViewImmediate(mView);
                        isShow = false;
                        mKeyboardManager = null;
                        if (keyboardHiddenListener != null) {
                            keyboardHiddenListener.onKeyboardHidden("inputFinished");
                        }
                        Intent intent = new Intent();
                        intent.setAction("light.keyboard.hide");
                        LocalBroadcastManager.getInstance(HybridCore.getInstance().getCurrentActivity()).sendBroadcast(intent);
                        // Putting back the saved callback stops MyWindowCallback from intercepting
                        // the activity's keys and touches after the keyboard is gone.
                        HybridCore.getInstance().getCurrentActivity().getWindow().setCallback(callback);
                        HybridCore.getInstance().removeActivityStateCallBacks(activityStateCallback);

                    } catch (Exception e) {
                        LogUtils.d("HSLight", "safekeyboard hide fail");
                    }

                }
            });

        }
    }

    /**
     * True only if the manager considers itself shown and the view is also attached and visible on
     * screen.
     */
    public boolean getShow() {
        if (isShow && null != mView && mView.isShown()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Makes outside taps on a page whose class is named CommonJsNativeFragment leave the keyboard
     * open. Only this method sets the flag, and it is set to true.
     */
    public void setClickHidenKeyboard() {
        this.isClickHidenKeyboard = true;
    }

    /**
     * 点击键盘时的监听事件
     *
     * @param v
     */
    @Override
    public void onClick(View v) {
        // Keys without a tag are ignored. Tags are cast to String, so every tagged key must carry
        // a String tag.
        if (v.getTag() != null) {
            String buttonTag = (String) v.getTag();
            // With vibration on, each tagged key press vibrates for 30 ms before it is handled.
            if (isVibrate && HybridCore.getInstance().getCurrentActivity() != null) {
                Vibrator vibrator = (Vibrator) HybridCore.getInstance().getCurrentActivity().getApplication().getSystemService(Context.VIBRATOR_SERVICE);
                vibrator.vibrate(30);
            }
            // Function tags switch case or pad, delete, or close the keyboard. Any other tag is
            // treated as literal text to append.
            switch (buttonTag) {
                case "funcShift":
                    turnAlphabet();
                    break;
                case "funcSpace":
                    setEnText(" ");
                    break;
                case "funcDelete":
                    goBack();
                    break;
                case "funcChangeNumber":
                    changeNumber();
                    break;
                case "funcChangeAlpha":
                    changeAlphabet();
                    break;
                case "funcChangeSymbol":
                    changeSymbol();
                    break;
                // The return key and the finish tag both end input through hide.
                case "funcReturn":
                case "finish":
                    hide();
                    break;
                default:
                    setEnText(buttonTag);
                    // After a digit or letter is typed, the matching pad is reshuffled only when
                    // both its chaos flag and chaosClick are set.
                    if (KeyboardUtil.isNumber(buttonTag) && numberChaos && chaosClick) {
                        disorderNumberKeyboard();
                    }
                    if (KeyboardUtil.isAlphabet(buttonTag) && alphaChaos && chaosClick) {
                        disorderAlphaKeyboard();
                    }
                    break;
            }
        }
    }

    /**
     * 处理按键输入的文字
     */
    private void setEnText(String text) {
        // In masked mode the real text exists only inside aesCipherText, and this.text holds
        // placeholder characters of the same length.
        if (!textShowPlain) {
            //加密
            if (this.text.length() < maxLength) {
                int length = 0;
                if (this.text != null) {
                    length = this.text.length();
                }
                try {
                    // Example: this.text "**" with the cipher holding "ab", and "c" is pressed.
                    // The cipher is decrypted, "abc" is re-encrypted, and the new length 3 is five
                    // or less, so the strength stays 1.
                    if (length != 0) {
                        if (aesCipherText != null) {
                            if (decrypt(aesCipherText) != null) {
                                byte[] plain = (new String(decrypt(aesCipherText), UTF8) + text).getBytes(UTF8);
                                encryte(plain);
                                // Strength is computed only once the input would exceed five
                                // characters. Shorter inputs are held at 1.
                                int stringPlus = length + 1;
                                if (stringPlus > 5) {
                                    String string = new String(decrypt(aesCipherText), UTF8);
                                    String plainText = string + text;
                                    passwordStrength = KeyboardUtil.checkPassword(plainText);
                                } else {
                                    passwordStrength = 1;
                                }
                            }
                        }
                    } else {
                        encryte(text.getBytes(UTF8));
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    return;
                }
                // 不延时则直接展示*号，否则先展示明文，稍后再替换为*号
                if (!showAsteriskDelay) {
                    this.text = this.text + "*";
                    // The text-change listener is called without a null check, so it must be set
                    // before any key is typed.
                    textChangeListener.afterChange(this.text);
                    safeinput.setText(this.text);
                    safeinput.setSelection(this.text.length());
                } else {
                    delayShow(text);
                }
            }
        } else {
            // Plain mode skips encryption and passes the visible text to the listener and the
            // field.
            if (this.text.length() < maxLength) {
                //直接展示
                this.text = this.text + text;
                textChangeListener.afterChange(this.text);
                safeinput.setText(this.text);
                safeinput.setSelection(this.text.length());
            }
        }
    }

    /**
     * Toggles the letter case flag and tells the letter layout to redraw its keys in that case.
     */
    private void turnAlphabet() {
        if (isUpperCase) {
            isUpperCase = false;
            letterKeyboardLayout.turnLowCase();
        } else {
            isUpperCase = true;
            letterKeyboardLayout.turnUpperCase();
        }
    }

    /**
     * Replaces aesCipherText with the encryption of the given bytes. If encryption throws, the
     * previous ciphertext is kept.
     */
    private void encryte(byte[] text) {
        try {
            aesCipherText = aesEncrypt(text);
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Decrypts with the session key and returns null on any failure, which callers that build a
     * String from the result do not check.
     */
    private byte[] decrypt(byte[] text) {
        try {
            return AESMethod.decrypt(text, aesKey);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * aes加密
     *
     * @param text
     * @return
     */
    public byte[] aesEncrypt(byte[] text) {
        return AESMethod.encrypt(text, aesKey);
    }

    /**
     * MD5加密
     *
     * @param text
     * @return
     */
    public byte[] md5Encrypt(String text) {
        // An empty or null input gives null instead of a digest.
        if (text != null && !"".equals(text))
            return MD5Method.encrypt(text);
        return null;
    }

    /**
     * rsa加密
     *
     * @param text
     * @param publickey
     * @return
     */
    public byte[] rsaEncrypt(byte[] text, RSAPublicKey publickey) {
        // Exceptions from RSAMethod are printed and turned into a null result.
        try {
            return RSAMethod.encrypt(text, publickey);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * sm4加密
     *
     * @param text
     * @param sm4key
     * @return
     */
    public byte[] sm4Encrypt(byte[] text, byte[] sm4key) {
        // The bytes are first decoded as UTF-8 text, because SM4.encodeSMS4 takes a String.
        try {
            return SM4.encodeSMS4(new String(text, UTF8), sm4key);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * sm3加密
     *
     * @param text
     * @return
     */
    public byte[] sm3Encrypt(byte[] text) {
        // Hashes the raw bytes. An IOException from SM3 yields null.
        try {
            return SM3.hash(text);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * sm2加密
     *
     * @param text
     * @param ec
     * @return
     */
    public byte[] sm2Encrypt(String text, ECPoint ec) {
        // An empty or null input gives null, without calling SM2.
        if (text != null && !"".equals(text))
            return new SM2().encrypt(text, ec);

        return null;
    }

    /**
     * Only the RSA branch of getCiphertext changes this flag. It starts as true and keeps its last
     * value for the other modes.
     */
    private boolean encryteSuccess = true;

    /**
     * 根据传入的加密模式，获取密文数据
     *
     * @param encry
     * @return
     */
    public byte[] getCiphertext(ConstantEnum encry) {
        // An empty input clears the cached ciphertext and returns null for every mode.
        if (text.length() == 0) {
            ciphertextByte = null;
            return null;
        }
        try {
            // Modes are matched by numeric code. A code outside 1 to 6 leaves ciphertextByte as it
            // was from the previous call and returns it.
            switch (encry.getCode()) {
                // MD5_ENCYPTION
                case 2:
                    // With the old standard the local helpers do the work directly. Otherwise
                    // CryptoManager receives the decrypted plaintext as a UTF-8 string.
                    if (oldEncryptStandard) {
                        ciphertextByte = md5Encrypt(new String(decrypt(aesCipherText), UTF8));
                    } else {
                        // The callbacks write ciphertextByte, and the method returns whatever that
                        // field holds once commonEncrypt returns. Successful results are
                        // Base64-decoded without line wrapping.
                        CryptoManager.getInstance().commonEncrypt(new String(decrypt(aesCipherText), UTF8), "MD5",
                                "", "", "", new CryptoManager.ICryptoCallBack() {
                                    @Override
                                    public void success(String data) {
                                        ciphertextByte = Base64.decode(data, Base64.NO_WRAP);
                                    }

                                    @Override
                                    public void fail(String errorCode, String errorMessage) {
                                        ciphertextByte = null;
                                    }
                                });
                    }
                    break;
                // RSA_ENCYPTION
                case 1:
                    // With the old standard, a missing RSA public key marks the encryption as
                    // failed and leaves ciphertextByte unchanged.
                    if (oldEncryptStandard) {
                        if (rsaPbk != null) {
                            ciphertextByte = rsaEncrypt(decrypt(aesCipherText), rsaPbk);
                            encryteSuccess = true;
                        } else {
                            encryteSuccess = false;
                        }
                    } else {
                        CryptoManager.getInstance().commonEncrypt(new String(decrypt(aesCipherText), UTF8), "RSA",
                                secretKey, "", "", new CryptoManager.ICryptoCallBack() {
                                    @Override
                                    public void success(String data) {
                                        ciphertextByte = Base64.decode(data, Base64.NO_WRAP);
                                        encryteSuccess = true;
                                    }

                                    @Override
                                    public void fail(String errorCode, String errorMessage) {
                                        ciphertextByte = null;
                                        encryteSuccess = false;
                                    }
                                });
                    }
                    break;
                // AES_ENCYPTION
                case 3:
                    // With the old standard, AES returns the session ciphertext array itself
                    // rather than a new encryption under secretKey.
                    if (oldEncryptStandard) {
                        ciphertextByte = aesCipherText;
                    } else {
                        CryptoManager.getInstance().commonEncrypt(new String(decrypt(aesCipherText), UTF8), "AES",
                                secretKey, "CBC", "", new CryptoManager.ICryptoCallBack() {
                                    @Override
                                    public void success(String data) {
                                        ciphertextByte = Base64.decode(data, Base64.NO_WRAP);
                                    }

                                    @Override
                                    public void fail(String errorCode, String errorMessage) {
                                        ciphertextByte = null;
                                    }
                                });
                    }
                    break;
                // SM2_ENCYPTION
                case 4:
                    // SM2 passes cipherFormat to CryptoManager. In the callback, the format "hash"
                    // is turned into bytes with KeyboardUtil.toByte instead of being
                    // Base64-decoded.
                    if (oldEncryptStandard) {
                        ciphertextByte = sm2Encrypt(new String(decrypt(aesCipherText), UTF8), sm2Ec);
                    } else {
                        CryptoManager.getInstance().commonEncrypt(new String(decrypt(aesCipherText), UTF8), "SM2",
                                secretKey, "", "", cipherFormat, new CryptoManager.ICryptoCallBack() {
                                    @Override
                                    public void success(String data) {
                                        if (cipherFormat.equals("hash")) {
                                            ciphertextByte = KeyboardUtil.toByte(data);
                                        } else {
                                            ciphertextByte = Base64.decode(data, Base64.NO_WRAP);
                                        }
                                    }

                                    @Override
                                    public void fail(String errorCode, String errorMessage) {
                                        ciphertextByte = null;
                                    }
                                });
                    }
                    break;
                // SM3_ENCYPTION
                case 5:
                    // SM3 hashes the decrypted plaintext. The shared-library path asks for Base64
                    // output and decodes it.
                    if (oldEncryptStandard) {
                        ciphertextByte = sm3Encrypt(decrypt(aesCipherText));
                    } else {
                        CryptoManager.getInstance().commonEncrypt(new String(decrypt(aesCipherText), UTF8), "SM3",
                                "", "", "", "base64", new CryptoManager.ICryptoCallBack() {
                                    @Override
                                    public void success(String data) {
                                        ciphertextByte = Base64.decode(data, Base64.NO_WRAP);
                                    }

                                    @Override
                                    public void fail(String errorCode, String errorMessage) {
                                        ciphertextByte = null;
                                    }
                                });
                    }
                    break;
                // SM4_ENCYPTION
                case 6:
                    // SM4 under the old standard uses the key given through setSm4Key. The
                    // shared-library path uses secretKey.
                    if (oldEncryptStandard) {
                        ciphertextByte = sm4Encrypt(decrypt(aesCipherText), sm4Key);
                    } else {
                        CryptoManager.getInstance().commonEncrypt(new String(decrypt(aesCipherText), UTF8), "SM4",
                                secretKey, "", "", new CryptoManager.ICryptoCallBack() {
                                    @Override
                                    public void success(String data) {
                                        ciphertextByte = Base64.decode(data, Base64.NO_WRAP);
                                    }

                                    @Override
                                    public void fail(String errorCode, String errorMessage) {
                                        ciphertextByte = null;
                                    }
                                });
                    }
                    break;
                default:
                    break;
            }
            // The cached field is returned rather than a local value, so getCiphertextByte can
            // also read it afterwards.
            return ciphertextByte;
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        } catch (Exception e2) {
            e2.printStackTrace();
        }
        return null;
    }

    /**
     * 删除键
     */
    private void goBack() {
        // 判断当前输入框是否有字符串，保证光标在字符末尾处
        if (text != null && !"".equals(text) && text.length() != 0) {
            // Drops one placeholder from the end and refreshes the field, keeping the cursor at
            // the end of the text.
            text = text.substring(0, text.length() - 1);
            safeinput.setText(text);
            safeinput.setSelection(text.length());
            //加密
            if (!textShowPlain) {
                try {
                    // Example: the cipher holds "abcd" and this.text becomes "***". The plaintext
                    // is cut to its first 3 characters, "abc", re-encrypted, and its length 3
                    // keeps the strength at 1.
                    encryte(new String(decrypt(aesCipherText), UTF8).substring(0, text.length()).getBytes(UTF8));
                    if (new String(decrypt(aesCipherText), UTF8).substring(0, text.length()).length() > 5) {
                        String plainText = new String(decrypt(aesCipherText), UTF8).substring(0, text.length());
                        passwordStrength = KeyboardUtil.checkPassword(plainText);
                    } else {
                        passwordStrength = 1;
                    }
                } catch (UnsupportedEncodingException e1) {
                    e1.printStackTrace();
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
            } else {
                //直接展示
                keyCode = "DEL";
            }
            // In plain mode keyCode is "DEL" during this call, so the listener can tell a deletion
            // from typed input through getKeyCode.
            textChangeListener.afterChange(text);
        } else {
            // On an empty input, plain mode still reports a DEL with "" to the listener. Masked
            // mode instead stops any running repeat delete.
            if (textShowPlain) {
                keyCode = "DEL";
                textChangeListener.afterChange("");
            } else {
                stopAddOrSubtract();
            }
        }
        // keyCode reads "DEL" only while the listener runs inside this method.
        keyCode = "";
    }

    /**
     * Switching to the number pad reshuffles the digits when both numberChaos and chaosAppear are
     * set.
     */
    private void changeNumber() {
        letterKeyboardLayout.setVisibility(View.GONE);
        symbolLL.setVisibility(View.GONE);
        numberLL.setVisibility(View.VISIBLE);
        if (numberChaos && chaosAppear) {
            disorderNumberKeyboard();
        }
    }

    /**
     * Switching back to letters does not reshuffle here; shuffling on appear is left to the letter
     * layout.
     */
    private void changeAlphabet() {
        numberLL.setVisibility(View.GONE);
        symbolLL.setVisibility(View.GONE);
        letterKeyboardLayout.setVisibility(View.VISIBLE);
    }

    private void changeSymbol() {
        letterKeyboardLayout.setVisibility(View.GONE);
        numberLL.setVisibility(View.GONE);
        symbolLL.setVisibility(View.VISIBLE);
    }

    // 打乱数字键盘
    private void disorderNumberKeyboard() {
        // Only the buttons collected in numberbuttons move. Each keeps its position but takes
        // another button's label and tag.
        intermingleKeyBoard(numberbuttons);
    }

    // 打乱字母键盘
    private void disorderAlphaKeyboard() {
        letterKeyboardLayout.disorderKeyBoard();
    }

    // 打乱排序，并将值和tag进行改变
    private void intermingleKeyBoard(List<Button> buntons) {
        // Labels and tags are swapped from the last button down, each with a random earlier index
        // in [0, i-1]. Example with 10 buttons: at i=9 with index 3, buttons 9 and 3 exchange
        // label and tag, and i then moves to 8.
        Random random = new Random();
        for (int i = buntons.size() - 1; i > 0; i--) {
            int index = random.nextInt(i);
            String keyValue = buntons.get(i).getTag().toString();
            String keyValue1 = buntons.get(i).getText().toString();
            buntons.get(i).setText(buntons.get(index).getText().toString());
            buntons.get(i).setTag(buntons.get(index).getTag().toString());

            buntons.get(index).setText(keyValue1);
            buntons.get(index).setTag(keyValue);
        }
    }

    /* 删除键的长按点击事件 */
    private void updateAddOrSubtract() {
        // Starts posting a delete message at once and then every 60 ms. goBack on the handler
        // thread performs each deletion until stopAddOrSubtract or an empty input stops it.
        scheduledExecutor = Executors.newSingleThreadScheduledExecutor();
        scheduledExecutor.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                Message msg = new Message();
                msg.what = MESSAGE_DELETE_FLAG;
                handler.sendMessage(msg);
            }
        }, 0, 60, TimeUnit.MILLISECONDS);
    }

    /**
     * Created with the default constructor, so it runs on the looper of the thread that constructs
     * the manager. Both the repeat-delete executor and the delay thread rely on it to touch views.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MESSAGE_DELETE_FLAG) {
                goBack();
            } else if (msg.what == MESSAGE_DELAY_SHOW) {
                // An empty text means there is nothing left to mask, for example after a delete.
                if (text == null || "".equals(text)) {
                    return;
                }
                // Example: "**7" becomes "***", so the digit shown briefly is replaced by an
                // asterisk.
                text = text.substring(0, text.length() - 1);
                text = text + "*";
                textChangeListener.afterChange(text);
                safeinput.setText(text);
                safeinput.setSelection(text.length());
            }
        }
    };

    /**
     * Interrupts the repeating delete task and clears the field, so a later long press starts a
     * new executor.
     */
    private void stopAddOrSubtract() {
        if (scheduledExecutor != null) {
            scheduledExecutor.shutdownNow();
            scheduledExecutor = null;
        }
    }

    /**
     * Non-null only while a repeating delete is scheduled.
     */
    private ScheduledExecutorService scheduledExecutor;

    /**
     * Waits 500 ms off the UI thread and then asks the handler to mask the last character. An
     * interrupt during the sleep is caught, so no message is sent.
     */
    private class MyRunnable implements Runnable {
        @Override
        public void run() {
            try {
                Thread.sleep(500);
                Message msg = new Message();
                msg.what = MESSAGE_DELAY_SHOW;
                handler.sendMessage(msg);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 延时显示文字
     *
     * @param key
     */
    private void delayShow(String key) {
        // Interrupting the previous thread cancels its pending mask, because the code below masks
        // that character itself.
        if (thread != null) thread.interrupt();
        // 首先将上一次输入的字符替换为*
        if (text == null || text.length() == 0) {
            text = "";
        } else {
            text = text.substring(0, text.length() - 1);
            // 显示第一个*
            text = text + "*";
        }
        safeinput.setText(text);
        safeinput.setSelection(text.length());
        // 然后实现新编辑密码的延时展示
        String plain = text + key;
        text = plain;
        textChangeListener.afterChange(text);
        safeinput.setText(text);
        safeinput.setSelection(text.length());
        // 延时后将当前字符替换为*
        thread = new Thread(runnable);
        thread.start();
    }

    /**
     * The setters return this for chaining. Most of them only take effect if called before show(),
     * because setUpView and init read the fields then.
     */
    public KeyboardManager setTextShowPlain(boolean textShowPlain) {
        this.textShowPlain = textShowPlain;
        return this;
    }

    // 是否延时显示为*
    public KeyboardManager setShowAsteriskDelay(boolean showAsteriskDelay) {
        this.showAsteriskDelay = showAsteriskDelay;
        return this;
    }

    /**
     * Picks one of the KT_* constants. Any other value builds the layout without type-specific
     * setup.
     */
    public KeyboardManager setKeyboardType(int keyboardType) {
        this.keyboardType = keyboardType;
        return this;
    }

    public KeyboardManager setNumberChaos(boolean numberChaos) {
        this.numberChaos = numberChaos;
        return this;
    }

    public KeyboardManager setChaosAppear(boolean chaosAppear) {
        this.chaosAppear = chaosAppear;
        return this;
    }

    public KeyboardManager setChaosClick(boolean chaosClick) {
        this.chaosClick = chaosClick;
        return this;
    }

    public KeyboardManager setClickEffect(boolean clickEffect) {
        this.clickEffect = clickEffect;
        return this;
    }

    public KeyboardManager setEncryptMode(ConstantEnum encryptMode) {
        this.encryptMode = encryptMode;
        return this;
    }

    /**
     * show() generates a key only when this field is null, so a key supplied here is the one used
     * for the session buffer.
     */
    public KeyboardManager setAesKey(SecretKey aesKey) {
        this.aesKey = aesKey;
        return this;
    }

    /**
     * Used only by the old-standard SM4 branch. It returns void, so it cannot be chained.
     */
    public void setSm4Key(byte[] sm4Key) {
        this.sm4Key = sm4Key;
    }

    public KeyboardManager setSm2Ec(ECPoint ec) {
        this.sm2Ec = ec;
        return this;
    }

    public KeyboardManager setRsaPbk(RSAPublicKey key) {
        this.rsaPbk = key;
        return this;
    }

    /**
     * Disabled buttons get the disabled selector. Enabled buttons get the normal selector, unless
     * their tag is one of the four listed names, which get the function selector.
     */
    public void setButtonBackGround(Button button, boolean enable) {
        if (!enable) {
            button.setBackgroundResource(R.drawable.hlskb_selecter_button_disable);
        } else {
            button.setBackgroundResource(R.drawable.hlskb_selecter_button);
            boolean b = false;
            if (button.getTag() != null) {
                if ("changePassguard".equals(button.getTag().toString())
                        || "changenumber".equals(button.getTag().toString())
                        || "changeSymbol".equals(button.getTag().toString())
                        || "finish".equals(button.getTag().toString())) {
                    b = true;
                }
            }
            if (b)
                button.setBackgroundResource(R.drawable.hlskb_selecter_function_button);
        }

    }

    /**
     * An empty or null title is replaced by the built-in sample title, which the brand header and
     * the letter layout's centre key display.
     */
    public KeyboardManager setTitleText(String titleText) {
        this.titleText = titleText;
        if (TextUtils.isEmpty(this.titleText)) {
            this.titleText = "示例安全输入键盘";
        }
        return this;
    }

    public KeyboardManager setPattern(Pattern pattern) {
        this.pattern = pattern;
        return this;
    }

    public KeyboardManager setAlphaChaos(boolean alphaChaos) {
        this.alphaChaos = alphaChaos;
        return this;
    }

    public KeyboardManager setResultPattern(Pattern pattern) {
        this.resultPattern = pattern;
        return this;
    }

    public void setTextMatchListener(TextMatchListener textMatchListener) {
        this.textMatchListener = textMatchListener;
    }

    public void setTextChangeListener(onTextChangeListener textChangeListener) {
        this.textChangeListener = textChangeListener;
    }

    /**
     * The limit counts characters of the visible text, as checked in setEnText.
     */
    public KeyboardManager setMaxLength(int length) {
        this.maxLength = length;
        return this;
    }

    /**
     * 传入图片地址
     *
     * @param imageAssetsPath
     * @return
     */
    public KeyboardManager setSpaceImageAssetsPath(String imageAssetsPath) {
        // Takes an asset name without extension, which getBitmapFromAssetsPath expands to a PNG
        // path under gmu/gmu_icon.
        this.spaceBtnImage = imageAssetsPath;
        return this;
    }

    /**
     * 传入品牌图标地址
     *
     * @param brandImageAssetsPath
     * @return
     */
    public KeyboardManager setBrandImageAssetsPath(String brandImageAssetsPath) {
        this.brandImageAssetsPath = brandImageAssetsPath;
        return this;
    }

    /**
     * 是否展示输入数字框
     *
     * @return
     */
    public KeyboardManager setInputShow(boolean inputShow) {
        this.inputShow = inputShow;
        return this;
    }

    public KeyboardManager setIsVibrate(boolean isVibrate) {
        this.isVibrate = isVibrate;
        return this;
    }

    /**
     * 点击页面上任意位置是否隐藏键盘
     *
     * @param isOut
     * @return
     */
    public KeyboardManager setTouchHideKeyboard(boolean isOut) {
        // When false, outside taps are passed to the activity and the keyboard stays open.
        this.isTouchHideKeyboard = isOut;
        return this;
    }

    /**
     * 国密系列算法不走共享库，使用原有的jar包，不返回加密格式
     *
     * @param oldEncryptStandard
     * @return
     */
    public KeyboardManager setOldEncryptStandard(boolean oldEncryptStandard) {
        // When true, getCiphertext uses the local MD5, RSA, AES, SM2, SM3 and SM4 helpers and
        // their keys instead of CryptoManager.
        this.oldEncryptStandard = oldEncryptStandard;
        return this;
    }

    /**
     * 用户可以输入sm2加密后返回的加密格式
     *
     * @param cipherFormat
     * @return
     */
    public KeyboardManager setCipherFormat(String cipherFormat) {
        // Sent only with SM2 requests to CryptoManager. The value "hash" also changes how the
        // result is turned into bytes.
        this.cipherFormat = cipherFormat;
        return this;
    }

    /**
     * 用户可以输入开发时需要的秘钥字节
     *
     * @param secretKey
     * @return
     */
    public KeyboardManager setSecretKey(String secretKey) {
        // Passed as the key argument for RSA, AES, SM2 and SM4 through CryptoManager. MD5 and SM3
        // send an empty key.
        this.secretKey = secretKey;
        return this;
    }

    /**
     * 传入Activity的window token
     *
     * @param token
     * @return
     */
    public KeyboardManager setToken(IBinder token) {
        this.token = token;
        return this;
    }

    /**
     * 传入是否展示头部信息
     *
     * @param brandShow
     * @return
     */
    public KeyboardManager setBrandShow(boolean brandShow) {
        this.brandShow = brandShow;
        return this;
    }

    // 键盘的布局
    private RelativeLayout inputRl;
    /**
     * Header and input row containers found in setUpView, whose visibility follows brandShow and
     * inputShow.
     */
    private RelativeLayout brandRl;
    private TextView titleTextView;
    private String brandImageAssetsPath; // 品牌图标在assets目录的路径
    // 正则表达式
    private Pattern pattern = null;
    private Pattern resultPattern = null;

    // 是否延时显示
    private boolean showAsteriskDelay;
    /**
     * chaosAppear shuffles a pad when it is shown, and chaosClick shuffles it after each key. Both
     * start false, so numberChaos alone shuffles nothing.
     */
    private boolean chaosAppear;
    private boolean chaosClick;
    // 键盘相关的接口
    private onTextChangeListener textChangeListener;
    private TextMatchListener textMatchListener;

    /**
     * Reflects only the last RSA request made through getCiphertext.
     */
    public boolean isEncryptSuccess() {
        return encryteSuccess;
    }

    /**
     * Returns null in plain mode. Otherwise it re-runs getCiphertext with the configured mode on
     * every call.
     */
    public byte[] getCiphertextByte() {
        if (this.textShowPlain)
            return null;
        getCiphertext(encryptMode);
        return ciphertextByte;
    }

    /**
     * In plain mode the field's text is encoded with the platform default charset. In masked mode
     * the session buffer is decrypted, which gives null on failure.
     */
    public byte[] getInputText() {
        if (this.textShowPlain)
            return safeinput.getText().toString().getBytes();
        return decrypt(aesCipherText);
    }

    /**
     * 1 until the input passes five characters, then the result of KeyboardUtil.checkPassword on
     * the plaintext.
     */
    public int getPasswordStrength() {
        return passwordStrength;
    }

    /**
     * Receives the visible text after each change: asterisks in masked mode, the real text in
     * plain mode.
     */
    public interface onTextChangeListener {
        void afterChange(String text);
    }

    public interface TextMatchListener {
        void isMatch(boolean textMatch);
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface KeyboardType {
    }

    /**
     * Holds "DEL" only during a delete's listener call in plain mode; otherwise it is empty.
     */
    private String keyCode = "";

    public String getKeyCode() {
        return keyCode;
    }

    /**
     * Checked by the touch wrapper together with the page type. A new instance after hide starts
     * as false.
     */
    private boolean isClickHidenKeyboard = false;

    /**
     * Wraps the activity's window callback. It handles the back key and outside taps and forwards
     * the other dispatch and menu calls to the original callback.
     */
    private class MyWindowCallback implements Window.Callback {
        private Window.Callback callback;

        public MyWindowCallback(Window window) {
            // Captures the callback that is current when it is constructed, which init arranges to
            // be the activity's original one.
            this.callback = window.getCallback();
        }

        // 按下返回键之后执行的包括关闭键盘
        @Override
        public boolean dispatchKeyEvent(KeyEvent event) {
            // Back is handled on key release, and only while shown. The event is consumed there,
            // so the activity does not also navigate back.
            if (event.getAction() == KeyEvent.ACTION_UP && event.getKeyCode() == KeyEvent.KEYCODE_BACK && isShow) {
                hide();
                return true;
            }
            return callback.dispatchKeyEvent(event);
        }

        // 触摸屏幕上任意一处时
        @Override
        public boolean dispatchTouchEvent(MotionEvent event) {
            // Only the finger-up of a touch is examined, and the event still reaches the activity
            // afterwards, whether or not the keyboard hides.
            if (event.getAction() == MotionEvent.ACTION_UP) {
                float x = event.getX();
                int y = (int) event.getY();
                Rect rect = new Rect();
                if (mView != null) {
                    mView.getGlobalVisibleRect(rect);
                    // The touch's y is compared with the screen height minus the bottom of the
                    // keyboard's visible area. Touches past that value are passed through without
                    // hiding.
                    if (y > screenheight - rect.bottom) {
                        return callback.dispatchTouchEvent(event);
                    } else {
                        // Taps on the other side keep the keyboard open only for a
                        // CommonJsNativeFragment page with setClickHidenKeyboard set, or when
                        // touch-hide is off. Otherwise they hide it.
                        if (HybridCore.getInstance() != null) {
                            // 获取当前页面对象
                            IHybridPage page = (IHybridPage) HybridCore.getInstance().getPageManager().getCurrentPage();
                            // 当前页面是Native页面且设置了setClickHidenKeyboard时，点击键盘外的区域键盘不会消失
                            if (page != null && page.getClass().getSimpleName().equals("CommonJsNativeFragment") && isClickHidenKeyboard) {
                                return callback.dispatchTouchEvent(event);
                            } else {
                                if (!isTouchHideKeyboard) {
                                    return callback.dispatchTouchEvent(event);
                                } else {
                                    // After hiding, control falls through to the dispatch below,
                                    // so the activity still gets the tap.
                                    hide();
                                }
                            }
                        }
                    }
                }
                return callback.dispatchTouchEvent(event);
            }
            return callback.dispatchTouchEvent(event);
        }

        /**
         * These calls go to the original callback unchanged.
         */
        @Override
        public boolean dispatchKeyShortcutEvent(KeyEvent event) {
            return callback.dispatchKeyShortcutEvent(event);
        }

        @Override
        public boolean dispatchTrackballEvent(MotionEvent event) {
            return callback.dispatchTrackballEvent(event);
        }

        @Override
        public boolean dispatchGenericMotionEvent(MotionEvent event) {
            return callback.dispatchGenericMotionEvent(event);
        }

        @Override
        public boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event) {
            return callback.dispatchPopulateAccessibilityEvent(event);
        }

        @Override
        public View onCreatePanelView(int featureId) {
            return callback.onCreatePanelView(featureId);
        }

        @Override
        public boolean onCreatePanelMenu(int featureId, Menu menu) {
            return callback.onCreatePanelMenu(featureId, menu);
        }

        @Override
        public boolean onPreparePanel(int featureId, View view, Menu menu) {
            return callback.onPreparePanel(featureId, view, menu);
        }

        @Override
        public boolean onMenuOpened(int featureId, Menu menu) {
            return callback.onMenuOpened(featureId, menu);
        }

        @Override
        public boolean onMenuItemSelected(int featureId, MenuItem item) {
            return callback.onMenuItemSelected(featureId, item);
        }

        /**
         * These lifecycle and panel notifications are not forwarded to the original callback.
         */
        @Override
        public void onWindowAttributesChanged(WindowManager.LayoutParams attrs) {
        }

        @Override
        public void onContentChanged() {
        }

        @Override
        public void onWindowFocusChanged(boolean hasFocus) {
        }

        @Override
        public void onAttachedToWindow() {
        }

        @Override
        public void onDetachedFromWindow() {
        }

        @Override
        public void onPanelClosed(int featureId, Menu menu) {
        }

        @Override
        public boolean onSearchRequested() {
            return callback.onSearchRequested();
        }

        @Override
        public boolean onSearchRequested(SearchEvent searchEvent) {
            // SearchEvent exists only from Android M, so older versions return false without
            // forwarding.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                return callback.onSearchRequested(searchEvent);
            }
            return false;
        }

        /**
         * Both action-mode hooks return null here instead of asking the original callback.
         */
        @Override
        public ActionMode onWindowStartingActionMode(ActionMode.Callback callback) {
            return null;
        }

        @Override
        public void onActionModeStarted(ActionMode mode) {
        }

        @Override
        public void onActionModeFinished(ActionMode mode) {
        }

        @Override
        public ActionMode onWindowStartingActionMode(ActionMode.Callback callback, int type) {
            return null;
        }

    }

    public interface KeyboardHiddenListener {
        void onKeyboardHidden(String completion);
    }

    public void setKeyboardHiddenListener(KeyboardHiddenListener keyboardHiddenListener) {
        this.keyboardHiddenListener = keyboardHiddenListener;
    }

    /**
     * Notified in hide with the completion value "inputFinished".
     */
    private KeyboardHiddenListener keyboardHiddenListener = null;

    /**
     * Only the pause callback does something: it closes the keyboard.
     */
    private HybridCore.IActivityStateCallback activityStateCallback = new HybridCore.IActivityStateCallback() {

        @Override
        public void onActivityStopped(Activity activity) {

        }

        @Override
        public void onActivityStarted(Activity activity) {

        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

        }

        @Override
        public void onActivityResumed(Activity activity) {

        }

        // Leaving the activity hides the keyboard, restores the window callback and clears the
        // singleton through hide.
        @Override
        public void onActivityPaused(Activity activity) {

            hide();
        }

        @Override
        public void onActivityDestroyed(Activity activity) {

        }

        @Override
        public void onActivityCreated(Activity activity, Bundle saveInstanceState) {


        }
    };
    /**
     * Copied into params.token by init. It identifies the window the keyboard panel attaches to,
     * so it must be set before show.
     */
    private IBinder token;
}
