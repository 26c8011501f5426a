package solredor.MobileVoip.ui.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import solredor.MobileVoip.trace.Log2;
import solredor.VoipJumper.R;

/**
 * First-run screen with the terms and the privacy policy. Accepting them clears FirstTimePolicy,
 * so the splash screen does not open this screen again, and continues like the splash screen:
 * to the permissions screen while those were not asked for yet, else to MainActivity.
 */
public class GetStartedActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log2.logInfo("ACTIVITY", "[" + getClass().getName() + "] >>>>>>>>  onCreate() <<<<<<<<<<");
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_get_started);

        Button acceptButton = (Button) findViewById(R.id.get_started_button);
        acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SharedPreferences.Editor editor = getSharedPreferences("startup_prefs", MODE_PRIVATE).edit();
                editor.putBoolean("FirstTimePolicy", false);
                editor.commit();

                Class<?> nextActivity = (Build.VERSION.SDK_INT >= 23 && isFirstTimePermission()) ? PermissionsActivity.class : MainActivity.class;
                Intent intent = new Intent(GetStartedActivity.this, nextActivity);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // Forwards the launch extras the splash screen handed on.
                intent.putExtras(getIntent());
                startActivity(intent);
                finish();
            }
        });
    }
}
