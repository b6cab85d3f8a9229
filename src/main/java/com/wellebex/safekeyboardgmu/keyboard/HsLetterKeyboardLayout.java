/*
 * Builds a QWERTY-style soft keyboard in code: three rows of letter keys, with shift and delete at
 * the ends of the third row, and a bottom row of mode-switch keys around a centre label, all sized
 * from the width the parent gives this view. Construction waits for the first onMeasure with an
 * exact, non-zero width, so every setter (type flags, centre text or bitmap, click effect,
 * shuffle-on-appear) must be called before that pass to take effect. Every key sends its click
 * through this view's onClick to one external listener, which tells keys apart by tag: the letter
 * itself, or a "func..." string for function keys. The 26 letter buttons are kept in normalBtnList
 * so they can later be shuffled or switched between cases, and the delete key also reports
 * long-press start and release to an OnDeleteEventListener.
 */
package com.wellebex.safekeyboardgmu.keyboard;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.wellebex.safekeyboardgmu.R;

import java.util.ArrayList;
import java.util.Random;

/**
 * Implements OnClickListener itself so all keys share one handler that forwards to the listener
 * given to setOnBtnClickListener.
 */
public class HsLetterKeyboardLayout extends LinearLayout implements View.OnClickListener {

    /**
     * Bit flags combined into typeFlag; the values 1, 2 and 4 can be OR-ed together. Only the
     * number and symbol bits are tested when building, and the letter rows are built whatever
     * typeFlag holds.
     */
    public static final int TYPE_LETTER = 0x01;//字母键盘
    public static final int TYPE_NUMBER = 0x01 << 1;//数字键盘
    public static final int TYPE_SYMBOL = 0x01 << 2;

    /**
     * Width in pixels taken from the first exact measure spec; it stays 0 until then, and a
     * non-zero value is what stops onMeasure from building the keyboard a second time.
     */
    private int layoutWidth;
    /**
     * 控制启动的键盘类型 二进制位 0 标准键盘 1 数字键盘 2 符号键盘
     */
    private int typeFlag = TYPE_LETTER;

    /**
     * Receives every key click; while it is null, clicks are dropped.
     */
    private View.OnClickListener onClickListener;

    /**
     * Letters for the three rows in on-screen order; each letter is used both as the button text
     * and as its tag.
     */
    private String[] row1Str = {"q", "w", "e", "r", "t", "y", "u", "i", "o", "p"};
    private String[] row2Str = {"a", "s", "d", "f", "g", "h", "j", "k", "l"};
    private String[] row3Str = {"z", "x", "c", "v", "b", "n", "m"};
    private String centerText;
    /**
     * Holds the 26 letter buttons in row order (10 + 9 + 7); shuffling and case changes act on
     * this list only, so function keys never move or change case.
     */
    private ArrayList<Button> normalBtnList = new ArrayList<>(24); //用于乱序功能
    private Bitmap centerBitmap = null;
    /**
     * Read while each button is built: true gives keys the selector backgrounds with a pressed
     * state, false gives the plain shape backgrounds.
     */
    private boolean clickEffect = true;
    /**
     * When true, initKeyboardView shuffles the letters once, right after all rows are added.
     */
    private boolean disorderOnAppear = false;

    public HsLetterKeyboardLayout(Context context) {
        super(context);
        init();
    }

    public HsLetterKeyboardLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public HsLetterKeyboardLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Rows are stacked top to bottom; their content is added later by initKeyboardView.
     */
    private void init() {
        setOrientation(VERTICAL);
    }

    public void setOnBtnClickListener(View.OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // A non-zero layoutWidth means the views already exist. Width modes other than EXACTLY
        // never trigger a build.
        if (layoutWidth == 0) {
            int widthMode = MeasureSpec.getMode(widthMeasureSpec);
            int widthSize = MeasureSpec.getSize(widthMeasureSpec);
            if (widthMode == MeasureSpec.EXACTLY) {
                layoutWidth = widthSize;
                // In the layout editor all three keyboard types are switched on, so the preview
                // shows the bottom row with both mode keys.
                if (isInEditMode()) {
                    this.typeFlag = TYPE_LETTER | TYPE_NUMBER | TYPE_SYMBOL;
                }
                // A zero width is stored but leaves layoutWidth at 0, so a later measure with a
                // real width still builds the keyboard.
                if (widthSize > 0) {
                    initKeyboardView();
                }
            }
        }
    }

    /**
     * A 2dp shadow depth converted to pixels when the view is constructed, used for the shift and
     * delete keys. It is applied only on API 21 and above.
     */
    float elevation = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getResources().getDisplayMetrics());

    /**
     * 初始化键盘界面
     */
    public void initKeyboardView() {
        setBackgroundColor(ContextCompat.getColor(getContext(), R.color.hlskb_bg));

        // Sizes are dp converted to pixels for the current density. Horizontal padding is twice
        // the vertical padding, which is why the widths below subtract 2 * 2 * layoutPadding. Rows
        // are 8dp taller than keys, and CENTER_VERTICAL keeps each key in the middle of its row.
        float layoutPadding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());
        float buttonMarginRight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, getResources().getDisplayMetrics());
        float buttonHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 44, getResources().getDisplayMetrics());
        float rowHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 52, getResources().getDisplayMetrics());   // 每行键盘的height
        setPadding((int) (2 * layoutPadding), (int) layoutPadding, (int) (2 * layoutPadding), (int) layoutPadding);

        LinearLayout row1Ll = new LinearLayout(getContext());
        styleRowLl(row1Ll);
        Button btn;
        // One key width serves all three letter rows: the inner width minus nine gaps, split over
        // ten keys. At density 3 with layoutWidth 1080, padding is 12 and the gap is 18, so (1080
        // - 48 - 162) / 10 = 87 px. Row 2 reuses this width, so its nine keys make a narrower row,
        // which the shared row params centre.
        float btnWidth = (layoutWidth - 2 * 2 * layoutPadding - (row1Str.length - 1) * buttonMarginRight) / row1Str.length;
        for (String value : row1Str) {
            btn = new Button(getContext());
            btn.setText(value);
            // The tag carries the key's value to the click listener; the shuffle and case methods
            // keep it in step with the text.
            btn.setTag(value);
            styleCommonBtn(btn);

            LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams((int) btnWidth, (int) buttonHeight);
            params1.gravity = Gravity.CENTER_VERTICAL;
            row1Ll.addView(btn, params1);
            btn.setOnClickListener(this);
            normalBtnList.add(btn);
        }

        LinearLayout row2Ll = new LinearLayout(getContext());
        styleRowLl(row2Ll);
        for (String value : row2Str) {
            btn = new Button(getContext());
            btn.setText(value);
            btn.setTag(value);
            styleCommonBtn(btn);

            LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams((int) btnWidth, (int) buttonHeight);
            params1.gravity = Gravity.CENTER_VERTICAL;
            row2Ll.addView(btn, params1);
            btn.setOnClickListener(this);
            normalBtnList.add(btn);
        }

        LinearLayout row3Ll = new LinearLayout(getContext());
        styleRowLl(row3Ll);
        // Half of the width left in row 3 after eight gaps between its nine children, seven letter
        // keys and two square function keys of side buttonHeight. With the same numbers, (1080 -
        // 48 - 144 - 609 - 264) / 2 = 7.5, cast to 7 px. It goes to the right of shift and the
        // left of delete, so the letters sit in the middle.
        float row3MarginLeft = (layoutWidth - 2 * 2 * layoutPadding - (row3Str.length + 1) * buttonMarginRight
                - row3Str.length * btnWidth - buttonHeight * 2) / 2;
        // 组装shift键
        ImageButton shiftBtn = new ImageButton(getContext());
        shiftBtn.setImageResource(R.drawable.hlskb_icon_shift);
        shiftBtn.setPadding((int) layoutPadding, (int) layoutPadding, (int) layoutPadding, (int) layoutPadding);
        styleFunctionImageBtn(shiftBtn);
        // funcShift only reports the click; changing case is up to the listener, which can call
        // turnUpperCase or turnLowCase.
        shiftBtn.setTag("funcShift");
        shiftBtn.setOnClickListener(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            shiftBtn.setElevation(elevation);
        }

        // The shift and delete keys are square, with both sides set to buttonHeight.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int) buttonHeight, (int) buttonHeight);
        params.setMargins(0, 0, (int) row3MarginLeft, 0);
        params.gravity = Gravity.CENTER_VERTICAL;
        row3Ll.addView(shiftBtn, params);
        for (String value : row3Str) {
            btn = new Button(getContext());
            btn.setText(value);
            btn.setTag(value);
            styleCommonBtn(btn);

            LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams((int) btnWidth, (int) buttonHeight);
            params1.gravity = Gravity.CENTER_VERTICAL;
            row3Ll.addView(btn, params1);
            btn.setOnClickListener(this);
            normalBtnList.add(btn);
        }
        //组装删除键
        ImageButton deleteBtn = new ImageButton(getContext());
        deleteBtn.setImageResource(R.drawable.hlskb_icon_delete);
        deleteBtn.setPadding((int) layoutPadding, (int) layoutPadding, (int) layoutPadding, (int) layoutPadding);
        styleFunctionImageBtn(deleteBtn);
        deleteBtn.setTag("funcDelete");
        deleteBtn.setOnClickListener(this);
        // Returning true consumes the long press, so no funcDelete click follows when the finger
        // lifts.
        deleteBtn.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (null != onDeleteEventListener) {
                    onDeleteEventListener.startSerialDelete();
                }
                return true;
            }

        });
        deleteBtn.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // ACTION_UP or ACTION_CANCEL stops continuous delete. Returning false keeps the normal click
                // and long-click handling working, so a long press starts deletion here and
                // lifting the finger or a cancelled gesture ends it.
                if ((event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)
                        && null != onDeleteEventListener) {
                    onDeleteEventListener.stopDelete();
                }
                return false;
            }
        });
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            deleteBtn.setElevation(elevation);
        }

        LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams((int) buttonHeight, (int) buttonHeight);
        params2.setMargins((int) row3MarginLeft, 0, 0, 0);
        params2.gravity = Gravity.CENTER_VERTICAL;
        row3Ll.addView(deleteBtn, params2);


        //func按钮行
        LinearLayout funcBtnLl = new LinearLayout(getContext());

        funcBtnLl.setOrientation(HORIZONTAL);
        // Mode-switch keys have a fixed width of 72dp, while letter keys scale with layoutWidth.
        float funcBtnWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 72, getResources().getDisplayMetrics());


        float textWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getResources().getDisplayMetrics());
        float editBtnMaxWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 155, getResources().getDisplayMetrics());

        int editBtnPaddingLeft = 0;
        // The centre label takes the inner width minus two 72dp keys and two 12dp allowances,
        // which equal the 2 * buttonMarginRight margins set on the centre view. At density 3 and
        // 1080 px this is 1080 - 48 - 432 - 72 = 528 px.
        float editBtnWidth = layoutWidth - 2 * 2 * layoutPadding - 2 * funcBtnWidth - 2 * textWidth;
        // Beyond 155dp the bitmap is inset rather than given the full width: 528 px against a 465
        // px cap leaves (528 - 465) / 2 = 31 px of padding on each side. Only the image variant
        // uses this padding.
        if (editBtnWidth > editBtnMaxWidth) {
            editBtnPaddingLeft = (int) ((editBtnWidth - editBtnMaxWidth) / 2);
        }
        // With both modes enabled the row reads 123, centre, #+- and has no return key. Otherwise
        // it holds whichever mode keys are enabled, then the centre, then return.
        if (enableNumberKeyboard() && enableSymbolKeyboard()) {
            Button numberBtn = new Button(getContext());
            styleFunctionBtn(numberBtn);
            numberBtn.setText("123");
            numberBtn.setTag("funcChangeNumber");
            numberBtn.setOnClickListener(this);
            LinearLayout.LayoutParams params3 = new LinearLayout.LayoutParams((int) funcBtnWidth, (int) buttonHeight);
            params3.gravity = Gravity.CENTER_VERTICAL;
            funcBtnLl.addView(numberBtn, params3);


            // The centre view gets no click listener and uses the disabled-style background, so it
            // is a label and not a key. A bitmap takes precedence over centerText.
            if (null != centerBitmap) {  //携带图片的按钮
                ImageView spaceImg = new ImageView(getContext());
                spaceImg.setBackgroundResource(R.drawable.hlskb_selecter_button_disable);
                spaceImg.setImageBitmap(centerBitmap);
                spaceImg.setPadding(editBtnPaddingLeft, (int) buttonHeight / 4, editBtnPaddingLeft, (int) buttonHeight / 4);
                LinearLayout.LayoutParams params4 = new LinearLayout.LayoutParams((int) editBtnWidth, (int) buttonHeight);
                params4.setMargins((int) (buttonMarginRight * 2), 0, (int) (buttonMarginRight * 2), 0);
                params4.gravity = Gravity.CENTER_VERTICAL;
                funcBtnLl.addView(spaceImg, params4);
            } else {  //纯文字按钮
                TextView spaceTv = new TextView(getContext());
                spaceTv.setBackgroundResource(R.drawable.hlskb_selecter_button_disable);
                // A null centerText leaves the label empty.
                spaceTv.setText(centerText);
                spaceTv.setTextColor(ContextCompat.getColor(getContext(), R.color.hlskb_text_black));
                spaceTv.setGravity(Gravity.CENTER);
                spaceTv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
                LinearLayout.LayoutParams params4 = new LinearLayout.LayoutParams((int) editBtnWidth, (int) buttonHeight);
                params4.setMargins((int) (buttonMarginRight * 2), 0, (int) (buttonMarginRight * 2), 0);
                params4.gravity = Gravity.CENTER_VERTICAL;
                funcBtnLl.addView(spaceTv, params4);
            }


            Button symbolBtn = new Button(getContext());
            styleFunctionBtn(symbolBtn);
            symbolBtn.setText("#+-");
            symbolBtn.setTag("funcChangeSymbol");
            symbolBtn.setOnClickListener(this);
            LinearLayout.LayoutParams params5 = new LinearLayout.LayoutParams((int) funcBtnWidth, (int) buttonHeight);
            params5.gravity = Gravity.CENTER_VERTICAL;
            funcBtnLl.addView(symbolBtn, params5);
        } else {
            if (enableNumberKeyboard()) {
                Button numberBtn = new Button(getContext());
                styleFunctionBtn(numberBtn);
                numberBtn.setText("123");
                numberBtn.setTag("funcChangeNumber");
                numberBtn.setOnClickListener(this);
                LinearLayout.LayoutParams params3 = new LinearLayout.LayoutParams((int) funcBtnWidth, (int) buttonHeight);
                params3.gravity = Gravity.CENTER_VERTICAL;
                funcBtnLl.addView(numberBtn, params3);
            }
            if (enableSymbolKeyboard()) {
                Button symbolBtn = new Button(getContext());
                styleFunctionBtn(symbolBtn);
                symbolBtn.setText("#+-");
                symbolBtn.setTag("funcChangeSymbol");
                symbolBtn.setOnClickListener(this);
                LinearLayout.LayoutParams params3 = new LinearLayout.LayoutParams((int) funcBtnWidth, (int) buttonHeight);
                params3.gravity = Gravity.CENTER_VERTICAL;
                funcBtnLl.addView(symbolBtn, params3);
            }
            if (null != centerBitmap) {  //携带图片的按钮
                ImageView spaceImg = new ImageView(getContext());
                spaceImg.setBackgroundResource(R.drawable.hlskb_selecter_button_disable);
                spaceImg.setImageBitmap(centerBitmap);
                spaceImg.setPadding(editBtnPaddingLeft, (int) buttonHeight / 4, editBtnPaddingLeft, (int) buttonHeight / 4);
                LinearLayout.LayoutParams params4 = new LinearLayout.LayoutParams((int) editBtnWidth, (int) buttonHeight);
                params4.setMargins((int) (buttonMarginRight * 2), 0, (int) (buttonMarginRight * 2), 0);
                params4.gravity = Gravity.CENTER_VERTICAL;
                funcBtnLl.addView(spaceImg, params4);
            } else {  //纯文字按钮
                TextView spaceTv = new TextView(getContext());
                spaceTv.setBackgroundResource(R.drawable.hlskb_selecter_button_disable);
                spaceTv.setText(centerText);
                spaceTv.setTextColor(ContextCompat.getColor(getContext(), R.color.hlskb_text_black));
                spaceTv.setGravity(Gravity.CENTER);
                spaceTv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
                LinearLayout.LayoutParams params4 = new LinearLayout.LayoutParams((int) editBtnWidth, (int) buttonHeight);
                params4.setMargins((int) (buttonMarginRight * 2), 0, (int) (buttonMarginRight * 2), 0);
                params4.gravity = Gravity.CENTER_VERTICAL;
                funcBtnLl.addView(spaceTv, params4);
            }
            Button returnBtn = new Button(getContext());
            styleFunctionBtn(returnBtn);
            returnBtn.setText("return");
            // setTextSize(float) uses sp, so this replaces the 18dp size set by styleFunctionBtn
            // with 18sp.
            returnBtn.setTextSize(18);
            returnBtn.setTag("funcReturn");
            returnBtn.setOnClickListener(this);
            LinearLayout.LayoutParams params3 = new LinearLayout.LayoutParams((int) funcBtnWidth, (int) buttonHeight);
            params3.gravity = Gravity.CENTER_VERTICAL;
            funcBtnLl.addView(returnBtn, params3);
        }

        // One params object is shared by all four rows: content width, 52dp height and horizontal
        // centring, which is what centres the narrower second row.
        LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, (int) (rowHeight));
        params1.gravity = Gravity.CENTER_HORIZONTAL;
        addView(row1Ll, params1);
        addView(row2Ll, params1);
        addView(row3Ll, params1);
        addView(funcBtnLl, params1);
        // Shuffling runs after every letter button is in normalBtnList, so it mixes letters across
        // all three rows.
        if (disorderOnAppear) {
            disorderKeyBoard();
        }
    }

    /**
     * 普通键的样式
     */
    private void styleCommonBtn(Button btn) {
        // The background is chosen from clickEffect when each button is built; changing
        // clickEffect later does not restyle existing keys.
        if (clickEffect) {
            btn.setBackgroundResource(R.drawable.hlskb_selecter_button);
        } else {
            btn.setBackgroundResource(R.drawable.hlskb_shape_button);
        }
        btn.setTextColor(ContextCompat.getColor(getContext(), R.color.hlskb_black));
        btn.setPadding(0, 0, 0, 0);
        btn.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 22);
        btn.setAllCaps(false); //将按键字母显示为小写
    }

    /**
     * 功能键的样式
     */
    private void styleFunctionBtn(Button btn) {
        if (clickEffect) {
            btn.setBackgroundResource(R.drawable.hlskb_selecter_function_button);
        } else {
            btn.setBackgroundResource(R.drawable.hlskb_shape_function_button);
        }
        btn.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
        btn.setPadding(0, 0, 0, 0);
        btn.setTextColor(ContextCompat.getColor(getContext(), R.color.hlskb_text_black));
        btn.setAllCaps(false);
    }

    private void styleFunctionImageBtn(ImageButton imageButton) {
        if (clickEffect) {
            imageButton.setBackgroundResource(R.drawable.hlskb_selecter_function_button);
        } else {
            imageButton.setBackgroundResource(R.drawable.hlskb_shape_function_button);
        }
    }

    private void styleRowLl(LinearLayout linearLayout) {
        linearLayout.setOrientation(HORIZONTAL);
        // SHOW_DIVIDER_MIDDLE draws the divider only between neighbouring keys, never at the ends
        // of a row, which matches the n - 1 gaps the width formulas subtract.
        linearLayout.setDividerDrawable(ContextCompat.getDrawable(getContext(), R.drawable.hlskb_shape_keyboard_divider_6));
        linearLayout.setShowDividers(SHOW_DIVIDER_MIDDLE);
    }

    /**
     * Replaces every flag, so setKeyboardType(TYPE_NUMBER) leaves typeFlag at 2. Returns this so
     * calls can be chained, and it must run before the first build.
     */
    public HsLetterKeyboardLayout setKeyboardType(int flag) {
        typeFlag = flag;
        return this;
    }

    /**
     * Adds bits without clearing the others: from the default TYPE_LETTER (1), enabling
     * TYPE_SYMBOL gives 1 | 4 = 5.
     */
    public HsLetterKeyboardLayout enableKeyboardType(int flag) {
        typeFlag = typeFlag | flag;
        return this;
    }

    public void setCenterText(String centerText) {
        this.centerText = centerText;
    }

    public void setCenterBitmap(Bitmap centerBitmap) {
        this.centerBitmap = centerBitmap;
    }

    private boolean enableNumberKeyboard() {
        // True only when the number bit is set; with typeFlag 5 this is 5 & 2 = 0, so false.
        return (typeFlag & TYPE_NUMBER) == TYPE_NUMBER;
    }

    private boolean enableSymbolKeyboard() {
        return (typeFlag & TYPE_SYMBOL) == TYPE_SYMBOL;
    }


    public void setClickEffect(boolean clickEffect) {
        this.clickEffect = clickEffect;
    }

    /**
     * Every key, letter or function, ends up here. The view passed on is the pressed button, and
     * its tag identifies the key.
     */
    @Override
    public void onClick(View view) {
        if (null != onClickListener) {
            onClickListener.onClick(view);
        }
    }

    public void setDisorderOnAppear(boolean disorderOnAppear){
        this.disorderOnAppear = disorderOnAppear;
    }


    /**
     * 键盘乱序
     */
    public void disorderKeyBoard() {
        // Shuffles values, not views: text and tag are swapped while each Button keeps its place
        // and its click listener. Because rand is drawn from 0 to i - 1 and never equals i, each
        // step swaps with a strictly earlier slot, so no letter stays on the key it held before
        // the call. Case travels with the text. With an empty list, as before the first build, the
        // loop does nothing.
        int rand;
        Random random = new Random();
        String tag;
        String text;
        for (int i = normalBtnList.size() - 1; i > 0; i--) {
            rand = random.nextInt(i);
            tag = normalBtnList.get(i).getTag().toString();
            text = normalBtnList.get(i).getText().toString();
            normalBtnList.get(i).setText(normalBtnList.get(rand).getText().toString());
            normalBtnList.get(i).setTag(normalBtnList.get(rand).getTag().toString());
            normalBtnList.get(rand).setText(text);
            normalBtnList.get(rand).setTag(tag);
        }
    }

    /**
     * 重置为小写的字母
     */
    public void turnLowCase() {
        // Rewrites both the text and the tag so the value a click reports matches what the key
        // shows; the positions from any earlier shuffle are kept.
        for (int i = 0; i < normalBtnList.size(); i++) {
            Button button = normalBtnList.get(i);
            button.setText(button.getText().toString().toLowerCase());
            button.setTag(button.getTag().toString().toLowerCase());
        }
    }

    /**
     * 大写字母
     */
    public void turnUpperCase() {
        // Mirrors turnLowCase. Neither method tracks state, so calling either one twice gives the
        // same result as calling it once.
        for (int i = 0; i < normalBtnList.size(); i++) {
            Button button = normalBtnList.get(i);
            button.setText(button.getText().toString().toUpperCase());
            button.setTag(button.getTag().toString().toUpperCase());
        }
    }

    /**
     * With no listener set, a long press on delete does nothing and still suppresses the click.
     */
    private OnDeleteEventListener onDeleteEventListener;

    public void setOnDeleteEventListener(OnDeleteEventListener listener) {
        this.onDeleteEventListener = listener;
    }

    /**
     * Continuous delete is driven by the holder of this listener. The layout only signals when the
     * long press starts and when the finger is lifted or the gesture is cancelled.
     */
    public interface OnDeleteEventListener {
        public void startSerialDelete();

        /**
         * Called on every ACTION_UP or ACTION_CANCEL on the delete key, including after an
         * ordinary tap, so it can arrive when no serial delete has been started.
         */
        public void stopDelete();
    }
}
