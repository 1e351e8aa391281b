package com.evmelin.android.edu;

import android.content.Intent;

/**
 * A web window opened by openwin: MenuActivity's window, whose menu hides without a configuration.
 * On closing it hands its homepage and parameter back, for the opener's page_return.
 */
public class HtmlActivity extends MenuActivity {
  @Override
  public void finish() {
    // Every close, back included, returns the extras it was opened with.
    setResult(RESULT_OK, new Intent().putExtras(getIntent()));
    super.finish();
  }
}
