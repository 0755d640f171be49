package com.renroza.glass.widgets.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.yalantis.ucrop.UCrop;

import java.io.File;

/**
 * The photo screens' crop step: crops the picked image ("imageUri") through UCrop, square when
 * "isSquare" is set, into a new file in the cache, and answers with UCrop's result (RESULT_OK with
 * its output, UCrop.RESULT_ERROR with its error).
 */
public class ImageCropActivity extends AppCompatActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            Uri destination = Uri.fromFile(new File(getCacheDir(), "cropped_" + System.nanoTime() + ".png"));
            UCrop crop = UCrop.of(Uri.parse(getIntent().getStringExtra("imageUri")), destination);
            if (getIntent().getBooleanExtra("isSquare", false)) {
                crop.withAspectRatio(1, 1);
            }
            crop.start(this);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        setResult(resultCode, data);
        finish();
    }
}
