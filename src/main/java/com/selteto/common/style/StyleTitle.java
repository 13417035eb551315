/*
 * A title bar that inflates one of several layouts into itself, chosen by the titleStyle attribute
 * and by Style.isLM(), then sets the title text, the visibility of the back and close buttons, or
 * a logo. Attributes are read once at construction, and the one-argument constructor reads none
 * and inflates nothing. The back and close buttons look up the listener fields at tap time, so a
 * listener can be set after inflation but must be set before its button is tapped.
 */
package com.selteto.common.style;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.selteto.common.R;
import com.selteto.common.helper.PackageHelper;

/**
 * @Desc 标题栏
 */
public class StyleTitle extends FrameLayout {
    private static final String TAG = "StyleTitle";

    /**
     * @Desc 简洁风格
     */
    public final String STYLE_SIMPLE = "1";
    /**
     * @Desc 可点击风格：返回按钮、关闭按钮
     */
    public final String STYLE_CLICKABLE = "2";
    /**
     * @Desc Logo 风格
     */
    public final String STYLE_LOGO = "3";

    /**
     * Read on each tap, not when the click lambda is created.
     */
    public OnClickListener closeClickListener;
    public OnClickListener backClickListener;

    public void setCloseClickListener(OnClickListener closeClickListener) {
        this.closeClickListener = closeClickListener;
    }

    public void setBackClickListener(OnClickListener backClickListener) {
        this.backClickListener = backClickListener;
    }

    public StyleTitle(Context context) {
        super(context);
    }

    public StyleTitle(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public StyleTitle(Context context, AttributeSet attrs, int defaultStyle) {
        super(context, attrs, defaultStyle);
        init(context, attrs, defaultStyle);
    }

    private void init(Context context, AttributeSet attrs, int defaultStyle) {
        TypedArray attributes = context.getTheme().obtainStyledAttributes(attrs, R.styleable.StyleTitle, defaultStyle, 0);

        // The title must be a string resource reference, because a literal string yields -1 and
        // therefore an empty title.
        int resourceId = attributes.getResourceId(R.styleable.StyleTitle_titleText, -1);
        String titleStyle = attributes.getString(R.styleable.StyleTitle_titleStyle);
        String titleText = resourceId > 0 ? context.getResources().getString(resourceId) : "";

        boolean showBack = attributes.getBoolean(R.styleable.StyleTitle_showBack, false);
        // When the attribute is absent, close is shown and back is hidden.
        boolean showClose = attributes.getBoolean(R.styleable.StyleTitle_showClose, true);

        // Every value is read before recycling, and any throwable from recycle is ignored.
        try {
            attributes.recycle();
        } catch (Throwable t) {
        }

        // A missing titleStyle attribute, like an unknown value, gives the simple style.
        switch (titleStyle == null ? STYLE_SIMPLE : titleStyle) {
            case STYLE_CLICKABLE:
                setClickableStyle(context, titleText, showBack, showClose);
                break;
            case STYLE_LOGO:
                setLogoStyle(context, titleText, showBack, showClose);
                break;
            case STYLE_SIMPLE:
            default:
                setSimpleStyle(context, titleText);
                break;
        }
    }

    private void setClickableStyle(Context context, String titleText, boolean showBack, boolean showClose) {
        View inflate;
        if (Style.isLM()){
            inflate = layoutInflater(context, R.layout.bamboo_title_lm_clickable);
            //返回按钮
            View backImageView = inflate.findViewById(R.id.bamboo_title_lm_back);
            // GONE takes the button out of layout, so it uses no space.
            backImageView.setVisibility(showBack ? VISIBLE : GONE);
            // The lambda reads backClickListener on each tap, so a listener set after construction
            // still takes effect.
            backImageView.setOnClickListener(v -> backClickListener.onClick(v));

            //关闭按钮
            View closeImageView = inflate.findViewById(R.id.bamboo_title_lm_close);
            closeImageView.setVisibility(showClose ? VISIBLE : GONE);
            closeImageView.setOnClickListener(v -> closeClickListener.onClick(v));
        }else{
            inflate = layoutInflater(context, R.layout.bamboo_title_zhuzi_clickable);
            //返回按钮
            View backImageView = inflate.findViewById(R.id.bamboo_title_back);
            backImageView.setVisibility(showBack ? VISIBLE : GONE);
            backImageView.setOnClickListener(v -> backClickListener.onClick(v));

            //关闭按钮
            View closeImageView = inflate.findViewById(R.id.bamboo_title_close);
            closeImageView.setVisibility(showClose ? VISIBLE : GONE);
            closeImageView.setOnClickListener(v -> closeClickListener.onClick(v));
        }


    }

    private void setSimpleStyle(Context context, String titleText) {
        if (Style.isLM()){
            View inflate = layoutInflater(context, R.layout.bamboo_title_lm_simple);
            // In LM mode an empty title hides the view bamboo_title_lm_line and leaves the text
            // view untouched; with no titleText attribute the title is empty, so only that view is
            // hidden.
            if (titleText.isEmpty()){
                inflate.findViewById(R.id.bamboo_title_lm_line).setVisibility(GONE);
            }else{
                setText(inflate, R.id.bamboo_title_lm_tv, titleText);
            }
        }else{
            View inflate = layoutInflater(context, R.layout.bamboo_title_zhuzi_simple);
            // The default mode sets the text even when it is empty.
            setText(inflate, R.id.bamboo_title_tv, titleText);
        }

    }

    private void setLogoStyle(Context context, String titleText, boolean showBack, boolean showClose) {
        View inflate;
        if (Style.isLM()){
            // In LM mode the logo style inflates the clickable layout with back and close buttons,
            // and only the default mode sets the icon.
            inflate = layoutInflater(context, R.layout.bamboo_title_lm_clickable);
            //返回按钮
            View backImageView = inflate.findViewById(R.id.bamboo_title_lm_back);
            backImageView.setVisibility(showBack ? VISIBLE : GONE);
            backImageView.setOnClickListener(v -> backClickListener.onClick(v));

            //关闭按钮
            View closeImageView = inflate.findViewById(R.id.bamboo_title_lm_close);
            closeImageView.setVisibility(showClose ? VISIBLE : GONE);
            closeImageView.setOnClickListener(v -> closeClickListener.onClick(v));
        }else{
            inflate = layoutInflater(context, R.layout.bamboo_title_zhuzi_logo);
            ImageView logo = inflate.findViewById(R.id.bamboo_title_logo);
            logo.setImageResource(getIcon(context));
        }

    }

    // 获取自定义图标
    public int getIcon(Context context) {
        int icon;
        try {
            // Passes the built-in logo drawable as the default for the bamboo_icon meta-data key,
            // and an exception here falls back to that same drawable.
            icon = PackageHelper.getMetaDataInt(context, "bamboo_icon", R.drawable.bamboo_logo);
        } catch (Exception e) {
            icon = R.drawable.bamboo_logo;
            e.printStackTrace();
        }
        return icon;
    }

    private View layoutInflater(Context context, int layoutId) {
        // With this frame as the root, the layout is attached to it and the frame itself is
        // returned, so each call adds children and the findViewById calls search all of them.
        return LayoutInflater.from(context).inflate(layoutId, this);
    }

    private void setText(View parentView, int viewId, String value) {
        TextView textView = parentView.findViewById(viewId);
        textView.setText(value);
    }
}
