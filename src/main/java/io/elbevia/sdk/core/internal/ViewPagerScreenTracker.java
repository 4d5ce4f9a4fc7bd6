/*
 * Turns each ViewPager2 page selection into an automatic screen view sent through
 * ElbeVia.trackScreen. The page position goes to the name provider, which is always called, and
 * to the optional title and properties providers. A null optional provider leaves that part of the
 * screen null.
 */
package io.elbevia.sdk.core.internal;

import androidx.viewpager2.widget.ViewPager2;

import io.elbevia.sdk.core.ElbeVia;
import io.elbevia.sdk.core.models.WTScreen;
import io.elbevia.sdk.core.models.WTScreenType;

import java.util.Map;

import kotlin.jvm.functions.Function1;

/**
 * ViewPager2 callback that tracks each selected page as an automatic screen view.
 * The providers map a page position to its name, title and properties.
 */
public final class ViewPagerScreenTracker extends ViewPager2.OnPageChangeCallback {
    public final Function1 nameProvider;
    public final Function1 titleProvider;
    public final Function1 propertiesProvider;

    @Override
    public void onPageSelected(int position) {
        // The name provider must be non-null, and its result is cast to String; a null provider
        // throws here, before anything is tracked.
        String screenName = (String)this.nameProvider.invoke(Integer.valueOf(position));
        String title = this.titleProvider != null ? (String)this.titleProvider.invoke(Integer.valueOf(position)) : null;
        // Empty or missing properties are sent as null
        Map properties = this.propertiesProvider != null ? (Map)this.propertiesProvider.invoke(Integer.valueOf(position)) : null;
        if (properties != null && properties.isEmpty()) {
            properties = null;
        }
        // Every screen is typed PAGE with the source string viewpager, and it is marked auto
        // before being handed to trackScreen.
        WTScreen screen = new WTScreen(screenName, WTScreenType.PAGE, title, "viewpager", properties);
        screen.setAuto(true);
        ElbeVia.trackScreen(screen);
    }

    /**
     * Providers are stored as given, with no null check; only the title and properties providers
     * may be null.
     */
    public ViewPagerScreenTracker(Function1 nameProvider, Function1 titleProvider, Function1 propertiesProvider) {
        super();
        this.nameProvider = nameProvider;
        this.titleProvider = titleProvider;
        this.propertiesProvider = propertiesProvider;
    }
}
