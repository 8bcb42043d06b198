// Stand-in for the UnionPay plugin's string table l: only the "more" button's label.
package com.unionpay.uppay.util;

public class l {
	public static String aI = "更多";
}
