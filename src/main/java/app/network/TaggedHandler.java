package app.network;

import app.accessibility.AppListAdapter;
import app.accessibility.NodeInfo;
import app.accessibility.NodeProviderBridge;

import app.adapters.ListenerAdapter;

import app.binders.BinderProxy;
import app.binders.ParcelSupport;

import app.calls.RemoteCall;
import app.calls.ResultListener;

import app.clients.ServiceClient;
import app.clients.ServiceStub;

import app.compositions.CompositionFactory;
import app.compositions.CompositionResult;

import app.contexts.ContextBinding;
import app.contexts.ContextHolder;

import app.conversion.AdapterSource;
import app.conversion.TypedAdapter;

import app.di.scope.ScopedBinding;

import app.factories.ObjectFactory;

import app.filters.ContactFilter;

import app.holders.ResponseHolder;

import app.loaders.AppInfoItem;
import app.loaders.AppInfoItemVertical;
import app.loaders.AssetFetcherFactory;
import app.loaders.LoaderFactory;
import app.loaders.LocalLoader;
import app.loaders.ModelLoader;
import app.loaders.ToolbarClickListenerVertical;

import app.logging.Logger;

import app.nodes.FixedNode;
import app.nodes.Node;
import app.nodes.NodeConfig;
import app.nodes.OffsetNode;
import app.nodes.OffsetProvider;

import app.pager.PagerBinding;

import app.parcels.ItemClickListener;

import app.providers.InstanceProvider;

import app.remote.CachedUrlLoader;

import app.responses.Response;

import app.specs.AdapterSpec;

import app.tasks.TaskCompleter;

import app.widgets.QueryListener;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import androidx.viewpager2.widget.ViewPager2;
import androidx.work.impl.WorkDatabase;

import com.renroza.glass.widgets.activities.ContactSelectionActivity3;
import com.renroza.glass.widgets.activities.ContactSelectionActivity4R;
import com.renroza.glass.widgets.activities.ThreeContactSelectionActivity;
import com.google.common.reflect.G_2;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.MissingFormatArgumentException;
import java.util.WeakHashMap;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONException;

// The tag selects which of its roles an instance plays.
public class TaggedHandler implements ScopedBinding, AppListAdapter, ResultListener, ObjectFactory, InstanceProvider, LoaderFactory, AssetFetcherFactory, ToolbarClickListenerVertical, RemoteCall, QueryListener {
    public final int tag;
    public Object value;

    public TaggedHandler(int tag, Object value) {
        this.tag = tag;
        this.value = value;
    }

    public
    TaggedHandler(int tag) {
        this.tag = tag;
        switch (tag) {
            // A set with weak keys: an element drops out once nothing else holds it strongly.
            case 9 -> value = Collections.newSetFromMap(new WeakHashMap<>());
            case 13 -> value = new NodeProviderBridge(this);
            case 18 -> value = new HashSet<>();
            case 25 -> value = new ListenerAdapter((byte) 0, 18);
            // Every tag not listed above gets an asynchronous Handler on the main looper.
            default -> value = Handler.createAsync(Looper.getMainLooper());
        }
    }

    public TaggedHandler(WorkDatabase workDatabase) {
        tag = 14;
        value = workDatabase;
    }

    public TaggedHandler(int tag, boolean flag) {
        // value stays null here.
        this.tag = tag;
    }

    public TaggedHandler(Bundle bundle) {
        tag = 3;
        // Keeps its own copy of the mapping, so keys added to or removed from the caller's Bundle
        // later don't show here.
        value = new Bundle(bundle);
    }

    /**
     * Passes only for an empty list; any element makes it throw.
     */
    public static void ensureExhausted(List list) {
        Iterator iterator = list.iterator();
        if (iterator.hasNext()) {
            throw Helpers.unexpectedElement(iterator);
        }
    }

    public TaggedHandler(SessionCallback sessionCallback, NodeConfig config) {
        tag = 0;
        value = sessionCallback;
    }

    /**
     * FixedNode instances come back unchanged. Any other node is wrapped with the negated offset,
     * e.g. offset 12 becomes -12.
     */
    public Node applyOffset(Node node) {
        if (node instanceof FixedNode) {
            return node;
        }
        return new OffsetNode(-((OffsetProvider) value).getOffset(), node);
    }

    @Override
    public void accept(Object clientObject, Object taskCompleterObject) {
        try {
            var client = (ServiceClient) clientObject;
            var taskCompleter = (TaskCompleter) taskCompleterObject;
            BinderProxy service = (ServiceStub) client.s();
            var local = Parcel.obtain();
            local.writeInterfaceToken(service.descriptor);
            // Ensures ParcelSupport is initialized.
            int initToken = ParcelSupport.initToken;
            var payload = (ItemClickListener) value;
            // The 0/1 flag written before the payload tells the reader whether a payload follows.
            if (payload == null) {
                local.writeInt(0);
            } else {
                local.writeInt(1);
                payload.writeToParcel(local, 0);
            }
            try {
                // Code 1, no reply parcel and FLAG_ONEWAY, so the call returns without waiting for
                // the remote side. The finally block recycles the parcel even if transact throws.
                service.remote.transact(1, local, null, IBinder.FLAG_ONEWAY);
            } finally {
                local.recycle();
            }
            // Completes only after transact returned without throwing.
            taskCompleter.complete(null);
        } catch (Throwable e) {
            // Checked exceptions come out unchanged rather than wrapped.
            throw rethrow(e);
        }
    }

    @Override
    public void onResult(Response response) {
        // Only checks that the handler is set.
        ((ResponseHolder) value).handler.getClass();
    }

    @Override
    public boolean perform(View v) {
        var pager = (ViewPager2) v;
        var step = 1;
        var delta = pager.getCurrentItem() + step;
        var mediator = (PagerBinding) value;
        if (((ViewPager2) mediator.pager).y) {
            ((ViewPager2) mediator.pager).b(delta);
        }
        // Always reports the click as handled, whether or not the page changed.
        return true;
    }

    public NodeInfo createAccessibilityNodeInfo(int virtualViewId) {
        return null;
    }

    @Override
    public ModelLoader build(AppInfoItem factory) {
        return switch (tag) {
            case 20 -> {
                var assets = (AssetManager) value;
                yield new LocalLoader(0, assets, this);
            }
            case 21 -> {
                Class<AssetFileDescriptor> aClass = AssetFileDescriptor.class;
                var fdFactory = factory.build(Uri.class, aClass);
                var resources = (Resources) value;
                yield new LocalLoader(resources, fdFactory);
            }
            case 22 -> new AppInfoItemVertical(this);
            // Every tag not listed lands here and needs value to be a ListenerAdapter, as the tag
            // 25 constructor sets it.
            default -> new CachedUrlLoader((ListenerAdapter) value);
        };
    }

    @Override
    public com.bumptech.glide.load.data.e_2 buildFetcher(Uri uri) {
        return new com.bumptech.glide.load.data.a_2((ContentResolver) value, uri, 0);
    }

    @Override
    public Object get() {
        var res = ((Context) ((SessionCallback) value).context).getPackageName();
        // Keeps the non-null contract of a @Provides method instead of handing null to the
        // consumer.
        if (res == null) {
            throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
        }
        return res;
    }

    public NodeInfo findFocus(int focus) {
        return null;
    }

    public CompositionResult parseAnimation(Context context, String url, InputStream inputStream, String contentType, String cacheKey) throws IOException {
        FileFormat format;
        CompositionResult composition;
        // A missing content type is treated as JSON.
        var mimeType = contentType != null ? contentType : "application/json";
        var callback = (SessionCallback) value;
        // Zip is chosen by MIME type or by a ".lottie" path; the query string is cut off before
        // the suffix is checked.
        if (mimeType.contains("application/zip") || mimeType.contains("application/x-zip") || mimeType.contains("application/x-zip-compressed") || url.split("\\?")[0].endsWith(".lottie")) {
            Logger.debug();
            format = FileFormat.ZIP;
            // With a cache key, the stream is first written to a temporary cache file and parsed
            // from that file under the url as key. Without one, the stream is parsed directly with
            // a null key.
            if (cacheKey != null) {
                File lottieFile = callback.writeTempCacheFile(url, inputStream, format);
                FileInputStream fis = new FileInputStream(lottieFile);
                ZipInputStream zis = new ZipInputStream(fis);
                composition = CompositionFactory.fromZipStream(context, zis, url);
            } else {
                composition = CompositionFactory.fromZipStream(context, new ZipInputStream(inputStream), null);
            }
        } else if (mimeType.contains("application/gzip") || mimeType.contains("application/x-gzip") || url.split("\\?")[0].endsWith(".tgs")) {
            Logger.debug();
            format = FileFormat.GZIP;
            composition = cacheKey != null
                    ? CompositionFactory.fromJsonStream(new GZIPInputStream(new FileInputStream(callback.writeTempCacheFile(url, inputStream, format))), url)
                    : CompositionFactory.fromJsonStream(new GZIPInputStream(inputStream), null);
        } else {
            Logger.debug();
            format = FileFormat.JSON;
            if (cacheKey != null) {
                File jsonFile = callback.writeTempCacheFile(url, inputStream, format);
                FileInputStream fis = new FileInputStream(jsonFile.getAbsolutePath());
                composition = CompositionFactory.fromJsonStream(fis, url);
            } else {
                composition = CompositionFactory.fromJsonStream(inputStream, null);
            }
        }
        // Only a successful parse with a cache key promotes the temporary file. It is renamed to
        // the same path with ".temp" removed.
        if (cacheKey != null && composition.value != null) {
            var filename = SessionCallback.filenameForUrl(url, format, true);

            var file = new File(callback.cacheDir(), filename);
            var renamedFile = new File(file.getAbsolutePath().replace(".temp", ""));
            var renamed = file.renameTo(renamedFile);
            renamedFile.toString();
            Logger.debug();
            // A failed rename is only logged; the parsed composition is still returned.
            if (!renamed) {
                Logger.warning("Unable to rename cache file " + file.getAbsolutePath() + " to " + renamedFile.getAbsolutePath() + ".");
            }
        }
        return composition;
    }

    public boolean getBoolean(String key) {
        var rawValue = getRawValue(key);
        // True for "1" or any casing of "true". A missing key gives false.
        return "1".equals(rawValue) || Boolean.parseBoolean(rawValue);
    }

    public Integer getInteger(String key) {
        var value = getRawValue(key);
        // A missing or empty value gives null; so does unparsable text, after a warning. "12"
        // gives 12 and "1.5" gives null.
        if (TextUtils.isEmpty(value)) {
            return null;
        }
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            Log.w("NotificationParams", "Couldn't parse value of " + stripGcmPrefix(key) + "(" + value + ") into an int");
            return null;
        }
    }

    public static String stripGcmPrefix(String key) {
        // Example: "gcm.n.title" becomes "title"; 6 is the length of "gcm.n.".
        return key.startsWith("gcm.n.") ? key.substring(6) : key;
    }

    public JSONArray getJsonArray(String key) {
        String value = getRawValue(key);
        // Missing, empty or malformed JSON all give null, so callers fall back to their defaults.
        if (TextUtils.isEmpty(value)) {
            return null;
        }
        try {
            return new JSONArray(value);
        } catch (JSONException e) {
            Log.w("NotificationParams", "Malformed JSON for key " + stripGcmPrefix(key) + ": " + value + ", falling back to default");
            return null;
        }
    }

    @Override
    public Object create() {
        var spec = (AdapterSpec) this.value;
        return new TypedAdapter((AdapterSource) spec.source, (G_2) spec.token);
    }

    public static boolean hasNotificationFlag(Bundle bundle) {
        // Checks both spellings of the key, "gcm.n.e" and "gcm.notification.e"; only the value "1"
        // counts.
        return "1".equals(bundle.getString("gcm.n.e"))
                || "1".equals(bundle.getString("gcm.n.e".replace("gcm.n.", "gcm.notification.")));
    }

    public String getLocalizedString(Resources resources, String packageName, String key) {
        var string = getRawValue(key);
        // A literal value under the key wins over any localized resource.
        if (!TextUtils.isEmpty(string)) {
            return string;
        }
        var locKey = getRawValue(key.concat("_loc_key"));
        if (TextUtils.isEmpty(locKey)) {
            return null;
        }

        var resId = resources.getIdentifier(locKey, "string", packageName);
        // An id of 0 means no string resource by that name exists in the package.
        if (resId == 0) {
            Log.w("NotificationParams", stripGcmPrefix(key.concat("_loc_key")) + " resource not found: " + key + " Default value will be used.");
            return null;
        }

        var json = getJsonArray(key.concat("_loc_args"));
        String[] args = null;
        if (json != null) {
            var size = json.length();
            args = new String[size];
            for (var index = 0; index < size; index++) {
                args[index] = json.optString(index);
            }
        }
        // Without an "_loc_args" array, the string is returned unformatted.
        if (args == null) {
            return resources.getString(resId);
        }
        try {
            return resources.getString(resId, (Object[]) args);
        } catch (MissingFormatArgumentException e) {
            Log.w("NotificationParams", "Missing format argument for " + stripGcmPrefix(key) + ": " + Arrays.toString(args) + " Default value will be used.", e);
            return null;
        }
    }

    public String getRawValue(String key) {
        var bundle = (Bundle) value;
        // The "gcm.notification." spelling is tried only when the exact key is absent and has the
        // "gcm.n." prefix. If neither is present, the original key is looked up and yields null.
        if (!bundle.containsKey(key) && key.startsWith("gcm.n.")) {
            String shortKey = !key.startsWith("gcm.n.") ? key : key.replace("gcm.n.", "gcm.notification.");
            if (bundle.containsKey(shortKey)) {
                key = shortKey;
            }
        }
        return bundle.getString(key);
    }

    public Bundle filterBundle() {
        var extras = new Bundle((Bundle) this.value);
        // Iterates the original's keys while removing from the copy, so the set being iterated
        // never changes. Only keys starting with "google.c.a." and "from" survive.
        for (var key : ((Bundle) value).keySet()) {
            if (!key.startsWith("google.c.a.") && !key.equals("from")) {
                extras.remove(key);
            }
        }
        return extras;
    }

    @Override
    public Object provide() {
        return switch (tag) {
            case 16 -> {
                // For tag 16, value is another TaggedHandler whose own value holds the context.
                var context = ((TaggedHandler) value).value;
                var contractContext = (ContextHolder) context;
                yield new ContextBinding(contractContext.context);
            }
            default -> {
                var context = ((ContextHolder) value).context;
                yield context;
            }
        };
    }

    @Override
    public com.bumptech.glide.load.data.e_2 buildAssetFetcher(AssetManager assetManager, String str) {
        return new com.bumptech.glide.load.data.k(assetManager, str, 0);
    }

    @Override
    public void onQueryChanged(String str) {
        switch (tag) {
            case 27 -> {
                var adapter = ((ContactSelectionActivity3) value).adapter;
                new ContactFilter(adapter, 3).filter(str);
            }
            case 28 -> {
                var adapter = ((ContactSelectionActivity4R) value).adapter;
                new ContactFilter(adapter, 6).filter(str);
            }
            // Any tag other than 27 and 28 expects value to be a ThreeContactSelectionActivity.
            default -> {
                var adapter = ((ThreeContactSelectionActivity) value).adapter;
                new ContactFilter(adapter, 9).filter(str);
            }
        }
    }

    public boolean handleResult(int requestCode, int resultCode, Bundle extras) {
        return false;
    }

    /**
     * The cast to T is erased, so t is thrown as it is. The return type lets callers write "throw
     * rethrow(e)" so the compiler sees the method end there.
     */
    private static <T extends Throwable> RuntimeException rethrow(final Throwable t) throws T {
        throw (T) t;
    }

    @Override
    public String toString() {
        return switch (tag) {
            // Wraps the string value in angle brackets, e.g. "abc" becomes "<abc>".
            case 26 -> "<" + (String)value + ">";
            default -> super.toString();
        };
    }
}
