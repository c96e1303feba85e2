/*
 * Stands in for the phone launcher's widget host, part of the device stand-in (a Robolectric shadow of
 * AppWidgetManager, registered with @Config(shadows = Launcher.class)). It places an app widget as a launcher
 * does: it binds a new id for the provider, shows the initial layout that the provider's appwidget-provider
 * meta-data names and sends the provider the enabled (first widget) and update broadcasts. An update that the
 * app sends for its provider reaches each placed widget as a copy (as across processes) on the main thread.
 * Removing a widget unbinds it and sends the deleted and, for the provider's last widget, the disabled broadcast.
 * The widget's views are laid out at the meta-data's minimum size, to be read, tapped and drawn.
 */
package stubs.device;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.util.Xml;
import android.view.View;
import android.widget.RemoteViews;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

@Implements(AppWidgetManager.class)
public class Launcher extends ShadowAppWidgetManager {

	/** The placed widgets by id with their provider's meta-data; the app's threads read it while widgets come and go. */
	private final Map<Integer, AppWidgetProviderInfo> placed = new ConcurrentSkipListMap<Integer, AppWidgetProviderInfo>();
	private int nextId = 1;

	/** The launcher of the app's AppWidgetManager. */
	public static Launcher of(Context context) {
		return (Launcher) Shadow.extract(AppWidgetManager.getInstance(context));
	}

	/**
	 * An update sent for the provider goes, as sent (a copy, as across processes), to each of its placed
	 * widgets on the host's main thread.
	 */
	@Implementation
	protected void updateAppWidget(ComponentName provider, RemoteViews views) {
		int[] ids = getAppWidgetIds(provider);
		Parcel parcel = Parcel.obtain();
		views.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		RemoteViews sent = RemoteViews.CREATOR.createFromParcel(parcel);
		parcel.recycle();
		new Handler(Looper.getMainLooper()).post(() -> updateAppWidget(ids, sent));
	}

	/** The placed widgets of the provider. */
	@Implementation
	protected int[] getAppWidgetIds(ComponentName provider) {
		List<Integer> ids = new ArrayList<Integer>();
		for (Map.Entry<Integer, AppWidgetProviderInfo> widget : placed.entrySet()) {
			if (widget.getValue().provider.equals(provider)) {
				ids.add(widget.getKey());
			}
		}
		return ids.stream().mapToInt(Integer::intValue).toArray();
	}

	/**
	 * Places a widget of the app's provider: binds a new id, shows the provider's initial layout and sends the
	 * provider, through the system's broadcast, the enabled broadcast for its first widget and the update for
	 * the new id. Returns the id.
	 */
	public int add(Class<? extends AppWidgetProvider> provider) {
		Context context = RuntimeEnvironment.getApplication();
		AppWidgetProviderInfo info = providerInfo(context, new ComponentName(context, provider));
		boolean first = getAppWidgetIds(info.provider).length == 0;
		int widgetId = nextId++;
		bindAppWidgetId(widgetId, info.provider);
		placed.put(widgetId, info);
		updateAppWidget(widgetId, new RemoteViews(context.getPackageName(), info.initialLayout));
		if (first) {
			context.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED).setComponent(info.provider));
		}
		context.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(info.provider)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] { widgetId }));
		return widgetId;
	}

	/**
	 * Removes the widget: unbinds its id and sends its provider, through the system's broadcast, the deleted
	 * broadcast and, when it was the provider's last widget, the disabled broadcast.
	 */
	public void remove(int widgetId) {
		Context context = RuntimeEnvironment.getApplication();
		ComponentName provider = placed.remove(widgetId).provider;
		context.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).setComponent(provider)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId));
		if (getAppWidgetIds(provider).length == 0) {
			context.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED).setComponent(provider));
		}
	}

	/** The widget's current views, measured and laid out at its provider's minimum size. */
	public View view(int widgetId) {
		AppWidgetProviderInfo info = placed.get(widgetId);
		View view = getViewFor(widgetId);
		view.measure(View.MeasureSpec.makeMeasureSpec(info.minWidth, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(info.minHeight, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, info.minWidth, info.minHeight);
		return view;
	}

	/** The placed widgets' ids, in the order they were placed. */
	public int[] widgets() {
		return placed.keySet().stream().mapToInt(Integer::intValue).toArray();
	}

	/** Reads the provider's appwidget-provider meta-data: its initial layout and minimum size (in pixels). */
	private static AppWidgetProviderInfo providerInfo(Context context, ComponentName provider) {
		PackageManager packages = context.getPackageManager();
		try {
			XmlResourceParser parser = packages.getReceiverInfo(provider, PackageManager.GET_META_DATA)
					.loadXmlMetaData(packages, AppWidgetManager.META_DATA_APPWIDGET_PROVIDER);
			while (parser.next() != XmlPullParser.START_TAG) {
			}
			// obtainAttributes wants the attributes in ascending order, as these are
			TypedArray values = context.getResources().obtainAttributes(Xml.asAttributeSet(parser),
					new int[] { android.R.attr.minWidth, android.R.attr.minHeight, android.R.attr.initialLayout });
			AppWidgetProviderInfo info = new AppWidgetProviderInfo();
			info.provider = provider;
			info.minWidth = values.getDimensionPixelSize(0, 0);
			info.minHeight = values.getDimensionPixelSize(1, 0);
			info.initialLayout = values.getResourceId(2, 0);
			values.recycle();
			parser.close();
			return info;
		} catch (PackageManager.NameNotFoundException | XmlPullParserException | IOException e) {
			throw new IllegalArgumentException("no appwidget-provider meta-data for " + provider, e);
		}
	}
}
