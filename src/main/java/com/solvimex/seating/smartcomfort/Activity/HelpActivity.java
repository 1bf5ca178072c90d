/*
 * Help screen: the back button finishes the activity, and each of the two other buttons opens a
 * fixed web address with an ACTION_VIEW intent, leaving it to whichever installed app handles that
 * address.
 */
package com.solvimex.seating.smartcomfort.Activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import com.solvimex.seating.smartcomfort.R;

public class HelpActivity extends BaseActivity {

    private ImageButton mBackbtn;
    private Button troubleshootBtn;
    private Button specificationBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
        mBackbtn = findViewById(R.id.helpbackbtn);
        mBackbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes only this activity; nothing is passed back to the caller.
                HelpActivity.this.finish();
            }
        });

        troubleshootBtn = findViewById(R.id.troubleshootbtn);
        troubleshootBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Parsed on each click; the address is fixed, and nothing from the screen is added
                // to it.
                Uri uri = Uri.parse("https://vendor.example/error/");
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }
        });

        specificationBtn = findViewById(R.id.specificationbtn);
        specificationBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same pattern as the troubleshooting button, with a second fixed address.
                Uri uri = Uri.parse("https://vendor.example/instructions/");
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }
        });
    }
}
