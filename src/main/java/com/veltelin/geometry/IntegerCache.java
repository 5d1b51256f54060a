package com.veltelin.geometry;

class IntegerCache {
	
	private static final Integer [] cache = new Integer[4000];
	
	static {
		for (int i=0; i < cache.length; i++) {
			// Holds -2000 to 1999, so index = n + 2000.
			cache[i] = (i - 2000);
		}
	}
	
	public static Integer boxed(int n) {
		if (n >= -2000 && n <= 1999) {
			return cache[n+2000];
		}
		// Values outside the table are autoboxed.
		return n;
	}

}
