// Stand-in for the IconicDroid icon-font library, which is not served here: only the members this
// program calls. No glyph fonts: every glyph is drawn as a plain filled circle in the icon colour.
package g3;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * Drawable of one icon-font glyph: the icon is drawn inside the bounds less the padding.
 * Java getter/setter pairs, so Kotlin callers may use them as properties and subclasses may
 * override a setter.
 */
public class IconDescription extends Drawable {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private IconDrawableSource icon;
    private int iconColor = Color.BLACK;
    private int iconPadding;
    private int alpha = 255;
    private int intrinsicWidth = -1;
    private int intrinsicHeight = -1;

    public IconDescription(Context context) {
        paint.setStyle(Paint.Style.FILL);
    }

    public IconDrawableSource getIcon() {
        return icon;
    }

    public void setIcon(IconDrawableSource icon) {
        this.icon = icon;
        invalidateSelf();
    }

    public int getIconColor() {
        return iconColor;
    }

    public void setIconColor(int color) {
        iconColor = color;
        invalidateSelf();
    }

    public int getIconPadding() {
        return iconPadding;
    }

    public void setIconPadding(int padding) {
        iconPadding = padding;
        invalidateSelf();
    }

    @Override
    public int getIntrinsicWidth() {
        return intrinsicWidth;
    }

    public void setIntrinsicWidth(int width) {
        intrinsicWidth = width;
    }

    @Override
    public int getIntrinsicHeight() {
        return intrinsicHeight;
    }

    public void setIntrinsicHeight(int height) {
        intrinsicHeight = height;
    }

    @Override
    public void draw(Canvas canvas) {
        if (icon == null) {
            return;
        }
        Rect b = getBounds();
        float w = b.width() - 2f * iconPadding;
        float h = b.height() - 2f * iconPadding;
        if (w <= 0 || h <= 0) {
            return;
        }
        paint.setColor(iconColor);
        paint.setAlpha(Color.alpha(iconColor) * alpha / 255);
        canvas.drawCircle(b.exactCenterX(), b.exactCenterY(), Math.min(w, h) / 2f, paint);
    }

    @Override
    public void setAlpha(int alpha) {
        this.alpha = alpha;
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
