// Stand-in for the IconicDroid icon-font library, which is not served here: only the members this
// program calls. No glyph fonts: every glyph is drawn as a plain placeholder, one solid shape in the
// icon colour (a circle, square, diamond or hexagon, picked from the glyph's name) with the glyph's
// name written on it in black or white, whichever reads on that colour.
package g3;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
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
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private IconDrawableSource icon;
    private int iconColor = Color.BLACK;
    private int iconPadding;
    private int alpha = 255;
    private int intrinsicWidth = -1;
    private int intrinsicHeight = -1;

    public IconDescription(Context context) {
        paint.setStyle(Paint.Style.FILL);
        textPaint.setTextAlign(Paint.Align.CENTER);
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
        String name = icon.toString();
        float r = Math.min(w, h) / 2f;
        float cx = b.exactCenterX();
        float cy = b.exactCenterY();
        // the shape: a circle, a square, a diamond or a hexagon
        int shape = Math.floorMod(name.hashCode(), 4);
        if (shape == 0) {
            canvas.drawCircle(cx, cy, r, paint);
        } else if (shape == 1) {
            canvas.drawRect(cx - r * 0.9f, cy - r * 0.9f, cx + r * 0.9f, cy + r * 0.9f, paint);
        } else {
            int sides = shape == 2 ? 4 : 6;
            path.reset();
            for (int i = 0; i < sides; i++) {
                double a = -Math.PI / 2 + 2 * Math.PI * i / sides;
                float x = cx + r * (float) Math.cos(a);
                float y = cy + r * (float) Math.sin(a);
                if (i == 0) path.moveTo(x, y); else path.lineTo(x, y);
            }
            path.close();
            canvas.drawPath(path, paint);
        }
        // the glyph's name as a word, fitted into the middle of the shape
        String word = name.toLowerCase(java.util.Locale.ROOT).replace('_', ' ');
        float light = (0.299f * Color.red(iconColor) + 0.587f * Color.green(iconColor) + 0.114f * Color.blue(iconColor)) / 255f;
        textPaint.setColor(light < 0.45f ? Color.WHITE : Color.BLACK);
        textPaint.setAlpha(paint.getAlpha());
        textPaint.setTextSize(r * 0.8f);
        float width = textPaint.measureText(word);
        if (width > r * 1.5f) {
            textPaint.setTextSize(r * 0.8f * r * 1.5f / width);
        }
        canvas.drawText(word, cx, cy - (textPaint.ascent() + textPaint.descent()) / 2f, textPaint);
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
