/*
 * Stand-in for the AmbilWarna colour picker library's yuku.ambilwarna.AmbilWarnaDialog (the
 * three-argument version without alpha). Written from the app's callers only; the picker is built
 * in code from three SeekBars (hue, saturation, value) and a preview swatch.
 */
package yuku.ambilwarna;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;

/**
 * Dialog in which the user picks a colour. OK reports the opaque ARGB colour chosen; Cancel, the
 * back key or a touch outside reports onCancel.
 */
public class AmbilWarnaDialog {

	public interface OnAmbilWarnaListener {
		void onCancel(AmbilWarnaDialog dialog);

		void onOk(AmbilWarnaDialog dialog, int color);
	}

	private final AlertDialog m_dialog;
	private final OnAmbilWarnaListener m_listener;
	private final float[] m_hsv = new float[3];
	private final View m_preview;

	public AmbilWarnaDialog(Context context, int color, OnAmbilWarnaListener listener) {
		m_listener = listener;
		Color.colorToHSV(color, m_hsv);

		// The library has the user drag on a hue bar and a saturation-value square; this stub uses
		// three SeekBars instead, so hue moves only in whole degrees and saturation and value only
		// in hundredths.
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		int padding = Math.round(16 * context.getResources().getDisplayMetrics().density);
		layout.setPadding(padding, padding, padding, padding);

		m_preview = new View(context);
		layout.addView(m_preview, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, padding * 3));
		// Hue in degrees, saturation and value in hundredths.
		layout.addView(newSeekBar(context, 0, 360, m_hsv[0]));
		layout.addView(newSeekBar(context, 1, 100, m_hsv[1] * 100));
		layout.addView(newSeekBar(context, 2, 100, m_hsv[2] * 100));
		updatePreview();

		m_dialog = new AlertDialog.Builder(context)
				.setView(layout)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (m_listener != null) {
							m_listener.onOk(AmbilWarnaDialog.this, getColor());
						}
					}
				})
				.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (m_listener != null) {
							m_listener.onCancel(AmbilWarnaDialog.this);
						}
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (m_listener != null) {
							m_listener.onCancel(AmbilWarnaDialog.this);
						}
					}
				})
				.create();
	}

	private SeekBar newSeekBar(Context context, final int component, final int max, float progress) {
		SeekBar seekBar = new SeekBar(context);
		seekBar.setMax(max);
		seekBar.setProgress(Math.round(progress));
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				m_hsv[component] = component == 0 ? progress : progress / 100f;
				updatePreview();
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});
		return seekBar;
	}

	private int getColor() {
		return Color.HSVToColor(m_hsv);
	}

	private void updatePreview() {
		m_preview.setBackgroundColor(getColor());
	}

	/**
	 * The library also offers getDialog() for the underlying AlertDialog; this stub has only
	 * show().
	 */
	public void show() {
		m_dialog.show();
	}
}
