/*
 * Configuration screen for one photo widget instance. It reads the widget id from the launching
 * intent and restores the saved image and black-and-white flag. The user can pick a new image and
 * send it through ImageCropActivity. On save it writes a centre-square PNG, stores the path and
 * flag, and asks PhotoWidgetProvider to redraw. A pick runs selectButton, then an optional
 * permission request, then openPicker, pickLauncher, the crop screen and onActivityResult, and
 * each step replaces imageUri and the preview. Disk and decoding work runs on the single-thread
 * executor, and view changes come back through mainHandler. PhotoActivitySquare and
 * PhotoActivitySquareR use the same preference file, keys and image file name, so for one widget
 * id these screens read and overwrite each other's saved image.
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

public class PhotoActivityBat extends AppCompatActivity {

    public static final int REQUEST_NONE = 0;

    public ImageView previewImage;
    public MaterialSwitch blackAndWhiteSwitch;
    public MaterialButton selectButton, saveButton;
    /**
     * Stays invalid until onCreate reads it from the intent. It suffixes every preference key and
     * the saved file name, so each widget instance keeps its own image.
     */
    public int widgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
    /**
     * Source for the next save. It holds the picked content URI, then the cropped URI once the
     * crop screen returns, or a file URI for the image restored in onCreate. When it is null, save
     * renders the ImageView instead.
     */
    public Uri imageUri;

    /**
     * One worker thread, so tasks run in submission order. The startup load queued in onCreate
     * runs before any save queued later, and two quick save taps run one after the other.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Drives only the preview's colour filter. The bitmap written on save is not filtered; the
     * flag is stored beside the path under bws_<id>.
     */
    public boolean blackAndWhite = false;

    // ActivityResultLauncher for permission request
    public final ActivityResultLauncher<String[]> permissionLauncher =
            registerForActivityResult(
                    new ActivityResultContracts.RequestMultiplePermissions(),
                    result -> {
                        // Starts true and ANDs every answer, so a single refusal gives false and a
                        // toast. An empty result map leaves it true and opens the picker.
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


    // ActivityResultLauncher for the picker
    public final ActivityResultLauncher<Intent> pickLauncher =
            registerForActivityResult(
                    new ActivityResultContracts.StartActivityForResult(),
                    result -> {
                        // The result code is not checked. A cancelled picker returns no data or no
                        // URI, the block is skipped, and the previous image stays in place.
                        Intent data = ((ActivityResult) result).getData();
                        Uri uri = data != null ? data.getData() : null;
                        if (uri != null) {
                            // Stored before cropping. If the crop screen is cancelled, imageUri
                            // still holds the uncropped pick, and save trims that to a centre
                            // square.
                            imageUri = uri;
                            previewImage.setImageURI(imageUri);
                            applyBlackAndWhite(blackAndWhite);

                            Intent quoteIntent = new Intent(this, ImageCropActivity.class);
                            quoteIntent.putExtra("imageUri", imageUri.toString());
                            quoteIntent.putExtra("isSquare", false);
                            // Uses the request-code API, so the crop result arrives in
                            // onActivityResult under UCrop.REQUEST_CROP rather than in a launcher
                            // callback. isSquare is false here, but save still crops to a square.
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

        // Enabled only once there is something to save: a restored image, a pick, or a successful
        // crop.
        saveButton.setEnabled(false);

        widgetId = getIntent().getIntExtra(
                AppWidgetManager.EXTRA_APPWIDGET_ID,
                AppWidgetManager.INVALID_APPWIDGET_ID
        );

        // An invalid id means there is nothing to configure. For a valid id the result is set to
        // cancelled first, so leaving by any route other than a successful save reports
        // cancellation to the widget host.
        if (widgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish();
        } else {
            setResult(RESULT_CANCELED);
        }

        SharedPreferences prefs =
                getSharedPreferences("WidgetPrefss", MODE_PRIVATE);
        // A missing key defaults to colour. The switch is set before its listener is attached
        // below, so restoring the state does not trigger the listener.
        blackAndWhite = prefs.getBoolean("bws_" + widgetId, false);
        blackAndWhiteSwitch.setChecked(blackAndWhite);

        // Reads the stored path on the worker thread and posts the view changes to the main
        // thread, because Android views may only be touched there.
        executor.execute(() -> {
            try {
                String files = prefs.getString(
                        "imagesss_" + widgetId,
                        null
                );
                if (files != null && !files.isEmpty()) {
                    // Only the first comma-separated entry is used. "a.png,b.png" gives a.png, and
                    // a single path with no comma is used whole.
                    String[] imagePaths = files.split(",");
                    if (imagePaths.length > 0) {
                        // A file URI lets save read the stored PNG back through the content
                        // resolver, the same way as a picked image.
                        imageUri = Uri.fromFile(new File(imagePaths[0]));
                        mainHandler.post(() -> {
                            previewImage.setImageURI(imageUri);
                            applyBlackAndWhite(blackAndWhite);
                            saveButton.setEnabled(true);
                        });
                    }
                }
            } catch (Exception e) {
                android.util.Log.e("PhotoActivityBat", "Error loading image", e);
            }
        });

        // Only the preview changes here; the new value is persisted when a save succeeds.
        blackAndWhiteSwitch.setOnCheckedChangeListener((btn, isChecked) -> {
            blackAndWhite = isChecked;
            applyBlackAndWhite(blackAndWhite);
        });

        selectButton.setOnClickListener(v -> {
            // From API 33 the picker opens without asking. Older versions first check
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

        saveButton.setOnClickListener(v -> {
            // Decoding and writing run on the executor. Any exception skips the remaining steps,
            // so nothing is stored and the result is not changed, and a toast is posted to the
            // main thread.
            executor.execute(() -> {
                try {
                    Bitmap bitmap;

                    if (imageUri != null) {
                        bitmap = MediaStore.Images.Media.getBitmap(
                                getContentResolver(),
                                imageUri
                        );
                    } else {
                        // Used when no URI is held: the ImageView is drawn into a new bitmap of
                        // its current width and height.
                        bitmap = Bitmap.createBitmap(
                                previewImage.getWidth(),
                                previewImage.getHeight(),
                                Bitmap.Config.ARGB_8888
                        );
                        android.graphics.Canvas canvas =
                                new android.graphics.Canvas(bitmap);
                        previewImage.draw(canvas);
                    }

                    int w = bitmap.getWidth();
                    int h = bitmap.getHeight();
                    // Centre-square crop. A 1200×800 bitmap gives cropSize 800, x = (1200 − 800) /
                    // 2 = 200 and y = 0, which keeps the middle 800×800.
                    int cropSize = Math.min(w, h);
                    int x = (w - cropSize) / 2;
                    int y = (h - cropSize) / 2;
                    Bitmap croppedBitmap =
                            Bitmap.createBitmap(bitmap, x, y, cropSize, cropSize);

                    // Overwrites widget_images_<id>.png. A null path means the write failed, and
                    // throwing sends control to the catch before any preference is written.
                    String imagePath = saveBitmap(croppedBitmap);
                    if (imagePath == null) {
                        throw new java.io.IOException("Could not write widget image");
                    }

                    // The path and the flag go through one editor, so they are applied together;
                    // apply() commits to disk asynchronously.
                    SharedPreferences editor = getSharedPreferences("WidgetPrefss", MODE_PRIVATE);
                    SharedPreferences.Editor e = editor.edit();
                    e.putString("imagesss_" + widgetId, imagePath);
                    e.putBoolean("bws_" + widgetId, blackAndWhite);
                    e.apply();

                    android.content.ComponentName provider =
                            new android.content.ComponentName(
                                    this,
                                    PhotoWidgetProvider.class
                            );
                    // Every placed PhotoWidgetProvider instance is asked to redraw, not only this
                    // id. When none are placed, no broadcast is sent.
                    int[] ids = AppWidgetManager.getInstance(this)
                            .getAppWidgetIds(provider);

                    if (ids.length > 0) {
                        Intent update = new Intent(this, PhotoWidgetProvider.class);
                        update.setAction(
                                AppWidgetManager.ACTION_APPWIDGET_UPDATE
                        );
                        update.putExtra(
                                AppWidgetManager.EXTRA_APPWIDGET_IDS,
                                ids
                        );
                        sendBroadcast(update);
                    }

                    // RESULT_OK with the widget id tells the host the configuration is complete,
                    // replacing the cancelled result set in onCreate.
                    Intent resultValue = new Intent();
                    resultValue.putExtra(
                            AppWidgetManager.EXTRA_APPWIDGET_ID,
                            widgetId
                    );
                    setResult(RESULT_OK, resultValue);
                    finish();

                } catch (Exception ex) {
                    android.util.Log.e("PhotoActivityBat", "Error applying changes", ex);
                    mainHandler.post(() ->
                            Toast.makeText(this,
                                            "Failed to apply changes",
                                            Toast.LENGTH_SHORT)
                                    .show());
                }
            });
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // shutdown rejects new tasks but lets a queued or running save finish.
        executor.shutdown();
    }

    /**
     * Asks for any openable image through a chooser; pickLauncher handles what comes back.
     */
    public final void openPicker() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        Intent chooser = Intent.createChooser(intent, "Select Picture");
        pickLauncher.launch(chooser);
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a successful crop with data replaces the image. A cancelled crop matches neither
        // branch and keeps the picked image. The error branch does not check the request code.
        if (resultCode == RESULT_OK && requestCode == UCrop.REQUEST_CROP && data != null) {
            Uri croppedUri = UCrop.getOutput(data);
            if (croppedUri != null) {
                imageUri = croppedUri;
                previewImage.setImageURI(croppedUri);
                applyBlackAndWhite(blackAndWhite);
                saveButton.setEnabled(true);
            }
        } else if (resultCode == UCrop.RESULT_ERROR && data != null) {
            Throwable cropError = UCrop.getError(data);
            if (cropError != null) {
                Log.e("PhotoActivityBat", "Crop error: " + cropError.getMessage());
            }
            Toast.makeText(this, "Image cropping failed", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Has no effect while the preview holds no drawable, so calls made before an image loads
     * change nothing.
     */
    public final void applyBlackAndWhite(boolean isBlackAndWhite) {
        if (previewImage.getDrawable() == null) return;

        if (isBlackAndWhite) {
            // Zero saturation turns the preview grey
            ColorMatrix matrix = new ColorMatrix();
            matrix.setSaturation(0f);
            ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
            previewImage.setColorFilter(filter);
        } else {
            previewImage.clearColorFilter();
        }
    }

    /**
     * Writes a PNG to the app's private files directory, replacing any earlier file for this
     * widget id. PNG is lossless, so the quality value has no effect. Returns the absolute path,
     * or null after logging any exception.
     */
    public final String saveBitmap(Bitmap bitmap) {
        File file = new File(getFilesDir(), "widget_images_" + widgetId + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            return file.getAbsolutePath();
        } catch (Exception e) {
            Log.e("PhotoActivityBat", "Error saving bitmap", e);
            return null;
        }
    }
}
