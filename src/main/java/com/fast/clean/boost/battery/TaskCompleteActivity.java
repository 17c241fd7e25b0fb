/*
 * Shows a result page whose title and body come from the TASK_TITLE and TASK_CONTENT string extras
 * of the launching intent; the back view just finishes it.
 */
package com.fast.clean.boost.battery;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.fast.BaseActivity;

/**
 * The page Boost, Clean and Battery end on: the task's title and what it did (TASK_TITLE,
 * TASK_CONTENT).
 */
public class TaskCompleteActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must hold task_title, task_content and back, or the lookups return null and
        // the calls on them throw.
        setContentView(R.layout.task_complete_activity);
        ((TextView) findViewById(R.id.task_title)).setText(getIntent().getStringExtra("TASK_TITLE"));
        ((TextView) findViewById(R.id.task_content)).setText(getIntent().getStringExtra("TASK_CONTENT"));
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
