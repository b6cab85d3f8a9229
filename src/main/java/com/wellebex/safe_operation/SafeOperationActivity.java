/*
 * Runs a full-screen security check that confirms the user by fingerprint, by a drawn gesture
 * pattern, or by gesture with a fingerprint shortcut, and can also set, change or clear a gesture
 * pattern. The launching code passes a JSON string in the "h5Json" extra and fills the static
 * avatar and gmuCallback fields. onCreate parses the JSON, and initView shows the fingerprint,
 * gesture-set or gesture-verify panel according to verifyType and operationType; a confirmed
 * "update" then moves on to the new-gesture panel. Outcomes go back through gmuCallback as strings
 * such as "success", "cancel", "password", "forget" or "fail", and a gesture code is sent as the
 * second argument only after a new pattern is set. After a successful "verify" the screen stays
 * open behind a loading dialog until a message reaches the handler registered with
 * CallbackManager, and finish unregisters that handler and picks the exit animation.
 */
package com.wellebex.safe_operation;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.Html;
import android.text.TextUtils;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.wellebex.gmubase.manager.GmuManager;
import com.wellebex.gmubase.utils.GmuUtils;
import com.wellebex.gmubase.utils.StatusBarUitl;
import com.wang.customview.gesture.GestureContentView;
import com.wang.customview.gesture.GestureDrawline;
import com.wang.customview.gesture.LockIndicator;
import com.wei.android.lib.fingerprintidentify.FingerprintIdentify;
import com.wei.android.lib.fingerprintidentify.base.BaseFingerprint;

import org.json.JSONException;
import org.json.JSONObject;

public class SafeOperationActivity extends Activity {
    private static final int MAX_AVAILABLE_TIMES = 3;

    private View sb_view;

    /**
     * Set true at the end of onCreate and false in onDestroy, so other code can tell whether this
     * screen is alive. Being static, it is shared by all instances.
     */
    public static boolean isShow = false;
    /**
     * Chooses the head picture on the fingerprint, verify and new-gesture panels. "0", "1" or
     * empty pick bundled icons, and a longer value is read as a base64 image whose data follows a
     * comma, as decoded by base64ToBitmap.
     */
    public static String avatar = "";//头像
    /**
     * Receives every result. invokeCallback skips the call when this is null, so results are
     * dropped instead of failing when no receiver was set.
     */
    public static ISafeOperationCallback gmuCallback;
    /**
     * Stays null when the extra is not valid JSON, and getStringOrDefault then returns its default
     * for every key.
     */
    private JSONObject paramsJson;//解析的数据

    /**
     * 界面布局
     */
    private RelativeLayout rl_title;
    private LinearLayout ly_back, ly_right;
    private ImageView iv_left;
    private TextView tv_left,tv_title,tv_right;//左按钮，标题，右按钮

    private RelativeLayout rl_fp;
    private RoundImageView fp_head;
    private TextView fp_welcomeinfo,fp_tip,fp_cancle;
    private RelativeLayout rl_fp_click;
    private RelativeLayout rl_gl_set;
    private TextView gl_set_tip,gl_set_reset,gl_set_skip;
    private RelativeLayout rl_gl_verify;

    private TextView gl_verify_tip,gl_verify_forgetGesturePwd,gl_verify_fingerprintLogin,gl_verify_switchaccount;
    private TextView gl_verify_welcomeinfo;

    private RelativeLayout rl_gl_newset;
    private TextView gl_newset_tip,gl_newset_welcomeinfo, gl_newset_reset,gl_newset_skip;
    private LockIndicator gl_newset_indicator,gl_set_indicator,gl_verify_indicator;

    private RoundImageView gl_verify_head,gl_newset_head;//手势密码验证 头像

    private GestureContentView gl_set_GestureContentView,gl_newset_GestureContentView,gl_verify_GestureContentView;
    private FrameLayout gl_set_container,gl_newset_container,gl_verify_container;//手势按钮父布局

    private BaseDialog fpDialog;
    private Dialog mProgressDialog;

    private FingerprintIdentify mFingerprintIdentify;
    /**
     * Expected values are "FP", "GL" or "FPGL". With any other value, initView opens no panel and
     * onResume starts no fingerprint work.
     */
    private String verifyType="FP";//验证类型
    /**
     * Expected values are "verify", "set", "close" or "update". It decides what a success does
     * (report and wait, report and close, or move on to drawing a new pattern) and which cancel
     * actions close the screen.
     */
    private String operationType="verify";//操作类型
    private String leftButtonText="";//左按钮
    private String rightButtonText="";//右按钮
    /**
     * Read by finish: "bottom" and "alpha" select their own exit transitions, and any other value
     * selects the left slide.
     */
    private String animationType="";//动画

    private BaseDialog settingDialog;//设置

    /**
     * The set and new-set flows each keep two-step state. The first valid drawing is stored in the
     * firstPwd field and isFirst turns false, and later drawings must equal it. The reset buttons
     * turn isFirst back to true.
     */
    private boolean gl_set_isFirst=true;// 设置：是否首次进行手势密码设置
    private String gl_set_firstPwd = "";// 设置：第一个手势密码
    private boolean gl_newset_isFirst=true;// 新手势密码：是否第一次
    private String gl_newset_firstPwd = "";// 新手势密码的第一个手势密码

    /**
     * Becomes true once gesture verification runs out of tries. From then on onResume no longer
     * starts fingerprint recognition in "FPGL" mode.
     */
    private boolean showLoginDialog=false;//显示重新登录Dialog

    // 密码失败次数记录
    private int mFailedPatternAttemptsSinceLastTimeout = 0;
    // 手势密码最大尝试次数
    private final int FAILED_ATTEMPTS_BEFORE_TIMEOUT = 5;
    // 手势密码错误后延迟时间
    private final long FAILED_ATTEMPT_TIMEOUT_MS = 32000L;

    /**
     * 绘制新手势密码
     */
    GestureDrawline.GestureCallBack gl_newset_callback = new GestureDrawline.GestureCallBack() {
        @Override
        public void onGestureCodeInput(String inputCode) {
            // Too-short drawings are rejected before any state changes, so gl_newset_isFirst keeps
            // its value and the user simply draws again.
            if (!isInputPassValidate(inputCode)) {
                gl_newset_tip.setText(Html.fromHtml("<font color='#EF384E'>请连接4个以上的点</font>"));
                gl_newset_GestureContentView.clearDrawlineState(0L);
                return;
            }
            // On the first valid drawing the code is stored as the reference, and the head and
            // welcome text are hidden while the indicator shows the drawn path. The reset link
            // then appears.
            if (gl_newset_isFirst) {
                gl_newset_firstPwd = inputCode;
                gl_newset_head.setVisibility(View.INVISIBLE);
                gl_newset_welcomeinfo.setVisibility(View.INVISIBLE);
                gl_newset_indicator.setPath(inputCode);
                gl_newset_indicator.setVisibility(View.VISIBLE);
                gl_newset_tip.setText(Html.fromHtml("请再次绘制解锁密码"));
                gl_newset_GestureContentView.clearDrawlineState(0L);
                gl_newset_reset.setVisibility(View.VISIBLE);
            } else {
                // The second drawing must match the first exactly. On a match, updateCodeList
                // reports the new code with "success" and the screen closes.
                if (inputCode.equals(gl_newset_firstPwd)) {
                    gl_newset_indicator.setPath(inputCode);
                    updateCodeList(inputCode);
                    gl_newset_GestureContentView.clearDrawlineState(0L);
                    finish();
                } else {
                    gl_newset_tip.setText(Html.fromHtml("<font color='#ff6000'>与首次绘制图案不一致，请重新绘制</font>"));
                    Animation shake = AnimationUtils.loadAnimation(SafeOperationActivity.this, R.anim.shake);
                    gl_newset_tip.startAnimation(shake);
                    // On a mismatch the stored first drawing is kept, so every later drawing is
                    // compared with it again until one matches or reset is pressed. The wrong line
                    // stays visible for one second.
                    gl_newset_GestureContentView.clearDrawlineState(1000L);
                }
            }
            // Runs after both branches, so even a mismatch leaves the flow in its second step.
            gl_newset_isFirst = false;
        }
        @Override
        public void checkedSuccess() {
        }

        @Override
        public void checkedFail() {
        }
    };


    /**
     * 验证手势密码
     */
    GestureDrawline.GestureCallBack gl_verify_callback=new GestureDrawline.GestureCallBack() {
        @Override
        public void onGestureCodeInput(String inputCode) {
            // Each known operation mirrors the drawn path on the small indicator. With any other
            // operationType the indicator is not updated.
            if("verify".equals(operationType)){
                gl_verify_indicator.setPath(inputCode);
            }else if("close".equals(operationType)){
                gl_verify_indicator.setPath(inputCode);
            }else if("update".equals(operationType)){
                gl_verify_indicator.setPath(inputCode);
            }
        }

        @Override
        public void checkedSuccess() {
            // This view was built in initGLVerifyUI with the stored code from "gestureLock". The
            // drawn line is cleared at once in every case, and the follow-up depends on the
            // operation.
            gl_verify_GestureContentView.clearDrawlineState(0L);
            if("verify".equals(operationType)){
                invokeCallback("success");
                // For "verify" the screen does not close. The loading dialog stays until myHandler
                // gets a message, and onResume skips fingerprint setup while that dialog exists.
                showLoadingView();
            }else if("close".equals(operationType)){
                invokeCallback("success");
                SafeOperationActivity.this.finish();
            }else if("update".equals(operationType)){
                // For "update" the old pattern has just been confirmed, so the verify panel is
                // hidden and the new-pattern panel takes over. Nothing is reported until the new
                // pattern is drawn twice.
                rl_gl_verify.setVisibility(View.GONE);
                initGLNewSetUI();
            }
        }

        @Override
        public void checkedFail() {
            // Counts failures against the five-try limit: the first failure leaves 5 - 1 = 4
            // tries, the fourth leaves 1, and the fifth leaves 0. A success does not reset the
            // counter; only the lockout countdown sets it back to zero.
            int times = FAILED_ATTEMPTS_BEFORE_TIMEOUT - ++mFailedPatternAttemptsSinceLastTimeout;
            if (times > 0) {
                gl_verify_GestureContentView.clearDrawlineState(1000L);
                //提示输入次数
                gl_verify_tip.setText(Html.fromHtml("<font color='#EF384E'>"
                        + "密码错误，还可以输入" + times + "次</font>"));
                Animation shake = AnimationUtils.loadAnimation(SafeOperationActivity.this, R.anim.shake);
                gl_verify_tip.startAnimation(shake);
            }
            // At exactly zero the re-login dialog opens. Later failures give negative values, so
            // neither the tip nor the dialog appears again.
            if (times == 0) {
                showLoginDialog=true;
                toLoginDialog();
            }
        }
    };

    /**
     * 重新登录Dialog
     */

    private void toLoginDialog(){
        // The dialog offers only the "重新登录" submit action. Through the listener below, it reports
        // "fail" and closes the screen.
        BaseDialog dialog=new BaseDialog(this);
        dialog.setMsg(null);
        dialog.setContext("验证失败超过最大次数，请重新登录");
        dialog.setCancelTxt(null);
        dialog.setSubmitTxt("重新登录");
        dialog.setListener(new BaseDialog.DialogListener() {
            @Override
            public void onDlgEvent(BaseDialog dialog, int which, int code, Object... args) {
                // Code 1 is ignored, so only code 2 ends the flow.
                switch (code){
                    case 1:
                        break;
                    case 2:
                        invokeCallback("fail");
                        SafeOperationActivity.this.finish();
                        break;
                }
            }
        });
        dialog.show();
    }

    /**
     * 错误次数过多后倒计时，用于防止暴力破解密码
     */
    Runnable attemptLockout = new Runnable() {

        @Override
        public void run() {
            // Drawing is disabled first so no pattern can be entered while the countdown runs. The
            // timer ticks every second for 32 seconds.
            gl_verify_GestureContentView.setDrawLineEnable(false);
            // 定义倒计时
            new CountDownTimer(FAILED_ATTEMPT_TIMEOUT_MS, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    // One second is subtracted, so the label reaches zero one tick early: 32000 ms
                    // left shows 31, and 5000 ms left shows 4. Below 2000 ms the value is 0 or
                    // less, so drawing is re-enabled, the failure counter is cleared and the
                    // normal prompt returns.
                    long seconds = millisUntilFinished / 1000 - 1;
                    // 提示时间
                    if (seconds > 0) {
                        gl_verify_tip.setText(seconds + " 秒后重试");
                    } else {
                        // 重新使能图案
                        gl_verify_GestureContentView.setDrawLineEnable(true);
                        // 设置次数
                        mFailedPatternAttemptsSinceLastTimeout = 0;
                        gl_verify_tip.setText("请绘制手势密码");
                    }
                }

                @Override
                public void onFinish() {
                }
            }.start();
        }
    };

    public void showLoadingView(){
        // The dialog is created once and reused, so later calls only show it again. onDestroy
        // dismisses it and drops the reference.
        if(mProgressDialog==null) {
            mProgressDialog = new Dialog(SafeOperationActivity.this, R.style.csDialog);
            mProgressDialog.setContentView(R.layout.window_layout);
            // The user cannot cancel it, so after a successful "verify" the screen waits for a
            // message on myHandler.
            mProgressDialog.setCancelable(false);
            mProgressDialog.show();
        }else{
            mProgressDialog.show();
        }
    }
    public void hideLoadingView(){
        // Skipped while the activity is finishing, and does nothing if the loading dialog was
        // never created.
        if(!this.isFinishing()) {
            if (mProgressDialog != null)
                mProgressDialog.dismiss();
        }
    }


    /**
     * Registered with CallbackManager in onCreate and removed in finish. A message with what 0
     * closes the screen, what 1 replaces the loading dialog with an optional message dialog, and
     * any other value is ignored.
     */
    private Handler myHandler=new Handler(){
        @Override
        public void handleMessage(Message msg) {
            if(msg.what==0){
                finish();
            }else if(msg.what==1){//隐藏loading并显示Dialog
                hideLoadingView();
                // The message object must be a JSONObject or null. A null obj only hides the
                // loading dialog.
                JSONObject obj= (JSONObject) msg.obj;
                // A dialog appears only when "message" is non-empty, while "title" may be empty.
                // The screen stays open under the dialog, and its code 2 only dismisses it.
                if(obj!=null && !TextUtils.isEmpty(obj.optString("message"))) {
                    final BaseDialog toDialog = new BaseDialog(SafeOperationActivity.this);
                    toDialog.setMsg(obj.optString("title"));//标题
                    toDialog.setContext(obj.optString("message"));//文字内容
                    toDialog.setContextColorSize(Color.parseColor("#333333"), 16);
                    toDialog.setCancelTxt(null);
                    // Without an "okText" value the button falls back to "确定".
                    if (!TextUtils.isEmpty(obj.optString("okText"))) {
                        toDialog.setSubmitTxt(obj.optString("okText"));
                    } else {
                        toDialog.setSubmitTxt("确定");
                    }
                    toDialog.setListener(new BaseDialog.DialogListener() {
                        @Override
                        public void onDlgEvent(BaseDialog dialog, int which, int code, Object... args) {
                            switch (code) {
                                case 1:
                                    break;
                                case 2:
                                    toDialog.dismiss();
                                    break;
                            }
                        }
                    });
                    toDialog.show();
                }
            }
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Marks the window secure, which the system uses to block screenshots and screen recording
        // of this screen.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        setContentView(R.layout.activity_safeoperation);

        // All parameters arrive as one JSON string under the "h5Json" key.
        String json=getIntent().getStringExtra("h5Json");

        // Registered here and cleared in finish, so only a live instance of this screen receives
        // loading-result messages.
        CallbackManager.getInstance().setHandler(myHandler);
        hideBottomUIMenu();
        // A parse error is only printed. paramsJson then stays null, every getStringOrDefault call
        // returns its default, and the screen opens in fingerprint "verify" mode.
        try { paramsJson=new JSONObject(json);} catch (JSONException e) { e.printStackTrace(); }
        findView();
        initView();
        isShow=true;
    }


    /**
     * 设置状态栏文字颜色，状态栏和导航栏半透明
     */

    protected void hideBottomUIMenu() {
        // StatusBarUitl sets the status bar text colour. From API level 19 the status and
        // navigation bars are also made translucent.
        StatusBarUitl.setStatusTextColor(true, this);
        if (Build.VERSION.SDK_INT >= 19) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        }


    }


    private void findView(){
        sb_view=(View)findViewById(R.id.sb_view);

        rl_title=(RelativeLayout)findViewById(R.id.rl_title);
        ly_back=(LinearLayout) findViewById(R.id.ly_back);
        iv_left=(ImageView) findViewById(R.id.iv_left);
        tv_left=(TextView) findViewById(R.id.tv_left);
        tv_title=(TextView)findViewById(R.id.tv_title);
        ly_right=(LinearLayout)findViewById(R.id.ly_right);
        tv_right=(TextView)findViewById(R.id.tv_right);

        rl_fp=(RelativeLayout)findViewById(R.id.rl_fp);
        fp_head=(RoundImageView)findViewById(R.id.fp_head);
        fp_welcomeinfo=(TextView)findViewById(R.id.fp_welcomeinfo);
        rl_fp_click=(RelativeLayout)findViewById(R.id.rl_fp_click);
        fp_tip=(TextView)findViewById(R.id.fp_tip);
        fp_cancle=(TextView)findViewById(R.id.fp_cancle);
        rl_gl_set=(RelativeLayout)findViewById(R.id.rl_gl_set);
        gl_set_indicator=(LockIndicator)findViewById(R.id.gl_set_indicator);
        gl_set_tip=(TextView)findViewById(R.id.gl_set_tip);
        gl_set_container=(FrameLayout)findViewById(R.id.gl_set_container);
        gl_set_reset=(TextView)findViewById(R.id.gl_set_reset);
        gl_set_skip=(TextView)findViewById(R.id.gl_set_skip);
        rl_gl_verify=(RelativeLayout)findViewById(R.id.rl_gl_verify);
        gl_verify_head=(RoundImageView)findViewById(R.id.gl_verify_head);
        gl_verify_welcomeinfo=(TextView)findViewById(R.id.gl_verify_welcomeinfo);
        gl_verify_switchaccount=(TextView)findViewById(R.id.gl_verify_switchaccount);
        gl_verify_tip=(TextView)findViewById(R.id.gl_verify_tip);
        gl_verify_indicator=(LockIndicator)findViewById(R.id.gl_verify_indicator);
        gl_verify_container=(FrameLayout) findViewById(R.id.gl_verify_container);
        gl_verify_fingerprintLogin=(TextView)findViewById(R.id.gl_verify_fingerprintLogin);
        gl_verify_forgetGesturePwd=(TextView)findViewById(R.id.gl_verify_forgetGesturePwd);
        rl_gl_newset=(RelativeLayout)findViewById(R.id.rl_gl_newset);
        gl_newset_head=(RoundImageView)findViewById(R.id.gl_newset_head);
        gl_newset_welcomeinfo=(TextView)findViewById(R.id.gl_newset_welcomeinfo);
        gl_newset_indicator=(LockIndicator)findViewById(R.id.gl_newset_indicator);
        gl_newset_tip=(TextView)findViewById(R.id.gl_newset_tip);
        gl_newset_container=(FrameLayout)findViewById(R.id.gl_newset_container);
        gl_newset_reset=(TextView)findViewById(R.id.gl_newset_reset);
        gl_newset_skip=(TextView)findViewById(R.id.gl_newset_skip);
    }

    private void statusBarHeight(){
        // Looks up the platform "status_bar_height" dimension by name. If it is missing, the
        // height stays -1 and sb_view keeps its layout size.
        int statusBarHeight = -1;
        //获取status_bar_height资源的ID
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            //根据资源ID获取响应的尺寸值
            statusBarHeight = getResources().getDimensionPixelSize(resourceId);
        }

        /*状态栏高度*/
        if(statusBarHeight > 0  && sb_view.getVisibility() == View.VISIBLE) {
            // Only a visible spacer is resized, to full width and the status bar's pixel height.
            sb_view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, statusBarHeight));
        }
    }

    private void initView(){
        statusBarHeight();
        // Each key falls back to the field's current value when it is absent or unreadable.
        // Missing keys therefore give "FP", "verify", empty button texts and the default
        // animation.
        verifyType=getStringOrDefault("verifyType",verifyType);
        operationType=getStringOrDefault("operationType",operationType);
        leftButtonText=getStringOrDefault("leftButtonText",leftButtonText);
        rightButtonText=getStringOrDefault("rightButtonText",rightButtonText);
        animationType=getStringOrDefault("animationType",animationType);
        // Only the "GL" type treats "set" separately. With "FP", one fingerprint panel serves
        // every operation, and "FPGL" always opens the verify panel whatever the operation.
        if("FP".equals(verifyType)){//指纹
            initFPSetVerifyUI();
        }else if("GL".equals(verifyType)){
            if("set".equals(operationType)) {//设置手势
                initGLSetUI();
            }else{//修改、关闭、显示直接调用验证手势密码界面
                initGLVerifyUI();
            }
        }else if("FPGL".equals(verifyType)){//指纹加手势
            initGLVerifyUI();
            // In "FPGL" this extra link reopens the fingerprint dialog. It relies on onResume
            // having created mFingerprintIdentify, because showFingerprintDialog starts
            // recognition on it.
            gl_verify_fingerprintLogin.setVisibility(View.VISIBLE);
            gl_verify_fingerprintLogin.setOnClickListener(new  View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showFingerprintDialog();
                }
            });
        }
        // Without right text, the back area is the cancel control. With left text it reports
        // "cancel" and closes unless operationType is "verify"; without left text it closes
        // without any callback.
        if(TextUtils.isEmpty(rightButtonText)){//右边没值
            ly_back.setVisibility(View.VISIBLE);
            if(!TextUtils.isEmpty(leftButtonText)){//左边有值
                ly_back.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        invokeCallback("cancel");
                        // In "verify" mode the "cancel" is reported but the screen stays open; a
                        // what 0 message on myHandler can still close it.
                        if(!"verify".equals(operationType))
                            finish();
                    }
                });
            }else{//左边无值
                ly_back.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                });
            }
            ly_right.setVisibility(View.GONE);
        }else{//右边有值
            // With right text, the back area is hidden, and the right button reports "cancel" and
            // always closes.
            ly_back.setVisibility(View.GONE);
            ly_right.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    invokeCallback("cancel");
                    finish();
                }
            });
            ly_right.setVisibility(View.VISIBLE);
            tv_right.setText(rightButtonText);

        }
        // Left text takes priority over the choices above. The title bar is shown with the text in
        // place of the back icon, and the title and right button are hidden even when right text
        // was given.
        if(!TextUtils.isEmpty(leftButtonText)){//左按钮有值，标题不显示，右边不显示，后退显示
            rl_title.setVisibility(View.VISIBLE);
            ly_back.setVisibility(View.VISIBLE);
            iv_left.setVisibility(View.GONE);
            tv_left.setVisibility(View.VISIBLE);
            tv_left.setText(leftButtonText);
            tv_title.setVisibility(View.GONE);
            ly_right.setVisibility(View.GONE);
        }


    }

    /**
     * 初始化指纹验证操作界面
     */
    private void initFPSetVerifyUI() {
        // INVISIBLE is used instead of GONE, so the hidden title bar keeps its space.
        rl_title.setVisibility(View.INVISIBLE);
        // Uses the same avatar rules as glVerifyHead and initGLNewSetUI. "0", and "1" or empty,
        // choose bundled icons looked up through GmuManager, and a missing drawable leaves the
        // layout's picture.
        if("0".equals(avatar)){
            Drawable drawable= GmuUtils.getDrawable(this, GmuManager.getInstance().getGMUIconDirectory("defaultuser_girl"));
            if(drawable!=null){
                fp_head.setImageDrawable(drawable);
            }
        }else if("1".equals(avatar) || TextUtils.isEmpty(avatar)){
            Drawable drawable= GmuUtils.getDrawable(this, GmuManager.getInstance().getGMUIconDirectory("defaultuser_boy"));
            if(drawable!=null){
                fp_head.setImageDrawable(drawable);
            }
        }else{//显示base64图片
            // Other values of six characters or fewer are ignored. Longer ones are decoded in a
            // Runnable posted to this thread's looper, and a value that fails to decode leaves the
            // picture unchanged.
            if(avatar.length()>6){
                try {
                    new Handler().post(new Runnable() {
                        @Override
                        public void run() {
                            Bitmap bitmap=base64ToBitmap(SafeOperationActivity.avatar);
                            if(bitmap!=null)
                                fp_head.setImageBitmap(bitmap);
                        }
                    });
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        }

        // The "welcomeInfo" parameter replaces the string resource text.
        String wel=getStringOrDefault("welcomeInfo",getString(R.string.safe_welcome_info));
        fp_welcomeinfo.setText(wel);

        rl_fp_click.setOnClickListener(new  View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFingerprintDialog();
            }
        });
        // In "set" mode the fingerprint panel is hidden, the background changes and the bottom
        // action reads "取消". Other operations show the panel with a "密码登录" action instead.
        if("set".equals(operationType)) {
            rl_fp.setVisibility(View.GONE);
            findViewById(R.id.safe_layout).setBackgroundResource(R.color.safe_bg_fl);
            fp_cancle.setText("取消");
        }else{//除了设置时操作按钮为取消，其他为密码登录
            rl_fp.setVisibility(View.VISIBLE);
            fp_cancle.setText("密码登录");
        }
        // The same view reports "cancel" in "set" mode and "password" otherwise, and closes in
        // both cases.
        fp_cancle.setOnClickListener(new  View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if("set".equals(operationType)) {
                    invokeCallback("cancel");
                    finish();
                }else{
                    invokeCallback("password");
                    finish();
                }
            }
        });
    }
    @Override
    protected void onResume() {
        super.onResume();
        // Fingerprint setup runs on every resume, including after returning from system settings
        // or after onPause cancelled recognition. It stops once the loading dialog has been
        // created, so a finished verification is not started again.
        if(mProgressDialog==null) {
            if("FP".equals(verifyType)) {
                initFPFingerprintStatus();
            }
            if("FPGL".equals(verifyType)){
                // Once gesture tries are used up, fingerprint is no longer offered in "FPGL".
                if(!showLoginDialog)
                    initFPGLFingerprintStatus();
            }
        }

    }

    /**
     * 仅仅指纹情况下，初始化指纹信息
     */
    private void initFPFingerprintStatus() {
        // A new FingerprintIdentify is built on every call, using the application context.
        // Exceptions it reports go to an empty listener.
        mFingerprintIdentify=new FingerprintIdentify(getApplicationContext());
        mFingerprintIdentify.setSupportAndroidL(true);
        mFingerprintIdentify.setExceptionListener(new BaseFingerprint.ExceptionListener() {
            @Override
            public void onCatchException(Throwable exception) {
            }

        });
        mFingerprintIdentify.init();
        // With working hardware and an enrolled fingerprint the dialog opens at once. Otherwise,
        // "set" mode with nothing enrolled offers system settings, and every other case only shows
        // the unavailable notice.
        if(mFingerprintIdentify.isHardwareEnable() && mFingerprintIdentify.isRegisteredFingerprint()){//指纹可用，直接调用
            fp_tip.setText("请点击进行指纹验证");
            showFingerprintDialog();
        }else if("set".equals(operationType) &&!mFingerprintIdentify.isRegisteredFingerprint()){//设置操作且未录入指纹
            showSetting();
        }else{
            fp_tip.setText("当前指纹密码不可用");
            Toast.makeText(this,"当前指纹密码不可用",Toast.LENGTH_LONG).show();
        }
    }
    /**
     * 指纹加手势上，初始化指纹信息
     */
    private void initFPGLFingerprintStatus() {
        mFingerprintIdentify=new FingerprintIdentify(getApplicationContext());
        mFingerprintIdentify.setSupportAndroidL(true);
        mFingerprintIdentify.setExceptionListener(new BaseFingerprint.ExceptionListener() {
            @Override
            public void onCatchException(Throwable exception) {
            }

        });
        mFingerprintIdentify.init();
        // Unlike the "FP" version, this has no settings prompt and no tip text. When fingerprint
        // is unavailable only a toast appears, and the gesture pad stays in use.
        if(mFingerprintIdentify.isHardwareEnable() && mFingerprintIdentify.isRegisteredFingerprint()){//指纹可用，直接调用
            showFingerprintDialog();
        }else{
            Toast.makeText(this,"当前指纹密码不可用",Toast.LENGTH_LONG).show();
        }
    }
    /**
     * 显示指纹弹窗
     */
    private void showFingerprintDialog(){
        // Recognition is started before the dialog is built, so mFingerprintIdentify must already
        // exist; the callers run after onResume has created it.
        setListener();
        fpDialog = new BaseDialog(this);
        fpDialog.showFingerprintIcon();
        fpDialog.setMsg("验证指纹登录");
        fpDialog.setCancelTxt("取消");
        fpDialog.setSubmitTxt(null);
        fpDialog.setListener(new BaseDialog.DialogListener() {
            @Override
            public void onDlgEvent(BaseDialog dialog, int which, int code,
                                   Object... args) {
                // Code 1 cancels recognition and dismisses the dialog, and also closes the screen
                // for "FP" outside "verify". Codes 2 and 3 only dismiss the dialog and do not
                // cancel recognition.
                switch (code) {
                    case 1:
                        if(mFingerprintIdentify!=null)
                            mFingerprintIdentify.cancelIdentify();//取消指纹识别
                        fpDialog.dismiss();
                        //如果切换就返回
                        if("FP".equals(verifyType)){
                            if(!"verify".equals(operationType))//不是验证登陆都关闭界面
                                finish();
                        }
                        break;
                    case 2:
                        fpDialog.dismiss();
                        break;
                    case 3:
                        fpDialog.dismiss();
                        break;
                }
            }
        });
        fpDialog.show();
    }
    /**
     * Returns null for empty input and for any decoding failure, because the exception is caught
     * and the bitmap stays null.
     */
    public static Bitmap base64ToBitmap(String base64Data) {
        if(TextUtils.isEmpty(base64Data))
            return null;
        Bitmap bitmap = null;
        try {
            byte[] bitmapArray;
            // Only the text after the first comma is decoded, as in a "data:image/png;base64,"
            // prefix. Input without a comma throws on index 1 and yields null.
            bitmapArray = Base64.decode(base64Data.split(",")[1], Base64.DEFAULT);
            bitmap = BitmapFactory.decodeByteArray(bitmapArray, 0,
                    bitmapArray.length);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bitmap;
    }
    /**
     * 设置指纹弹出框下面文本提示，文本颜色为灰色
     *
     * @param tips
     */
    private void setPfTips(String tips) {
        // This one-argument form always uses the grey style.
        setPfTips(tips, true);
    }

    /**
     * 设置指纹弹出框下面文本提示
     *
     * @param tips
     * @param isGrey true：灰色；false：红色
     */
    private void setPfTips(String tips, boolean isGrey) {
        // Ignored until showFingerprintDialog has built the dialog. The text replaces the dialog
        // message.
        if (null != fpDialog){
            fpDialog.setMsg(tips,isGrey);
        }
    }
    public void setListener(){
        // Passes 3 as the number of tries the library allows, and the callbacks below update the
        // dialog and report results.
        mFingerprintIdentify.startIdentify(3, new BaseFingerprint.IdentifyListener() {
            @Override
            public void onSucceed() {
                invokeCallback("success");
                // Success is reported first. In "verify" mode the screen then waits behind the
                // loading dialog, and in every other mode it closes at once.
                if("verify".equals(operationType)){
                    fpDialog.dismiss();
                    showLoadingView();//显示loading
                }else {
                    finish();
                }
            }

            @Override
            public void onNotMatch(int availableTimes) {
                setPfTips(getString(R.string.safe_try_again));
            }

            @Override
            public void onFailed(boolean isDeviceLocked) {
               // A locked device gets the final-failure text and any other failure a try-later
               // text. deviceLock adds a toast only in "set" mode.
               if(isDeviceLocked){
                   setPfTips(getString(R.string.safe_failed));
               }else{
                   setPfTips(getString(R.string.safe_try_later));
               }
                deviceLock(isDeviceLocked);
            }

            @Override
            public void onStartFailedByDeviceLocked() {// 当系统指纹设备被锁定
                // Shown in red because the grey flag is false.
                setPfTips(getString(R.string.safe_start_failed), false);
                deviceLock(true);
            }

            @Override
            public void onCancel() {//取消识别
                // Matches the dialog's code 1 handling, so a cancel from the library and one from
                // the dialog end the same way.
                if(mFingerprintIdentify!=null)
                    mFingerprintIdentify.cancelIdentify();//取消指纹识别
                fpDialog.dismiss();
                if("FP".equals(verifyType)){
                    if(!"verify".equals(operationType))//不是验证登陆都关闭界面
                        finish();
                }
            }
        });
    }
    private void deviceLock(boolean aDeviceIsLocked) {
        // The toast appears only in "set" mode when the device is locked.
        if("set".equals(operationType)) {//在设置的时候才有失败提示
            if (aDeviceIsLocked) {
                Toast.makeText(this, getString(R.string.safe_failed), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * 回传结果及手势密码
     * @param msg 描述成功或者失败
     * @param pw 手势密码
     */
    private void invokeCallback(String msg,String pw){

        // Both overloads forward to the same receiver. The one-argument form sends an empty string
        // as the gesture code.
        if(gmuCallback!=null){
            gmuCallback.verifyOperationCallback(msg,pw);
        }
    }
    /**
     * 回传描述
     * @param msg
     */
    private void invokeCallback(String msg){

        if(gmuCallback!=null){
            gmuCallback.verifyOperationCallback(msg,"");
        }
    }

    /**
     * 提示去系统设置中添加指纹
     */
    private void showSetting(){
        // The dialog is built and shown only the first time, and later calls do nothing. Its code
        // 1 closes the screen and code 2 opens system settings.
        if( settingDialog == null){
            settingDialog = new BaseDialog(this);
            settingDialog.setContext(getString(R.string.safe_add_fingerprint_info));
            settingDialog.setSubmitTxt(getString(R.string.safe_setting));
            settingDialog.setCancelTxt(getString(R.string.safe_cancel_common));
            settingDialog.isOnClickDismiss(true);
            settingDialog.setListener(new BaseDialog.DialogListener() {
                @Override
                public void onDlgEvent(BaseDialog dialog, int which, int code,
                                       Object... args) {
                    switch (code) {
                        case 1:
                            finish();
                            break;
                        case 2:
                            toSetting();
                            break;
                    }
                }
            });
            settingDialog.show();
        }

    }

    private void toSetting(){
        // Opens the general system settings page. On return, onResume runs initFPFingerprintStatus
        // again, but showSetting will not show its dialog a second time.
        Intent intent = new Intent(
                Settings.ACTION_SETTINGS);
        startActivity(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Recognition is cancelled and the dialog dismissed whenever the screen leaves the
        // foreground, which is why onResume starts both afresh.
        if(mFingerprintIdentify!=null)
            mFingerprintIdentify.cancelIdentify();
        if(fpDialog != null)
            fpDialog.dismiss();
    }
    @Override
    protected void onDestroy() {
        // The loading dialog is dismissed before the window goes away, because Android reports a
        // leaked window for a dialog still showing when its activity is destroyed.
        if(mProgressDialog!=null&&mProgressDialog.isShowing())
            mProgressDialog.dismiss();
        mProgressDialog=null;
        super.onDestroy();
        if(mFingerprintIdentify!=null) {
            mFingerprintIdentify.cancelIdentify();
            mFingerprintIdentify=null;
        }
        isShow=false;
    }

    /**
     * 从传入参数中读取字符串，失败时返回默认值
     */
    private String getStringOrDefault(String key,String defaultValue ){
        // optString returns the default when the key is absent. The catch covers paramsJson being
        // null after a failed parse, which throws a NullPointerException here.
        String value=defaultValue;
        try{
            value=paramsJson.optString(key,defaultValue);
        }catch (Exception e){
            e.printStackTrace();
        }
        return value;
    }
    /**
     * 初始化手势密码 设置手势密码
     */
    private void initGLSetUI() {
        // A new gesture view is created with false and an empty code and attached to
        // gl_set_container. Its input callback runs the two-step set flow, and its success and
        // failure hooks stay empty.
        rl_gl_set.setVisibility(View.VISIBLE);
        gl_set_GestureContentView = new GestureContentView(SafeOperationActivity.this,
                false, "", new GestureDrawline.GestureCallBack() {

            @Override
            public void onGestureCodeInput(String inputCode) {
                // 首次绘制的时候，判断下密码是否小于4位
                if (!isInputPassValidate(inputCode)) {
                    // A code shorter than four characters is rejected with a red tip and the line
                    // is cleared at once, without changing gl_set_isFirst.
                    gl_set_tip.setText(Html.fromHtml("<font color='#EF384E'>请连接4个以上的点</font>"));
                    gl_set_GestureContentView.clearDrawlineState(0L);
                    return;
                }
                // 如果是首次进入
                if (gl_set_isFirst) {
                    // 首次绘制手势密码
                    gl_set_firstPwd = inputCode;
                    // 绘制指示器
                    gl_set_indicator.setPath(inputCode);
                    // The first valid drawing becomes the reference shown on the indicator, and
                    // the reset link appears.
                    gl_set_indicator.setVisibility(View.VISIBLE);
                    gl_set_tip.setText(Html.fromHtml("请再次绘制解锁密码"));
                    gl_set_GestureContentView.clearDrawlineState(0L);
                    gl_set_reset.setVisibility(View.VISIBLE);
                } else {
                    // 绘制顺序要正确才能算通过
                    if (inputCode.equals(gl_set_firstPwd)) {
                        // A matching second drawing is reported with its code as "success", and
                        // the screen closes.
                        gl_set_indicator.setPath(inputCode);
                        updateCodeList(inputCode);
                        gl_set_GestureContentView.clearDrawlineState(0L);
                        finish();
                    } else {
                        // A mismatch keeps the reference, shakes the tip and holds the line for
                        // one second before clearing it.
                        gl_set_tip.setText(Html.fromHtml("<font color='#EF384E'>与首次绘制图案不一致，请重新绘制</font>"));
                        // 左右移动动画
                        Animation shake = AnimationUtils.loadAnimation(SafeOperationActivity.this, R.anim.shake);
                        gl_set_tip.startAnimation(shake);
                        // 保持绘制的线，1秒后清除
                        gl_set_GestureContentView.clearDrawlineState(1000L);
                    }
                }
                // 首次绘制设置为false
                gl_set_isFirst = false;
            }

            @Override
            public void checkedSuccess() {

            }

            @Override
            public void checkedFail() {

            }
        });
        // 设置手势解锁显示到哪个布局里面
        gl_set_GestureContentView.setParentView(gl_set_container);

        // 重置手势重新设置
        gl_set_reset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reset returns to the first step, clears the indicator and restores the initial
                // prompt. The stored first code stays but is overwritten by the next valid
                // drawing.
                gl_set_isFirst = true;
                gl_set_indicator.setPath("");
                gl_set_tip.setText(Html.fromHtml("<font color='#666666'>为了您的账户安全，请设置手势密码</font>"));
                gl_set_GestureContentView.clearDrawlineState(0L);
                gl_set_reset.setVisibility(View.INVISIBLE);
            }
        });

        //跳过
        gl_set_skip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Skipping reports "cancel" and closes.
                invokeCallback("cancel");
                finish();
            }
        });
    }

    /**
     * 初始化手势密码 修改时绘制新手势密码
     */
    private void initGLNewSetUI() {
        // Reached from a successful "update" verification. The head and welcome text mirror the
        // verify panel, and the gesture view uses gl_newset_callback for the two-step flow.
        rl_gl_newset.setVisibility(View.VISIBLE);

        if("0".equals(avatar)){
            Drawable drawable= GmuUtils.getDrawable(this, GmuManager.getInstance().getGMUIconDirectory("defaultuser_girl"));
            if(drawable!=null){
                gl_newset_head.setImageDrawable(drawable);
            }
        }else if("1".equals(avatar) || TextUtils.isEmpty(avatar)){
            Drawable drawable= GmuUtils.getDrawable(this, GmuManager.getInstance().getGMUIconDirectory("defaultuser_boy"));
            if(drawable!=null){
                gl_newset_head.setImageDrawable(drawable);
            }
        }else{//显示base64图片
            if(avatar.length()>6){
                try {
                    new Handler().post(new Runnable() {
                        @Override
                        public void run() {
                            Bitmap bitmap=base64ToBitmap(SafeOperationActivity.avatar);
                            if(bitmap!=null)
                                gl_newset_head.setImageBitmap(bitmap);
                        }
                    });
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        }
        String wel=getStringOrDefault("welcomeInfo",getString(R.string.safe_welcome_info));
        gl_newset_welcomeinfo.setText(wel);

        gl_newset_tip.setText(Html.fromHtml("<font color='#666666'>请绘制新的手势密码</font>"));
        // Each call builds and attaches a new gesture view.
        gl_newset_GestureContentView = new GestureContentView(SafeOperationActivity.this,false, "",gl_newset_callback);
        gl_newset_GestureContentView.setParentView(gl_newset_container);

         // 重置手势重新设置
         gl_newset_reset.setOnClickListener(new View.OnClickListener() {
             @Override
             public void onClick(View v) {
                 // Same reset as the set flow, but with the new-pattern prompt.
                 gl_newset_isFirst = true;
                 gl_newset_indicator.setPath("");
                 gl_newset_tip.setText(Html.fromHtml("<font color='#666666'>请绘制新的手势密码</font>"));
                 gl_newset_GestureContentView.clearDrawlineState(0L);
                 gl_newset_reset.setVisibility(View.INVISIBLE);
             }
         });

        //跳过
        gl_newset_skip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike skip in the set flow, this closes without any callback, so the caller
                // gets no result for the update.
                finish();
            }
        });

    }

    /**
     * 回传最新设置的手势密码
     * @param gl
     */
    private void updateCodeList(String gl) {
        try {
            // Exceptions from the receiver are caught and printed, so the set flows still clear
            // the line and finish afterwards.
            invokeCallback("success",gl);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * 第一次手势绘制的密码点长度不能低于4个点
     * @param password
     * @return
     */
    private boolean isInputPassValidate(String password) {
        // Null, empty and shorter-than-four codes fail, and any code of four or more characters
        // passes.
        if (TextUtils.isEmpty(password) || password.length() < 4) {
            return false;
        }
        return true;
    }

    /**
     * 手势密码验证界面头像
     */
    private void glVerifyHead() {
        // Same avatar selection as the other panels, applied to the verify head.
        if("0".equals(avatar)){
            Drawable drawable= GmuUtils.getDrawable(this, GmuManager.getInstance().getGMUIconDirectory("defaultuser_girl"));
            if(drawable!=null){
                gl_verify_head.setImageDrawable(drawable);
            }
        }else if("1".equals(avatar) || TextUtils.isEmpty(avatar)){
            Drawable drawable= GmuUtils.getDrawable(this, GmuManager.getInstance().getGMUIconDirectory("defaultuser_boy"));
            if(drawable!=null){
                gl_verify_head.setImageDrawable(drawable);
            }
        }else{//显示base64图片
            if(avatar.length()>6){
                try {
                    new Handler().post(new Runnable() {
                        @Override
                        public void run() {
                            Bitmap bitmap=base64ToBitmap(SafeOperationActivity.avatar);
                            if(bitmap!=null)
                                gl_verify_head.setImageBitmap(bitmap);
                        }
                    });
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 手势密码认证; 修改
     */
    private void initGLVerifyUI() {
        rl_gl_verify.setVisibility(View.VISIBLE);

        //头像
       glVerifyHead();

        // 欢迎语
        String wel=getStringOrDefault("welcomeInfo",getString(R.string.safe_welcome_info));
        gl_verify_welcomeinfo.setText(wel);

        // The pattern to check comes from the "gestureLock" parameter and is empty when missing.
        // It is passed with true to the gesture view together with gl_verify_callback.
        String gl=getStringOrDefault("gestureLock","");
        gl_verify_GestureContentView = new GestureContentView(SafeOperationActivity.this,
                true, gl, gl_verify_callback);
        gl_verify_GestureContentView.setParentView(gl_verify_container);

        // "verify" hides the title bar, leaves the switch-account link invisible and relabels the
        // lower link as "密码登录".
        if("verify".equals(operationType)){//验证登陆
            rl_title.setVisibility(View.INVISIBLE);
            gl_verify_switchaccount.setVisibility(View.INVISIBLE);
            gl_verify_switchaccount.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Inside this branch operationType is "verify", so this click reports
                    // "password" and leaves the screen open.
                    invokeCallback("password");
                    if(!"verify".equals(operationType))//不是验证登陆都关闭界面
                        finish();
                }
            });
            gl_verify_tip.setText("请绘制手势密码");
            gl_verify_forgetGesturePwd.setText("密码登录");
            findViewById(R.id.gl_verify_line).setVisibility(View.VISIBLE);
            // The divider is hidden and the link centred only for "GL"; "FPGL" keeps the divider.
            if("GL".equals(verifyType)){
      
             findViewById(R.id.gl_verify_line).setVisibility(View.GONE);
                gl_verify_forgetGesturePwd.setGravity(Gravity.CENTER);
            }
            gl_verify_forgetGesturePwd.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    invokeCallback("password");
                    if(!"verify".equals(operationType))//不是验证登陆都关闭界面
                        finish();
                }
            });
        }else if("close".equals(operationType)){
            // "close" and "update" share this setup: a title, a second divider and a "忘记手势密码" link
            // that reports "forget" and closes.
            tv_title.setText("清除手势密码");
            findViewById(R.id.gl_verify_line_1).setVisibility(View.VISIBLE);
            gl_verify_switchaccount.setVisibility(View.INVISIBLE);
            gl_verify_tip.setText("请绘制手势密码");
            gl_verify_forgetGesturePwd.setText("忘记手势密码");
            gl_verify_forgetGesturePwd.setGravity(Gravity.CENTER);
            gl_verify_forgetGesturePwd.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    invokeCallback("forget");
                    finish();
                }
            });
        }else if("update".equals(operationType)){
            tv_title.setText("修改手势密码");
            findViewById(R.id.gl_verify_line_1).setVisibility(View.VISIBLE);
            gl_verify_switchaccount.setVisibility(View.INVISIBLE);
            gl_verify_tip.setText("请绘制手势密码");
            gl_verify_forgetGesturePwd.setText("忘记手势密码");
            gl_verify_forgetGesturePwd.setGravity(Gravity.CENTER);
            gl_verify_forgetGesturePwd.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    invokeCallback("forget");
                    finish();
                }
            });
        }
    }
   

    @Override
    public void finish() {
        // The handler is unregistered before finishing, so messages sent after this point no
        // longer reach this screen.
        CallbackManager.getInstance().setHandler(null);
        super.finish();
        // overridePendingTransition is called right after super.finish so the chosen animation
        // applies to this exit.
        if("bottom".equals(animationType)){
            overridePendingTransition(R.anim.top, R.anim.top_exit);
        }else if("alpha".equals(animationType)){
            overridePendingTransition(R.anim.alpha_hide, R.anim.alpha_hide_exit);
        }else{
            overridePendingTransition(R.anim.left, R.anim.left_exit);
        }
    }

    /**
     * Back presses are swallowed, so the screen can only be left through its own buttons, its
     * dialogs or handler messages.
     */
    @Override
    public void onBackPressed() {
    }
}
