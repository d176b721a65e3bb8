/*
 * Receives binder calls from the Google Maps SDK for one listener kind and turns each call into
 * either a controller task or an event notification. The kind passed at construction picks two
 * things: the interface descriptor handed to BinderStub and the branch that dispatchTransaction
 * runs. As a result, one class serves nine callback interfaces. Each branch reads its arguments
 * from the incoming Parcel and builds a payload keyed by the controller's mapId plus event fields.
 * It then sends the payload through controller.notifier under a named event and writes a
 * no-exception reply. The circle, polygon and polyline branches first make further binder calls
 * into the clicked object's delegate to fetch its id, tag or radius.
 */
package app.maps.listeners

import android.location.Location
import android.os.Parcel
import android.os.RemoteException
import androidx.fragment.app.u_2
import c4.ObjectWrapperHelper
import app.settings.ControllerTask
import com.getcapacitor.v_2
import com.google.android.gms.maps.model.LatLng
import f5.ProxyBase
import i4.BinderStub
import java.util.HashMap
import p4.CircleDelegate
import p4.CircleDelegateProxy
import p4.ParcelUtils
import p4.PolygonDelegate
import p4.PolygonDelegateProxy
import p4.PolylineDelegate
import p4.PolylineDelegateProxy
import app.map.route.MapController
import app.map.route.MapControllerLambda
import ra.Builders
import s3.Preconditions
import wa.DispatcherHolder
import y4.GoogleMapDelegate
import z4.CircleWrapper

/**
 * The kind should be one of the KIND_ constants, because it fixes both the descriptor string
 * passed to BinderStub and which branch of dispatchTransaction answers calls.
 */
class MapCallbackStub(val controller: MapController, val kind: Int) : BinderStub(
    when (kind) {
        KIND_MAP_READY -> "com.google.android.gms.maps.internal.IOnMapReadyCallback"
        KIND_MAP_CLICK -> "com.google.android.gms.maps.internal.IOnMapClickListener"
        KIND_MY_LOCATION_BUTTON_CLICK -> "com.google.android.gms.maps.internal.IOnMyLocationButtonClickListener"
        KIND_MY_LOCATION_CLICK -> "com.google.android.gms.maps.internal.IOnMyLocationClickListener"
        KIND_CIRCLE_CLICK -> "com.google.android.gms.maps.internal.IOnCircleClickListener"
        KIND_POLYGON_CLICK -> "com.google.android.gms.maps.internal.IOnPolygonClickListener"
        KIND_POLYLINE_CLICK -> "com.google.android.gms.maps.internal.IOnPolylineClickListener"
        KIND_CAMERA_MOVE_STARTED -> "com.google.android.gms.maps.internal.IOnCameraMoveStartedListener"
        KIND_CAMERA_MOVE -> "com.google.android.gms.maps.internal.IOnCameraMoveListener"
        else -> "com.google.android.gms.maps.internal.IOnMapReadyCallback"
    }, 4) {

    // Returns true only when code equals TRANSACTION_FIRST inside the branch for this kind. Any
    // other code skips its branch and reaches return false, leaving the transaction unhandled.
    override fun dispatchTransaction(code: Int, data: Parcel, reply: Parcel): Boolean {
        when (kind) {
            KIND_MAP_READY -> {
                if (code == TRANSACTION_FIRST) {
                    // readStrongBinder can yield null, in which case delegate stays null and
                    // checkNotNull below rejects it before the cast.
                    val binder = data.readStrongBinder()
                    val delegate = binder?.let {
                        // If the binder lives in this process, queryLocalInterface returns the
                        // local object; otherwise a GoogleMapDelegate is built around the remote
                        // binder.
                        val iface = it.queryLocalInterface("com.google.android.gms.maps.internal.IGoogleMapDelegate")
                        (iface as? GoogleMapDelegate)
                            ?: GoogleMapDelegate(it, "com.google.android.gms.maps.internal.IGoogleMapDelegate", 5)
                    }
                    ParcelUtils.checkNoDataAvail(data)
                    val initCallback = MapDelegateHolder()
                    HashMap<Any, Any>()
                    HashMap<Any, Any>()
                    Preconditions.checkNotNull(delegate)
                    // The delegate must be stored in the holder before the task is created, since
                    // ControllerTask receives the holder rather than the delegate.
                    initCallback.delegate = (delegate as GoogleMapDelegate)
                    // Map setup is not done inline in the transaction; it is wrapped in a
                    // ControllerTask with the controller and holder and passed to
                    // Builders.runTask.
                    Builders.runTask(ControllerTask(controller, initCallback, null, 8))
                    reply.writeNoException()
                    return true
                }
            }
            KIND_MY_LOCATION_BUTTON_CLICK -> {
                if (code == TRANSACTION_FIRST) {
                    val payload = v_2()
                    payload.h("mapId", controller.mapId)
                    controller.notifier.notify("onMyLocationButtonClick", payload)
                    reply.writeNoException()
                    // Writing 0 returns false to the SDK, which for this listener means the click
                    // is not consumed and the map keeps its default behaviour.
                    reply.writeInt(0)
                    return true
                }
            }
            KIND_MY_LOCATION_CLICK -> {
                if (code == TRANSACTION_FIRST) {
                    // The cast is to a non-null Location, so a parcel carrying a null typed object
                    // throws here before any payload is built.
                    val location = ParcelUtils.readTypedObject(data, Location.CREATOR) as Location
                    ParcelUtils.checkNoDataAvail(data)
                    val payload = v_2()
                    payload.h("mapId", controller.mapId)
                    payload.f("latitude", location.latitude)
                    payload.f("longitude", location.longitude)
                    controller.notifier.notify("onMyLocationClick", payload)
                    reply.writeNoException()
                    return true
                }
            }
            KIND_CIRCLE_CLICK -> {
                if (code == TRANSACTION_FIRST) {
                    val binder = data.readStrongBinder()
                    val delegate = binder?.let {
                        val iface = it.queryLocalInterface("com.google.android.gms.maps.model.internal.ICircleDelegate")
                        (iface as? CircleDelegate)
                            ?: CircleDelegateProxy(it, "com.google.android.gms.maps.model.internal.ICircleDelegate", 5)
                    }
                    ParcelUtils.checkNoDataAvail(data)
                    // The id and center come from the CircleWrapper getters, while the tag and
                    // radius are fetched by raw transactions on the same underlying delegate.
                    val circle = CircleWrapper(delegate)
                    val circleDelegate = circle.delegate
                    val payload = v_2()
                    payload.h("mapId", controller.mapId)
                    payload.h("circleId", circle.getId())
                    // Transaction 24 returns the circle's tag as a wrapped object
                    val tag = try {
                        // The cast requires the delegate to be a CircleDelegateProxy; a local
                        // CircleDelegate of another class would throw ClassCastException here.
                        val proxy: ProxyBase = circleDelegate as CircleDelegateProxy
                        val result = proxy.transactAndRead(proxy.obtainData(), 24)
                        val wrapper = ObjectWrapperHelper.asInterface(result.readStrongBinder())
                        // The reply Parcel is recycled once its binder has been read; the
                        // unwrapping that follows uses only the wrapper.
                        result.recycle()
                        ObjectWrapperHelper.unwrap(wrapper)
                    } catch (e: RemoteException) {
                        // A RemoteException is not propagated as is; it is rethrown wrapped in
                        // u_2, so callers see that type instead of the checked exception.
                        throw u_2(e)
                    }
                    // Unlike h and f, e takes the value first and the key second.
                    payload.e(tag, "tag")
                    payload.f("latitude", circle.getCenter().latitude)
                    payload.f("longitude", circle.getCenter().longitude)
                    // Transaction 6 returns the circle's radius
                    val radius = try {
                        val proxy: ProxyBase = circleDelegate as CircleDelegateProxy
                        val result = proxy.transactAndRead(proxy.obtainData(), 6)
                        // The reply for this transaction carries a single double, which is read
                        // before the Parcel is recycled.
                        val value = result.readDouble()
                        result.recycle()
                        value
                    } catch (e: RemoteException) {
                        throw u_2(e)
                    }
                    payload.f("radius", radius)
                    controller.notifier.notify("onCircleClick", payload)
                    reply.writeNoException()
                    return true
                }
            }
            KIND_POLYGON_CLICK -> {
                if (code == TRANSACTION_FIRST) {
                    val binder = data.readStrongBinder()
                    val delegate = binder?.let {
                        val iface = it.queryLocalInterface("com.google.android.gms.maps.model.internal.IPolygonDelegate")
                        (iface as? PolygonDelegate)
                            ?: PolygonDelegateProxy(it, "com.google.android.gms.maps.model.internal.IPolygonDelegate", 5)
                    }
                    ParcelUtils.checkNoDataAvail(data)
                    // The null check must come before the proxy cast below, because a null
                    // delegate would otherwise fail as a cast error.
                    Preconditions.checkNotNull(delegate)
                    val payload = v_2()
                    payload.h("mapId", controller.mapId)
                    // Transaction 2 returns the polygon's id
                    val polygonId = try {
                        // Polygon and polyline delegates both answer code 2 with a string id and
                        // code 28 with a wrapped tag, so these two branches mirror each other.
                        val proxy: ProxyBase = delegate as PolygonDelegateProxy
                        val result = proxy.transactAndRead(proxy.obtainData(), 2)
                        val value = result.readString()
                        result.recycle()
                        value
                    } catch (e: RemoteException) {
                        throw u_2(e)
                    }
                    payload.h("polygonId", polygonId)
                    // Transaction 28 returns the polygon's tag as a wrapped object
                    val tag = try {
                        val proxy: ProxyBase = delegate as PolygonDelegateProxy
                        val result = proxy.transactAndRead(proxy.obtainData(), 28)
                        val wrapper = ObjectWrapperHelper.asInterface(result.readStrongBinder())
                        result.recycle()
                        ObjectWrapperHelper.unwrap(wrapper)
                    } catch (e: RemoteException) {
                        throw u_2(e)
                    }
                    payload.e(tag, "tag")
                    controller.notifier.notify("onPolygonClick", payload)
                    reply.writeNoException()
                    return true
                }
            }
            KIND_POLYLINE_CLICK -> {
                if (code == TRANSACTION_FIRST) {
                    val binder = data.readStrongBinder()
                    val delegate = binder?.let {
                        val iface = it.queryLocalInterface("com.google.android.gms.maps.model.internal.IPolylineDelegate")
                        (iface as? PolylineDelegate)
                            ?: PolylineDelegateProxy(it, "com.google.android.gms.maps.model.internal.IPolylineDelegate", 5)
                    }
                    ParcelUtils.checkNoDataAvail(data)
                    Preconditions.checkNotNull(delegate)
                    val payload = v_2()
                    payload.h("mapId", controller.mapId)
                    // Transaction 2 returns the polyline's id
                    val polylineId = try {
                        val proxy: ProxyBase = delegate as PolylineDelegateProxy
                        val result = proxy.transactAndRead(proxy.obtainData(), 2)
                        val value = result.readString()
                        result.recycle()
                        value
                    } catch (e: RemoteException) {
                        throw u_2(e)
                    }
                    payload.h("polylineId", polylineId)
                    // Transaction 28 returns the polyline's tag as a wrapped object
                    val tag = try {
                        val proxy: ProxyBase = delegate as PolylineDelegateProxy
                        val result = proxy.transactAndRead(proxy.obtainData(), 28)
                        val wrapper = ObjectWrapperHelper.asInterface(result.readStrongBinder())
                        result.recycle()
                        ObjectWrapperHelper.unwrap(wrapper)
                    } catch (e: RemoteException) {
                        throw u_2(e)
                    }
                    payload.e(tag, "tag")
                    controller.notifier.notify("onPolylineClick", payload)
                    reply.writeNoException()
                    return true
                }
            }
            KIND_CAMERA_MOVE_STARTED -> {
                if (code == TRANSACTION_FIRST) {
                    // The camera-move reason arrives as one int.
                    val param = data.readInt()
                    ParcelUtils.checkNoDataAvail(data)
                    val payload = v_2()
                    payload.h("mapId", controller.mapId)
                    // Only reason 1 gives isGesture true; any other value, such as 2 or 3, gives
                    // false.
                    payload.i("isGesture", param == 1)
                    controller.notifier.notify("onCameraMoveStarted", payload)
                    reply.writeNoException()
                    return true
                }
            }
            KIND_CAMERA_MOVE -> {
                if (code == TRANSACTION_FIRST) {
                    // Restart the pending camera-move job
                    controller.cameraMoveJob?.cancel(null)
                    // The new job is launched on a scope built from DispatcherHolder.dispatcher.
                    // Storing it in cameraMoveJob lets the next move callback cancel it, so a
                    // burst of moves leaves only the latest job live.
                    controller.cameraMoveJob = Builders.launch(
                        Builders.scopeOf(DispatcherHolder.dispatcher),
                        null,
                        null,
                        MapControllerLambda(controller, null, 1),
                        3,
                    )
                    // The reply is written at once without waiting for the launched job to finish.
                    reply.writeNoException()
                    return true
                }
            }
            else -> {
                // This branch serves KIND_MAP_CLICK and also any kind value not listed above,
                // reading a non-null LatLng from the parcel.
                if (code == TRANSACTION_FIRST) {
                    val latLng = ParcelUtils.readTypedObject(data, LatLng.CREATOR) as LatLng
                    ParcelUtils.checkNoDataAvail(data)
                    val payload = v_2()
                    payload.h("mapId", controller.mapId)
                    payload.f("latitude", latLng.latitude)
                    payload.f("longitude", latLng.longitude)
                    controller.notifier.notify("onMapClick", payload)
                    reply.writeNoException()
                    return true
                }
            }
        }
        // This is reached whenever the code is not TRANSACTION_FIRST.
        return false
    }

    // KIND_MAP_CLICK is 8 even though the constructor lists it second, so the order of the when
    // branches is not the numeric order.
    private companion object {
        // Listener kinds selecting the callback interface
        const val KIND_MAP_READY = 0
        const val KIND_MY_LOCATION_BUTTON_CLICK = 1
        const val KIND_MY_LOCATION_CLICK = 2
        const val KIND_CIRCLE_CLICK = 3
        const val KIND_POLYGON_CLICK = 4
        const val KIND_POLYLINE_CLICK = 5
        const val KIND_CAMERA_MOVE_STARTED = 6
        const val KIND_CAMERA_MOVE = 7
        const val KIND_MAP_CLICK = 8

        /**
         * Binder user transaction codes start at 1, so 1 is the first and only method of each
         * single-method callback interface.
         */
        const val TRANSACTION_FIRST = 1
    }
}
