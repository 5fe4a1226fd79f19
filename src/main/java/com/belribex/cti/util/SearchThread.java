/*
 * Searches a copy of chat list items on a background thread, looking for non-file messages whose
 * body contains the search word. The matching indexes are reported on the thread that created this
 * object. The constructor binds a Handler to the current thread's Looper, so it must run on a
 * thread that has one. run() does the scan and posts the result through that Handler. The optional
 * lastPosition is passed to the listener unchanged.
 */
package com.belribex.cti.util;

import android.os.Handler;

import com.belribex.cti.data.Message;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SearchThread extends Thread {
    private SearchListener listener;
    private String searchWord;
    private List<SectionListItem> fullList;
    private Handler handler;
    private int lastPosition = 0;

    public SearchThread(List<SectionListItem> messages, String searchWord, SearchListener listener) {
        this.listener = listener;
        this.searchWord = searchWord;
        // Copying the list lets the caller change its own list while the scan runs; the items
        // themselves are shared, not copied.
        fullList = new ArrayList<SectionListItem>(messages);
        handler = new Handler();
    }

    public SearchThread(List<SectionListItem> messages, String searchWord, SearchListener listener, int lastPosition) {
        this.listener = listener;
        this.searchWord = searchWord;
        fullList = new ArrayList<SectionListItem>(messages);
        handler = new Handler();
        this.lastPosition = lastPosition;
    }

    @Override
    public void run() {
        final List<Integer> positions = new ArrayList<Integer>();

        for (int i = 0; i < fullList.size(); i++) {
            SectionListItem item = fullList.get(i);

            if (item.item != null && item.item instanceof Message && !((Message) item.item).isFile()) {
                // The match is a case-sensitive substring test, and getBody must not return null.
                if (((Message) item.item).getBody().contains(searchWord)) {
                    positions.add(i);
                }
            }
        }
        // Reversing puts positions from highest index to lowest: matches at 2, 5 and 9 are
        // reported as 9, 5, 2.
        Collections.reverse(positions);
        // Posting delivers the callback on the Handler's thread instead of this worker thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onSearchResult(positions, lastPosition);
            }
        });
    }

    public interface SearchListener {
        void onSearchResult(List<Integer> positions, int lastPos);
    }
}
