/*
 * Lays out children as a RelativeLayout and paints a speech bubble behind them: a rounded body
 * inset by arrowSize on every side, plus a triangular arrow on one edge. Sizes and colours come
 * from XML attributes or the field defaults; setArrow picks the edge and position, and onDraw
 * rebuilds the body path on each draw, placing the arrow through arrowMatrix. It draws a shadowed
 * fill in shadowColor, then the same shape slightly shrunk in the warning colour.
 */
package com.zalretro.book.giaotieptiengduc.popup2;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Build;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.zalretro.book.giaotieptiengduc.R;

public class BubbleLayout extends RelativeLayout {

    public enum ArrowDirection {
        TOP, LEFT, RIGHT, BOTTOM, NONE
    }

    /**
     * Each instance keeps the sizes and colours read from its own attributes.
     */
    public int arrowSize = 30;
    public int bubbleMargin = 30;
    public float strokeWidth = 2;
    public float cornerRadius = 8;
    public int shadowColor = Color.argb(100, 0, 0, 0);

    /**
     * Computed here from the defaults (30 + 30 = 60) and recomputed in init when attributes
     * override them; it is the closest the arrow may come to either end of its edge.
     */
    public float totalMargin = arrowSize + bubbleMargin;

    private Paint strokePaint = null;

    private final Path bodyPath = new Path();
    private final Path arrowPath = new Path();

    private final Paint fillPaint = new Paint(Paint.DITHER_FLAG);

    /**
     * A pixel position along the arrow's edge, not a fraction: the default 0.75 is raised to
     * totalMargin when drawn.
     */
    private float arrowPosition = 0.75f;
    private ArrowDirection arrowDirection = ArrowDirection.LEFT;

    public BubbleLayout(Context context) {
        this(context, null);
    }

    /**
     * Constructor
     *
     * @param context The context
     * @param attrs   attribute set
     */
    public BubbleLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Constructor
     *
     * @param context  the context
     * @param attrs    attribute set
     * @param defStyle default style
     */
    public BubbleLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        setLayoutParams(params);

        // attrs is null when the layout is built from code, as ArrowPopupWindow does, so the field
        // defaults apply.
        if (attrs != null) {
            // Each index is the generated R.styleable.bubble_* constant of its attribute.
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.bubble);
            try {
                arrowSize = a.getDimensionPixelSize(R.styleable.bubble_bubblePointerSize, arrowSize);
                shadowColor = a.getInt(R.styleable.bubble_bubbleShadowColor, shadowColor);
                bubbleMargin = a.getDimensionPixelSize(R.styleable.bubble_bubbleMargin, bubbleMargin);
                totalMargin = arrowSize + bubbleMargin;
                strokeWidth = a.getFloat(R.styleable.bubble_bubbleStrokeWidth, strokeWidth);
                cornerRadius = a.getFloat(R.styleable.bubble_bubbleCornerRadius, cornerRadius);
            } finally {
                if (a != null) {
                    a.recycle();
                }
            }
        }

        fillPaint.setColor(shadowColor);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setStrokeCap(Paint.Cap.BUTT);
        fillPaint.setAntiAlias(true);
        fillPaint.setStrokeWidth(strokeWidth);
        fillPaint.setStrokeJoin(Paint.Join.MITER);
        fillPaint.setPathEffect(new CornerPathEffect(cornerRadius));
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            // Shadow layers on shapes need software rendering on hardware-accelerated views; the
            // second call below replaces this layer paint.
            setLayerType(LAYER_TYPE_SOFTWARE, fillPaint);
        }
        int strokeColor = getResources().getColor(R.color.colorWarning);
        // The copy is made before fillPaint gets its shadow layer, so the second pass has no
        // shadow; it also keeps the FILL style. The gradient's two colours are equal, so the
        // result is one solid colour.
        strokePaint = new Paint(fillPaint);
        strokePaint.setColor(strokeColor);
        strokePaint.setShader(new LinearGradient(100, 0, 100, 200, strokeColor, strokeColor, Shader.TileMode.CLAMP));
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            setLayerType(LAYER_TYPE_SOFTWARE, strokePaint);
        }
        fillPaint.setShadowLayer(2, 2, 5, shadowColor);
        buildArrowPath();
        // set padding to avoid clipping
        setPadding(arrowSize, arrowSize, arrowSize, arrowSize);
        // Without a background a layout skips onDraw unless it is told that it draws.
        setWillNotDraw(false);
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    private void buildArrowPath() {
        arrowPath.moveTo(0, 0);
        // A triangle with its tip at the origin pointing left and its base 1.5 arrowSize to the
        // right; with arrowSize 30 the corners are (0,0), (45,-20) and (45,20).
        arrowPath.lineTo(1.5f * arrowSize, -arrowSize / 1.5f);
        arrowPath.lineTo(1.5f * arrowSize, arrowSize / 1.5f);
        arrowPath.close();
    }

    public void setArrow(ArrowDirection arrowDirection, float arrowPosition) {
        // Only stores the values; nothing is invalidated, so the change appears at the next draw.
        this.arrowPosition = arrowPosition;
        this.arrowDirection = arrowDirection;
    }

    private Matrix arrowMatrix(float w, float h) {
        // Example with w 300, h 200, totalMargin 60 and the default 0.75: the position rises to
        // 60, and LEFT then uses min(60, 140) = 60 as the tip's y. TOP and BOTTOM clamp against
        // the width instead.
        final float thisArrowPosition = Math.max(arrowPosition, totalMargin);
        final float arrowPosition = Math.min(thisArrowPosition, h - totalMargin);
        final Matrix arrowMatrix = new Matrix();
        float tx = 0, ty = 0;
        switch (arrowDirection) {
            case TOP:
                tx = Math.min(thisArrowPosition, w - totalMargin);
                // Each rotation turns the left-pointing tip up, down or right; translating after
                // rotating puts the tip on the canvas edge at (tx, ty).
                arrowMatrix.postRotate(90);
                break;
            case BOTTOM:
                tx = Math.min(thisArrowPosition, w - totalMargin);
                ty = h;
                arrowMatrix.postRotate(270);
                break;
            case RIGHT:
                tx = w;
                ty = Math.min(thisArrowPosition, h - totalMargin);
                arrowMatrix.postRotate(180);
                break;
            default:
                ty = arrowPosition;
                break;
        }
        arrowMatrix.postTranslate(tx, ty);
        return arrowMatrix;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        final int w = canvas.getWidth(), h = canvas.getHeight();
        bodyPath.rewind();
        // The body is inset by arrowSize while the arrow reaches 1.5 arrowSize in from the edge,
        // so the arrow overlaps the body by half an arrowSize and the two join.
        final RectF bodyRect = new RectF(arrowSize, arrowSize, w - arrowSize, h - arrowSize);
        bodyPath.addRoundRect(bodyRect, cornerRadius, cornerRadius, Path.Direction.CW);
        bodyPath.addPath(arrowPath, arrowMatrix(w, h));
        canvas.drawPath(bodyPath, fillPaint);
        // Scaling about the centre by (w - strokeWidth) / w, for example 298/300, shrinks the
        // second pass so the warning-coloured shape sits just inside the shadowed fill.
        canvas.scale((w - strokeWidth) / w, (h - strokeWidth) / h, (float) w / 2, (float) h / 2);
        canvas.drawPath(bodyPath, strokePaint);
    }
}
