package com.cysavel.zsp.WiFiDataCable.util;

import java.text.Collator;
import java.util.Comparator;
import java.util.Locale;

/**
 * Orders names as a Chinese reader expects: Chinese characters by their pinyin.
 */
public class PinyinComparator implements Comparator<String> {
	private final Collator mCollator = Collator.getInstance(Locale.CHINA);

	@Override
	public int compare(String name1, String name2) {
		// Orders by the collation rules of Locale.CHINA, not by char codes, so results can differ
		// from String.compareTo.
		return mCollator.compare(name1, name2);
	}
}
