/*
 * Supplies the day cells of a month-view calendar grid to an app widget's collection view.
 * buildMonthGrid fills two parallel lists, holding one date or null per cell, for the month that
 * lies monthOffset months from now, and picks 5 or 6 weeks to fit it. getCount and getViewAt read
 * those lists under a shared lock, and getViewAt styles each cell through applyCellSize,
 * applyDateStyle or clearCell. The offset comes from default shared preferences and the colors
 * from the creating intent; onDataSetChanged re-reads both, and the widget's size options, before
 * it rebuilds the grid. Every method switches on kind, but both branches of each switch behave the
 * same way.
 */
package app.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.renroza.glass.widgets.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * The grid is rebuilt only in onCreate and onDataSetChanged; the other factory methods just read
 * what the last build left behind.
 */
public final class CalendarWidgetFactory implements RemoteViewsService.RemoteViewsFactory {
    /**
     * Holds the date for each grid cell in Sunday-first order, or null for padding cells before
     * day 1 and after the last day. Index i always matches index i of cellHasDate.
     */
    public final ArrayList cellDates;
    /**
     * Boolean flags that run parallel to cellDates and are true exactly where a date was stored.
     * getViewAt shows a day number only when the flag is true and the date is non-null.
     */
    public final ArrayList cellHasDate;
    /**
     * Holds the AppWidgetManager options, or an empty Bundle when widgetId is 0, or null if the
     * manager returned none. applyCellSize skips sizing in the null case. It also skips it for an
     * empty Bundle, because both dimensions then read as 0.
     */
    public Bundle widgetOptions;
    /**
     * Set once a grid has been built so that onCreate does not build it again; onDestroy clears
     * it.
     */
    public volatile boolean loaded;
    public final SharedPreferences prefs;
    public final Context context;
    /**
     * buildMonthGrid, getCount, getViewAt, onCreate, onDataSetChanged and onDestroy each hold this
     * monitor while they read or write the grid lists and counts.
     */
    public final Object lock;
    /**
     * Kept so that onDataSetChanged can re-read the color extras from the intent the factory was
     * built with.
     */
    public final Intent intent;
    /**
     * Text color for today's day number, taken from the widget_icon_color extra.
     */
    public int iconColor;
    /**
     * Tint for the circle behind today's number, taken from the widget_bg_color extra.
     */
    public int bgColor;
    /**
     * Number of months added to the current month to choose the shown month, for example -1 for
     * last month. It is read from preference current_month_offset_<widgetId> and defaults to 0.
     */
    public int monthOffset;
    /**
     * Number of weeks in the grid, 5 or 6. applyCellSize divides the usable height by it.
     */
    public int rowCount;
    /**
     * Equals rowCount * 7, both at the start and after each build; getCount reports it.
     */
    public int itemCount;
    /**
     * Base text size in dp, equal to 0.065 of the effective widget size. It stays 0 until
     * loadWidgetOptions finds a positive size.
     */
    public float textSize;
    public Calendar calendar;
    public final int widgetId;
    public boolean blackWhiteMode;
    /**
     * Selects a branch in every method. The branches behave alike, so any change must be made in
     * both of them.
     */
    public final int kind;

    // INITIALIZATION
    public CalendarWidgetFactory(Context context, Intent intent, int widgetId, int kind) {
        this.kind = kind;
        lock = new Object();
        loaded = false;
        rowCount = 5;
        itemCount = 35;
        this.context = context;
        calendar = Calendar.getInstance();
        cellDates = new ArrayList();
        cellHasDate = new ArrayList();
        new Handler(Looper.getMainLooper());
        this.widgetId = widgetId;
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        this.intent = intent;
        // Each color falls back to its default when the intent lacks that extra. onDataSetChanged
        // repeats these reads.
        iconColor = intent.getIntExtra("widget_icon_color", Color.parseColor("#000000"));
        bgColor = intent.getIntExtra("widget_bg_color", Color.parseColor("#f5ca00"));
        blackWhiteMode = intent.getBooleanExtra("black_white_mode", false);
        intent.getIntExtra("bw_mode_color", -16777216);
        // Uses the same per-widget key as onCreate and onDataSetChanged.
        monthOffset = prefs.getInt("current_month_offset_" + widgetId, 0);
        // Loads the size options and textSize now, so cells can be sized even before the first
        // onDataSetChanged.
        loadWidgetOptions();
    }

    // Apply date styling based on whether it's current month and if it's today
    public final void applyDateStyle(RemoteViews remoteViews, Date date) {
        switch (kind) {
            case 0:
                Calendar calendar = Calendar.getInstance();
                // Today's highlight is checked only while the current month is shown, because the
                // grid of any other month never contains today.
                if (monthOffset == 0) {
                    Date today = calendar.getTime();
                    Calendar cal1 = Calendar.getInstance();
                    Calendar cal2 = Calendar.getInstance();
                    cal1.setTime(date);
                    cal2.setTime(today);
                    // Compares the year, month and day of month (Calendar fields 1, 2 and 5). This
                    // way the time of day stored in the cell's date plays no part.
                    if (cal1.get(1) == cal2.get(1)) {
                        if (cal1.get(2) == cal2.get(2) && cal1.get(5) == cal2.get(5)) {
                            // Value 0 is View.VISIBLE. The circle is tinted with bgColor and the
                            // number is drawn in iconColor. Returning here skips the past/future
                            // coloring below.
                            remoteViews.setViewVisibility(R.id.date_label_background, 0);
                            remoteViews.setInt(R.id.date_label_background, "setColorFilter", bgColor);
                            remoteViews.setTextColor(R.id.date_number, iconColor);
                            Log.d("CalendarFactory", "Today's styling applied - Circle Tint: " + String.format("#%08X", new Object[]{bgColor}) + ", BlackWhite: " + blackWhiteMode);
                            return;
                        }
                    }
                }
                // The cell is not today, so the circle is hidden and the number is colored by
                // whether the date falls before today.
                remoteViews.setViewVisibility(R.id.date_label_background, View.GONE);
                // Both calendars are cut to midnight so that only the calendar day is compared. A
                // cell for today then equals CALENDAR1 instead of falling before it, and it takes
                // the current/future color.
                Calendar CALENDAR1 = Calendar.getInstance();
                CALENDAR1.set(Calendar.HOUR_OF_DAY, 0);
                CALENDAR1.set(Calendar.MINUTE, 0);
                CALENDAR1.set(Calendar.SECOND, 0);
                CALENDAR1.set(Calendar.MILLISECOND, 0);
                Calendar CALENDAR = Calendar.getInstance();
                CALENDAR.setTime(date);
                CALENDAR.set(Calendar.HOUR_OF_DAY, 0);
                CALENDAR.set(Calendar.MINUTE, 0);
                CALENDAR.set(Calendar.SECOND, 0);
                CALENDAR.set(Calendar.MILLISECOND, 0);
                if (CALENDAR.before(CALENDAR1)) {
                    // color for past dates
                    remoteViews.setTextColor(R.id.date_number, this.context.getColor(R.color.widget_text_medium_emphasis_hc));
                } else {
                    // color for current/future dates
                    remoteViews.setTextColor(R.id.date_number, this.context.getColor(R.color.widget_text));
                }
                // Resource id 0 removes any background that a recycled cell view may still carry.
                remoteViews.setInt(R.id.date_container, "setBackgroundResource", 0);
                return;
            default:
                // Runs the same steps as case 0, with a differently named calendar.
                Calendar now = Calendar.getInstance();
                if (monthOffset == 0) {
                    Date today = now.getTime();
                    Calendar cal1 = Calendar.getInstance();
                    Calendar cal2 = Calendar.getInstance();
                    cal1.setTime(date);
                    cal2.setTime(today);
                    if (cal1.get(1) == cal2.get(1)) {
                        if (cal1.get(2) == cal2.get(2) && cal1.get(5) == cal2.get(5)) {
                            remoteViews.setViewVisibility(R.id.date_label_background, 0);
                            remoteViews.setInt(R.id.date_label_background, "setColorFilter", bgColor);
                            remoteViews.setTextColor(R.id.date_number, iconColor);
                            Log.d("CalendarFactory", "Today's styling applied - Circle Tint: " + String.format("#%08X", new Object[]{bgColor}) + ", BlackWhite: " + blackWhiteMode);
                            return;
                        }
                    }
                }
                remoteViews.setViewVisibility(R.id.date_label_background, View.GONE);
                now = Calendar.getInstance();
                now.set(Calendar.HOUR_OF_DAY, 0);
                now.set(Calendar.MINUTE, 0);
                now.set(Calendar.SECOND, 0);
                now.set(Calendar.MILLISECOND, 0);
                Calendar dayCalendar = Calendar.getInstance();
                dayCalendar.setTime(date);
                dayCalendar.set(Calendar.HOUR_OF_DAY, 0);
                dayCalendar.set(Calendar.MINUTE, 0);
                dayCalendar.set(Calendar.SECOND, 0);
                dayCalendar.set(Calendar.MILLISECOND, 0);
                if (dayCalendar.before(now)) {
                    // color for past dates
                    remoteViews.setTextColor(R.id.date_number, this.context.getColor(R.color.widget_text_medium_emphasis_hc));
                } else {
                    // color for current/future dates
                    remoteViews.setTextColor(R.id.date_number, this.context.getColor(R.color.widget_text));
                }
                remoteViews.setInt(R.id.date_container, "setBackgroundResource", 0);
                return;
        }
    }

    // Clear cell
    public final void clearCell(RemoteViews remoteViews) {
        // Empties the text, removes the background, makes the text color transparent and hides the
        // circle. Together these make the cell blank.
        switch (kind) {
            case 0:
                remoteViews.setTextViewText(R.id.date_number, "");
                remoteViews.setInt(R.id.date_container, "setBackgroundResource", 0);
                remoteViews.setTextColor(R.id.date_number, this.context.getColor(android.R.color.transparent));
                remoteViews.setViewVisibility(R.id.date_label_background, View.GONE);
                // Blank cells are still sized, so padding cells take up the same square footprint
                // as date cells and the columns stay aligned.
                applyCellSize(remoteViews);
                return;
            default:
                remoteViews.setTextViewText(R.id.date_number, "");
                remoteViews.setInt(R.id.date_container, "setBackgroundResource", 0);
                remoteViews.setTextColor(R.id.date_number, this.context.getColor(android.R.color.transparent));
                remoteViews.setViewVisibility(R.id.date_label_background, View.GONE);
                applyCellSize(remoteViews);
                return;
        }
    }

    // Size cells as squares from the widget's minimum dimensions and the row count
    public final void applyCellSize(RemoteViews remoteViews) {
        switch (kind) {
            case 0:
                // Null when AppWidgetManager returned no options; the layout's own sizes are then
                // kept.
                if (widgetOptions != null) {
                    int scaledWidth = this.widgetOptions.getInt("appWidgetMinWidth", 0);
                    int scaledHeight = this.widgetOptions.getInt("appWidgetMinHeight", 0);
                    // A short widget (minimum height under 120 dp) is sized from its width capped
                    // at 200; any other widget from the smaller of its width and height. For
                    // example, 300 x 250 gives 250 and 300 x 100 gives 200.
                    int effectiveHeight = (scaledHeight < 120) ? Math.min(scaledWidth, 200) : Math.min(scaledWidth, scaledHeight);
                    if (effectiveHeight > 0) {
                        float padding = (float) effectiveHeight * 0.015F;
                        // Subtracts fixed fractions of the effective size (0.435 in all, plus 0.01
                        // when there are 5 rows) and then 0.003 for each gap between rows. For 250
                        // and 5 rows: 250 - 111.25 - 3 = 135.75.
                        float widgetWidth = (float) effectiveHeight - (padding + ((float) effectiveHeight * 0.065F) + ((float) effectiveHeight * 0.09F) + ((float) effectiveHeight * 0.22F) + ((float) effectiveHeight * 0.025F) +
                                ((float) effectiveHeight * 0.02F) + (this.rowCount == 6 ? 0.0F : (float) effectiveHeight * 0.01F)) - ((float) effectiveHeight * 0.003F * (float) (this.rowCount - 1));
                        // Height per row: 135.75 / 5 = 27.15 in that example.
                        float HEIGHT = widgetWidth / (float) this.rowCount;
                        float maxCellSizeFromHeight = effectiveHeight * 0.8F;
                        // Caps the cell at 80% of the effective size spread over 6.5 cells. For
                        // 250 that is 200 / 6.5 ≈ 30.77, so the example cell is min(30.77, 27.15)
                        // = 27.15.
                        float widthPerCell = maxCellSizeFromHeight / 6.5F;
                        float cellSize = Math.min(widthPerCell, HEIGHT);
                        // Unit 1 is dp. Width and height get the same value, so every cell is
                        // square.
                        remoteViews.setViewLayoutWidth(R.id.date_container, cellSize, 1);
                        remoteViews.setViewLayoutHeight(R.id.date_container, cellSize, 1);
                        float PADDING = 0.05F;
                        // Insets the text area by 5% on each side: 27.15 - 2.715 = 24.435 in the
                        // example.
                        float textAreaSize = cellSize - PADDING * cellSize * 2.0F;
                        remoteViews.setViewLayoutWidth(R.id.date_number, textAreaSize, 1);
                        remoteViews.setViewLayoutHeight(R.id.date_number, textAreaSize, 1);
                        // Text is drawn at 85% of textSize. For an effective size of 250, textSize
                        // is 16.25, which gives about 13.81 dp.
                        remoteViews.setTextViewTextSize(R.id.date_number, 1, this.textSize * 0.85F);
                        Log.d("CalendarFactory", "SQUARE SIZING: CellSize=" + cellSize + ", TextArea=" + textAreaSize + ", Rows=" + this.rowCount);
                    }
                }
                return;
            default:
                if (widgetOptions != null) {
                    int scaledWidth = this.widgetOptions.getInt("appWidgetMinWidth", 0);
                    int scaledHeight = this.widgetOptions.getInt("appWidgetMinHeight", 0);
                    // Uses the same effective-size rule as case 0 and as loadWidgetOptions.
                    int effectiveHeight = (scaledHeight < 120) ? Math.min(scaledWidth, 200) : Math.min(scaledWidth, scaledHeight);
                    if (effectiveHeight > 0) {
                        float padding = (float) effectiveHeight * 0.015F;
                        float widgetWidth = (float) effectiveHeight - (padding + ((float) effectiveHeight * 0.065F) + ((float) effectiveHeight * 0.09F) + ((float) effectiveHeight * 0.22F) + ((float) effectiveHeight * 0.025F) +
                                ((float) effectiveHeight * 0.02F) + (this.rowCount == 6 ? 0.0F : (float) effectiveHeight * 0.01F)) - ((float) effectiveHeight * 0.003F * (float) (this.rowCount - 1));
                        float WIDTH = widgetWidth / (float) this.rowCount;
                        float maxCellSizeFromWidth = effectiveHeight * 0.8F;
                        float widthPerCell = maxCellSizeFromWidth / 6.5F;
                        float cellSize = Math.min(widthPerCell, WIDTH);
                        remoteViews.setViewLayoutWidth(R.id.date_container, cellSize, 1);
                        remoteViews.setViewLayoutHeight(R.id.date_container, cellSize, 1);
                        float PADDING = 0.05F;
                        float textAreaSize = cellSize - PADDING * cellSize * 2.0F;
                        remoteViews.setViewLayoutWidth(R.id.date_number, textAreaSize, 1);
                        remoteViews.setViewLayoutHeight(R.id.date_number, textAreaSize, 1);
                        remoteViews.setTextViewTextSize(R.id.date_number, 1, this.textSize * 0.85F);
                        Log.d("CalendarFactory", "SQUARE SIZING: CellSize=" + cellSize + ", TextArea=" + textAreaSize + ", Rows=" + this.rowCount);
                    }
                }
                return;
        }
    }

    // Load widget options for dynamic sizing
    public final void loadWidgetOptions() {
        switch (kind) {
            case 0:
                // Widget id 0 gets an empty Bundle instead of a lookup, and textSize is left
                // unchanged.
                if (this.widgetId != 0) {
                    AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this.context);
                    // Fetched again on every onDataSetChanged, so sizing follows the widget's
                    // current options.
                    this.widgetOptions = appWidgetManager.getAppWidgetOptions(this.widgetId);
                    if (this.widgetOptions != null) {
                        int scaledMinWidth = this.widgetOptions.getInt("appWidgetMinWidth", 0);
                        int scaledMinHeight = this.widgetOptions.getInt("appWidgetMinHeight", 0);
                        // Uses the same effective-size rule as applyCellSize, so textSize and the
                        // cell size come from one number; 250 gives a textSize of 16.25.
                        int effectiveMinWidth = scaledMinHeight < 120 ? Math.min(scaledMinWidth, 200) : Math.min(scaledMinWidth, scaledMinHeight);
                        if (effectiveMinWidth > 0) {
                            this.textSize = (float) effectiveMinWidth * 0.065F;
                        }
                    }
                } else {
                    this.widgetOptions = new Bundle();
                }
                return;
            default:
                // Mirrors case 0 exactly.
                if (this.widgetId != 0) {
                    AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this.context);
                    this.widgetOptions = appWidgetManager.getAppWidgetOptions(this.widgetId);
                    if (this.widgetOptions != null) {
                        int scaledMinWidth = this.widgetOptions.getInt("appWidgetMinWidth", 0);
                        int scaledMinHeight = this.widgetOptions.getInt("appWidgetMinHeight", 0);
                        int effectiveMinWidth = scaledMinHeight < 120 ? Math.min(scaledMinWidth, 200) : Math.min(scaledMinWidth, scaledMinHeight);
                        if (effectiveMinWidth > 0) {
                            this.textSize = (float) effectiveMinWidth * 0.065F;
                        }
                    }
                } else {
                    this.widgetOptions = new Bundle();
                }
                return;
        }
    }

    // CALENDAR GRID WITH DYNAMIC ROWS LOGIC
    // Use 5 or 6 rows as needed; cells outside the month stay empty
    public final void buildMonthGrid() {
        switch (kind) {
            case 0:
                Object LOCK = lock;
                synchronized (LOCK) {
                    this.cellDates.clear();
                    cellHasDate.clear();
                    // Starts again from the current moment on each build. The offset is applied
                    // afresh instead of adding up across rebuilds, and the shown month moves on
                    // when the real month does.
                    this.calendar = Calendar.getInstance();
                    // Field 2 is Calendar.MONTH. add rolls the year over, so an offset of -1 in
                    // January gives December of the year before.
                    this.calendar.add(2, monthOffset);
                    // Works on a clone so that stepping through the days below leaves
                    // this.calendar on the shown month.
                    Calendar monthCalendar = (Calendar) this.calendar.clone();
                    int currentMonth = monthCalendar.get(2);
                    int currentYear = monthCalendar.get(1);
                    monthCalendar.set(5, 1);
                    // Field 7 is DAY_OF_WEEK, with Sunday as 1 and Saturday as 7. Subtracting 1
                    // puts Sunday in the first column and gives a position from 0 to 6.
                    int dayOfWeek = monthCalendar.get(7);
                    int FIRSTDAYPOSITION = dayOfWeek - 1;
                    int firstDayPosition = FIRSTDAYPOSITION >= 0 ? FIRSTDAYPOSITION : dayOfWeek + 6;
                    int daysInMonth = monthCalendar.getActualMaximum(5);
                    // The number of cells up to and including the last day of the month.
                    int totalDaysNeeded = firstDayPosition + daysInMonth;
                    int REQUIREDROWS = totalDaysNeeded;
                    // A 31-day month that starts on Saturday needs 6 + 31 = 37 cells, so it gets 6
                    // rows and 42 items. A 28-day February that starts on Sunday needs 28 cells,
                    // so it gets 5 rows.
                    int requiredRows = REQUIREDROWS > 35 ? 6 : 5;
                    this.rowCount = requiredRows;
                    this.itemCount = this.rowCount * 7;
                    Log.d("CalendarFactory", "CALCULATION: Month=" + (currentMonth + 1) + ", Year=" + currentYear + ", FirstDay=" + firstDayPosition + ", DaysInMonth=" + daysInMonth + ", CellsNeeded=" + totalDaysNeeded + ", RequiredRows=" + this.rowCount + ", TotalItems=" + this.itemCount);

                    // Every one of the itemCount positions adds exactly one entry to each list.
                    // This keeps the lists parallel and as long as the count getCount reports.
                    for(int i = 0; i < this.itemCount; ++i) {
                        if (i < firstDayPosition) {
                            this.cellDates.add(null);
                            cellHasDate.add(false);
                            Log.d("CalendarFactory", "Position " + i + ": Empty (before month)");
                        } else if (i < totalDaysNeeded) {
                            // In the 37-cell example, position 6 becomes day 1 and position 36
                            // becomes day 31. Each date keeps the time of day at which the grid
                            // was built.
                            int day = i - firstDayPosition + 1;
                            monthCalendar.set(5, day);
                            this.cellDates.add(monthCalendar.getTime());
                            cellHasDate.add(true);
                            Log.d("CalendarFactory", "Position " + i + ": Day " + day);
                        } else {
                            // In that example, positions 37 to 41 stay empty after day 31.
                            this.cellDates.add(null);
                            cellHasDate.add(false);
                            Log.d("CalendarFactory", "Position " + i + ": Empty (after month)");
                        }
                    }

                    Log.d("CalendarFactory", "COMPLETE GRID: " + this.itemCount + " items (" + this.rowCount + " rows) generated for widget ID: " + this.widgetId);
                    return;
                }
            default:
                synchronized (lock) {
                    cellDates.clear();
                    cellHasDate.clear();

                    // Repeats the case 0 construction, written with named Calendar fields.
                    calendar = Calendar.getInstance();
                    calendar.add(Calendar.MONTH, monthOffset);

                    Calendar monthCalendar = (Calendar) calendar.clone();
                    int currentMonth = monthCalendar.get(Calendar.MONTH);
                    int currentYear = monthCalendar.get(Calendar.YEAR);

                    // Reset to first day of month
                    monthCalendar.set(Calendar.DAY_OF_MONTH, 1);

                    // Calculate the day of the week for the first day of the month
                    int firstDayOfWeek = monthCalendar.get(Calendar.DAY_OF_WEEK);
                    int firstDayPosition = firstDayOfWeek - 1;
                    if (firstDayPosition < 0) firstDayPosition += 7;

                    int actualDaysInMonth = monthCalendar.getActualMaximum(Calendar.DAY_OF_MONTH);
                    int totalItemsNeeded = firstDayPosition + actualDaysInMonth;

                    // Determine required rows (5 or 6)
                    int rowsNeeded = (totalItemsNeeded <= 35) ? 5 : 6;
                    rowCount = rowsNeeded;
                    itemCount = rowCount * 7;

                    Log.d("CalendarFactory", "CALCULATION: Month=" + (currentMonth + 1) + ", Year=" + currentYear + ", FirstDay=" + firstDayPosition + ", DaysInMonth=" + actualDaysInMonth + ", CellsNeeded=" + totalItemsNeeded + ", RequiredRows=" + rowCount + ", TotalItems=" + itemCount);

                    // Build grid - ensuring ALL positions are filled
                    for (int position = 0; position < itemCount; position++) {
                        if (position < firstDayPosition) {
                            // Empty cell before first day of month
                            cellDates.add(null);
                            cellHasDate.add(false);
                            Log.d("CalendarFactory", "Position " + position + ": Empty (before month)");
                        } else if (position < totalItemsNeeded) {
                            // Valid day in current month
                            int dayOfMonth = position - firstDayPosition + 1;
                            // Reuses the one cloned calendar, so each getTime call yields a
                            // separate Date for its day.
                            monthCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                            Date date = monthCalendar.getTime();
                            cellDates.add(date);
                            cellHasDate.add(true);
                            Log.d("CalendarFactory", "Position " + position + ": Day " + dayOfMonth);
                        } else {
                            // Empty cell after last day of month - IMPORTANT: Always add null to maintain grid structure
                            cellDates.add(null);
                            cellHasDate.add(false);
                            Log.d("CalendarFactory", "Position " + position + ": Empty (after month)");
                        }
                    }

                    Log.d("CalendarFactory", "COMPLETE GRID: " + itemCount + " items (" + rowCount + " rows) generated for widget ID: " + widgetId);
                }
                return;
        }
    }

    // REMOTE VIEWS FACTORY METHODS
    @Override
    public final int getCount() {
        switch (kind) {
            case 0:
                Object LOCK = lock;
                synchronized (LOCK) {
                    // Reading under the lock means the count always comes from a completed build
                    // and never from one in progress.
                    Log.d("CalendarFactory", "getCount returning: " + this.itemCount + " items");
                    return this.itemCount;
                }
            default:
                synchronized (lock) {
                    Log.d("CalendarFactory", "getCount returning: " + itemCount + " items");
                    return itemCount;
                }
        }
    }

    @Override
    public final RemoteViews getViewAt(int position) {
        switch (kind) {
            case 0:
                Log.d("CalendarFactory", "getViewAt position: " + position + " of " + this.cellDates.size());
                // After onDestroy the lists are empty, so every position falls into the blank-cell
                // branch below until the next build.
                if (position >= 0 && position < this.cellDates.size()) {
                    RemoteViews view = new RemoteViews(this.context.getPackageName(), R.layout.app_widget_date_item);

                    synchronized (lock) {
                        // The date and its flag are read under the same lock, so both come from
                        // the same build.
                        Date date = (Date) this.cellDates.get(position);
                        boolean hasDate = (Boolean) cellHasDate.get(position);

                        // Hidden first; applyDateStyle shows it again only for today's cell.
                        view.setViewVisibility(R.id.date_label_background, View.GONE);

                        if (date != null && hasDate) {
                            // Pattern "d" gives the day of month without a leading zero, for
                            // example 7 and not 07.
                            String dayNumber = (new SimpleDateFormat("d", Locale.getDefault())).format(date);
                            view.setTextViewText(R.id.date_number, dayNumber);
                            // Sizing uses rowCount from the last build and textSize from the last
                            // options load; styling then sets the colors and the today circle.
                            applyCellSize(view);
                            applyDateStyle(view, date);

                            // Collection items take a fill-in intent; the grid's template sends it.
                            Intent clickIntent = new Intent("android.intent.action.MAIN").addCategory("android.intent.category.APP_CALENDAR");
                            // The intent carries no date, so a tap on any day sends the same
                            // request.
                            view.setOnClickFillInIntent(R.id.date_container, clickIntent);
                            Log.d("CalendarFactory", "Showing date: " + dayNumber + " at position " + position);
                        } else {
                            // For empty cells, clear all content
                            clearCell(view);
                            Log.d("CalendarFactory", "Empty cell at position " + position);
                        }
                    }

                    return view;
                } else {
                    // An out-of-range position still returns a blank, sized cell instead of null.
                    Log.w("CalendarFactory", "Invalid position: " + position);
                    RemoteViews emptyView = new RemoteViews(this.context.getPackageName(), R.layout.app_widget_date_item);
                    clearCell(emptyView);
                    return emptyView;
                }
            default:
                Log.d("CalendarFactory", "getViewAt position: " + position + " of " + cellDates.size());
                if (position >= 0 && position < cellDates.size()) {
                    RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.app_widget_date_item);
                    synchronized (lock) {
                        // Same locked read of the date and its flag as in case 0.
                        Date date = (Date) cellDates.get(position);
                        boolean hasDate = (Boolean) cellHasDate.get(position);

                        // Always hide label background by default
                        remoteViews.setViewVisibility(R.id.date_label_background, View.GONE);

                        if (date != null && hasDate) {
                            String dayString = new SimpleDateFormat("d", Locale.getDefault()).format(date);
                            remoteViews.setTextViewText(R.id.date_number, dayString);
                            applyCellSize(remoteViews);
                            applyDateStyle(remoteViews, date);

                            // Collection items take a fill-in intent; the grid's template sends it.
                            Intent clickIntent = new Intent("android.intent.action.MAIN").addCategory("android.intent.category.APP_CALENDAR");
                            remoteViews.setOnClickFillInIntent(R.id.date_container, clickIntent);
                            Log.d("CalendarFactory", "Showing date: " + dayString + " at position " + position);
                        } else {
                            // For empty cells, clear all content
                            clearCell(remoteViews);
                            Log.d("CalendarFactory", "Empty cell at position " + position);
                        }
                    }
                    return remoteViews;
                } else {
                    Log.w("CalendarFactory", "Invalid position: " + position);
                    RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.app_widget_date_item);
                    clearCell(remoteViews);
                    return remoteViews;
                }
        }
    }

    @Override
    public final RemoteViews getLoadingView() {
        switch (kind) {
            case 0:
                // A blank cell, built just like an empty padding cell, is shown while rows load.
                RemoteViews loadingView = new RemoteViews(this.context.getPackageName(), R.layout.app_widget_date_item);
                clearCell(loadingView);
                return loadingView;
            default:
                RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.app_widget_date_item);
                clearCell(remoteViews);
                return remoteViews;
        }
    }

    @Override
    public final int getViewTypeCount() {
        // Every cell uses the single app_widget_date_item layout.
        return 1;
    }

    @Override
    public final long getItemId(int position) {
        // The position serves as the id. With hasStableIds returning true, a cell keeps its id
        // across rebuilds even when its date changes.
        return (long) position;
    }

    @Override
    public final boolean hasStableIds() {
        return true;
    }

    @Override
    public final void onCreate() {
        switch (kind) {
            case 0:
                synchronized (lock) {
                    // Builds only while loaded is false. It reads the stored offset first so that
                    // the grid opens on the saved month.
                    if (!this.loaded) {
                        this.monthOffset = this.prefs.getInt("current_month_offset_" + this.widgetId, 0);
                        this.buildMonthGrid();
                        this.loaded = true;
                        Log.d("CalendarFactory", "onCreate completed for widget ID: " + this.widgetId + " with offset: " + this.monthOffset);
                    }
                    return;
                }
            default:
                synchronized (lock) {
                    if (!loaded) {
                        monthOffset = prefs.getInt("current_month_offset_" + widgetId, 0);
                        buildMonthGrid();
                        loaded = true;
                        Log.d("CalendarFactory", "onCreate completed for widget ID: " + widgetId + " with offset: " + monthOffset);
                    }
                }
                return;
        }
    }

    @Override
    public final void onDataSetChanged() {
        switch (kind) {
            case 0:
                Log.d("CalendarFactory", "onDataSetChanged called for widget ID: " + this.widgetId);
                synchronized (lock) {
                    // Refreshes everything the grid depends on, in order: the offset, the colors,
                    // the size options and then the grid itself. This all happens under the lock,
                    // so getCount waits for the new grid.
                    this.monthOffset = this.prefs.getInt("current_month_offset_" + this.widgetId, 0);
                    Log.d("CalendarFactory", "Updated month offset from SharedPreferences: " + this.monthOffset);
                    this.iconColor = this.intent.getIntExtra("widget_icon_color", Color.parseColor("#000000"));
                    this.bgColor = this.intent.getIntExtra("widget_bg_color", Color.parseColor("#f5ca00"));
                    this.blackWhiteMode = this.intent.getBooleanExtra("black_white_mode", false);
                    this.intent.getIntExtra("bw_mode_color", -16777216);
                    this.loadWidgetOptions();
                    // Rebuilt even when the offset is unchanged, because the shown month is worked
                    // out from the current date.
                    this.buildMonthGrid();
                    this.loaded = true;
                    return;
                }
            default:
                Log.d("CalendarFactory", "onDataSetChanged called for widget ID: " + widgetId);
                synchronized (lock) {
                    // Mirrors case 0, apart from the bw_mode_color read.
                    monthOffset = prefs.getInt("current_month_offset_" + widgetId, 0);
                    Log.d("CalendarFactory", "Updated month offset from SharedPreferences: " + monthOffset);
                    iconColor = intent.getIntExtra("widget_icon_color", Color.parseColor("#000000"));
                    bgColor = intent.getIntExtra("widget_bg_color", Color.parseColor("#f5ca00"));
                    blackWhiteMode = intent.getBooleanExtra("black_white_mode", false);
                    loadWidgetOptions();
                    buildMonthGrid();
                    loaded = true;
                }
                return;
        }
    }

    @Override
    public final void onDestroy() {
        switch (kind) {
            case 0:
                synchronized (lock) {
                    // Empties both lists and clears loaded, so a later onCreate builds the grid
                    // again. itemCount is left as it is, so getViewAt answers every position with
                    // a blank cell in the meantime.
                    this.cellDates.clear();
                    cellHasDate.clear();
                    this.loaded = false;
                    Log.d("CalendarFactory", "onDestroy completed for widget ID: " + this.widgetId);
                    return;
                }
            default:
                synchronized (lock) {
                    // Same teardown as case 0.
                    cellDates.clear();
                    cellHasDate.clear();
                    loaded = false;
                    Log.d("CalendarFactory", "onDestroy completed for widget ID: " + widgetId);
                }
                return;
        }
    }
}
