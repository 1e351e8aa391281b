package com.evmelin.android.edu;

/** The chat window opened by openchat: MenuActivity's window, whose menu hides without a configuration. */
public class ChatActivity extends MenuActivity {
}
