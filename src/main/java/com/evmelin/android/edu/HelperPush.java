package com.evmelin.android.edu;

/** Helper, as the push code names it. */
public class HelperPush extends Helper {
}
