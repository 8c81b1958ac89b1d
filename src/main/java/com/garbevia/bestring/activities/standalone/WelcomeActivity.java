/*
 * Builds a full-screen screen that keeps the display awake, fills it from the branding helpers,
 * and closes on the first tap on its root layout, returning no result.
 */
package com.garbevia.bestring.activities.standalone;

import android.os.Bundle;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.garbevia.bestring.R;
import com.garbevia.bestring.utils.BrandingUtils;

/**
 * First screen of standalone mode, shown over the menu with an emptied cart. It shows the welcome
 * background and message of the stored location group; a tap anywhere closes it and hands the
 * menu to the customer.
 */
public class WelcomeActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeping the screen on leaves the welcome visible while the tablet waits for a customer.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_welcome);

        ImageView background = findViewById(R.id.welcome_background);
        background.setImageResource(BrandingUtils.getStandaloneWelcomeBackground(this));

        TextView message = findViewById(R.id.welcome_message);
        message.setText(BrandingUtils.getStandaloneWelcomeMessage(this));

        // Only the root layout listens, so the tap closes the screen and shows what lies below it.
        findViewById(R.id.welcome_layout).setOnClickListener(v -> finish());
    }
}
