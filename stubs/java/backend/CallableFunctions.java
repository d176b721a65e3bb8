// Stand-in for the app's backend callable functions, a server that can't be had: an in-process
// replacement that keeps every call it is sent and answers from the request and the clock.
// syncDriverLocationBatch stores a driver's location samples, a live one ({live: true, sample}) or a
// queued batch ({samples}); rides that the dispatcher closed (closeRide) answer rideActive=false.
// registerPushToken keeps a driver's push installations (unregisterPushToken removes one).
// While it is down, calls fail as UNAVAILABLE.
package backend;

import com.google.firebase.FirebaseApp;
import com.google.firebase.functions.FirebaseFunctionsException;
import com.google.firebase.functions.FirebaseFunctionsException.Code;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class CallableFunctions {
    /** One call as the server received it. */
    public static final class Call {
        public final String name;
        public final String uid;
        public final Map<?, ?> data;

        Call(String name, String uid, Map<?, ?> data) {
            this.name = name;
            this.uid = uid;
            this.data = data;
        }
    }

    public final List<Call> calls = new CopyOnWriteArrayList<>();
    /** Stored location samples per driver, by sequence. */
    public final Map<String, TreeMap<Long, Map<?, ?>>> samples = new ConcurrentHashMap<>();
    /** Registered push installations per driver: installation id to the registration sent. */
    public final Map<String, Map<String, Map<?, ?>>> pushTokens = new ConcurrentHashMap<>();
    private final Set<String> closedRides = ConcurrentHashMap.newKeySet();
    /** While the server is down (an outage a run or test sets), every call fails as UNAVAILABLE. */
    public volatile boolean down;

    public static CallableFunctions get() {
        return FirebaseApp.getInstance().get(CallableFunctions.class, CallableFunctions::new);
    }

    /** The dispatcher closes a ride (it ended or was taken away from the driver). */
    public void closeRide(String rideId) { closedRides.add(rideId); }

    public Object call(String name, Object data, String uid) throws FirebaseFunctionsException {
        if (down) throw new FirebaseFunctionsException("Servicio no disponible.", Code.UNAVAILABLE, null);
        Map<?, ?> request = data instanceof Map ? (Map<?, ?>) data : new HashMap<>();
        calls.add(new Call(name, uid, request));
        if (uid == null) throw new FirebaseFunctionsException("UNAUTHENTICATED", Code.UNAUTHENTICATED, null);
        if (name.equals("syncDriverLocationBatch")) return syncDriverLocationBatch(uid, request);
        if (name.equals("registerPushToken")) return registerPushToken(uid, request);
        if (name.equals("unregisterPushToken")) return unregisterPushToken(uid, request);
        throw new FirebaseFunctionsException("NOT_FOUND", Code.NOT_FOUND, null);
    }

    private Object registerPushToken(String uid, Map<?, ?> request) throws FirebaseFunctionsException {
        String installationId = pushInstallationId(request);
        pushTokens.computeIfAbsent(uid, key -> new ConcurrentHashMap<>()).put(installationId, request);
        Map<String, Object> answer = new HashMap<>();
        answer.put("ok", true);
        answer.put("registeredAtMs", System.currentTimeMillis());
        return answer;
    }

    private Object unregisterPushToken(String uid, Map<?, ?> request) throws FirebaseFunctionsException {
        String installationId = pushInstallationId(request);
        Map<String, Map<?, ?>> tokens = pushTokens.get(uid);
        Map<String, Object> answer = new HashMap<>();
        answer.put("ok", true);
        answer.put("removed", tokens != null && tokens.remove(installationId) != null);
        return answer;
    }

    private static String pushInstallationId(Map<?, ?> request) throws FirebaseFunctionsException {
        Object installationId = request.get("installationId");
        if (!(installationId instanceof String) || ((String) installationId).isEmpty() || !"android".equals(request.get("platform"))) {
            throw new FirebaseFunctionsException("Falta installationId o platform.", Code.INVALID_ARGUMENT, null);
        }
        return (String) installationId;
    }

    private Object syncDriverLocationBatch(String uid, Map<?, ?> request) throws FirebaseFunctionsException {
        Object installationId = request.get("installationId");
        if (!(installationId instanceof String) || ((String) installationId).isEmpty()) {
            throw new FirebaseFunctionsException("Falta installationId.", Code.INVALID_ARGUMENT, null);
        }
        List<Object> batch = new ArrayList<>();
        if (Boolean.TRUE.equals(request.get("live"))) batch.add(request.get("sample"));
        else if (request.get("samples") instanceof List) batch.addAll((List<?>) request.get("samples"));
        if (batch.isEmpty() || batch.size() > 25) {
            throw new FirebaseFunctionsException("El lote debe contener entre 1 y 25 muestras.", Code.INVALID_ARGUMENT, null);
        }
        TreeMap<Long, Map<?, ?>> stored = samples.computeIfAbsent(uid, key -> new TreeMap<>());
        long lastSequence = 0;
        for (Object item : batch) {
            Map<?, ?> sample = item instanceof Map ? (Map<?, ?>) item : null;
            if (sample == null || !(sample.get("sequence") instanceof Number)
                    || !(sample.get("lat") instanceof Number) || !(sample.get("lng") instanceof Number)) {
                throw new FirebaseFunctionsException("Muestra de ubicación inválida.", Code.INVALID_ARGUMENT, null);
            }
            long sequence = ((Number) sample.get("sequence")).longValue();
            synchronized (stored) { stored.put(sequence, sample); }
            lastSequence = Math.max(lastSequence, sequence);
        }
        Object rideId = request.get("rideId");
        Map<String, Object> answer = new HashMap<>();
        answer.put("accepted", batch.size());
        answer.put("lastSequence", lastSequence);
        answer.put("serverNowMs", System.currentTimeMillis());
        answer.put("rideActive", rideId == null || !closedRides.contains(rideId));
        return answer;
    }
}
