package com.ibm.globalization;

/**
 * Data class for Accept-Language list elements
 */
public final class LanguagePriority {

	private String _langRange;
	private float _priority;
	
	/**
	 * These bounds are used both to reject values in the constructor and to clamp parsed q-values.
	 */
	static float QVAL_MAX = 1.0f;
	static float QVAL_MIN = 0.0f;
	
	/**
	 * Only emptiness and range are checked here. Truncation of invalid tags happens in
	 * LanguagePriorityList.
	 */
	public LanguagePriority(String langRange, float priority) {
		if (langRange == null || langRange.length() == 0) {
			throw new IllegalArgumentException("The language tag must not be empty");
		}
		if (priority < QVAL_MIN || priority > QVAL_MAX) {
			throw new IllegalArgumentException("The priority value must be 0 <= qvalue <= 1");
		}
		
		_langRange = langRange;
		_priority = priority;
	}
	
	/**
	 * Gets the language range. Language range can be a normalized or 
	 * a canonicalized BCP47 compliant language tag, or a wildcard. 
	 * 
	 * @return language range
	 */
	public String getLanguageRange() {
		return _langRange;
	}
	
	/**
	 * Gets the qvalue priority representation of this object.
	 * 
	 * @return priority in the range of 0 to 1
	 */
	public float getPriority() {
		return _priority;
	}
	
	/**
	 * Determines if this object represents the wildcard.  
	 * 
	 * @return true if this object represents wildcard, or false otherwise  
	 */
	public boolean isWildcardRange() {
		return isWildcardRange(_langRange);
	}
	
	static boolean isWildcardRange(String range) {
		// Only the bare "*" counts. A range like "en-*" is not treated as a wildcard.
		return "*".equals(range);
	}
	
	/**
	 * Compares this instance with another LanguagePriority instance.
	 * 
	 * @return true if language range and priority of this instance is equal to  
	 * the other instance, or false otherwise.
	 */
	@Override
	public boolean equals(Object other) {
		if (this == other) {
			return true;
		}
		
		if (other instanceof LanguagePriority) {
			LanguagePriority that = (LanguagePriority)other;
			return _langRange.equals(that._langRange) && _priority == that._priority;
		}
		return false;
	}
	
	@Override
	public String toString() {
		StringBuilder buf = new StringBuilder(_langRange);
		// q=1 is the default, so it is left out. For example, "en" with 0.5 prints "en;q=0.5", but
		// with 1.0 it prints "en".
		if (_priority < QVAL_MAX) {
			buf.append(";q=").append(Float.toString(_priority));
		}
		return buf.toString();
	}
}
