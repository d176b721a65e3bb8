/*
 * Packs many unrelated background jobs into one Runnable. The kind value fixed at construction
 * picks a branch of run, and the three untyped slots first, second and third carry that branch's
 * inputs, cast inside the branch to the types it expects. Branches include finishing an HTTP
 * plugin call, replaying lifecycle callbacks, posting a callable's result to a Handler, forwarding
 * state changes, pacing report sends, opening a plain or TLS socket for a transport, acknowledging
 * a received message, building a logging event with cached system locales, and periodic outlier
 * detection over tracker counters. A caller must fill the slots to match the kind, or run fails at
 * its casts.
 */
package com.getcapacitor.plugin;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.LocaleList;
import android.text.TextUtils;
import android.util.Log;

import com.getcapacitor.PluginCall;
import com.google.android.gms.common.api.internal.i_2;
import com.google.android.gms.common.api.internal.o0_2;
import com.google.android.gms.internal.firebase_auth_api.u9_2;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;

import d0.e_2;

import startup.p_2;

import h7.q_2;

import i9.i1_2;
import i9.l0_2;
import i9.l_2;
import i9.m1_2;
import i9.n1_2;
import i9.q1_2;
import i9.r1_2;
import i9.x_2;
import i9.y_2;
import i9.z0_2;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import k9.c1_2;
import k9.g2_2;
import k9.h0_2;
import k9.k2_2;
import k9.o2_2;
import k9.x4_2;

import l9.k_2;
import l9.m_2;
import l9.s_2;

import lb.t_2;

import n9.h;

import app.common.i9_2;
import app.common.j7_2;
import app.common.k9_2;
import app.common.ka_2;
import app.common.m7_2;
import app.common.qa_2;
import app.common.r2_2;
import app.common.sa_2;
import app.common.ua_2;

import r9.o_2;

import s4.b0_2;

public final class c_2 implements Runnable {
    /**
     * Chosen once by the constructor; values 0 to 11 have their own branches, and any other value
     * runs the outlier-detection default branch.
     */
    public final int kind;
    /**
     * The three slots are public and mutable, so a caller using the no-argument constructor can
     * fill them after construction but before run.
     */
    public Object first;
    public Object second;
    public Object third;

    @Override
    public void run() {
        // Shared by the lifecycle and callable branches; its null default is what onCreate
        // receives when no saved bundle exists, and what gets posted when the callable throws.
        Object result = null;
        switch (this.kind) {
            case 0: {
                PluginCall call = (PluginCall) this.first;
                CapacitorHttp plugin = (CapacitorHttp) this.third;
                try {
                    // Success and failure both end the call: the result of b0_2.d resolves it, and
                    // any exception is passed to call.i with its message and simple class name
                    // instead.
                    call.resolve(b0_2.d(call, (String) this.second, plugin.getBridge()));
                    return;
                } catch (Exception e) {
                    call.i(e, e.getLocalizedMessage(), e.getClass().getSimpleName());
                    return;
                } finally {
                    // Runs on both the resolve and the error path, so the plugin's record of this
                    // runnable is always dropped.
                    CapacitorHttp.c(plugin).remove(this);
                }
            }
            case 1: {
                i_2 callback = (i_2) this.first;
                o0_2 state = (o0_2) this.third;
                // state.b is treated as a stage count, and callbacks are replayed in order up to
                // it; for example b = 3 gives onCreate, onStart and onResume, and b = 5 adds
                // onStop and onDestroy.
                if (state.b > 0) {
                    Bundle bundle = (Bundle) state.d;
                    if (bundle != null) {
                        // getBundle returns null for a missing key, so onCreate may get null even
                        // when state.d is present.
                        result = bundle.getBundle((String) this.second);
                    }
                    callback.onCreate((Bundle) result);
                }
                if (state.b >= 2) {
                    callback.onStart();
                }
                if (state.b >= 3) {
                    callback.onResume();
                }
                if (state.b >= 4) {
                    callback.onStop();
                }
                if (state.b >= 5) {
                    callback.onDestroy();
                    return;
                }
                return;
            }
            case 2: {
                try {
                    // An exception is swallowed and leaves result null, so the consumer always
                    // receives exactly one post.
                    result = ((d0.d_2) this.first).call();
                } catch (Exception unused) {
                    // A failed call posts a null result.
                }
                ((Handler) this.third).post(new com.google.android.gms.internal.firebase_auth_api.b0_2((e_2) this.second, result, 4, false));
                return;
            }
            case 3:
                ((r1_2) this.third).execute((q1_2) this.first);
                return;
            case 4:
                ((k2_2) this.third).f.e((x_2) this.first, (z0_2) this.second);
                return;
            case 5:
                ((h0_2) this.third).a.g((m1_2) this.first, (z0_2) this.second);
                return;
            case 6: {
                o2_2 owner = (o2_2) this.third;
                q_2 task = (q_2) this.first;
                Executor executor = owner.k;
                l_2 source = (l_2) this.second;
                c.a_2 tracker = owner.u;
                // getClass() throws NullPointerException here if tracker is null, before any work
                // is scheduled.
                tracker.getClass();
                m7_2.h(executor, "executor");
                m7_2.h(source, "source");
                k9.b0_2 listener = new k9.b0_2(task, executor);
                // If the tracked state has already moved away from source, the task runs at once;
                // otherwise it is queued as a listener until the state changes.
                if (((l_2) tracker.b) != source) {
                    executor.execute(task);
                } else {
                    ((ArrayList) tracker.a).add(listener);
                }
                return;
            }
            case 7: {
                l_2 newState = (l_2) this.second;
                l0_2 newPicker = (l0_2) this.first;
                g2_2 helper = (g2_2) this.third;
                o2_2 owner = helper.e;
                // Only the helper currently installed as owner.A may publish; updates from a
                // replaced helper are ignored.
                if (helper == owner.A) {
                    owner.B = newPicker;
                    owner.H.h(newPicker);
                    // A SHUTDOWN update still installs the picker but is neither logged nor passed
                    // on to the state tracker.
                    if (newState != l_2.SHUTDOWN) {
                        helper.e.R.m(2, "Entering {0} state with picker: {1}", newState, newPicker);
                        helper.e.u.b(newState);
                        return;
                    }
                    return;
                }
                return;
            }
            case 8: {
                l6.b_2 queue = (l6.b_2) this.third;
                e6.b_2 report = (e6.b_2) this.first;
                queue.b(report, (TaskCompletionSource) this.second);
                ((AtomicInteger) queue.i.c).set(0);
                String tag = "FirebaseCrashlytics";
                // Back off before the next report, capped at one hour.
                double baseDelay = 60000.0d / queue.a;
                double exponent = queue.a();
                double min = Math.min(3600000.0d, Math.pow(queue.b, exponent) * baseDelay);
                StringBuilder append = new StringBuilder().append("Delay for: ");
                double seconds = min / 1000.0d;
                Object[] args = new Object[1];
                args[0] = Double.valueOf(seconds);
                String message = append.append(String.format(Locale.US, "%.2f", args)).append(" s for report: ").append(report.b).toString();
                // Level 3 is Log.DEBUG, so the message is written only when debug logging is
                // enabled for the tag.
                if (Log.isLoggable(tag, 3)) {
                    Log.d(tag, message, null);
                }
                try {
                    // Blocks this thread for the whole delay; an interrupt ends the sleep early
                    // and is swallowed, clearing the interrupt flag.
                    Thread.sleep((long) min);
                } catch (InterruptedException unused) {
                }
                return;
            }
            case 9: {
                try {
                    ((CountDownLatch) this.first).await();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                // source starts over an empty pipe so the finally block always has something to
                // read from, even when connecting fails.
                k_2 pipe = new k_2();
                t_2 source = new t_2(pipe);
                SSLSession session = null;
                m_2 transport = (m_2) this.third;
                // Connect, optionally wrap the socket in TLS, then install the frame reader.
                try {
                    Socket socket;
                    y_2 proxyAddress = transport.N;
                    // Without a proxy the socket factory connects directly; a proxy is accepted
                    // only when its address is an InetSocketAddress.
                    if (proxyAddress == null) {
                        socket = transport.A.createSocket(transport.a.getAddress(), transport.a.getPort());
                    } else {
                        SocketAddress socketAddress = proxyAddress.a;
                        if (!(socketAddress instanceof InetSocketAddress)) {
                            m1_2 status = m1_2.m.g("Unsupported SocketAddress implementation " + String.valueOf(transport.N.a.getClass()));
                            throw new n1_2(status);
                        }
                        socket = m_2.g(transport, proxyAddress.b, (InetSocketAddress) socketAddress, proxyAddress.c, proxyAddress.d);
                    }
                    SSLSocketFactory factory = transport.B;
                    // TLS wrapping happens only when an SSL factory is set; the peer name is the
                    // host parsed from the authority, or the raw authority when parsing yields no
                    // host.
                    if (factory != null) {
                        String authority = transport.b;
                        URI uri = c1_2.a(authority);
                        SSLSocket sslSocket = s_2.a(factory, socket, uri.getHost() != null ? uri.getHost() : authority, transport.k(), transport.E);
                        socket = sslSocket;
                        session = sslSocket.getSession();
                    }
                    // Disables Nagle's algorithm so small frames are sent without coalescing
                    // delay.
                    socket.setTcpNoDelay(true);
                    lb.d_2 socketSource = lb.b_2.i(socket);
                    source = new t_2(socketSource);
                    ((l9.c_2) this.second).h(lb.b_2.h(socket), socket);
                    i9.b_2 attributes = transport.u;
                    attributes.getClass();
                    // Rebuilds the transport attributes with both socket addresses and the TLS
                    // session, marking security as NONE when there is no session and
                    // PRIVACY_AND_INTEGRITY otherwise.
                    u9_2 builder = new u9_2(attributes);
                    builder.D(i9.d_2.a, socket.getRemoteSocketAddress());
                    builder.D(i9.d_2.b, socket.getLocalSocketAddress());
                    builder.D(i9.d_2.c, session);
                    builder.D(x4_2.a, session == null ? i1_2.NONE : i1_2.PRIVACY_AND_INTEGRITY);
                    transport.u = builder.g();
                } catch (n1_2 e) {
                    // A status error is reported through r with INTERNAL_ERROR; any other failure
                    // goes to o.
                    transport.r(0, n9.a_2.INTERNAL_ERROR, e.a);
                    return;
                } catch (Exception e) {
                    transport.o(e);
                    return;
                } finally {
                    // Runs even after the error returns, so transport.t always gets a frame
                    // reader: over the socket on success, over the empty pipe on failure.
                    transport.g.getClass();
                    h frameReader = new h(source);
                    transport.t = new l9.l_2(transport, frameReader);
                }
                Object lock = transport.k;
                synchronized (lock) {
                    if (session != null) {
                        new i9.i_2(session);
                    }
                }
                return;
            }
            case 10: {
                p3.a_2 message = (p3.a_2) this.second;
                Context context = (Context) this.first;
                Intent intent = message.a;
                // The message ID is read from the primary extra with a fallback key; the same
                // lookup is repeated below for the bundle.
                String messageId = intent.getStringExtra("google.message_id");
                if (messageId == null) {
                    messageId = intent.getStringExtra("message_id");
                }
                Task task;
                // With no ID nothing is sent, but a completed task is still made so the listener
                // below fires in both branches.
                if (TextUtils.isEmpty(messageId)) {
                    task = Tasks.forResult(null);
                } else {
                    Bundle data = new Bundle();
                    String id = message.a.getStringExtra("google.message_id");
                    if (id == null) {
                        id = message.a.getStringExtra("message_id");
                    }
                    data.putString("google.message_id", id);
                    Integer productId = null;
                    if (message.a.hasExtra("google.product_id")) {
                        // The product ID is added only when the extra is present, so the default 0
                        // never reaches the bundle.
                        productId = message.a.getIntExtra("google.product_id", 0);
                    }
                    if (productId != null) {
                        data.putInt("google.product_id", productId);
                    }
                    data.putBoolean("supports_message_handled", true);
                    p3.l_2 messenger = p3.l_2.c(context);
                    int requestId;
                    synchronized (messenger) {
                        // Reading and incrementing under the messenger lock gives each concurrent
                        // request a distinct ID.
                        requestId = messenger.b++;
                    }
                    task = messenger.d(new p3.k_2(requestId, 2, data, 0));
                }
                // Completion in either branch is handed to a listener built around the latch in
                // third.
                task.addOnCompleteListener(p_2.d, new m7.c_2((CountDownLatch) this.third, 1));
                return;
            }
            case 11: {
                ka_2 client = (ka_2) this.first;
                m1.a_2 request = (m1.a_2) this.third;
                j7_2 stage = j7_2.INPUT_IMAGE_CONSTRUCTION;
                String label = (String) this.second;
                a3.d_2 details = (a3.d_2) request.b;
                // The request is tagged with the image-construction stage before the event is
                // attached.
                details.c = stage;
                k9_2 info = (k9_2) details.b;
                String infoValue;
                if (info != null) {
                    String text = info.d;
                    int marker = r2_2.a;
                    boolean missing = true;
                    // infoValue is "NA" when info is absent or its text is null or empty.
                    if (text != null && !text.isEmpty()) {
                        missing = false;
                    }
                    infoValue = missing ? "NA" : info.d;
                } else {
                    infoValue = "NA";
                }
                i9_2 event = new i9_2();
                event.a = client.a;
                event.b = client.b;
                ua_2 languages;
                // Build the list of system locale tags once and cache it.
                synchronized (ka_2.class) {
                    languages = ka_2.j;
                    if (languages == null) {
                        LocaleList locales = Resources.getSystem().getConfiguration().getLocales();
                        c0.d_2 localeList = new c0.d_2(new c0.e_2(locales));
                        Object[] tags = new Object[4];
                        int index = 0;
                        int count = 0;
                        while (index < localeList.c()) {
                            Locale locale = localeList.b(index);
                            b6.c_2 ignoredValue = w8.c_2.a;
                            String tag = locale.toLanguageTag();
                            tag.getClass();
                            int needed = count + 1;
                            int length = tags.length;
                            // Grow the backing array when it is full.
                            if (length < needed) {
                                // Capacity grows by about half plus one, for example 4 to 7 to 11;
                                // if still too small it is set from the highest bit of count, and
                                // a negative result from int overflow is clamped to
                                // Integer.MAX_VALUE.
                                int newLength = length + (length >> 1) + 1;
                                if (newLength < needed) {
                                    int highestOneBit = Integer.highestOneBit(count);
                                    newLength = highestOneBit + highestOneBit;
                                }
                                if (newLength < 0) {
                                    newLength = Integer.MAX_VALUE;
                                }
                                tags = Arrays.copyOf(tags, newLength);
                            }
                            tags[count] = tag;
                            index++;
                            count = needed;
                        }
                        qa_2 ignoredList = sa_2.b;
                        if (count == 0) {
                            // An empty locale list maps to the shared empty value instead of a new
                            // zero-length list.
                            languages = ua_2.e;
                        } else {
                            languages = new ua_2(count, tags);
                        }
                        ka_2.j = languages;
                    }
                }
                event.k = languages;
                event.g = true;
                event.d = infoValue;
                event.c = label;
                // The result of the client's task is used only when it succeeded; otherwise d.a()
                // supplies the value.
                event.e = client.f.isSuccessful() ? (String) client.f.getResult() : client.d.a();
                event.i = 10;
                event.j = client.h;
                request.c = event;
                client.c.a(request);
                return;
            }
            default: {
                r9.t_2 detector = (r9.t_2) this.third;
                detector.l = detector.i.f();
                // Each tracker's c counters are zeroed, then b and c are swapped, so b starts
                // empty for the next interval and c holds the counts b gathered during the last
                // one, which the algorithms below read.
                for (r9.k_2 entry : (Collection<r9.k_2>) ((r9.t_2) this.third).f.a.values()) {
                    m1.a_2 counters = entry.c;
                    ((AtomicLong) counters.b).set(0L);
                    ((AtomicLong) counters.c).set(0L);
                    m1.a_2 previous = entry.b;
                    entry.b = entry.c;
                    entry.c = previous;
                }
                o_2 config = (o_2) this.first;
                i9.d_2 logger = (i9.d_2) this.second;
                i5.b_2 builder = i5.e_2.m();
                // Each algorithm runs only when its settings are present; settings.e feeds the
                // success-rate check (type 1) and settings.f the failure-percentage check (type
                // 0).
                if (config.e != null) {
                    builder.a(new r9.m_2(config, logger, 1));
                }
                if (config.f != null) {
                    builder.a(new r9.m_2(config, logger, 0));
                }
                builder.c = true;
                i5.c_2 iterator = i5.e_2.l(builder.b, builder.a).listIterator(0);
                while (iterator.hasNext()) {
                    r9.m_2 algorithm = (r9.m_2) iterator.next();
                    r9.t_2 owner = (r9.t_2) this.third;
                    r9.l_2 trackers = owner.f;
                    long now = owner.l;
                    int type = algorithm.a;
                    o_2 settings = algorithm.b;
                    i9.d_2 log = algorithm.c;
                    switch (type) {
                        case 0: {
                            ArrayList candidates = r9.t_2.h(trackers, settings.f.d);
                            // Detection runs only when at least f.c candidates qualify, and never
                            // on an empty list.
                            if (candidates.size() >= settings.f.c.intValue() && candidates.size() != 0) {
                                int size = candidates.size();
                                for (int index = 0; index < size; index++) {
                                    r9.k_2 tracker = (r9.k_2) candidates.get(index);
                                    // Checked before each candidate, so the loop stops as soon as
                                    // the count from trackers.b() reaches the cap in settings.d.
                                    if (trackers.b() >= settings.d.intValue()) {
                                        break;
                                    }
                                    if (tracker.c() >= settings.f.d.intValue()) {
                                        // A tracker needs at least f.d requests and a failure
                                        // ratio above f.a percent; for example 30 failures out of
                                        // 100 gives 0.30 > 25 / 100.
                                        if ((double) ((AtomicLong) tracker.c.c).get() / tracker.c() > settings.f.a.intValue() / 100.0d) {
                                            log.m(1, "FailurePercentage algorithm detected outlier: {0}, failureRate={1}", tracker, Double.valueOf((double) ((AtomicLong) tracker.c.c).get() / tracker.c()));
                                            // Ejection is random: nextInt(100) < f.b succeeds with
                                            // probability f.b percent, so f.b = 100 always ejects.
                                            if (new Random().nextInt(100) < settings.f.b.intValue()) {
                                                tracker.b(now);
                                            }
                                        }
                                    }
                                }
                                break;
                            }
                            break;
                        }
                        default: {
                            ArrayList candidates = r9.t_2.h(trackers, settings.e.d);
                            if (candidates.size() >= settings.e.c.intValue() && candidates.size() != 0) {
                                ArrayList rates = new ArrayList();
                                int size = candidates.size();
                                for (int index = 0; index < size; index++) {
                                    r9.k_2 tracker = (r9.k_2) candidates.get(index);
                                    // The success ratio of each candidate is collected, then their
                                    // mean and population standard deviation (dividing by n) are
                                    // computed.
                                    rates.add(Double.valueOf((double) ((AtomicLong) tracker.c.b).get() / tracker.c()));
                                }
                                int rateCount = rates.size();
                                double sum = 0.0d;
                                for (int index = 0; index < rateCount; index++) {
                                    sum = ((Double) rates.get(index)).doubleValue() + sum;
                                }
                                double mean = sum / rates.size();
                                int varianceCount = rates.size();
                                double squares = 0.0d;
                                for (int index = 0; index < varianceCount; index++) {
                                    double deviation = ((Double) rates.get(index)).doubleValue() - mean;
                                    squares = (deviation * deviation) + squares;
                                }
                                double sqrt = Math.sqrt(squares / rates.size());
                                // For example rates 0.9, 0.9 and 0.6 give mean 0.8 and stdev
                                // sqrt(0.06 / 3) ≈ 0.141; with e.a = 1900 the required rate is 0.8
                                // − 1.9 × 0.141 ≈ 0.531, so 0.6 is not an outlier.
                                double requiredRate = mean - (((settings.e.a.intValue() / 1000.0f) * sqrt));
                                int candidateCount = candidates.size();
                                for (int index = 0; index < candidateCount; index++) {
                                    r9.k_2 tracker = (r9.k_2) candidates.get(index);
                                    if (trackers.b() >= settings.d.intValue()) {
                                        break;
                                    }
                                    if ((double) ((AtomicLong) tracker.c.b).get() / tracker.c() < requiredRate) {
                                        log.m(1, "SuccessRate algorithm detected outlier: {0}. Parameters: successRate={1}, mean={2}, stdev={3}, requiredSuccessRate={4}", tracker, Double.valueOf((double) ((AtomicLong) tracker.c.b).get() / tracker.c()), Double.valueOf(mean), Double.valueOf(sqrt), Double.valueOf(requiredRate));
                                        // As above, ejection happens with probability e.b percent.
                                        if (new Random().nextInt(100) < settings.e.b.intValue()) {
                                            tracker.b(now);
                                        }
                                    }
                                }
                                break;
                            }
                            break;
                        }
                    }
                }
                r9.t_2 state = (r9.t_2) this.third;
                r9.l_2 allTrackers = state.f;
                Long timestamp = state.l;
                for (r9.k_2 tracker : (Collection<r9.k_2>) allTrackers.a.values()) {
                    // Trackers that are not ejected have their ejection count lowered by one,
                    // never below zero.
                    if (!tracker.d()) {
                        int count = tracker.e;
                        tracker.e = count == 0 ? 0 : count - 1;
                    }
                    if (tracker.d()) {
                        long nowValue = timestamp.longValue();
                        long maxEjection = Math.max(tracker.a.b.longValue(), tracker.a.c.longValue());
                        long ejectedAt = tracker.d;
                        // An ejected tracker is restored once now exceeds ejectedAt + min(a.b × e,
                        // max(a.b, a.c)); for example a.b = 30000, a.c = 300000 and e = 3 give a
                        // 90000 wait in the clock's units.
                        if (nowValue > Math.min(tracker.a.b.longValue() * tracker.e, maxEjection) + ejectedAt) {
                            tracker.e();
                        }
                    }
                }
                return;
            }
        }
    }

    @Override
    public String toString() {
        switch (this.kind) {
            case 3:
                // Describes the wrapped runnable in second rather than this object.
                return ((Runnable) this.second).toString() + "(scheduled in SynchronizationContext)";
            default:
                return super.toString();
        }
    }

    /**
     * Builds the message-acknowledgement job (kind 10).
     */
    public c_2(Context context, p3.a_2 message, CountDownLatch latch) {
        this.kind = 10;
        this.first = context;
        this.second = message;
        this.third = latch;
    }

    /**
     * Kind 2 with empty slots; first, second and third must be assigned before run, which casts
     * all three.
     */
    public c_2() {
        this.kind = 2;
    }

    /**
     * Builds the logging-event job (kind 11); note that the request goes into third and the label
     * into second.
     */
    public c_2(ka_2 client, m1.a_2 request, String label) {
        this.kind = 11;
        this.first = client;
        this.third = request;
        this.second = label;
    }

    /**
     * The arguments come in the order third, first, second, kind, which does not match the slot
     * names' order.
     */
    public c_2(Object third, Object first, Object second, int kind) {
        this.kind = kind;
        this.third = third;
        this.first = first;
        this.second = second;
    }
}
