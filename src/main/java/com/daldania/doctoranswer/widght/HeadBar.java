/*
 * A header bar that inflates the head_view layout into itself and offers setters for its left back
 * button, centre title and right button. Each constructor stores the context and then runs
 * initSelf, so the three child fields are set before any setter can be called. By default the back
 * button finishes the hosting Activity. The setters restyle the children, replace that listener or
 * toggle visibility.
 */
package com.daldania.doctoranswer.widght;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.daldania.doctoranswer.R;

public class HeadBar extends RelativeLayout {
    private Button btnBack;
    private TextView tvTitle;
    private Button btnOther;
    /**
     * Kept for the back button's default action, which casts it to Activity.
     */
    private Context context;
    public HeadBar(Context context) {
        super(context);
        this.context = context;
        initSelf();
    }

    public HeadBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initSelf();
    }

    public HeadBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        initSelf();
    }
    private void initSelf() {
        ((LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.head_view, this);
        btnBack = (Button) findViewById(R.id.headbar_left_btn);
        tvTitle = (TextView) findViewById(R.id.headbar_title);
        btnOther=(Button)findViewById(R.id.headbar_right_btn);
        setPadding(0, 0, 0, 0);
        // 点击返回销毁当前活动
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((Activity) context).finish();


            }
        });

    }


    /**
     * 左上按钮添加背景
     *
     * @param resid
     * @param text
     * @param listener
     */
    public void setBackBtnBg(int resid, int text, View.OnClickListener listener) {

        // Unlike the two-argument overload, this replaces the current back listener, including the
        // default finish, and sets zero padding without touching the text colour.
        btnBack.setVisibility(View.VISIBLE);
        btnBack.setBackgroundResource(resid);
        btnBack.setPadding(0, 0, 0, 0);
        btnBack.setText(text);
        btnBack.setOnClickListener(listener);//添加事件
        // Clearing compound drawables leaves the background resource as the button's only image.
        btnBack.setCompoundDrawables(null,null,null,null);
    }

    /**
     * 隐藏返回按钮
     * @param unShow
     */

    public void setReturnBtnGone(boolean unShow){

        // GONE rather than INVISIBLE, so the hidden button takes no layout space.
        if(unShow){
            btnBack.setVisibility(View.GONE);
        }else{
            btnBack.setVisibility(View.VISIBLE);
        }

    }
    /**
     * 给返回按钮（热点区域）设置事件监听器
     *
     * @param listener
     */
    public void setBackBtnListener(View.OnClickListener listener) {
        btnBack.setOnClickListener(listener);

    }

    /**
     * 左上按钮添加背景
     *
     * @param resid
     * @param text

     */
    public void setBackBtnBg(int resid, int text) {

        // Keeps the current click listener, so the default finish action stays unless it was
        // replaced, and adds an 8-pixel left inset and white text.
        btnBack.setVisibility(View.VISIBLE);
        btnBack.setBackgroundResource(resid);
        btnBack.setPadding(8, 0, 0, 0);
        btnBack.setText(text);
        btnBack.setTextColor(Color.WHITE);
        btnBack.setCompoundDrawables(null,null,null,null);
    }

    /**
     * 添加中间背景
     *
     * @param resid
     */
    public void setTitleTvBg(int resid) {
        tvTitle.setBackgroundResource(resid);

    }

    /**
     * 添加中间文字
     *
     * @param text
     */
    public void setTitleTvString(String text) {
        tvTitle.setText(text);
    }

    /**
     * 添加中间文字
     *
     * @param text
     */
    public void setTitleTvString(int text) {
        tvTitle.setText(text);
    }

    /**
     * 添加右上角文字
     *
     * @param text
     */
    public void setOtherBtnText(String text) {
        // Changes only the text and does not make the button visible or attach a listener.
        btnOther.setText(text);

    }

    /**
     * 添加中间文字
     *
     * @param text
     */
    public void setTitleTvString(String text, float sise) {
        tvTitle.setText(text);
        // TextView.setTextSize(float) treats this size as scaled pixels (sp).
        tvTitle.setTextSize(sise);
    }


    /**
     * 右侧按钮添加点击事件背景
     */
    public void setOtherBtnBg(int id, int name,
                              OnClickListener clickListener) {
        btnOther.setBackgroundResource(id);
        // Sets the background, then delegates so the text, listener and visibility are applied the
        // same way as in setOtherBtnText.
        setOtherBtnText(name, clickListener);

    }

    /**
     * 右侧按钮可否点击
     */
    public void setOtherBtnEnable(boolean clickEnable) {
        btnOther.setEnabled(clickEnable);


    }


    /**
     * 右侧文字添加点击事件监听
     *
     * @param name
     * @param clickListener
     */
    public void setOtherBtnText(int name, OnClickListener clickListener) {
        btnOther.setText(name);
        btnOther.setOnClickListener(clickListener);
        // This method, also reached through setOtherBtnBg, is the only one that makes the right
        // button visible.
        btnOther.setVisibility(View.VISIBLE);

    }


    public Button getBtnBack() {
        return btnBack;
    }

    public void setBtnBack(Button btnBack) {
        // Only swaps the field: the inflated button stays in the layout, and later setters act on
        // the passed button instead.
        this.btnBack = btnBack;
    }
}
