/*
 * A Button that takes its background drawable, text color and clickability from a buttonType
 * string, read from XML attributes or passed later to setButtonStyle. Most styles have two
 * variants chosen by Style.isLM(). The one-argument constructor reads no attributes, so that
 * button keeps the plain Button look until setButtonStyle is called.
 */
package com.selteto.common.style;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.Button;

import com.selteto.common.R;

/**
 * @Desc 不同风格的按钮
 */
public class StyleButton extends Button {

    public StyleButton(Context context) {
        super(context);
    }

    public StyleButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.init(context, attrs, 0);
    }

    public StyleButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.init(context, attrs, defStyle);
    }

    private void init(Context context, AttributeSet attrs, int defStyle){
        // defStyle is passed as the default style attribute, so theme values for this styleable
        // also apply.
        TypedArray attributes = context.getTheme().obtainStyledAttributes(attrs, R.styleable.StyleButton, defStyle, 0);
        String buttonType = attributes.getString(R.styleable.StyleButton_buttonType);
        // Without a buttonType attribute the button keeps its default look.
        if (buttonType != null) {
            setButtonStyle(buttonType);
        }
        // The string was already read above, because a recycled TypedArray must not be used again;
        // any exception from recycle is ignored.
        try{
            attributes.recycle();
        }catch (Exception e){

        }
    }

    /**
     * @Desc 设置自定义button的样式
     * @param buttonType 从自定义属性对象中 get 到的类型
     */
    public void setButtonStyle(String buttonType) {
        // Unknown values match no case and change nothing; a null value would throw from the
        // string switch, which init avoids by checking first.
        switch (buttonType) {
            case "general": // 一般
                setGeneralStyle();
                break;
            case "generalNew": // 一般，两种风格都使用同一背景
                setGeneralNewStyle();
                break;
            case "attention": // 注意
                setAttentionStyle();
                break;
            case "attentionUnclickable": // 注意，不可点击
                setUnClickableStyle();
                break;
            case "attentionClickable": // 注意，比上面的注意多了可点击
                setClickableStyle();
                break;
        }
    }

    /**
     * @Desc 设置一般风格的按钮
     */
    private void setGeneralStyle() {
        String color;
        int bg;
        // Color.parseColor accepts #RRGGBB and #AARRGGBB, so #CC2C2C2F is the dark grey at
        // 204/255, about 80% alpha.
        if (Style.isLM()){
            bg = R.drawable.bamboo_bg_btn_dark_lm;
            color = "#2F2F2F";
        }else{
            bg = R.drawable.bamboo_bg_btn_dark;
            color = "#CC2C2C2F";
        }
        setBackgroundResource(bg);
        setTextColor(Color.parseColor(color));
    }

    private void setGeneralNewStyle() {
        String color;
        int bg;
        if (Style.isLM()){
            bg = R.drawable.bamboo_bg_btn_dark;
            color = "#2F2F2F";
        }else{
            bg = R.drawable.bamboo_bg_btn_dark;
            color = "#CC2C2C2F";
        }
        setBackgroundResource(bg);
        setTextColor(Color.parseColor(color));
    }

    /**
     * @Desc 设置注意风格的按钮
     */
    private void setAttentionStyle() {
        String color;
        int bg;
        if (Style.isLM()){
            bg = R.drawable.bamboo_bg_btn_light_lm;
            color = "#FFFFFFFF";
        }else{
            bg = R.drawable.bamboo_bg_btn_light;
            color = "#FF6E6E71";
        }
        setBackgroundResource(bg);
        setTextColor(Color.parseColor(color));
    }

    /**
     * @Desc 设置注意风格不可点击的按钮
     */
    private void setUnClickableStyle(){
        setBackgroundResource(R.drawable.shape_btn_grey_bg);
        setTextColor(Color.parseColor("#FF8C8A8C"));
        // This only blocks clicks and leaves the enabled state alone; a later setOnClickListener
        // call makes the view clickable again.
        setClickable(false);
    }

    /**
     * @Desc 设置注意风格可点击的按钮
     */
    private void setClickableStyle(){
        // Reuses the attention look, then turns back on the clickability that attentionUnclickable
        // may have turned off.
        setAttentionStyle();
        setClickable(true);
    }

}
