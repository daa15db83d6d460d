/*
 * Reports whether two epoch-millisecond timestamps fall on different calendar dates in the default
 * time zone; for example, 23:59 and 00:01 the next day give true.
 */
package com.sydedex.smartie.common;

import java.util.Date;

public class CfxDate {
	public static boolean GetDateGapToDay(long aCallStartTime,long aCallEndTime) {
		//두 시각의 날짜가 다른지 확인
		Date tSt = new Date(aCallStartTime);
		Date tEt = new Date(aCallEndTime);
		boolean result = false;
		
		if(tSt.getYear() != tEt.getYear() || tSt.getMonth() != tEt.getMonth() || tSt.getDate() != tEt.getDate() )
			result = true;
		
		return result;
	}
}
