/*
 * Configuration screen for a square photo widget. It reads the widget id and restores the saved
 * image and black-and-white flag. The user can pick an image and crop it square through
 * ImageCropActivity. On save it writes a centre-square PNG, stores its path and the flag, and
 * broadcasts a redraw to every PhotoWidgetProvider instance. A pick runs selectButton, an optional
 * permission request, openPicker, pickLauncher, the crop screen and onActivityResult, each step
 * replacing imageUri and the preview. Background work is serialised on one executor thread, and
 * view updates are posted back through mainHandler. It uses the same preference keys and file name
 * as PhotoActivityBat and PhotoActivitySquare, so for a given widget id all three screens share
 * and overwrite one stored image.
 */
package com.renroza.glass.widgets.activities;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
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
import com.renroza.glass.widgets.componants.photos.PhotoWidgetProvider;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.materialswitch.MaterialSwitch;
import com.yalantis.ucrop.UCrop;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PhotoActivitySquareR extends AppCompatActivity {

    public static final int REQUEST_NONE = 0;

    public ImageView previewImage;
    public MaterialSwitch blackAndWhiteSwitch;
    public MaterialButton selectButton, saveButton;
    /**
     * Starts invalid; onCreate fills it from the intent. Every preference key and the PNG name end
     * with it, so each widget instance has separate settings.
     */
    public int widgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
    /**
     * What save will decode: the picked URI, then the cropped URI, or a file URI for the image
     * restored on startup. Null makes save render the ImageView instead.
     */
    public Uri imageUri;
    /**
     * Single thread, so the restore task from onCreate always completes before a later save runs,
     * and saves never overlap.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Controls the preview filter only; saved bitmaps are unfiltered, and the flag itself is
     * stored under bws_<id>.
     */
    public boolean blackAndWhite = false;

    // Permission launcher
    public final ActivityResultLauncher<String[]> permissionLauncher =
            registerForActivityResult(
                    new ActivityResultContracts.RequestMultiplePermissions(),
                    result -> {
                        // Starts true and ANDs each answer, so any denial yields false; an empty
                        // result map keeps it true.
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


    // Pick image launcher
    public final ActivityResultLauncher<Intent> pickLauncher =
            registerForActivityResult(
                    new ActivityResultContracts.StartActivityForResult(),
                    result -> {
                        // The result code is not read. Cancelling the picker yields no data or no
                        // URI, so the current image is left alone.
                        Intent data = ((ActivityResult) result).getData();
                        Uri uri = data != null ? data.getData() : null;
                        if (uri != null) {
                            // Set before cropping so a cancelled crop still leaves an image for
                            // save to use.
                            imageUri = uri;
                            previewImage.setImageURI(uri);
                            applyBlackAndWhite(blackAndWhite);

                            // Launch the crop screen
                            Intent quoteIntent = new Intent(this, ImageCropActivity.class);
                            quoteIntent.putExtra("imageUri", imageUri.toString());
                            // Square crop requested. The outcome returns via onActivityResult with
                            // UCrop.REQUEST_CROP.
                            quoteIntent.putExtra("isSquare", true);
                            startActivityForResult(quoteIntent, UCrop.REQUEST_CROP);

                            saveButton.setEnabled(true);
                        }
                    });

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        EdgeToEdge.enable(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_square);

        previewImage = findViewById(R.id.selectedImage);
        blackAndWhiteSwitch = findViewById(R.id.blackAndWhiteSwitch);
        selectButton = findViewById(R.id.selectButton);
        saveButton = findViewById(R.id.saveButton);

        // Disabled until a restored image, pick or crop provides something to save.
        saveButton.setEnabled(false);

        widgetId = getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                AppWidgetManager.INVALID_APPWIDGET_ID);
        // For a valid id, a cancelled result is set immediately, so leaving without a successful
        // save reports cancellation to the widget host.
        if (widgetId == AppWidgetManager.INVALID_APPWIDGET_ID) finish();
        else setResult(RESULT_CANCELED);

        // --- Load saved settings (prefs only) ---
        SharedPreferences prefs = getSharedPreferences("WidgetPrefss", MODE_PRIVATE);
        blackAndWhite = prefs.getBoolean("bws_" + widgetId, false);
        // Set before the listener is attached, so restoring the state does not trigger it.
        blackAndWhiteSwitch.setChecked(blackAndWhite);

        executor.execute(() -> {
            try {
                // Runs on the worker thread; the view updates are posted back to the main thread,
                // where Android requires them.
                String files = prefs.getString("imagesss_" + widgetId, null);
                if (files != null && !files.isEmpty()) {
                    // Takes the first comma-separated entry: "p.png,q.png" gives p.png, and a
                    // single path with no comma is used whole.
                    String[] imagePaths = files.split(",");
                    if (imagePaths.length > 0) {
                        // A file URI means save can reread the stored PNG through the content
                        // resolver, the same as any picked image.
                        imageUri = Uri.fromFile(new File(imagePaths[0]));
                        mainHandler.post(() -> {
                            previewImage.setImageURI(imageUri);
                            applyBlackAndWhite(blackAndWhite);
                            saveButton.setEnabled(true);
                        });
                    }
                }
            } catch (Exception e) {
                android.util.Log.e("PhotoActivitySquareR", "Error loading image", e);
            }
        });

        blackAndWhiteSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // Changes only the preview; the value is stored when save succeeds.
            blackAndWhite = isChecked;
            applyBlackAndWhite(blackAndWhite);
        });

// --- Select button click with compatibility ---
        selectButton.setOnClickListener(v -> {
            // API 33 and up go straight to the picker. Older versions check
            // WRITE_EXTERNAL_STORAGE, and permissionLauncher opens the picker once it is granted.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
                // Android 13+ → direct picker
                openPicker();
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


        // --- Save button ---
        saveButton.setOnClickListener(v -> {
            // On the executor, so decoding and writing stay off the main thread. Any exception
            // stops the sequence before prefs or the result change, and a toast is posted.
            executor.execute(() -> {
                try {

                    Bitmap bitmap;
                    if (imageUri != null) {
                        bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), imageUri);
                    } else {
                        // Fallback when imageUri is null: draws the ImageView at its current size
                        // into a fresh bitmap.
                        bitmap = Bitmap.createBitmap(previewImage.getWidth(),
                                previewImage.getHeight(), Bitmap.Config.ARGB_8888);
                        android.graphics.Canvas canvas = new android.graphics.Canvas(bitmap);
                        previewImage.draw(canvas);
                    }

                    // Crop image to square
                    int w = bitmap.getWidth(), h = bitmap.getHeight();
                    // The square side is the shorter edge. For 1000×750 it is 750, the x offset is
                    // (1000 − 750) / 2 = 125, and the y offset is 0.
                    int cropSize = Math.min(w,h);
                    Bitmap croppedBitmap = Bitmap.createBitmap(bitmap, (w-cropSize)/2, (h-cropSize)/2, cropSize, cropSize);

                    // Save image path
                    String imagePath = saveBitmap(croppedBitmap);
                    // Null means the write failed; throwing here keeps the old path in prefs.
                    if (imagePath == null) throw new java.io.IOException("Error saving bitmap");

                    // Save to SharedPreferences
                    SharedPreferences widgetPrefs = getSharedPreferences("WidgetPrefss", MODE_PRIVATE);
                    SharedPreferences.Editor editor = widgetPrefs.edit();
                    editor.putString("imagesss_" + widgetId, imagePath);
                    editor.putBoolean("bws_" + widgetId, blackAndWhite);
                    // Path and flag are applied together; apply() persists them asynchronously.
                    editor.apply();

                    // Apply updates using AppWidgetManager
                    int[] widgetIds = AppWidgetManager.getInstance(this)
                            .getAppWidgetIds(new android.content.ComponentName(this, PhotoWidgetProvider.class));
                    // All placed PhotoWidgetProvider instances are refreshed, not only this id;
                    // with none placed, no broadcast is sent.
                    if (widgetIds.length > 0) {
                        Intent updateIntent = new Intent(this, PhotoWidgetProvider.class);
                        updateIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                        updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, widgetIds);
                        sendBroadcast(updateIntent);
                    }

                    // Return result
                    Intent resultValue = new Intent();
                    resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
                    // RESULT_OK with the id replaces the earlier cancelled result and tells the
                    // host configuration succeeded.
                    setResult(RESULT_OK, resultValue);
                    finish();

                } catch (Exception e) {
                    android.util.Log.e("PhotoActivitySquareR", "Error applying changes", e);
                    mainHandler.post(() -> Toast.makeText(this, "Failed to apply changes", Toast.LENGTH_SHORT).show());
                }
            });
        });
    }

    @Override
    protected void onDestroy() {
        // Refuses new tasks while letting a running or queued save finish.
        executor.shutdown();
        super.onDestroy();
    }

    /**
     * A chooser over any openable image; the choice is handled by pickLauncher.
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

        // A successful crop replaces imageUri. A cancelled one matches neither branch, so the
        // uncropped pick remains. The error branch does not test the request code.
        if (resultCode == RESULT_OK && requestCode == UCrop.REQUEST_CROP && data != null) {
            Uri croppedUri = UCrop.getOutput(data); // returns Uri
            if (croppedUri != null) {
                imageUri = croppedUri; // save cropped URI
                previewImage.setImageURI(croppedUri);
                applyBlackAndWhite(blackAndWhite);
                saveButton.setEnabled(true);
            }
        } else if (resultCode == UCrop.RESULT_ERROR && data != null) {
            Throwable cropError = UCrop.getError(data);
            if (cropError != null) {
                Log.e("PhotoActivitySquareR", "Crop error: " + cropError.getMessage());
            }
            Toast.makeText(this, "Image cropping failed", Toast.LENGTH_SHORT).show();
        }
    }

    public final void applyBlackAndWhite(boolean isBlackAndWhite) {
        // Nothing to filter until the preview holds a drawable.
        if (previewImage.getDrawable() == null) return;
        if (isBlackAndWhite) {
            // Zero saturation turns the preview grey
            ColorMatrix matrix = new ColorMatrix();
            matrix.setSaturation(0f);
            ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
            previewImage.setColorFilter(filter);
        } else previewImage.clearColorFilter();
    }

    /**
     * Writes widget_images_<id>.png in internal storage, replacing the earlier one. PNG is
     * lossless, so quality 100 has no effect. Returns the absolute path, or null after logging the
     * exception.
     */
    public final String saveBitmap(Bitmap bitmap) {
        File file = new File(getFilesDir(), "widget_images_" + widgetId + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            return file.getAbsolutePath();
        } catch (Exception e) {
            Log.e("PhotoActivitySquareR", "Error saving bitmap", e);
            return null;
        }
    }

}
