package com.tencent.android.tpush;

/** Stand-in for the Tencent Xinge push SDK's notification click result. */
public class XGPushClickedResult {
}
