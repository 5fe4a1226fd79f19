/*
 * Runs as an activity shown as a centred picker for the phone's ringtones: a default row, a none
 * row, then every ringtone RingtoneManager lists, sorted by title. Tapping a row marks it and
 * plays a one-shot preview through a MediaPlayer, which is released before the next preview and in
 * onPause. The action button returns the chosen URI both as the activity result and through
 * onActivityResult on the Fragment held in the static parentInstance. Every other click just
 * finishes.
 */
package org.linphone;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.belribex.PbxHelper;
import com.belribex.R;

import java.io.FileInputStream;
import java.util.AbstractMap;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public class RingtoneSelectDialog  extends FragmentActivity implements  android.view.View.OnClickListener  {
	private RingtoneManager ringtoneManager;
	/**
	 * Starts as the URI passed in EXTRA_RINGTONE_EXISTING_URI; null stands for the none row.
	 */
	private Uri selectedUri = null;

	private Button 		OkButton;
	private Button 		CancelButton;
	

	private LayoutInflater 	mInflater;

	private MediaPlayer mRingerPlayer;

	
	/**
	 * Static, so it must be set before the activity starts, and it stays set for later launches
	 * until replaced.
	 */
	private static Fragment parentInstance;
	
	public static void setParentInstance(Fragment fragment) {
		parentInstance = fragment;
	}
	
	ListView 	historyList;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_list_select);
		mInflater = getLayoutInflater();
		ringtoneManager = new RingtoneManager(this);
		ringtoneManager.setType(RingtoneManager.TYPE_RINGTONE);

		Window w = getWindow();
		WindowManager.LayoutParams p = w.getAttributes();
		p.gravity = Gravity.CENTER;
		w.setAttributes(p);


		findViewById(R.id.mainTop).setOnClickListener(this);


		OkButton = (Button) findViewById(R.id.action_button);
		OkButton.setOnClickListener(this);

		CancelButton = (Button) findViewById(R.id.cancel_button);
		CancelButton.setOnClickListener(this);
		if (getIntent().getExtras() != null) selectedUri = getIntent().getExtras().getParcelable(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI);

		historyList = (ListView) findViewById(R.id.fileList);
		historyList.setAdapter(new RingtoneListAdapter());
	}

	

	@Override
	public void onClick(View arg0) {
		int id = arg0.getId();
		if (id==R.id.mainTop) {
			finish();
			return;
		}
		if (id==R.id.action_button) {
			Intent result=new Intent();
			result.putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, selectedUri);
			setResult(Activity.RESULT_OK, result);
			// getInt gives 0 when the caller put no requestCode extra; the result goes straight to
			// the fragment as well as through setResult.
			int req = getIntent().getExtras().getInt("requestCode");
			if (parentInstance != null) parentInstance.onActivityResult(req, Activity.RESULT_OK, result);
			
		}
	
		// Cancel and any other click fall through here without setResult, so the caller sees
		// RESULT_CANCELED.
		finish();
	}

	
	
	@Override
	protected void onResume() {
		super.onResume();
	}

	class RingtoneListAdapter extends BaseAdapter {
		Map<Uri,String> list = new HashMap<Uri, String>();
		
		<K, V extends Comparable<V>> Map<K, V> sortByValues(final Map<K, V> map, int sort) {
		    // Takes k2 before k1 to reverse natural order, then multiplies by sort, so -1 gives
		    // ascending titles: for "Alarm" against "Bell", "Bell".compareTo("Alarm") is positive,
		    // times -1 is negative, so "Alarm" comes first.
		    Comparator<K> valueComparator =  new Comparator<K>() {
		    	private int ascending;

		        public int compare(K k1, K k2) {
		        	int compare = map.get(k2).compareTo(map.get(k1));
		            // Equal titles return 1 instead of 0 so the TreeMap keeps both entries; as a
		            // result, lookups by key never match, and the map is only iterated.
		            if (compare == 0) 
		                return 1;
		            else 
		                return ascending * compare;
		        }

		        public Comparator<K> setParam(int sort) {
		        	ascending = sort;
		            return this;
		        }
		    }.setParam(sort);
		    
		    Map<K, V> sortedByValues = new TreeMap<K, V>(valueComparator);
		    sortedByValues.putAll(map);
		    return sortedByValues;
		}
		

		
		public RingtoneListAdapter() {
			// Each cursor row's position maps back to its URI through getRingtoneUri.
			Cursor ringtonesCursor = ringtoneManager.getCursor();
			ringtonesCursor.moveToFirst();
			
			Map<Uri,String> listOld = new HashMap<Uri, String>();
			boolean haveBelribex = false;
			while (!ringtonesCursor.isAfterLast()) {
				String title= ringtonesCursor.getString(RingtoneManager.TITLE_COLUMN_INDEX);
				listOld.put(ringtoneManager.getRingtoneUri(ringtonesCursor.getPosition()), title);
				// A case-insensitive match on the title checked here decides whether the extra
				// file entry below is needed.
				if (title.toLowerCase().equals("belribex")) haveBelribex=true; 
				ringtonesCursor.moveToNext();
			}
			// When no cursor row has that title, an entry is added for a WAV file under the
			// external storage directory, as a plain path URI that the click handler later opens
			// as a file.
			if (!haveBelribex) {
				listOld.put(Uri.parse(PbxHelper.getExternalStorageDirectory(getApplicationContext())
                        +"/media/audio/ringtones/Belribex.wav"), "Belribex");
			}
			this.list = sortByValues(listOld, -1);  
		}
		
		@Override
		public int getCount() {
			// Two fixed rows come first: position 0 is the system default ringtone and position 1
			// is none with a null URI, so sorted ringtone n sits at position n+2.
			return list != null ? list.size()+2 : 2;
		}

		@Override
		public Object getItem(int pos) {
			if (pos == 0) {
				Uri defaultUri = RingtoneManager.getActualDefaultRingtoneUri(RingtoneSelectDialog.this, RingtoneManager.TYPE_RINGTONE);
				return new AbstractMap.SimpleEntry<Uri,String>(defaultUri, getString(R.string.def_ault));
			}
			if (pos == 1) {
				return new AbstractMap.SimpleEntry<Uri,String>(null, getString(R.string.none));
			}
			// Indexes the sorted entries after the two fixed rows; the array is rebuilt on every
			// call.
			return list.entrySet().toArray()[pos-2];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@SuppressWarnings({ "deprecation", "unchecked" })
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.select_item_cell, parent,false);
				
			}
			Map.Entry<Uri, String> item = (Map.Entry<Uri, String>) getItem(position);

			TextView		typeIcon;
			View			line;
			
			typeIcon = (TextView) convertView.findViewById(R.id.textV_symbol);
			line = (View) convertView.findViewById(R.id.separator);
			
			// A row is marked when its URI equals the selection, or when both are null, which
			// marks the none row for an empty selection.
			if ((selectedUri != null && item.getKey() != null && item.getKey().equals(selectedUri)) || (selectedUri == null && item.getKey() == null)) {
				typeIcon.setText("\uf192");
				
			} else {
				typeIcon.setText("\uf10c");		
			}
				
			((TextView) convertView.findViewById(R.id.textV)).setText(item.getValue());
			// The tag carries this row's URI to the click handler, because convertView is reused
			// across positions.
			convertView.setTag(item.getKey());

			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					try {
						
						selectedUri = (Uri) arg0.getTag();
						// Redraws so the marker moves to the tapped row before any preview starts.
						notifyDataSetChanged();

						// Frees the previous preview first, so at most one player exists; a tap on
						// the none row stops playback and then plays nothing.
						if (mRingerPlayer != null) {
							mRingerPlayer.stop();
							mRingerPlayer.reset();
							mRingerPlayer.release();
							mRingerPlayer = null;
						}
						if (arg0 == null || arg0.getTag() == null) return;
						mRingerPlayer = new MediaPlayer();
						AudioAttributes audioAttributes = new AudioAttributes.Builder()
								.setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
		                        .build();
						mRingerPlayer.setAudioAttributes(audioAttributes);
						
						Uri ring = (Uri) arg0.getTag();
						
						// Content URIs are opened through the resolver; anything else, such as the
						// added WAV entry, is treated as a file path and opened by descriptor.
						if (ring.toString().startsWith("content://")) {
							mRingerPlayer.setDataSource(RingtoneSelectDialog.this, ring);
						} else {
							FileInputStream is =  new FileInputStream(ring.toString());
							mRingerPlayer.setDataSource(is.getFD());
							is.close();
						}


                        mRingerPlayer.prepare();
                        mRingerPlayer.setLooping(false);
                        mRingerPlayer.start();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
			// The separator is hidden only under the last row.
			if (getCount() - 1 == position) {
				if (line.getVisibility() != View.INVISIBLE) line.setVisibility(View.INVISIBLE);	
			} else {
				if (line.getVisibility() != View.VISIBLE) line.setVisibility(View.VISIBLE);					
			}

			
			return convertView;
		}

		

	}

	@Override
	protected void onPause() {
		// Stops and frees the preview when the activity leaves the foreground.
		if (mRingerPlayer != null) {
			mRingerPlayer.stop();
			mRingerPlayer.reset();
			mRingerPlayer.release();
			mRingerPlayer = null;
		}

		super.onPause();
	}
}
