/*
 * Base renderer for skinned controls that draw a text label and an optional centred bitmap. The
 * constructor sets a bundled font asset on textPaint and falls back to a bold monospace face if
 * loading throws. setLabel turns arrow tokens into glyphs, chooses a typeface for the result and
 * shortens it until its measured width fits the renderer's width. layoutBitmap reads bitmap,
 * width, height and density, so bitmap must be assigned before it is called.
 */
package de.rennotro.android.widget.skin.slider;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.view.View;

import de.rennotro.android.widget.skin.SkinHost;
import de.rennotro.android.widget.skin.SkinTheme;
import de.rennotro.cs.ObjectTunnel;

public abstract class LabeledRenderer extends BaseDialSkin {
    /**
     * Drawn size of bitmap as set by layoutBitmap, which is either the pixel size or 70% of it.
     */
    protected int bitmapWidth, bitmapHeight;
    protected int activeColor = 0xFFFFFFFF, highlightColor = 0x99C78F00, labelColor = 0xFF555555, shadowColor = 0x00222222, overlayColor = 0xFFFFFFFF;

    protected int textAlign;
    protected int dimension;
    protected Bitmap bitmap;
    protected Rect bounds, insetBounds;

    /**
     * Set when a label selects typeface 3 and never cleared in this class, so from then on every
     * label that does not need typeface 3 sets typeface 0 again.
     */
    protected boolean useSymbolFont;

    public LabeledRenderer(final SkinHost host, final SkinTheme theme) {
        super(host, theme);
        Typeface tf;
        try {
            tf = Typeface.createFromAsset(((View) host).getContext().getAssets(), "fonts/Lato-Black.ttf");
        } catch (Exception ex) {
            tf = Typeface.create(Typeface.MONOSPACE, Typeface.BOLD);
        }
        textPaint.setTypeface(tf);
    }

    public void setLabel(String text) {
        if (text != null && text.length() != 0) {
            // The length test sees the text as already rewritten: "L__R" becomes "◀_R" (length 3),
            // whose "_R" then becomes "▸", while a bare "L_" (length 2) becomes "◄".
            if (text.indexOf("L_") != -1 || text.indexOf("_R") != -1) {
                if (text.indexOf("L_") >= 0)
                    text = text.replace("L_", text.length() == 2 ? "◄" : "◀");
                if (text.length() >= 2 && text.indexOf("_R") != -1)
                    text = text.replace("_R", text.length() == 2 ? "►" : "▸");
            }
            if (text.indexOf("_U") != -1 || text.indexOf("D_") != -1) {
                if (text.indexOf("D_") >= 0)
                    text = text.replace("D_", text.length() == 2 ? "▾" : "▼");
                if (text.length() >= 2 && text.indexOf("_U") != -1)
                    text = text.replace("_U", text.length() == 2 ? "▴" : "▲");
            }

            try {
                // getBytes uses the platform default charset, so the first-byte test depends on
                // how that charset encodes the first character.
                if (text.length() > 0 && (text.getBytes()[0] & 0xFF) == 239) {
                    textPaint.setTypeface(ObjectTunnel.getTypeface(context, 3));
                    useSymbolFont = true;
                } else if (useSymbolFont) {
                    textPaint.setTypeface(ObjectTunnel.getTypeface(context, 0));
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            label = text;

            // Example: glyph widths 10, 10, 10, 10 and width 25 give a total of 40; dropping the
            // last glyph leaves 30, dropping one more leaves 20, which is below 25, so setLabel is
            // called again with the first two characters.
            try {
                labelWidth = 0;
                float widths[] = new float[label.length()];
                textPaint.getTextWidths(label, widths);
                for (int i = 0; i < label.length(); i++)
                    labelWidth += widths[i];

                if (width > 0 && labelWidth > width) {
                    for (int i = label.length() - 1; i > 0; i--) {

                        labelWidth -= widths[i];
                        if (labelWidth < width) {
                            // The recursive call repeats the token rewriting and typeface choice
                            // on the shorter text. The loop stops at one character, and if no
                            // prefix fits, label keeps the full text.
                            setLabel(text.substring(0, i));
                            return;
                        }
                    }
                }
            } catch (Exception ex) {

            }
        } else
            label = null;
    }

    protected void layoutBitmap() {
        try {
            bitmapWidth = bitmap.getWidth();
            bitmapHeight = bitmap.getHeight();
            // Example: height 100 and an 80 px tall bitmap gives 80 > 75, so 80x80 becomes 56x56;
            // a 60 px bitmap with height 66 is also shrunk because only 6 px would remain.
            if (bitmapHeight > 0.75D * height || (height - bitmapHeight < 8)) {
                bitmapWidth *= 0.7D;
                bitmapHeight *= 0.7D;
            }
            bounds = new Rect(0, 0, bitmapWidth, bitmapHeight);

            // Integer halves centre the rectangle: width 200 and bitmapWidth 56 give left 72 and
            // right 128.
            bounds.left = width / 2 - bitmapWidth / 2;
            bounds.right = bounds.left + bitmapWidth;

            bounds.top = this.height / 2 - bitmapHeight / 2;
            bounds.bottom = bounds.top + bitmapHeight;
            insetBounds = new Rect(bounds);
            // insetBounds is bounds shrunk by 3 dp on every side, e.g. 6 px per side at density 2.
            insetBounds.inset((int) (3 * density), (int) (3 * density));

        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

}
