/*
 * Builds the scanner's overlay controls: back button, torch button with a label, album button and
 * a hint text. Clicks are passed to an OnScanActionMenuListener that the host activity sets. The
 * default menu stays hidden until setScanConfig supplies a config. The torch methods read that
 * config, so it has to be set before they are called.
 */
package com.wellebex.scanninggmu.fullscreenmode.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.wellebex.scanninggmu.R;
import com.wellebex.scanninggmu.fullscreenmode.model.GMUScanConfig;

public class ScanActionMenuView extends FrameLayout {


    private TextView text_scan_tip;
    private LinearLayout btn_scan_light;
    private ImageView img_back;
    private ImageView iv_scan_light;
    private LinearLayout btn_photo;
    private TextView tv_scan_light;
    private RelativeLayout rl_default_menu;


    /**
     * Set only by setScanConfig. showLightBtn, openLight and closeLight read it without a null
     * check.
     */
    private GMUScanConfig scanConfig;
    private OnScanActionMenuListener onScanActionMenuListener;

    public void setOnScanActionMenuListener(OnScanActionMenuListener onScanActionMenuListener) {
        this.onScanActionMenuListener = onScanActionMenuListener;
    }

    public ScanActionMenuView(Context context) {
        this(context, null);
    }

    public ScanActionMenuView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ScanActionMenuView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    private void initView() {
        LayoutInflater.from(getContext()).inflate(R.layout.scanning_gmu_action_menu, this);
        //#################### 默认菜单 ######################
        text_scan_tip = (TextView) findViewById(R.id.txt_scan_tip);
        btn_scan_light = (LinearLayout) findViewById(R.id.btn_scan_light);
        //顶部左上角的返回按钮
        img_back = (ImageView) findViewById(R.id.img_back);
        iv_scan_light = (ImageView) findViewById(R.id.iv_scan_light);
        tv_scan_light = (TextView) findViewById(R.id.tv_scan_light);

        //左下角的图片按钮
        btn_photo = (LinearLayout) findViewById(R.id.btn_photo);

        rl_default_menu = (RelativeLayout) findViewById(R.id.rl_default_menu);

        // Starts hidden so nothing shows before a config arrives. setScanConfig makes it visible.
        rl_default_menu.setVisibility(GONE);

        //回调
        img_back.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each click is dropped when no listener is set.
                if (onScanActionMenuListener != null) {
                    onScanActionMenuListener.onBack();
                }
            }
        });
        btn_scan_light.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // The click is forwarded only while the torch button is VISIBLE. hideLightBtn sets
                // it to INVISIBLE, which keeps its space in the layout.
                if (onScanActionMenuListener != null && isScanLightBtVisible()) {
                    onScanActionMenuListener.onLight();
                }
            }
        });
        btn_photo.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (onScanActionMenuListener != null) {
                    onScanActionMenuListener.onPhoto();
                }
            }
        });

    }


    //### 配置参数回调初始化
    public void setScanConfig(GMUScanConfig scanConfig) {
        this.scanConfig = scanConfig;

        rl_default_menu.setVisibility(VISIBLE);
        // The album button is only ever hidden here, never shown again. A later config that
        // enables it will not bring it back.
        if (!this.scanConfig.isShowPhotoAlbum()) {
            btn_photo.setVisibility(GONE);
        }
        if (scanConfig != null) {
            text_scan_tip.setText(scanConfig.getScanHintText());
        }
        if(scanConfig!=null){
            // The torch label starts with the closed-state text, matching the activity's torch,
            // which starts off.
            tv_scan_light.setText(scanConfig.getTorchCloseTips());
        }
    }

    //#################### 手电筒 ######################

    public void showLightBtn() {
        // The hint text and the torch button take turns. Showing the button makes the hint
        // INVISIBLE even when the config disables the button, so in that case neither is visible.
        text_scan_tip.setVisibility(INVISIBLE);
        if (scanConfig.isShowLightController()) {
            btn_scan_light.setVisibility(VISIBLE);
        }else{
            btn_scan_light.setVisibility(INVISIBLE);
        }
    }

    public void hideLightBtn() {
        // Hiding the torch button brings the hint text back.
        text_scan_tip.setVisibility(VISIBLE);
        btn_scan_light.setVisibility(INVISIBLE);
    }

    public boolean isScanLightBtVisible() {
        return btn_scan_light.getVisibility() == VISIBLE;
    }

    public void setScanTip(String scanTip) {
        text_scan_tip.setText(scanTip);
    }

    public void openLight() {
        // The icon and label change together. openLight uses the open tips and closeLight the
        // close tips from the config.
        iv_scan_light.setImageResource(R.drawable.scangmu_full_flash_open);
        tv_scan_light.setText(scanConfig.getTorchOpenTips());

    }

    public void closeLight() {
        iv_scan_light.setImageResource(R.drawable.scangmu_full_flash_close);
        tv_scan_light.setText(scanConfig.getTorchCloseTips());
    }

    /**
     * Set by the host activity through setOnScanActionMenuListener, and called from the click
     * handlers in initView.
     */
    public interface OnScanActionMenuListener {

        void onBack();

        void onLight();

        void onPhoto();

    }
}
