/*
 * A compound widget that shows a value as plain text and swaps it for an input row when the text
 * is tapped. Tapping copies the shown text into the input, focuses it and opens the soft keyboard.
 * Losing focus or pressing Done copies the input back and restores the text view. The isFocus flag
 * is set in onFocusChange and read by the text watcher, so the clear button shows only while the
 * input is focused and not empty. setNoInputIp locks the text against taps, and setInputIp unlocks
 * it.
 */
package com.brivatia.peanuthull.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Editable;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brivatia.peanuthull.R;
import com.brivatia.peanuthull.utils.KeyboardUtils;
import com.brivatia.peanuthull.utils.UIUtils;
import com.brivatia.peanuthull.wrapper.TextChangeWrapper;

public class EditIpView extends LinearLayout implements View.OnClickListener, View.OnFocusChangeListener, TextView.OnEditorActionListener {

    private View mView;
    private TextView tv_detail_ip;
    private LinearLayout ll_edit;
    private EditText et_edit_ip;
    private FrameLayout iv_clear_edit;
    /**
     * Mirrors the input's focus state and decides whether the text watcher may show the clear
     * button.
     */
    private boolean isFocus = false;
    private String title_text;


    public EditIpView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    public EditIpView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public EditIpView(Context context) {
        this(context, null);
    }

    /**
     * 初始化布局
     *
     * @param context
     */
    private void init(Context context, AttributeSet attrs) {
        // With this view as the root, the layout is attached as its children, so the later
        // findViewById calls search this widget.
        mView = LayoutInflater.from(context).inflate(R.layout.layout_edit_ip, this);
        // The attributes must be read before initView, which puts title_text on the title; the
        // watcher is added last because it needs et_edit_ip.
        initTypedArray(context, attrs);
        initView();
        addTextWatcher();
    }

    /**
     * 得到自定义属性
     *
     * @param context
     * @param attrs
     */
    private void initTypedArray(Context context, AttributeSet attrs) {
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.EditIpView);
        // If the attribute is not set, this is null and the title shows empty.
        title_text = typedArray.getString(R.styleable.EditIpView_title_text);
        typedArray.recycle();
    }

    /**
     * 初始化控件
     */
    private void initView() {
        TextView tv_title_ip = mView.findViewById(R.id.tv_title);
        tv_detail_ip = mView.findViewById(R.id.tv_detail_ip);
        ll_edit = mView.findViewById(R.id.ll_edit);
        et_edit_ip = mView.findViewById(R.id.et_edit_ip);
        iv_clear_edit = mView.findViewById(R.id.iv_clear_edit);

        tv_title_ip.setText(title_text);
        //添加监听
        tv_detail_ip.setOnClickListener(this);
        iv_clear_edit.setOnClickListener(this);
        et_edit_ip.setOnFocusChangeListener(this);
        et_edit_ip.setOnEditorActionListener(this);


    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_detail_ip:
                final String tv_detail_ip_string = tv_detail_ip.getText().toString();
                tv_detail_ip.setVisibility(GONE);
                ll_edit.setVisibility(VISIBLE);
                // Focus is requested before setText so that the watcher, which checks isFocus, can
                // show the clear button for the copied text.
                et_edit_ip.requestFocus();
                et_edit_ip.setCursorVisible(true);
                et_edit_ip.setText(tv_detail_ip_string);
                et_edit_ip.setSelection(tv_detail_ip_string.length());
                KeyboardUtils.showSoftInput(et_edit_ip);
                break;
            case R.id.iv_clear_edit:
                // Clearing fires the watcher with empty text, which hides the clear button.
                et_edit_ip.setText("");
                break;
        }
    }

    /**
     * 根据焦点和输入内容显示或隐藏清除按钮
     */
    private void addTextWatcher() {
        et_edit_ip.addTextChangedListener(new TextChangeWrapper() {
            @Override
            public void afterTextChanged(Editable s) {
                // The clear button is shown only when the input is both focused and non-empty.
                if (!isFocus || s.length() <= 0) {
                    iv_clear_edit.setVisibility(View.GONE);
                } else {
                    iv_clear_edit.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        isFocus = hasFocus;
        // On focus loss the input is emptied, and the shown text changes only if something was
        // typed, so an empty input keeps the previous value.
        if (!hasFocus) {
            //去掉输入框内容，切换详情框
            ll_edit.setVisibility(GONE);
            tv_detail_ip.setVisibility(VISIBLE);
            String editTextIp = et_edit_ip.getText().toString();
            // This also fires the watcher; isFocus is already false, so the clear button hides.
            et_edit_ip.setText("");
            if (editTextIp.length() > 0) {
                tv_detail_ip.setText(editTextIp);
            }

        }
        // Runs on both gaining and losing focus; theme model 0 picks the light colour and any
        // other value picks the dark one.
        et_edit_ip.setTextColor(UIUtils.getAppThemeModel(getContext()) == 0 ? getResources().getColor(R.color.text_color_22) : getResources().getColor(R.color.text_color_22_dark));
    }

    /**
     * 监听软键盘动态
     *
     * @param v
     * @param actionId
     * @param event
     */
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Only Done is handled and consumed; other actions return false so default handling goes
        // on.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            clickActionDown();
            return true;
        }
        return false;
    }

    ///////////////////////////公共方法////////////////////////////////////

    /**
     * 方便外界初始化设置显示内容
     *
     * @param text 要设置的内容
     */
    public void setDetailIp(String text) {
        tv_detail_ip.setText(text);
    }

    /**
     * @return 显示框的内容
     */
    public String getDetailIp() {
        return tv_detail_ip.getText().toString().trim();
    }

    public boolean isLLEditShow() {
        // isShown is false unless ll_edit and every ancestor are visible and attached, so it can
        // be false while ll_edit itself is VISIBLE.
        return ll_edit.isShown();
    }

    /**
     * 不允许手动输入
     *
     * @param str 要显示的内容
     */
    public void setNoInputIp(String str) {
        // Forces display mode and makes taps on the text do nothing, so the user cannot reach the
        // edit row.
        ll_edit.setVisibility(View.GONE);
        tv_detail_ip.setVisibility(View.VISIBLE);
        tv_detail_ip.setText(str);
        tv_detail_ip.setEnabled(false);
        tv_detail_ip.setClickable(false);
    }

    /**
     * 允许手动输入
     */
    public void setInputIp() {
        // Only restores tapping; it neither opens the input nor changes the text.
        tv_detail_ip.setEnabled(true);
        tv_detail_ip.setClickable(true);
    }

    /**
     * 代码模拟点击事件
     */
    public void textDetailClick() {
        tv_detail_ip.performClick();
    }

    /**
     * 完成输入，切换回详情框并隐藏键盘
     */
    public void clickActionDown() {
        // The input is copied even when empty, so Done on an empty input blanks the shown text,
        // unlike focus loss, which keeps the old value.
        String editTextIp = et_edit_ip.getText().toString();
        ll_edit.setVisibility(GONE);
        tv_detail_ip.setVisibility(VISIBLE);
        tv_detail_ip.setText(editTextIp);
        hideKeyboard();
    }

    /**
     * 手动隐藏键盘
     */
    public void hideKeyboard() {
        KeyboardUtils.hideSoftInput(et_edit_ip);
    }
}
