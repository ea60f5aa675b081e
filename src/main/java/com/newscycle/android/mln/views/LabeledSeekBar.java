package com.newscycle.android.mln.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.SeekBar;

/**
 * A SeekBar that draws its current value at its right end.
 */
public class LabeledSeekBar extends SeekBar {
  private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

  public LabeledSeekBar(Context context, AttributeSet attrs) {
    super(context, attrs);
    textPaint.setTextAlign(Paint.Align.RIGHT);
  }

  public void setTextPaint(int color, float size, Typeface typeface) {
    textPaint.setColor(color);
    textPaint.setTextSize(size);
    textPaint.setTypeface(typeface);
    invalidate();
  }

  @Override
  protected synchronized void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    float baseline = (getHeight() - textPaint.ascent() - textPaint.descent()) / 2;
    canvas.drawText(String.valueOf(getProgress()), getWidth() - getPaddingRight(), baseline, textPaint);
  }
}
