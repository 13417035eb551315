/*
 * Checks StyleButton and StyleTitle built from attribute sets, and how AppConfig's zhuziChannel
 * field switches their skin. skin writes that private field by reflection, and the @After method
 * sets it back to zhuzi so each test starts on the default skin. The button test compares, per
 * buttonType, the resource a background drawable was created from and the text color. The title
 * test checks text, logo and listeners per titleStyle, including the lm layouts.
 */
package com.selteto.common.style;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.selteto.common.AppConfig;
import com.selteto.common.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StyleTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Call it before building the views that should use the new skin.
     */
    private static void skin(String zhuziChannel) throws Exception {
        Field field = AppConfig.class.getDeclaredField("zhuziChannel");
        field.setAccessible(true);
        field.set(AppConfig.getInstance(), zhuziChannel);
    }

    @After
    public void defaultSkin() throws Exception {
        skin("zhuzi");
    }

    private StyleButton button(String type) {
        return new StyleButton(context, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.buttonType, type).build());
    }

    /**
     * Identifies a background by the drawable resource id it was created from, read through the
     * shadow.
     */
    private static int background(View view) {
        return Shadows.shadowOf(view.getBackground()).getCreatedFromResId();
    }

    private StyleTitle title(String style, boolean showBack) {
        // showBack is passed as the string form of the boolean, as XML would give it.
        return new StyleTitle(context, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.titleStyle, style)
                .addAttribute(R.attr.titleText, "@string/bamboo_title_close_text")
                .addAttribute(R.attr.showBack, String.valueOf(showBack)).build());
    }

    @Test
    public void buttonsFromXmlTakeTheirType() throws Exception {
        StyleButton general = button("general");
        assertEquals(R.drawable.bamboo_bg_btn_dark, background(general));
        assertEquals(Color.parseColor("#CC2C2C2F"), general.getCurrentTextColor());
        StyleButton grey = button("attentionUnclickable");
        assertEquals(R.drawable.shape_btn_grey_bg, background(grey));
        // The unclickable attention type turns clicking off, while the clickable one keeps it on.
        assertFalse(grey.isClickable());
        StyleButton clickable = button("attentionClickable");
        assertEquals(R.drawable.bamboo_bg_btn_light, background(clickable));
        assertTrue(clickable.isClickable());
        skin("lm");
        // Under lm the attention type uses the lm light background with white text, and
        // Style.getBackground gives the lm panel.
        assertEquals(R.drawable.bamboo_bg_btn_light_lm, background(button("attention")));
        assertEquals(Color.WHITE, button("attention").getCurrentTextColor());
        assertEquals(R.drawable.bamboo_bg_panel_lm, Style.getBackground());
        // Without the attribute the button keeps its default look.
        assertNull(new StyleButton(context, Robolectric.buildAttributeSet().build(), 0).getBackground());
    }

    @Test
    public void titlesShowTheirStyleAndRunListeners() throws Exception {
        TextView text = title("1", false).findViewById(R.id.bamboo_title_tv);
        // Style 1 shows the titleText string resource in the title text view.
        assertEquals("关闭", text.getText().toString());
        ImageView logo = title("3", false).findViewById(R.id.bamboo_title_logo);
        assertEquals(R.drawable.bamboo_logo, Shadows.shadowOf(logo.getDrawable()).getCreatedFromResId());

        List<String> clicks = new ArrayList<>();
        StyleTitle clickable = title("2", true);
        clickable.setBackClickListener(v -> clicks.add("back"));
        clickable.setCloseClickListener(v -> clicks.add("close"));
        // performClick returns true only when a click listener is set, so both asserts confirm the
        // listeners were attached.
        assertTrue(clickable.findViewById(R.id.bamboo_title_back).performClick());
        assertTrue(clickable.findViewById(R.id.bamboo_title_close).performClick());

        skin("lm");
        StyleTitle lmLogo = title("3", false);
        View back = lmLogo.findViewById(R.id.bamboo_title_lm_back);
        // In the lm logo style the back view is hidden but still runs its listener when clicked
        // directly.
        assertEquals(View.GONE, back.getVisibility());
        lmLogo.setBackClickListener(v -> clicks.add("lm back"));
        back.performClick();
        assertEquals(List.of("back", "close", "lm back"), clicks);
        // A title with no attributes under lm hides the lm separator line.
        StyleTitle lmSimple = new StyleTitle(context, Robolectric.buildAttributeSet().build());
        assertEquals(View.GONE, lmSimple.findViewById(R.id.bamboo_title_lm_line).getVisibility());
    }
}
