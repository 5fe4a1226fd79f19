/*
 * Runs as a centred list activity that lets the user pick one file and returns it under the
 * SELECTED_FILE extra. On Android 11 and later the adapter lists every external MediaStore file,
 * newest first, and returns its content URI as a string. On older versions it browses the file
 * system from the Downloads directory, with a parent row on top, and returns an absolute path.
 * getCount, getItem and getView all branch on the same SDK test: one branch reads listContent, the
 * other reads list with curPath.
 */
package org.linphone;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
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

import androidx.appcompat.app.AppCompatActivity;

import com.belribex.PbxHelper;
import com.belribex.R;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class SelectFileDialog  extends   AppCompatActivity implements  android.view.View.OnClickListener  {


	private Button 		CancelButton;
	private View 		racall_block;


	public static int FILE_REQWEST_EXTERNAL = 5698;
	/**
	 * Key of the result extra; its value is a content URI string or a file path, depending on the
	 * SDK branch.
	 */
	public static String SELECTED_FILE = "select_file";

	private LayoutInflater 	mInflater;

	
	private ListView 	fileList;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_list_select);
		mInflater = getLayoutInflater();
		Window w = getWindow();
		WindowManager.LayoutParams p = w.getAttributes();
		p.gravity = Gravity.CENTER;
		w.setAttributes(p);


		findViewById(R.id.mainTop).setOnClickListener(this);

		racall_block = (View) findViewById(R.id.racall_block);
		// The layout is the same one the ringtone picker uses; this block is not used here, so it
		// is hidden.
		racall_block.setVisibility(View.GONE);

		TextView title = (TextView) findViewById(R.id.title);
		title.setText(R.string.select_file);
		

		CancelButton = (Button) findViewById(R.id.cancel_button);		
		CancelButton.setOnClickListener(this);


		fileList = (ListView) findViewById(R.id.fileList);
		fileList.setAdapter(new FilesListAdapter());
	}

	

	@Override
	public void onClick(View arg0) {
		// Every click registered on the activity itself ends it without setResult, so the caller
		// receives RESULT_CANCELED.
		finish();
	}

	
	@Override
	public void finish() {
		
		
		super.finish();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		
		super.onPause();
	}
	


	
	
	
	class FilesListAdapter extends BaseAdapter {
		/**
		 * Directory currently listed on the file-system branch; the parent row derives its target
		 * from it.
		 */
		private String 					curPath;
		/**
		 * Readable entries of curPath after sorting.
		 */
		private File[]					list;
		
		class MediaStoreFile {
			String 		name;
			String 		pach;
			
		}
		/**
		 * Rows for the MediaStore branch; stays null if the query returned no cursor, and getCount
		 * then reports zero.
		 */
		private List<MediaStoreFile> listContent;

		<K, V extends Comparable<V>> Map<K, V> sortByValues(final Map<K, V> map, int sort) {
		    Comparator<K> valueComparator =  new Comparator<K>() {
		    	private int ascending;

		        public int compare(K k1, K k2) {
		        	int compare = map.get(k2).compareTo(map.get(k1));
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

		public void openPath() {
			// A null projection fetches all columns; ordering by DATE_MODIFIED desc puts the most
			// recently changed files first.
			Cursor cursor = getContentResolver().query(MediaStore.Files.getContentUri("external"), null, null, null, MediaStore.Files.FileColumns.DATE_MODIFIED + " desc");

			if (cursor == null) {
				return;
			}

			List<MediaStoreFile> list = new ArrayList<>();

			int nameCol = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME);
			int idCol = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns._ID);

			while (cursor.moveToNext()) {
				
				MediaStoreFile file = new MediaStoreFile();

				file.name =  cursor.getString(nameCol);
				// Each row's _ID is appended to the external files URI, giving a content URI
				// string the caller can open.
				file.pach =  MediaStore.Files.getContentUri("external", cursor.getLong(idCol)).toString();


				list.add(file);
			}
			// listContent is only replaced after every row has been read.
			cursor.close();
			listContent = list;
		}
		
		/**
		 * A path that is not a readable directory makes listFiles return null, which yields an
		 * empty listing.
		 */
		public void openPath(String path) {
	        File[] tempList;
	        curPath = path;
	        
	        FileFilter fileFilter = new FileFilter() {
      			@Override
				public boolean accept(File arg0) {
      				// Unreadable entries are left out of the listing.
      				return arg0.canRead();
      			}
	        };
	        
	        tempList = new File(path).listFiles(fileFilter);
	        list = tempList;
	        List<File> fileList = tempList != null ? Arrays.asList(list) : new ArrayList<File>();
	        // Orders by name ignoring case, so "b.txt" comes before "C.txt".
	        Collections.sort(fileList, new Comparator<File>() {
				public int compare(File arg0, File arg1) {
					try {
		                return arg0.getName().compareToIgnoreCase(arg1.getName());
					} catch(Exception e) {
						return 0;
					}
	            }
	        });
	        // directories first, keeping the name order within each group
	        Collections.sort(fileList, new Comparator<File>() {
				public int compare(File arg0, File arg1) {
					try {
						if (arg0.isDirectory() && !arg1.isDirectory()) return -1;
						if (!arg0.isDirectory() && arg1.isDirectory()) return 1;
					} catch(Exception e) {
					}
					return 0;
	            }
	        });
	        // Copies the sorted view back out as the array the adapter reads.
	        list=fileList.toArray(new File[] {}); 
		}
		
		/**
		 * The branch is chosen here once; the same SDK test in the other methods must match it.
		 */
		public FilesListAdapter() {
			// scoped storage: list files through MediaStore instead of the file system
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ) {
				openPath();
			} else {
				openPath(PbxHelper.getExternalStorageDirectory(getApplicationContext(), Environment.DIRECTORY_DOWNLOADS));
			}	        
		}
		
		@Override
		public int getCount() {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ) {
				if (listContent != null) {
					return listContent.size();	
				}
				return 0;				
			} else {
				// One extra row for the parent entry, so an empty or unreadable directory still
				// shows it.
				return list != null ? list.length+1 : 1;	
			}
		}

		@Override
		public Object getItem(int pos) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ) {
				return listContent.get(pos);
			} else {
				// Position 0 is the parent row, represented by null; file i sits at position i+1.
				if (pos == 0) return null;
				return list[pos-1];			
			}
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.select_item_cell, parent,false);
				
			}

			TextView		typeIcon;
			View			line;
			
			typeIcon = (TextView) convertView.findViewById(R.id.textV_symbol);
			line = (View) convertView.findViewById(R.id.separator);
			TextView	name = (TextView) convertView.findViewById(R.id.textV);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ) {
				MediaStoreFile item = (MediaStoreFile) getItem(position);

				typeIcon.setText("\uf016");

				name.setText(item.name);
				// The tag holds this row's own item, read back on click because convertView is
				// reused.
				convertView.setTag(item);
				convertView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						try {
							MediaStoreFile file =(MediaStoreFile) arg0.getTag();
							if (file == null) return;

							Intent result=new Intent();
							result.putExtra(SELECTED_FILE, file.pach);
							setResult(Activity.RESULT_OK, result);
							// Finishing here returns the content URI string to the caller.
							finish();

						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
				
			} else {
				File item = (File) getItem(position);
				// The parent row shares the folder symbol with directories.
				if (item == null || item.isDirectory()) {
					typeIcon.setText("\uf115");
				} else {
					typeIcon.setText("\uf016");
				}
				
				if (item == null) {
					name.setText("/ ...");
				} else {
					name.setText(item.getName());
				}
				convertView.setTag(item);

				convertView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						try {
							File file =(File) arg0.getTag();
							if (file == null) {
								String path = curPath;

								
								// Moves up one level from curPath: "/storage/emulated/0/Download/"
								// loses its trailing slash and then everything from the last
								// slash, giving "/storage/emulated/0"; "/storage" cuts to an empty
								// string, which becomes "/"; at "/" the length check returns with
								// nothing done.
								if (path.length() > 1 && path.endsWith("/")) {
									path=path.substring(0, path.length() - 1);
								}
								if (path.length() <= 1)return;
							
								path=path.substring(0, path.lastIndexOf("/"));
								if (path.length() < 1) {
									path = "/";
								}
								// Scrolls back to the top before the listing is replaced.
								fileList.setSelection(0);
								openPath(path);
								notifyDataSetChanged();
							} else {
								if (file.isDirectory()) {
									// Entering a directory replaces the listing in place; the
									// activity stays open.
									openPath(file.getAbsolutePath());
									notifyDataSetChanged();
								} else {
									Intent result=new Intent();
									result.putExtra(SELECTED_FILE, file.getAbsolutePath());
									setResult(Activity.RESULT_OK, result);
									finish();
								}
								
							}
							
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});	
			
		}
			
			// The separator is hidden under the last row, which on older versions is counted
			// including the parent row.
			if (getCount() - 1 == position) {
				if (line.getVisibility() != View.INVISIBLE) line.setVisibility(View.INVISIBLE);	
			} else {
				if (line.getVisibility() != View.VISIBLE) line.setVisibility(View.VISIBLE);					
			}

			
			return convertView;
		}

		

	}

}
