/*
 * Draws a circular dial: a percent-filled border, optional ring highlights, an on/off colored
 * disc, a circle-clipped image, an icon and centered text. All of these are sized as fractions of
 * a radius that onDraw recomputes from the padded view size. The constructor reads XML attributes
 * into fields, and the setters change fields and then invalidate. Touch in dial mode turns the
 * angle around the center into a percent and reports it to the listener, while button mode toggles
 * the switch state on release. onTouchEvent uses the cx, cy values stored by the last onDraw, and
 * two cached bitmaps are rebuilt only when their size changes or a setter clears them.
 */
package com.talmenia.android.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LightingColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;

import companion.talmenia.www.companion.R;

public class Disco extends View {

  /**
   * Receives the percent as mCompleted * 100, so the range is 0 to 100. Only onTouchEvent calls
   * it; setPercent does not.
   */
  public interface OnPercentChangeListener {
    public void onPercentChanged(View view, float percent);
  }

  private Paint paint;
  private float cx;
  private float cy;
  private float radius;
  /**
   * Width factors are fractions of the radius computed in onDraw. With radius 100 the defaults
   * give a 15 px border, a 4 px ring and 3 px spacing.
   */
  private float mBorderWidthFactor = 0.15f;
  private float mRingWidthFactor = 0.04f;
  private float mSpacingFactor = 0.03f;
  private float mIconSizeFactor = 0.15f;
  private float mTextSizeFactor = 1.0f;
  /**
   * Both values are in degrees. Highlights are centered on ringAngle and on the opposite side, and
   * span at most ringSector degrees.
   */
  private float ringAngle = 270;
  private float ringSector = 50;
  private String mText = null;
  private int mTextColor = 0xff000000;
  /**
   * A color of 0 means onDraw skips that element; this applies to the disc, inner ring, outer ring
   * and icon tint.
   */
  private int mOnColor = 0;
  private int mOffColor = 0;
  private int mBorderColor = 0xffacacac;
  private int mBorderColorHi = 0xffffffff;
  private boolean mSwitchedOn = false;
  private int mInnerColor = 0;
  private int mOuterColor = 0;
  private int mIconColor = 0;
  private RectF rect;
  private Rect bounds;
  private Matrix matrix;
  private boolean isButton = false;
  /**
   * Fraction of a full turn, from 0 to 1; the XML attribute and the public API use percent
   * instead.
   */
  private float mCompleted = 0.65f;
  private Drawable mImage;
  private Drawable mIcon;
  /**
   * Cached circle-clipped image and cached icon bitmap, reused between draws while their sizes
   * match.
   */
  private Bitmap bitmap;
  private Bitmap icon;
  private OnPercentChangeListener listener;

  public Disco(Context context, AttributeSet attrs) {
    super(context, attrs);

    TypedArray a =
        context.obtainStyledAttributes(attrs, R.styleable.Disco, 0, 0);

    // Retrieve the values from the TypedArray and store into
    // fields of this class.
    //
    // The R.styleable.Disco_* constants represent the index for
    // each custom attribute in the R.styleable.Disco array.
    try {

      mText = getText(a, R.styleable.Disco_text, mText);
      mSwitchedOn = a.getBoolean(R.styleable.Disco_switchedOn, mSwitchedOn);
      isButton = a.getBoolean(R.styleable.Disco_isButton, isButton);

      mTextColor = a.getColor(R.styleable.Disco_textColor, mTextColor);
      mOnColor = a.getColor(R.styleable.Disco_onColor, mOnColor);
      mOffColor = a.getColor(R.styleable.Disco_offColor, mOffColor);
      mBorderWidthFactor =
          a.getFloat(R.styleable.Disco_borderWidth, mBorderWidthFactor);
      mBorderColor = a.getColor(R.styleable.Disco_borderColor, mBorderColor);
      mBorderColorHi =
          a.getColor(R.styleable.Disco_borderColorHi, mBorderColorHi);
      mInnerColor = a.getColor(R.styleable.Disco_innerColor, mInnerColor);
      mOuterColor = a.getColor(R.styleable.Disco_outerColor, mOuterColor);
      mIconColor = a.getColor(R.styleable.Disco_iconColor, mIconColor);

      setSpacingFactor(a.getFloat(R.styleable.Disco_spacing, mSpacingFactor));
      setTextSizeFactor(
          a.getFloat(R.styleable.Disco_textSize, mTextSizeFactor));
      setRingWidthFactor(
          a.getFloat(R.styleable.Disco_ringWidth, mRingWidthFactor));
      mIconSizeFactor =
          a.getFloat(R.styleable.Disco_iconSize, mIconSizeFactor);
      // The attribute is given in percent, so the default is passed as mCompleted * 100 and
      // divided back. Without the attribute the value stays 0.65.
      mCompleted = a.getFloat(R.styleable.Disco_percent, mCompleted * 100);
      mCompleted /= 100.0f;

      mImage = a.getDrawable(R.styleable.Disco_image);
      mIcon = a.getDrawable(R.styleable.Disco_icon);

    } finally {
      // release the TypedArray so that it can be reused.
      a.recycle();
    }
    // This one Paint serves every drawing step, so each step sets the style, width and color it
    // needs.
    paint = new Paint();
    paint.setAntiAlias(true);
    paint.setSubpixelText(true);
    paint.setFilterBitmap(true);
    paint.setTypeface(Typeface.SANS_SERIF);
    rect = new RectF();
    bounds = new Rect();
    matrix = new Matrix();
  }

  public void setBorderColor(int color) {
    mBorderColor = color;
    invalidate();
  }

  public void setTextSizeFactor(float textSizeFactor) {
    mTextSizeFactor = textSizeFactor;
    // The image stencil is scaled by this factor, so it is made again.
    bitmap = null;
    invalidate();
  }

  public void setBorderWidthFactor(float borderWidthFactor) {
    mBorderWidthFactor = borderWidthFactor;
    invalidate();
  }

  public void setOnOffColor(int onColor, int offColor) {
    mOnColor = onColor;
    mOffColor = offColor;
    invalidate();
  }

  public void setSpacingFactor(float spacingFactor) {
    mSpacingFactor = spacingFactor;
    invalidate();
  }

  public void setRingWidthFactor(float ringWidthFactor) {
    mRingWidthFactor = ringWidthFactor;
    invalidate();
  }

  public void setOnPercentChangeListener(OnPercentChangeListener l) {
    listener = l;
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {

    switch (event.getActionMasked()) {
      case MotionEvent.ACTION_DOWN:
      case MotionEvent.ACTION_MOVE:
        if (!isButton) {
          // Convert coordinates to our internal coordinate system
          float dx = cx - event.getX();
          float dy = event.getY() - cy;

          // Compute the angle
          float a = (float) Math.atan2(dx, dy);

          // Force it to be in the range [0..2*pi]
          if (a < 0.0f) {
            a = (float) (a + Math.PI * 2);
          }

          // Convert to a fraction of a full turn
          a = (float) (a / Math.PI / 2);

          // Constrain to the actual visible range on screen
          if (a < 0.05) {
            a = 0.0f;
          } else if (a > 0.95) {
            a = 1.0f;
          } else {
            a = (a - 0.05f) / 0.9f;
          }

          // Commit the percentage and update the view
          mCompleted = a;
          // Dragging also drives the switch state, which is on whenever the percent is above zero.
          mSwitchedOn = mCompleted > 0.0f;
          if (listener != null)
            listener.onPercentChanged(this, mCompleted * 100.0f);
          invalidate();
          requestLayout();

        }
        break;

      case MotionEvent.ACTION_UP:
        // The click sound plays on every release, in both dial and button mode.
        playSoundEffect(SoundEffectConstants.CLICK);

        if (isButton) {
          mSwitchedOn = !mSwitchedOn;
          invalidate();
          requestLayout();
        }

        break;
    }
    // Keep the parent from intercepting the touch gesture
    this.getParent().requestDisallowInterceptTouchEvent(true);

    // Consuming every event, DOWN included, makes the following MOVE and UP events of the gesture
    // arrive here.
    return true;
  }

  /**
   * Gets the text attributes from the supplied TypedArray.
   * If no value is given, the specified default value is used instead.
   * 
   * @param a
   *        The TypedArray to get the value from.
   * @param index
   *        The integer index of the requested value.
   * @param defaultValue
   *        The backup value to use if the requested value doesn’t exist.
   * 
   * @return The text of the attribute, or the default value.
   */
  private String getText(TypedArray a, int index, String defaultValue) {
    String value = a.getString(index);
    if (value == null)
      value = defaultValue;
    return value;
  }

  public void setText(String text) {
    mText = text;
    // With or without text the image scale differs, so the stencil is made again.
    bitmap = null;
    invalidate();
    requestLayout();
  }

  /**
   * The value is not clamped, does not change the switch state and does not notify the listener.
   */
  public void setPercent(float percent) {
    mCompleted = percent / 100f;
    invalidate();
    requestLayout();
  }

  public float getPercent() {
    return mCompleted * 100;
  }

  public int getTextColor() {
    return mTextColor;
  }

  public void setTextColor(int color) {
    mTextColor = color;
    invalidate();
    requestLayout();
  }

  public boolean isSwitchedOn() {
    return mSwitchedOn;
  }

  public void setSwitchedOn(final boolean b) {
    mSwitchedOn = b;
    invalidate();
    requestLayout();
  }

  /**
   * Fits the drawable inside width x height while keeping its aspect ratio, scales it by scale and
   * centers it. Then it clears the corners outside the inscribed circle. For example, with
   * intrinsic size 200x100 into 100x100 at scale 1, h = 50 and the bounds become (0, 25, 100, 75).
   */
  public Bitmap stencil(Drawable n, int width, int height, float scale) {
    Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

    Canvas canvas = new Canvas(bitmap);

    float w = width;
    float h = w * ((float) n.getIntrinsicHeight() / n.getIntrinsicWidth());
    if (h > height) {
      h = height;
      w = h * ((float) n.getIntrinsicWidth() / n.getIntrinsicHeight());
    }
    w *= scale;
    h *= scale;

    n.setBounds((width - (int) w) / 2, (height - (int) h) / 2, width
        - ((width - (int) w) / 2), height - ((height - (int) h) / 2));

    n.draw(canvas);

    // clear everything outside the inscribed circle
    Paint out = new Paint();
    out.setAntiAlias(true);
    out.setColor(0x200000ff);
    out.setStyle(Paint.Style.FILL);
    out.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
    Path p = new Path();
    // This writes the shared rect field, so onDraw has to set rect again after calling stencil.
    rect.set(0, 0, width, height);
    // The rectangle is added clockwise and the circle counterclockwise. Under the default winding
    // fill the circle's inside has a net winding of zero, so CLEAR erases only the corners.
    p.addRect(rect, Path.Direction.CW);
    p.addArc(rect, 0, -360);
    canvas.drawPath(p, out);
    out.setXfermode(null);
    return bitmap;
  }

  /**
   * Stretches the drawable to exactly width x height, with no aspect correction.
   */
  public Bitmap makeBitmap(Drawable n, int width, int height) {
    Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    n.setBounds(0, 0, width, height);
    Canvas canvas = new Canvas(bitmap);
    n.draw(canvas);
    return bitmap;
  }

  /**
   * Returns the 20 values of a 4x5 color matrix. Its diagonal scales each channel by the matching
   * component of color, so 0xff808080 scales red, green and blue by about 0.502 and keeps alpha.
   */
  public float[] makeColorMatrix(int color) {
    float a = ((color >> 24) & 0xff) / 255f;
    float r = ((color >> 16) & 0xff) / 255f;
    float g = ((color >> 8) & 0xff) / 255f;
    float b = ((color) & 0xff) / 255f;
    return new float[] { r, 0, 0, 0, 0, 0, g, 0, 0, 0, 0, 0, b, 0, 0, 0, 0, 0,
        a, 0 };
  }

  /**
   * mix is the percent weight of color_b. Each channel is an integer weighted average, so channels
   * 172 and 255 at mix 50 give (8600 + 12750) / 100 = 213.
   */
  public int mixColors(int color_a, int color_b, int mix) {
    int color = 0;
    color |= ((((color_a >> 24) & 0xff) * (100 - mix)
        + ((color_b >> 24) & 0xff) * mix) / 100 & 0xff) << 24;
    color |=
        ((((color_a >> 16) & 0xff) * (100 - mix) + ((color_b >> 16) & 0xff)
            * mix) / 100 & 0xff) << 16;
    color |= ((((color_a >> 8) & 0xff) * (100 - mix) + ((color_b >> 8) & 0xff)
        * mix) / 100 & 0xff) << 8;
    color |= ((((color_a) & 0xff) * (100 - mix) + ((color_b) & 0xff) * mix)
        / 100 & 0xff);
    return color;
  }

  @Override
  protected void onDraw(Canvas canvas) {

    super.onDraw(canvas);
    final float squareW = getWidth() - getPaddingLeft() - getPaddingRight();
    final float squareH = getHeight() - getPaddingTop() - getPaddingBottom();
    cx = getPaddingLeft() + (squareW / 2.0f);
    cy = getPaddingTop() + (squareH / 2.0f);
    // The radius is 99% of half the smaller padded side. Every width below scales from it.
    radius = 0.99f * (squareW < squareH ? squareW / 2.0f : squareH / 2.0f);
    float borderWidth = radius * mBorderWidthFactor;
    float ringWidth = radius * mRingWidthFactor;
    float spacing = radius * mSpacingFactor;
    // Strokes are centered on their radius, so half widths are subtracted. With radius 100 and
    // default factors: border 92.5, outer ring 80, inner ring 73, disc 68.
    float borderRadius = radius - (borderWidth / 2);
    float outerRadius =
        borderRadius - (borderWidth / 2) - spacing - (ringWidth / 2);
    float innerRadius = outerRadius - ringWidth - spacing;
    float discRadius = innerRadius - (ringWidth / 2) - spacing;

    // draw border

    paint.setStrokeWidth(borderWidth);
    paint.setStyle(Paint.Style.STROKE);
    rect.set(cx - borderRadius, cy - borderRadius, cx + borderRadius, cy
        + borderRadius);

    // The border color blends from mBorderColor toward mBorderColorHi as the percent grows.
    int borderColor =
        mixColors(mBorderColor, mBorderColorHi, (int) (mCompleted * 100.0f));
    // The unfilled rest of the border uses the same RGB at alpha 0x30. It starts where the filled
    // arc ends, at 90 + 360 * mCompleted.
    paint.setColor(0x30000000 | (0xffffff & borderColor));
    canvas.drawArc(rect, 360.0f * mCompleted + 90, 360.0f - 360.0f
        * mCompleted, false, paint);
    paint.setColor(borderColor);
    canvas.drawArc(rect, 90, 360.0f * mCompleted, false, paint);

    // ring highlights

    final int[] colors =
        new int[] { mOuterColor & 0xffffff, mOuterColor & 0xffffff,
            0xa0000000 | mOuterColor & 0xffffff, mOuterColor & 0xffffff,
            mOuterColor & 0xffffff };
    final float[] pos =
        new float[] { 0.0f, 0.5f - ringSector / 2 / 360, 0.5f,
            0.5f + ringSector / 2 / 360, 1.0f };
    matrix.reset();
    matrix.setRotate(ringAngle - 180);
    paint.setStrokeWidth(1);
    paint.setStyle(Paint.Style.STROKE);

    if (mOuterColor != 0) {
      paint.setColor(mOuterColor);
      paint.setStrokeWidth(ringWidth);
      rect.set(cx - outerRadius, cy - outerRadius, cx + outerRadius, cy
          + outerRadius);

      paint.setColor((mOuterColor & 0xffffff) | 0x20000000);

      // Ten arcs shrink from ringSector down by tenths: 50, 45, ..., 5 degrees. They are drawn at
      // ringAngle (270 is the top) and opposite it. The translucent 0x20 alpha stacks up, so each
      // highlight is brightest at its middle.
      for (int i = 0; i < 10; i++) {
        float arc = ringSector * (10 - i) / 10;
        canvas.drawArc(rect, ringAngle - arc / 2, arc, false, paint);
        canvas.drawArc(rect, 180 + ringAngle - arc / 2, arc, false, paint);
      }
    }

    if (mInnerColor != 0) {
      rect.set(cx - innerRadius, cy - innerRadius, cx + innerRadius, cy
          + innerRadius);

      paint.setStrokeWidth(ringWidth);
      paint.setColor((mInnerColor & 0xffffff) | 0x20000000);

      for (int i = 0; i < 10; i++) {
        float arc = ringSector * (10 - i) / 10;
        canvas.drawArc(rect, ringAngle - arc / 2, arc, false, paint);
        canvas.drawArc(rect, 180 + ringAngle - arc / 2, arc, false, paint);
      }
    }

    // colored disc

    int discColor = mSwitchedOn ? mOnColor : mOffColor;
    if (discColor != 0) {
      paint.setColor(discColor);
      paint.setStyle(Paint.Style.FILL);
      rect.set(cx - discRadius, cy - discRadius, cx + discRadius, cy
          + discRadius);

      canvas.drawArc(rect, 0, 360, false, paint);
    }

    // draw image
    if (mImage != null) {
      // The stencil is built at the full diameter 2 * radius and then scaled down into the disc
      // rectangle, whose diameter is 2 * discRadius.
      int size = (int) ((radius) * 2);
      // The stencil is cached and rebuilt when the size changes or a setter clears it. Without
      // text, the text size factor doubles as the image scale.
      if (bitmap == null || bitmap.getHeight() != size)
        bitmap =
            stencil(mImage, size, size, mText == null ? mTextSizeFactor : 1.0f);
      rect.set(cx - discRadius, cy - discRadius, cx + discRadius + 0.5f, cy
          + discRadius + 0.5f);
      paint.setColor(0xffffffff);
      canvas.drawBitmap(bitmap, null, rect, paint);
    }

    // draw icon
    if (mIcon != null) {
      // rX is half the icon width, and rY keeps the icon's aspect ratio.
      float rX = radius * mIconSizeFactor;
      float rY = rX * mIcon.getIntrinsicHeight() / mIcon.getIntrinsicWidth();
      if (icon == null || icon.getWidth() != (int) (2.0f * rX)
          || icon.getHeight() != (int) (2.0f * rY))
        icon = makeBitmap(mIcon, (int) (2.0f * rX), (int) (2.0f * rY));
      float ix = cx;
      // The icon center first sits rX below the disc's top edge. It then moves down by hypot(rX,
      // rY) - min(rX, rY). For rX = rY = 15 and disc radius 68, that is cy - 53 + 6.21 = cy -
      // 46.79.
      float iy = cy - discRadius + rX;
      iy =
          (float) Math.sqrt(rX * rX + rY * rY) + iy - (rX > rY ? rY : rX);
      if (mIconColor != 0) {
        // A multiply of 0 plus an add of mIconColor turns every pixel's RGB into mIconColor and
        // keeps alpha, giving a flat-colored silhouette. The filter is removed after drawing so
        // later steps are not tinted.
        paint.setColorFilter(new LightingColorFilter(0x000000, mIconColor));
      }
      canvas.drawBitmap(icon, ix - rX, iy - rY, paint);
      if (mIconColor != 0)
        paint.setColorFilter(null);
    }

    if (mText != null) {

      // The text "%" stands for the live percent, rounded, so 0.65 shows as 65%.
      String text = mText.equals("%") ? String.format("%.0f%%", mCompleted * 100.0f) : mText;

      // draw textual annotation
      float size = mTextSizeFactor * discRadius * 2.0f;
      paint.setTextSize(size);
      paint.setStrokeWidth(1);
      paint.setStyle(Paint.Style.FILL);
      paint.setFakeBoldText(false);

      // try to fit the text, shrink as needed
      paint.getTextBounds(text, 0, text.length(), bounds);

      float textRadius =
          (float) Math.sqrt(bounds.width() * bounds.width() + bounds.height()
              * bounds.height());
      // If the text's bounding-box diagonal exceeds the padded height, the size is multiplied by
      // size / diagonal. For example, a size of 136 with a diagonal of 200 and a height of 180
      // becomes 92.48.
      if (textRadius > squareH) {
        size *= size / textRadius;
        paint.setTextSize(size);
        paint.getTextBounds(text, 0, text.length(), bounds);
      }
      paint.setColor(mTextColor);
      paint.setTextAlign(Paint.Align.CENTER);
      float top = 0;
      // With an icon present, the text moves down by half the icon's half-width to leave room
      // above it.
      if (mIcon != null)
        top = radius * mIconSizeFactor * 0.50f;
      // Ascent is negative, so subtracting (descent + ascent) / 2 centers the glyphs vertically on
      // cy.
      canvas.drawText(text, cx,
          cy - (paint.descent() + paint.ascent()) / 2.0f + top, paint);
    }
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    // The height falls back to 160 px. The width follows the measured height, so an unconstrained
    // view comes out square.
    int desiredHeight = 160;
    int widthSize = MeasureSpec.getSize(widthMeasureSpec);
    int widthMode = MeasureSpec.getMode(widthMeasureSpec);
    int heightSize = MeasureSpec.getSize(heightMeasureSpec);
    int heightMode = MeasureSpec.getMode(heightMeasureSpec);

    int width;
    int height;

    // Measure Height
    if (heightMode == MeasureSpec.EXACTLY) {
      // Must be this size
      height = heightSize;
    } else if (heightMode == MeasureSpec.AT_MOST) {
      // Can't be bigger than...
      height = Math.min(desiredHeight, heightSize);
    } else {
      // Be whatever you want
      height = desiredHeight;
    }

    // The width defaults to the measured height
    int desiredWidth = height;

    // Measure Width
    if (widthMode == MeasureSpec.EXACTLY) {
      // Must be this size
      width = widthSize;
    } else if (widthMode == MeasureSpec.AT_MOST) {
      // Can't be bigger than...
      width = Math.min(desiredWidth, widthSize);
    } else {
      // Be whatever you want
      width = desiredWidth;
    }

    setMeasuredDimension(width, height);
  }
}
