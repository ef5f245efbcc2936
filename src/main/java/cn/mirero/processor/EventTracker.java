/*
 * Keeps one process-wide list of ended page names. onPageEnd appends to it and reset empties it.
 * Both are synchronized because the static list is shared, and every call logs.
 */
package cn.mirero.processor;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * 页面统计: records the pages that ended since the last reset.
 */
public final class EventTracker {

	private static final List<String> endedPages = new ArrayList<String>();

	private EventTracker() {
	}

	public static synchronized void onPageEnd(Context context, String page) {
		endedPages.add(page);
		LogUtil.debug("page end: " + page + " " + endedPages);
	}

	public static synchronized void reset(Context context) {
		endedPages.clear();
		LogUtil.debug("page tracker reset");
	}
}
