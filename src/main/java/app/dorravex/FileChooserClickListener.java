/*
 * Handles a tap in a dialog that offers ways to answer a WebView file-chooser request from
 * DriverRegistrationActivity. With kind 0, item 0 starts the ML Kit document scanner, item 1 opens
 * the camera, and any other item launches the plain file chooser with the saved params. Other
 * kinds always launch the file chooser. The scanner path builds options, logs a UI-create event,
 * checks RAM and Play services support, then wraps an explicit scan Intent in a PendingIntent. The
 * resulting Task, whether it succeeded or failed, goes to listeners that either receive its
 * IntentSender or fall back to the chooser.
 */
package app.dorravex;

import android.app.ActivityManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.webkit.WebChromeClient;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.common.MlKitException;
import com.google.mlkit.vision.documentscanner.GmsDocumentScannerOptions;
import com.google.mlkit.vision.documentscanner.internal.GmsDocumentScanningDelegateActivity;

import java.util.Arrays;

import pe.dorravex.app.DriverRegistrationActivity;

import s4.kc;
import s4.lc;
import s4.sd;

public final class FileChooserClickListener implements DialogInterface.OnClickListener {
    /**
     * Only 0 enables the dialog choice between scanner, camera and chooser; every other value goes
     * straight to the file chooser.
     */
    public final int kind;
    public final DriverRegistrationActivity activity;
    /**
     * Chooser parameters from the WebView request, kept so that every path, including scanner
     * failure, can still launch the file chooser.
     */
    public final WebChromeClient.FileChooserParams params;

    public FileChooserClickListener(DriverRegistrationActivity activity, WebChromeClient.FileChooserParams params, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.params = params;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialog, int which) {
        switch (this.kind) {
            case 0:
                // which is the index of the tapped item. 0 is tested first, 1 means camera, and
                // anything else, including negative button codes, falls to the chooser.
                if (which != 0) {
                    if (which != 1) {
                        activity.launchFileChooserIntent(params);
                    } else {
                        activity.launchCamera();
                    }
                } else {
                    // Document scanner: up to two pages, JPEG results, all enhancements allowed.
                    GmsDocumentScannerOptions.Builder builder = new GmsDocumentScannerOptions.Builder();
                    // These fields are read back below: a becomes the page limit extra, b the
                    // result format array, and c through f the all-new-features, filter,
                    // shadow-removal and stain-removal flags.
                    builder.a = 2;
                    (builder.b = Arrays.copyOf(new int[0], 1))[0] = 101;
                    builder.c = true;
                    builder.d = true;
                    builder.e = true;
                    builder.f = true;
                    GmsDocumentScannerOptions options = new GmsDocumentScannerOptions(builder);
                    // The scanner object wraps the options. scanner.a is read back later as those
                    // options, scanner.c feeds the logged event, and scanner.d records it.
                    b9.b_2 scanner = new b9.b_2(options);
                    // Both clocks are read once before any check, so every failure logged below
                    // reports the same start times.
                    long elapsedRealtime = SystemClock.elapsedRealtime();
                    long currentTimeMillis = System.currentTimeMillis();
                    Context applicationContext = activity.getApplicationContext();
                    c8.i_2 eventBuilder = new c8.i_2(10);
                    v7.x_2 eventDetails = new v7.x_2(26, false);
                    eventDetails.d = scanner.c;
                    eventBuilder.f = new sd(eventDetails);
                    m1.a_2 event = new m1.a_2(eventBuilder);
                    lc eventType = lc.ON_DEVICE_DOCUMENT_SCANNER_UI_CREATE;
                    // The UI-create event is recorded before the device checks, so it is logged
                    // even when the scanner is then refused.
                    scanner.d.a(event, eventType);
                    ActivityManager activityManager = (ActivityManager) applicationContext.getSystemService(Context.ACTIVITY_SERVICE);
                    Task task;
                    // Leaves task null when the device can run the scanner, else a failed task.
                    checks: {
                        // A null ActivityManager skips the RAM check instead of failing it.
                        if (activityManager != null) {
                            ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
                            activityManager.getMemoryInfo(memoryInfo);
                            // Dividing bytes by 1024 three times gives GiB. For example,
                            // 1610612736 bytes gives 1.5, which is below 1.7 and fails with code
                            // 18, while 2147483648 bytes gives 2.0 and passes.
                            float totalRamGb = memoryInfo.totalMem / 1024.0F / 1024.0F / 1024.0F;
                            String ramMessage = "total RAM (GB) = " + totalRamGb;
                            if (Log.isLoggable("GmsDocumentScannerImpl", Log.DEBUG)) {
                                Log.d("GmsDocumentScannerImpl", ramMessage);
                            }
                            if (totalRamGb < 1.7F) {
                                scanner.a(kc.LOW_MEMORY, elapsedRealtime, currentTimeMillis);
                                task = Tasks.forException(new MlKitException("Device RAM is below the minimal requirement for this feature: 1.7 GB", 18));
                                break checks;
                            }
                        }
                        // Because the flag is static, w8.h.b runs only for the first scanner to
                        // reach this point in the process while the flag stays set.
                        if (!b9.b_2.f) {
                            w8.h.b(applicationContext, scanner.b);
                            b9.b_2.f = true;
                        }
                        q3.e_2.b.getClass();
                        int gmsVersion = q3.e_2.a(applicationContext);
                        String versionMessage = "gmsVersion=" + gmsVersion;
                        if (Log.isLoggable("GmsDocumentScannerImpl", Log.DEBUG)) {
                            Log.d("GmsDocumentScannerImpl", versionMessage);
                        }
                        // Two conditions must both hold: a version of at least 233900000 and a
                        // resolvable scan activity in com.google.android.gms. Failing either one
                        // ends in the same version-too-old error with code 14.
                        if (gmsVersion >= 233900000) {
                            PackageManager packageManager = applicationContext.getPackageManager();
                            boolean available = new Intent().setPackage("com.google.android.gms")
                                    .setAction("com.google.android.gms.mlkit.ACTION_SCAN_DOCUMENT")
                                    .resolveActivity(packageManager) != null;
                            String availableMessage = "isDocScanActivityAvailable=" + available;
                            if (Log.isLoggable("GmsDocumentScannerImpl", Log.DEBUG)) {
                                Log.d("GmsDocumentScannerImpl", availableMessage);
                            }
                            if (available) {
                                // Null here means every check passed; the block below then builds
                                // the real task.
                                task = null;
                                break checks;
                            }
                        }
                        scanner.a(kc.GOOGLE_PLAY_SERVICES_VERSION_TOO_OLD, elapsedRealtime, currentTimeMillis);
                        task = Tasks.forException(new MlKitException("Feature not available in the current version of the Google Play services",
                                14));
                    }
                    if (task == null) {
                        // Binder object registered under the callbacks interface descriptor and
                        // handed to the scanner activity inside a Bundle extra.
                        b9.a_2 callbacks = new b9.a_2();
                        callbacks.attachInterface(callbacks,
                                "com.google.mlkit.vision.docscan.ui.aidls.IDocumentScannerCallbacks");
                        Bundle bundle = new Bundle();
                        bundle.putBinder("bundle_binder_extra_callbacks", callbacks);
                        // The component is explicit, so the component check below passes for this
                        // intent.
                        Intent intent = new Intent(activity, GmsDocumentScanningDelegateActivity.class)
                                .putExtra("boolean_extra_request_uris_in_result_intent", true);
                        GmsDocumentScannerOptions scanOptions = scanner.a;
                        Intent extras = new Intent()
                                .putParcelableArrayListExtra("uri_array_extra_initial_image_uris", null)
                                .putExtra("int_extra_default_capture_mode", 1)
                                .putExtra("boolean_extra_flash_mode_change_allowed", true);
                        // getClass serves as a null check: null options throw here before any
                        // option field is read.
                        scanOptions.getClass();
                        // Besides the option fields, fixed extras set capture mode 1, allow flash
                        // change and gallery import, and turn off the page edit listener. setFlags
                        // replaces any earlier flags with read-URI permission only.
                        Intent scanIntent = intent.putExtras(extras.putExtra("boolean_extra_gallery_import_allowed",
                                true).putExtra("boolean_extra_enable_gallery_import_auto_transform", true)
                                .putExtra("int_extra_page_limit_max", scanOptions.a)
                                .putExtra("boolean_extra_page_edit_listener_enabled", false)
                                .putExtra("int_array_extra_result_formats", scanOptions.b)
                                .putExtra("boolean_extra_enable_all_new_features_by_default", scanOptions.c)
                                .putExtra("boolean_extra_filter_allowed", scanOptions.d)
                                .putExtra("boolean_extra_shadow_removal_allowed", scanOptions.e)
                                .putExtra("boolean_extra_stain_removal_allowed", scanOptions.f)
                                .putExtra("boolean_extra_enable_compute_hash_for_gallery_image", false)
                                .putExtra("boolean_extra_enable_auto_enhancements", scanOptions.g)
                                .putExtra("string_extra_camera_id", "")).setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                                .putExtra("bundle_binder_extra_callbacks", bundle);
                        // When the running package is com.google.android.gms itself, the intent
                        // goes through GmsDocumentScanningDelegateActivity.p and is retargeted at
                        // the scanning activity in that package.
                        if (applicationContext.getPackageName().equals("com.google.android.gms")) {
                            scanIntent = GmsDocumentScanningDelegateActivity.p(applicationContext, scanIntent)
                                    .setComponent(new ComponentName("com.google.android.gms",
                                    "com.google.android.gms.mlkit.docscan.ui.DocumentScanningActivity"));
                        }
                        // Post-incrementing a static counter gives each launch in the process a
                        // new request code, so getActivity does not return a PendingIntent made
                        // for an earlier scan.
                        int requestCode = b9.b_2.k++;
                        // The same flag is passed to getActivity below.
                        boolean immutable = s4.p1_2.a(PendingIntent.FLAG_IMMUTABLE, PendingIntent.FLAG_IMMUTABLE);
                        // A missing component, or mutability flags that conflict as s4.p1_2.a
                        // decides, throws IllegalArgumentException here instead of producing a
                        // failed task.
                        if (scanIntent.getComponent() == null) {
                            throw new IllegalArgumentException("Must set component on Intent.");
                        }
                        if (s4.p1_2.a(0, 1)) {
                            if (immutable) {
                                throw new IllegalArgumentException("Cannot set mutability flags if PendingIntent.FLAG_IMMUTABLE is set.");
                            }
                        } else if (!immutable) {
                            throw new IllegalArgumentException("Must set PendingIntent.FLAG_IMMUTABLE for SDK >= 23 if no parts of intent are mutable.");
                        }
                        // The fill-ins work on a copy, so scanIntent stays unchanged. They run
                        // only when immutable is false, adding the component's package and an
                        // empty action, category, data or clip data where each is missing.
                        Intent safeIntent = new Intent(scanIntent);
                        if (!immutable) {
                            if (safeIntent.getPackage() == null) {
                                safeIntent.setPackage(safeIntent.getComponent().getPackageName());
                            }
                            if (!s4.p1_2.a(0, 3) && safeIntent.getAction() == null) {
                                safeIntent.setAction("");
                            }
                            if (!s4.p1_2.a(0, 9) && safeIntent.getCategories() == null) {
                                safeIntent.addCategory("");
                            }
                            if (!s4.p1_2.a(0, 5) && safeIntent.getData() == null) {
                                safeIntent.setDataAndType(Uri.EMPTY, "*/*");
                            }
                            if (!s4.p1_2.a(0, 17) && safeIntent.getClipData() == null) {
                                safeIntent.setClipData(s4.p1_2.a);
                            }
                        }
                        PendingIntent pendingIntent = PendingIntent.getActivity(activity, requestCode, safeIntent, PendingIntent.FLAG_IMMUTABLE);
                        // getActivity can return null; that case is logged as an unknown error and
                        // becomes a failed task with code 13.
                        if (pendingIntent == null) {
                            scanner.a(kc.UNKNOWN_ERROR, elapsedRealtime, currentTimeMillis);
                            task = Tasks.forException(new MlKitException("Failed to create IntentSender", 13));
                        } else {
                            // The success listener receives this IntentSender.
                            task = Tasks.forResult(pendingIntent.getIntentSender());
                        }
                    }
                    // Every branch leaves task non-null here, so both listeners always attach.
                    // Failure falls back through ScannerFailureListener with the same params.
                    TextRecognitionCallback callback = new TextRecognitionCallback(activity, 2);
                    // addOnSuccessListener returns the same task, so the failure listener attaches
                    // to it as well.
                    task.addOnSuccessListener(new ListenerAdapter(callback, 21)).addOnFailureListener(new ScannerFailureListener(1, activity, params));
                }
                return;
            default:
                // Kinds other than 0 ignore which item was tapped and open the file chooser with
                // the stored params.
                activity.launchFileChooserIntent(params);
                return;
        }
    }
}
