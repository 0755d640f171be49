/*
 * Configuration screen for a name-clock photo widget. It reads the widget id from the intent and
 * shows any image already saved for it. The user can pick a new image and send it through
 * ImageCropActivity. On save it writes the image as a PNG and broadcasts an update to
 * PhotoWidgetName for this id alone. A pick runs selectButton, an optional permission request,
 * openPicker, pickLauncher, the crop screen and onActivityResult, and imageUri follows the latest
 * image. It uses its own preference file, key and file name, separate from the other photo
 * screens, and has no black-and-white option. Saving runs on a new thread and ends the screen with
 * RESULT_OK whether or not the write succeeded.
 */
package com.renroza.glass.widgets.activities;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.renroza.glass.widgets.R;
import com.renroza.glass.widgets.componants.photos.PhotoWidgetName;
import com.google.android.material.button.MaterialButton;
import com.yalantis.ucrop.UCrop;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;

public class PhotoActivityNameClock extends AppCompatActivity {

    public static final int REQUEST_NONE = 0;

    public ImageView previewImage;
    public Uri imageUri;
    /**
     * Read in onCreate. An invalid id ends the screen before any view is looked up.
     */
    public int widgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

    public final ActivityResultLauncher<String[]> permissionLauncher =
            registerForActivityResult(
                    new ActivityResultContracts.RequestMultiplePermissions(),
                    result -> {
                        // ANDs every answer, so a single refusal shows a toast instead of the
                        // picker; an empty map leaves granted true.
                        boolean granted = true;
                        for (boolean value : ((Map<String, Boolean>) result).values()) {
                            granted = granted && value;
                        }

                        if (granted) {
                            openPicker(); // permission granted → open picker
                        } else {
                            Toast.makeText(this, "Permission denied", Toast.LENGTH_SHORT).show();
                        }
                    });

    public final ActivityResultLauncher<Intent> pickLauncher =
            registerForActivityResult(
                    new ActivityResultContracts.StartActivityForResult(),
                    result -> {
                        // The result code is ignored. Missing data or a missing URI leaves the
                        // current image unchanged.
                        Intent data = ((ActivityResult) result).getData();
                        Uri uri = data != null ? data.getData() : null;
                        if (uri != null) {
                            imageUri = uri;
                            previewImage.setImageURI(imageUri);
                            // The crop result comes back to onActivityResult under
                            // UCrop.REQUEST_CROP; isSquare is false for this screen.
                            Intent quoteIntent = new Intent(this, ImageCropActivity.class);
                            quoteIntent.putExtra("imageUri", imageUri.toString());
                            quoteIntent.putExtra("isSquare", false);
                            startActivityForResult(quoteIntent, UCrop.REQUEST_CROP);
                        }
                    });

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        EdgeToEdge.enable(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_name_clock);

        widgetId = getIntent().getIntExtra(
                AppWidgetManager.EXTRA_APPWIDGET_ID,
                AppWidgetManager.INVALID_APPWIDGET_ID
        );
        // finish() does not stop onCreate from running on, so the return skips the view setup and
        // listeners for an invalid id.
        if (widgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish();
            return;
        }

        previewImage = findViewById(R.id.selectedImage);
        MaterialButton selectButton = findViewById(R.id.selectButton);
        MaterialButton saveButton = findViewById(R.id.saveButton);

        SharedPreferences prefs = getSharedPreferences("WidgetPrefsPD", MODE_PRIVATE);
        final String prefKey = "imagePD_" + widgetId;
        // The saved file is decoded on the main thread. If it is missing or unreadable, decodeFile
        // returns null and the preview stays empty.
        String savedPath = prefs.getString(prefKey, null);
        if (savedPath != null) {
            Bitmap b = BitmapFactory.decodeFile(savedPath);
            previewImage.setImageBitmap(b);
        }

        selectButton.setOnClickListener(v -> {
            // From API 33 the picker opens directly. Below that, WRITE_EXTERNAL_STORAGE is checked
            // first, and permissionLauncher opens the picker once it is granted.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
                openPicker(); // Android 13+
            } else {
                String permission = android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
                if (ContextCompat.checkSelfPermission(this, permission)
                        != android.content.pm.PackageManager.PERMISSION_GRANTED) {
                    permissionLauncher.launch(new String[]{permission});
                } else {
                    openPicker();
                }
            }
        });

        saveButton.setOnClickListener(v -> {
            // Save image only to prefs
            new Thread(() -> {
                try {
                    Bitmap bitmap = null;
                    // A picked or cropped URI takes priority. Otherwise the bitmap already shown
                    // is reused, which is the saved image decoded in onCreate. Any other kind of
                    // drawable leaves bitmap null.
                    if (imageUri != null) {
                        bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), imageUri);
                    } else {
                        Drawable d = previewImage.getDrawable();
                        if (d instanceof BitmapDrawable) bitmap = ((BitmapDrawable) d).getBitmap();
                    }

                    // With no bitmap, nothing is written or broadcast, but the screen still
                    // returns RESULT_OK below.
                    if (bitmap != null) {
                        // Save bitmap to file
                        File file = new File(getFilesDir(), "widget_name_clock_image_" + widgetId + ".png");
                        try (FileOutputStream out = new FileOutputStream(file)) {
                            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                        }

                        // Save path in SharedPreferences
                        SharedPreferences.Editor editor = getSharedPreferences("WidgetPrefsPD", MODE_PRIVATE).edit();
                        editor.putString("imagePD_" + widgetId, file.getAbsolutePath());
                        editor.apply();
                        // Targets only this widget id, whereas the other photo screens update
                        // every instance of PhotoWidgetProvider.
                        sendBroadcast(new Intent(this, PhotoWidgetName.class).setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{widgetId}));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e("PhotoActivityNameClock", "Error saving image", e);
                }
                // Outside the try, so a successful save, a failed save and the no-bitmap case all
                // set RESULT_OK and finish.
                Intent resultValue = new Intent();
                resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
                setResult(RESULT_OK, resultValue);
                finish();
            }).start();
        });

    }

    /**
     * Offers any openable image through a chooser; the choice arrives in pickLauncher.
     */
    public final void openPicker() {
        Intent getIntent = new Intent(Intent.ACTION_GET_CONTENT);
        getIntent.setType("image/*");
        getIntent.addCategory(Intent.CATEGORY_OPENABLE);
        Intent chooser = Intent.createChooser(getIntent, "Select Picture");
        pickLauncher.launch(chooser);
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a successful crop replaces imageUri. After a cancel it still holds the uncropped
        // pick, which save then writes whole. The error branch does not check the request code.
        if (resultCode == RESULT_OK && requestCode == UCrop.REQUEST_CROP && data != null) {
            Uri croppedUri = UCrop.getOutput(data);
            if (croppedUri != null) {
                imageUri = croppedUri;
                previewImage.setImageURI(croppedUri);
            }
        } else if (resultCode == UCrop.RESULT_ERROR && data != null) {
            Throwable cropError = UCrop.getError(data);
            if (cropError != null) {
                Log.e("PhotoActivityNameClock", "Crop error: " + cropError.getMessage());
            }
            Toast.makeText(this, "Image cropping failed", Toast.LENGTH_SHORT).show();
        }
    }
}
