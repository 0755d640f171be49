/*
 * Refreshes every home-screen widget kind the app ships by walking a fixed, hand-written list of
 * provider classes in one synchronous pass. For each class it asks the app's WidgetManager whether
 * that kind is marked active. It then asks the platform AppWidgetManager for the ids of the placed
 * instances, and only when both checks pass does it hand those ids to the provider. Most providers
 * are driven by constructing a throwaway instance and calling its onUpdate directly, while the
 * four sound-mode providers are instead sent an explicit ACTION_APPWIDGET_UPDATE broadcast. The
 * only shared state is the one WidgetManager and AppWidgetManager created at the start of the
 * pass, and the blocks pass no data between them.
 */
package com.renroza.glass.widgets.helper;

import analogclock.Analog10Widget;
import analogclock.Analog11Widget;
import analogclock.Analog13Widget;
import analogclock.Analog7Widget;
import analogclock.Analog8Widget;
import analogclock.Analog9Widget;
import app.musicwidget.MusicSmallWidget;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.renroza.glass.widgets.componants.analog_clock.Analog12Widget;
import com.renroza.glass.widgets.componants.analog_clock.Analog1Widget;
import com.renroza.glass.widgets.componants.analog_clock.Analog2Widget;
import com.renroza.glass.widgets.componants.analog_clock.Analog3Widget;
import com.renroza.glass.widgets.componants.analog_clock.Analog4Widget;
import com.renroza.glass.widgets.componants.analog_clock.Analog5Widget;
import com.renroza.glass.widgets.componants.analog_clock.Analog6Widget;
import com.renroza.glass.widgets.componants.analog_clock.DigitalOceanClock;
import com.renroza.glass.widgets.componants.apps.ClockWidgets;
import com.renroza.glass.widgets.componants.apps.OpemGimini;
import com.renroza.glass.widgets.componants.apps.OpenAmazon;
import com.renroza.glass.widgets.componants.apps.OpenCalculator;
import com.renroza.glass.widgets.componants.apps.OpenCalendar;
import com.renroza.glass.widgets.componants.apps.OpenCamera;
import com.renroza.glass.widgets.componants.apps.OpenChatGptVoice;
import com.renroza.glass.widgets.componants.apps.OpenChatgpt;
import com.renroza.glass.widgets.componants.apps.OpenChrome;
import com.renroza.glass.widgets.componants.apps.OpenContact;
import com.renroza.glass.widgets.componants.apps.OpenCopilot;
import com.renroza.glass.widgets.componants.apps.OpenDeepSeek;
import com.renroza.glass.widgets.componants.apps.OpenDial;
import com.renroza.glass.widgets.componants.apps.OpenDiscord;
import com.renroza.glass.widgets.componants.apps.OpenEmail;
import com.renroza.glass.widgets.componants.apps.OpenFacebook;
import com.renroza.glass.widgets.componants.apps.OpenFileManager;
import com.renroza.glass.widgets.componants.apps.OpenGallery;
import com.renroza.glass.widgets.componants.apps.OpenGoogle;
import com.renroza.glass.widgets.componants.apps.OpenGoogleLense;
import com.renroza.glass.widgets.componants.apps.OpenGrok;
import com.renroza.glass.widgets.componants.apps.OpenIncognito;
import com.renroza.glass.widgets.componants.apps.OpenInsta;
import com.renroza.glass.widgets.componants.apps.OpenMXPlayer;
import com.renroza.glass.widgets.componants.apps.OpenMap;
import com.renroza.glass.widgets.componants.apps.OpenMessage;
import com.renroza.glass.widgets.componants.apps.OpenNetflix;
import com.renroza.glass.widgets.componants.apps.OpenPerplexity;
import com.renroza.glass.widgets.componants.apps.OpenPhotos;
import com.renroza.glass.widgets.componants.apps.OpenPlaystore;
import com.renroza.glass.widgets.componants.apps.OpenReddit;
import com.renroza.glass.widgets.componants.apps.OpenSetting;
import com.renroza.glass.widgets.componants.apps.OpenSnapchat;
import com.renroza.glass.widgets.componants.apps.OpenSpotify;
import com.renroza.glass.widgets.componants.apps.OpenTelegram;
import com.renroza.glass.widgets.componants.apps.OpenThreads;
import com.renroza.glass.widgets.componants.apps.OpenTikTok;
import com.renroza.glass.widgets.componants.apps.OpenVLC;
import com.renroza.glass.widgets.componants.apps.OpenWhatsapp;
import com.renroza.glass.widgets.componants.apps.OpenX;
import com.renroza.glass.widgets.componants.apps.OpenYoutube;
import com.renroza.glass.widgets.componants.apps.openChatGptAi;
import com.renroza.glass.widgets.componants.apps_res.ClockWidgetsR;
import com.renroza.glass.widgets.componants.apps_res.OpemGiminiR;
import com.renroza.glass.widgets.componants.apps_res.OpenAmazonR;
import com.renroza.glass.widgets.componants.apps_res.OpenCalculatorR;
import com.renroza.glass.widgets.componants.apps_res.OpenCalendarR;
import com.renroza.glass.widgets.componants.apps_res.OpenCameraR;
import com.renroza.glass.widgets.componants.apps_res.OpenChatGptVoiceR;
import com.renroza.glass.widgets.componants.apps_res.OpenChatgptR;
import com.renroza.glass.widgets.componants.apps_res.OpenChromeR;
import com.renroza.glass.widgets.componants.apps_res.OpenContactR;
import com.renroza.glass.widgets.componants.apps_res.OpenCopilotR;
import com.renroza.glass.widgets.componants.apps_res.OpenDeepSeekR;
import com.renroza.glass.widgets.componants.apps_res.OpenDialR;
import com.renroza.glass.widgets.componants.apps_res.OpenDiscordR;
import com.renroza.glass.widgets.componants.apps_res.OpenEmailR;
import com.renroza.glass.widgets.componants.apps_res.OpenFacebookR;
import com.renroza.glass.widgets.componants.apps_res.OpenFileManagerR;
import com.renroza.glass.widgets.componants.apps_res.OpenGalleryR;
import com.renroza.glass.widgets.componants.apps_res.OpenGoogleLenseR;
import com.renroza.glass.widgets.componants.apps_res.OpenGoogleR;
import com.renroza.glass.widgets.componants.apps_res.OpenGrokR;
import com.renroza.glass.widgets.componants.apps_res.OpenIncognitoR;
import com.renroza.glass.widgets.componants.apps_res.OpenInstaR;
import com.renroza.glass.widgets.componants.apps_res.OpenMXPlayerR;
import com.renroza.glass.widgets.componants.apps_res.OpenMapR;
import com.renroza.glass.widgets.componants.apps_res.OpenMessageR;
import com.renroza.glass.widgets.componants.apps_res.OpenNetflixR;
import com.renroza.glass.widgets.componants.apps_res.OpenPerplexityR;
import com.renroza.glass.widgets.componants.apps_res.OpenPhotosR;
import com.renroza.glass.widgets.componants.apps_res.OpenPlaystoreR;
import com.renroza.glass.widgets.componants.apps_res.OpenRedditR;
import com.renroza.glass.widgets.componants.apps_res.OpenSettingR;
import com.renroza.glass.widgets.componants.apps_res.OpenSnapchatR;
import com.renroza.glass.widgets.componants.apps_res.OpenSpotifyR;
import com.renroza.glass.widgets.componants.apps_res.OpenTelegramR;
import com.renroza.glass.widgets.componants.apps_res.OpenThreadsR;
import com.renroza.glass.widgets.componants.apps_res.OpenTikTokR;
import com.renroza.glass.widgets.componants.apps_res.OpenVLCR;
import com.renroza.glass.widgets.componants.apps_res.OpenWhatsappR;
import com.renroza.glass.widgets.componants.apps_res.OpenXR;
import com.renroza.glass.widgets.componants.apps_res.OpenYoutubeR;
import com.renroza.glass.widgets.componants.apps_res.openChatGptAiR;
import com.renroza.glass.widgets.componants.battery.Battery5;
import com.renroza.glass.widgets.componants.battery.BatteryPercentageWithProgress;
import com.renroza.glass.widgets.componants.battery.BatteryPercentageWithProgress2;
import com.renroza.glass.widgets.componants.battery.BatteryPercentageWithProgress3;
import com.renroza.glass.widgets.componants.battery.BatteryVerticalInfo;
import com.renroza.glass.widgets.componants.battery.BatteryWidget1;
import com.renroza.glass.widgets.componants.battery.BatteryWidgetDot;
import com.renroza.glass.widgets.componants.battery.BatteryWidgetDot5;
import com.renroza.glass.widgets.componants.battery.BatteryWidgetEmoji;
import com.renroza.glass.widgets.componants.battery.BatteryWidgetR;
import com.renroza.glass.widgets.componants.betttery_res.Battery5R;
import com.renroza.glass.widgets.componants.betttery_res.BatteryDataUsage2R;
import com.renroza.glass.widgets.componants.betttery_res.BatteryDataUsageR;
import com.renroza.glass.widgets.componants.betttery_res.BatteryPercentageWithProgress2R;
import com.renroza.glass.widgets.componants.betttery_res.BatteryPercentageWithProgress3R;
import com.renroza.glass.widgets.componants.betttery_res.BatteryPercentageWithProgressR;
import com.renroza.glass.widgets.componants.betttery_res.BatteryProgress2R;
import com.renroza.glass.widgets.componants.betttery_res.BatteryProgressR;
import com.renroza.glass.widgets.componants.betttery_res.BatteryVerticalInfoR;
import com.renroza.glass.widgets.componants.betttery_res.BatteryWidget1R;
import com.renroza.glass.widgets.componants.betttery_res.BatteryWidgetDot5R;
import com.renroza.glass.widgets.componants.betttery_res.BatteryWidgetDotR;
import com.renroza.glass.widgets.componants.betttery_res.BatteryWidgetEmojiR;
import com.renroza.glass.widgets.componants.betttery_res.BatteryWithClockR;
import com.renroza.glass.widgets.componants.betttery_res.BatteryWithClockRV;
import com.renroza.glass.widgets.componants.betttery_res.ClockWithR;
import com.renroza.glass.widgets.componants.calender.AnalogDateWidget;
import com.renroza.glass.widgets.componants.calender.AnalogTimeWidget;
import com.renroza.glass.widgets.componants.calender.Calander01Widget;
import com.renroza.glass.widgets.componants.calender.Calander01WidgetR;
import com.renroza.glass.widgets.componants.calender.CalendarWidgetProvider;
import com.renroza.glass.widgets.componants.calender.CalendarWidgetProviderR;
import com.renroza.glass.widgets.componants.calender.CalenderNTrans10;
import com.renroza.glass.widgets.componants.calender.CalenderNTrans10R;
import com.renroza.glass.widgets.componants.calender.CalenderNTrans9;
import com.renroza.glass.widgets.componants.calender.CalenderNTrans9R;
import com.renroza.glass.widgets.componants.calender.CalenderOval;
import com.renroza.glass.widgets.componants.calender.ClockNTrans;
import com.renroza.glass.widgets.componants.calender.ClockNTrans3;
import com.renroza.glass.widgets.componants.calender.ClockNTrans3R;
import com.renroza.glass.widgets.componants.calender.ClockNTrans4;
import com.renroza.glass.widgets.componants.calender.ClockNTrans4R;
import com.renroza.glass.widgets.componants.calender.ClockNTrans6;
import com.renroza.glass.widgets.componants.calender.ClockNTrans6R;
import com.renroza.glass.widgets.componants.calender.ClockNTrans8;
import com.renroza.glass.widgets.componants.calender.ClockNTrans8R;
import com.renroza.glass.widgets.componants.calender.ClockNTransR;
import com.renroza.glass.widgets.componants.calender.DateWidget2R;
import com.renroza.glass.widgets.componants.compass.CompassWidgetLarge;
import com.renroza.glass.widgets.componants.compass.CompassWidgetLarge2;
import com.renroza.glass.widgets.componants.compass.CompassWidgetLarge2R;
import com.renroza.glass.widgets.componants.compass.CompassWidgetLargeR;
import com.renroza.glass.widgets.componants.creative.AndroidVersionWidget;
import com.renroza.glass.widgets.componants.creative.ContactNameWidgetProvider;
import com.renroza.glass.widgets.componants.creative.ContactWidgetProvider2;
import com.renroza.glass.widgets.componants.creative.ContactWidgetProvider2R;
import com.renroza.glass.widgets.componants.creative.ContactWidgetProvider3;
import com.renroza.glass.widgets.componants.creative.ContactWidgetProvider3R;
import com.renroza.glass.widgets.componants.creative.ContactWidgetProvider4;
import com.renroza.glass.widgets.componants.creative.ContactWidgetProvider4R;
import com.renroza.glass.widgets.componants.creative.DeviceIpWidget;
import com.renroza.glass.widgets.componants.creative.DeviceNameWidget;
import com.renroza.glass.widgets.componants.creative.MassageNameWidgetOvel;
import com.renroza.glass.widgets.componants.creative.NoteWidget;
import com.renroza.glass.widgets.componants.creative.NoteWidgetR;
import com.renroza.glass.widgets.componants.creative.OwnerNameWidget;
import com.renroza.glass.widgets.componants.creative.RamWidget;
import com.renroza.glass.widgets.componants.creative.RomWidget;
import com.renroza.glass.widgets.componants.creative.ScreenTimeWidget;
import com.renroza.glass.widgets.componants.creative.ScreenTimeWidgetEmoji;
import com.renroza.glass.widgets.componants.creative.ScreenTimeWidgetEmoji2;
import com.renroza.glass.widgets.componants.creative.ScreenTimeWidgetEmoji2R;
import com.renroza.glass.widgets.componants.creative.ScreenTimeWidgetR;
import com.renroza.glass.widgets.componants.creative.ThreeContactWidget4;
import com.renroza.glass.widgets.componants.creative.ThreeContactWidgetR;
import com.renroza.glass.widgets.componants.creative.TodoListWidgetProvider;
import com.renroza.glass.widgets.componants.creative.TodoListWidgetProviderR;
import com.renroza.glass.widgets.componants.custom.AppLauncherWidgetProviderRN;
import com.renroza.glass.widgets.componants.custom.AppLauncherWidgetProviderResp;
import com.renroza.glass.widgets.componants.custom.NameWidgetRWithAppLauncher;
import com.renroza.glass.widgets.componants.custom.NameWidgetWithCustomAppLauncher;
import com.renroza.glass.widgets.componants.custom.SocialIconsWidget;
import com.renroza.glass.widgets.componants.custom.SocialIconsWidget2;
import com.renroza.glass.widgets.componants.digital_clock.Analog13WidgetR;
import com.renroza.glass.widgets.componants.digital_clock.ClockPhotoWidget;
import com.renroza.glass.widgets.componants.digital_clock.ClockPhotoWidgetR;
import com.renroza.glass.widgets.componants.digital_clock.DayTimeDigiClock;
import com.renroza.glass.widgets.componants.digital_clock.DayTimeDigiClockR;
import com.renroza.glass.widgets.componants.digital_clock.DigitalAnalogNew;
import com.renroza.glass.widgets.componants.digital_clock.DigitalAnalogNewR;
import com.renroza.glass.widgets.componants.digital_clock.DigitalHybridClock;
import com.renroza.glass.widgets.componants.digital_clock.DigitalOvalClockWidgetR;
import com.renroza.glass.widgets.componants.digital_clock.NewClockDigi;
import com.renroza.glass.widgets.componants.digital_clock.NewClockDigi10;
import com.renroza.glass.widgets.componants.digital_clock.NewClockDigi4;
import com.renroza.glass.widgets.componants.digital_clock.NewClockDigi7;
import com.renroza.glass.widgets.componants.digital_clock.NewClockDigi8;
import com.renroza.glass.widgets.componants.digital_clock.NewClockDigi9;
import com.renroza.glass.widgets.componants.digital_clock.NewClockDigi9R;
import com.renroza.glass.widgets.componants.digital_clock.NewClockDigiR;
import com.renroza.glass.widgets.componants.digital_clock.ShapeClock;
import com.renroza.glass.widgets.componants.digital_clock.ShapeClockYou;
import com.renroza.glass.widgets.componants.digital_clock.ShapeClockYou2;
import com.renroza.glass.widgets.componants.digital_clock.ShapeClockYou2R;
import com.renroza.glass.widgets.componants.digital_clock.ShapeClockYouR;
import com.renroza.glass.widgets.componants.earbuds.EarBudsBattery;
import com.renroza.glass.widgets.componants.earbuds.EarBudsBattery2;
import com.renroza.glass.widgets.componants.earbuds.EarBudsBattery2R;
import com.renroza.glass.widgets.componants.earbuds.EarBudsBattery3;
import com.renroza.glass.widgets.componants.earbuds.EarBudsBattery3R;
import com.renroza.glass.widgets.componants.earbuds.EarBudsBatteryR;
import com.renroza.glass.widgets.componants.earbuds.WatchBattery;
import com.renroza.glass.widgets.componants.earbuds.WatchBattery2;
import com.renroza.glass.widgets.componants.earbuds.WatchBattery2R;
import com.renroza.glass.widgets.componants.earbuds.WatchBatteryR;
import com.renroza.glass.widgets.componants.folder.FolderSquare;
import com.renroza.glass.widgets.componants.folder.FolderSquareR;
import com.renroza.glass.widgets.componants.folder.FolderWidget;
import com.renroza.glass.widgets.componants.folder.FolderWidgetLargeR;
import com.renroza.glass.widgets.componants.folder.FolderWidgetR;
import com.renroza.glass.widgets.componants.folder.FolderWidgetRounded;
import com.renroza.glass.widgets.componants.folder.FolderWidgetVertical;
import com.renroza.glass.widgets.componants.game.ChromeDino;
import com.renroza.glass.widgets.componants.game.ChromeDinoR;
import com.renroza.glass.widgets.componants.game.DiceSpinnerWidget;
import com.renroza.glass.widgets.componants.game.TicTacToeWidget;
import com.renroza.glass.widgets.componants.game.TruthAndDareWidget;
import com.renroza.glass.widgets.componants.music.MusicDisk;
import com.renroza.glass.widgets.componants.music.MusicSimple;
import com.renroza.glass.widgets.componants.music.MusicSimple2;
import com.renroza.glass.widgets.componants.music.MusicSmall;
import com.renroza.glass.widgets.componants.music_res.MusicBarR;
import com.renroza.glass.widgets.componants.music_res.MusicDiskR;
import com.renroza.glass.widgets.componants.music_res.MusicLargeR;
import com.renroza.glass.widgets.componants.music_res.MusicOval;
import com.renroza.glass.widgets.componants.music_res.MusicSimple2R;
import com.renroza.glass.widgets.componants.music_res.MusicSimpleR;
import com.renroza.glass.widgets.componants.music_res.MusicSmallR;
import com.renroza.glass.widgets.componants.pedometer.StepCounterRounded;
import com.renroza.glass.widgets.componants.pedometer.StepCounterWidget;
import com.renroza.glass.widgets.componants.pedometer.StepCounterWidget2;
import com.renroza.glass.widgets.componants.pedometer.StepCounterWidget2R;
import com.renroza.glass.widgets.componants.pedometer.StepCounterWidget3;
import com.renroza.glass.widgets.componants.pedometer.StepCounterWidget3R;
import com.renroza.glass.widgets.componants.pedometer.StepCounterWidgetR;
import com.renroza.glass.widgets.componants.photos.PhotoCustom;
import com.renroza.glass.widgets.componants.photos.PhotoCustomDuplicate;
import com.renroza.glass.widgets.componants.photos.PhotoCustomRounded;
import com.renroza.glass.widgets.componants.photos.PhotoLoveSquare;
import com.renroza.glass.widgets.componants.photos.PhotoWidgetName;
import com.renroza.glass.widgets.componants.photos_res.NameWidgetR;
import com.renroza.glass.widgets.componants.photos_res.PhotoLoveSquareR;
import com.renroza.glass.widgets.componants.photos_res.PhotoWidgetNameR;
import com.renroza.glass.widgets.componants.quotes_and_facts.CustomQuotesWidget;
import com.renroza.glass.widgets.componants.quotes_and_facts.CustomQuotesWidgetR;
import com.renroza.glass.widgets.componants.quotes_and_facts.FactsWidget;
import com.renroza.glass.widgets.componants.quotes_and_facts.FactsWidgetR;
import com.renroza.glass.widgets.componants.quotes_and_facts.QuotesWidget;
import com.renroza.glass.widgets.componants.quotes_and_facts.QuotesWidgetR;
import com.renroza.glass.widgets.componants.quotes_and_facts.StyleNoteWidget;
import com.renroza.glass.widgets.componants.quotes_and_facts.StyleNoteWidgetR;
import com.renroza.glass.widgets.componants.rounded_system.AirplaneLarge;
import com.renroza.glass.widgets.componants.rounded_system.BluetoothLarge;
import com.renroza.glass.widgets.componants.rounded_system.DNDLarge;
import com.renroza.glass.widgets.componants.rounded_system.HotspotLarge;
import com.renroza.glass.widgets.componants.rounded_system.LocationLarge;
import com.renroza.glass.widgets.componants.rounded_system.MobileDataLarge;
import com.renroza.glass.widgets.componants.rounded_system.RotateLarge;
import com.renroza.glass.widgets.componants.rounded_system.TorchLarge;
import com.renroza.glass.widgets.componants.rounded_system.VibrateLarge;
import com.renroza.glass.widgets.componants.rounded_system.WifiLarge;
import com.renroza.glass.widgets.componants.rounded_system_res.AirplaneLargeR;
import com.renroza.glass.widgets.componants.rounded_system_res.BluetoothLargeR;
import com.renroza.glass.widgets.componants.rounded_system_res.DNDLargeR;
import com.renroza.glass.widgets.componants.rounded_system_res.HotspotLargeR;
import com.renroza.glass.widgets.componants.rounded_system_res.LocationLargeR;
import com.renroza.glass.widgets.componants.rounded_system_res.MobileDataLargeR;
import com.renroza.glass.widgets.componants.rounded_system_res.RotateLargeR;
import com.renroza.glass.widgets.componants.rounded_system_res.TorchLargeR;
import com.renroza.glass.widgets.componants.rounded_system_res.VibrateLargeR;
import com.renroza.glass.widgets.componants.rounded_system_res.WifiLargeR;
import com.renroza.glass.widgets.componants.search.SearchAi;
import com.renroza.glass.widgets.componants.search.SearchBox;
import com.renroza.glass.widgets.componants.search.SearchGeminiIncog;
import com.renroza.glass.widgets.componants.search.SearchGeminiIncog2;
import com.renroza.glass.widgets.componants.search.SearchGeminiIncogR;
import com.renroza.glass.widgets.componants.search.SearchIncGemLen;
import com.renroza.glass.widgets.componants.search.SearchIncGemLenR;
import com.renroza.glass.widgets.componants.search.SearchSquare;
import com.renroza.glass.widgets.componants.search.SearchSquareR;
import com.renroza.glass.widgets.componants.search_res.AiChatOval;
import com.renroza.glass.widgets.componants.search_res.AiDeepSeekOval;
import com.renroza.glass.widgets.componants.search_res.AiGrockOval;
import com.renroza.glass.widgets.componants.search_res.AiMixBar1;
import com.renroza.glass.widgets.componants.search_res.AiMixBar2R;
import com.renroza.glass.widgets.componants.search_res.AiMixBar3R;
import com.renroza.glass.widgets.componants.search_res.AiMixBar4R;
import com.renroza.glass.widgets.componants.search_res.AiperplexOval;
import com.renroza.glass.widgets.componants.search_res.CromeOvalR;
import com.renroza.glass.widgets.componants.search_res.GaminiOvalR;
import com.renroza.glass.widgets.componants.search_res.GoogleDriveOvalR;
import com.renroza.glass.widgets.componants.search_res.GoogleOvalR;
import com.renroza.glass.widgets.componants.search_res.MailOvalR;
import com.renroza.glass.widgets.componants.search_res.OpenChatgpt2;
import com.renroza.glass.widgets.componants.search_res.OpenChatgpt2R;
import com.renroza.glass.widgets.componants.search_res.OpenDeepSeek2;
import com.renroza.glass.widgets.componants.search_res.OpenDeepSeek2R;
import com.renroza.glass.widgets.componants.search_res.OpenPerplex2;
import com.renroza.glass.widgets.componants.search_res.OpenPerplex2R;
import com.renroza.glass.widgets.componants.search_res.Opengrook2;
import com.renroza.glass.widgets.componants.search_res.Opengrook2R;
import com.renroza.glass.widgets.componants.search_res.PhotoOvalR;
import com.renroza.glass.widgets.componants.search_res.PlaystoreOvalR;
import com.renroza.glass.widgets.componants.search_res.SearchAiR;
import com.renroza.glass.widgets.componants.search_res.SearchBar1R;
import com.renroza.glass.widgets.componants.search_res.SearchBar2R;
import com.renroza.glass.widgets.componants.search_res.SearchBar3R;
import com.renroza.glass.widgets.componants.search_res.SearchBar4R;
import com.renroza.glass.widgets.componants.search_res.SearchBar5R;
import com.renroza.glass.widgets.componants.search_res.SearchBar6R;
import com.renroza.glass.widgets.componants.search_res.SearchBar7R;
import com.renroza.glass.widgets.componants.search_res.SearchBoxR;
import com.renroza.glass.widgets.componants.search_res.SearchGeminiIncog3;
import com.renroza.glass.widgets.componants.search_res.SearchGeminiIncog3R;
import com.renroza.glass.widgets.componants.search_res.YoutubeOvalR;
import com.renroza.glass.widgets.componants.small_system.AirplaneModeWidgetProvider;
import com.renroza.glass.widgets.componants.small_system.AutoRotateWidget;
import com.renroza.glass.widgets.componants.small_system.BluetoothWidgetProvider;
import com.renroza.glass.widgets.componants.small_system.DNDWidget;
import com.renroza.glass.widgets.componants.small_system.HotspotWidgetProvider;
import com.renroza.glass.widgets.componants.small_system.LocationWidget;
import com.renroza.glass.widgets.componants.small_system.MobileDataWidgetProvider;
import com.renroza.glass.widgets.componants.small_system.SoundModeWidgetSquare;
import com.renroza.glass.widgets.componants.small_system.TorchWidget;
import com.renroza.glass.widgets.componants.small_system.VibrateWidget;
import com.renroza.glass.widgets.componants.small_system.WifiWidgetProvider;
import com.renroza.glass.widgets.componants.small_system_res.AirplaneModeWidgetProviderR;
import com.renroza.glass.widgets.componants.small_system_res.AutoRotateWidgetR;
import com.renroza.glass.widgets.componants.small_system_res.BluetoothWidgetProviderR;
import com.renroza.glass.widgets.componants.small_system_res.DNDWidgetR;
import com.renroza.glass.widgets.componants.small_system_res.HotspotWidgetProviderR;
import com.renroza.glass.widgets.componants.small_system_res.LocationWidgetR;
import com.renroza.glass.widgets.componants.small_system_res.MobileDataWidgetProviderR;
import com.renroza.glass.widgets.componants.small_system_res.SoundModeWidget;
import com.renroza.glass.widgets.componants.small_system_res.SoundModeWidgetSquareR;
import com.renroza.glass.widgets.componants.small_system_res.SoundModeWidgetVertical;
import com.renroza.glass.widgets.componants.small_system_res.TorchWidgetR;
import com.renroza.glass.widgets.componants.small_system_res.VibrateWidgetR;
import com.renroza.glass.widgets.componants.small_system_res.WifiWidgetProviderR;
import com.renroza.glass.widgets.componants.tap_counter.AgeTrackerWidgetProvider;
import com.renroza.glass.widgets.componants.tap_counter.AgeTrackerWidgetProviderResp;
import com.renroza.glass.widgets.componants.tap_counter.CountdownWidgetProvider;
import com.renroza.glass.widgets.componants.tap_counter.CountdownWidgetProviderResp;
import com.renroza.glass.widgets.componants.tap_counter.CounterWidgetRV;
import com.renroza.glass.widgets.componants.tap_counter.TapCounterWidget;
import com.renroza.glass.widgets.componants.tap_counter.TapCounterWidgetResp;
import com.renroza.glass.widgets.componants.tap_counter.TapQuotas;
import com.renroza.glass.widgets.componants.tap_counter.TapQuotasR;
import com.renroza.glass.widgets.componants.weather.HumidityWidget;
import com.renroza.glass.widgets.componants.weather.LocationAndWeatherWidget;
import com.renroza.glass.widgets.componants.weather.SimpleWeatherShape;
import com.renroza.glass.widgets.componants.weather.SunTimesProvider2;
import com.renroza.glass.widgets.componants.weather.TodayWeatherWidget;
import com.renroza.glass.widgets.componants.weather.Weather3dayForecastProvider;
import com.renroza.glass.widgets.componants.weather.WeatherConditionRounded;
import com.renroza.glass.widgets.componants.weather.WeatherSimpleProvider;
import com.renroza.glass.widgets.componants.weather.WeatherWidgetProvider;
import com.renroza.glass.widgets.componants.weather.WindSpeedProvider;
import com.renroza.glass.widgets.componants.weather_res.HumidityWidgetR;
import com.renroza.glass.widgets.componants.weather_res.LocationAndWeatherWidgetR;
import com.renroza.glass.widgets.componants.weather_res.SimpleWeatherShapeR;
import com.renroza.glass.widgets.componants.weather_res.SunTimesProvider2R;
import com.renroza.glass.widgets.componants.weather_res.TodayWeatherWidgetR;
import com.renroza.glass.widgets.componants.weather_res.Weather3dayForecastProviderR;
import com.renroza.glass.widgets.componants.weather_res.WeatherConditionRoundedR;
import com.renroza.glass.widgets.componants.weather_res.WeatherLong;
import com.renroza.glass.widgets.componants.weather_res.WeatherOvalR;
import com.renroza.glass.widgets.componants.weather_res.WeatherSimpleProviderR;
import com.renroza.glass.widgets.componants.weather_res.WeatherWidgetProviderR;

/**
 * Holds only static members, so callers use it without creating an instance. updateAllWidgets is
 * the single public entry point, and getWidgetIds is its private lookup helper.
 */
public class WidgetUpdater {


    /**
     * Tag passed to every Log.d call in the pass. Filtering logcat on this value shows which
     * blocks reached their update step and, for the broadcast path, how many ids were sent.
     */
    private static final String TAG = "WidgetUpdater";

    /**
     * Runs on the caller's thread and returns only after every direct onUpdate call below has
     * finished; the broadcast-driven providers update later, when the system delivers their
     * intents. An exception thrown by any provider's onUpdate escapes uncaught, so every provider
     * checked after it is skipped for this pass. A widget kind is refreshed here only if it has
     * its own import and block, because nothing enumerates provider classes automatically.
     */
    public static void updateAllWidgets(Context context) {
        // Built once per pass and shared by every isWidgetActive check below, rather than
        // recreated for each widget kind.
        WidgetManager widgetManager = new WidgetManager(context);
        // Platform handle with two uses: it looks up placed instance ids through getWidgetIds, and
        // it is passed into each provider's onUpdate, so every provider in the pass receives the
        // same manager.
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);


        // App Widgets
        if (widgetManager.isWidgetActive(ClockWidgets.class)) {
            // Each block applies two gates. isWidgetActive is the app's own flag, while
            // getAppWidgetIds is the platform's list of instances actually placed for this exact
            // provider class. For example, with two ClockWidgets instances placed under ids 12 and
            // 15, this returns {12, 15}.
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, ClockWidgets.class);
            // Skips the call when the platform reports no placed instances, so onUpdate never
            // receives an empty id array even if the app's flag still says active.
            if (appWidgetIds.length > 0) {
                // Calls onUpdate on a fresh provider instance in this process instead of
                // broadcasting, so the provider's onReceive is not involved and the work runs
                // immediately on this thread. The instance is dropped right after, so any state a
                // provider needs across calls cannot live in instance fields set here. With ids
                // {12, 15}, a single call covers both instances.
                new ClockWidgets().onUpdate(context, appWidgetManager, appWidgetIds);
                // Logged only after onUpdate returns normally. If an active widget has no entry,
                // the cause is one of three things: the app flag was off, the platform returned no
                // ids, or that provider threw.
                Log.d(TAG, "Analog1Widget updated.");
            }
        }


        // OpenCamera comes from the apps package, and its apps_res sibling OpenCameraR is
        // refreshed by a separate block further down. Each class has its own ComponentName and
        // therefore its own id list, so updating one never touches the other's instances.
        if (widgetManager.isWidgetActive(OpenCamera.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, OpenCamera.class);
            if (appWidgetIds.length > 0) {
                new OpenCamera().onUpdate(context, appWidgetManager, appWidgetIds);
                Log.d(TAG, "OpenCamera Widget updated.");
            }
        }


        // OpenDeepSeekR comes from apps_res, while OpenDeepSeek2R just below comes from
        // search_res. Each lookup keys on its own class literal, so ids of one are never passed to
        // the other.
        if (widgetManager.isWidgetActive(OpenDeepSeekR.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, OpenDeepSeekR.class);
            if (appWidgetIds.length > 0) {
                new OpenDeepSeekR().onUpdate(context, appWidgetManager, appWidgetIds);
                Log.d(TAG, "OpenDeepSeekR Widget updated.");
            }
        }

        if (widgetManager.isWidgetActive(OpenDeepSeek2R.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, OpenDeepSeek2R.class);
            if (appWidgetIds.length > 0) {
                new OpenDeepSeek2R().onUpdate(context, appWidgetManager, appWidgetIds);
                Log.d(TAG, "OpenDeepSeekR Widget updated.");
            }
        }

        // OpenPerplex2R and OpenPerplex2 are separate receivers. On a device where only one of
        // them is placed, the other's lookup returns an empty array, and its block falls through
        // to the next.
        if (widgetManager.isWidgetActive(OpenPerplex2R.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, OpenPerplex2R.class);
            if (appWidgetIds.length > 0) {
                new OpenPerplex2R().onUpdate(context, appWidgetManager, appWidgetIds);
                Log.d(TAG, "OpenDeepSeekR Widget updated.");
            }
        }

        if (widgetManager.isWidgetActive(OpenPerplex2.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, OpenPerplex2.class);
            if (appWidgetIds.length > 0) {
                new OpenPerplex2().onUpdate(context, appWidgetManager, appWidgetIds);
                Log.d(TAG, "OpenDeepSeekR Widget updated.");
            }
        }
        // The class literal must name the receiver exactly as it is declared for the widget. If it
        // does not match, getAppWidgetIds returns no ids and the block silently does nothing, so
        // spelling here has to follow the imported class name as it stands.
        if (widgetManager.isWidgetActive(Opengrook2R.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, Opengrook2R.class);
            if (appWidgetIds.length > 0) {
                new Opengrook2R().onUpdate(context, appWidgetManager, appWidgetIds);
                Log.d(TAG, "OpenDeepSeekR Widget updated.");
            }
        }
        if (widgetManager.isWidgetActive(Opengrook2.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, Opengrook2.class);
            if (appWidgetIds.length > 0) {
                new Opengrook2().onUpdate(context, appWidgetManager, appWidgetIds);
                Log.d(TAG, "OpenDeepSeekR Widget updated.");
            }
        }

        if (widgetManager.isWidgetActive(OpenDeepSeek2.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, OpenDeepSeek2.class);
            if (appWidgetIds.length > 0) {
                new OpenDeepSeek2().onUpdate(context, appWidgetManager, appWidgetIds);
                Log.d(TAG, "OpenDeepSeekR Widget updated.");
            }
        }

        // OpenChatgpt2R and OpenChatgpt2 both come from search_res. The apps package has its own
        // OpenChatgpt and the apps_res package has OpenChatgptR, and each of these four classes is
        // looked up on its own.
        if (widgetManager.isWidgetActive(OpenChatgpt2R.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, OpenChatgpt2R.class);
            if (appWidgetIds.length > 0) {
                new OpenChatgpt2R().onUpdate(context, appWidgetManager, appWidgetIds);
                Log.d(TAG, "OpenDeepSeekR Widget updated.");
            }
        }



        if (widgetManager.isWidgetActive(OpenChatgpt2.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, OpenChatgpt2.class);
            if (appWidgetIds.length > 0) {
                new OpenChatgpt2().onUpdate(context, appWidgetManager, appWidgetIds);
                Log.d(TAG, "OpenDeepSeekR Widget updated.");
            }
        }

        // OpenCalculator from apps; its apps_res sibling OpenCalculatorR is handled later in the
        // same way.
        if (widgetManager.isWidgetActive(OpenCalculator.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, OpenCalculator.class);
            if (appWidgetIds.length > 0) {
                new OpenCalculator().onUpdate(context, appWidgetManager, appWidgetIds);
                Log.d(TAG, "OpenCalculator Widget updated.");
            }
        }

        // Calander01WidgetR is imported from the calender package rather than a *_res package, but
        // the updater drives it exactly like the other providers. Its non-R sibling
        // Calander01Widget has its own block near the end.
        if (widgetManager.isWidgetActive(Calander01WidgetR.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, Calander01WidgetR.class);
            if (appWidgetIds.length > 0) {
                new Calander01WidgetR().onUpdate(context, appWidgetManager, appWidgetIds);
                Log.d(TAG, "Calander01WidgetR updated.");
            }
        }

        if (widgetManager.isWidgetActive(OpenCameraR.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, OpenCameraR.class);
            if (appWidgetIds.length > 0) {
                new OpenCameraR().onUpdate(context, appWidgetManager, appWidgetIds);
                Log.d(TAG, "OpenCameraR Widget updated.");
            }
        }

        if (widgetManager.isWidgetActive(OpenChatGptVoiceR.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, OpenChatGptVoiceR.class);
            if (appWidgetIds.length > 0) {
                new OpenChatGptVoiceR().onUpdate(context, appWidgetManager, appWidgetIds);
                Log.d(TAG, "OpenChatGptVoiceR Widget updated.");
            }
        }

        // OpemGiminiR from apps_res. The apps-package class OpemGimini is refreshed separately
        // further down, and the two names must stay spelled as declared for the lookups to match.
        if (widgetManager.isWidgetActive(OpemGiminiR.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, OpemGiminiR.class);
            if (appWidgetIds.length > 0) {
                new OpemGiminiR().onUpdate(context, appWidgetManager, appWidgetIds);
                Log.d(TAG, "OpenGiminiR Widget updated.");
            }
        }

        if (widgetManager.isWidgetActive(OpenChromeR.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, OpenChromeR.class);
            if (appWidgetIds.length > 0) {
                new OpenChromeR().onUpdate(context, appWidgetManager, appWidgetIds);
                Log.d(TAG, "OpenChromeR Widget updated.");
            }
        }

        if (widgetManager.isWidgetActive(OpenChatgptR.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, OpenChatgptR.class);
            if (appWidgetIds.length > 0) {
                new OpenChatgptR().onUpdate(context, appWidgetManager, appWidgetIds);
                Log.d(TAG, "OpenChatgptR Widget updated.");
            }
        }

        // SearchIncGemLen from the search package; its search-package R variant SearchIncGemLenR
        // has its own block after the search bars.
        if (widgetManager.isWidgetActive(SearchIncGemLen.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, SearchIncGemLen.class);
            if (appWidgetIds.length > 0) {
                new SearchIncGemLen().onUpdate(context, appWidgetManager, appWidgetIds);
                Log.d(TAG, "SearchIncGemLen Widget updated.");
            }

        }

        // OpenDial from apps. The dial launcher and its apps_res variant OpenDialR are independent
        // receivers and are refreshed in separate places in the list.
        if (widgetManager.isWidgetActive(OpenDial.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, OpenDial.class);
            if (appWidgetIds.length > 0) {
                new OpenDial().onUpdate(context, appWidgetManager, appWidgetIds);
                Log.d(TAG, "OpenDial Widget updated.");
            }

        }

        // SearchGeminiIncog and SearchGeminiIncog2 come from the search package, while
        // SearchGeminiIncog3 and SearchGeminiIncog3R come from search_res. The updater treats all
        // four as unrelated providers, each with its own id list.
        if (widgetManager.isWidgetActive(SearchGeminiIncog.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, SearchGeminiIncog.class);
            if (appWidgetIds.length > 0) {
                new SearchGeminiIncog().onUpdate(context, appWidgetManager, appWidgetIds);
                Log.d(TAG, "SearchGeminiIncog Widget updated.");
            }
        }

        if (widgetManager.isWidgetActive(SearchGeminiIncog3R.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, SearchGeminiIncog3R.class);
            if (appWidgetIds.length > 0) {
                new SearchGeminiIncog3R().onUpdate(context, appWidgetManager, appWidgetIds);
                Log.d(TAG, "SearchGeminiIncog2R updated.");
            }
        }
        if (widgetManager.isWidgetActive(SearchGeminiIncog3.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, SearchGeminiIncog3.class);
            if (appWidgetIds.length > 0) {
                new SearchGeminiIncog3().onUpdate(context, appWidgetManager, appWidgetIds);
                Log.d(TAG, "SearchGeminiIncog2R updated.");
            }
        }
        // AiMixBar1 carries no R suffix but is imported from search_res, like AiMixBar2R to
        // AiMixBar4R that follow. The suffix has no effect on how a block is driven.
        if (widgetManager.isWidgetActive(AiMixBar1.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, AiMixBar1.class);
            if (appWidgetIds.length > 0) {
                new AiMixBar1().onUpdate(context, appWidgetManager, appWidgetIds);
                Log.d(TAG, "SearchGeminiIncog2R updated.");
            }
        }
        if (widgetManager.isWidgetActive(AiMixBar2R.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, AiMixBar2R.class);
            if (appWidgetIds.length > 0) {
                new AiMixBar2R().onUpdate(context, appWidgetManager, appWidgetIds);
                Log.d(TAG, "AiMixBar2R updated.");
            }
        }
        if (widgetManager.isWidgetActive(AiMixBar3R.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, AiMixBar3R.class);
            if (appWidgetIds.length > 0) {
                new AiMixBar3R().onUpdate(context, appWidgetManager, appWidgetIds);
                Log.d(TAG, "AiMixBar3R updated.");
            }
        }
        if (widgetManager.isWidgetActive(AiMixBar4R.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, AiMixBar4R.class);
            if (appWidgetIds.length > 0) {
                new AiMixBar4R().onUpdate(context, appWidgetManager, appWidgetIds);
                Log.d(TAG, "AiMixBar4R updated.");
            }
        }
        // Start of the search_res oval launchers, AiGrockOval through AiChatOval. Each costs one
        // isWidgetActive check per pass, plus one platform query when that check passes, even if
        // nothing is placed.
        if (widgetManager.isWidgetActive(AiGrockOval.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, AiGrockOval.class);
            if (appWidgetIds.length > 0) {
                new AiGrockOval().onUpdate(context, appWidgetManager, appWidgetIds);
                Log.d(TAG, "SearchGeminiIncog2R updated.");
            }
        }
        if (widgetManager.isWidgetActive(GoogleDriveOvalR.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, GoogleDriveOvalR.class);
            if (appWidgetIds.length > 0) {
                new GoogleDriveOvalR().onUpdate(context, appWidgetManager, appWidgetIds);
                Log.d(TAG, "SearchGeminiIncog2R updated.");
            }
        }
        if (widgetManager.isWidgetActive(CromeOvalR.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, CromeOvalR.class);
            if (appWidgetIds.length > 0) {
                new CromeOvalR().onUpdate(context, appWidgetManager, appWidgetIds);
                Log.d(TAG, "SearchGeminiIncog2R updated.");
            }
        }
        if (widgetManager.isWidgetActive(GoogleOvalR.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, GoogleOvalR.class);
            if (appWidgetIds.length > 0) {
                new GoogleOvalR().onUpdate(context, appWidgetManager, appWidgetIds);
                Log.d(TAG, "SearchGeminiIncog2R updated.");
            }
        }
        if (widgetManager.isWidgetActive(PlaystoreOvalR.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, PlaystoreOvalR.class);
            if (appWidgetIds.length > 0) {
                new PlaystoreOvalR().onUpdate(context, appWidgetManager, appWidgetIds);
                Log.d(TAG, "SearchGeminiIncog2R updated.");
            }
        }
        if (widgetManager.isWidgetActive(PhotoOvalR.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, PhotoOvalR.class);
            if (appWidgetIds.length > 0) {
                new PhotoOvalR().onUpdate(context, appWidgetManager, appWidgetIds);
                Log.d(TAG, "SearchGeminiIncog2R updated.");
            }
        }
        if (widgetManager.isWidgetActive(GaminiOvalR.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, GaminiOvalR.class);
            if (appWidgetIds.length > 0) {
                new GaminiOvalR().onUpdate(context, appWidgetManager, appWidgetIds);
                Log.d(TAG, "SearchGeminiIncog2R updated.");
            }
        }
        // MailOvalR from search_res is refreshed through the same direct onUpdate call as its
        // neighbours.
        if (widgetManager.isWidgetActive(MailOvalR.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, MailOvalR.class);
            if (appWidgetIds.length > 0) {
                new MailOvalR().onUpdate(context, appWidgetManager, appWidgetIds);
                Log.d(TAG, "MailOvalR updated.");
            }
        }
        if (widgetManager.isWidgetActive(YoutubeOvalR.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, YoutubeOvalR.class);
            if (appWidgetIds.length > 0) {
                new YoutubeOvalR().onUpdate(context, appWidgetManager, appWidgetIds);
                Log.d(TAG, "SearchGeminiIncog2R updated.");
            }
        }
        if (widgetManager.isWidgetActive(AiperplexOval.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, AiperplexOval.class);
            if (appWidgetIds.length > 0) {
                new AiperplexOval().onUpdate(context, appWidgetManager, appWidgetIds);
                Log.d(TAG, "SearchGeminiIncog2R updated.");
            }
        }
        if (widgetManager.isWidgetActive(AiDeepSeekOval.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, AiDeepSeekOval.class);
            if (appWidgetIds.length > 0) {
                new AiDeepSeekOval().onUpdate(context, appWidgetManager, appWidgetIds);
                Log.d(TAG, "SearchGeminiIncog2R updated.");
            }
        }
        if (widgetManager.isWidgetActive(AiChatOval.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, AiChatOval.class);
            if (appWidgetIds.length > 0) {
                new AiChatOval().onUpdate(context, appWidgetManager, appWidgetIds);
                Log.d(TAG, "SearchGeminiIncog2R updated.");
            }
        }
        if (widgetManager.isWidgetActive(SearchGeminiIncog2.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, SearchGeminiIncog2.class);
            if (appWidgetIds.length > 0) {
                new SearchGeminiIncog2().onUpdate(context, appWidgetManager, appWidgetIds);
                Log.d(TAG, "SearchGeminiIncog2 updated.");
            }
        }

        if (widgetManager.isWidgetActive(SearchGeminiIncogR.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, SearchGeminiIncogR.class);
            if (appWidgetIds.length > 0) {
                new SearchGeminiIncogR().onUpdate(context, appWidgetManager, appWidgetIds);
                Log.d(TAG, "SearchGeminiIncogR updated.");
            }
        }

        // SearchBar1R to SearchBar7R are seven separate provider classes, checked in numeric
        // order. An eighth bar would need its own import and block here.
        if (widgetManager.isWidgetActive(SearchBar1R.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, SearchBar1R.class);
            if (appWidgetIds.length > 0) {
                new SearchBar1R().onUpdate(context, appWidgetManager, appWidgetIds);
                Log.d(TAG, "SearchGeminiIncogR updated.");
            }
        }

        if (widgetManager.isWidgetActive(SearchBar2R.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, SearchBar2R.class);
            if (appWidgetIds.length > 0) {
                new SearchBar2R().onUpdate(context, appWidgetManager, appWidgetIds);
                Log.d(TAG, "SearchGeminiIncogR updated.");
            }
        }
        if (widgetManager.isWidgetActive(SearchBar3R.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, SearchBar3R.class);
            if (appWidgetIds.length > 0) {
                new SearchBar3R().onUpdate(context, appWidgetManager, appWidgetIds);
                Log.d(TAG, "SearchGeminiIncogR updated.");
            }
        }
        if (widgetManager.isWidgetActive(SearchBar4R.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, SearchBar4R.class);
            if (appWidgetIds.length > 0) {
                new SearchBar4R().onUpdate(context, appWidgetManager, appWidgetIds);
                Log.d(TAG, "SearchGeminiIncogR updated.");
            }
        }

        if (widgetManager.isWidgetActive(SearchBar5R.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, SearchBar5R.class);
            if (appWidgetIds.length > 0) {
                new SearchBar5R().onUpdate(context, appWidgetManager, appWidgetIds);
                Log.d(TAG, "SearchGeminiIncogR updated.");
            }
        }

        if (widgetManager.isWidgetActive(SearchBar6R.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, SearchBar6R.class);
            if (appWidgetIds.length > 0) {
                new SearchBar6R().onUpdate(context, appWidgetManager, appWidgetIds);
                Log.d(TAG, "SearchGeminiIncogR updated.");
            }
        }

        if (widgetManager.isWidgetActive(SearchBar7R.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, SearchBar7R.class);
            if (appWidgetIds.length > 0) {
                new SearchBar7R().onUpdate(context, appWidgetManager, appWidgetIds);
                Log.d(TAG, "SearchGeminiIncogR updated.");
            }
        }




        // SearchIncGemLenR from the search package is the counterpart of SearchIncGemLen above.
        // Both may be placed at once, and each gets its own update.
        if (widgetManager.isWidgetActive(SearchIncGemLenR.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, SearchIncGemLenR.class);
            if (appWidgetIds.length > 0) {
                new SearchIncGemLenR().onUpdate(context, appWidgetManager, appWidgetIds);
                Log.d(TAG, "SearchIncGemLenR updated.");
            }
        }
        // ChromeDino from the game package. This class only hands it ids through onUpdate, and any
        // game state it keeps is untouched here.
        if (widgetManager.isWidgetActive(ChromeDino.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, ChromeDino.class);
            if (appWidgetIds.length > 0) {
                new ChromeDino().onUpdate(context, appWidgetManager, appWidgetIds);
                Log.d(TAG, "ChromeDino Widget updated.");
            }
        }
        // TruthAndDareWidget from the game package; like every block here, it only runs when both
        // the app flag and the platform id list agree.
        if (widgetManager.isWidgetActive(TruthAndDareWidget.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, TruthAndDareWidget.class);
            if (appWidgetIds.length > 0) {
                new TruthAndDareWidget().onUpdate(context, appWidgetManager, appWidgetIds);
                Log.d(TAG, "TruthAndDareWidget updated.");
            }
        }


        if (widgetManager.isWidgetActive(OpenMessage.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, OpenMessage.class);
            if (appWidgetIds.length > 0) {
                new OpenMessage().onUpdate(context, appWidgetManager, appWidgetIds);
                Log.d(TAG, "OpenMessage Widget updated.");
            }
        }
        // ChromeDinoR, the game package's R variant, is looked up independently of ChromeDino
        // above.
        if (widgetManager.isWidgetActive(ChromeDinoR.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, ChromeDinoR.class);
            if (appWidgetIds.length > 0) {
                new ChromeDinoR().onUpdate(context, appWidgetManager, appWidgetIds);
                Log.d(TAG, "ChromeDinoR updated.");
            }
        }



        // DiceSpinnerWidget from the game package gets one onUpdate call per pass with all of its
        // placed ids together.
        if (widgetManager.isWidgetActive(DiceSpinnerWidget.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, DiceSpinnerWidget.class);
            if (appWidgetIds.length > 0) {
                new DiceSpinnerWidget().onUpdate(context, appWidgetManager, appWidgetIds);
                Log.d(TAG, "DiceSpinnerWidget updated.");
            }
        }




        // OpenMXPlayerR from apps_res; its apps-package sibling OpenMXPlayer is refreshed further
        // down.
        if (widgetManager.isWidgetActive(OpenMXPlayerR.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, OpenMXPlayerR.class);
            if (appWidgetIds.length > 0) {
                new OpenMXPlayerR().onUpdate(context, appWidgetManager, appWidgetIds);
                Log.d(TAG, "OpenMXPlayerR Widget updated.");
            }
        }



        // First of the creative-package device-info providers (RamWidget, DeviceIpWidget,
        // AndroidVersionWidget, DeviceNameWidget, OwnerNameWidget, RomWidget). This class gives
        // them only the context, the manager and their ids, so whatever they display is produced
        // inside their own onUpdate.
        if (widgetManager.isWidgetActive(RamWidget.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, RamWidget.class);
            if (appWidgetIds.length > 0) {
                new RamWidget().onUpdate(context, appWidgetManager, appWidgetIds);
                Log.d(TAG, "RamWidget updated.");
            }
        }

        if (widgetManager.isWidgetActive(DeviceIpWidget.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, DeviceIpWidget.class);
            if (appWidgetIds.length > 0) {
                new DeviceIpWidget().onUpdate(context, appWidgetManager, appWidgetIds);
                Log.d(TAG, "RamWidget updated.");
            }
        }

        if (widgetManager.isWidgetActive(AndroidVersionWidget.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, AndroidVersionWidget.class);
            if (appWidgetIds.length > 0) {
                new AndroidVersionWidget().onUpdate(context, appWidgetManager, appWidgetIds);
                Log.d(TAG, "RamWidget updated.");
            }
        }

        if (widgetManager.isWidgetActive(DeviceNameWidget.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, DeviceNameWidget.class);
            if (appWidgetIds.length > 0) {
                new DeviceNameWidget().onUpdate(context, appWidgetManager, appWidgetIds);
                Log.d(TAG, "DeviceNameWidget updated.");
            }
        }

        if (widgetManager.isWidgetActive(OwnerNameWidget.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, OwnerNameWidget.class);
            if (appWidgetIds.length > 0) {
                new OwnerNameWidget().onUpdate(context, appWidgetManager, appWidgetIds);
                Log.d(TAG, "OwnerNameWidget updated.");
            }
        }

        if (widgetManager.isWidgetActive(RomWidget.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, RomWidget.class);
            if (appWidgetIds.length > 0) {
                new RomWidget().onUpdate(context, appWidgetManager, appWidgetIds);
                Log.d(TAG, "RomWidget updated.");
            }
        }




        // SearchAi from the search package and SearchAiR from search_res are separate receivers
        // checked back to back.
        if (widgetManager.isWidgetActive(SearchAi.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, SearchAi.class);
            if (appWidgetIds.length > 0) {
                new SearchAi().onUpdate(context, appWidgetManager, appWidgetIds);
                Log.d(TAG, "SearchAi Widget updated.");
            }
        }

        if (widgetManager.isWidgetActive(SearchAiR.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, SearchAiR.class);
            if (appWidgetIds.length > 0) {
                new SearchAiR().onUpdate(context, appWidgetManager, appWidgetIds);
                Log.d(TAG, "SearchAiR updated.");
            }
        }

        // Start of a long run of apps-package launchers mixed with their apps_res siblings. The
        // order within this run has no effect on results, because no block reads anything another
        // block produced.
        if (widgetManager.isWidgetActive(OpenSetting.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, OpenSetting.class);
            if (appWidgetIds.length > 0) {
                new OpenSetting().onUpdate(context, appWidgetManager, appWidgetIds);
                Log.d(TAG, "OpenSetting Widget updated.");
            }
        }

        if (widgetManager.isWidgetActive(OpenTelegram.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, OpenTelegram.class);
            if (appWidgetIds.length > 0) {
                new OpenTelegram().onUpdate(context, appWidgetManager, appWidgetIds);
                Log.d(TAG, "OpenTelegram Widget updated.");
            }
        }

 if (widgetManager.isWidgetActive(OpenChrome.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, OpenChrome.class);
            if (appWidgetIds.length > 0) {
                new OpenChrome().onUpdate(context, appWidgetManager, appWidgetIds);
                Log.d(TAG, "OpenChrome Widget updated.");
            }
        }

        if (widgetManager.isWidgetActive(OpenFacebook.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, OpenFacebook.class);
            if (appWidgetIds.length > 0) {
                new OpenFacebook().onUpdate(context, appWidgetManager, appWidgetIds);
                Log.d(TAG, "Facebook Widget updated.");
            }
        }

        // OpenDeepSeek from apps is distinct from OpenDeepSeekR, OpenDeepSeek2 and OpenDeepSeek2R,
        // which are checked elsewhere in the list.
        if (widgetManager.isWidgetActive(OpenDeepSeek.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, OpenDeepSeek.class);
            if (appWidgetIds.length > 0) {
                new OpenDeepSeek().onUpdate(context, appWidgetManager, appWidgetIds);
                Log.d(TAG, "OpenDeepSeek Widget updated.");
            }
        }

        if (widgetManager.isWidgetActive(OpenGrok.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, OpenGrok.class);
            if (appWidgetIds.length > 0) {
                new OpenGrok().onUpdate(context, appWidgetManager, appWidgetIds);
                Log.d(TAG, "OpenGrok Widget updated.");
            }
        }

        if (widgetManager.isWidgetActive(OpenCopilot.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, OpenCopilot.class);
            if (appWidgetIds.length > 0) {
                new OpenCopilot().onUpdate(context, appWidgetManager, appWidgetIds);
                Log.d(TAG, "OpenCopilot Widget updated.");
            }
        }
        if (widgetManager.isWidgetActive(OpenPerplexity.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, OpenPerplexity.class);
            if (appWidgetIds.length > 0) {
                new OpenPerplexity().onUpdate(context, appWidgetManager, appWidgetIds);
                Log.d(TAG, "OpenPerplexity Widget updated.");
            }
        }

        if (widgetManager.isWidgetActive(OpenPerplexityR.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, OpenPerplexityR.class);
            if (appWidgetIds.length > 0) {
                new OpenPerplexityR().onUpdate(context, appWidgetManager, appWidgetIds);
                Log.d(TAG, "OpenPerplexityR Widget updated.");
            }
        }

        if (widgetManager.isWidgetActive(OpenPhotosR.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, OpenPhotosR.class);
            if (appWidgetIds.length > 0) {
                new OpenPhotosR().onUpdate(context, appWidgetManager, appWidgetIds);
                Log.d(TAG, "OpenPhotosR Widget updated.");
            }
        }

        if (widgetManager.isWidgetActive(OpenPlaystoreR.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, OpenPlaystoreR.class);
            if (appWidgetIds.length > 0) {
                new OpenPlaystoreR().onUpdate(context, appWidgetManager, appWidgetIds);
                Log.d(TAG, "OpenPlaystoreR Widget updated.");
            }
        }

        if (widgetManager.isWidgetActive(OpenRedditR.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, OpenRedditR.class);
            if (appWidgetIds.length > 0) {
                new OpenRedditR().onUpdate(context, appWidgetManager, appWidgetIds);
                Log.d(TAG, "OpenRedditR Widget updated.");
            }
        }

        if (widgetManager.isWidgetActive(OpenSettingR.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, OpenSettingR.class);
            if (appWidgetIds.length > 0) {
                new OpenSettingR().onUpdate(context, appWidgetManager, appWidgetIds);
                Log.d(TAG, "OpenSettingR Widget updated.");
            }
        }
        if (widgetManager.isWidgetActive(OpenSnapchatR.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, OpenSnapchatR.class);
            if (appWidgetIds.length > 0) {
                new OpenSnapchatR().onUpdate(context, appWidgetManager, appWidgetIds);
                Log.d(TAG, "OpenSnapchatR Widget updated.");
            }
        }

        if (widgetManager.isWidgetActive(OpenSpotifyR.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, OpenSpotifyR.class);
            if (appWidgetIds.length > 0) {
                new OpenSpotifyR().onUpdate(context, appWidgetManager, appWidgetIds);
                Log.d(TAG, "OpenSpotifyR Widget updated.");
            }
        }

        if (widgetManager.isWidgetActive(OpenInsta.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, OpenInsta.class);
            if (appWidgetIds.length > 0) {
                new OpenInsta().onUpdate(context, appWidgetManager, appWidgetIds);
                Log.d(TAG, "OpenInsta Widget updated.");
            }
        }

        if (widgetManager.isWidgetActive(OpenWhatsapp.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, OpenWhatsapp.class);
            if (appWidgetIds.length > 0) {
                new OpenWhatsapp().onUpdate(context, appWidgetManager, appWidgetIds);
                Log.d(TAG, "OpenWhatsapp Widget updated.");
            }
        }

        if (widgetManager.isWidgetActive(OpenX.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, OpenX.class);
            if (appWidgetIds.length > 0) {
                new OpenX().onUpdate(context, appWidgetManager, appWidgetIds);
                Log.d(TAG, "OpenX Widget updated.");
            }
        }

        if (widgetManager.isWidgetActive(OpenYoutube.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, OpenYoutube.class);
            if (appWidgetIds.length > 0) {
                new OpenYoutube().onUpdate(context, appWidgetManager, appWidgetIds);
                Log.d(TAG, "OpenYoutube Widget updated.");
            }
        }

        if (widgetManager.isWidgetActive(OpenPlaystore.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, OpenPlaystore.class);
            if (appWidgetIds.length > 0) {
                new OpenPlaystore().onUpdate(context, appWidgetManager, appWidgetIds);
                Log.d(TAG, "OpenPlaystore Widget updated.");
            }
        }

        // OpenAmazonR from apps_res; the apps-package OpenAmazon follows later, near the end of
        // this run.
        if (widgetManager.isWidgetActive(OpenAmazonR.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, OpenAmazonR.class);
            if (appWidgetIds.length > 0) {
                new OpenAmazonR().onUpdate(context, appWidgetManager, appWidgetIds);
                Log.d(TAG, "OpenAmazonR Widget updated.");
            }
        }


        if (widgetManager.isWidgetActive(OpenCalculatorR.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, OpenCalculatorR.class);
            if (appWidgetIds.length > 0) {
                new OpenCalculatorR().onUpdate(context, appWidgetManager, appWidgetIds);
                Log.d(TAG, "OpenCalculatorR Widget updated.");
            }
        }

        if (widgetManager.isWidgetActive(OpenMessageR.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, OpenMessageR.class);
            if (appWidgetIds.length > 0) {
                new OpenMessageR().onUpdate(context, appWidgetManager, appWidgetIds);
                Log.d(TAG, "OpenMessageR Widget updated.");
            }
        }

        if (widgetManager.isWidgetActive(OpenNetflixR.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, OpenNetflixR.class);
            if (appWidgetIds.length > 0) {
                new OpenNetflixR().onUpdate(context, appWidgetManager, appWidgetIds);
                Log.d(TAG, "OpenNetflixR Widget updated.");
            }
        }

        if (widgetManager.isWidgetActive(OpenCalendarR.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, OpenCalendarR.class);
            if (appWidgetIds.length > 0) {
                new OpenCalendarR().onUpdate(context, appWidgetManager, appWidgetIds);
                Log.d(TAG, "OpenCalendarR Widget updated.");
            }
        }

        if (widgetManager.isWidgetActive(ClockWidgets.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, ClockWidgets.class);
            if (appWidgetIds.length > 0) {
                new ClockWidgets().onUpdate(context, appWidgetManager, appWidgetIds);
                Log.d(TAG, "ClockWidgets updated.");
            }
        }

        // ClockWidgetsR is the apps_res counterpart of ClockWidgets, with its own ComponentName
        // and id list.
        if (widgetManager.isWidgetActive(ClockWidgetsR.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, ClockWidgetsR.class);
            if (appWidgetIds.length > 0) {
                new ClockWidgetsR().onUpdate(context, appWidgetManager, appWidgetIds);
                Log.d(TAG, "ClockWidgets updated.");
            }
        }

        if (widgetManager.isWidgetActive(OpenDialR.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, OpenDialR.class);
            if (appWidgetIds.length > 0) {
                new OpenDialR().onUpdate(context, appWidgetManager, appWidgetIds);
                Log.d(TAG, "OpenDialR Widget updated.");
            }
        }

        if (widgetManager.isWidgetActive(OpenDiscordR.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, OpenDiscordR.class);
            if (appWidgetIds.length > 0) {
                new OpenDiscordR().onUpdate(context, appWidgetManager, appWidgetIds);
                Log.d(TAG, "OpenDiscordR Widget updated.");
            }
        }

        if (widgetManager.isWidgetActive(OpenEmailR.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, OpenEmailR.class);
            if (appWidgetIds.length > 0) {
                new OpenEmailR().onUpdate(context, appWidgetManager, appWidgetIds);
                Log.d(TAG, "OpenEmailR Widget updated.");
            }
        }

        if (widgetManager.isWidgetActive(OpenFacebookR.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, OpenFacebookR.class);
            if (appWidgetIds.length > 0) {
                new OpenFacebookR().onUpdate(context, appWidgetManager, appWidgetIds);
                Log.d(TAG, "OpenFacebookR Widget updated.");
            }
        }

        if (widgetManager.isWidgetActive(OpenFileManagerR.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, OpenFileManagerR.class);
            if (appWidgetIds.length > 0) {
                new OpenFileManagerR().onUpdate(context, appWidgetManager, appWidgetIds);
                Log.d(TAG, "OpenFileManagerR Widget updated.");
            }
        }

        if (widgetManager.isWidgetActive(OpenGalleryR.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, OpenGalleryR.class);
            if (appWidgetIds.length > 0) {
                new OpenGalleryR().onUpdate(context, appWidgetManager, appWidgetIds);
                Log.d(TAG, "OpenGalleryR Widget updated.");
            }
        }

        if (widgetManager.isWidgetActive(OpenContactR.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, OpenContactR.class);
            if (appWidgetIds.length > 0) {
                new OpenContactR().onUpdate(context, appWidgetManager, appWidgetIds);
                Log.d(TAG, "OpenContactR Widget updated.");
            }
        }

        // OpenGoogle from apps; OpenGoogleR from apps_res is refreshed further down.
        if (widgetManager.isWidgetActive(OpenGoogle.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, OpenGoogle.class);
            if (appWidgetIds.length > 0) {
                new OpenGoogle().onUpdate(context, appWidgetManager, appWidgetIds);
                Log.d(TAG, "OpenGoogle Widget updated.");
            }
        }

        if (widgetManager.isWidgetActive(OpenCopilotR.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, OpenCopilotR.class);
            if (appWidgetIds.length > 0) {
                new OpenCopilotR().onUpdate(context, appWidgetManager, appWidgetIds);
                Log.d(TAG, "OpenCopilotR Widget updated.");
            }
        }

        // OpenIncognito from apps; its apps_res sibling OpenIncognitoR is checked two blocks
        // later.
        if (widgetManager.isWidgetActive(OpenIncognito.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, OpenIncognito.class);
            if (appWidgetIds.length > 0) {
                new OpenIncognito().onUpdate(context, appWidgetManager, appWidgetIds);
                Log.d(TAG, "OpenIncognito Widget updated.");
            }
        }

        if (widgetManager.isWidgetActive(OpenInstaR.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, OpenInstaR.class);
            if (appWidgetIds.length > 0) {
                new OpenInstaR().onUpdate(context, appWidgetManager, appWidgetIds);
                Log.d(TAG, "OpenInstaR Widget updated.");
            }
        }

        if (widgetManager.isWidgetActive(OpenIncognitoR.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, OpenIncognitoR.class);
            if (appWidgetIds.length > 0) {
                new OpenIncognitoR().onUpdate(context, appWidgetManager, appWidgetIds);
                Log.d(TAG, "OpenIncognitoR Widget updated.");
            }
        }

        if (widgetManager.isWidgetActive(OpenDiscord.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, OpenDiscord.class);
            if (appWidgetIds.length > 0) {
                new OpenDiscord().onUpdate(context, appWidgetManager, appWidgetIds);
                Log.d(TAG, "OpenDiscord Widget updated.");
            }
        }

        if (widgetManager.isWidgetActive(OpenEmail.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, OpenEmail.class);
            if (appWidgetIds.length > 0) {
                new OpenEmail().onUpdate(context, appWidgetManager, appWidgetIds);
                Log.d(TAG, "OpenEmail Widget updated.");
            }
        }

        if (widgetManager.isWidgetActive(OpenCalendar.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, OpenCalendar.class);
            if (appWidgetIds.length > 0) {
                new OpenCalendar().onUpdate(context, appWidgetManager, appWidgetIds);
                Log.d(TAG, "OpenCalendar Widget updated.");
            }
        }

        if (widgetManager.isWidgetActive(OpenFileManager.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, OpenFileManager.class);
            if (appWidgetIds.length > 0) {
                new OpenFileManager().onUpdate(context, appWidgetManager, appWidgetIds);
                Log.d(TAG, "OpenFileManager Widget updated.");
            }
        }

        // OpenThreads and OpenThreadsR are checked back to back. Placing one does not make the
        // other's lookup return ids.
        if (widgetManager.isWidgetActive(OpenThreads.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, OpenThreads.class);
            if (appWidgetIds.length > 0) {
                new OpenThreads().onUpdate(context, appWidgetManager, appWidgetIds);
                Log.d(TAG, "OpenThreads Widget updated.");
            }
        }

        if (widgetManager.isWidgetActive(OpenThreadsR.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, OpenThreadsR.class);
            if (appWidgetIds.length > 0) {
                new OpenThreadsR().onUpdate(context, appWidgetManager, appWidgetIds);
                Log.d(TAG, "OpenThreadsR Widget updated.");
            }
        }

        if (widgetManager.isWidgetActive(OpenTikTok.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, OpenTikTok.class);
            if (appWidgetIds.length > 0) {
                new OpenTikTok().onUpdate(context, appWidgetManager, appWidgetIds);
                Log.d(TAG, "OpenTikTok Widget updated.");
            }
        }

        if (widgetManager.isWidgetActive(OpenTikTokR.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, OpenTikTokR.class);
            if (appWidgetIds.length > 0) {
                new OpenTikTokR().onUpdate(context, appWidgetManager, appWidgetIds);
                Log.d(TAG, "OpenTikTokR Widget updated.");
            }
        }
        if (widgetManager.isWidgetActive(OpenWhatsappR.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, OpenWhatsappR.class);
            if (appWidgetIds.length > 0) {
                new OpenWhatsappR().onUpdate(context, appWidgetManager, appWidgetIds);
                Log.d(TAG, "OpenWhatsappR Widget updated.");
            }
        }






        if (widgetManager.isWidgetActive(OpenVLCR.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, OpenVLCR.class);
            if (appWidgetIds.length > 0) {
                new OpenVLCR().onUpdate(context, appWidgetManager, appWidgetIds);
                Log.d(TAG, "OpenVLCR Widget updated.");
            }
        }


        if (widgetManager.isWidgetActive(OpenYoutubeR.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, OpenYoutubeR.class);
            if (appWidgetIds.length > 0) {
                new OpenYoutubeR().onUpdate(context, appWidgetManager, appWidgetIds);
                Log.d(TAG, "OpenYoutubeR Widget updated.");
            }
        }


        if (widgetManager.isWidgetActive(OpenXR.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, OpenXR.class);
            if (appWidgetIds.length > 0) {
                new OpenXR().onUpdate(context, appWidgetManager, appWidgetIds);
                Log.d(TAG, "OpenXR Widget updated.");
            }
        }


        if (widgetManager.isWidgetActive(OpenVLC.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, OpenVLC.class);
            if (appWidgetIds.length > 0) {
                new OpenVLC().onUpdate(context, appWidgetManager, appWidgetIds);
                Log.d(TAG, "OpenVLC Widget updated.");
            }
        }

        // MassageNameWidgetOvel, from the creative package, is used with its name as declared. It
        // begins a group of creative contact and list providers.
        if (widgetManager.isWidgetActive(MassageNameWidgetOvel.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, MassageNameWidgetOvel.class);
            if (appWidgetIds.length > 0) {
                new MassageNameWidgetOvel().onUpdate(context, appWidgetManager, appWidgetIds);
                Log.d(TAG, "ContactPhotoWidget updated.");
            }
        }

        // ContactNameWidgetProvider from creative. Its data is resolved inside its own onUpdate;
        // this pass supplies only the ids.
        if (widgetManager.isWidgetActive(ContactNameWidgetProvider.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, ContactNameWidgetProvider.class);
            if (appWidgetIds.length > 0) {
                new ContactNameWidgetProvider().onUpdate(context, appWidgetManager, appWidgetIds);
                Log.d(TAG, "ContactPhotoWidget updated.");
            }
        }

        if (widgetManager.isWidgetActive(ContactWidgetProvider2.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, ContactWidgetProvider2.class);
            if (appWidgetIds.length > 0) {
                new ContactWidgetProvider2().onUpdate(context, appWidgetManager, appWidgetIds);
                Log.d(TAG, "ContactWidgetProvider2 updated.");
            }
        }

        if (widgetManager.isWidgetActive(ContactWidgetProvider3.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, ContactWidgetProvider3.class);
            if (appWidgetIds.length > 0) {
                new ContactWidgetProvider3().onUpdate(context, appWidgetManager, appWidgetIds);
                Log.d(TAG, "ContactWidgetProvider3 updated.");
            }
        }

        if (widgetManager.isWidgetActive(TodoListWidgetProvider.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, TodoListWidgetProvider.class);
            if (appWidgetIds.length > 0) {
                new TodoListWidgetProvider().onUpdate(context, appWidgetManager, appWidgetIds);
                Log.d(TAG, "Todo List Widget updated.");
            }
        }

        if (widgetManager.isWidgetActive(OpenSnapchat.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, OpenSnapchat.class);
            if (appWidgetIds.length > 0) {
                new OpenSnapchat().onUpdate(context, appWidgetManager, appWidgetIds);
                Log.d(TAG, "OpenSnapchat Widget updated.");
            }
        }

        if (widgetManager.isWidgetActive(OpenSpotify.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, OpenSpotify.class);
            if (appWidgetIds.length > 0) {
                new OpenSpotify().onUpdate(context, appWidgetManager, appWidgetIds);
                Log.d(TAG, "OpenSpotify Widget updated.");
            }
        }

        if (widgetManager.isWidgetActive(OpenReddit.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, OpenReddit.class);
            if (appWidgetIds.length > 0) {
                new OpenReddit().onUpdate(context, appWidgetManager, appWidgetIds);
                Log.d(TAG, "OpenReddit Widget updated.");
            }
        }

        if (widgetManager.isWidgetActive(OpenNetflix.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, OpenNetflix.class);
            if (appWidgetIds.length > 0) {
                new OpenNetflix().onUpdate(context, appWidgetManager, appWidgetIds);
                Log.d(TAG, "OpenNetflix Widget updated.");
            }
        }

        if (widgetManager.isWidgetActive(OpenPhotos.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, OpenPhotos.class);
            if (appWidgetIds.length > 0) {
                new OpenPhotos().onUpdate(context, appWidgetManager, appWidgetIds);
                Log.d(TAG, "OpenPhotos Widget updated.");
            }
        }

        if (widgetManager.isWidgetActive(OpenMXPlayer.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, OpenMXPlayer.class);
            if (appWidgetIds.length > 0) {
                new OpenMXPlayer().onUpdate(context, appWidgetManager, appWidgetIds);
                Log.d(TAG, "OpenMXPlayer Widget updated.");
            }
        }

        if (widgetManager.isWidgetActive(OpenChatgpt.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, OpenChatgpt.class);
            if (appWidgetIds.length > 0) {
                new OpenChatgpt().onUpdate(context, appWidgetManager, appWidgetIds);
                Log.d(TAG, "OpenChatgpt Widget updated.");
            }
        }

        if (widgetManager.isWidgetActive(OpenChatGptVoice.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, OpenChatGptVoice.class);
            if (appWidgetIds.length > 0) {
                new OpenChatGptVoice().onUpdate(context, appWidgetManager, appWidgetIds);
                Log.d(TAG, "OpenChatGptVoice Widget updated.");
            }
        }

        if (widgetManager.isWidgetActive(OpemGimini.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, OpemGimini.class);
            if (appWidgetIds.length > 0) {
                new OpemGimini().onUpdate(context, appWidgetManager, appWidgetIds);
                Log.d(TAG, "OpemGimini Widget updated.");
            }
        }

        if (widgetManager.isWidgetActive(OpenGoogleLense.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, OpenGoogleLense.class);
            if (appWidgetIds.length > 0) {
                new OpenGoogleLense().onUpdate(context, appWidgetManager, appWidgetIds);
                Log.d(TAG, "OpenGoogleLense Widget updated.");
            }
        }

        if (widgetManager.isWidgetActive(OpenGoogleLenseR.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, OpenGoogleLenseR.class);
            if (appWidgetIds.length > 0) {
                new OpenGoogleLenseR().onUpdate(context, appWidgetManager, appWidgetIds);
                Log.d(TAG, "OpenGoogleLenseR Widget updated.");
            }
        }

        // openChatGptAi begins with a lowercase letter as declared, so both the class literal and
        // the constructor call must use that exact name.
        if (widgetManager.isWidgetActive(openChatGptAi.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, openChatGptAi.class);
            if (appWidgetIds.length > 0) {
                new openChatGptAi().onUpdate(context, appWidgetManager, appWidgetIds);
                Log.d(TAG, "openChatGptAi Widget updated.");
            }
        }

        // openChatGptAiR, the apps_res counterpart, also keeps the lowercase first letter.
        if (widgetManager.isWidgetActive(openChatGptAiR.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, openChatGptAiR.class);
            if (appWidgetIds.length > 0) {
                new openChatGptAiR().onUpdate(context, appWidgetManager, appWidgetIds);
                Log.d(TAG, "OpenChatGptAiR Widget updated.");
            }
        }

        // OpenMap and OpenMapR are checked one after another; each block is independent.
        if (widgetManager.isWidgetActive(OpenMap.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, OpenMap.class);
            if (appWidgetIds.length > 0) {
                new OpenMap().onUpdate(context, appWidgetManager, appWidgetIds);
                Log.d(TAG, "OpenMap Widget updated.");
            }
        }

        if (widgetManager.isWidgetActive(OpenMapR.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, OpenMapR.class);
            if (appWidgetIds.length > 0) {
                new OpenMapR().onUpdate(context, appWidgetManager, appWidgetIds);
                Log.d(TAG, "OpenMapR Widget updated.");
            }
        }

        if (widgetManager.isWidgetActive(OpenGrokR.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, OpenGrokR.class);
            if (appWidgetIds.length > 0) {
                new OpenGrokR().onUpdate(context, appWidgetManager, appWidgetIds);
                Log.d(TAG, "OpenGrokR Widget updated.");
            }
        }

        if (widgetManager.isWidgetActive(OpenAmazon.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, OpenAmazon.class);
            if (appWidgetIds.length > 0) {
                new OpenAmazon().onUpdate(context, appWidgetManager, appWidgetIds);
                Log.d(TAG, "OpenAmazon Widget updated.");
            }
        }






        // OpenGallery from apps; OpenGalleryR from apps_res was handled earlier in the run.
        if (widgetManager.isWidgetActive(OpenGallery.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, OpenGallery.class);
            if (appWidgetIds.length > 0) {
                new OpenGallery().onUpdate(context, appWidgetManager, appWidgetIds);
                Log.d(TAG, "OpenGallery Widget updated.");
            }
        }

        if (widgetManager.isWidgetActive(OpenGoogleR.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, OpenGoogleR.class);
            if (appWidgetIds.length > 0) {
                new OpenGoogleR().onUpdate(context, appWidgetManager, appWidgetIds);
                Log.d(TAG, "OpenGoogleR Widget updated.");
            }
        }

        // OpenContact closes the apps-launcher run before the system toggle section starts.
        if (widgetManager.isWidgetActive(OpenContact.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, OpenContact.class);
            if (appWidgetIds.length > 0) {
                new OpenContact().onUpdate(context, appWidgetManager, appWidgetIds);
                Log.d(TAG, "OpenContact Widget updated.");
            }
        }

        // Small System
        if (widgetManager.isWidgetActive(MobileDataWidgetProvider.class)) {
            // First of the small_system toggles. These are interleaved with their small_system_res
            // siblings, and WifiWidgetProviderR sits far below among the weather blocks.
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, MobileDataWidgetProvider.class);
            if (appWidgetIds.length > 0) {
                new MobileDataWidgetProvider().onUpdate(context, appWidgetManager, appWidgetIds);
                Log.d(TAG, "MobileDataWidgetProvider updated.");
            }
        }

        if (widgetManager.isWidgetActive(BluetoothWidgetProvider.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, BluetoothWidgetProvider.class);
            if (appWidgetIds.length > 0) {
                new BluetoothWidgetProvider().onUpdate(context, appWidgetManager, appWidgetIds);
                Log.d(TAG, "BluetoothWidgetProvider updated.");
            }
        }

        if (widgetManager.isWidgetActive(WifiWidgetProvider.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, WifiWidgetProvider.class);
            if (appWidgetIds.length > 0) {
                new WifiWidgetProvider().onUpdate(context, appWidgetManager, appWidgetIds);
                Log.d(TAG, "WifiWidgetProvider updated.");
            }
        }

        // MobileDataWidgetProviderR from small_system_res, refreshed independently of
        // MobileDataWidgetProvider above.
        if (widgetManager.isWidgetActive(MobileDataWidgetProviderR.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, MobileDataWidgetProviderR.class);
            if (appWidgetIds.length > 0) {
                new MobileDataWidgetProviderR().onUpdate(context, appWidgetManager, appWidgetIds);
                Log.d(TAG, "MobileDataWidgetProviderR updated.");
            }
        }






        // Unlike the blocks around it, this sound-mode provider is refreshed by broadcasting to it
        // rather than by calling onUpdate here. The update therefore runs later, when the system
        // delivers the intent, and passes through the receiver's onReceive. SoundModeWidget is
        // imported from small_system_res.
        if (widgetManager.isWidgetActive(SoundModeWidget.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, SoundModeWidget.class);
            // Ids are still looked up first, so when no instance is placed no broadcast is sent at
            // all.
            if (appWidgetIds.length > 0) {
                // Naming the component makes the intent explicit, so it reaches only this receiver
                // class in this app rather than every receiver listening for the update action.
                Intent intent = new Intent(context, SoundModeWidget.class);
                // ACTION_APPWIDGET_UPDATE is the action that AppWidgetProvider.onReceive routes to
                // onUpdate, so the receiver handles this intent as it would a system-scheduled
                // update.
                intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                // onReceive reads the ids back from EXTRA_APPWIDGET_IDS, so without this extra the
                // receiver would have no instances to update. The array is the one getWidgetIds
                // returned, for example {7, 9}.
                intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
                // Returns once the intent is queued, so the receiver's work has not yet run when
                // the next block starts, and an exception inside it cannot stop the rest of this
                // pass.
                context.sendBroadcast(intent);
                // Records what was sent, not a finished update. With ids {7, 9} the line reads
                // "Sent update broadcast for 2 widgets".
                Log.d(TAG, "Sent update broadcast for " + appWidgetIds.length + " widgets");
            }
        }

        // SoundModeWidgetVertical gets the same broadcast as the block above, differing only in
        // the target class and its ids.
        if (widgetManager.isWidgetActive(SoundModeWidgetVertical.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, SoundModeWidgetVertical.class);
            if (appWidgetIds.length > 0) {
                Intent intent = new Intent(context, SoundModeWidgetVertical.class);
                intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
                context.sendBroadcast(intent);
                Log.d(TAG, "Sent update broadcast for " + appWidgetIds.length + " widgets");
            }
        }

        // SoundModeWidgetSquare is imported from small_system, while the other three sound-mode
        // classes come from small_system_res. All four take the broadcast path.
        if (widgetManager.isWidgetActive(SoundModeWidgetSquare.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, SoundModeWidgetSquare.class);
            if (appWidgetIds.length > 0) {
                Intent intent = new Intent(context, SoundModeWidgetSquare.class);
                intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
                context.sendBroadcast(intent);
                Log.d(TAG, "Sent update broadcast for " + appWidgetIds.length + " widgets");
            }
        }

        // SoundModeWidgetSquareR is the last of the four broadcast-driven blocks; every block
        // after it returns to direct onUpdate calls.
        if (widgetManager.isWidgetActive(SoundModeWidgetSquareR.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, SoundModeWidgetSquareR.class);
            if (appWidgetIds.length > 0) {
                Intent intent = new Intent(context, SoundModeWidgetSquareR.class);
                intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
                context.sendBroadcast(intent);
                Log.d(TAG, "Sent update broadcast for " + appWidgetIds.length + " widgets");
            }
        }






        // Back on the direct path: TorchWidget's onUpdate runs here, on the caller's thread,
        // before the next block is checked.
        if (widgetManager.isWidgetActive(TorchWidget.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, TorchWidget.class);
            if (appWidgetIds.length > 0) {
                new TorchWidget().onUpdate(context, appWidgetManager, appWidgetIds);
                Log.d(TAG, "TorchWidget updated.");
            }
        }

        if (widgetManager.isWidgetActive(VibrateWidgetR.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, VibrateWidgetR.class);
            if (appWidgetIds.length > 0) {
                new VibrateWidgetR().onUpdate(context, appWidgetManager, appWidgetIds);
                Log.d(TAG, "VibrateWidgetR updated.");
            }
        }

        // AutoRotateWidget from small_system and AutoRotateWidgetR from small_system_res are
        // refreshed back to back, each with its own ids.
        if (widgetManager.isWidgetActive(AutoRotateWidget.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, AutoRotateWidget.class);
            if (appWidgetIds.length > 0) {
                new AutoRotateWidget().onUpdate(context, appWidgetManager, appWidgetIds);
                Log.d(TAG, "AutoRotateWidget updated.");
            }
        }

        if (widgetManager.isWidgetActive(AutoRotateWidgetR.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, AutoRotateWidgetR.class);
            if (appWidgetIds.length > 0) {
                new AutoRotateWidgetR().onUpdate(context, appWidgetManager, appWidgetIds);
                Log.d(TAG, "AutoRotateWidgetR updated.");
            }
        }

        if (widgetManager.isWidgetActive(BluetoothWidgetProviderR.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, BluetoothWidgetProviderR.class);
            if (appWidgetIds.length > 0) {
                new BluetoothWidgetProviderR().onUpdate(context, appWidgetManager, appWidgetIds);
                Log.d(TAG, "BluetoothWidgetProviderR updated.");
            }
        }

        if (widgetManager.isWidgetActive(DNDWidgetR.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, DNDWidgetR.class);
            if (appWidgetIds.length > 0) {
                new DNDWidgetR().onUpdate(context, appWidgetManager, appWidgetIds);
                Log.d(TAG, "DNDWidgetR updated.");
            }
        }

        if (widgetManager.isWidgetActive(LocationWidgetR.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, LocationWidgetR.class);
            if (appWidgetIds.length > 0) {
                new LocationWidgetR().onUpdate(context, appWidgetManager, appWidgetIds);
                Log.d(TAG, "LocationWidgetR updated.");
            }
        }

        if (widgetManager.isWidgetActive(HotspotWidgetProviderR.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, HotspotWidgetProviderR.class);
            if (appWidgetIds.length > 0) {
                new HotspotWidgetProviderR().onUpdate(context, appWidgetManager, appWidgetIds);
                Log.d(TAG, "HotspotWidgetProviderR updated.");
            }
        }

        if (widgetManager.isWidgetActive(TorchWidgetR.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, TorchWidgetR.class);
            if (appWidgetIds.length > 0) {
                new TorchWidgetR().onUpdate(context, appWidgetManager, appWidgetIds);
                Log.d(TAG, "TorchWidgetR updated.");
            }
        }

        // AirplaneModeWidgetProvider and its R sibling are separate receivers. A device may have
        // either, both or neither placed.
        if (widgetManager.isWidgetActive(AirplaneModeWidgetProvider.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, AirplaneModeWidgetProvider.class);
            if (appWidgetIds.length > 0) {
                new AirplaneModeWidgetProvider().onUpdate(context, appWidgetManager, appWidgetIds);
                Log.d(TAG, "AirplaneModeWidgetProvider updated.");
            }
        }

        if (widgetManager.isWidgetActive(AirplaneModeWidgetProviderR.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, AirplaneModeWidgetProviderR.class);
            if (appWidgetIds.length > 0) {
                new AirplaneModeWidgetProviderR().onUpdate(context, appWidgetManager, appWidgetIds);
                Log.d(TAG, "AirplaneModeWidgetProviderR updated.");
            }
        }

        if (widgetManager.isWidgetActive(HotspotWidgetProvider.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, HotspotWidgetProvider.class);
            if (appWidgetIds.length > 0) {
                new HotspotWidgetProvider().onUpdate(context, appWidgetManager, appWidgetIds);
                Log.d(TAG, "HotspotWidgetProvider updated.");
            }
        }

        if (widgetManager.isWidgetActive(DNDWidget.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, DNDWidget.class);
            if (appWidgetIds.length > 0) {
                new DNDWidget().onUpdate(context, appWidgetManager, appWidgetIds);
                Log.d(TAG, "DNDWidget updated.");
            }
        }

        if (widgetManager.isWidgetActive(LocationWidget.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, LocationWidget.class);
            if (appWidgetIds.length > 0) {
                new LocationWidget().onUpdate(context, appWidgetManager, appWidgetIds);
                Log.d(TAG, "LocationWidget updated.");
            }
        }

        if (widgetManager.isWidgetActive(VibrateWidget.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, VibrateWidget.class);
            if (appWidgetIds.length > 0) {
                new VibrateWidget().onUpdate(context, appWidgetManager, appWidgetIds);
                Log.d(TAG, "VibrateWidget updated.");
            }
        }

        // Rounded Widgets
        if (widgetManager.isWidgetActive(MobileDataLarge.class)) {
            // Start of the large toggles from rounded_system and their rounded_system_res
            // siblings, mixed in no fixed order.
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, MobileDataLarge.class);
            if (appWidgetIds.length > 0) {
                new MobileDataLarge().onUpdate(context, appWidgetManager, appWidgetIds);
                Log.d(TAG, "MobileDataLarge Widget updated.");
            }
        }

        if (widgetManager.isWidgetActive(BluetoothLarge.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, BluetoothLarge.class);
            if (appWidgetIds.length > 0) {
                new BluetoothLarge().onUpdate(context, appWidgetManager, appWidgetIds);
                Log.d(TAG, "BluetoothLarge Widget updated.");
            }
        }


        if (widgetManager.isWidgetActive(AirplaneLargeR.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, AirplaneLargeR.class);
            if (appWidgetIds.length > 0) {
                new AirplaneLargeR().onUpdate(context, appWidgetManager, appWidgetIds);
                Log.d(TAG, "AirplaneLargeR updated.");
            }
        }

        if (widgetManager.isWidgetActive(BluetoothLargeR.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, BluetoothLargeR.class);
            if (appWidgetIds.length > 0) {
                new BluetoothLargeR().onUpdate(context, appWidgetManager, appWidgetIds);
                Log.d(TAG, "BluetoothLargeR updated.");
            }
        }

        if (widgetManager.isWidgetActive(MobileDataLargeR.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, MobileDataLargeR.class);
            if (appWidgetIds.length > 0) {
                new MobileDataLargeR().onUpdate(context, appWidgetManager, appWidgetIds);
                Log.d(TAG, "MobileDataLargeR updated.");
            }
        }

        if (widgetManager.isWidgetActive(DNDLargeR.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, DNDLargeR.class);
            if (appWidgetIds.length > 0) {
                new DNDLargeR().onUpdate(context, appWidgetManager, appWidgetIds);
                Log.d(TAG, "DNDLargeR updated.");
            }
        }

        if (widgetManager.isWidgetActive(HotspotLargeR.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, HotspotLargeR.class);
            if (appWidgetIds.length > 0) {
                new HotspotLargeR().onUpdate(context, appWidgetManager, appWidgetIds);
                Log.d(TAG, "HotspotLargeR updated.");
            }
        }

        if (widgetManager.isWidgetActive(TorchLargeR.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, TorchLargeR.class);
            if (appWidgetIds.length > 0) {
                new TorchLargeR().onUpdate(context, appWidgetManager, appWidgetIds);
                Log.d(TAG, "TorchLargeR updated.");
            }
        }

        if (widgetManager.isWidgetActive(VibrateLargeR.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, VibrateLargeR.class);
            if (appWidgetIds.length > 0) {
                new VibrateLargeR().onUpdate(context, appWidgetManager, appWidgetIds);
                Log.d(TAG, "VibrateLargeR updated.");
            }
        }

        // DigitalOvalClockWidgetR, from digital_clock, sits among the large toggles. Its place in
        // the list changes nothing about how it is refreshed.
        if (widgetManager.isWidgetActive(DigitalOvalClockWidgetR.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, DigitalOvalClockWidgetR.class);
            if (appWidgetIds.length > 0) {
                new DigitalOvalClockWidgetR().onUpdate(context, appWidgetManager, appWidgetIds);
                Log.d(TAG, "DigitalOvalClockWidgetR updated.");
            }
        }


        // WifiLarge from rounded_system; its rounded_system_res counterpart WifiLargeR appears a
        // few blocks later.
        if (widgetManager.isWidgetActive(WifiLarge.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, WifiLarge.class);
            if (appWidgetIds.length > 0) {
                new WifiLarge().onUpdate(context, appWidgetManager, appWidgetIds);
                Log.d(TAG, "WifiLarge Widget updated.");
            }
        }

        if (widgetManager.isWidgetActive(TorchLarge.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, TorchLarge.class);
            if (appWidgetIds.length > 0) {
                new TorchLarge().onUpdate(context, appWidgetManager, appWidgetIds);
                Log.d(TAG, "TorchLarge Widget updated.");
            }
        }

        if (widgetManager.isWidgetActive(RotateLarge.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, RotateLarge.class);
            if (appWidgetIds.length > 0) {
                new RotateLarge().onUpdate(context, appWidgetManager, appWidgetIds);
                Log.d(TAG, "RotateLarge Widget updated.");
            }
        }
        if (widgetManager.isWidgetActive(AirplaneLarge.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, AirplaneLarge.class);
            if (appWidgetIds.length > 0) {
                new AirplaneLarge().onUpdate(context, appWidgetManager, appWidgetIds);
                Log.d(TAG, "AirplaneLarge Widget updated.");
            }
        }

        if (widgetManager.isWidgetActive(RotateLargeR.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, RotateLargeR.class);
            if (appWidgetIds.length > 0) {
                new RotateLargeR().onUpdate(context, appWidgetManager, appWidgetIds);
                Log.d(TAG, "RotateLargeR updated.");
            }
        }


        if (widgetManager.isWidgetActive(WifiLargeR.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, WifiLargeR.class);
            if (appWidgetIds.length > 0) {
                new WifiLargeR().onUpdate(context, appWidgetManager, appWidgetIds);
                Log.d(TAG, "WifiLargeR updated.");
            }
        }

        if (widgetManager.isWidgetActive(HotspotLarge.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, HotspotLarge.class);
            if (appWidgetIds.length > 0) {
                new HotspotLarge().onUpdate(context, appWidgetManager, appWidgetIds);
                Log.d(TAG, "HotspotLarge Widget updated.");
            }
        }

        if (widgetManager.isWidgetActive(DNDLarge.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, DNDLarge.class);
            if (appWidgetIds.length > 0) {
                new DNDLarge().onUpdate(context, appWidgetManager, appWidgetIds);
                Log.d(TAG, "DNDLarge Widget updated.");
            }
        }

        if (widgetManager.isWidgetActive(LocationLarge.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, LocationLarge.class);
            if (appWidgetIds.length > 0) {
                new LocationLarge().onUpdate(context, appWidgetManager, appWidgetIds);
                Log.d(TAG, "LocationLarge Widget updated.");
            }
        }

        if (widgetManager.isWidgetActive(LocationLargeR.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, LocationLargeR.class);
            if (appWidgetIds.length > 0) {
                new LocationLargeR().onUpdate(context, appWidgetManager, appWidgetIds);
                Log.d(TAG, "LocationLargeR updated.");
            }
        }

        if (widgetManager.isWidgetActive(VibrateLarge.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, VibrateLarge.class);
            if (appWidgetIds.length > 0) {
                new VibrateLarge().onUpdate(context, appWidgetManager, appWidgetIds);
                Log.d(TAG, "VibrateLarge Widget updated.");
            }
        }

        // Analog Clock
         if (widgetManager.isWidgetActive(Analog1Widget.class)) {
            // Analog1Widget to Analog6Widget come from this app's analog_clock package, while
            // Analog7Widget to Analog11Widget and Analog13Widget are imported from a package named
            // analogclock. getWidgetIds builds the ComponentName from the context's package plus
            // the full class name, so those classes must be registered as receivers of this app
            // for their ids to be found.
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, Analog1Widget.class);
            if (appWidgetIds.length > 0) {
                new Analog1Widget().onUpdate(context, appWidgetManager, appWidgetIds);
                Log.d(TAG, "Analog1Widget updated.");
            }
        }

        if (widgetManager.isWidgetActive(Analog2Widget.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, Analog2Widget.class);
            if (appWidgetIds.length > 0) {
                new Analog2Widget().onUpdate(context, appWidgetManager, appWidgetIds);
                Log.d(TAG, "Analog2Widget updated.");
            }
        }

        if (widgetManager.isWidgetActive(Analog3Widget.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, Analog3Widget.class);
            if (appWidgetIds.length > 0) {
                new Analog3Widget().onUpdate(context, appWidgetManager, appWidgetIds);
                Log.d(TAG, "Analog3Widget updated.");
            }
        }

        if (widgetManager.isWidgetActive(Analog4Widget.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, Analog4Widget.class);
            if (appWidgetIds.length > 0) {
                new Analog4Widget().onUpdate(context, appWidgetManager, appWidgetIds);
                Log.d(TAG, "Analog4Widget updated.");
            }
        }

        if (widgetManager.isWidgetActive(Analog5Widget.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, Analog5Widget.class);
            if (appWidgetIds.length > 0) {
                new Analog5Widget().onUpdate(context, appWidgetManager, appWidgetIds);
                Log.d(TAG, "Analog5Widget updated.");
            }
        }

        if (widgetManager.isWidgetActive(Analog6Widget.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, Analog6Widget.class);
            if (appWidgetIds.length > 0) {
                new Analog6Widget().onUpdate(context, appWidgetManager, appWidgetIds);
                Log.d(TAG, "Analog6Widget updated.");
            }
        }

        if (widgetManager.isWidgetActive(Analog7Widget.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, Analog7Widget.class);
            if (appWidgetIds.length > 0) {
                new Analog7Widget().onUpdate(context, appWidgetManager, appWidgetIds);
                Log.d(TAG, "Analog7Widget updated.");
            }
        }

        // DigitalOceanClock is imported from the analog_clock package; DigitalHybridClock, checked
        // next, comes from digital_clock.
        if (widgetManager.isWidgetActive(DigitalOceanClock.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, DigitalOceanClock.class);
            if (appWidgetIds.length > 0) {
                new DigitalOceanClock().onUpdate(context, appWidgetManager, appWidgetIds);
                Log.d(TAG, "DigitalOceanClock updated.");
            }
        }

        if (widgetManager.isWidgetActive(DigitalHybridClock.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, DigitalHybridClock.class);
            if (appWidgetIds.length > 0) {
                new DigitalHybridClock().onUpdate(context, appWidgetManager, appWidgetIds);
                Log.d(TAG, "DigitalOceanClock updated.");
            }
        }

        if (widgetManager.isWidgetActive(Analog8Widget.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, Analog8Widget.class);
            if (appWidgetIds.length > 0) {
                new Analog8Widget().onUpdate(context, appWidgetManager, appWidgetIds);
                Log.d(TAG, "Analog8Widget updated.");
            }
        }
        // AnalogTimeWidget and AnalogDateWidget come from the calender package, not from either
        // analog clock package.
        if (widgetManager.isWidgetActive(AnalogTimeWidget.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, AnalogTimeWidget.class);
            if (appWidgetIds.length > 0) {
                new AnalogTimeWidget().onUpdate(context, appWidgetManager, appWidgetIds);
                Log.d(TAG, "AnalogTimeWidget updated.");
            }
        }
        if (widgetManager.isWidgetActive(AnalogDateWidget.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, AnalogDateWidget.class);
            if (appWidgetIds.length > 0) {
                new AnalogDateWidget().onUpdate(context, appWidgetManager, appWidgetIds);
                Log.d(TAG, "AnalogDateWidget updated.");
            }
        }

        // DateWidget2R from the calender package has no non-R sibling in this list.
        if (widgetManager.isWidgetActive(DateWidget2R.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, DateWidget2R.class);
            if (appWidgetIds.length > 0) {
                new DateWidget2R().onUpdate(context, appWidgetManager, appWidgetIds);
                Log.d(TAG, "DateWidget updated.");
            }
        }


        // ClockNTrans3R is checked here, while its non-R sibling ClockNTrans3 appears later among
        // the other ClockNTrans blocks.
        if (widgetManager.isWidgetActive(ClockNTrans3R.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, ClockNTrans3R.class);
            if (appWidgetIds.length > 0) {
                new ClockNTrans3R().onUpdate(context, appWidgetManager, appWidgetIds);
                Log.d(TAG, "ClockNTrans3R updated.");
            }
        }
        if (widgetManager.isWidgetActive(Analog9Widget.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, Analog9Widget.class);
            if (appWidgetIds.length > 0) {
                new Analog9Widget().onUpdate(context, appWidgetManager, appWidgetIds);
                Log.d(TAG, "Analog9Widget updated.");
            }
        }

        if (widgetManager.isWidgetActive(Analog10Widget.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, Analog10Widget.class);
            if (appWidgetIds.length > 0) {
                new Analog10Widget().onUpdate(context, appWidgetManager, appWidgetIds);
                Log.d(TAG, "Analog10Widget updated.");
            }
        }

        // ClockNTrans, ClockNTrans8, ClockNTrans8R and ClockNTransR are four separate
        // calender-package providers, each with its own ComponentName.
        if (widgetManager.isWidgetActive(ClockNTrans.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, ClockNTrans.class);
            if (appWidgetIds.length > 0) {
                new ClockNTrans().onUpdate(context, appWidgetManager, appWidgetIds);
                Log.d(TAG, "ClockNTrans Widget updated.");
            }
        }
        if (widgetManager.isWidgetActive(ClockNTrans8.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, ClockNTrans8.class);
            if (appWidgetIds.length > 0) {
                new ClockNTrans8().onUpdate(context, appWidgetManager, appWidgetIds);
                Log.d(TAG, "ClockNTrans Widget updated.");
            }
        }

        if (widgetManager.isWidgetActive(ClockNTrans8R.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, ClockNTrans8R.class);
            if (appWidgetIds.length > 0) {
                new ClockNTrans8R().onUpdate(context, appWidgetManager, appWidgetIds);
                Log.d(TAG, "ClockNTrans Widget updated.");
            }
        }
        if (widgetManager.isWidgetActive(ClockNTransR.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, ClockNTransR.class);
            if (appWidgetIds.length > 0) {
                new ClockNTransR().onUpdate(context, appWidgetManager, appWidgetIds);
                Log.d(TAG, "ClockNTrans Widget updated.");
            }
        }


        // The CalenderNTrans9 and CalenderNTrans10 providers and their R variants all come from
        // the calender package and are checked one after another.
        if (widgetManager.isWidgetActive(CalenderNTrans9.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, CalenderNTrans9.class);
            if (appWidgetIds.length > 0) {
                new CalenderNTrans9().onUpdate(context, appWidgetManager, appWidgetIds);
                Log.d(TAG, "ClockNTrans2 Widget updated.");
            }
        }

        if (widgetManager.isWidgetActive(CalenderNTrans10.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, CalenderNTrans10.class);
            if (appWidgetIds.length > 0) {
                new CalenderNTrans10().onUpdate(context, appWidgetManager, appWidgetIds);
                Log.d(TAG, "ClockNTrans2 Widget updated.");
            }
        }

         if (widgetManager.isWidgetActive(CalenderNTrans10R.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, CalenderNTrans10R.class);
            if (appWidgetIds.length > 0) {
                new CalenderNTrans10R().onUpdate(context, appWidgetManager, appWidgetIds);
                Log.d(TAG, "ClockNTrans2 Widget updated.");
            }
        }

        if (widgetManager.isWidgetActive(CalenderNTrans9R.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, CalenderNTrans9R.class);
            if (appWidgetIds.length > 0) {
                new CalenderNTrans9R().onUpdate(context, appWidgetManager, appWidgetIds);
                Log.d(TAG, "ClockNTrans2 Widget updated.");
            }
        }
        // DayTimeDigiClock and DayTimeDigiClockR come from digital_clock, although they sit among
        // calender-package blocks.
        if (widgetManager.isWidgetActive(DayTimeDigiClock.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, DayTimeDigiClock.class);
            if (appWidgetIds.length > 0) {
                new DayTimeDigiClock().onUpdate(context, appWidgetManager, appWidgetIds);
                Log.d(TAG, "ClockNTrans2 Widget updated.");
            }
        }
         if (widgetManager.isWidgetActive(DayTimeDigiClockR.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, DayTimeDigiClockR.class);
            if (appWidgetIds.length > 0) {
                new DayTimeDigiClockR().onUpdate(context, appWidgetManager, appWidgetIds);
                Log.d(TAG, "ClockNTrans2 Widget updated.");
            }
        }

        if (widgetManager.isWidgetActive(NewClockDigi9.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, NewClockDigi9.class);
            if (appWidgetIds.length > 0) {
                new NewClockDigi9().onUpdate(context, appWidgetManager, appWidgetIds);
                Log.d(TAG, "ClockNTrans2 Widget updated.");
            }
        }

        if (widgetManager.isWidgetActive(NewClockDigi9R.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, NewClockDigi9R.class);
            if (appWidgetIds.length > 0) {
                new NewClockDigi9R().onUpdate(context, appWidgetManager, appWidgetIds);
                Log.d(TAG, "ClockNTrans2 Widget updated.");
            }
        }
        if (widgetManager.isWidgetActive(ClockNTrans3.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, ClockNTrans3.class);
            if (appWidgetIds.length > 0) {
                new ClockNTrans3().onUpdate(context, appWidgetManager, appWidgetIds);
                Log.d(TAG, "ClockNTrans3 Widget updated.");
            }
        }
        if (widgetManager.isWidgetActive(ClockNTrans4.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, ClockNTrans4.class);
            if (appWidgetIds.length > 0) {
                new ClockNTrans4().onUpdate(context, appWidgetManager, appWidgetIds);
                Log.d(TAG, "ClockNTrans4 Widget updated.");
            }
        }
        if (widgetManager.isWidgetActive(ClockNTrans4R.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, ClockNTrans4R.class);
            if (appWidgetIds.length > 0) {
                new ClockNTrans4R().onUpdate(context, appWidgetManager, appWidgetIds);
                Log.d(TAG, "ClockNTrans4R updated.");
            }
        }
        // CalenderOval from the calender package has no R sibling here.
        if (widgetManager.isWidgetActive(CalenderOval.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, CalenderOval.class);
            if (appWidgetIds.length > 0) {
                new CalenderOval().onUpdate(context, appWidgetManager, appWidgetIds);
                Log.d(TAG, "CalenderOval updated.");
            }
        }

        if (widgetManager.isWidgetActive(ClockNTrans6.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, ClockNTrans6.class);
            if (appWidgetIds.length > 0) {
                new ClockNTrans6().onUpdate(context, appWidgetManager, appWidgetIds);
                Log.d(TAG, "ClockNTrans4 Widget updated.");
            }
        }

         if (widgetManager.isWidgetActive(ClockNTrans6R.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, ClockNTrans6R.class);
            if (appWidgetIds.length > 0) {
                new ClockNTrans6R().onUpdate(context, appWidgetManager, appWidgetIds);
                Log.d(TAG, "ClockNTrans4 Widget updated.");
            }
        }


        // Start of the battery group. The tighter if( and argument spacing from here on is
        // formatting only and does not change behaviour.
        if (widgetManager.isWidgetActive(BatteryWidget1.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, BatteryWidget1.class);
            if(appWidgetIds.length > 0) {
                new BatteryWidget1().onUpdate(context,appWidgetManager,appWidgetIds);
                Log.d(TAG, "BatteryWidget1 updated.");
            }
        }
        if (widgetManager.isWidgetActive(BatteryWidgetEmoji.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, BatteryWidgetEmoji.class);
            if(appWidgetIds.length > 0) {
                new BatteryWidgetEmoji().onUpdate(context,appWidgetManager,appWidgetIds);
                Log.d(TAG, "BatteryWidget updated.");
            }
        }

        // BatteryWidgetEmojiR comes from betttery_res, the package name as spelled in the imports,
        // while BatteryWidgetEmoji comes from battery.
        if (widgetManager.isWidgetActive(BatteryWidgetEmojiR.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, BatteryWidgetEmojiR.class);
            if(appWidgetIds.length > 0) {
                new BatteryWidgetEmojiR().onUpdate(context,appWidgetManager,appWidgetIds);
                Log.d(TAG, "BatteryWidget updated.");
            }
        }

         if (widgetManager.isWidgetActive(BatteryVerticalInfoR.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, BatteryVerticalInfoR.class);
            if(appWidgetIds.length > 0) {
                new BatteryVerticalInfoR().onUpdate(context,appWidgetManager,appWidgetIds);
                Log.d(TAG, "BatteryVerticalInfoR updated.");
            }
        }

        if (widgetManager.isWidgetActive(BatteryWidgetDot.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, BatteryWidgetDot.class);
            if(appWidgetIds.length > 0) {
                new BatteryWidgetDot().onUpdate(context,appWidgetManager,appWidgetIds);
                Log.d(TAG, "BatteryWidgetDot updated.");
            }
        }
        if (widgetManager.isWidgetActive(BatteryWidgetDot5.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, BatteryWidgetDot5.class);
            if(appWidgetIds.length > 0) {
                new BatteryWidgetDot5().onUpdate(context,appWidgetManager,appWidgetIds);
                Log.d(TAG, "BatteryWidgetDot5 updated.");
            }
        }


        if (widgetManager.isWidgetActive(BatteryWidgetDot5R.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, BatteryWidgetDot5R.class);
            if(appWidgetIds.length > 0) {
                new BatteryWidgetDot5R().onUpdate(context,appWidgetManager,appWidgetIds);
                Log.d(TAG, "BatteryWidgetDot5R updated.");
            }
        }
         if (widgetManager.isWidgetActive(BatteryWidgetDotR.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, BatteryWidgetDotR.class);
            if(appWidgetIds.length > 0) {
                new BatteryWidgetDotR().onUpdate(context,appWidgetManager,appWidgetIds);
                Log.d(TAG, "BatteryWidgetDotR updated.");
            }
        }

        // BatteryWithClockR and BatteryWithClockRV are distinct betttery_res classes, and each
        // needs its own lookup.
        if (widgetManager.isWidgetActive(BatteryWithClockR.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, BatteryWithClockR.class);
            if(appWidgetIds.length > 0) {
                new BatteryWithClockR().onUpdate(context,appWidgetManager,appWidgetIds);
                Log.d(TAG, "BatteryWithClockR updated.");
            }
        }

         if (widgetManager.isWidgetActive(BatteryWithClockRV.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, BatteryWithClockRV.class);
            if(appWidgetIds.length > 0) {
                new BatteryWithClockRV().onUpdate(context,appWidgetManager,appWidgetIds);
                Log.d(TAG, "BatteryWithClockR updated.");
            }
        }

        if (widgetManager.isWidgetActive(ClockWithR.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, ClockWithR.class);
            if(appWidgetIds.length > 0) {
                new ClockWithR().onUpdate(context,appWidgetManager,appWidgetIds);
                Log.d(TAG, "ClockWithR updated.");
            }
        }

        if (widgetManager.isWidgetActive(Battery5.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, Battery5.class);
            if(appWidgetIds.length > 0) {
                new Battery5().onUpdate(context,appWidgetManager,appWidgetIds);
                Log.d(TAG, "BatteryDataUsage Widget updated.");
            }
        }
         if (widgetManager.isWidgetActive(Battery5R.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, Battery5R.class);
            if(appWidgetIds.length > 0) {
                new Battery5R().onUpdate(context,appWidgetManager,appWidgetIds);
                Log.d(TAG, "BatteryDataUsage Widget updated.");
            }
        }

        // CounterWidgetRV and TapQuotas come from tap_counter, even though they sit among the
        // battery blocks.
        if (widgetManager.isWidgetActive(CounterWidgetRV.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, CounterWidgetRV.class);
            if(appWidgetIds.length > 0) {
                new CounterWidgetRV().onUpdate(context,appWidgetManager,appWidgetIds);
                Log.d(TAG, "BatteryDataUsage Widget updated.");
            }
        }

        if (widgetManager.isWidgetActive(TapQuotas.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, TapQuotas.class);
            if(appWidgetIds.length > 0) {
                new TapQuotas().onUpdate(context,appWidgetManager,appWidgetIds);
                Log.d(TAG, "BatteryDataUsage Widget updated.");
            }
        }
        if (widgetManager.isWidgetActive(TapQuotasR.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, TapQuotasR.class);
            if(appWidgetIds.length > 0) {
                new TapQuotasR().onUpdate(context,appWidgetManager,appWidgetIds);
                Log.d(TAG, "TapQuotasR Widget updated.");
            }
        }

        if (widgetManager.isWidgetActive(BatteryDataUsageR.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, BatteryDataUsageR.class);
            if(appWidgetIds.length > 0) {
                new BatteryDataUsageR().onUpdate(context,appWidgetManager,appWidgetIds);
                Log.d(TAG, "BatteryDataUsageR updated.");
            }
        }


        // BatteryDataUsage2R from betttery_res has no non-R sibling imported here.
        if (widgetManager.isWidgetActive(BatteryDataUsage2R.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, BatteryDataUsage2R.class);
            if(appWidgetIds.length > 0) {
                new BatteryDataUsage2R().onUpdate(context,appWidgetManager,appWidgetIds);
                Log.d(TAG, "BatteryDataUsageR updated.");
            }
        }

        // OpenTelegramR from apps_res is placed among the battery blocks. Position does not affect
        // how it is refreshed.
        if (widgetManager.isWidgetActive(OpenTelegramR.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, OpenTelegramR.class);
            if(appWidgetIds.length > 0) {
                new OpenTelegramR().onUpdate(context,appWidgetManager,appWidgetIds);
                Log.d(TAG, "OpenTelegramR Widget updated.");
            }
        }

        // Start of the pedometer providers. This class hands them only ids, so any step figure
        // they show comes from inside their own onUpdate.
        if (widgetManager.isWidgetActive(StepCounterWidget.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, StepCounterWidget.class);
            if(appWidgetIds.length > 0) {
                new StepCounterWidget().onUpdate(context,appWidgetManager,appWidgetIds);
                Log.d(TAG, "StepCounterWidget updated.");
            }
        }

        if (widgetManager.isWidgetActive(StepCounterWidgetR.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, StepCounterWidgetR.class);
            if(appWidgetIds.length > 0) {
                new StepCounterWidgetR().onUpdate(context,appWidgetManager,appWidgetIds);
                Log.d(TAG, "StepCounterWidgetR updated.");
            }
        }
        if (widgetManager.isWidgetActive(StepCounterWidget2R.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, StepCounterWidget2R.class);
            if(appWidgetIds.length > 0) {
                new StepCounterWidget2R().onUpdate(context,appWidgetManager,appWidgetIds);
                Log.d(TAG, "StepCounterWidgetR updated.");
            }
        }
        if (widgetManager.isWidgetActive(StepCounterWidget3R.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, StepCounterWidget3R.class);
            if(appWidgetIds.length > 0) {
                new StepCounterWidget3R().onUpdate(context,appWidgetManager,appWidgetIds);
                Log.d(TAG, "StepCounterWidgetR updated.");
            }
        }

        if (widgetManager.isWidgetActive(StepCounterWidget3.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, StepCounterWidget3.class);
            if(appWidgetIds.length > 0) {
                new StepCounterWidget3().onUpdate(context,appWidgetManager,appWidgetIds);
                Log.d(TAG, "StepCounterWidgetR updated.");
            }
        }

         if (widgetManager.isWidgetActive(StepCounterWidget2.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, StepCounterWidget2.class);
            if(appWidgetIds.length > 0) {
                new StepCounterWidget2().onUpdate(context,appWidgetManager,appWidgetIds);
                Log.d(TAG, "StepCounterWidgetR updated.");
            }
        }


        // StepCounterRounded closes the pedometer group and has no R variant in this list.
        if (widgetManager.isWidgetActive(StepCounterRounded.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, StepCounterRounded.class);
            if(appWidgetIds.length > 0) {
                new StepCounterRounded().onUpdate(context,appWidgetManager,appWidgetIds);
                Log.d(TAG, "StepCounterRounded updated.");
            }
        }

        // NewClockDigi from digital_clock. Its R variant NewClockDigiR is refreshed near the very
        // end of the pass.
        if (widgetManager.isWidgetActive(NewClockDigi.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, NewClockDigi.class);
            if(appWidgetIds.length > 0) {
                new NewClockDigi().onUpdate(context,appWidgetManager,appWidgetIds);
                Log.d(TAG, "NewClockDigi Widget updated.");
            }
        }

        if (widgetManager.isWidgetActive(NewClockDigi4.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, NewClockDigi4.class);
            if(appWidgetIds.length > 0) {
                new NewClockDigi4().onUpdate(context,appWidgetManager,appWidgetIds);
                Log.d(TAG, "NewClockDigi3 Widget updated.");
            }
        }

        if (widgetManager.isWidgetActive(NewClockDigi7.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, NewClockDigi7.class);
            if(appWidgetIds.length > 0) {
                new NewClockDigi7().onUpdate(context,appWidgetManager,appWidgetIds);
                Log.d(TAG, "NewClockDigi7 updated.");
            }
        }

        if (widgetManager.isWidgetActive(NewClockDigi10.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, NewClockDigi10.class);
            if(appWidgetIds.length > 0) {
                new NewClockDigi10().onUpdate(context,appWidgetManager,appWidgetIds);
                Log.d(TAG, "NewClockDigi7 updated.");
            }
        }


        // WatchBattery and its variants come from the earbuds package and are checked as four
        // independent receivers.
        if (widgetManager.isWidgetActive(WatchBattery.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, WatchBattery.class);
            if(appWidgetIds.length > 0) {
                new WatchBattery().onUpdate(context,appWidgetManager,appWidgetIds);
                Log.d(TAG, "WatchBattery Widget updated.");
            }
        }
         if (widgetManager.isWidgetActive(WatchBatteryR.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, WatchBatteryR.class);
            if(appWidgetIds.length > 0) {
                new WatchBatteryR().onUpdate(context,appWidgetManager,appWidgetIds);
                Log.d(TAG, "WatchBatteryR Widget updated.");
            }
        }
        if (widgetManager.isWidgetActive(WatchBattery2R.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, WatchBattery2R.class);
            if(appWidgetIds.length > 0) {
                new WatchBattery2R().onUpdate(context,appWidgetManager,appWidgetIds);
                Log.d(TAG, "WatchBattery Widget updated.");
            }
        }
        if (widgetManager.isWidgetActive(WatchBattery2.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, WatchBattery2.class);
            if(appWidgetIds.length > 0) {
                new WatchBattery2().onUpdate(context,appWidgetManager,appWidgetIds);
                Log.d(TAG, "WatchBattery Widget updated.");
            }
        }



        if (widgetManager.isWidgetActive(NewClockDigi8.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, NewClockDigi8.class);
            if(appWidgetIds.length > 0) {
                new NewClockDigi8().onUpdate(context,appWidgetManager,appWidgetIds);
                Log.d(TAG, "NewClockDigi8 updated.");
            }
        }

        // The BatteryPercentageWithProgress providers are split between the battery and
        // betttery_res packages.
        if (widgetManager.isWidgetActive(BatteryPercentageWithProgress.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, BatteryPercentageWithProgress.class);
            if(appWidgetIds.length > 0) {
                new BatteryPercentageWithProgress().onUpdate(context,appWidgetManager,appWidgetIds);
                Log.d(TAG, "BatteryPercentageWithProgress Widget updated.");
            }
        }
        if (widgetManager.isWidgetActive(BatteryPercentageWithProgress2.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, BatteryPercentageWithProgress2.class);
            if(appWidgetIds.length > 0) {
                new BatteryPercentageWithProgress2().onUpdate(context,appWidgetManager,appWidgetIds);
                Log.d(TAG, "BatteryPercentageWithProgress Widget updated.");
            }
        }
        if (widgetManager.isWidgetActive(BatteryPercentageWithProgress2R.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, BatteryPercentageWithProgress2R.class);
            if(appWidgetIds.length > 0) {
                new BatteryPercentageWithProgress2R().onUpdate(context,appWidgetManager,appWidgetIds);
                Log.d(TAG, "BatteryPercentageWithProgress Widget updated.");
            }
        }
        if (widgetManager.isWidgetActive(BatteryPercentageWithProgress3R.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, BatteryPercentageWithProgress3R.class);
            if(appWidgetIds.length > 0) {
                new BatteryPercentageWithProgress3R().onUpdate(context,appWidgetManager,appWidgetIds);
                Log.d(TAG, "BatteryPercentageWithProgress Widget updated.");
            }
        }
        if (widgetManager.isWidgetActive(BatteryPercentageWithProgress3.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, BatteryPercentageWithProgress3.class);
            if(appWidgetIds.length > 0) {
                new BatteryPercentageWithProgress3().onUpdate(context,appWidgetManager,appWidgetIds);
                Log.d(TAG, "BatteryPercentageWithProgress Widget updated.");
            }
        }

        if (widgetManager.isWidgetActive(BatteryPercentageWithProgressR.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, BatteryPercentageWithProgressR.class);
            if(appWidgetIds.length > 0) {
                new BatteryPercentageWithProgressR().onUpdate(context,appWidgetManager,appWidgetIds);
                Log.d(TAG, "BatteryPercentageWithProgressR updated.");
            }
        }

        // SearchSquare and SearchBox from search, with SearchBoxR and SearchSquareR from
        // search_res, are each looked up separately.
        if (widgetManager.isWidgetActive(SearchSquare.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, SearchSquare.class);
            if(appWidgetIds.length > 0) {
                new SearchSquare().onUpdate(context,appWidgetManager,appWidgetIds);
                Log.d(TAG, "SearchOval Widget updated.");
            }
        }
        if (widgetManager.isWidgetActive(SearchBox.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, SearchBox.class);
            if(appWidgetIds.length > 0) {
                new SearchBox().onUpdate(context,appWidgetManager,appWidgetIds);
                Log.d(TAG, "SearchOval Widget updated.");
            }
        }

        if (widgetManager.isWidgetActive(SearchBoxR.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, SearchBoxR.class);
            if(appWidgetIds.length > 0) {
                new SearchBoxR().onUpdate(context,appWidgetManager,appWidgetIds);
                Log.d(TAG, "SearchOval Widget updated.");
            }
        }
        if (widgetManager.isWidgetActive(BatteryVerticalInfo.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, BatteryVerticalInfo.class);
            if(appWidgetIds.length > 0) {
                new BatteryVerticalInfo().onUpdate(context,appWidgetManager,appWidgetIds);
                Log.d(TAG, "BatteryVertical Widget updated.");
            }
        }

        if (widgetManager.isWidgetActive(SearchSquareR.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, SearchSquareR.class);
            if(appWidgetIds.length > 0) {
                new SearchSquareR().onUpdate(context,appWidgetManager,appWidgetIds);
                Log.d(TAG, "SearchSquareR updated.");
            }
        }

        // Start of the custom-package launcher and name providers, with NameWidgetRWithAppLauncher
        // first.
        if (widgetManager.isWidgetActive(NameWidgetRWithAppLauncher.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, NameWidgetRWithAppLauncher.class);
            if(appWidgetIds.length > 0) {
                new NameWidgetRWithAppLauncher().onUpdate(context,appWidgetManager,appWidgetIds);
                Log.d(TAG, "NameWidgetRWithAppLauncher updated.");
            }
        }

         if (widgetManager.isWidgetActive(SocialIconsWidget.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, SocialIconsWidget.class);
            if(appWidgetIds.length > 0) {
                new SocialIconsWidget().onUpdate(context,appWidgetManager,appWidgetIds);
                Log.d(TAG, "NameWidgetRWithAppLauncher updated.");
            }
        }

        if (widgetManager.isWidgetActive(SocialIconsWidget2.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, SocialIconsWidget2.class);
            if(appWidgetIds.length > 0) {
                new SocialIconsWidget2().onUpdate(context,appWidgetManager,appWidgetIds);
                Log.d(TAG, "NameWidgetRWithAppLauncher updated.");
            }
        }

        // AppLauncherWidgetProviderResp and AppLauncherWidgetProviderRN are separate
        // custom-package receivers.
        if (widgetManager.isWidgetActive(AppLauncherWidgetProviderResp.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, AppLauncherWidgetProviderResp.class);
            if(appWidgetIds.length > 0) {
                new AppLauncherWidgetProviderResp().onUpdate(context,appWidgetManager,appWidgetIds);
                Log.d(TAG, "AppLauncherWidgetProvider updated.");
            }
        }

        if (widgetManager.isWidgetActive(NameWidgetWithCustomAppLauncher.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, NameWidgetWithCustomAppLauncher.class);
            if(appWidgetIds.length > 0) {
                new NameWidgetWithCustomAppLauncher().onUpdate(context,appWidgetManager,appWidgetIds);
                Log.d(TAG, "NameWidgetWithCustomAppLauncher updated.");
            }
        }

        if (widgetManager.isWidgetActive(AppLauncherWidgetProviderRN.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, AppLauncherWidgetProviderRN.class);
            if(appWidgetIds.length > 0) {
                new AppLauncherWidgetProviderRN().onUpdate(context,appWidgetManager,appWidgetIds);
                Log.d(TAG, "AppLauncherWidgetProviderR updated.");
            }
        }

        // NoteWidget and NoteWidgetR from creative are checked back to back.
        if (widgetManager.isWidgetActive(NoteWidget.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, NoteWidget.class);
            if(appWidgetIds.length > 0) {
                new NoteWidget().onUpdate(context,appWidgetManager,appWidgetIds);
                Log.d(TAG, "NoteWidget updated.");
            }
        }
        if (widgetManager.isWidgetActive(NoteWidgetR.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, NoteWidgetR.class);
            if(appWidgetIds.length > 0) {
                new NoteWidgetR().onUpdate(context,appWidgetManager,appWidgetIds);
                Log.d(TAG, "NoteWidgetR updated.");
            }
        }

         if (widgetManager.isWidgetActive(TodoListWidgetProviderR.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, TodoListWidgetProviderR.class);
            if(appWidgetIds.length > 0) {
                new TodoListWidgetProviderR().onUpdate(context,appWidgetManager,appWidgetIds);
                Log.d(TAG, "TodoListWidgetProviderR updated.");
            }
        }
        // Calander01Widget, from the calender package, is the non-R sibling of Calander01WidgetR
        // near the top of the pass.
        if (widgetManager.isWidgetActive(Calander01Widget.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, Calander01Widget.class);
            if(appWidgetIds.length > 0) {
                new Calander01Widget().onUpdate(context,appWidgetManager,appWidgetIds);
                Log.d(TAG, "Calendar01Widget updated.");
            }
        }
        if (widgetManager.isWidgetActive(BatteryWidgetR.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, BatteryWidgetR.class);
            if(appWidgetIds.length > 0) {
                new BatteryWidgetR().onUpdate(context,appWidgetManager,appWidgetIds);
                Log.d(TAG, "BatteryWidgetR updated.");
            }
        }
         if (widgetManager.isWidgetActive(BatteryWidget1R.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, BatteryWidget1R.class);
            if(appWidgetIds.length > 0) {
                new BatteryWidget1R().onUpdate(context,appWidgetManager,appWidgetIds);
                Log.d(TAG, "BatteryWidget1R updated.");
            }
        }
           // BatteryProgressR and BatteryProgress2R come from betttery_res and have no non-R
           // siblings imported.
           if (widgetManager.isWidgetActive(BatteryProgressR.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, BatteryProgressR.class);
            if(appWidgetIds.length > 0) {
                new BatteryProgressR().onUpdate(context,appWidgetManager,appWidgetIds);
                Log.d(TAG, "BatteryWidget1R updated.");
            }
        }
         if (widgetManager.isWidgetActive(BatteryProgress2R.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, BatteryProgress2R.class);
            if(appWidgetIds.length > 0) {
                new BatteryProgress2R().onUpdate(context,appWidgetManager,appWidgetIds);
                Log.d(TAG, "BatteryWidget1R updated.");
            }
        }

        // ShapeClock and the ShapeClockYou variants come from digital_clock.
        if (widgetManager.isWidgetActive(ShapeClock.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, ShapeClock.class);
            if(appWidgetIds.length > 0) {
                new ShapeClock().onUpdate(context,appWidgetManager,appWidgetIds);
                Log.d(TAG, "ShapeClock Widget updated.");
            }
        }

        if (widgetManager.isWidgetActive(ShapeClockYou.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, ShapeClockYou.class);
            if(appWidgetIds.length > 0) {
                new ShapeClockYou().onUpdate(context,appWidgetManager,appWidgetIds);
                Log.d(TAG, "ShapeClockYou Widget updated.");
            }
        }
        if (widgetManager.isWidgetActive(ShapeClockYou2.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, ShapeClockYou2.class);
            if(appWidgetIds.length > 0) {
                new ShapeClockYou2().onUpdate(context,appWidgetManager,appWidgetIds);
                Log.d(TAG, "ShapeClockYou Widget updated.");
            }
        }
        // ClockPhotoWidget and ClockPhotoWidgetR from digital_clock are refreshed through the same
        // direct call as every other clock.
        if (widgetManager.isWidgetActive(ClockPhotoWidget.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, ClockPhotoWidget.class);
            if(appWidgetIds.length > 0) {
                new ClockPhotoWidget().onUpdate(context,appWidgetManager,appWidgetIds);
                Log.d(TAG, "ShapeClockYou Widget updated.");
            }
        }
        if (widgetManager.isWidgetActive(ClockPhotoWidgetR.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, ClockPhotoWidgetR.class);
            if(appWidgetIds.length > 0) {
                new ClockPhotoWidgetR().onUpdate(context,appWidgetManager,appWidgetIds);
                Log.d(TAG, "ShapeClockYou Widget updated.");
            }
        }

        if (widgetManager.isWidgetActive(ShapeClockYou2R.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, ShapeClockYou2R.class);
            if(appWidgetIds.length > 0) {
                new ShapeClockYou2R().onUpdate(context,appWidgetManager,appWidgetIds);
                Log.d(TAG, "ShapeClockYou Widget updated.");
            }
        }
         if (widgetManager.isWidgetActive(ShapeClockYouR.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, ShapeClockYouR.class);
            if(appWidgetIds.length > 0) {
                new ShapeClockYouR().onUpdate(context,appWidgetManager,appWidgetIds);
                Log.d(TAG, "ShapeClockYouR updated.");
            }
        }
        // Start of the photos providers. PhotoCustom, PhotoCustomDuplicate and PhotoCustomRounded
        // each have their own receiver and ids.
        if (widgetManager.isWidgetActive(PhotoCustom.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, PhotoCustom.class);
            if(appWidgetIds.length > 0) {
                new PhotoCustom().onUpdate(context,appWidgetManager,appWidgetIds);
                Log.d(TAG, "PhotoCircle Widget updated.");
            }
        }

        if (widgetManager.isWidgetActive(PhotoCustomDuplicate.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, PhotoCustomDuplicate.class);
            if(appWidgetIds.length > 0) {
                new PhotoCustomDuplicate().onUpdate(context,appWidgetManager,appWidgetIds);
                Log.d(TAG, "PhotoCustomDuplicateR Widget updated.");
            }
        }

          if (widgetManager.isWidgetActive(PhotoCustomRounded.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, PhotoCustomRounded.class);
            if(appWidgetIds.length > 0) {
                new PhotoCustomRounded().onUpdate(context,appWidgetManager,appWidgetIds);
                Log.d(TAG, "PhotoCustomRoundedR Widget updated.");
            }
        }

        if (widgetManager.isWidgetActive(PhotoLoveSquare.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, PhotoLoveSquare.class);
            if(appWidgetIds.length > 0) {
                new PhotoLoveSquare().onUpdate(context,appWidgetManager,appWidgetIds);
                Log.d(TAG, "PhotoLoveSquare Widget updated.");
            }
        }
         // PhotoLoveSquareR comes from photos_res; PhotoLoveSquare, just above, comes from photos.
         if (widgetManager.isWidgetActive(PhotoLoveSquareR.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, PhotoLoveSquareR.class);
            if(appWidgetIds.length > 0) {
                new PhotoLoveSquareR().onUpdate(context,appWidgetManager,appWidgetIds);
                Log.d(TAG, "PhotoLoveSquare Widget updated.");
            }
        }

          // NameWidgetR is imported from photos_res.
          if (widgetManager.isWidgetActive(NameWidgetR.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, NameWidgetR.class);
            if(appWidgetIds.length > 0) {
                new NameWidgetR().onUpdate(context,appWidgetManager,appWidgetIds);
                Log.d(TAG, "NameWidgetR updated.");
            }
        }


        // Start of the earbuds battery providers and their R variants, all from the earbuds
        // package.
        if (widgetManager.isWidgetActive(EarBudsBattery.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, EarBudsBattery.class);
            if(appWidgetIds.length > 0) {
                new EarBudsBattery().onUpdate(context,appWidgetManager,appWidgetIds);
                Log.d(TAG, "EarBudsBattery Widget updated.");
            }
        }


        if (widgetManager.isWidgetActive(EarBudsBattery2R.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, EarBudsBattery2R.class);
            if(appWidgetIds.length > 0) {
                new EarBudsBattery2R().onUpdate(context,appWidgetManager,appWidgetIds);
                Log.d(TAG, "EarBudsBattery2R updated.");
            }
        }
        if (widgetManager.isWidgetActive(EarBudsBattery3R.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, EarBudsBattery3R.class);
            if(appWidgetIds.length > 0) {
                new EarBudsBattery3R().onUpdate(context,appWidgetManager,appWidgetIds);
                Log.d(TAG, "EarBudsBattery2R updated.");
            }
        }

        if (widgetManager.isWidgetActive(EarBudsBattery3.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, EarBudsBattery3.class);
            if(appWidgetIds.length > 0) {
                new EarBudsBattery3().onUpdate(context,appWidgetManager,appWidgetIds);
                Log.d(TAG, "EarBudsBattery2R updated.");
            }
        }
        if (widgetManager.isWidgetActive(EarBudsBatteryR.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, EarBudsBatteryR.class);
            if(appWidgetIds.length > 0) {
                new EarBudsBatteryR().onUpdate(context,appWidgetManager,appWidgetIds);
                Log.d(TAG, "EarBudsBatteryR updated.");
            }
        }

        if (widgetManager.isWidgetActive(EarBudsBattery2.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, EarBudsBattery2.class);
            if(appWidgetIds.length > 0) {
                new EarBudsBattery2().onUpdate(context,appWidgetManager,appWidgetIds);
                Log.d(TAG, "EarBudsBattery2 Widget updated.");
            }
        }

        // Start of the folder providers. Each folder layout is a separate receiver class.
        if (widgetManager.isWidgetActive(FolderWidget.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, FolderWidget.class);
            if(appWidgetIds.length > 0) {
                new FolderWidget().onUpdate(context,appWidgetManager,appWidgetIds);
                Log.d(TAG, "FolderWidget updated.");
            }
        }
         if (widgetManager.isWidgetActive(FolderWidgetR.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, FolderWidgetR.class);
            if(appWidgetIds.length > 0) {
                new FolderWidgetR().onUpdate(context,appWidgetManager,appWidgetIds);
                Log.d(TAG, "FolderWidgetR updated.");
            }
        }

        if (widgetManager.isWidgetActive(FolderSquareR.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, FolderSquareR.class);
            if(appWidgetIds.length > 0) {
                new FolderSquareR().onUpdate(context,appWidgetManager,appWidgetIds);
                Log.d(TAG, "FolderWidgetR updated.");
            }
        }
        if (widgetManager.isWidgetActive(FolderSquare.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, FolderSquare.class);
            if(appWidgetIds.length > 0) {
                new FolderSquare().onUpdate(context,appWidgetManager,appWidgetIds);
                Log.d(TAG, "FolderWidgetR updated.");
            }
        }
         if (widgetManager.isWidgetActive(FolderWidgetVertical.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, FolderWidgetVertical.class);
            if(appWidgetIds.length > 0) {
                new FolderWidgetVertical().onUpdate(context,appWidgetManager,appWidgetIds);
                Log.d(TAG, "FolderWidgetR updated.");
            }
        }

        if (widgetManager.isWidgetActive(FolderWidgetLargeR.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, FolderWidgetLargeR.class);
            if(appWidgetIds.length > 0) {
                new FolderWidgetLargeR().onUpdate(context,appWidgetManager,appWidgetIds);
                Log.d(TAG, "FolderWidgetR updated.");
            }
        }
         if (widgetManager.isWidgetActive(FolderWidgetRounded.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, FolderWidgetRounded.class);
            if(appWidgetIds.length > 0) {
                new FolderWidgetRounded().onUpdate(context,appWidgetManager,appWidgetIds);
                Log.d(TAG, "FolderWidgetRounded updated.");
            }
        }
        if (widgetManager.isWidgetActive(FolderWidgetRounded.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, FolderWidgetRounded.class);
            if(appWidgetIds.length > 0) {
                new FolderWidgetRounded().onUpdate(context,appWidgetManager,appWidgetIds);
                Log.d(TAG, "FolderWidgetRounded updated.");
            }
        }

        // TicTacToeWidget, from the game package, is checked here, away from the other game blocks
        // near the top. The order has no effect.
        if (widgetManager.isWidgetActive(TicTacToeWidget.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, TicTacToeWidget.class);
            if(appWidgetIds.length > 0) {
                new TicTacToeWidget().onUpdate(context,appWidgetManager,appWidgetIds);
                Log.d(TAG, "TicTacToeWidget updated.");
            }
        }


        // DigitalAnalogNew and DigitalAnalogNewR from digital_clock.
        if (widgetManager.isWidgetActive(DigitalAnalogNew.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, DigitalAnalogNew.class);
            if(appWidgetIds.length > 0) {
                new DigitalAnalogNew().onUpdate(context,appWidgetManager,appWidgetIds);
                Log.d(TAG, "DigitalAnalogNew Widget updated.");
            }
        }


        if (widgetManager.isWidgetActive(DigitalAnalogNewR.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, DigitalAnalogNewR.class);
            if(appWidgetIds.length > 0) {
                new DigitalAnalogNewR().onUpdate(context,appWidgetManager,appWidgetIds);
                Log.d(TAG, "DigitalAnalogNewR updated.");
            }
        }


        // Start of the compass providers. This pass gives each a single onUpdate call, and nothing
        // here schedules further calls.
        if (widgetManager.isWidgetActive(CompassWidgetLarge.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, CompassWidgetLarge.class);
            if(appWidgetIds.length > 0) {
                new CompassWidgetLarge().onUpdate(context,appWidgetManager,appWidgetIds);
                Log.d(TAG, "CompassWidget updated.");
            }
        }
        if (widgetManager.isWidgetActive(CompassWidgetLarge2.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, CompassWidgetLarge2.class);
            if(appWidgetIds.length > 0) {
                new CompassWidgetLarge2().onUpdate(context,appWidgetManager,appWidgetIds);
                Log.d(TAG, "CompassWidget2 updated.");
            }
        }
        if (widgetManager.isWidgetActive(CompassWidgetLargeR.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, CompassWidgetLargeR.class);
            if(appWidgetIds.length > 0) {
                new CompassWidgetLargeR().onUpdate(context,appWidgetManager,appWidgetIds);
                Log.d(TAG, "CompassWidgetLargeR updated.");
            }
        }
        if (widgetManager.isWidgetActive(CompassWidgetLarge2R.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, CompassWidgetLarge2R.class);
            if(appWidgetIds.length > 0) {
                new CompassWidgetLarge2R().onUpdate(context,appWidgetManager,appWidgetIds);
                Log.d(TAG, "CompassWidgetLargeR updated.");
            }
        }
        // ContactWidgetProvider2R and the ThreeContactWidget classes come from the creative
        // package.
        if (widgetManager.isWidgetActive(ContactWidgetProvider2R.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, ContactWidgetProvider2R.class);
            if(appWidgetIds.length > 0) {
                new ContactWidgetProvider2R().onUpdate(context,appWidgetManager,appWidgetIds);
                Log.d(TAG, "ContactWidgetProvider2R updated.");
            }
        }
        if (widgetManager.isWidgetActive(ThreeContactWidgetR.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, ThreeContactWidgetR.class);
            if(appWidgetIds.length > 0) {
                new ThreeContactWidgetR().onUpdate(context,appWidgetManager,appWidgetIds);
                Log.d(TAG, "ContactWidgetProvider2R updated.");
            }
        }
        if (widgetManager.isWidgetActive(ThreeContactWidget4.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, ThreeContactWidget4.class);
            if(appWidgetIds.length > 0) {
                new ThreeContactWidget4().onUpdate(context,appWidgetManager,appWidgetIds);
                Log.d(TAG, "ContactWidgetProvider2R updated.");
            }
        }

        if (widgetManager.isWidgetActive(ContactWidgetProvider3R.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, ContactWidgetProvider3R.class);
            if(appWidgetIds.length > 0) {
                new ContactWidgetProvider3R().onUpdate(context,appWidgetManager,appWidgetIds);
                Log.d(TAG, "ContactWidgetProvider3R updated.");
            }
        }

         if (widgetManager.isWidgetActive(ContactWidgetProvider4R.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, ContactWidgetProvider4R.class);
            if(appWidgetIds.length > 0) {
                new ContactWidgetProvider4R().onUpdate(context,appWidgetManager,appWidgetIds);
                Log.d(TAG, "ContactWidgetProvider4R updated.");
            }
        }
         if (widgetManager.isWidgetActive(ContactWidgetProvider4R.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, ContactWidgetProvider4R.class);
            if(appWidgetIds.length > 0) {
                new ContactWidgetProvider4R().onUpdate(context,appWidgetManager,appWidgetIds);
                Log.d(TAG, "ContactWidgetProvider4R updated.");
            }
        }

        if (widgetManager.isWidgetActive(ContactWidgetProvider4.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, ContactWidgetProvider4.class);
            if(appWidgetIds.length > 0) {
                new ContactWidgetProvider4().onUpdate(context,appWidgetManager,appWidgetIds);
                Log.d(TAG, "ContactWidgetProvider3R updated.");
            }
        }
        // ScreenTimeWidget and ScreenTimeWidgetR from creative. Whatever usage figure they display
        // is computed inside their own onUpdate.
        if (widgetManager.isWidgetActive(ScreenTimeWidget.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, ScreenTimeWidget.class);
            if(appWidgetIds.length > 0) {
                new ScreenTimeWidget().onUpdate(context,appWidgetManager,appWidgetIds);
                Log.d(TAG, "ScreenTimeWidget updated.");
            }
        }

        if (widgetManager.isWidgetActive(ScreenTimeWidgetR.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, ScreenTimeWidgetR.class);
            if(appWidgetIds.length > 0) {
                new ScreenTimeWidgetR().onUpdate(context,appWidgetManager,appWidgetIds);
                Log.d(TAG, "ScreenTimeWidgetR updated.");
            }
        }

        // Start of the weather providers. Because onUpdate is called synchronously, a provider
        // that blocks inside it delays every block after it in this pass.
        if (widgetManager.isWidgetActive(WeatherWidgetProvider.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, WeatherWidgetProvider.class);
            if(appWidgetIds.length > 0) {
                new WeatherWidgetProvider().onUpdate(context,appWidgetManager,appWidgetIds);
                Log.d(TAG, "WeatherWidgetProvider Widget updated.");
            }
        }
        if (widgetManager.isWidgetActive(WeatherWidgetProviderR.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, WeatherWidgetProviderR.class);
            if(appWidgetIds.length > 0) {
                new WeatherWidgetProviderR().onUpdate(context,appWidgetManager,appWidgetIds);
                Log.d(TAG, "WeatherWidgetProvider Widget updated.");
            }
        }

        // WeatherLong is imported from weather_res despite having no R suffix.
        if (widgetManager.isWidgetActive(WeatherLong.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, WeatherLong.class);
            if(appWidgetIds.length > 0) {
                new WeatherLong().onUpdate(context,appWidgetManager,appWidgetIds);
                Log.d(TAG, "WeatherWidgetProvider Widget updated.");
            }
        }


        if (widgetManager.isWidgetActive(WeatherSimpleProvider.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, WeatherSimpleProvider.class);
            if(appWidgetIds.length > 0) {
                new WeatherSimpleProvider().onUpdate(context,appWidgetManager,appWidgetIds);
                Log.d(TAG, "WeatherSimpleProvider Widget updated.");
            }
        }
         if (widgetManager.isWidgetActive(WeatherSimpleProviderR.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, WeatherSimpleProviderR.class);
            if(appWidgetIds.length > 0) {
                new WeatherSimpleProviderR().onUpdate(context,appWidgetManager,appWidgetIds);
                Log.d(TAG, "WeatherSimpleProvider Widget updated.");
            }
        }

        if (widgetManager.isWidgetActive(LocationAndWeatherWidgetR.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, LocationAndWeatherWidgetR.class);
            if(appWidgetIds.length > 0) {
                new LocationAndWeatherWidgetR().onUpdate(context,appWidgetManager,appWidgetIds);
                Log.d(TAG, "LocationAndWeatherWidget updated.");
            }
        }

         if (widgetManager.isWidgetActive(LocationAndWeatherWidget.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, LocationAndWeatherWidget.class);
            if(appWidgetIds.length > 0) {
                new LocationAndWeatherWidget().onUpdate(context,appWidgetManager,appWidgetIds);
                Log.d(TAG, "LocationAndWeatherWidget updated.");
            }
        }

        if (widgetManager.isWidgetActive(WindSpeedProvider.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, WindSpeedProvider.class);
            if(appWidgetIds.length > 0) {
                new WindSpeedProvider().onUpdate(context,appWidgetManager,appWidgetIds);
                Log.d(TAG, "WindSpeedProvider Widget updated.");
            }
        }

        if (widgetManager.isWidgetActive(WeatherOvalR.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, WeatherOvalR.class);
            if(appWidgetIds.length > 0) {
                new WeatherOvalR().onUpdate(context,appWidgetManager,appWidgetIds);
                Log.d(TAG, "WindSpeedProvider Widget updated.");
            }
        }

        if (widgetManager.isWidgetActive(TodayWeatherWidget.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, TodayWeatherWidget.class);
            if(appWidgetIds.length > 0) {
                new TodayWeatherWidget().onUpdate(context,appWidgetManager,appWidgetIds);
                Log.d(TAG, "TodayWeatherWidget updated.");
            }
        }

        if (widgetManager.isWidgetActive(TodayWeatherWidgetR.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, TodayWeatherWidgetR.class);
            if(appWidgetIds.length > 0) {
                new TodayWeatherWidgetR().onUpdate(context,appWidgetManager,appWidgetIds);
                Log.d(TAG, "TodayWeatherWidget updated.");
            }
        }
        // WifiWidgetProviderR, from small_system_res, is placed among the weather blocks. Position
        // does not change how it is refreshed.
        if (widgetManager.isWidgetActive(WifiWidgetProviderR.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, WifiWidgetProviderR.class);
            if(appWidgetIds.length > 0) {
                new WifiWidgetProviderR().onUpdate(context,appWidgetManager,appWidgetIds);
                Log.d(TAG, "WifiWidgetProviderR updated.");
            }
        }
 // SimpleWeatherShape from weather and SimpleWeatherShapeR from weather_res.
 if (widgetManager.isWidgetActive(SimpleWeatherShape.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, SimpleWeatherShape.class);
            if(appWidgetIds.length > 0) {
                new SimpleWeatherShape().onUpdate(context,appWidgetManager,appWidgetIds);
                Log.d(TAG, "SimpleWeatherShape Widget updated.");
            }
        }

         if (widgetManager.isWidgetActive(SimpleWeatherShapeR.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, SimpleWeatherShapeR.class);
            if(appWidgetIds.length > 0) {
                new SimpleWeatherShapeR().onUpdate(context,appWidgetManager,appWidgetIds);
                Log.d(TAG, "SimpleWeatherShape Widget updated.");
            }
        }
        if (widgetManager.isWidgetActive(WeatherConditionRounded.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, WeatherConditionRounded.class);
            if(appWidgetIds.length > 0) {
                new WeatherConditionRounded().onUpdate(context,appWidgetManager,appWidgetIds);
                Log.d(TAG, "SimpleWeatherShape Widget updated.");
            }
        }
        if (widgetManager.isWidgetActive(WeatherConditionRoundedR.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, WeatherConditionRoundedR.class);
            if(appWidgetIds.length > 0) {
                new WeatherConditionRoundedR().onUpdate(context,appWidgetManager,appWidgetIds);
                Log.d(TAG, "SimpleWeatherShape Widget updated.");
            }
        }

        // HumidityWidget and HumidityWidgetR are separate receivers, each with its own id list.
        if (widgetManager.isWidgetActive(HumidityWidget.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, HumidityWidget.class);
            if(appWidgetIds.length > 0) {
                new HumidityWidget().onUpdate(context,appWidgetManager,appWidgetIds);
                Log.d(TAG, "HumidityWidget updated.");
            }
        }
        if (widgetManager.isWidgetActive(HumidityWidgetR.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, HumidityWidgetR.class);
            if(appWidgetIds.length > 0) {
                new HumidityWidgetR().onUpdate(context,appWidgetManager,appWidgetIds);
                Log.d(TAG, "HumidityWidget updated.");
            }
        }

         if (widgetManager.isWidgetActive(Weather3dayForecastProvider.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, Weather3dayForecastProvider.class);
            if(appWidgetIds.length > 0) {
                new Weather3dayForecastProvider().onUpdate(context,appWidgetManager,appWidgetIds);
                Log.d(TAG, "Weather3dayForecastProvider Widget updated.");
            }
        }
         if (widgetManager.isWidgetActive(Weather3dayForecastProviderR.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, Weather3dayForecastProviderR.class);
            if(appWidgetIds.length > 0) {
                new Weather3dayForecastProviderR().onUpdate(context,appWidgetManager,appWidgetIds);
                Log.d(TAG, "Weather3dayForecastProvider Widget updated.");
            }
        }
        // SunTimesProvider2 and SunTimesProvider2R end the weather group.
        if (widgetManager.isWidgetActive(SunTimesProvider2.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, SunTimesProvider2.class);
            if(appWidgetIds.length > 0) {
                new SunTimesProvider2().onUpdate(context,appWidgetManager,appWidgetIds);
                Log.d(TAG, "SunTimesProvider Widget updated.");
            }
        }
        if (widgetManager.isWidgetActive(SunTimesProvider2R.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, SunTimesProvider2R.class);
            if(appWidgetIds.length > 0) {
                new SunTimesProvider2R().onUpdate(context,appWidgetManager,appWidgetIds);
                Log.d(TAG, "SunTimesProvider Widget updated.");
            }
        }
        // ScreenTimeWidgetEmoji and the ScreenTimeWidgetEmoji2 variants come from the creative
        // package.
        if (widgetManager.isWidgetActive(ScreenTimeWidgetEmoji.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, ScreenTimeWidgetEmoji.class);
            if(appWidgetIds.length > 0) {
                new ScreenTimeWidgetEmoji().onUpdate(context,appWidgetManager,appWidgetIds);
                Log.d(TAG, "ScreenTimeWidgetEmoji updated.");
            }
        }
        if (widgetManager.isWidgetActive(ScreenTimeWidgetEmoji2R.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, ScreenTimeWidgetEmoji2R.class);
            if(appWidgetIds.length > 0) {
                new ScreenTimeWidgetEmoji2R().onUpdate(context,appWidgetManager,appWidgetIds);
                Log.d(TAG, "ScreenTimeWidgetEmojiR updated.");
            }
        }
        if (widgetManager.isWidgetActive(ScreenTimeWidgetEmoji2.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, ScreenTimeWidgetEmoji2.class);
            if(appWidgetIds.length > 0) {
                new ScreenTimeWidgetEmoji2().onUpdate(context,appWidgetManager,appWidgetIds);
                Log.d(TAG, "ScreenTimeWidgetEmojiR updated.");
            }
        }
         // CalendarWidgetProvider and CalendarWidgetProviderR come from the calender package.
         if (widgetManager.isWidgetActive(CalendarWidgetProvider.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, CalendarWidgetProvider.class);
            if(appWidgetIds.length > 0) {
                new CalendarWidgetProvider().onUpdate(context,appWidgetManager,appWidgetIds);
                Log.d(TAG, "CalendarWidgetProvider updated.");
            }
        }

         if (widgetManager.isWidgetActive(CalendarWidgetProviderR.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, CalendarWidgetProviderR.class);
            if(appWidgetIds.length > 0) {
                new CalendarWidgetProviderR().onUpdate(context,appWidgetManager,appWidgetIds);
                Log.d(TAG, "CalendarWidgetProviderR updated.");
            }
        }

        // QuotesWidget and QuotesWidgetR come from quotes_and_facts.
        if (widgetManager.isWidgetActive(QuotesWidget.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, QuotesWidget.class);
            if(appWidgetIds.length > 0) {
                new QuotesWidget().onUpdate(context,appWidgetManager,appWidgetIds);
                Log.d(TAG, "QuotesWidget updated.");
            }
        }

         if (widgetManager.isWidgetActive(QuotesWidgetR.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, QuotesWidgetR.class);
            if(appWidgetIds.length > 0) {
                new QuotesWidgetR().onUpdate(context,appWidgetManager,appWidgetIds);
                Log.d(TAG, "QuotesWidgetR updated.");
            }
        }

        // Start of the music providers. MusicSmall is from music, and MusicSmallR is from
        // music_res.
        if (widgetManager.isWidgetActive(MusicSmall.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, MusicSmall.class);
            if(appWidgetIds.length > 0) {
                new MusicSmall().onUpdate(context,appWidgetManager,appWidgetIds);
                Log.d(TAG, "MusicSmall Widget updated.");
            }
        }

        if (widgetManager.isWidgetActive(MusicSmallR.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, MusicSmallR.class);
            if(appWidgetIds.length > 0) {
                new MusicSmallR().onUpdate(context,appWidgetManager,appWidgetIds);
                Log.d(TAG, "MusicSmall Widget updated.");
            }
        }

        if (widgetManager.isWidgetActive(MusicSimple.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, MusicSimple.class);
            if(appWidgetIds.length > 0) {
                new MusicSimple().onUpdate(context,appWidgetManager,appWidgetIds);
                Log.d(TAG, "MusicSimple Widget updated.");
            }
        }
         if (widgetManager.isWidgetActive(MusicSimple2.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, MusicSimple2.class);
            if(appWidgetIds.length > 0) {
                new MusicSimple2().onUpdate(context,appWidgetManager,appWidgetIds);
                Log.d(TAG, "MusicSimple Widget updated.");
            }
        }

        if (widgetManager.isWidgetActive(MusicSimple2R.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, MusicSimple2R.class);
            if(appWidgetIds.length > 0) {
                new MusicSimple2R().onUpdate(context,appWidgetManager,appWidgetIds);
                Log.d(TAG, "MusicSimple Widget updated.");
            }
        }



      // MusicSmallWidget is imported from a package named app.musicwidget. The lookup still uses
      // this app's package from the context, so the class must be registered as this app's
      // receiver.
      if (widgetManager.isWidgetActive(MusicSmallWidget.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, MusicSmallWidget.class);
            if(appWidgetIds.length > 0) {
                new MusicSmallWidget().onUpdate(context,appWidgetManager,appWidgetIds);
                Log.d(TAG, "MusicSimple Widget updated.");
            }
        }

        if (widgetManager.isWidgetActive(MusicSimpleR.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, MusicSimpleR.class);
            if(appWidgetIds.length > 0) {
                new MusicSimpleR().onUpdate(context,appWidgetManager,appWidgetIds);
                Log.d(TAG, "MusicSimple Widget updated.");
            }
        }
        // MusicOval is imported from music_res despite having no R suffix.
        if (widgetManager.isWidgetActive(MusicOval.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, MusicOval.class);
            if(appWidgetIds.length > 0) {
                new MusicOval().onUpdate(context,appWidgetManager,appWidgetIds);
                Log.d(TAG, "MusicSimple Widget updated.");
            }
        }

        // MusicDisk from music and MusicDiskR from music_res.
        if (widgetManager.isWidgetActive(MusicDisk.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, MusicDisk.class);
            if(appWidgetIds.length > 0) {
                new MusicDisk().onUpdate(context,appWidgetManager,appWidgetIds);
                Log.d(TAG, "MuwsicDisk Widget updated.");
            }
        }
        if (widgetManager.isWidgetActive(MusicDiskR.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, MusicDiskR.class);
            if(appWidgetIds.length > 0) {
                new MusicDiskR().onUpdate(context,appWidgetManager,appWidgetIds);
                Log.d(TAG, "MuwsicDisk Widget updated.");
            }
        }
         if (widgetManager.isWidgetActive(MusicBarR.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, MusicBarR.class);
            if(appWidgetIds.length > 0) {
                new MusicBarR().onUpdate(context,appWidgetManager,appWidgetIds);
                Log.d(TAG, "MusicSecond Widget updated.");
            }
        }

        // MusicLargeR and MusicBarR from music_res have no non-R siblings imported.
        if (widgetManager.isWidgetActive(MusicLargeR.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, MusicLargeR.class);
            if(appWidgetIds.length > 0) {
                new MusicLargeR().onUpdate(context,appWidgetManager,appWidgetIds);
                Log.d(TAG, "MusicSecond Widget updated.");
            }
        }
        // PhotoWidgetName from photos and PhotoWidgetNameR from photos_res.
        if (widgetManager.isWidgetActive(PhotoWidgetName.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, PhotoWidgetName.class);
            if(appWidgetIds.length > 0) {
                new PhotoWidgetName().onUpdate(context,appWidgetManager,appWidgetIds);
                Log.d(TAG, "PhotoWidgetName updated.");
            }
        }
         if (widgetManager.isWidgetActive(PhotoWidgetNameR.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, PhotoWidgetNameR.class);
            if(appWidgetIds.length > 0) {
                new PhotoWidgetNameR().onUpdate(context,appWidgetManager,appWidgetIds);
                Log.d(TAG, "PhotoWidgetName updated.");
            }
        }

        // FactsWidget, CustomQuotesWidget and StyleNoteWidget come from quotes_and_facts, each
        // with an R variant checked right after it.
        if (widgetManager.isWidgetActive(FactsWidget.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, FactsWidget.class);
            if(appWidgetIds.length > 0) {
                new FactsWidget().onUpdate(context,appWidgetManager,appWidgetIds);
                Log.d(TAG, "FactsWidget updated.");
            }
        }

        if (widgetManager.isWidgetActive(FactsWidgetR.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, FactsWidgetR.class);
            if(appWidgetIds.length > 0) {
                new FactsWidgetR().onUpdate(context,appWidgetManager,appWidgetIds);
                Log.d(TAG, "FactsWidgetR updated.");
            }
        }
        if (widgetManager.isWidgetActive(CustomQuotesWidget.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, CustomQuotesWidget.class);
            if(appWidgetIds.length > 0) {
                new CustomQuotesWidget().onUpdate(context,appWidgetManager,appWidgetIds);
                Log.d(TAG, "CustomQuotesWidget updated.");
            }
        }

        if (widgetManager.isWidgetActive(CustomQuotesWidgetR.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, CustomQuotesWidgetR.class);
            if(appWidgetIds.length > 0) {
                new CustomQuotesWidgetR().onUpdate(context,appWidgetManager,appWidgetIds);
                Log.d(TAG, "CustomQuotesWidgetR updated.");
            }
        }

        if (widgetManager.isWidgetActive(StyleNoteWidget.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, StyleNoteWidget.class);
            if(appWidgetIds.length > 0) {
                new StyleNoteWidget().onUpdate(context,appWidgetManager,appWidgetIds);
                Log.d(TAG, "StyleNoteWidget updated.");
            }
        }

         if (widgetManager.isWidgetActive(StyleNoteWidgetR.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, StyleNoteWidgetR.class);
            if(appWidgetIds.length > 0) {
                new StyleNoteWidgetR().onUpdate(context,appWidgetManager,appWidgetIds);
                Log.d(TAG, "StyleNoteWidgetR updated.");
            }
        }

         // Analog11Widget and Analog13Widget come from the analogclock package, while
         // Analog12Widget comes from analog_clock and Analog13WidgetR from digital_clock.
         if (widgetManager.isWidgetActive(Analog11Widget.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, Analog11Widget.class);
            if(appWidgetIds.length > 0) {
                new Analog11Widget().onUpdate(context,appWidgetManager,appWidgetIds);
                Log.d(TAG, "Analog11Widget updated.");
            }
        }

        if (widgetManager.isWidgetActive(Analog12Widget.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, Analog12Widget.class);
            if(appWidgetIds.length > 0) {
                new Analog12Widget().onUpdate(context,appWidgetManager,appWidgetIds);
                Log.d(TAG, "Analog12Widget updated.");
            }
        }

        if (widgetManager.isWidgetActive(Analog13Widget.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, Analog13Widget.class);
            if(appWidgetIds.length > 0) {
                new Analog13Widget().onUpdate(context,appWidgetManager,appWidgetIds);
                Log.d(TAG, "Analog13Widget updated.");
            }
        }

        if (widgetManager.isWidgetActive(Analog13WidgetR.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, Analog13WidgetR.class);
            if(appWidgetIds.length > 0) {
                new Analog13WidgetR().onUpdate(context,appWidgetManager,appWidgetIds);
                Log.d(TAG, "Analog13WidgetR updated.");
            }
        }

        // NewClockDigiR from digital_clock, the R counterpart of NewClockDigi earlier in the pass.
        if (widgetManager.isWidgetActive(NewClockDigiR.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, NewClockDigiR.class);
            if(appWidgetIds.length > 0) {
                new NewClockDigiR().onUpdate(context,appWidgetManager,appWidgetIds);
                Log.d(TAG, "NewClockDigiR updated.");
            }
        }
         // Start of the tap_counter providers: tap counters, countdowns and age trackers, each
         // paired with a Resp variant.
         if (widgetManager.isWidgetActive(TapCounterWidget.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, TapCounterWidget.class);
            if(appWidgetIds.length > 0) {
                new TapCounterWidget().onUpdate(context,appWidgetManager,appWidgetIds);
                Log.d(TAG, "NewClockDigiR updated.");
            }
        }

        if (widgetManager.isWidgetActive(TapCounterWidgetResp.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, TapCounterWidgetResp.class);
            if(appWidgetIds.length > 0) {
                new TapCounterWidgetResp().onUpdate(context,appWidgetManager,appWidgetIds);
                Log.d(TAG, "NewClockDigiR updated.");
            }
        }

        // CountdownWidgetProvider and CountdownWidgetProviderResp are separate receivers, each
        // with its own id list.
        if (widgetManager.isWidgetActive(CountdownWidgetProvider.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, CountdownWidgetProvider.class);
            if(appWidgetIds.length > 0) {
                new CountdownWidgetProvider().onUpdate(context,appWidgetManager,appWidgetIds);
                Log.d(TAG, "CountdownWidgetProvider updated.");
            }
        }

        if (widgetManager.isWidgetActive(CountdownWidgetProviderResp.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, CountdownWidgetProviderResp.class);
            if(appWidgetIds.length > 0) {
                new CountdownWidgetProviderResp().onUpdate(context,appWidgetManager,appWidgetIds);
                Log.d(TAG, "CountdownWidgetProvider updated.");
            }
        }

        if (widgetManager.isWidgetActive(AgeTrackerWidgetProvider.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, AgeTrackerWidgetProvider.class);
            if(appWidgetIds.length > 0) {
                new AgeTrackerWidgetProvider().onUpdate(context,appWidgetManager,appWidgetIds);
                Log.d(TAG, "CountdownWidgetProvider updated.");
            }
        }

               // Last block of the pass. After it the method returns with no result, while any
               // sound-mode broadcasts sent earlier may still be waiting for delivery.
               if (widgetManager.isWidgetActive(AgeTrackerWidgetProviderResp.class)) {
            int[] appWidgetIds = getWidgetIds(appWidgetManager, context, AgeTrackerWidgetProviderResp.class);
            if(appWidgetIds.length > 0) {
                new AgeTrackerWidgetProviderResp().onUpdate(context,appWidgetManager,appWidgetIds);
                Log.d(TAG, "AgeTrackerWidgetProviderResp updated.");
            }
        }




    }

    // Ids of all placed instances of the given widget provider
    private static int[] getWidgetIds(AppWidgetManager appWidgetManager, Context context, Class<?> providerClass) {
        // Builds a ComponentName from the context's package name and the provider's full class
        // name, then asks the platform for every placed instance id of that provider. The result
        // is an empty array when none are placed, which every caller checks through length before
        // updating. For example, a provider with one instance placed as id 42 yields {42}.
        return appWidgetManager.getAppWidgetIds(new ComponentName(context, providerClass));
    }
  }
