/*
 * Long sequence generator whose getStartValue always returns 1000001, and whose startValue field
 * holds the same number.
 */
package com.me.smp.dlp.core.persistence;

import com.adventnet.db.persistence.LongSequenceGenerator;

public class LongSequenceGeneratorForUVH extends LongSequenceGenerator{
	protected Long startValue = 1000001L;
	
	public Object getStartValue() {
		return 1000001L;
	}
}
