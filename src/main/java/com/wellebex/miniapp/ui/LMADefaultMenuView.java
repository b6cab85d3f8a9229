/*
 * Builds the mini app's options menu and shows it in a popup window, then dismisses it on request.
 * show() inflates a portrait or landscape layout, fills the header with the mini app's name and
 * icon, and adds one LMAMenuItem per entry returned by readMenusConfig(). It then wraps the built
 * view in a MenuPopupWindow anchored to the page's base layout. hide() dismisses that window.
 * Building and showing share menuRuntimeView, and show() and hide() share mMenuWindow. MenuItem
 * holds one parsed menu entry and compares by id only, so a LinkedHashSet of them keeps the
 * configured order and drops repeated ids.
 */
package com.wellebex.miniapp.ui;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.wellebex.gmubase.Interface.IGMUGlobalJSCallback;
import com.wellebex.gmubase.manager.GmuManager;
import com.wellebex.gmubase.manager.HybridCore;
import com.wellebex.gmubase.manager.MiniAppInfo;
import com.wellebex.gmubase.manager.PageManager;
import com.wellebex.gmubase.utils.ImageTool;
import com.wellebex.gmubase.utils.LogUtils;
import com.wellebex.miniapp.HSMultiProcessJSAPI;
import com.wellebex.miniapp.ILMAMenuView;
import com.wellebex.miniapp.ILMAPage;
import com.wellebex.miniapp.LMAActivity;
import com.wellebex.miniapp.LMAJSCoreManager;
import com.wellebex.miniapp.LMAMenuItem;
import com.wellebex.miniapp.MenuPopupWindow;
import com.wellebex.miniapp.R;
import com.wellebex.miniapp.manager.LmaManager;
import com.wellebex.miniapp.util.ImageDownloader;
import com.wellebex.miniapp.util.RemoteIconsAsyncTask;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Menu implementation used by an ILMAPage activity; the page is expected to call hide() through
 * its own hideMenu(), which every item except "back home" invokes after a click.
 */
public class LMADefaultMenuView implements ILMAMenuView {
    /**
     * Same object as mActivity, cast to ILMAPage; set on each show() and read later by the click
     * listeners.
     */
    private ILMAPage mPage;
    private Activity mActivity;
    /**
     * Current popup; replaced on each show() and cleared by hide().
     */
    private MenuPopupWindow mMenuWindow;
    /**
     * Menu content built by the first half of show() and handed to the popup in the second half;
     * it keeps its previous value if building fails or is skipped.
     */
    private View menuRuntimeView=null;
    @Override
    public void show(Activity activity) {
        // A null activity also fails instanceof, so show() does nothing for it and no popup is
        // created.
        if(!(activity instanceof ILMAPage)){
            return;
        }
        mActivity=activity;
        mPage=(ILMAPage)activity;
        try{
            // When the page has no context the whole build is skipped, and the popup step below
            // works with whatever menuRuntimeView already held.
            if(mPage!=null&&mPage.getContext()!=null){
                DisplayMetrics dm=new DisplayMetrics();
                mActivity.getWindowManager().getDefaultDisplay().getMetrics(dm);
                int screenWidth = dm.widthPixels;
                int screenHeight = dm.heightPixels;
                View menuView;
                // Height greater than width picks the portrait layout; a square screen counts as
                // landscape.
                if(screenHeight>screenWidth){
                    menuView = View.inflate(mPage.getContext(), R.layout.hlma_menu_layout, null);
                }else{
                    menuView = View.inflate(mPage.getContext(), R.layout.hlma_menu_layout_landscape, null);
                    LinearLayout menuRoot=(LinearLayout)menuView.findViewById(R.id.hlma_menu_root);
                    // In landscape the menu takes half the screen width at full height, e.g. a
                    // 1920x1080 display gives a 960-pixel-wide panel; the same params are reused
                    // later to size the popup.
                    LinearLayout.LayoutParams layoutParam=new LinearLayout.LayoutParams(screenWidth/2,LinearLayout.LayoutParams.FILL_PARENT);
                    menuRoot.setLayoutParams(layoutParam);
                    menuView.setLayoutParams(layoutParam);
                }
                LinearLayout contentLayout = (LinearLayout) menuView.findViewById(R.id.hlma_menu_content);
                final ImageView iconView=(ImageView)menuView.findViewById(R.id.hlma_menu_icon);
                final TextView nameView=(TextView)menuView.findViewById(R.id.hlma_menu_name);
                JSONObject lmaInfo = LMAJSCoreManager.getInstance().getLMAPackageInfo(mPage.getMiniAppKey());
                // "Light" is shown only when no package info exists; if the info exists but lacks
                // showName, optString yields an empty string and the layout's own text is kept.
                String showName = "Light";
                String icon = "";
                if (lmaInfo != null) {
                    showName = lmaInfo.optString("showName");
                    icon = lmaInfo.optString("icon");
                }
                if(!TextUtils.isEmpty(showName)){
                    nameView.setText(showName);
                }

                // The icon arrives through a callback, so the header may show the layout's default
                // image until the drawable is loaded; a null drawable leaves it unchanged.
                ImageDownloader.downloadImage(LMAJSCoreManager.getInstance().getRealMpKey(mPage.getMiniAppKey()), icon, new ImageDownloader.onImageLoaderListener() {
                    @Override
                    public void onImageLoader(Drawable drawable, String url) {
                        if(drawable!=null){
                            iconView.setImageDrawable(drawable);
                        }
                    }
                });
                // Iteration follows configuration order, and each entry either adds one row, adds
                // none, or (for the back item) always adds a row even when disabled.
                LinkedHashSet<MenuItem> menuSet = readMenusConfig();
                Iterator<MenuItem> menuIterator=menuSet.iterator();
                while(menuIterator.hasNext()){
                    MenuItem menu=menuIterator.next();
                    // A row is created for every entry, but it is only attached to the layout in
                    // the branches that call addView.
                    final LMAMenuItem item=new LMAMenuItem(mPage.getContext());
                    if(MenuItem.MENU_ABOUT.equals(menu.getId())){//about
                        item.getIcon().setImageResource(R.drawable.hlma_icon_menu_about);
                        item.getText().setText("关于");
                        item.getButton().setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                mPage.hideMenu();
                                Bundle bundle = new Bundle();
                                bundle.putString("lma_key", mPage.getMiniAppKey());
                                GmuManager.getInstance().openGmu(mPage.getContext(), "gmu://miniapp_about", null, bundle);

                            }
                        });
                        contentLayout.addView(item);
                    }else if(MenuItem.MENU_BACK.equals(menu.getId())){//back to first page
                        // Back-to-home is enabled only when the page is an LMAActivity; otherwise
                        // it shows a gray icon, while a click listener is attached in both cases.
                        if(mPage instanceof LMAActivity){
                            item.getIcon().setImageResource(R.drawable.hlma_icon_menu_backtop);
                            item.setEnable(true);
                        }else{
                            item.getIcon().setImageResource(R.drawable.hlma_icon_menu_backtop_gray);
                            item.setEnable(false);
                        }
                        item.getText().setText("返回首页");
                        item.getButton().setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The key is read at click time; nothing happens if it is empty or
                                // no page manager is registered for it, and this item does not
                                // close the menu.
                                String appId = mPage.getMiniAppKey();
                                if (!TextUtils.isEmpty(appId)) {
                                    PageManager activeManager = HybridCore.getInstance().getMiniAppPageManager(appId);
                                    if (activeManager != null) {
                                        activeManager.backForward(999);
                                    }
                                }
                            }
                        });
                        contentLayout.addView(item);
                    }else if(MenuItem.MENU_SETTINGS.equals(menu.getId())){//settings
                        item.getIcon().setImageResource(R.drawable.hlma_icon_menu_setting);
                        item.getText().setText("设置");
                        contentLayout.addView(item);
                        item.getButton().setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                mPage.hideMenu();
                                Bundle bundle = new Bundle();
                                bundle.putString("lma_key", mPage.getMiniAppKey());
                                JSONObject params=new JSONObject();
                                // Unlike the about item, this passes an empty params object rather
                                // than null.
                                GmuManager.getInstance().openGmu(mPage.getContext(), "gmu://miniapp_setting", params, bundle);
                            }
                        });
                    }else if(MenuItem.MENU_FEEDBACK.equals(menu.getId())){//feedback
                        // The feedback row is added only when the package type is 1; otherwise the
                        // entry is skipped and does not count toward the row limit.
                        if(LmaManager.getInstance(mPage.getMiniAppKey()).getMiniAppPackageType()==1){
                            item.getIcon().setImageResource(R.drawable.hlma_icon_menu_feedback);
                            item.getText().setText("反馈");
                            contentLayout.addView(item);
                            item.getButton().setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    mPage.hideMenu();
                                    Bundle bundle = new Bundle();
                                    bundle.putString("lma_key", mPage.getMiniAppKey());
                                    GmuManager.getInstance().openGmu(mPage.getContext(), "gmu://miniapp_feedback", null, bundle);
                                }
                            });
                        }
                    }else{//add custom menu
                        // Custom labels are cut to six characters, e.g. "Share with friends"
                        // becomes "Share " (including the trailing space).
                        String menuText=menu.getText();
                        if(menuText.length()>6){
                            menuText=menuText.substring(0,6);
                        }
                        item.getText().setText(menuText);
                        final String menuIcon=menu.getIcon();
                        // Any icon starting with "http" is treated as remote; everything else is
                        // looked up as a local gmu icon.
                        if(menuIcon.startsWith("http")||menuIcon.startsWith("https")){
                            // The file name is the part after the last slash and serves as the
                            // cache key; for an icon ending in "/icons/share.png" it is
                            // "share.png", and the prefix through "/icons/" becomes the base
                            // passed to the download task.
                            final String fileName=menuIcon.substring(menuIcon.lastIndexOf("/")+1);
                            Bitmap bitmap=null;
                            // A cached bitmap is used directly so that no download starts for
                            // icons that are already stored.
                            if((bitmap= ImageDownloader.getBitmap(fileName))!=null){
                                item.getIcon().setImageBitmap(bitmap);
                            }else{
                                ArrayList<String> iconList=new ArrayList<String>(1);
                                iconList.add(fileName);
                                RemoteIconsAsyncTask asyncTask=new RemoteIconsAsyncTask(new LMAJSCoreManager.WebDataCallback() {
                                    @Override
                                    public void onResult(int result, String data) {
                                        // A result of 1 re-reads the bitmap from the cache by the
                                        // same file name; any other result falls back to the
                                        // default menu icon.
                                        if(result==1){
                                            Bitmap bitmap= ImageDownloader.getBitmap(fileName);
                                            item.getIcon().setImageBitmap(bitmap);
                                        }else{
                                            item.getIcon().setImageResource(R.drawable.hlma_icon_menu_default);
                                        }
                                    }
                                });
                                asyncTask.execute(iconList,menuIcon.substring(0,menuIcon.lastIndexOf("/")+1));
                            }
                        }else{
                            // Non-remote icons that cannot be found in the gmu icon folder also
                            // get the default icon.
                            Bitmap bitmap = ImageTool.getImageFromGmuIconFolder(mPage.getContext(), menuIcon);
                            if(bitmap!=null){
                                item.getIcon().setImageBitmap(bitmap);
                            }else{
                                item.getIcon().setImageResource(R.drawable.hlma_icon_menu_default);
                            }
                        }
                        item.getButton().setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if(menu.isJsCoreAction()){
                                    // Inside the anonymous listener, hashCode() is the listener's
                                    // own, so each custom row has its own callback id; the
                                    // registered callback only logs the returned data.
                                    final String callbackid = "" + hashCode();
                                    LMAJSCoreManager.getInstance().registerGlobalJSOriCallback(callbackid, new IGMUGlobalJSCallback() {
                                        @Override
                                        public void onResult(JSONObject data) {
                                            Log.d("globaljscore", data.toString());
                                        }
                                    });
                                    try {
                                        JSONObject paramstr = new JSONObject();
                                        // JSON errors are caught here, so a partly filled payload
                                        // is still sent rather than aborting the click.
                                        try {
                                            // Both ids come from the current XUI key and not from
                                            // mPage's mini app key, so they describe whichever
                                            // mini app HybridCore considers current.
                                            paramstr.put("appId", HybridCore.getInstance().getCurretnXUIKey());
                                            paramstr.put("miniAppId", HybridCore.getInstance().getCurretnXUIKey());
                                            JSONObject lmaInfo = LMAJSCoreManager.getInstance().getLMAPackageInfo();
                                            if (lmaInfo != null) {
                                                paramstr.put("miniAppName", lmaInfo.optString("showName"));
                                            } else {
                                                paramstr.put("miniAppName", "");
                                            }
                                            paramstr.put("path", LMAJSCoreManager.getInstance().getCurrentPagePath());
                                            paramstr.put("query", LMAJSCoreManager.getInstance().getCurrentPageQuery());

                                            JSONObject minuappConfig = MiniAppInfo.getConfig(HybridCore.getInstance().getCurretnXUIKey());
                                            // Extra data is taken from the mini app config's
                                            // "lmajumpdata" object; when that is missing an empty
                                            // object is sent instead.
                                            JSONObject extraDataParams = minuappConfig.optJSONObject("lmajumpdata");
                                            if (extraDataParams == null) {
                                                extraDataParams = new JSONObject();
                                            }
                                            paramstr.put("extraData", extraDataParams);
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                        HSMultiProcessJSAPI multiProcessJSAPI = LMAJSCoreManager.getInstance().getBridge(HybridCore.getInstance().getCurretnXUIKey()).getMultiProcessJSAPI();
                                        if (multiProcessJSAPI != null && multiProcessJSAPI.globaljsisRegisterd(menu.getActionName())) {

                                            multiProcessJSAPI.globaljsExecute(menu.getActionName(), paramstr.toString(), false, callbackid);
                                        } else {
                                            Log.d("globaljscore", "没有注册" + menu.getActionName());
                                        }
                                    } catch (RemoteException e) {
                                        e.printStackTrace();
                                    }
                                }
                                // The menu closes after every custom click, whether or not the
                                // action was dispatched.
                                mPage.hideMenu();
                            }
                        });
                        contentLayout.addView(item);
                    }
                    // Checked after each entry: once the content layout holds nine or more
                    // children, the remaining configured entries are ignored.
                    if(contentLayout.getChildCount()>=9){
                        break;
                    }
                }


                TextView cancel=(TextView)menuView.findViewById(R.id.hlma_menu_cancel);
                cancel.setText("取消");
                cancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mPage.hideMenu();
                    }
                });
                // Assigned only after the whole view is built, so an exception above leaves the
                // previous view in place.
                menuRuntimeView=menuView;
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        // A separate try block, so a failed build does not prevent the popup attempt, and a failed
        // popup is only logged.
        try {
            // Dimensions are re-read so that the popup's orientation branch matches the layout
            // choice made above.
            DisplayMetrics dm=new DisplayMetrics();
            mActivity.getWindowManager().getDefaultDisplay().getMetrics(dm);
            int screenWidth = dm.widthPixels;
            int screenHeight = dm.heightPixels;

            if (screenHeight > screenWidth) {
                // Portrait popup spans the full width, wraps its height and is anchored to the
                // bottom centre.
                mMenuWindow = new MenuPopupWindow(menuRuntimeView, WindowManager.LayoutParams.FILL_PARENT, WindowManager.LayoutParams.WRAP_CONTENT, null, mActivity);
                mMenuWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                    @Override
                    public void onDismiss() {
                    }
                });
                mMenuWindow.setAnimationStyle(R.style.hlma_anim_menu);
                mMenuWindow.setFocusable(true);
                mMenuWindow.setOutsideTouchable(true);
                // An empty background drawable, together with focusable and outside-touchable,
                // lets the PopupWindow close on touches outside it and on the back key.
                mMenuWindow.setBackgroundDrawable(new BitmapDrawable());
                mMenuWindow.update();
                mMenuWindow.showAtLocation(mPage.getBaseLayout(), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
            } else {
                // In landscape the popup takes the half-width, full-height params set while
                // building; without params it falls back to wrap-content width and full height.
                if (menuRuntimeView.getLayoutParams() != null) {
                    mMenuWindow = new MenuPopupWindow(menuRuntimeView, null, mActivity);
                    mMenuWindow.setHeight(menuRuntimeView.getLayoutParams().height);
                    mMenuWindow.setWidth(menuRuntimeView.getLayoutParams().width);
                } else {
                    mMenuWindow = new MenuPopupWindow(menuRuntimeView, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.FILL_PARENT, null, mActivity);
                }

                mMenuWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                    @Override
                    public void onDismiss() {
                    }
                });
                mMenuWindow.setAnimationStyle(R.style.hlma_anim_menu_landscape);
                mMenuWindow.setFocusable(true);
                mMenuWindow.setOutsideTouchable(true);
                mMenuWindow.setBackgroundDrawable(new BitmapDrawable());
                mMenuWindow.update();
                // The landscape panel is anchored to the end edge and centred vertically, sliding
                // in with its own animation style.
                mMenuWindow.showAtLocation(mPage.getBaseLayout(), Gravity.END | Gravity.CENTER_VERTICAL, 0, 0);
            }
        } catch (Exception e) {
            LogUtils.e("LMASplashActivity", "Menu show error" + (e.getMessage() != null ? e.getMessage() : ""));
        }
    }

    /**
     * Reads the menu list from the gmu config; when "menus" is a JSON array it wins even if empty
     * (then no rows are added), and otherwise the four built-in items are used.
     */
    private LinkedHashSet<MenuItem> readMenusConfig(){
        JSONObject gmuConfig= GmuManager.getInstance().loadMiniAppGmuConfig();
        if(gmuConfig.has("menus")&&(gmuConfig.opt("menus") instanceof JSONArray)){
            JSONArray array=gmuConfig.optJSONArray("menus");
            int count=array.length();
            LinkedHashSet<MenuItem> menuSet=new LinkedHashSet<MenuItem>();
            for(int i=0;i<count;i++){
                MenuItem item=new MenuItem();
                Object obj=array.opt(i);
                // Entries that are not objects or have no string id are skipped; text, icon and
                // action are optional and read back as empty strings.
                if(obj instanceof JSONObject){
                    JSONObject config=(JSONObject)obj;
                    Object idObj=config.opt("id");
                    if(idObj instanceof String){
                        item.setId(idObj.toString());
                        Object textObj=config.opt("text");
                        if(textObj instanceof String){
                            item.setText((String)textObj);
                        }
                        Object iconObj=config.opt("icon");
                        if(iconObj instanceof String){
                            item.setIcon((String)iconObj);
                        }
                        Object actionObj=config.opt("action");
                        if(actionObj instanceof String){
                            item.setAction((String)actionObj);
                        }
                        // A second entry with an id already in the set is ignored, so the first
                        // occurrence keeps its position and content.
                        menuSet.add(item);
                    }
                }
            }
            return menuSet;
        }else{
            return getDefaultMenuItemList();
        }
    }

    /**
     * Built-in order is about, back home, settings, feedback, matching the row order in show().
     */
    private LinkedHashSet<MenuItem> getDefaultMenuItemList(){
        LinkedHashSet<MenuItem> menuSet=new LinkedHashSet<MenuItem>(4);
        MenuItem about=MenuItem.getAboutItem();
        MenuItem back=MenuItem.getBackHomeItem();
        MenuItem settings=MenuItem.getSettingsItem();
        MenuItem feedback=MenuItem.getFeedbackItem();
        menuSet.add(about);
        menuSet.add(back);
        menuSet.add(settings);
        menuSet.add(feedback);
        return menuSet;
    }

    @Override
    public void hide() {
        if(mMenuWindow!=null){
            mMenuWindow.dismiss();
            mMenuWindow=null;
        }
    }
    /**
     * One configured menu entry; identity is its id alone, which is what lets LinkedHashSet drop
     * duplicate ids.
     */
    private static class MenuItem {
        public static final String MENU_ABOUT="gmuAbout";
        public static final String MENU_BACK="gmuBackHome";
        public static final String MENU_SETTINGS="gmuSettings";
        public static final String MENU_FEEDBACK="gmuFeedback";
        private String id;
        private String text;
        private String icon;
        private String action;
        private boolean disabled;

        public MenuItem(){
        }

        public MenuItem(String id){
            this.id=id;
        }
        public String getId() {
            // Getters turn null into an empty string, so callers can compare and call string
            // methods without null checks.
            return id==null?"":id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public boolean isDisabled() {
            return disabled;
        }

        public void setDisabled(boolean disabled) {
            this.disabled = disabled;
        }

        public String getText() {
            return text==null?"":text;
        }

        public void setText(String text) {
            this.text = text;
        }

        public String getIcon() {
            return icon==null?"":icon;
        }

        public void setIcon(String icon) {
            this.icon = icon;
        }

        public String getAction() {
            return action==null?"":action;
        }

        public void setAction(String action) {
            this.action = action;
        }

        public boolean isJsCoreAction(){
            return getAction().startsWith("jscore://");
        }

        public String getActionName(){
            return getAction().substring(9);
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            MenuItem menuItem = (MenuItem) o;

            if (!getId().equals(menuItem.getId())) return false;

            return true;
        }

        @Override
        public int hashCode() {
            // Hashes the same normalised id used by equals, keeping the two consistent for
            // LinkedHashSet.
            return getId().hashCode();
        }

        /**
         * Factories for the built-in entries; they carry only an id, since show() supplies the
         * icons and labels for these ids itself.
         */
        public static MenuItem getAboutItem(){
            return new MenuItem(MenuItem.MENU_ABOUT);
        }

        public static MenuItem getBackHomeItem(){
            return new MenuItem(MenuItem.MENU_BACK);
        }

        public static MenuItem getSettingsItem(){
            return new MenuItem(MenuItem.MENU_SETTINGS);
        }

        public static MenuItem getFeedbackItem(){
            return new MenuItem(MenuItem.MENU_FEEDBACK);
        }


    }
}
