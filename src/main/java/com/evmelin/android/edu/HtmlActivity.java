package com.evmelin.android.edu;

/** A web window opened by openwin: MenuActivity's window, whose menu hides without a configuration. */
public class HtmlActivity extends MenuActivity {
}
