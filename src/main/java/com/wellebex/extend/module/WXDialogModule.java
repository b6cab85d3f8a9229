/*
 * Shows alert and confirm dialogs for JS with StandardDialog, configured from the options map:
 * title, bold title, message with optional clickable links, left alignment, and button texts and
 * colors. Both entry points share showModal; only confirm also sets up a cancel button. The dialog
 * listener maps the button event to ok, cancel or dismiss, closes the dialog and answers the JS
 * callback once. Link taps answer the same callback with a click result and keep it alive, so they
 * can report several times before a button closes the dialog.
 */
package com.wellebex.extend.module;

import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.wellebex.extend.view.StandardDialog;

import java.util.HashMap;
import java.util.Map;

import org.apache.weex.annotation.JSMethod;
import org.apache.weex.bridge.JSCallback;
import org.apache.weex.common.WXModule;
import org.apache.weex.utils.WXResourceUtils;
import org.apache.weex.utils.WXUtils;

public class WXDialogModule extends WXModule{

    /**
     * Result strings sent to JS for the three dialog events.
     */
    static private final String DIALOG_OK = "ok";
    static private final String DIALOG_CANCEL = "cancel";
    static private final String DIALOG_DISMISS = "dismiss";

    @JSMethod(uiThread = true)
    public void alert(Map options, JSCallback callback) {
        showModal(options, "alert", callback);
    }

    @JSMethod(uiThread = true)
    public void confirm(Map options, JSCallback callback) {
        showModal(options, "confirm", callback);
    }

    private void showModal(Map options, String method, final JSCallback callback) {
        // The dialog is built on the calling thread, which is the UI thread for both methods.
        final StandardDialog dlg = new StandardDialog(mWXSDKInstance.getContext());
        // The title defaults to empty text, and titleFontBold defaults to true.
        dlg.setTitle(WXUtils.getString(options.get("title"), ""));
        dlg.setTitleFontBold(WXUtils.getBoolean(options.get("titleFontBold"), true));
        setContent(options, dlg, callback);
        // alignLeft defaults to true, so text is left aligned unless JS passes false.
        boolean alignLeft = WXUtils.getBoolean(options.get("alignLeft"), true);
        if(alignLeft) {
            dlg.setTextLeft();
        }
        if ("confirm".equals(method)) {
            // Only confirm sets the cancel label and color, with the defaults given here when
            // options omit them.
            dlg.setNoShow(true);
            dlg.setCancleTxt(WXUtils.getString(options.get("cancelText"), "取消"));
            dlg.setCancleTxtColor(WXResourceUtils.getColor(WXUtils.getString(options.get("cancelTextColor"), "#666666")));
        }
        // The OK label and color apply to both methods; color strings are parsed by
        // WXResourceUtils.getColor.
        dlg.setSubmitTxt(WXUtils.getString(options.get("okText"), "确定"));
        dlg.setSubmitTxtColor(WXResourceUtils.getColor(WXUtils.getString(options.get("okTextColor"), "#4A90E2")));
        dlg.setListener(new StandardDialog.DialogListener() {
            @Override
            public void onDlgEvent(StandardDialog dlg, int dlgType, int eventCode,
                                   Object... param) {
                Map<String, Object> result = new HashMap<String, Object>();
                result.put("success", true);
                // event codes: 1 cancel, 2 ok, 3 dismiss
                switch(eventCode) {
                    case StandardDialog.DialogListener.SUBMIT:
                        result.put("result", DIALOG_OK);//action: dismiss, ok, cancle
                        break;
                    case StandardDialog.DialogListener.DISMISS:
                        result.put("result", DIALOG_DISMISS);//action: dismiss, ok, cancle
                        break;
                    case StandardDialog.DialogListener.CANCEL:
                        result.put("result", DIALOG_CANCEL);
                        break;
                    // An unknown event code still answers with success true but no result key.
                    default:
                        break;
                }
                // Dismissed before the callback so JS sees the dialog already closed; the listener
                // goes first, so this dismissal does not answer the one-shot callback again.
                dlg.setListener(null);
                dlg.dismiss();
                // Without a callback the dialog still closes; nothing is reported.
                if(callback!=null){
                    callback.invoke(result);
                }
            }
        });

        dlg.show();
    }

    private void setContent(Map options, StandardDialog dialog, final JSCallback callback){
        // The message stays the full plain text; links only color parts of it and make them
        // clickable.
        String defultContent = WXUtils.getString(options.get("message"), "");
        if(options.get("links")!= null){
            SpannableStringBuilder spannablestring = new SpannableStringBuilder();
            spannablestring.append(defultContent);
            try{
                JSONArray array = (JSONArray)options.get("links");
                for(int i = 0;i < array.size(); i++){
                    final int linkIndex = i;
                    JSONObject item = array.getJSONObject(i);
                    String link = item.getString("text");
                    // Only the first occurrence of each link text gets a span, and a text not
                    // found is skipped. E.g. message "Read terms and terms" with link "terms"
                    // spans characters 5 to 10.
                    int start = defultContent.indexOf(link);
                    if(start >= 0){
                        final int color = WXResourceUtils.getColor(item.getString("color"));
                        spannablestring.setSpan(new ClickableSpan() {
                            @Override
                            public void onClick(View widget) {
                                Map<String, Object> result = new HashMap<String, Object>();
                                result.put("success", true);
                                result.put("result", "click");
                                // JS receives the link's position in the links array, not its
                                // text.
                                result.put("data", linkIndex);
                                if(callback!=null){
                                    // Kept alive so that after link clicks the button result can
                                    // still reach this callback.
                                    callback.invokeAndKeepAlive(result);
                                }
                            }

                            @Override
                            public void updateDrawState(TextPaint ds) {
                                super.updateDrawState(ds);
                                ds.setColor(color);
                                // Link text takes the given color and drops the default underline.
                                ds.setUnderlineText(false);
                            }
                        }, start, start + link.length(), 0);
                    }
                }
            }catch (JSONException e) {
                // A JSON error stops adding spans, but the finally block still sets the content
                // with the spans already added.
                e.printStackTrace();
            } finally {
                dialog.setContent(spannablestring);
            }
        } else {
            dialog.setContent(defultContent);
        }

    }
}
