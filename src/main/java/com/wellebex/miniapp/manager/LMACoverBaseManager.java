/*
 * Keeps one registry of cover views and cover images and places each new one inside its parent.
 * createPlugin builds the view, registers it, then attaches it to a parent cover view, another
 * native plugin or the supplied container. getPlugin looks an entry up, and removePlugin drops the
 * entry and detaches its view. unregisterPlugin drops the entry both here and in
 * NativePluginManager. The single instance is created on the first getInstance call.
 */
package com.wellebex.miniapp.manager;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.wellebex.gmubase.Interface.INativePlugin;
import com.wellebex.miniapp.ui.LMACoverBaseView;
import com.wellebex.miniapp.ui.LMACoverImage;
import com.wellebex.miniapp.ui.LMACoverView;

import java.util.Hashtable;

/**
 * 原生插件管理
 */
public class LMACoverBaseManager {

    private static LMACoverBaseManager mInstance;

    private static final String PARENT_REF = "parentRef";
    private static final String TYPE_COVER_VIEW = "cover-view";
    private static final String TYPE_COVER_IMAGE = "cover-image";

    /**
     * The key is pageid + ref with no separator, so page "p1" with ref "c2" is stored under
     * "p1c2".
     */
    private Hashtable<String, LMACoverBaseView> mModuleList = null;

    private LMACoverBaseManager() {
        mModuleList = new Hashtable<>();
    }

    public static LMACoverBaseManager getInstance() {
        if (mInstance == null) {
            mInstance = new LMACoverBaseManager();
        }

        return mInstance;
    }

    public void createPlugin(Context context, NativePluginHolder holder, ViewGroup view) {
        if (context == null || holder == null || view == null) {
            return;
        }

        if (TextUtils.isEmpty(holder.ref)) {
            return;
        }

        if (!(context instanceof Activity)) {
            return;
        }
		
        // Without a parentRef entry in params, the parent lookup uses an empty ref.
        String parentRef = "";	
        if (holder.params != null && holder.params.has(PARENT_REF)) {
            parentRef = holder.params.optString(PARENT_REF);
        }

        INativePlugin parentPlugin = NativePluginManager.getInstance().getPlugin(holder.pageid, parentRef);
	
        // Any type other than cover-view or cover-image leaves child null, and the method returns
        // before registering anything.
        LMACoverBaseView child = null;
        if (TYPE_COVER_VIEW.equals(holder.type)) {
            child = new LMACoverView(context);
        } else if (TYPE_COVER_IMAGE.equals(holder.type)) {
            child = new LMACoverImage(context);
        }

        if (child == null) {
            return;
        }

        // The entry is stored before the view is created and attached.
        mModuleList.put(holder.pageid + holder.ref, child);

        // A cover-view parent receives the child through addChild, positioned by left and top
        // margins at x,y with the given size, so create gets no container.
        if (parentPlugin instanceof LMACoverView) {
            child.create(holder.type, holder.x, holder.y, holder.width, holder.height, null);

            FrameLayout.LayoutParams childParams = new FrameLayout.LayoutParams(holder.width, holder.height);
            childParams.gravity = Gravity.LEFT | Gravity.TOP;
            childParams.leftMargin = holder.x;
            childParams.topMargin = holder.y;
            ((LMACoverView) parentPlugin).addChild(child, childParams);
        } else if (parentPlugin instanceof INativePlugin) {
            child.create(holder.type, holder.x, holder.y, holder.width, holder.height, (ViewGroup) parentPlugin);
        } else {
            // Reached when no parent plugin is found, since null fails instanceof, so the supplied
            // container is used.
            child.create(holder.type, holder.x, holder.y, holder.width, holder.height, view);
        }

        // Params are applied only after the view has been placed.
        child.setParam(holder.params);

    }

    public INativePlugin getPlugin(NativePluginHolder holder) {
        if (mModuleList == null || holder == null) {
            return null;
        }

        return mModuleList.get(holder.pageid + holder.ref);
    }

    public void removePlugin(NativePluginHolder holder) {
        if (mModuleList == null || holder == null) {
            return;
        }

        LMACoverBaseView child = null;
        child = mModuleList.remove(holder.pageid + holder.ref);

        if (child == null) {
            return;
        }

        // Detaches the view from whichever container it was placed in.
        ViewGroup group = (ViewGroup) child.getParent();
        group.removeView(child);
    }

    public void unregisterPlugin(String pageId, String compRef) {
        if(mModuleList == null || TextUtils.isEmpty(pageId) || TextUtils.isEmpty(compRef)) {
            return;
        }
        // Only the registry entries are removed here, and the view stays in its container.
        mModuleList.remove(pageId + compRef);
        NativePluginManager.getInstance().removePlugin(pageId, compRef);
    }
}
