/*
 * Shows one of two states chosen by the boolean extra "intent_key_is_update", false when absent: a
 * new-version message whose button opens this package's store listing through a market: URI, or an
 * up-to-date message whose button closes the screen.
 */
package com.velmemex.wohomebox_user.update;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.velmemex.wohomebox_user.R;

public class UpdateActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update);
        // Final because the click listener below reads it to choose between opening the store and
        // closing.
        final boolean isUpdate = getIntent().getBooleanExtra("intent_key_is_update", false);
        TextView textView = findViewById(R.id.update_text);
        textView.setText(isUpdate ? R.string.update_new : R.string.update_latest);
        Button button = findViewById(R.id.update_button);
        button.setText(isUpdate ? R.string.update_go : R.string.update_close);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isUpdate) {
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=" + getPackageName())));
                } else {
                    finish();
                }
            }
        });
    }
}
