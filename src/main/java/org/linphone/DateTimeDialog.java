/*
 * Lets the user step a date and time one unit at a time and reports the result on OK. A single
 * Calendar holds the chosen moment. setDate replaces it, and each arrow click adds plus or minus
 * one to the matching field through the FIELDS table. updateValues then redraws the five columns
 * and the summary line from that Calendar. setDate may run before the dialog is shown:
 * updateValues does nothing until onCreate has found the views, then onCreate redraws once.
 */
package org.linphone;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.belribex.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Date and time picker (layout "datetime_dialog"): five columns, day, month, year, hour and
 * minute, each with an up button (butN1), its value (tvN1) and a down button (butN2). OK hands the
 * chosen date to the listener.
 */
public class DateTimeDialog extends Dialog implements View.OnClickListener {

	public interface OnDateTimeDialogClickListener {
		void onDateChanged(Date date);
	}

	/**
	 * Index i must match column i in the values array and pair i of the buttons in onClick.
	 */
	private static final int[] FIELDS = {Calendar.DAY_OF_MONTH, Calendar.MONTH, Calendar.YEAR,
			Calendar.HOUR_OF_DAY, Calendar.MINUTE};

	/**
	 * Starts at the current time. Calendar.add carries into larger fields, so one minute up from
	 * 23:59 on 31 December gives 00:00 on 1 January of the next year.
	 */
	private final Calendar calendar = Calendar.getInstance();
	private OnDateTimeDialogClickListener listener;
	private TextView[] values;
	private TextView dateAndTime;

	public DateTimeDialog(Context context) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	}

	public void setOnDialogClickListener(OnDateTimeDialogClickListener listener) {
		this.listener = listener;
	}

	public void setDate(Date date) {
		calendar.setTime(date);
		updateValues();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.datetime_dialog);
		if (getWindow() != null) {
			getWindow().setBackgroundDrawable(new ColorDrawable(0));
		}
		values = new TextView[]{findViewById(R.id.tv11), findViewById(R.id.tv21), findViewById(R.id.tv31),
				findViewById(R.id.tv41), findViewById(R.id.tv51)};
		dateAndTime = findViewById(R.id.dateAndTime);
		int[] buttons = {R.id.but11, R.id.but12, R.id.but21, R.id.but22, R.id.but31, R.id.but32,
				R.id.but41, R.id.but42, R.id.but51, R.id.but52};
		for (int id : buttons) {
			findViewById(id).setOnClickListener(this);
		}
		findViewById(R.id.ok).setOnClickListener(this);
		findViewById(R.id.cancel).setOnClickListener(this);
		updateValues();
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.ok) {
			if (listener != null) {
				// getTime returns a new Date, so later clicks do not change what the listener
				// received.
				listener.onDateChanged(calendar.getTime());
			}
			dismiss();
			return;
		}
		if (id == R.id.cancel) {
			dismiss();
			return;
		}
		int[][] steps = {{R.id.but11, R.id.but12}, {R.id.but21, R.id.but22}, {R.id.but31, R.id.but32},
				{R.id.but41, R.id.but42}, {R.id.but51, R.id.but52}};
		// Every pair is tested, but the ids are distinct, so at most one field changes per click.
		// Month down from 31 March gives 28 or 29 February, because add pins the day to the
		// month's length.
		for (int i = 0; i < steps.length; i++) {
			if (id == steps[i][0]) {
				calendar.add(FIELDS[i], 1);
			} else if (id == steps[i][1]) {
				calendar.add(FIELDS[i], -1);
			}
		}
		updateValues();
	}

	private void updateValues() {
		if (values == null) return;
		values[0].setText(String.format(Locale.getDefault(), "%02d", calendar.get(Calendar.DAY_OF_MONTH)));
		// The month shows as the locale's short name, because Calendar months count from 0.
		values[1].setText(new SimpleDateFormat("MMM", Locale.getDefault()).format(calendar.getTime()));
		values[2].setText(String.valueOf(calendar.get(Calendar.YEAR)));
		values[3].setText(String.format(Locale.getDefault(), "%02d", calendar.get(Calendar.HOUR_OF_DAY)));
		values[4].setText(String.format(Locale.getDefault(), "%02d", calendar.get(Calendar.MINUTE)));
		if (dateAndTime != null) {
			// Device date and time formats, which may order the parts differently from the
			// columns.
			dateAndTime.setText(android.text.format.DateFormat.getDateFormat(getContext()).format(calendar.getTime())
					+ " " + android.text.format.DateFormat.getTimeFormat(getContext()).format(calendar.getTime()));
		}
	}
}
