/*
 * Reads only resultStatus from the raw result and skips the memo and result items; a null or empty
 * input leaves resultStatus null.
 */
package com.brivatia.peanuthull.alipay;

import android.text.TextUtils;

/**
 * 解析支付宝支付结果,格式为 resultStatus={9000};memo={...};result={...}
 */
public class PayResult {
    private String resultStatus;

    public PayResult(String rawResult) {
        if (TextUtils.isEmpty(rawResult)) {
            return;
        }
        for (String item : rawResult.split(";")) {
            if (item.startsWith("resultStatus")) {
                // Takes the text between the first "={" and the last "}", so resultStatus={9000}
                // yields 9000.
                resultStatus = item.substring(item.indexOf("={") + 2, item.lastIndexOf("}"));
            }
        }
    }

    public String getResultStatus() {
        return resultStatus;
    }
}
