/*
 * Shows a dialog for picking an RGB color with three tinted seek bars, a six-digit hex field and a
 * confirm button, previewing the choice in a swatch. The int field color is the shared state: bar
 * moves rebuild it from the three progress values, a complete hex entry parses into it, and
 * updateColors pushes it back out to the swatch, the hex hint and optionally the bars. The confirm
 * button or the keyboard's Done action reports it to a weakly held listener.
 */
package com.obdaro.android.tools;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.maxmediava.id3584.R;
import com.newscycle.android.mln.views.LabeledSeekBar;

import java.lang.ref.WeakReference;

public class ColorPicker extends Dialog implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {
  /**
   * Held weakly so the dialog does not keep its listener alive; once the listener is collected,
   * selections are silently dropped.
   */
  private WeakReference<OnColorSelected> listenerRef = new WeakReference<>(null);
  private SeekBar redBar;
  private SeekBar greenBar;
  private SeekBar blueBar;
  private EditText hexEntry;
  private View swatch;
  private int color;

  public ColorPicker(Context context) {
    super(context);
    // Window features must be requested before setContentView, so this order cannot be swapped.
    requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
    setContentView(R.layout.dialog_color_picker);
    swatch = findViewById(R.id.picker_swatch);
    // Each bar is tinted with its own opaque channel color, and the dialog listens to all three.
    redBar = configureSeekBar(R.id.picker_red_seek, 0xffff0000);
    greenBar = configureSeekBar(R.id.picker_green_seek, 0xff00ff00);
    blueBar = configureSeekBar(R.id.picker_blue_seek, 0xff0000ff);
    hexEntry = findViewById(R.id.picker_hex_edit);
    hexEntry.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // no-op
      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
        // no-op
      }

      @Override
      public void afterTextChanged(Editable s) {
        String value = s.toString();
        StringBuilder hexDigits = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
          if (Character.digit(value.charAt(i), 16) > -1) {
            hexDigits.append(value.charAt(i));
          }
        }
        if (!hexDigits.toString().equals(value)) {
          s.clear();
          s.append(hexDigits.toString());
        } else if (value.length() == 6) {
          parseColor('#' + s.toString());
        }
      }
    });
    hexEntry.setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
          notifySelected();
          return true;
        }
        return false;
      }
    });
    findViewById(R.id.picker_set_color).setOnClickListener(this);
  }

  /**
   * Returns this so setListener and setColor can be chained after construction.
   */
  public ColorPicker setListener(OnColorSelected listener) {
    listenerRef = new WeakReference<>(listener);
    return this;
  }

  /**
   * Setting bar progress fires onProgressChanged, which rebuilds color as opaque RGB, so any alpha
   * passed here is replaced once a bar's value changes.
   */
  public ColorPicker setColor(int color) {
    this.color = color;
    updateColors(true);
    return this;
  }

  public int getColor() {
    return color;
  }

  /**
   * Try to parse the color in <code>value</code>.
   *
   * @param value The value check for a possible color
   * @return Whether or not we were able to parse the color
   */
  private boolean parseColor(String value) {
    boolean success = false;
    try {
      // On success the color replaces the current one and is pushed to the bars, hint and swatch;
      // a failed parse leaves everything as it was.
      color = Color.parseColor(value);
      success = true;
    } catch (IllegalArgumentException e) {
      // not a valid color; keep the current one
    }
    if (success) {
      updateColors(true);
    }
    return success;
  }

  private LabeledSeekBar configureSeekBar(int resId, int color) {
    LabeledSeekBar seekBar = findViewById(resId);
    seekBar.setOnSeekBarChangeListener(this);
    seekBar.getProgressDrawable().setColorFilter(color, PorterDuff.Mode.SRC_IN);
    seekBar.getThumb().setColorFilter(color, PorterDuff.Mode.SRC_IN);
    seekBar.setTextPaint(color,
                         getContext().getResources().getDimension(R.dimen.picker_label_size),
                         Typeface.DEFAULT_BOLD);
    return seekBar;
  }

  /**
   * Update the color swatch, the hex field hint and optionally the seek bars to match <code>color</code>.
   */
  private void updateColors(boolean setSeekerColors) {
    int red = Color.red(color);
    int green = Color.green(color);
    int blue = Color.blue(color);
    if (setSeekerColors) {
      redBar.setProgress(red);
      greenBar.setProgress(green);
      blueBar.setProgress(blue);
    }
    hexEntry.setHint(String.format("%02X%02X%02X", red, green, blue));
    swatch.setBackgroundColor(color);
  }

  @Override
  public void onClick(View v) {
    notifySelected();
  }

  @Override
  public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    // Color is rebuilt from all three bars on every change, including programmatic ones from
    // updateColors.
    color = Color.rgb(redBar.getProgress(), greenBar.getProgress(), blueBar.getProgress());
    if (fromUser) {
      // Clearing the hex text lets the hint show the dragged color; the cleared text fires
      // afterTextChanged with an empty value, which parses nothing.
      hexEntry.getEditableText().clear();
      hexEntry.setError(null);
      updateColors(false);
    }
  }

  /**
   * Notify any registered listener of the selected color
   */
  private void notifySelected() {
    OnColorSelected listener = listenerRef.get();
    if (listener != null) {
      listener.onColorSelected(color);
    }
  }

  @Override
  public void onStartTrackingTouch(SeekBar seekBar) {
    // no-op
  }

  @Override
  public void onStopTrackingTouch(SeekBar seekBar) {
    // no-op
  }

  public interface OnColorSelected {
    void onColorSelected(int color);
  }
}
