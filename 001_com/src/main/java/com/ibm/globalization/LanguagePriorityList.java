package com.ibm.globalization;

import com.ibm.globalization.impl.LanguageTag;

import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

/**
 * List of languages with weight attached for ordering. 
 * Weight range is from 0 to 1.
 */

public class LanguagePriorityList implements Iterable<LanguagePriority> { 
	private List<LanguagePriority> _priorityList;
	
	private LanguagePriorityList() {
	}
	
	/**
	 * Creates this object from the Accept-Language value.
	 * 
	 * @param acceptLanguage value from the "Accept-Language" http header
	 * @return this class containing the list of language priority elements.
	 */
	public static LanguagePriorityList forAcceptLanguage(String acceptLanguage) {
		 // highest qvalue is sorted first.
		
		List<LanguagePriority> list = new LinkedList<LanguagePriority>();
		
		String[] entries = acceptLanguage.split(",");
		for (String entry : entries) {
			String tag = entry.trim();
			float qval = LanguagePriority.QVAL_MAX; 
			
			int qidx = entry.indexOf(';'); 
			if (qidx > 0) {
				tag = entry.substring(0, qidx).trim();
				
				String qstr = entry.substring(qidx+1).trim(); 
				// Parameters other than q are ignored. An unparsable q counts as 1, and
				// out-of-range values are clamped, so "q=2" becomes 1 and "q=-1" becomes 0.
				if (qstr.startsWith("q=")) {
					try {
						qval = Float.parseFloat(qstr.substring(2));
						if (qval < LanguagePriority.QVAL_MIN) {
							qval = LanguagePriority.QVAL_MIN;
						} else if (qval > LanguagePriority.QVAL_MAX) {
							qval = LanguagePriority.QVAL_MAX;
						}
					} catch (NumberFormatException nfe) {
						qval = LanguagePriority.QVAL_MAX;
					}
				}
			}
			
			// The tag is cut to its longest valid prefix. Entries with no valid prefix are dropped
			// entirely.
			if (!LanguagePriority.isWildcardRange(tag)) {
				int len = LanguageTag.validPrefixLength(tag);
				if (len == 0) {
					continue;
				} else if (len < tag.length()) {
					// trim
					tag = tag.substring(0, len);
				}
			}
			
			LanguagePriority lp = new LanguagePriority(tag, qval);
			
			// Each entry goes before the first entry with strictly lower priority, so equal
			// priorities keep header order. For example, "fr;q=0.5, en, de;q=0.5" becomes en, fr,
			// de.
			if (list.size() != 0) {
				ListIterator<LanguagePriority> litr = list.listIterator();
				while (litr.hasNext()) {
					LanguagePriority tmp = litr.next();
					
					if (tmp.getPriority() < qval) {
						// Stepping back makes add() insert before tmp. If no lower entry exists,
						// the cursor stays at the end and lp is appended.
						litr.previous();
						break;
					}
				}
				litr.add(lp);
			} else {
				list.add(lp);
			}
		}
		
		LanguagePriorityList lplist = new LanguagePriorityList();
		lplist._priorityList = list;

		return lplist;
	}
 
	/**
	 * Normalizes language tags of the priority list. Duplicate entry (same language tag) 
	 * with lower priority will be omitted, even if its tag is incompatible with previous entry.
	 * 
	 * @param handler handler for normalizing and processing the language tag.
	 */
	public void normalize(LanguageTagHandler handler) {
		// Entries whose tag normalizes to null or empty are removed. Changed tags are replaced
		// with a new object rather than modified.
		ListIterator<LanguagePriority> litr = _priorityList.listIterator();

		// normalize language tag				
		while (litr.hasNext()) {
			LanguagePriority lp = litr.next();
			String tag = lp.getLanguageRange();

			if (LanguagePriority.isWildcardRange(tag)) {
				continue;
			}
			
			String normTag = handler.normalize(tag);
			
			if (normTag == null || normTag.length() == 0) {
				litr.remove();
				continue;
			}
			
			if (!tag.equals(normTag)) {
				LanguagePriority normLP = new LanguagePriority(normTag, lp.getPriority());
				litr.set(normLP);
			}
		}

		omitDuplicates();
	}

	private void omitDuplicates() {
		if (_priorityList.size() <= 0) {
			return;
		}

		// omit duplicates
		HashSet<String> uniqueTagSet = new HashSet<String>(_priorityList.size());
		ListIterator<LanguagePriority> litr = _priorityList.listIterator();
		
		while (litr.hasNext()) {
			LanguagePriority lp = litr.next();
			String tag = lp.getLanguageRange();
			
			// Because the list is already sorted, the first occurrence kept is the
			// highest-priority one.
			if (uniqueTagSet.contains(tag)) {
				litr.remove();
			} else {
				uniqueTagSet.add(tag);
			}
		}	
	}
	
	/**
	 * Gets an iterator to the list.
	 * 
	 * @return iterator to the list.
	 */
	@Override
	public Iterator<LanguagePriority> iterator() {
		return _priorityList.iterator();
	}
	
	@Override
	public String toString() {
		StringBuilder buf = new StringBuilder();
		for (LanguagePriority entry : _priorityList) {
			if (buf.length() > 0) {
				buf.append(", ");
			}
			buf.append(entry);
		}
		return buf.toString();
	}
}
