package com.fast;

import android.app.Activity;

/**
 * Base of every activity of the app.
 */
public class BaseActivity extends Activity {
}
