/*
 * Receives the outcome of one geocoding request and hands it, tagged with its request id, to a
 * location plugin that is held only weakly. A successful lookup is formatted with
 * formatAddressList before delivery, and an error delivers null in its place.
 */
package app.telsabex.callbacks;

import android.location.Address;
import android.location.Geocoder;

import cn.sh.wave.telsabex.TelsaBexLocationPlugin;

import java.lang.ref.WeakReference;
import java.util.List;

/** Geocode callback that formats the result and delivers it to a weakly held plugin. */
public final class GeocodeCallback implements Geocoder.GeocodeListener {
    /**
     * Held weakly so that a pending geocode does not keep the plugin alive. Once the plugin is
     * collected, both callbacks drop their result silently.
     */
    public final WeakReference<TelsaBexLocationPlugin> pluginRef;
    public final long requestId;

    public GeocodeCallback(TelsaBexLocationPlugin plugin, long requestId) {
        this.pluginRef = new WeakReference<TelsaBexLocationPlugin>(plugin);
        this.requestId = requestId;
    }

    @Override
    public final void onGeocode(List<Address> matches) {
        TelsaBexLocationPlugin owner = pluginRef.get();
        if (owner != null) {
            TelsaBexLocationPlugin.deliverResult(owner, requestId, TelsaBexLocationPlugin.formatAddressList(matches));
        }
    }

    @Override
    public final void onError(String message) {
        TelsaBexLocationPlugin owner = pluginRef.get();
        if (owner != null) {
            TelsaBexLocationPlugin.deliverResult(owner, requestId, null);
        }
    }
}
