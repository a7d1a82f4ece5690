/*
 * Asks for the camera permission as soon as it is created, and again on each btnAsk press. The
 * result handler ignores other request codes. On a grant it starts MainActivity and finishes
 * itself, so Back does not return here; otherwise it reveals layRefused.
 */
package com.zallelin.telescope;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

/**
 * Asks for the camera permission, then returns to MainActivity; on refusal shows why and a button
 * that asks again.
 */
public class PermissionsActivity extends AppCompatActivity {
    /**
     * Ties the permission result to this request.
     */
    private static final int REQUEST_CAMERA = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_permissions);

        findViewById(R.id.btnAsk).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                askCamera();
            }
        });
        askCamera();
    }

    private void askCamera() {
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != REQUEST_CAMERA) return;

        // An empty result array is treated as a refusal; Android returns one when the request
        // dialog is interrupted.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startActivity(new Intent(this, MainActivity.class));
            finish();
        } else {
            findViewById(R.id.layRefused).setVisibility(View.VISIBLE);
        }
    }
}
