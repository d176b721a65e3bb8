/*
 * Adapts one object to many unrelated callback interfaces: the constructor fixes an integer kind
 * and a target object, and each method casts target to the single type it needs and works on it.
 * Only accept, onCloseMenu, onOpenSubMenu and the int-only constructor branch on kind; every other
 * method assumes target already has its type, so calling a method on an instance built for another
 * role fails with ClassCastException. Most of the code decodes stored Firestore protos (values,
 * documents, mutation batches, listen targets, index fields) into model objects, using a
 * Serializer or FirebaseFirestore held in target. The rest makes binder calls through Parcels,
 * routes menu and window-inset events, loads Capacitor plugin classes from an asset, completes
 * JavaScript prompts and writes request headers on a client stream.
 */
package app.dispatch

import android.content.ClipDescription
import android.content.Context
import android.content.res.AssetManager
import android.net.Uri
import android.os.Build
import android.os.Parcel
import android.os.RemoteException
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.webkit.JsPromptResult
import android.widget.EditText

import androidx.appcompat.widget.Toolbar
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.emoji2.text.j_2
import androidx.fragment.app.e0_2
import androidx.fragment.app.i0_2
import androidx.fragment.app.m0_2

import api.Blob
import api.DocumentReference
import api.ListenerAdapter
import app.pipeline.PipelineDescriptor
import api.VectorValue

import apis.ApiOptions

import appscope.AppScoped

import backend.TargetVariant

import callbacks.TaskBinderCallback

import channel.Counter
import channel.LastSample
import channel.TransportListener

import clientapi.ApiClient
import clientapi.ParcelUtil
import clientapi.ServiceProxy
import clientapi.TaskResultCallback

import codec.Codecs

import com.getcapacitor.Plugin
import com.getcapacitor.PluginLoadException
import com.getcapacitor.u_2
import com.google.android.gms.common.api.i_2
import com.google.android.gms.common.api.internal.n
import com.google.android.gms.internal.firebase_auth_api.u9_2
import com.google.android.gms.tasks.OnTokenCanceledListener
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.firebase.firestore.FirebaseFirestore

import compat.ActivityDelegate

import components.ComponentHolder

import coordinator.CoordinatorParams

import core.Bound
import core.CompositeFilter
import core.OrderBy
import core.PipelineVariant
import core.Query
import core.QueryTarget
import core.QueryVariant

import enums.IntEnums

import events.EventPayload

import firebase.FirebaseApp
import firebase.Timestamp

import format.IdFormatter

import gmscommon.ArgumentChecks
import gmscommon.CancelServiceProxy
import gmscommon.CancelableService
import gmscommon.FailureHandler

import index.IndexFieldProto
import index.IndexOrder
import index.IndexProto

import inject.Provider

import inputbase.InputContentInfoBase

import inputcontent.InputContentInfoApi25

import insetslegacy.LegacyInsetsController

import ipc.IpcClient
import ipc.IpcServiceProxy

import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.util.Collections
import java.util.LinkedList
import java.util.Objects
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.LinkedBlockingDeque
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong

import local.QueryPurpose
import local.SendOutcome

import localproto.MaybeDocument
import localproto.TargetProto
import localproto.WriteBatch

import menu.AnalyticsSender
import menu.MenuBuilder
import menu.MenuBuilderCallback
import menu.SubMenuBuilder

import model.DatabaseId
import model.DocumentKey
import model.FieldPath
import model.IndexSegment
import model.MutableDocument
import model.ObjectValue
import model.ResourcePath
import model.Values

import mutation.MutationBatch

import naming.EnumNames

import org.json.JSONArray
import org.json.JSONException

import parcels.ParcelCodec

import pending.CallbackTarget
import pending.PendingAction

import pipeline.CollectionGroupSource
import pipeline.CollectionSource
import pipeline.DocumentsSource
import pipeline.Expression
import pipeline.LimitStage
import pipeline.Ordering
import pipeline.SortDirection
import pipeline.SortStage
import pipeline.Stage
import pipeline.StageOptions
import pipeline.WhereStage

import pipelinectx.DatabaseContext

import playservices.EventClient
import playservices.EventServiceProxy

import proto.FieldTransform
import proto.PipelineStage
import proto.Value
import proto.Write

import remote.Serializer

import requests.ApiRequest

import result.ActivityResult
import result.ActivityResultCallback

import results.Outcome

import rpc.Headers

import tracing.Tracing

import transport.ClientStream
import transport.StreamState

import util.Checks
import app.common.FirestoreLogger
import util.LoaderCallback
import util.Preconditions
import util.ServerTimestamps

import viewcompat.InsetsControllerApi30
import viewcompat.OnApplyWindowInsetsListener
import viewcompat.WindowInsetsCompat

import widget.MenuPresenter

/**
 * Shared callback and helper object; [kind] selects the role an instance plays
 * and [target] holds the object that role works on.
 */
@Suppress("UNCHECKED_CAST")
class DispatchHandler : j_2, ActivityResultCallback, AnalyticsSender, n, MenuBuilderCallback, Counter,
    TransportListener, OnTokenCanceledListener, OnApplyWindowInsetsListener, Provider {

    /**
     * Set once by a constructor. Some constructors hard-code it (0, 1, 4, 8, 10, 25) and others
     * take it from the caller. In the shown code it only steers accept, onCloseMenu, onOpenSubMenu
     * and the int-only constructor; in the menu callbacks, 7 selects the ActivityDelegate branch
     * and any other value the MenuPresenter branch.
     */
    @JvmField
    val kind: Int

    /**
     * The role's working object, assigned only by the constructors here. Its runtime type must
     * match the cast in whichever method is called, for example a Serializer for the decode
     * methods or an AtomicLong for increment.
     */
    @JvmField
    var target: Any? = null

    /**
     * Keeps options as the target together with the caller's kind; the i_2 argument is not stored.
     */
    constructor(api: i_2?, options: ApiOptions?, kind: Int) {
        this.kind = kind
        target = options
    }

    companion object {
        @JvmStatic
        fun toOrderByList(query: IndexProto): ArrayList<Any> {
            val result = ArrayList<Any>()
            for (field in query.getFieldsList() as Iterable<IndexFieldProto>) {
                val path = FieldPath.fromServerFormat(field.getFieldPath())
                val valueMode = field.getValueModeCase()
                var direction = 2
                // The value-mode test runs before the order test, so a field whose value mode
                // matches 2 gets 3 even if its order field reads ASCENDING.
                if (IntEnums.same(valueMode, 2)) {
                    direction = 3
                } else if (field.getOrder() == IndexOrder.ASCENDING) {
                    direction = 1
                }
                result.add(IndexSegment(direction, path))
            }
            return result
        }
    }

    /**
     * Kind 7 hands the menu to the ActivityDelegate and does nothing else; every other kind works
     * through a MenuPresenter target.
     */
    override fun onCloseMenu(menu: MenuBuilder, closeAll: Boolean) {
        when (kind) {
            7 -> {
                (target as ActivityDelegate).checkCloseActionMenu(menu)
                return
            }
            else -> {
                // Closing a submenu first closes the root of its parent chain, with close(false),
                // and only then tells the presenter's callback about the original menu. If the
                // presenter has no callback, the closing still happens.
                if (menu is SubMenuBuilder) {
                    menu.parentMenu.getRootMenu().close(false)
                }
                val callback = (target as MenuPresenter).callback
                if (callback != null) {
                    callback.onCloseMenu(menu, closeAll)
                }
                return
            }
        }
    }

    /**
     * Performs a binder call and ties it to the TaskCompletionSource passed as result. Kinds 9 and
     * 11 give the source to a callback binder and do not complete it here. Any other kind sends a
     * one-way call and completes the source with null as soon as the transaction has been handed
     * off.
     */
    override fun accept(client: Any?, result: Any?) {
        when (kind) {
            9 -> {
                val eventClient = client as EventClient
                val source = result as TaskCompletionSource<Any?>
                val callback = TaskBinderCallback(0, source)
                val service = eventClient.getService() as EventServiceProxy
                val payload = target as EventPayload
                // The parcel layout is the interface token, the callback binder, a presence flag
                // and then the payload. The remote side reads the fields in this order, so
                // changing it breaks the call.
                val data = Parcel.obtain()
                data.writeInterfaceToken(service.descriptor)
                data.writeStrongBinder(callback)
                // Writing 1 before writeToParcel follows the usual Parcelable convention for a
                // non-null value, which the reader checks before it unparcels the payload.
                data.writeInt(1)
                payload.writeToParcel(data, 0)
                val reply = Parcel.obtain()
                // The finally block recycles both pooled parcels even when transact or
                // readException throws. readException rethrows any exception the service recorded
                // in the reply.
                try {
                    service.remote.transact(1, data, reply, 0)
                    reply.readException()
                } finally {
                    data.recycle()
                    reply.recycle()
                }
                return
            }
            11 -> {
                val apiClient = client as ApiClient
                val source = result as TaskCompletionSource<Any?>
                val callback = TaskResultCallback(2, source)
                val proxy = apiClient.getService() as ServiceProxy
                val request = target as ApiRequest
                // Here the proxy's own helpers write the interface token and then perform
                // transaction 3 and check the reply. Only the callback binder and the typed
                // request are written in between.
                val data = proxy.obtainAndWriteInterfaceToken()
                data.writeStrongBinder(callback)
                ParcelUtil.writeTyped(data, request)
                proxy.transactAndReadException(data, 3)
                return
            }
            else -> {
                val source = result as TaskCompletionSource<Any?>
                val proxy = (client as IpcClient).getService() as IpcServiceProxy
                val handler = target as FailureHandler
                val data = Parcel.obtain()
                data.writeInterfaceToken(proxy.descriptor)
                ParcelCodec.writeTyped(data, handler)
                try {
                    // Flag 1 is IBinder.FLAG_ONEWAY, so there is no reply parcel and transact
                    // returns without waiting for the service. Setting the result to null on the
                    // next line therefore means the call was sent, not that it was processed.
                    proxy.remote.transact(1, data, null, 1)
                } finally {
                    data.recycle()
                }
                source.setResult(null)
                return
            }
        }
    }

    /**
     * The executor allows at most one thread, so submitted work runs one task at a time. Its core
     * size is 0 and allowCoreThreadTimeOut is set, so the thread ends after 15 idle seconds and an
     * idle pool holds no thread. The unbounded deque never rejects work. The thread factory gets
     * the name EmojiCompatInitializer.
     */
    override fun b(callback: LoaderCallback) {
        val threadFactory = androidx.emoji2.text.a_2("EmojiCompatInitializer")
        val executor = ThreadPoolExecutor(0, 1, 15L, TimeUnit.SECONDS, LinkedBlockingDeque<Runnable>(), threadFactory)
        executor.allowCoreThreadTimeOut(true)
        executor.execute(androidx.emoji2.text.l_2(this, callback, executor, 0))
    }

    /**
     * Matches a result to the most recent pending launch, because pollLast takes the newest entry
     * from the manager's F queue. If no launch is recorded, or no fragment is found for the
     * recorded who, only a warning is logged and the result is dropped. Otherwise the recorded
     * request code and the result's code and data are passed to that fragment.
     */
    override fun onActivityResult(result: Any?) {
        val activityResult = result as ActivityResult?
        val fragmentManager = target as m0_2
        val launched = fragmentManager.F.pollLast() as i0_2?
        if (launched == null) {
            Log.w("FragmentManager", "No Activities were started for result for " + this)
            return
        }
        val who = launched.a
        val requestCode = launched.b
        val fragment = fragmentManager.c.l(who)
        if (fragment == null) {
            Log.w("FragmentManager", "Activity result delivered for unknown Fragment " + who)
            return
        }
        fragment.s(requestCode, activityResult!!.resultCode, activityResult.data)
    }

    /**
     * Needs an AtomicLong target; the int-only constructor creates one for every kind except 21.
     */
    override fun increment() {
        (target as AtomicLong).getAndAdd(1L)
    }

    /**
     * Kind 7 forwards the menu to the window callback with feature id 108 and returns true whether
     * or not a callback exists. Other kinds return false for the presenter's own menu or when no
     * callback is set; otherwise they return whatever the callback answers.
     */
    override fun onOpenSubMenu(menu: MenuBuilder): Boolean {
        when (kind) {
            7 -> {
                val callback = (target as ActivityDelegate).window.callback
                if (callback != null) {
                    callback.onMenuOpened(108, menu)
                }
                return true
            }
            else -> {
                val presenter = target as MenuPresenter
                val presenterMenu = presenter.menu
                var handled = false
                if (menu != presenterMenu) {
                    // Any menu other than the presenter's must be a SubMenuBuilder with a non-null
                    // item. Otherwise the cast or requireNonNull throws before the callback is
                    // reached.
                    Objects.requireNonNull((menu as SubMenuBuilder).item)
                    val callback = presenter.callback
                    if (callback != null) {
                        handled = callback.onOpenSubMenu(menu)
                    }
                }
                return handled
            }
        }
    }

    /**
     * Returns the incoming insets unchanged, so they stay available to other listeners. Work
     * happens only when the insets differ from the ones stored in p. The first call always counts
     * as a change, because Objects.equals treats a null p as different from any insets.
     */
    override fun onApplyWindowInsets(view: View, insets: WindowInsetsCompat): WindowInsetsCompat {
        val layout = target as CoordinatorLayout
        if (!Objects.equals(layout.p, insets)) {
            layout.p = insets
            val top = insets.getSystemWindowInsetTop()
            // The layout draws only when there is a top system inset or a background. A top inset
            // of 24 gives q = true and setWillNotDraw(false); a top inset of 0 with no background
            // gives setWillNotDraw(true), so onDraw is skipped.
            val drawStatusBar = top > 0
            layout.q = drawStatusBar
            layout.setWillNotDraw(if (drawStatusBar || layout.background != null) false else true)
            if (!insets.impl.isConsumed()) {
                val childCount = layout.childCount
                var i = 0
                while (i < childCount) {
                    val child = layout.getChildAt(i)
                    if (child.fitsSystemWindows) {
                        child.layoutParams as CoordinatorParams
                    }
                    i++
                }
            }
            // requestLayout runs only on the changed-insets path, so repeated identical insets
            // trigger no new layout pass.
            layout.requestLayout()
        }
        return insets
    }

    override fun onMenuModeChange(menu: MenuBuilder) {
        val toolbar = target as Toolbar
        val presenter = toolbar.a.x
        // While the toolbar's overflow menu is showing, the mode change is ignored and no list
        // entry is touched.
        if (presenter != null && presenter.isOverflowMenuShowing()) {
            return
        }
        // Iterating a CopyOnWriteArrayList walks a snapshot, so entries added or removed during
        // the loop neither disturb it nor get visited.
        for (provider in toolbar.K.c as CopyOnWriteArrayList<e0_2>) {
            provider.a.t()
        }
    }

    /**
     * On every call, reads the FirebaseApp from the ComponentHolder target and asks AppScoped for
     * that app's instance; this method keeps no cached result.
     */
    override fun get(): Any? {
        val app = (target as ComponentHolder).app as FirebaseApp
        return AppScoped.forApp(app)
    }

    /**
     * Always returns false, so selecting an item is never reported as handled here.
     */
    override fun onMenuItemSelected(menu: MenuBuilder, item: MenuItem): Boolean {
        return false
    }

    /**
     * Each key must be a String and each value a proto Value; a wrong type throws
     * ClassCastException. Values are converted through convertValue, so nested maps recurse back
     * into this method. The result is a HashMap, so entry order is not kept, and an empty input
     * gives an empty map.
     */
    fun convertObject(fields: Map<*, *>): HashMap<String, Any?> {
        val result = HashMap<String, Any?>()
        for (entry in fields.entries) {
            result[entry.key as String] = convertValue(entry.value as Value)
        }
        return result
    }

    /** Converts a stored proto value into its public API representation. */
    fun convertValue(value: Value): Any? {
        // Dispatches on the value's type order rather than its raw case. Timestamps are rebuilt as
        // Timestamp(nanos, seconds) in that argument order. Any branch that does not return falls
        // through to the final null.
        val typeOrder = Values.typeOrder(value)
        when (typeOrder) {
            0 -> return null
            2 -> return value.getBooleanValue()
            // Orders 3 and 4 share this branch: an integer payload returns a Long, anything else a
            // Double. For example, integer 5 becomes 5L and double 5.0 stays 5.0.
            3, 4 -> {
                if (value.hasIntegerValue()) {
                    return value.getIntegerValue()
                }
                return value.getDoubleValue()
            }
            5 -> {
                val timestamp = value.getTimestampValue()
                val seconds = timestamp.x()
                val nanos = timestamp.w()
                return Timestamp(nanos, seconds)
            }
            6 -> {
                // The outcome depends on the ordinal of the configured serverTimestampMode.
                // Ordinal 1 returns the locally recorded write time. Ordinal 2 returns the
                // converted previous value if there is one, recursing so that value can be of any
                // type. Every other mode, or ordinal 2 with no previous value, leaves the when and
                // returns null.
                val behavior = IntEnums.ordinal(IdFormatter.serverTimestampMode)
                if (behavior != 1) {
                    if (behavior == 2) {
                        val previous = ServerTimestamps.previousValue(value)
                        if (previous != null) {
                            return convertValue(previous)
                        }
                    }
                } else {
                    val localWriteTime = ServerTimestamps.localWriteTime(value)
                    val seconds = localWriteTime.x()
                    val nanos = localWriteTime.w()
                    return Timestamp(nanos, seconds)
                }
            }
            7 -> return value.getStringValue()
            8 -> {
                val bytes = value.getBytesValue()
                Checks.checkNotNull(bytes, "Provided ByteString must not be null.")
                return Blob(bytes)
            }
            10 -> {
                val firestore = target as FirebaseFirestore
                val resourceName = ResourcePath.fromString(value.getReferenceValue())
                // A reference must have more than 3 segments with "projects" first and "databases"
                // third. For example, projects/p/databases/d/documents/rooms/r1 gives project p
                // and database d.
                Preconditions.check(
                    resourceName.segments.size > 3 && resourceName.getSegment(0) == "projects" &&
                        resourceName.getSegment(2) == "databases",
                    "Tried to parse an invalid resource name: %s", resourceName
                )
                val projectId = resourceName.getSegment(1)
                val databaseName = resourceName.getSegment(3)
                val databaseId = DatabaseId(projectId, databaseName)
                val key = DocumentKey.fromName(value.getReferenceValue())
                val currentId = firestore.c
                // A reference to another database only logs a warning. The returned
                // DocumentReference is still bound to this FirebaseFirestore, so it resolves in
                // the current database.
                if (databaseId != currentId) {
                    FirestoreLogger.log(
                        2, "DocumentSnapshot",
                        "Document %s contains a document reference within a different database (%s/%s) which is not supported. It will be treated as a reference in the current database (%s/%s) instead.",
                        key.path, projectId, databaseName, currentId.projectId, currentId.databaseId
                    )
                }
                return DocumentReference(key, firestore)
            }
            13 -> {
                val latitude = value.getGeoPointValue().getLatitude()
                val longitude = value.getGeoPointValue().getLongitude()
                return ListenerAdapter(latitude, longitude)
            }
            15 -> {
                val array = value.getArrayValue()
                val count = array.getValuesCount()
                // The list is presized from the element count, and each element is converted
                // recursively, so nested arrays and maps keep their structure.
                val list = ArrayList<Any?>(count)
                for (element in array.getValuesList() as List<Value>) {
                    list.add(convertValue(element))
                }
                return list
            }
            16 -> {
                // A vector is read from the map's "value" field, which must hold an array. Each
                // element is taken as a double, so [1, 2.5] gives a VectorValue with 1.0 and 2.5,
                // and an empty array gives a zero-length vector.
                val list = (value.getMapValue().getFields()["value"] as Value).getArrayValue().getValuesList()
                val ds = DoubleArray(list.size)
                var i = 0
                while (i < list.size) {
                    ds[i] = (list[i] as Value).getDoubleValue()
                    i++
                }
                return VectorValue(ds)
            }
            17 -> return convertObject(value.getMapValue().getFields())
            else -> {
                // Unknown type orders are reported with the value-type name. The throw that
                // follows keeps this branch from ever reaching the final return.
                Preconditions.fail("Unknown value type: " + EnumNames.valueTypeName(value.getValueTypeCase()))
                throw NullPointerException()
            }
        }
        return null
    }

    /**
     * Chooses the decoding by the ordinal of the document-type case: 0 builds a no-document from
     * its read time, 1 a found document from its fields and update time, and 2 an unknown
     * document. Any other ordinal fails. Each branch decodes the key through the Serializer
     * target.
     */
    fun decodeMaybeDocument(proto: MaybeDocument): MutableDocument {
        val serializer = target as Serializer
        val documentType = IntEnums.ordinal(proto.getDocumentTypeCase())
        if (documentType != 0) {
            if (documentType != 1) {
                if (documentType != 2) {
                    Preconditions.fail("Unknown MaybeDocument %s", proto)
                    throw NullPointerException()
                }
                val unknown = proto.getUnknownDocument()
                val key = serializer.decodeKey(unknown.getName())
                val version = Serializer.decodeVersion(unknown.getVersion())
                val document = MutableDocument(key)
                // An unknown document carries only a key and a version. It is given document type
                // 4, an empty ObjectValue and state 2 unconditionally, the same state the other
                // branches set only when hasCommittedMutations is true.
                document.version = version
                document.documentType = 4
                document.data = ObjectValue()
                document.documentState = 2
                return document
            }
            val found = proto.getDocument()
            val hasCommittedMutations = proto.getHasCommittedMutations()
            val key = serializer.decodeKey(found.getName())
            val version = Serializer.decodeVersion(found.getUpdateTime())
            val fields = found.getFields()
            val data = ObjectValue(Values.mapValueOf(fields))
            val document = MutableDocument(key)
            document.convertToFoundDocument(version, data)
            // Committed mutations are recorded only by setting the state. Without them the state
            // stays whatever MutableDocument set.
            if (hasCommittedMutations) {
                document.documentState = 2
            }
            return document
        }
        val noDocument = proto.getNoDocument()
        val hasCommittedMutations = proto.getHasCommittedMutations()
        val document = MutableDocument.newNoDocument(
            serializer.decodeKey(noDocument.getName()),
            Serializer.decodeVersion(noDocument.getReadTime())
        )
        if (hasCommittedMutations) {
            document.documentState = 2
        }
        return document
    }

    fun decodeMutationBatch(proto: WriteBatch): MutationBatch {
        val batchId = proto.getBatchId()
        val serializer = target as Serializer
        val writeTime = proto.getLocalWriteTime()
        val seconds = writeTime.x()
        val nanos = writeTime.w()
        val localWriteTime = Timestamp(nanos, seconds)
        val baseCount = proto.getBaseWritesCount()
        // Base writes are decoded in stored order, one mutation per proto, with no merging.
        val baseMutations = ArrayList<Any?>(baseCount)
        for (i in 0 until baseCount) {
            baseMutations.add(serializer.decodeMutation(proto.getBaseWrites(i)))
        }
        val writeCount = proto.getWritesCount()
        // The capacity is only an upper bound, because each merged set-plus-transform pair yields
        // a single mutation.
        val mutations = ArrayList<Any?>(writeCount)
        var i = 0
        while (i < proto.getWritesCount()) {
            val write = proto.getWrites(i)
            val next = i + 1
            // A transform write is folded into the preceding set or patch write.
            if (next < proto.getWritesCount() && proto.getWrites(next).hasTransform()) {
                Preconditions.check(
                    proto.getWrites(i).hasUpdate(),
                    "TransformMutation should be preceded by a patch or set mutation"
                )
                // The builder starts from the earlier write, so the stored proto is not modified.
                // Every field transform of the following write is appended before the combined
                // write is decoded.
                val builder = Write.newBuilder(write)
                for (transform in proto.getWrites(next).getTransform().getFieldTransformsList() as Iterable<FieldTransform>) {
                    builder.d()
                    Write.addUpdateTransform(builder.b as Write, transform)
                }
                mutations.add(serializer.decodeMutation(builder.b() as Write))
                i = next
            } else {
                mutations.add(serializer.decodeMutation(write))
            }
            i++
        }
        return MutationBatch(batchId, localWriteTime, baseMutations, mutations)
    }

    /**
     * Reads the fields every target shares, then rebuilds the query from the target-type ordinal:
     * 0 for a structured query, 1 for a documents target and 2 for a pipeline. Any other ordinal
     * fails. The result always has purpose LISTEN and null as its last argument.
     */
    fun decodeTargetData(proto: TargetProto): SendOutcome {
        val targetId = proto.getTargetId()
        val serializer = target as Serializer
        val version = Serializer.decodeVersion(proto.getSnapshotVersion())
        val lastLimboFreeVersion = Serializer.decodeVersion(proto.getLastLimboFreeSnapshotVersion())
        val resumeToken = proto.getResumeToken()
        val sequenceNumber = proto.getLastListenSequenceNumber()
        val ordinal = proto.getTargetTypeCase().ordinal
        val targetQuery: TargetVariant
        if (ordinal != 0) {
            if (ordinal != 1) {
                if (ordinal != 2) {
                    Preconditions.fail("Unknown targetType %d", proto.getTargetTypeCase())
                    throw NullPointerException()
                }
                val pipelineTarget = proto.getPipelineQuery()
                // Only pipeline type 1 is accepted. The type names are produced only to build the
                // message for the failing check.
                val structured = pipelineTarget.getPipelineTypeCase() == 1
                val pipelineType = pipelineTarget.getPipelineTypeCase()
                Preconditions.check(
                    structured,
                    "Unknown pipeline_type in PipelineQueryTarget: " +
                        (if (pipelineType != 1) (if (pipelineType != 2) "null" else "PIPELINETYPE_NOT_SET") else "STRUCTURED_PIPELINE")
                )
                val pipeline = pipelineTarget.getStructuredPipeline().getPipeline()
                val stages = ArrayList<Stage>()
                for (stageProto in pipeline.getStagesList() as Iterable<PipelineStage>) {
                    val name = stageProto.getName()
                    val args = stageProto.getArgsList() as List<*>
                    // A stage name not in this table keeps -1 and reaches the else branch, which
                    // throws IllegalArgumentException naming the stage. Stages are converted in
                    // their stored order.
                    var stageKind = -1
                    when (name) {
                        "collection" -> stageKind = 0
                        "collection_group" -> stageKind = 1
                        "sort" -> stageKind = 2
                        "limit" -> stageKind = 3
                        "where" -> stageKind = 4
                        "documents" -> stageKind = 5
                    }
                    val options = StageOptions.DEFAULT
                    val converted: Stage
                    when (stageKind) {
                        0 -> {
                            // The first argument must have value-type case 8, and it is read as a
                            // reference path. Any further arguments are ignored.
                            Preconditions.check(
                                args.size >= 1 && (args[0] as Value).getValueTypeCase() == 8,
                                "Invalid 'collection' stage: missing or invalid arguments"
                            )
                            val path = ResourcePath.fromString((args[0] as Value).getReferenceValue())
                            converted = CollectionSource(path, serializer, options)
                        }
                        1 -> {
                            // collection_group needs a first argument of case 6, read as the
                            // string collection id.
                            Preconditions.check(
                                args.size >= 1 && (args[0] as Value).getValueTypeCase() == 6,
                                "Invalid 'collection_group' stage: missing or invalid arguments"
                            )
                            val collectionId = (args[0] as Value).getStringValue()
                            converted = CollectionGroupSource(collectionId, options)
                        }
                        2 -> {
                            // Each sort argument must be a map with exactly one "expression" and
                            // one "direction"; a duplicate or a missing key fails a check, and any
                            // other key is ignored. For example, {expression: e, direction:
                            // "descending"} becomes Ordering(e, DESCENDING). A direction other
                            // than "ascending" or "descending" throws IllegalArgumentException.
                            Preconditions.check(args.size > 0, "Invalid 'sort' stage: missing arguments")
                            val orderings = ArrayList<Ordering>()
                            for (arg in args as List<Value>) {
                                Preconditions.check(
                                    arg.getValueTypeCase() == 11,
                                    "Invalid proto_value type for Ordering, expected map_value."
                                )
                                var expression: Expression? = null
                                var direction: SortDirection? = null
                                for (entry in arg.getMapValue().getFields().entries) {
                                    val key = entry.key as String
                                    val fieldValue = entry.value as Value
                                    if (key == "expression") {
                                        Preconditions.check(expression == null, "Duplicate 'expression' field in Ordering proto.")
                                        expression = Serializer.decodeExpression(fieldValue)
                                    } else if (key == "direction") {
                                        Preconditions.check(direction == null, "Duplicate 'direction' field in Ordering proto.")
                                        Preconditions.check(
                                            fieldValue.getValueTypeCase() == 6,
                                            "Invalid type for 'direction' field in Ordering proto, expected string_value."
                                        )
                                        val text = fieldValue.getStringValue()
                                        if (text == "ascending") {
                                            direction = SortDirection.ASCENDING
                                        } else {
                                            if (text != "descending") {
                                                val message = IdFormatter.concat(
                                                    "Invalid string value '", text,
                                                    "' for 'direction' field in Ordering proto."
                                                )
                                                throw IllegalArgumentException(message)
                                            }
                                            direction = SortDirection.DESCENDING
                                        }
                                    }
                                }
                                Preconditions.check(expression != null, "Missing 'expression' field in Ordering proto.")
                                Preconditions.check(direction != null, "Missing 'direction' field in Ordering proto.")
                                orderings.add(Ordering(expression, direction))
                            }
                            converted = SortStage(orderings.toTypedArray(), options)
                        }
                        3 -> {
                            // The limit must be an integer value (case 3). toInt() keeps only the
                            // low 32 bits, so a stored value beyond the Int range comes out
                            // wrapped.
                            Preconditions.check(
                                args.size >= 1 && (args[0] as Value).getValueTypeCase() == 3,
                                "Invalid 'limit' stage: missing or invalid arguments"
                            )
                            val limit = (args[0] as Value).getIntegerValue().toInt()
                            converted = LimitStage(limit, options)
                        }
                        4 -> {
                            // Only the first argument is decoded, as the filter expression.
                            Preconditions.check(args.size >= 1, "Invalid 'where' stage: missing or invalid arguments")
                            val condition = Serializer.decodeExpression(args[0] as Value)
                            converted = WhereStage(condition, options)
                        }
                        5 -> {
                            val paths = ArrayList<ResourcePath>()
                            // Every argument must be a reference. No check covers the count, so a
                            // stage with no arguments becomes a DocumentsSource with an empty
                            // array.
                            for (arg in args as List<Value>) {
                                Preconditions.check(
                                    arg.getValueTypeCase() == 8,
                                    "Invalid argument type for 'documents' stage: expected reference_value"
                                )
                                paths.add(ResourcePath.fromString(arg.getReferenceValue()))
                            }
                            val documents = paths.toTypedArray()
                            converted = DocumentsSource(documents, options)
                        }
                        else -> {
                            val message = "Unsupported stage type: " + name
                            throw IllegalArgumentException(message)
                        }
                    }
                    stages.add(converted)
                }
                // The pipeline is rebuilt against the Serializer's own database id, not against
                // any id held in the stages.
                val databaseId = serializer.databaseId as DatabaseId
                val context = DatabaseContext(databaseId)
                val descriptor = PipelineDescriptor(serializer, context, stages, null)
                targetQuery = PipelineVariant(descriptor)
            } else {
                val documents = proto.getDocuments()
                val count = documents.getDocumentsCount()
                // A documents target must name exactly one document. A decoded path of exactly 4
                // segments becomes the empty root path, and any other path is reduced with
                // extractLocalPath.
                Preconditions.check(count == 1, "DocumentsTarget contained other than 1 document %d", count)
                val path = Serializer.decodeQueryPath(documents.getDocument())
                val query = Query.atPath(
                    if (path.segments.size == 4) ResourcePath.EMPTY else Serializer.extractLocalPath(path)
                ).toTarget()
                targetQuery = QueryVariant(query)
            }
        } else {
            val queryTarget = proto.getQuery()
            val parent = queryTarget.getParent()
            val structuredQuery = queryTarget.getStructuredQuery()
            val parentPath = Serializer.decodeQueryPath(parent)
            var path: ResourcePath
            // The parent path follows the same 4-segment rule as documents targets before the from
            // clause is applied.
            if (parentPath.segments.size == 4) {
                path = ResourcePath.EMPTY
            } else {
                path = Serializer.extractLocalPath(parentPath)
            }
            val fromCount = structuredQuery.getFromCount()
            val collectionGroup: String?
            if (fromCount > 0) {
                // At most one from entry is allowed. allDescendants turns it into a
                // collection-group query that leaves the path unchanged. Otherwise the collection
                // id is appended to the path, so a parent "rooms/r1" with collection "messages"
                // gives "rooms/r1/messages".
                Preconditions.check(fromCount == 1, "StructuredQuery.from with more than one collection is not supported.")
                val from = structuredQuery.getFrom()
                if (from.getAllDescendants()) {
                    collectionGroup = from.getCollectionId()
                } else {
                    path = path.append(from.getCollectionId()) as ResourcePath
                    collectionGroup = null
                }
            } else {
                collectionGroup = null
            }
            // A conjunction without nested composites is stored as its flat list of filters.
            val filters: List<*>
            // Examples: AND(a, b) becomes [a, b]; AND(a, OR(b, c)) stays [the whole filter]
            // because it has a composite child; OR(a, b) also stays a single entry; a query with
            // no where clause gets an empty list.
            if (structuredQuery.hasWhere()) {
                val filter = Serializer.decodeFilter(structuredQuery.getWhere())
                var flattened: List<*>? = null
                if (filter is CompositeFilter) {
                    val subFilters = filter.filters
                    val size = subFilters.size
                    var index = 0
                    var nested = false
                    while (index < size) {
                        val element = subFilters[index]
                        index++
                        if (element is CompositeFilter) {
                            nested = true
                            break
                        }
                    }
                    if (!nested && filter.isConjunction()) {
                        flattened = Collections.unmodifiableList(subFilters)
                    }
                }
                filters = flattened ?: Collections.singletonList(filter)
            } else {
                filters = Collections.EMPTY_LIST
            }
            val orderByCount = structuredQuery.getOrderByCount()
            val orderBys: List<*>
            if (orderByCount > 0) {
                val orderList = ArrayList<OrderBy>(orderByCount)
                orderBys = orderList
                for (i in 0 until orderByCount) {
                    val order = structuredQuery.getOrderBy(i)
                    val fieldPath = FieldPath.fromServerFormat(order.getField().getFieldPath())
                    val directionOrdinal = order.getDirection().ordinal
                    val direction: Int
                    // Direction ordinal 1 maps to 1 and ordinal 2 maps to 2. Every other ordinal,
                    // 0 included, fails, so an unspecified direction is rejected.
                    if (directionOrdinal != 1) {
                        if (directionOrdinal != 2) {
                            Preconditions.fail("Unrecognized direction %d", order.getDirection())
                            throw NullPointerException()
                        }
                        direction = 2
                    } else {
                        direction = 1
                    }
                    orderList.add(OrderBy(direction, fieldPath))
                }
            } else {
                orderBys = Collections.EMPTY_LIST
            }
            // -1 marks a query without a limit.
            val limit = if (structuredQuery.hasLimit()) structuredQuery.getLimit().getValue().toLong() else -1L
            val startAt: Bound?
            if (structuredQuery.hasStartAt()) {
                val values = structuredQuery.getStartAt().getValuesList()
                val before = structuredQuery.getStartAt().getBefore()
                // The start cursor passes the proto's before flag through as is, but the end
                // cursor passes its negation. An end cursor stored with before = true therefore
                // gives a Bound whose flag is false.
                startAt = Bound(values, before)
            } else {
                startAt = null
            }
            val endAt: Bound?
            if (structuredQuery.hasEndAt()) {
                val values = structuredQuery.getEndAt().getValuesList()
                val inclusive = !structuredQuery.getEndAt().getBefore()
                endAt = Bound(values, inclusive)
            } else {
                endAt = null
            }
            val query = QueryTarget(path, collectionGroup, filters, orderBys, limit, startAt, endAt)
            targetQuery = QueryVariant(query)
        }
        // The purpose is fixed at LISTEN; the stored proto does not select it.
        val purpose = QueryPurpose.LISTEN
        return SendOutcome(targetQuery, targetId, sequenceNumber, purpose, version, lastLimboFreeVersion, resumeToken, null)
    }

    fun onPromptResult(value: String?, confirmed: Boolean) {
        // Exactly one of confirm or cancel is called per invocation. The value is passed to
        // confirm as given, including null.
        val result = target as JsPromptResult
        if (confirmed) {
            result.confirm(value)
            return
        }
        result.cancel()
    }

    /**
     * Sends transaction 2 one-way (flag 1), using a parcel that the proxy prepares. A
     * RemoteException is caught and dropped, so cancellation never raises it, and the parcel is
     * recycled in either case.
     */
    override fun onCanceled() {
        val service = target as CancelableService
        try {
            val proxy = service as CancelServiceProxy
            val data = proxy.obtainParcel()
            try {
                proxy.remote.transact(2, data, null, 1)
            } finally {
                data.recycle()
            }
            return
        } catch (e: RemoteException) {
            return
        }
    }

    /**
     * Reads the capacitor.plugins.json asset, which must be a JSON array of objects that each have
     * a "classpath" string. Each entry is loaded with Class.forName and narrowed to a Plugin
     * subclass, keeping array order. I/O, JSON and missing-class errors all become
     * PluginLoadException.
     */
    @Throws(PluginLoadException::class)
    fun loadPluginClasses(): ArrayList<Class<out Plugin>> {
        val array: JSONArray
        try {
            // Lines are joined without their line breaks before parsing. use closes the reader,
            // and with it the asset stream, even when reading throws.
            array = BufferedReader(InputStreamReader((target as AssetManager).open("capacitor.plugins.json"))).use { reader ->
                val builder = StringBuilder()
                while (true) {
                    val line = reader.readLine()
                    if (line == null) {
                        break
                    }
                    builder.append(line)
                }
                val json = builder.toString()
                JSONArray(json)
            }
        } catch (e: IOException) {
            throw PluginLoadException("Could not load capacitor.plugins.json")
        } catch (e: JSONException) {
            throw PluginLoadException("Could not parse capacitor.plugins.json as JSON")
        }
        val list = ArrayList<Class<out Plugin>>()
        try {
            val length = array.length()
            for (i in 0 until length) {
                list.add(Class.forName(array.getJSONObject(i).getString("classpath")).asSubclass(Plugin::class.java))
            }
            return list
        } catch (e: JSONException) {
            throw PluginLoadException("Could not parse capacitor.plugins.json as JSON")
        } catch (e: ClassNotFoundException) {
            throw PluginLoadException("Could not find class by class path: " + e.message)
        }
    }

    fun deliver(outcome: Outcome?) {
        // The outcome is stored on the holder before any pending action runs, so an action that
        // reads it sees the new value. The pending actions run in list order. Clearing the list
        // afterward means each action runs once per deliver call.
        val holder = target as u_2
        holder.a = outcome
        val iterator = (holder.b as LinkedList<*>).iterator()
        while (iterator.hasNext()) {
            (iterator.next() as PendingAction).run()
        }
        (holder.b as LinkedList<*>).clear()
    }

    fun transportInUse(inUse: Boolean) {
        val channel = target as LastSample
        // Tells the channel's in-use aggregator whether the delayed transport is busy, using the
        // flag passed in.
        channel.inUseAggregator.updateObjectInUse(channel.delayedTransport, inUse)
    }

    /** Sends the request headers; with a payload the call switches to GET and carries it base64-encoded in the path. */
    fun writeHeaders(headers: Headers, payload: ByteArray?) {
        // A tracing task is opened before the work, and Tracing.impl is checked on both paths. On
        // failure, an error from that check is added as suppressed to the original exception,
        // which is then rethrown.
        Tracing.startTask()
        try {
            // Example: method "pkg.Svc/Get" gives path "/pkg.Svc/Get". With a payload, the path
            // becomes "/pkg.Svc/Get?" followed by the payload's base64 text, and useGet is set
            // first.
            var path = "/" + ((target as ClientStream).method.fullMethodName as String?)
            if (payload != null) {
                (target as ClientStream).useGet = true
                path = path + "?" + Codecs.base64.encode(payload)
            }
            // sendHeaders runs while state.lock is held, so it does not overlap other work that
            // synchronizes on the same lock.
            synchronized((target as ClientStream).state.lock) {
                StreamState.sendHeaders((target as ClientStream).state, headers, path)
            }
        } catch (e: Throwable) {
            try {
                Objects.requireNonNull(Tracing.impl)
            } catch (e2: Throwable) {
                e.addSuppressed(e2)
            }
            throw e
        }
        Objects.requireNonNull(Tracing.impl)
    }

    /**
     * General constructor; the caller must choose a kind and a target that agree with the methods
     * that will be called.
     */
    constructor(target: Any?, kind: Int) {
        this.kind = kind
        this.target = target
    }

    /**
     * Fixes kind 25 and checks the target is not null before storing it.
     */
    constructor(callbackTarget: CallbackTarget) {
        kind = 25
        ArgumentChecks.checkNotNull(callbackTarget)
        target = callbackTarget
    }

    /**
     * Copies each registration's key and value into a new HashMap. A later registration with a
     * duplicate key overwrites an earlier one, and the set's iteration order is not kept.
     */
    constructor(registrations: Set<*>) {
        kind = 0
        target = HashMap<Any?, Any?>()
        for (registration in registrations as Set<Registration>) {
            val map = target as HashMap<Any?, Any?>
            map[registration.key] = registration.value
        }
    }

    /**
     * Kind 21 leaves target null; any other kind gets a fresh AtomicLong starting at 0, which
     * increment requires.
     */
    constructor(kind: Int) {
        this.kind = kind
        when (kind) {
            21 -> {
            }
            else -> target = AtomicLong()
        }
    }

    /**
     * Kind 8; the insets controller is chosen by SDK level, API 30 and later getting the
     * InsetsControllerApi30 variant with its view field set explicitly.
     */
    constructor(view: View) {
        kind = 8
        if (Build.VERSION.SDK_INT >= 30) {
            val controller = InsetsControllerApi30(view, 11)
            controller.view = view
            target = controller
        } else {
            target = LegacyInsetsController(view, 11)
        }
    }

    constructor(editText: EditText) {
        kind = 4
        target = u9_2(editText)
    }

    /**
     * Kind 10. The content info class is picked by SDK level, with API 25 and later using
     * InputContentInfoApi25; both receive the same URIs and description.
     */
    constructor(contentUri: Uri, description: ClipDescription, linkUri: Uri?) {
        kind = 10
        if (Build.VERSION.SDK_INT >= 25) {
            target = InputContentInfoApi25(contentUri, description, linkUri)
        } else {
            target = InputContentInfoBase(contentUri, description, linkUri, 14)
        }
    }

    /**
     * Kind 1. Storing the application context instead of the given one means the handler never
     * keeps a shorter-lived context, such as an Activity, alive.
     */
    constructor(context: Context) {
        kind = 1
        target = context.applicationContext
    }
}
