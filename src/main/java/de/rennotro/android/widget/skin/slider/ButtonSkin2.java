/*
 * Draws a layered, rounded push button onto a Canvas. setSize works out the geometry, gradients
 * and colours, and draw paints from them. setSize must run before draw, because it builds the
 * inset bounds, the nested rectangles, the tick rectangles and the shaders that draw only reads,
 * and it picks highlight and label colours from the host view's id and the theme. setLabel shrinks
 * the text size until a reference word fits the button, then passes the string to the superclass.
 * Each draw reads host integers for press state, flag bits, colour index and overlay id, may
 * reload the overlay bitmap or label, and then paints in a fixed order: frame, body, highlight,
 * tick, content, disabled shade.
 */
package de.rennotro.android.widget.skin.slider;

import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.util.DisplayMetrics;
import android.view.View;

import de.rennotro.android.widget.TitledButton;
import de.rennotro.android.widget.skin.SkinHost;
import de.rennotro.android.widget.skin.SkinTheme;
import de.rennotro.cs.DebugLog;
import de.rennotro.cs.ObjectTunnel;
import de.rennotro.cs.ViewIds;

/**
 * Skin for framed push buttons with an optional tick mark.
 */
public class ButtonSkin2 extends LabeledRenderer {

    /**
     * Created in setSize and used only for the translucent shade drawn over a button that is not
     * enabled.
     */
    private Paint shadowPaint;
    /**
     * For a pressed or disabled button, fillGradient replaces borderGradient for the body, and
     * pressedHighlightGradient replaces highlightGradient for the frame.
     */
    private LinearGradient fillGradient, highlightGradient, pressedHighlightGradient;
    private int borderColor = 0xff121212;
    /**
     * outlineRect equals insetBounds2, and bodyRect sits cornerInset inside it. frameRect is
     * 1+2*cornerInset in from the left and top and 2+2*cornerInset in from the right and bottom.
     * innerBodyRect and frameInsetRect shrink bodyRect and frameRect by a further 2*scale, and the
     * "inner" draw flag selects these smaller variants.
     */
    private RectF outlineRect, frameRect, frameInsetRect, bodyRect, innerBodyRect, tickRect, tickRectAlt;
    private Rect insetBounds2;
    private float cornerRadius;
    /**
     * Indexed by host.getInt(67) in draw. Entries 1 to 3 may be replaced in setSize, so values set
     * in the constructor do not always survive.
     */
    private int[] colorTable;
    private int lastColorIndex = 0;

    /**
     * Entries 1 and 2 are derived from theme colours 18 and 5 through DebugLog.adjustColor, and
     * entry 3 is a fixed grey.
     */
    public ButtonSkin2(SkinHost host, SkinTheme theme) {
        super(host, theme);
        // Entry 0 is a placeholder, since colour index 0 from getInt(67) means no colour.
        colorTable = new int[]{0, DebugLog.adjustColor(this.theme.getColor(18), -1f, -1f),
                               DebugLog.adjustColor(this.theme.getColor(5), 0.4f, Math.max(1.3f, this.theme.scale)), 0xff808080};
    }

    private boolean isEditTool(int id) {
        return id == ViewIds.csf_marker || id == ViewIds.csf_nudge || id == ViewIds.csf_cycle ||
                id == ViewIds.csf_drop || id == ViewIds.csf_replace || id == ViewIds.csf_click ||
                id == ViewIds.csf_solo;
    }

    private boolean isModifierKey(int id) {
        return id == ViewIds.csf_shift || id == ViewIds.csf_option || id == ViewIds.csf_alt ||
                id == ViewIds.csf_control || id == ViewIds.csf_read || id == ViewIds.csf_write ||
                id == ViewIds.csf_trim || id == ViewIds.csf_touch || id == ViewIds.csf_latch ||
                id == ViewIds.csf_save || id == ViewIds.csf_group || id == ViewIds.csf_cancel || id == ViewIds.csf_enter ||
                id == ViewIds.csf_undo;
    }

    /**
     * Returns true for every id when the theme is not legacy; in a legacy theme only the six
     * listed ids give false.
     */
    private boolean isNavigationKey(int id) {
        return !theme.legacy || !(id == ViewIds.csf_fu || id == ViewIds.csf_fd ||
                id == ViewIds.csf_b_down || id == ViewIds.csf_b_up ||
                id == ViewIds.csf_p_down || id == ViewIds.csf_p_up);
    }

    /**
     * For csf_flip the result depends on the parent: false when the parent's id is tcs_flip, and
     * true when that lookup throws, for example on a null parent.
     */
    private boolean isFlipTarget(int id) {
        if (id == ViewIds.csf_flip) {
            try {
                return ((View) ((View)host).getParent()).getId() != ViewIds.tcs_flip;
            } catch (Exception e) {}
            return true;
        }
        return (id == ViewIds.ch_arm || id == ViewIds.ch_solo || id == ViewIds.ch_mute || id == ViewIds.ch_select ||
                id == ViewIds.csf_tdaw_shift || id == ViewIds.csf_tdaw_alt ||
                id == ViewIds.csf_smpte_beats || id == ViewIds.csf_name_value || id == ViewIds.csf_flip || id == ViewIds.csf_global);
    }

    @Override
    public void setSize(int w, int h, float scale) {
        // Runs first so that width and height hold the new size before any geometry is derived
        // from them.
        super.setSize(w, h, scale);

        Rect area = new Rect(0, 0, width, height);

        if (scale <= 1) {
            // At scale 1 or below, entry 2 is recomputed with fixed factors instead of the
            // constructor's max(1.3, theme.scale).
            colorTable[2] = DebugLog.adjustColor(theme.getColor(5), 0.31f, 1.4f);
        }

        int id = ((View)host).getId();

        insetBounds2 = new Rect(area);
        shadowPaint = new Paint();

        if (theme.altLayout) {
            // Tall legacy modifier or edit buttons get only vertical insets; for example, a 60x70
            // button at scale 1 has 70 >= 54 and 70 > 65, so it loses 12 px at the top and at the
            // bottom.
            if (theme.legacy && (isModifierKey(id) || isEditTool(id)) && height >= (width * 0.9f)) {
                if (height > 65 * scale) insetBounds2.inset(0, (int)(12 * scale));
                else insetBounds2.inset(0, (int)(5 * scale));
            }
            else if (width < 80 && height < 55) {
                if (scale > 1 || height < 50) insetBounds2.inset((int)(2 * scale), (int)(3 * scale));
                else insetBounds2.inset((int)(2 * scale), (int)(4 * scale));
            }
            else insetBounds2.inset((int)(2 * scale), (int)(5 * scale));

            // Copies theme colours 23, 24 and 25 into entries 1 to 3, overwriting the constructor
            // and low-scale values; entry 0 is left as it is.
            for (int i = 0; i < colorTable.length - 1; i++) colorTable[i + 1] = theme.getColor(i + 23);
        }
        else if (isNavigationKey(id)) {
            if (height >= (width * 0.9f)) {
                if (isFlipTarget(id)) insetBounds2.inset(0, (int)(3.5f * scale));
                else if (!isModifierKey(id)) insetBounds2.inset(0, (int)(5.5f * scale));
                else insetBounds2.inset(0, (int)(1.5f * scale));
            }
            else insetBounds2.inset((int)(1.1f * scale), (int)(1.5f * scale));
        }

        // This typeface may later be replaced in setLabel when the label's first byte matches.
        Typeface tf = ObjectTunnel.getTypeface(context, 0);
        textPaint.setTypeface(tf);
        TitledButton b = (TitledButton)host;
        // For arm, solo and mute ids, highlightColor and dimension share one colour. dimension is
        // the fallback text colour in draw, so it must be set here.
        if (b.getId() == ViewIds.ch_arm || b.getId() == ViewIds.tcs_arm) {
            highlightColor = DebugLog.scaleColor(theme.getColor(16), 0.9f);
            textPaint.setColor(highlightColor);
            dimension = highlightColor;
        }
        else if (b.getId() == ViewIds.ch_solo || b.getId() == ViewIds.tcs_solo) {
            highlightColor = DebugLog.adjustColor(theme.getColor(17), 0.8f, -1f);
            dimension = highlightColor;
            textPaint.setColor(highlightColor);
        }
        else if (b.getId() == ViewIds.ch_mute || b.getId() == ViewIds.tcs_mute) {
            // Mute is the one case where the text paint colour differs from dimension.
            textPaint.setColor(DebugLog.adjustColor(theme.getColor(18), 0.8f, -1f));
            highlightColor = theme.getColor(18);
            dimension = highlightColor;
        }
        else {
            // Unless the theme is scaled up or uses theme index 1, colour 9 keeps its RGB but its
            // alpha is forced to 0xbb.
            if (theme.scale > 1 || theme.getThemeIndex() == 1) highlightColor = theme.getColor(9);
            else highlightColor = 0xbb000000 | (theme.getColor(9) & 0xffffff);
            textPaint.setColor(theme.getColor(6));
            dimension = theme.getColor(6);
        }

        // Capped by width so that narrow buttons keep visible interiors; a 45 px wide button at
        // scale 2 gets min(4, 1.5) = 1.5.
        cornerInset = Math.min(2 * scale, width / 30f);
        int tx = insetBounds2.left + 0;
        int ty = insetBounds2.top + 0;
        int w2 = width - 0 - 0;
        int h2 = height - 0 - 0;

        outlineRect = new RectF(insetBounds2);
        frameRect = new RectF(tx + 1 + cornerInset * 2, ty + 1 + cornerInset * 2, insetBounds2.right - (2 + cornerInset * 2), insetBounds2.bottom - (2 + cornerInset * 2));
        frameInsetRect = new RectF(frameRect.left + 2 * scale, frameRect.top + 2 * scale, frameRect.right - 2 * scale, frameRect.bottom - 2 * scale);
        bodyRect = new RectF(tx + 0 + cornerInset * 1, ty + 0 + cornerInset * 1, insetBounds2.right - (cornerInset * 1), insetBounds2.bottom - (cornerInset * 1));
        innerBodyRect = new RectF(bodyRect.left + 2 * scale, bodyRect.top + 2 * scale, bodyRect.right - 2 * scale, bodyRect.bottom - 2 * scale);

        float ox, oy, tw, th;
        // Buttons under 80x60 get a smaller tick that sits closer to the corner.
        if (width < 80 && height < 60) {
            ox = 3;
            oy = 2.5f;
            tw = th = 5 * scale;
        }
        else {
            ox = 4;
            oy = 3.5f;
            tw = th = 6 * scale;
        }

        // offsets are scaled for both the origin and the extent
        tickRect = new RectF(frameRect.left + ox * scale, frameRect.top + oy * scale, frameRect.left + ox * scale + tw, frameRect.top + oy * scale + th);
        // At scale 2 on a large button, the tick starts 8 px right of and 7 px below the frame's
        // corner and is 12x12 px.
        tickRectAlt = new RectF(frameInsetRect.left + ox * scale, frameInsetRect.top + oy * scale, frameInsetRect.left + ox * scale + tw, frameInsetRect.top + oy * scale + th);

        int bc1 = theme.getColor(1);
        // If theme colour 1 is 0, dark grey is used as the second border tone; otherwise the
        // theme's scale picks colour 2 or colour 1.
        int bc2 = bc1 == 0 ? Color.DKGRAY : theme.getColor((theme.scale > 1.5) ? 2 : 1);
        // A white highlight or a textAlign of 0 or less gives a border that starts as a lightened
        // bc2 instead of the highlight colour.
        if(highlightColor == Color.WHITE || textAlign <= 0) bc1 = DebugLog.scaleColor(bc2, 1.15f);
        else bc1 = highlightColor;

        // Both gradients end well beyond the button (1.5–1.9 times its size), so inside the button
        // they blend without ever reaching their end colour.
        borderGradient = new LinearGradient(0, 0, (0 + w2) * 1.5f, (0 + h2) * 1.7f, bc1, DebugLog.scaleColor(bc2, 0.25f * theme.scale), Shader.TileMode.CLAMP);
        fillGradient = new LinearGradient(0, 0, (0 + w2) * 1.7f, (0 + h2) * 1.9f, highlightColor, DebugLog.scaleColor(bc2, 0.35f), Shader.TileMode.CLAMP);

        // These run from the origin to (7*scale, height), which makes them mostly vertical.
        highlightGradient = new LinearGradient(0, 0, 7 * scale, (0 + h2), 0xff222222, borderColor, Shader.TileMode.CLAMP);
        pressedHighlightGradient = new LinearGradient(0, 0, 7 * scale, (0 + h2), 0xbb222222, 0xcc060606, Shader.TileMode.CLAMP);

        cornerRadius = 2 * cornerInset;
        // Wide buttons, with an aspect ratio above 1.5 such as 120x60, use the smaller radius.
        if ((float)width / height > 1.5f) cornerRadius = cornerInset;

        overlayColor = host.getInt(1);
        // Both -1 and 0 from host.getInt(1) mean there is no overlay; any other value is turned
        // into a drawable id and decoded.
        if(overlayColor != -1 && overlayColor != 0) {
            bitmap = BitmapFactory.decodeResource(context.getResources(), getDrawableId(overlayColor));
            if (bitmap != null) layoutBitmap();
        }

        Object o = host.getObject(69);
        // Setting the label here gives it a text size that matches the new dimensions.
        if (o != null) setLabel(o.toString());

        if (bounds != null) {
            // A bitmap that fits in either dimension is centred; for example, 40x40 in 100x60
            // gives (30,10,70,50). Otherwise the bitmap fills the whole button.
            if (bitmapWidth <= width || bitmapHeight <= height) {
                bounds.left = (width / 2) - (bitmapWidth / 2);
                bounds.right = bounds.left + bitmapWidth;
                bounds.top = (height / 2) - (bitmapHeight / 2);
                bounds.bottom = bounds.top + bitmapHeight;
            }
            else bounds = new Rect(0, 0, width, height);
        }
        else if (bitmapWidth <= width || bitmapHeight <= height) {
            bounds = new Rect((width - bitmapWidth) / 2, (height - bitmapHeight) / 2, ((width - bitmapWidth) / 2) + bitmapWidth, ((height - bitmapHeight) / 2) + bitmapHeight);
        }
        else {
            bounds = new Rect(0, 0, width, height);
        }
    }

    @Override
    public void setLabel(String s) {
        // Any exception is printed and skipped, and super.setLabel still receives s, including any
        // arrow changes already made.
        try {
            int id = ((View)host).getId();
            int parentId = ((View) ((View)host).getParent()).getId();

            // Doubled arrows are reduced to a single arrow.
            if(s.indexOf("◀◀") != -1) s = s.replace("◀◀", "◀");
            else if(s.indexOf("▶▶") != -1) s = s.replace("▶▶", "▶");

            // When the first byte of the string's default encoding equals 239, the label uses a
            // font loaded from the app's assets.
            if (s.length() > 0 && (0xff & (s.getBytes()[0])) == 239) {
                try {
                    textPaint.setTypeface(Typeface.createFromAsset(context.getAssets(),"fonts/fontawesome-webfont.ttf"));
                }
                catch (Exception ex) { ex.printStackTrace(); }
            }

            if (s.length() > 2 && !s.equalsIgnoreCase("Mute") && !s.equalsIgnoreCase("ARM") &&
                    !(s.equalsIgnoreCase("SOLO") && id == ViewIds.ch_solo) &&
                    s.equalsIgnoreCase("Edit") && id == ViewIds.ch_select) {
                // the Edit label keeps its text
            }

            // bf selects the shorter reference word "MUTE" instead of "REPLACE"; the tcs buttons
            // also start at 16 instead of 12.
            boolean bf = false;
            int labelSize = 12;
            if (id == ViewIds.tcs_arm || id == ViewIds.tcs_solo || id == ViewIds.tcs_mute ||
                    (id == ViewIds.csf_flip && parentId == ViewIds.tcs_flip)) {
                bf = true;
                labelSize = 16;
            }

            if (parentId ==ViewIds.ext_cont) {
                labelSize = density >= 2.5f ? 13 : 14;
                bf = true;
            }

            textPaint.setTextSize(labelSize * density);
            String ref = bf ? "MUTE" : "REPLACE";
            // The local width shadows the field, which is why the loop compares against
            // this.width.
            int width = DebugLog.measureTextWidth(ref, textPaint);
            int genSize = (int) textPaint.getTextSize();
            int c = 0;
            // The loop body runs at most 30 times. Starting at 24 px (12 at density 2), each pass
            // measures at genSize and then lowers it by one, so after the loop genSize is one
            // below the last size measured.
            while (width > 0.8 * this.width && c++ < 30) {
                textPaint.setTextSize(genSize);
                width = DebugLog.measureTextWidth(ref, textPaint);
                genSize--;
            }

            // Compound assignment truncates: 20 - 2.625 becomes 17.
            if(!theme.altLayout && bf) genSize -= density;
            try {
                DisplayMetrics outMetrics = context.getResources().getDisplayMetrics();
                // On screens at least 1900 px in either dimension with density 1 or less, the text
                // gets 2 px more.
                if ((outMetrics.widthPixels >= 1900 || outMetrics.heightPixels >= 1900) && outMetrics.density <= 1) genSize += 2;
            }
            catch (Exception ex) { ex.printStackTrace(); }

            textPaint.setTextSize(genSize);
            // Labels of one or two characters that start with byte 239 are enlarged 1.4 times on
            // screens denser than 2.
            if (s.length() > 0 && s.length() <= 2 && (0xff & (s.getBytes()[0])) == 239 && density > 2) {
                textPaint.setTextSize(genSize * 1.4f);
            }
        }
        catch (Exception ex) { ex.printStackTrace(); }
        super.setLabel(s);
    }

    @Override
    public void draw(Canvas g) {
        boolean enabled = host.getInt(0) > 0;
        boolean pressed = host.getInt(65) == 1;
        int dynFlag = host.getInt(68);
        // The bits of getInt(68) are: 0x01 tick, 0x02 outline, 0x04 inner, 0x08 highlight, 0x10
        // disabled.
        boolean inner = (dynFlag & 0x04) != 0;
        boolean outline = (dynFlag & 0x02) != 0;
        boolean drawTick = (dynFlag & 0x01) != 0;
        boolean highlight = (dynFlag & 0x08) != 0;
        boolean disabled = (dynFlag & 0x10) != 0;

        // dimension is a field, so a colour chosen here stays in effect for later draws until it
        // is changed again.
        if (host.getInt(208) == ViewIds.ch_arm && label != null && !highlight && label.indexOf("P") != -1) {
            dimension = theme.getColor(host.getInt(66));
        }
        if (highlight) {
            int hc = host.getInt(66);
            // A low nibble of 0 means highlightColor is used, unless its RGB (alpha ignored)
            // matches theme colour 3 or 0xc78f00; in that case colour 6 is used.
            if ((hc & 0x0f) == 0x00) {
                int th2 = 0;
                if ((highlightColor & 0x00ffffff) == (theme.getDefaultColor(3) & 0x00ffffff) ||
                        (highlightColor & 0x00ffffff) == (theme.getColor(3) & 0x00ffffff) ||
                        (highlightColor & 0x00ffffff) == 0xc78f00) {
                    th2 = 1;
                }
                if (th2 == 1) dimension = theme.getColor(6);
                else dimension = highlightColor;
            }
            else dimension = theme.getColor(hc);
        }

        int ci = host.getInt(67);   //   0 = none, > 0 index into colorTable
        // The index must stay below 4, since the table has four entries.
        if (ci > 0) textPaint.setColor(colorTable[ci]);

        int overlayId = host.getInt(1);
        // A new bitmap is loaded only when an overlay was set before and the host now reports a
        // different id.
        if (overlayId != -1 && overlayColor != 0 && overlayColor != overlayId) {
            overlayColor = overlayId;
            bitmap = BitmapFactory.decodeResource(context.getResources(), getDrawableId(overlayColor));
            if (bitmap != null) layoutBitmap();
        }

        // A value of -1 from either source removes the bitmap and restores the host's label text
        // if it differs, which also recomputes the text size.
        if (overlayColor == -1 || overlayId == -1) {
            overlayColor = -1;
            bitmap = null;

            Object o = host.getObject(69);
            if (o != null && (label == null || !label.equalsIgnoreCase(o.toString()))) {
                setLabel(o.toString());
            }
        }

        if (ci >= 0 && ci != lastColorIndex) lastColorIndex = ci;
        // Text colour priority: pressed or disabled uses colour 6, then the table colour, then
        // dimension if it is nonzero; otherwise the paint keeps its current colour.
        if (pressed || disabled) textPaint.setColor(theme.getColor(6));
        else if (ci > 0) textPaint.setColor(colorTable[ci]);
        else if (dimension != 0) textPaint.setColor(dimension);

        //  fill
        fillPaint.setShader(frameShader);
        // The radius grows by density so that the outer edge curves outside the body's corners.
        g.drawRoundRect(outlineRect, cornerRadius + density, cornerRadius + density, fillPaint);

        fillPaint.setShader(pressed || disabled ? fillGradient : borderGradient);
        g.drawRoundRect(inner ? innerBodyRect : bodyRect, cornerRadius, cornerRadius, fillPaint);

        fillPaint.setShader(pressed || disabled ? pressedHighlightGradient : highlightGradient);
        g.drawRoundRect(inner ? frameInsetRect : frameRect, cornerRadius, cornerRadius, fillPaint);

        if (drawTick) {
            fillPaint.setShader(null);
            // c3S is computed before -1 is replaced by grey, so it compares the raw activeColor.
            boolean c3S = ((activeColor & 0x00ffffff) == (theme.getDefaultColor(3) & 0x00ffffff));
            activeColor = activeColor == -1 ? 0xff777777 : activeColor;
            // An outlined tick uses theme colour 0 or 3; otherwise it uses activeColor darkened to
            // 60%.
            fillPaint.setColor((c3S ? 0xaa000000 : 0x88000000) | (outline ? theme.getColor(c3S ? 0 : 3) : DebugLog.scaleColor(activeColor, 0.6f)));
            if (inner) {
                g.drawRoundRect(tickRectAlt, density, density, fillPaint);
            }
            else {
                g.drawRoundRect(tickRect, density, density, fillPaint);
            }
        }

        // Either the bitmap or the label is drawn, never both; the bitmap goes into insetBounds
        // when inner and into bounds otherwise.
        if (bitmap != null) g.drawBitmap(bitmap, null, inner ? insetBounds : bounds, null);
        else if (label != null && label.length() > 0) {
            // The inner rects shift the label one pixel right and one pixel down.
            int tx = (width / 2) - (labelWidth / 2) + (inner ? 1 : 0);
            int ty = insetBounds2.top + ((insetBounds2.bottom - insetBounds2.top) / 2);
            int med = density < 1.5f ? 1 : 2;
            // The label is centred vertically in insetBounds2 by adding half the text size, minus
            // 1 or 2 px depending on density; the sum is truncated to int.
            ty += textPaint.getTextSize() / 2 - med + (inner ? 1 : 0);
            g.drawText(label, tx, ty, textPaint);
        }

        if (pressed || disabled) {
            strokePaint.setStrokeWidth(1);
            strokePaint.setColor(0xff000000);
        }

        // Clearing the shader keeps the last gradient from carrying into the next use of
        // fillPaint.
        fillPaint.setShader(null);
        // The shade covers outlineRect with square corners.
        if (!enabled) {
            shadowPaint.setColor(0x66383838);
            g.drawRect(outlineRect, shadowPaint);
        }
    }
}
