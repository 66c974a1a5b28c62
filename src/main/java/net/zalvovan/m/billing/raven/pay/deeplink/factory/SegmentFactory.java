package net.zalvovan.m.billing.raven.pay.deeplink.factory;

import android.text.TextUtils;

import net.zalvovan.m.billing.raven.pay.deeplink.ISegment;
import net.zalvovan.m.billing.raven.pay.deeplink.segment.PurchaseSegment;
import net.zalvovan.m.billing.raven.pay.deeplink.segment.SkuIdsSegment;
import net.zalvovan.m.billing.raven.pay.deeplink.segment.SkuListSegment;

/**
 * DeepLink를 사용할때 필요한 Factory.<br>
 * 문자열에 맞는 Segment를 생성한다.
 */
public class SegmentFactory {
	/**
	 * ISegment를 상속받은 Segment를 리턴한다.
	 * @param segment 입력받는 문자열 (입력받는 정보가 잘못되었을시, 널을 반환하도록한다.)
	 */
	public static ISegment newInstance(String segment) {
		ISegment result = null;
		// Null or empty input returns null, the same as an unknown name.
		if(TextUtils.isEmpty(segment)) {
			result = null;
		} else if(segment.equalsIgnoreCase("purchase")) {
			result = new PurchaseSegment();
		} else if(segment.equalsIgnoreCase("skulist")) {
			result = new SkuListSegment();
		} else if(segment.equalsIgnoreCase("skuids")) {
			result = new SkuIdsSegment();
		}

		return result;
	}
}
