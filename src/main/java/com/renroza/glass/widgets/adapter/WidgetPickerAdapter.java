/*
 * RecyclerView adapter that lays out a list of widget cards in a staggered grid and, when a card
 * is tapped, takes the widget through permission prompts and a preference check before asking the
 * launcher to pin it. onCreateViewHolder inflates each card and caches its views. onBindViewHolder
 * sizes the card and its preview from the item's "WxH" size string and availableWidth, then
 * attaches a click listener that leads back into requestPermissionAndPin. onViewAttachedToWindow
 * makes wide items span every column. requestPermissionAndPin stops to show a dialog or start a
 * runtime request when access is missing, and records the permission and widget class in fields
 * when it starts a runtime request.
 */
package com.renroza.glass.widgets.adapter;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import android.view.LayoutInflater;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.renroza.glass.widgets.helper.PermissionDialogHelper;
import com.renroza.glass.widgets.helper.ThemeCheckerService;
import com.renroza.glass.widgets.helper.WidgetItem;

import androidx.core.app.ActivityCompat;
import androidx.appcompat.app.AlertDialog;
import listeners.NegativeButtonListener;
import androidx.core.content.ContextCompat;

import java.util.List;

public final class WidgetPickerAdapter extends RecyclerView.Adapter {
    public Context context;
    /**
     * Holds WidgetItem objects; every element is cast to WidgetItem on bind and attach, so any
     * other type throws ClassCastException.
     */
    public List items;
    /**
     * Width in pixels that all card sizes derive from: 16dp is subtracted and the rest is split
     * into four columns.
     */
    public int availableWidth;
    /**
     * Written only when a runtime permission request is started; the dialog paths leave it and
     * widgetClass unchanged.
     */
    public String pendingPermission;
    public Class widgetClass;

    /**
     * Checks one gate per permission key, then the preference step, then the pin request. A null
     * permission goes straight to the preference step. Each gate that finds access missing shows a
     * dialog or starts a request and returns without pinning. When access is present, the
     * background-location and notification-listener gates re-enter with null, and granted usage
     * access falls through to the same place.
     */
    public final void requestPermissionAndPin(String permission, Class widgetClass) {
        Context context = this.context;
        if (permission != null) {
            // Usage access isn't a runtime permission, so it is tested by querying usage stats
            // instead of checkSelfPermission.
            if ("appusage_main_permission".equals(permission)) {
                if (!hasUsageStatsAccess()) {
                    if ( hasUsageStatsAccess())
                    {
                        requestPermissionAndPin(null,widgetClass);
                        return;
                    }

                    // PermissionDialogCallback carries one code per dialog: 0 here, 1 for
                    // notification access, 2 for background location.
                    PermissionDialogHelper.showAppUsageSettingDialog(context, new PermissionDialogCallback(this,0));

                    return;
                }
            } else if ("android.permission.ACCESS_BACKGROUND_LOCATION".equals(permission)) {
                // 0 is PackageManager.PERMISSION_GRANTED, so any other result means not granted.
                if (ContextCompat.checkSelfPermission(context, "android.permission.ACCESS_BACKGROUND_LOCATION") != 0) {
                    PermissionDialogHelper.showBackgroundLocationDialog(context, new PermissionDialogCallback(this,2));

                    return;
                }
                requestPermissionAndPin(null, widgetClass);
                return;
            } else if ("snake_check".equals(permission)) {
                // The snake gate needs the controller widget recorded as enabled and the game not
                // yet recorded; only then does it fall through to the preference step and pin.
                SharedPreferences prefs = context.getSharedPreferences("WidgetSnake", Context.MODE_PRIVATE);

                boolean controllerAdded = prefs.getBoolean("CONTROLLER_WIDGET_ENABLED", false);

                if (!controllerAdded) {
                    Toast.makeText(context, "Please add the controller widget to proceed.", Toast.LENGTH_LONG).show();
                    return;
                } else {
                    boolean gameAdded = prefs.getBoolean("CONTROLLER_WIDGET_ENABLED_SnakeGame", false);
                    if (gameAdded) {
                        Toast.makeText(context, "Snake Game is already active on your screen!", Toast.LENGTH_LONG).show();
                        return;
                    }
                }


            } else if ("music_main_permission".equals(permission)) {
                // The secure setting lists enabled notification listeners in one string; a
                // substring match on the package name counts as granted, and null counts as not
                // granted.
                String enabled = Settings.Secure.getString(context.getContentResolver(), "enabled_notification_listeners");
                if (enabled == null || !enabled.contains(context.getPackageName())) {
                    PermissionDialogHelper.showMusicPermissionDialog(context, new PermissionDialogCallback(this,1));

                    return;
                }
                requestPermissionAndPin(null, widgetClass);
                return;
            } else if (ContextCompat.checkSelfPermission(context, permission) != 0) {
                this.widgetClass = widgetClass;
                this.pendingPermission = permission;
                // The cast requires context to be an Activity; 1001 is the request code the result
                // arrives under.
                ActivityCompat.requestPermissions((Activity) context, new String[]{permission}, 1001);
                return;
            }
        }


        // All permissions are granted; check the license state before pinning

        SharedPreferences prefs = context.getSharedPreferences("WidgetPrefssss", Context.MODE_PRIVATE);
        // When ClTst is true the whole block is skipped and the widget is pinned directly.
        boolean logicone = prefs.getBoolean("ClTst", false);

        if (!logicone) {
            // internet_checked is set only after a connected network has been seen, so once it is
            // true the connectivity prompt no longer appears.
            boolean possiblyPiratedFlag = prefs.getBoolean("internet_checked", false);
            if (!possiblyPiratedFlag) {
                ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                // Null when there is no ConnectivityManager, no active network, or the active
                // network isn't connected.
                NetworkInfo isInternetAvailable =   (connectivityManager == null || (isInternetAvailable = connectivityManager.getActiveNetworkInfo()) == null || !isInternetAvailable.isConnected()) ? null : isInternetAvailable;
                if (isInternetAvailable == null) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    AlertDialog.Builder params = builder;
                    params.setTitle("Internet Required");
                    params.setMessage("Please turn on the internet to verify the license.");
                    builder.setPositiveButton("Turn On", new TurnOnInternetListener(0, this));
                    NegativeButtonListener cancelListener = new NegativeButtonListener(9);
                    params.setNegativeButton("Cancel", cancelListener);
                    builder.show();
                    // Returns after showing the dialog, so nothing is pinned on this tap.
                    return;
                }
                prefs.edit().putBoolean("internet_checked", true).apply();
            }


            Log.d("UnderRUN", "UNDER RUNR");
            Intent proxyIntent = new Intent(context, ThemeCheckerService.class);
            proxyIntent.putExtra("class_to", widgetClass.getSimpleName());
            proxyIntent.putExtra("class_toup", widgetClass.getCanonicalName());
            // The service receives the widget's simple and canonical names as extras; the simple
            // name, for example Analog12Widget, is then stored as true in WidgetPrefssss.
            context.startService(proxyIntent);
            prefs.edit().putBoolean(widgetClass.getSimpleName(), true).apply();


        }

        // If all checks pass (already enabled, or no permission needed), pin the widget.
        AppWidgetManager appWidgetManager = (AppWidgetManager) context.getSystemService(Context.APPWIDGET_SERVICE);
        ComponentName familyProvider = new ComponentName(context, widgetClass);
        // Extras bundle handed to requestPinAppWidget.
        Bundle p = new Bundle();
        p.putString("ggg", "ggg");
        // Launchers that don't support pin requests get no request and no message.
        if (appWidgetManager.isRequestPinAppWidgetSupported()) {
            Intent eventIntent = new Intent(context, widgetClass);
          // The platform sends this broadcast to the widget provider class once the pin succeeds.
          PendingIntent pendingEventConfig = PendingIntent.getBroadcast(context, 0, eventIntent, PendingIntent.FLAG_IMMUTABLE);
            appWidgetManager.requestPinAppWidget(familyProvider, p, pendingEventConfig);
        }
    }
    /**
     * Maps a size and style pair to padding in dp, converted to pixels. For example, "2x2" with
     * "mid" at density 2.75 gives (int)(15 × 2.75) = 41. Unlisted pairs get 0, and a null size
     * throws on equals.
     */
    public final int getPreviewPadding(String size, String resizable) {
        if (size.equals("1x1") && resizable.equals("small")) {
            return (int) (35 * context.getResources().getDisplayMetrics().density);
        } else if (size.equals("2x2") && resizable.equals("mid")) {
            return (int) (15 * context.getResources().getDisplayMetrics().density);
        } else if (size.equals("4x2") && resizable.equals("large")) {
            return (int) (10 * context.getResources().getDisplayMetrics().density);
        } else if (size.equals("4x2") && resizable.equals("oval")) {
            return (int) (40 * context.getResources().getDisplayMetrics().density);
        } else if (size.equals("2x2") && resizable.equals("oval")) {
            return (int) (40 * context.getResources().getDisplayMetrics().density);
        }
        return 0; // Default padding
    }

    /**
     * Access is inferred from whether a daily usage query from epoch 0 to now returns any entries;
     * an empty list gives false.
     */
    public final boolean hasUsageStatsAccess() {
        UsageStatsManager usageStatsManager =
                (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
        long currentTime = System.currentTimeMillis();
        List<UsageStats> stats =
                usageStatsManager.queryUsageStats(UsageStatsManager.INTERVAL_DAILY,
                        0, currentTime);
        return stats != null && !stats.isEmpty();
    }

    @Override
    public final int getItemCount() {
        return items.size();
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        WidgetViewHolder holder = (WidgetViewHolder) viewHolder;
        WidgetItem widget = (WidgetItem) items.get(position);

        holder.previewImage.setImageResource(widget.getPreviewLayout());

        holder.nameText.setText(widget.getName());
        holder.sizeText.setText(widget.getSize());

        // Size must be "WxH" with integer parts, or this throws NumberFormatException or
        // ArrayIndexOutOfBoundsException.
        String[] parts = widget.getSize().split("x");
        int cellWidth = Integer.parseInt(parts[0]);
        int cellHeight = Integer.parseInt(parts[1]);

        // Determine layout style and grid size based on dimensions
        String specificSize = widget.getSize();
        String layoutType = widget.getSizeStr();

        // Adjust layout based on specific sizes
        if (cellWidth == 1 && cellHeight == 2) {
            specificSize = "2x2";
            cellWidth = 2; // Set to standard width for these cases
            layoutType = "mid";
        }

        // --- Calculate all affected sizes ---
        Resources resources = context.getResources();
        // Density is kept as a float: 2.75 stays 2.75. Example with availableWidth 1080: padding 44,
        // grid 1036, cell 259, square 518.
        float density = resources.getDisplayMetrics().density;
        int totalAvailablePadding = (int) (16 * density);
        int availableWidthForGrid = this.availableWidth - totalAvailablePadding;
        // Four equal columns; integer division drops the leftover pixels.
        int gridCellSize = availableWidthForGrid / 4;
        int squareSize = gridCellSize * 2;

        int finalWidth;

        // Define classic 1x1 and 2x2 dimensions
        int classicHeight1x1 = (int) (100 * density); // Minimum card height
        // In dp units; it is scaled by density where it is used.
        int margin = 8;

        int classicHeight2x2 = squareSize;

        if ((cellWidth == 4 && cellHeight == 2) || widget.isShowFullWidth()) {
            // Full-width cards are the grid minus 8 margin units: 1036 - 22 = 1014.
            finalWidth = availableWidthForGrid - (int) ( margin * density);
        } else if ((cellWidth == 1 && cellHeight == 1) || specificSize.equals("2x2")) {
            // 1x1 and 2x2 cards both get the two-column square, so a 1x1 card is as large as a 2x2
            // one.
            finalWidth = squareSize;
        } else {
            // Other sizes take cellWidth columns; for example, 3x1 gives 259 × 3 = 777.
            finalWidth = gridCellSize * cellWidth;
        }

        // Every card gets the same height, whatever cellHeight is: max(275, 518) = 518 in the
        // example.
        int finalHeight = Math.max(classicHeight1x1, classicHeight2x2);

        // --- Set Card Size ---
        ViewGroup.LayoutParams cardLayoutParams = holder.itemView.getLayoutParams();
        cardLayoutParams.width = finalWidth;


        cardLayoutParams.height = finalHeight;

        holder.itemView.setLayoutParams(cardLayoutParams);

        // --- Set Preview Padding and Content Position (The "Affected Data") ---
        ImageView preview = holder.previewImage;

        // Large 4x2 widgets
        if ((cellWidth == 4 && cellHeight == 2)) {

            // 2dp of padding, 5px at density 2.75.
            int padding = (int) (2 * density);
            preview.setPadding(padding, padding, padding, padding); // 2dp padding
            ViewGroup.MarginLayoutParams param = (ViewGroup.MarginLayoutParams) preview.getLayoutParams();
            if (param != null) {
                param.setMargins(0, 0, 0, 0);
                preview.setLayoutParams(param);
            }
            if ((cellWidth == 4 && cellHeight == 2)    ) {
                preview.setScaleType(ImageView.ScaleType.FIT_CENTER); // Scale down the widget to fit
                // The scale affects only drawing around the view's centre; the card's layout size
                // stays the same.
                float scaleFactor = 1.8f; // Adjust this value to match your widget's layout
                preview.setScaleX(scaleFactor);
                preview.setScaleY(scaleFactor);
            }

        } else if (widget.isShowFullWidth() && cellWidth == 2 && cellHeight == 2) {

            // Center the preview within the card.
            int imageSize = squareSize - (int) (30 * density);
            // For "2x2" this is 15dp with mid, 40dp with oval, and 0 otherwise.
            int previewPadding = getPreviewPadding(specificSize, layoutType);

            ViewGroup.MarginLayoutParams previewParams = (ViewGroup.MarginLayoutParams) preview.getLayoutParams();
            if (previewParams == null) {
                // -2 is WRAP_CONTENT for both dimensions.
                previewParams = new ViewGroup.MarginLayoutParams(-2, -2);
            }

            // The preview is centred by margins. With the example numbers, the card is 1014 × 518
            // and the image side is 518 − 82 = 436, so the side margins are (1014 − 436) / 2 = 289
            // and the top and bottom margins are (518 − 436) / 2 = 41.
            int horizontalPadding = (finalWidth - imageSize) / 2;
            int verticalPadding = (finalHeight - imageSize) / 2;

            // Set the calculated margins.
            previewParams.setMargins(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);
            preview.setLayoutParams(previewParams);

            // Scale is reset because a recycled view may still carry 1.8 or 1.1 from an earlier
            // bind.
            preview.setScaleX(1.0f);
            preview.setScaleY(1.0f);
            preview.setPadding(previewPadding, previewPadding, previewPadding, previewPadding);
            // This branch returns early with listener code 0; every other branch reaches code 1 at
            // the end.
            holder.itemView.setOnClickListener(new WidgetItemClickListener(this, widget, 0));
            return;

        } else {

            // For example, 1x1 with small at density 2.75 gives 96px; 4x2 items never reach here.
            int scaleValue = getPreviewPadding(specificSize, layoutType);
            preview.setPadding(scaleValue, scaleValue, scaleValue, scaleValue);
            ViewGroup.MarginLayoutParams param = (ViewGroup.MarginLayoutParams) preview.getLayoutParams();

            if (param != null) {
                // Clear any margins to ensure padding is the only factor
                param.setMargins(0, 0, 0, 0);
                preview.setLayoutParams(param);
            }

            float scaleFactor = 1f;
            if ((cellWidth == 1 && cellHeight == 1)    ) {
                scaleFactor = 1.1f; // Adjust this value to match your widget's layout
            }
            preview.setScaleX(scaleFactor);
            preview.setScaleY(scaleFactor);

        }
        // Code 1 marks cards bound through the 4x2 or general branch.
        holder.itemView.setOnClickListener(new WidgetItemClickListener(this, widget, 1));
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated with attachToRoot false because RecyclerView attaches item views itself; the
        // child views are looked up once here and reused on every bind.
        View inflate = LayoutInflater.from(parent.getContext()).inflate(2131558844, parent, false);
        WidgetViewHolder holder = new WidgetViewHolder( inflate);
        holder.previewImage = (ImageView) inflate.findViewById(2131363509);
        holder.nameText = (TextView) inflate.findViewById(2131363507);
        holder.sizeText = (TextView) inflate.findViewById(2131363513);
        return holder;
    }

    @Override
    public final void onViewAttachedToWindow(RecyclerView.ViewHolder viewHolder) {
        // Span is set when the view attaches rather than when it binds.
        boolean fullSpan;
        WidgetViewHolder holder = (WidgetViewHolder) viewHolder;
        super.onViewAttachedToWindow(holder);
        int position = holder.getAdapterPosition();
        // -1 is RecyclerView.NO_POSITION: the holder is no longer bound to an item, so it is
        // skipped.
        if (position != -1) {
            WidgetItem widget = (WidgetItem) items.get(position);
            boolean showFullWidth = widget.isShowFullWidth();
            // Items of size 4x1 or 4x2, or marked showFullWidth, get true. The cast throws unless
            // the item's params are StaggeredGridLayoutManager.LayoutParams.
            StaggeredGridLayoutManager.LayoutParams cardLayoutParams = (StaggeredGridLayoutManager.LayoutParams) holder.itemView.getLayoutParams();
            switch (widget.getSize()){
                case "4x1":
                    fullSpan = true;
                    break;
                    case "4x2":
                        fullSpan = true;
                        break;
                        default:
                            if (showFullWidth){
                                fullSpan = true;
                            }else {
                                fullSpan = false;
                            }
            }
            cardLayoutParams.setFullSpan(fullSpan);
            holder.itemView.setLayoutParams(cardLayoutParams);
        }
    }
}
