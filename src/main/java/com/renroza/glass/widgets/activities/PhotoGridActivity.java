/*
 * Configuration screen for a four-image grid widget. It reads the widget id and restores up to
 * four saved image paths and the black-and-white flag. The user can fill any slot by picking and
 * cropping. On save it writes each filled slot to its own PNG, stores the paths and flag, and asks
 * PhotoWidgetProvider to redraw. pendingSlot ties the steps of one pick together: a select button
 * sets it, and both pickLauncher and onActivityResult read it to decide which imageUriN and
 * previewImageN to replace. Background work runs on the single-thread executor, and view updates
 * return through mainHandler. Preferences share the WidgetPrefss file and bws_ key with the
 * single-photo screens but use per-slot imagesgridN_ keys.
 */
package com.renroza.glass.widgets.activities;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.net.Uri;
import android.os.Build;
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
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PhotoGridActivity extends AppCompatActivity {

    public ImageView previewImage1, previewImage2, previewImage3, previewImage4;
    /**
     * Per-slot save sources; null means that slot is skipped on save. Each holds a picked or
     * cropped content URI, or a file URI for an image restored at startup.
     */
    public Uri imageUri1, imageUri2, imageUri3, imageUri4;
    public MaterialSwitch blackAndWhiteSwitch;
    public MaterialButton selectButton1, selectButton2, selectButton3, selectButton4, saveButton;
    /**
     * Invalid until read from the intent. It ends every preference key and is part of every slot's
     * file name.
     */
    public int widgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

    /**
     * One worker thread, so the startup restore runs before any later save, and saves run one at a
     * time.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Filters the four previews only. Saved images are unfiltered, and saveConfig stores the flag
     * under bws_<id>.
     */
    public boolean blackAndWhite = false;

    public static final int REQUEST_NONE = 0;

    /**
     * Stays 0 until a select button is tapped. 0 matches no case in either switch, so a result
     * arriving then updates no slot.
     */
    public int pendingSlot = 0; // Track which slot user clicked

    // --- ActivityResultLauncher API ---
    public final ActivityResultLauncher<String[]> permissionLauncher =
            registerForActivityResult(
                    new ActivityResultContracts.RequestMultiplePermissions(),
                    result -> {
                        // ANDs every answer, so a single denial shows a toast; an empty map leaves
                        // granted true and opens the picker.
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
                        // The result code is ignored. A cancelled picker gives no data or no URI,
                        // and no slot changes.
                        Intent data = ((ActivityResult) result).getData();
                        Uri uri = data != null ? data.getData() : null;
                        if (uri != null) {
                            // Only the slot last chosen is updated. The crop result that follows
                            // is routed through the same pendingSlot.
                            switch (pendingSlot) {
                                case 1:
                                    imageUri1 = uri;
                                    previewImage1.setImageURI(uri);
                                    applyBlackAndWhite(previewImage1, blackAndWhite);
                                    break;
                                case 2:
                                    imageUri2 = uri;
                                    previewImage2.setImageURI(uri);
                                    applyBlackAndWhite(previewImage2, blackAndWhite);
                                    break;
                                case 3:
                                    imageUri3 = uri;
                                    previewImage3.setImageURI(uri);
                                    applyBlackAndWhite(previewImage3, blackAndWhite);
                                    break;
                                case 4:
                                    imageUri4 = uri;
                                    previewImage4.setImageURI(uri);
                                    applyBlackAndWhite(previewImage4, blackAndWhite);
                                    break;
                            }

                            // Launch the crop screen instead of saving immediately
                            Intent quoteIntent = new Intent(this, ImageCropActivity.class);
                            quoteIntent.putExtra("imageUri", uri.toString());
                            quoteIntent.putExtra("isSquare", true);
                            startActivityForResult(quoteIntent, UCrop.REQUEST_CROP);

                            // Save becomes available right after the pick, before the crop
                            // finishes, because the uncropped URI is already held.
                            updateSaveButton();
                        }
                    });

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        EdgeToEdge.enable(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_grid);

        previewImage1 = findViewById(R.id.selectedImage1);
        previewImage2 = findViewById(R.id.selectedImage2);
        previewImage3 = findViewById(R.id.selectedImage3);
        previewImage4 = findViewById(R.id.selectedImage4);

        blackAndWhiteSwitch = findViewById(R.id.blackAndWhiteSwitch);
        selectButton1 = findViewById(R.id.selectButton1);
        selectButton2 = findViewById(R.id.selectButton2);
        selectButton3 = findViewById(R.id.selectButton3);
        selectButton4 = findViewById(R.id.selectButton4);
        saveButton = findViewById(R.id.saveButton);

        // Enabled later by updateSaveButton once any slot has an image.
        saveButton.setEnabled(false);

        widgetId = getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        // For a valid id, a cancelled result is set up front, so leaving without a successful save
        // reports cancellation to the widget host.
        if (widgetId == AppWidgetManager.INVALID_APPWIDGET_ID) finish();
        else setResult(RESULT_CANCELED);

        // Load settings
        boolean savedBW = getSharedPreferences("WidgetPrefss", MODE_PRIVATE).getBoolean("bws_" + widgetId, false);
        blackAndWhite = savedBW;
        // Set before the switch listener is attached, so restoring the state does not trigger it.
        blackAndWhiteSwitch.setChecked(blackAndWhite);

        // Load saved images immediately on background
        executor.execute(() -> {
            // Each slot is read separately. A missing key leaves that slot null and its view empty
            // while the other slots still load.
            String path1 = loadString(widgetId, "imagesgrid1_");
            if (path1 != null) imageUri1 = Uri.fromFile(new File(path1));
            String path2 = loadString(widgetId, "imagesgrid2_");
            if (path2 != null) imageUri2 = Uri.fromFile(new File(path2));
            String path3 = loadString(widgetId, "imagesgrid3_");
            if (path3 != null) imageUri3 = Uri.fromFile(new File(path3));
            String path4 = loadString(widgetId, "imagesgrid4_");
            if (path4 != null) imageUri4 = Uri.fromFile(new File(path4));

            // All four views are updated in one main-thread post after every path is read;
            // applyBlackAndWhite skips views that stayed empty.
            mainHandler.post(() -> {
                if (imageUri1 != null) previewImage1.setImageURI(imageUri1);
                if (imageUri2 != null) previewImage2.setImageURI(imageUri2);
                if (imageUri3 != null) previewImage3.setImageURI(imageUri3);
                if (imageUri4 != null) previewImage4.setImageURI(imageUri4);
                applyBlackAndWhite(previewImage1, blackAndWhite);
                applyBlackAndWhite(previewImage2, blackAndWhite);
                applyBlackAndWhite(previewImage3, blackAndWhite);
                applyBlackAndWhite(previewImage4, blackAndWhite);
                updateSaveButton();
            });
        });

        // B/W Switch
        blackAndWhiteSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            blackAndWhite = isChecked;
            applyBlackAndWhite(previewImage1, blackAndWhite);
            applyBlackAndWhite(previewImage2, blackAndWhite);
            applyBlackAndWhite(previewImage3, blackAndWhite);
            applyBlackAndWhite(previewImage4, blackAndWhite);
        });

        // Slot click listeners
        selectButton1.setOnClickListener(v -> {
            // The slot is recorded before the permission check, because the picker may open only
            // after an asynchronous permission prompt.
            pendingSlot = 1;
            requestStoragePermission();
        });
        selectButton2.setOnClickListener(v -> {
            pendingSlot = 2;
            requestStoragePermission();
        });
        selectButton3.setOnClickListener(v -> {
            pendingSlot = 3;
            requestStoragePermission();
        });
        selectButton4.setOnClickListener(v -> {
            pendingSlot = 4;
            requestStoragePermission();
        });

        // Save button: store the images in background, then save settings
        saveButton.setOnClickListener(v -> {
            // Slots are saved in order 1 to 4. The first failure throws, so slots already saved
            // keep their new paths, later slots and saveConfig are skipped, and the screen stays
            // open with a toast.
            executor.execute(() -> {
                try {
                    // Save images if URIs exist
                    if (imageUri1 != null) {
                        // Each image is decoded and written at full size with no square crop. A
                        // restored slot is read from its own file and rewritten to the same path.
                        String path1 = saveBitmap(MediaStore.Images.Media.getBitmap(getContentResolver(), imageUri1), 1);
                        if (path1 == null) throw new IOException("Could not write image 1");
                        // Stored as soon as that slot's file is written, not batched with the
                        // other slots.
                        storeString(widgetId, "imagesgrid1_", path1);
                    }
                    if (imageUri2 != null) {
                        String path2 = saveBitmap(MediaStore.Images.Media.getBitmap(getContentResolver(), imageUri2), 2);
                        if (path2 == null) throw new IOException("Could not write image 2");
                        storeString(widgetId, "imagesgrid2_", path2);
                    }
                    if (imageUri3 != null) {
                        String path3 = saveBitmap(MediaStore.Images.Media.getBitmap(getContentResolver(), imageUri3), 3);
                        if (path3 == null) throw new IOException("Could not write image 3");
                        storeString(widgetId, "imagesgrid3_", path3);
                    }
                    if (imageUri4 != null) {
                        String path4 = saveBitmap(MediaStore.Images.Media.getBitmap(getContentResolver(), imageUri4), 4);
                        if (path4 == null) throw new IOException("Could not write image 4");
                        storeString(widgetId, "imagesgrid4_", path4);
                    }

                    // Reached only when every filled slot was written.
                    saveConfig(true);

                } catch (Exception e) {
                    Log.e("PhotoGridActivity", "Error saving config", e);
                    mainHandler.post(() -> Toast.makeText(PhotoGridActivity.this, "Failed to save image", Toast.LENGTH_SHORT).show());
                }
            });
        });
    }

    /**
     * Static and given the view, so one method serves all four slots. It has no effect on a view
     * with no drawable.
     */
    public static void applyBlackAndWhite(ImageView imageView, boolean isBlackAndWhite) {
        if (imageView.getDrawable() == null) return;
        if (isBlackAndWhite) {
            // Zero saturation turns the preview grey
            ColorMatrix matrix = new ColorMatrix();
            matrix.setSaturation(0f);
            ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
            imageView.setColorFilter(filter);
        } else {
            imageView.clearColorFilter();
        }
    }

    /**
     * Decodes the URI on the executor, crops it to its centre square, and posts it to the given
     * view with the current filter. It completes the future with that bitmap. For 800×600 the
     * square is 600×600 from x = 100, y = 0. On any exception the view falls back to setImageURI
     * and the future completes with null rather than exceptionally.
     */
    public final CompletableFuture<Bitmap> loadImageAsync(Uri uri, ImageView previewImage, int squareSize) {
        CompletableFuture<Bitmap> future = new CompletableFuture<>();
        executor.execute(() -> {
            try {
                Bitmap bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), uri);
                int w = bitmap.getWidth(), h = bitmap.getHeight();
                int size = Math.min(w, h);
                bitmap = Bitmap.createBitmap(bitmap, (w - size) / 2, (h - size) / 2, size, size);

                Bitmap finalBitmap = bitmap;
                mainHandler.post(() -> {
                    previewImage.setImageBitmap(finalBitmap);
                    applyBlackAndWhite(previewImage, blackAndWhite);
                });
                // Completed on the worker thread, so a caller may see the bitmap before the posted
                // view update has run.
                future.complete(finalBitmap);
            } catch (Exception e) {
                Log.e("PhotoGridActivity", "Error loading image", e);
                mainHandler.post(() -> previewImage.setImageURI(uri));
                future.complete(null);
            }
        });
        return future;
    }

    public final void updateSaveButton() {
        // A slot counts as filled if it holds a URI or its view shows any drawable. With all four
        // empty, save is disabled.
        boolean hasImage = (imageUri1 != null || previewImage1.getDrawable() != null) ||
                (imageUri2 != null || previewImage2.getDrawable() != null) ||
                (imageUri3 != null || previewImage3.getDrawable() != null) ||
                (imageUri4 != null || previewImage4.getDrawable() != null);
        saveButton.setEnabled(hasImage);
    }

    public final void requestStoragePermission() {
        // 33 is API level TIRAMISU. From there the picker opens directly; below it
        // WRITE_EXTERNAL_STORAGE is checked first, and permissionLauncher opens the picker on
        // grant.
        if (Build.VERSION.SDK_INT >= 33) { // Android13+ scoped storage
            openPicker();
        } else {
            String permission = android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
            if (ContextCompat.checkSelfPermission(this, permission) != android.content.pm.PackageManager.PERMISSION_GRANTED) {
                // Use the new ActivityResult API
                permissionLauncher.launch(new String[]{permission});
            } else {
                openPicker();
            }
        }
    }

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

        // Only a successful crop replaces the pending slot's URI. A cancelled crop changes
        // nothing, so the slot keeps the uncropped pick. The error branch does not test the
        // request code.
        if (resultCode == RESULT_OK && requestCode == UCrop.REQUEST_CROP && data != null) {
            Uri croppedUri = UCrop.getOutput(data);
            if (croppedUri != null) {
                // Save cropped URI for the slot that triggered pendingSlot
                switch (pendingSlot) {
                    case 1:
                        imageUri1 = croppedUri;
                        previewImage1.setImageURI(croppedUri);
                        applyBlackAndWhite(previewImage1, blackAndWhite);
                        break;
                    case 2:
                        imageUri2 = croppedUri;
                        previewImage2.setImageURI(croppedUri);
                        applyBlackAndWhite(previewImage2, blackAndWhite);
                        break;
                    case 3:
                        imageUri3 = croppedUri;
                        previewImage3.setImageURI(croppedUri);
                        applyBlackAndWhite(previewImage3, blackAndWhite);
                        break;
                    case 4:
                        imageUri4 = croppedUri;
                        previewImage4.setImageURI(croppedUri);
                        applyBlackAndWhite(previewImage4, blackAndWhite);
                        break;
                }
                updateSaveButton();
            }
        } else if (resultCode == UCrop.RESULT_ERROR && data != null) {
            Throwable cropError = UCrop.getError(data);
            if (cropError != null) Log.e("PhotoGridActivity", "Crop error: " + cropError.getMessage());
            Toast.makeText(this, "Image cropping failed", Toast.LENGTH_SHORT).show();
        }
    }

    // --- Save & Widget Update ---
    public final void saveConfig(boolean returnResult) {
        // Always save boolean
        getSharedPreferences("WidgetPrefss", MODE_PRIVATE).edit().putBoolean("bws_" + widgetId, blackAndWhite).apply();

        // With returnResult false, only the flag is stored and the save button is refreshed on the
        // main thread. With true, it also broadcasts to every PhotoWidgetProvider instance and
        // ends the screen with RESULT_OK.
        if (returnResult) {
            // Update all widget instances
            int[] appWidgetIds = AppWidgetManager.getInstance(this)
                    .getAppWidgetIds(new ComponentName(this, PhotoWidgetProvider.class));
            // No broadcast is sent when no instance of the provider is placed.
            if (appWidgetIds.length > 0) {
                Intent updateIntent = new Intent(this, PhotoWidgetProvider.class);
                updateIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
                sendBroadcast(updateIntent);
            }

            // Return final result to launcher and finish
            Intent result = new Intent();
            result.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
            // RESULT_OK with the id replaces the cancelled result set in onCreate.
            setResult(RESULT_OK, result);
            finish();
            // The return keeps the finishing path from also posting updateSaveButton.
            return;
        }
        mainHandler.post(() -> updateSaveButton());
    }

    public final String saveBitmap(Bitmap bitmap, int slot) {
        // One file per slot and widget: slot 2 of widget 42 writes widget_grid_image2_42.png,
        // overwritten on each save. Returns the absolute path, or null after logging any
        // exception.
        File file = new File(getFilesDir(), "widget_grid_image" + slot + "_" + widgetId + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            return file.getAbsolutePath();
        } catch (Exception e) {
            Log.e("PhotoGridActivity", "Error saving bitmap", e);
            return null;
        }
    }

    // Store String
    public final void storeString(int widgetId, String key, String value) {
        SharedPreferences sp = getSharedPreferences("WidgetPrefss",
                MODE_PRIVATE);
        // The key is the prefix plus the id, so "imagesgrid3_" and 42 give "imagesgrid3_42". A
        // null value removes the key.
        sp.edit()
                .putString(key + widgetId, value)
                .apply();
    }

    // Load string
    public final String loadString(int widgetId, String key) {
        SharedPreferences sp = getSharedPreferences("WidgetPrefss",
                MODE_PRIVATE);
        // Reads the same prefix-plus-id key that storeString writes, in the same WidgetPrefss
        // file.
        String value = sp.getString(key + widgetId, null);
        return value; // null if not found
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // New tasks are refused after this, but a save already queued still runs.
        executor.shutdown();
    }

}
