/*
 * Splits PayTask's raw answer on ';' and takes the text inside the braces for the resultStatus and
 * result keys; memo and any other keys are ignored.
 */
package com.soltera.marshmallow.alipay;

import android.text.TextUtils;

/**
 * 支付宝支付结果：PayTask.pay answers "resultStatus={..};memo={..};result={..}".
 */
public class PayResult {
    private String rawResult;
    private String resultStatus;
    private String result;

    public PayResult(String rawResult) {
        this.rawResult = rawResult;
    }

    /**
     * Parses the raw answer (resultStatus and result); returns result.
     */
    public String getResult() {
        // Parsing happens here, so getResultStatus returns null until getResult has run, and null
        // or empty input leaves both fields null. For example,
        // "resultStatus={1};memo={x};result={ok}" yields status "1" and result "ok".
        if (!TextUtils.isEmpty(rawResult)) {
            for (String part : rawResult.split(";")) {
                if (part.startsWith("resultStatus=")) {
                    resultStatus = valueOf(part);
                } else if (part.startsWith("result=")) {
                    result = valueOf(part);
                }
            }
        }
        return result;
    }

    public String getResultStatus() {
        return resultStatus;
    }

    // the text between the first "{" and the last "}"
    private String valueOf(String part) {
        int start = part.indexOf('{');
        int end = part.lastIndexOf('}');
        // A part without a proper brace pair, such as "result=ok", yields "" rather than null.
        return start >= 0 && end > start ? part.substring(start + 1, end) : "";
    }
}
