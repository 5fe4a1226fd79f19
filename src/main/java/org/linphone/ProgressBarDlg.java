/*
 * Shows a full-screen translucent dialog with a title, a progress bar and a cancel button, and
 * keeps the bar in step with values the caller pushes or with a DownloadManager download it polls
 * itself. Updates are posted through a Handler created when the dialog is built, so the bar is
 * only touched on that thread's looper. startdownload runs a Timer that stops, and the dialog
 * closes, once the total size is reached; CloseDlg, onStop and the cancel button all cancel that
 * timer.
 */
package org.linphone;

import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belribex.R;

import java.util.Timer;
import java.util.TimerTask;

import org.linphone.core.Address;

public class ProgressBarDlg extends Dialog  implements android.view.View.OnClickListener {
	
	private String title;
	private OnDialogClickListener listener;
	public static final int DLG_RES_CANCEL = 101;
	private TextView dialogTitle;
	
	private ThreadFileTransfer threadFile;
	private DownloadManager manager;
	protected long downloadId = -1;
	private Button cancelButton;
	private AsyncTask uploadingTask;
	protected ProgressBar mProgressBar;
	
	/**
	 * -1 marks a value not yet set, so onCreate only applies values the caller supplied before the
	 * bar existed.
	 */
	private float maxVal = -1;
	private float curVal = -1;

	private Handler		mHandler = new Handler();
	
	Timer myTimer = null;
	
	public ProgressBarDlg(Context context) {
        super(context, android.R.style.Theme_Translucent);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }
	
	public void setThreadFile(ThreadFileTransfer threadFile) {
		this.threadFile = threadFile;
	}
	
	public void setUploadTask(AsyncTask task) { uploadingTask = task; }
	

	
	public void setDialogTitle(String title) { this.title = title;	}
	
	
	/**
	 * Stores the value for onCreate and also posts it, because mProgressBar stays null until
	 * onCreate runs; the float is truncated, so 99.9f becomes a max of 99.
	 */
	public void setMaxVal(float val) { 
		maxVal = val;
		mHandler.post(new Runnable() {
			public void run() {
				if (mProgressBar != null) {
					mProgressBar.setMax((int) maxVal);
				}
			}
		});
	}
	
	/**
	 * Same pattern as setMaxVal: a call made before onCreate is kept in curVal and applied there.
	 */
	public void setVal(float val) { 
		curVal = val; 
		mHandler.post(new Runnable() {
			public void run() {
				if (mProgressBar != null) {
					mProgressBar.setProgress((int) curVal);
				}
			}
		});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.progress_bar);
		
		Window w = getWindow();
		WindowManager.LayoutParams p = w.getAttributes();
		p.gravity = Gravity.CENTER;
		w.setAttributes(p);
		
		dialogTitle = (TextView) findViewById(R.id.title);
		if (title != null) {
			dialogTitle.setText(title);
		}
		
		
		mProgressBar = (ProgressBar) findViewById(R.id.progress_bar);
		if (maxVal != -1)  mProgressBar.setMax((int) maxVal);
		if (curVal != -1) mProgressBar.setProgress((int) curVal);
		
		cancelButton = (Button) findViewById(R.id.cancel_button);
		cancelButton.setOnClickListener(this);
		
		
	}
	
			
	
	/**
	 * Polls on the Timer thread, at once and then every 250 ms, until the timer is cancelled.
	 */
	public void startdownload(final DownloadManager man, long dID) {
		manager = man;
		downloadId = dID;
		myTimer = new Timer();
		myTimer.schedule(new TimerTask() {
			
			@Override
			public void run() {
				try {
					 final DownloadManager.Query query = new DownloadManager.Query();
				     query.setFilterById(downloadId);
				     final Cursor cursor = manager.query(query); 
				     final int bytes_downloaded;
				     final int bytes_total;
				     try {
				     // The query filters by this one id, so only the first row is read.
				     cursor.moveToFirst();
				     bytes_downloaded = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
				     bytes_total = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
				     } finally {
				     cursor.close();
				     }
				     
				     mHandler.post(new Runnable() {
						
						@Override
						public void run() {
							mProgressBar.setMax(bytes_total);
						    mProgressBar.setProgress(bytes_downloaded);
							
						}
					});
				    // The total must be positive because DownloadManager reports an unknown size
				    // as -1; 0 of -1 bytes would otherwise pass the first test and close the
				    // dialog at once.
				    if (bytes_downloaded >= bytes_total && bytes_total > 0) CloseDlg();

				} catch (Exception e) {
					// A failure in one tick is only logged; the timer keeps polling.
					e.printStackTrace();
				}
			}
		}, 0, 250);
				
	}
	
	@Override
	protected void onStop() {
		// Stops polling when the dialog leaves the screen, so the timer thread does not keep
		// querying.
		if (myTimer != null) myTimer.cancel();
		super.onStop();
	}
	
	public void CloseDlg() {
		if (myTimer != null) myTimer.cancel();
		if (threadFile != null) threadFile.cancel();
		dismiss();
	}
	
	public void onClick(View v) {

			try {
				// manager is null unless startdownload ran; the resulting exception is caught
				// here, so the upload cancel and the close still happen.
				manager.remove(downloadId);
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (uploadingTask != null) uploadingTask.cancel(true);
		
		CloseDlg();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning false here and in onKeyUp, together with the empty onBackPressed, keeps the
		// back key from closing the dialog; it closes only through the cancel button or CloseDlg.
		return false;
	}
	
	@Override
	public void onBackPressed() {
    }
	
	 @Override
	 public boolean onKeyUp(int keyCode, KeyEvent event) {
	    return false;
	 }

	
	public void setOnDialogClickListener(OnDialogClickListener listener) {
		this.listener = listener;
	}
	
	/**
	 * Call dialog listener.
	 */
	public interface OnDialogClickListener {
		public void onCallClick(int callType, Address sipUri);
	}


}
