package com.quarano.vega.device;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.quarano.vega.push.PushMessagesService;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import standin.device.AndroidKeyStoreProvider;
import standin.device.ContactsProvider;
import standin.server.Main;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayDeque;
import java.util.Deque;

import static org.robolectric.Shadows.shadowOf;

/**
 * The phone's part for the README's start command: runs the app under Robolectric, launches the
 * LAUNCHER activity the manifest names, follows each activity the app starts, and stands in for
 * the touchscreen. It reads one action a line (standard input, or the file named as argument or
 * by -Dvega.actions):
 * type ID-or-HINT-or-dialog TEXT | tap ID-or-TEXT | back | turn (a rotation) | wait [MS] | show | sms | pushes | deliver | push {KEY=VALUE, ...} (one a separate server printed) | allow (the
 * permissions the app asked for last) | contact NUMBER NAME (into the phone's contacts) | scan TEXT (the camera reads a QR code) | menu ID
 * (an options menu item) | intent ACTION [DATA] [MIME] [KEY=VALUE ...] (from another app) | reply TEXT (in the
 * notification shade) | receive NUMBER JSON (a second phone sends a message) | locate LAT LON (the phone's position) | pick PATH (the gallery, file chooser or camera answers with a file) | draw ID DOTS (a finger joins a pattern's dots) | hold ID-or-TEXT (a long press) | press ID MS (a finger held down MS ms) | web [TYPE NAMESPACE [TO] [JSON]] (a browser tab with Vega Web). After each it
 * prints the screen's texts, each field's error, a dialog showing over the screen, the latest toast and the notifications posted since the last action; show also saves
 * a screenshot into the build directory, and uCrop's crop screen hands back the picked image. Like a phone, it has the
 * AndroidKeyStore provider and a contacts provider built in and trusts the server stand-in's CA, which it starts unless
 * one runs already.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Device {
    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    private int screenshots;
    private int toasts;

    public static void main(String[] args) {
        if (args.length > 0) {
            // the test runs in Robolectric's own class loader: hand the file on as a property
            System.setProperty("vega.actions", args[0]);
        }

        Result result = new JUnitCore().run(Device.class);
        result.getFailures().forEach(f -> System.out.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /**
     * What the platform has built in: the AndroidKeyStore provider, and trust in the server's CA.
     * It also starts the server stand-in, in the app's class loader, unless one runs already.
     */
    public static void boot() {
        try {
            Main.start();
        } catch (RuntimeException e) {
            System.out.println("(server stand-in not started here: " + e.getMessage() + "; using the one running)");
        }
        if (Boolean.getBoolean("vega.log")) {
            ShadowLog.stream = System.out;
        }
        services.clear(); // a new phone's application
        looked.clear();
        // and its background tasks, which do not queue behind a task of an earlier test's phone in this JVM
        org.robolectric.util.ReflectionHelpers.callStaticMethod(android.os.AsyncTask.class, "setDefaultExecutor",
                org.robolectric.util.ReflectionHelpers.ClassParameter.from(java.util.concurrent.Executor.class, java.util.concurrent.Executors.newSingleThreadExecutor()));
        AndroidKeyStoreProvider.install();
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
        // the phone's cameras, a back and a front one
        for (int facing : new int[]{android.hardware.Camera.CameraInfo.CAMERA_FACING_BACK, android.hardware.Camera.CameraInfo.CAMERA_FACING_FRONT}) {
            android.hardware.Camera.CameraInfo camera = new android.hardware.Camera.CameraInfo();
            camera.facing = facing;
            org.robolectric.shadows.ShadowCamera.addCameraInfo(facing, camera);
        }
        // and its ringtone
        org.robolectric.shadows.ShadowMediaPlayer.addMediaInfo(org.robolectric.shadows.util.DataSource.toDataSource(RuntimeEnvironment.getApplication(),
                android.provider.Settings.System.DEFAULT_RINGTONE_URI), new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo());
        // the phone's media decoder: any file plays, for a second
        org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(source -> new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(1000, 0));
        System.setProperty("javax.net.ssl.trustStore", "src/main/res/raw/truststore");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        System.setProperty("javax.net.ssl.trustStorePassword", "TRUSTSTORE_PASSWORD");
    }

    /** The services the app started, one running instance each, as the system keeps them. */
    private static final java.util.Map<String, org.robolectric.android.controller.ServiceController<? extends android.app.Service>> services = new java.util.HashMap<>();
    private static final java.util.Set<Intent> looked = java.util.Collections.newSetFromMap(new java.util.IdentityHashMap<>());

    /**
     * Runs each service the app started since the last look, as the system does: one instance a service, which
     * later binds reach too. Robolectric lists bindings with the starts; the app binds with plain intents, so those are left.
     */
    private static void runStartedServices() {
        Application app = RuntimeEnvironment.getApplication();
        for (Intent started : shadowOf(app).getAllStartedServices()) {
            String name = started.getComponent() != null ? started.getComponent().getClassName() : "";
            if (!looked.add(started) || !name.startsWith("com.quarano.vega.") || started.getExtras() == null && started.getAction() == null) {
                continue;
            }
            try {
                org.robolectric.android.controller.ServiceController<? extends android.app.Service> service = services.get(name);
                if (service == null || shadowOf(service.get()).isStoppedBySelf()) {
                    service = Robolectric.buildService(Class.forName(name).asSubclass(android.app.Service.class), started).create();
                    services.put(name, service);
                    android.os.IBinder binder = service.get().onBind(started);
                    if (binder != null) {
                        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, service.get().getClass()), started.getComponent(), binder);
                    }
                }
                service.withIntent(started).startCommand(0, 1);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Hands each push the server stand-in would send to the app, as the phone's push service does. */
    public static void deliverPushes() {
        for (Main.Push push : Main.takePushes()) {
            deliver(push.data);
        }
    }

    /** Hands one push (its data map) to the app, as the phone's push service does. */
    public static void deliver(java.util.Map<String, String> data) {
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE");
        intent.putExtra("from", "standin");
        data.forEach(intent::putExtra);
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        Robolectric.buildService(PushMessagesService.class, intent).create().startCommand(0, 1);
        // and starts the services the push service starts, as the phone would
        java.util.List<Intent> startedByPush = new java.util.ArrayList<>();
        for (Intent started; (started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            startedByPush.add(started);
        }
        for (Intent started : startedByPush) {
            try {
                Robolectric.buildService(Class.forName(started.getComponent().getClassName()).asSubclass(android.app.Service.class), started)
                        .create().startCommand(0, 1);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * An intent as another app sends it: ACTION (android.intent.action.* when short), a data URI, a MIME type or both,
     * extras KEY=VALUE (an upper-case KEY is android.intent.extra.KEY; STREAM is a URI, comma-separated for SEND_MULTIPLE).
     */
    public static Intent intent(String spec) {
        String[] parts = spec.split("\\s+", 4);
        Intent intent = new Intent(parts[0].contains(".") ? parts[0] : "android.intent.action." + parts[0]);
        boolean typed = parts.length > 2 && parts[1].contains(":") && parts[2].matches("[\\w.+-]+/[\\w.+*-]+");
        if (parts[1].contains(":")) {
            intent.setDataAndType(android.net.Uri.parse(parts[1]), typed ? parts[2] : null);
        } else {
            intent.setType(parts[1]);
        }
        String extras = parts.length > 2 ? (typed ? (parts.length > 3 ? parts[3] : "") : spec.split("\\s+", 3)[2]) : "";
        for (String extra : extras.isEmpty() ? new String[0] : extras.split("\\s+(?=\\S+=)")) {
            String key = extra.substring(0, extra.indexOf('=')), value = extra.substring(extra.indexOf('=') + 1);
            key = key.equals(key.toUpperCase()) ? "android.intent.extra." + key : key;
            if (key.equals(Intent.EXTRA_STREAM)) {
                java.util.ArrayList<android.net.Uri> uris = new java.util.ArrayList<>();
                for (String uri : value.split(",")) {
                    uris.add(android.net.Uri.parse(uri));
                }
                if (Intent.ACTION_SEND_MULTIPLE.equals(intent.getAction())) {
                    intent.putParcelableArrayListExtra(key, uris);
                } else {
                    intent.putExtra(key, uris.get(0));
                }
            } else {
                intent.putExtra(key, value);
            }
        }
        return intent;
    }

    /** Types text into the reply field of the latest notification that has one and sends it, as the shade does. */
    public static void reply(String text) {
        Application app = RuntimeEnvironment.getApplication();
        java.util.List<android.app.Notification> shown = shadowOf((android.app.NotificationManager) app.getSystemService(android.content.Context.NOTIFICATION_SERVICE)).getAllNotifications();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (reply(shown.get(i), text)) {
                return;
            }
        }
        throw new IllegalStateException("no notification with a reply field");
    }

    /** Types TEXT into this notification's reply field and sends it; false if it has none. */
    public static boolean reply(android.app.Notification notification, String text) {
        Application app = RuntimeEnvironment.getApplication();
        for (android.app.Notification.Action action : notification.actions != null ? notification.actions : new android.app.Notification.Action[0]) {
            if (action.getRemoteInputs() != null) {
                android.os.Bundle results = new android.os.Bundle();
                results.putCharSequence(action.getRemoteInputs()[0].getResultKey(), text);
                Intent filled = new Intent();
                android.app.RemoteInput.addResultsToIntent(action.getRemoteInputs(), filled, results);
                try {
                    shadowOf(app).clearStartedServices();
                    action.actionIntent.send(app, 0, filled);
                    // and starts the service it names, as the phone would
                    Intent started = shadowOf(app).getNextStartedService();
                    Robolectric.buildService(Class.forName(started.getComponent().getClassName()).asSubclass(android.app.Service.class), started)
                            .create().startCommand(0, 1);
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
                return true;
            }
        }
        return false;
    }

    /** The user allows the app these permissions, as in the phone's settings. */
    public static void grant(String... permissions) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
    }

    /** The user adds a contact in the phone's contacts app. */
    public static void addContact(String name, String number) {
        java.util.ArrayList<android.content.ContentProviderOperation> ops = new java.util.ArrayList<>();
        ops.add(android.content.ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI).build());
        ops.add(android.content.ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, name).build());
        ops.add(android.content.ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, number).build());
        try {
            RuntimeEnvironment.getApplication().getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs the contacts sync adapter for each account syncing contacts automatically, as the phone's sync manager does. */
    public static void syncContacts() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent bind = new Intent("android.content.SyncAdapter").setPackage(app.getPackageName());
        ResolveInfo adapter = app.getPackageManager().resolveService(bind, 0);
        android.os.IBinder binder = Robolectric.buildService(Class.forName(adapter.serviceInfo.name).asSubclass(android.app.Service.class), bind)
                .create().get().onBind(bind);
        for (android.accounts.Account account : android.accounts.AccountManager.get(app).getAccounts()) {
            if (android.content.ContentResolver.getSyncAutomatically(account, ContactsContract.AUTHORITY)) {
                org.robolectric.shadows.ShadowBinder.setCallingUid(android.os.Process.SYSTEM_UID); // the adapter takes calls from the system only
                android.content.ISyncAdapter.Stub.asInterface(binder).startSync(null, ContactsContract.AUTHORITY, account, new android.os.Bundle());
                org.robolectric.shadows.ShadowBinder.setCallingUid(android.os.Process.myUid());
            }
        }
    }

    /**
     * The phone's sync manager runs the app's sync adapter until the check holds, for up to ms, running it again
     * after a sync that gave up (the adapter waits five seconds for the app's service, too short on a busy machine).
     */
    public boolean syncContacts(long ms, java.util.concurrent.Callable<Boolean> synced) throws Exception {
        for (long until = System.currentTimeMillis() + ms; System.currentTimeMillis() < until; ) {
            syncContacts();
            if (within(Math.min(15000, until - System.currentTimeMillis()), synced)) {
                return true;
            }
        }
        return synced.call();
    }

    /** A new user registers by SMS through the screens, as the README's walk-through does, and lands on the main screen. */
    public static Device registered(String phone, String name) throws InterruptedException {
        Device device = new Device().launch().act("tap login").act("type phoneEditText " + phone)
                .act("tap register_phone_button").act("wait 3000");
        device.act("type otp " + Peer.codeSentTo(phone)).act("wait 8000")
                .act("type first_name " + name).act("tap save").act("wait 6000");
        org.junit.Assert.assertTrue(device.top() instanceof com.quarano.vega.MainActivity);
        return device;
    }

    /** Lets the app work until the check holds, for up to ms. */
    public boolean within(long ms, java.util.concurrent.Callable<Boolean> check) throws Exception {
        for (long until = System.currentTimeMillis() + ms; System.currentTimeMillis() < until; act("wait 250")) {
            if (check.call()) {
                return true;
            }
        }
        return check.call();
    }

    /** Launches the LAUNCHER activity that the manifest names, as the home screen does. */
    public Device launch() {
        Application app = RuntimeEnvironment.getApplication();
        start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        return this;
    }

    /** Opens a screen as another app's intent (a link, a shortcut) would. */
    public Device open(Intent intent) {
        start(intent);
        return this;
    }

    /** One action, as a line of the start command gives it. */
    public Device act(String line) throws InterruptedException {
        act(line.trim().split("\\s+", 3));
        return this;
    }

    @Test
    public void run() throws Exception {
        crops = true;
        boot();
        launch();
        show(true);
        String script = System.getProperty("vega.actions");
        BufferedReader in = new BufferedReader(script == null ? new InputStreamReader(System.in) : new FileReader(script));
        for (String line; (line = in.readLine()) != null; ) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            String[] words = line.split("\\s+", 3);
            try {
                act(words);
            } catch (RuntimeException e) {
                System.out.println("! " + e);
            }
            show(words[0].equals("show"));
            notifications();
        }
    }

    private final java.util.Set<android.app.Notification> notified = java.util.Collections.newSetFromMap(new java.util.IdentityHashMap<>());

    /** Prints the notifications posted since the last action: title, text and action labels. */
    private void notifications() {
        android.app.NotificationManager manager = (android.app.NotificationManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        for (android.app.Notification n : shadowOf(manager).getAllNotifications()) {
            if (notified.add(n)) {
                StringBuilder line = new StringBuilder("  [notification] " + n.extras.getCharSequence(android.app.Notification.EXTRA_TITLE) + ": " + n.extras.getCharSequence(android.app.Notification.EXTRA_TEXT));
                for (android.app.Notification.Action action : n.actions != null ? n.actions : new android.app.Notification.Action[0]) {
                    line.append(" [").append(action.title).append(']');
                }
                System.out.println(line);
            }
        }
    }

    private void act(String[] words) throws InterruptedException {
        Activity top = stack.isEmpty() ? null : top(); // none once the app has closed: the phone can still wait
        // another app's screen opened by the last action (the camera, a gallery): back leaves it, with no result
        Intent leaving = away;
        away = null;
        switch (words[0]) {
            case "type":
                // "dialog": the field of the dialog showing, which may have no id or hint (the profile's name dialogs)
                EditText typed = words[1].equals("dialog") ? field(org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView()) : (EditText) find(words[1]);
                typed.setText(words.length > 2 ? words[2] : "");
                break;
            case "tap":
                View view = find(line(words, 1));
                // the touch goes to the view under it that takes taps, as on the phone (e.g. a tab's label, a list's row)
                while (!view.isClickable() && view.getParent() instanceof View && !(view.getParent() instanceof android.widget.AbsListView
                        || view.getParent() instanceof android.support.v7.widget.RecyclerView)) {
                    view = (View) view.getParent();
                }
                if (!view.isClickable() && view.getParent() instanceof android.support.v7.widget.RecyclerView) {
                    // a touch down and up on the row, which the list's item touch listeners see
                    float x = view.getLeft() + view.getWidth() / 2f, y = view.getTop() + view.getHeight() / 2f;
                    long now = android.os.SystemClock.uptimeMillis();
                    for (int action : new int[]{android.view.MotionEvent.ACTION_DOWN, android.view.MotionEvent.ACTION_UP}) {
                        ((View) view.getParent()).dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, action, x, y, 0));
                    }
                } else if (!view.isClickable() && view.getParent() instanceof android.widget.AbsListView) {
                    android.widget.AbsListView list = (android.widget.AbsListView) view.getParent();
                    int position = list.getPositionForView(view);
                    if (!list.performItemClick(view, position, list.getItemIdAtPosition(position))) {
                        throw new IllegalStateException("nothing happened on tapping " + words[1]);
                    }
                } else if (!view.performClick()) {
                    throw new IllegalStateException("nothing happened on tapping " + words[1]);
                }
                break;
            case "hold": // hold ID-or-TEXT: a long press on the view
                View held = find(line(words, 1));
                while (!held.isLongClickable() && held.getParent() instanceof View) {
                    held = (View) held.getParent();
                }
                if (!held.performLongClick()) {
                    throw new IllegalStateException("nothing happened on holding " + words[1]);
                }
                break;
            case "press": // press ID MS: the finger goes down on the view, stays MS milliseconds (the app works meanwhile) and goes up, e.g. hold-to-talk
                View pressed = find(words[1]);
                pressed.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 1, 1, 0));
                act(new String[]{"wait", words[2]});
                pressed.dispatchTouchEvent(android.view.MotionEvent.obtain(0, Long.parseLong(words[2]), android.view.MotionEvent.ACTION_UP, 1, 1, 0));
                break;
            case "draw": // draw ID DOTS: the finger joins the dots of a pattern view, numbered 1-9 row by row (e.g. 1235)
                draw(find(words[1]), words[2]);
                break;
            case "back":
                if (leaving == null) {
                    top.onBackPressed();
                } else {
                    try { // one opened for a result (the camera) hands back none; another (a viewer) just goes
                        shadowOf(top).receiveResult(leaving, Activity.RESULT_CANCELED, null);
                    } catch (NullPointerException notForResult) {
                    }
                }
                break;
            case "turn": // the phone turns: the screen on top is made anew from its saved state, as on a rotation
                stack.peek().recreate();
                break;
            case "wait":
                long until = System.currentTimeMillis() + (words.length > 1 ? Long.parseLong(words[1]) : 1000);
                while (System.currentTimeMillis() < until) {
                    Thread.sleep(50);
                    shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
                    settle();
                }
                break;
            case "show":
                break;
            case "sms":
                Main.smsOutbox().forEach(System.out::println);
                break;
            case "pushes":
                Main.pushOutbox().forEach(System.out::println);
                break;
            case "deliver":
                deliverPushes();
                break;
            case "push": // push {KEY=VALUE, ...}: the push a server stand-in run as its own process printed, handed to the app as the phone's push service does
                java.util.Map<String, String> data = new java.util.LinkedHashMap<>();
                for (String field : String.join(" ", java.util.Arrays.copyOfRange(words, 1, words.length)).replaceAll("^\\{|\\}$", "").split(", ")) {
                    data.put(field.substring(0, field.indexOf('=')), field.substring(field.indexOf('=') + 1));
                }
                deliver(data);
                break;
            case "menu": // menu ID: the item of the screen's options menu
                int item = top.getResources().getIdentifier(words[1], "id", top.getPackageName());
                if (item == 0) { // a handled item may still return false (super's result): only an unknown one fails
                    throw new IllegalArgumentException("no menu item " + words[1]);
                }
                shadowOf(top).clickMenuItem(item);
                break;
            case "allow": // the user allows what the app asked for last
                org.robolectric.shadows.ShadowActivity.PermissionsRequest asked = shadowOf(top).getLastRequestedPermission();
                grant(asked.requestedPermissions);
                top.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[asked.requestedPermissions.length]);
                break;
            case "contact": // contact NUMBER NAME
                addContact(words.length > 2 ? words[2] : null, words[1]);
                break;
            case "intent": // intent ACTION [DATA] [MIME] [KEY=VALUE ...]: another app opens this intent
                open(intent(line(words, 1)));
                break;
            case "reply": // reply TEXT: typed into the latest notification's reply field, as in the shade
                reply(line(words, 1));
                break;
            case "scan": // scan TEXT: the camera reads this text off a QR code, for the scanner on screen
                scan(top, line(words, 1));
                break;
            case "web": // web [TYPE NAMESPACE [TO] [JSON]]: a browser tab with Vega Web (stubs/standin/web); alone, the camera reads its QR code for the scanner on screen; else the tab sends that RPC packet
                web(top, line(words, 1));
                break;
            case "receive": // receive NUMBER JSON: the scripted phone +1 NUMBER sends the app's user a message with these payload fields
                receive(words[1], words[2]);
                break;
            case "pick": // pick PATH: the picker the app opened (gallery, file chooser, camera) answers with this file
                pick(line(words, 1));
                break;
            case "locate": // locate LAT LON: the phone's position, as its location service reports it
                locate(Double.parseDouble(words[1]), Double.parseDouble(words[2]));
                break;
            default:
                throw new IllegalArgumentException("unknown action " + words[0]);
        }
        settle();
    }

    private final java.util.Map<String, Bob> phones = new java.util.HashMap<>();
    private Intent away;

    /**
     * A second phone, registered on the server stand-in as +1 number on its first message, sends the
     * app's user a message with these payload fields (JSON over a text payload's; see Bob.payload).
     */
    public org.jivesoftware.smack.packet.Message receive(String number, String fields) {
        try {
            Bob bob = phones.get(number);
            if (bob == null) {
                phones.put(number, bob = new Bob(Peer.register(RuntimeEnvironment.getApplication(), number)));
            }
            bob.aliceJid = android.accounts.AccountManager.get(RuntimeEnvironment.getApplication()).getAccounts()[0].name;
            return bob.send(this, Bob.payload(fields));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The picker the top screen opened for a result (gallery, file chooser, camera) answers with this file of
     * this machine (or a content URI, e.g. a contact's): the camera writes it where the app asked, the others hand back its URI and type.
     */
    public Device pick(String path) {
        return answer(Activity.RESULT_OK, request -> {
            File file = new File(path).getAbsoluteFile();
            android.net.Uri output = request.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT);
            if (output != null) {
                try (OutputStream out = RuntimeEnvironment.getApplication().getContentResolver().openOutputStream(output)) {
                    java.nio.file.Files.copy(file.toPath(), out);
                } catch (java.io.IOException e) {
                    throw new IllegalStateException(e);
                }
                return new Intent();
            }
            String type = java.net.URLConnection.guessContentTypeFromName(file.getName());
            if (!path.contains("://") && String.valueOf(type).startsWith("video/")) { // the phone's media framework reads the clip's size, length and first frame
                org.robolectric.shadows.util.DataSource clip = org.robolectric.shadows.util.DataSource.toDataSource(RuntimeEnvironment.getApplication(), android.net.Uri.fromFile(file));
                org.robolectric.shadows.ShadowMediaMetadataRetriever.addMetadata(clip, android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "1280");
                org.robolectric.shadows.ShadowMediaMetadataRetriever.addMetadata(clip, android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "720");
                org.robolectric.shadows.ShadowMediaMetadataRetriever.addMetadata(clip, android.media.MediaMetadataRetriever.METADATA_KEY_DURATION, "3000");
                org.robolectric.shadows.ShadowMediaMetadataRetriever.addFrame(clip, 1, Bitmap.createBitmap(64, 36, Bitmap.Config.ARGB_8888));
            }
            return path.contains("://") ? new Intent().setData(android.net.Uri.parse(path))
                    : new Intent().setDataAndType(android.net.Uri.fromFile(file), type);
        });
    }

    /** The phone's location service reports this position (GPS and network), as a fix would. */
    public static void locate(double latitude, double longitude) {
        android.location.LocationManager manager = (android.location.LocationManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.LOCATION_SERVICE);
        for (String provider : new String[]{android.location.LocationManager.GPS_PROVIDER, android.location.LocationManager.NETWORK_PROVIDER}) {
            android.location.Location location = new android.location.Location(provider);
            location.setLatitude(latitude);
            location.setLongitude(longitude);
            location.setTime(System.currentTimeMillis());
            location.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
            shadowOf(manager).simulateLocation(location);
        }
    }

    private standin.web.WebSession web;

    /** A browser tab with Vega Web, opened on first use; the phone's answers and events print as "web: <- ..." lines. */
    private void web(Activity top, String packet) {
        try {
            web = web != null ? web : new standin.web.WebSession(RuntimeEnvironment.getApplication());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        if (packet.isEmpty()) {
            scan(top, web.qr());
            return;
        }
        String[] p = packet.split("\\s+", 3); // TYPE NAMESPACE [TO] [JSON]
        String rest = p.length > 2 ? p[2] : "";
        String to = rest.isEmpty() || rest.startsWith("{") ? null : rest.split("\\s+", 2)[0];
        String json = rest.contains("{") ? rest.substring(rest.indexOf('{')) : null;
        web.rpc(p[0], p[1], to, json);
    }

    /** The camera's part: hands a decoded QR code to the scanner view's handler, the resumed scanner fragment. */
    private static void scan(Activity top, String text) {
        for (android.support.v4.app.Fragment f : ((android.support.v4.app.FragmentActivity) top).getSupportFragmentManager().getFragments()) {
            if (f instanceof me.dm7.barcodescanner.zxing.ZXingScannerView.ResultHandler && f.isResumed()) {
                ((me.dm7.barcodescanner.zxing.ZXingScannerView.ResultHandler) f).handleResult(new com.google.zxing.Result(text,
                        text.getBytes(java.nio.charset.StandardCharsets.ISO_8859_1), null, com.google.zxing.BarcodeFormat.QR_CODE));
                return;
            }
        }
        throw new IllegalStateException("no scanner on screen");
    }

    /** The finger goes down on the first dot, through the others and up on the last. */
    private static void draw(View view, String dots) {
        long down = android.os.SystemClock.uptimeMillis();
        for (int i = 0; i < dots.length(); i++) {
            int dot = dots.charAt(i) - '1';
            float x = (dot % 3 + 0.5f) * view.getWidth() / 3, y = (dot / 3 + 0.5f) * view.getHeight() / 3;
            int action = i == 0 ? android.view.MotionEvent.ACTION_DOWN : android.view.MotionEvent.ACTION_MOVE;
            view.dispatchTouchEvent(android.view.MotionEvent.obtain(down, down + i, action, x, y, 0));
            if (i == dots.length() - 1) {
                view.dispatchTouchEvent(android.view.MotionEvent.obtain(down, down + i, android.view.MotionEvent.ACTION_UP, x, y, 0));
            }
        }
    }

    private static String line(String[] words, int from) {
        return String.join(" ", java.util.Arrays.copyOfRange(words, from, words.length));
    }

    /** Runs what is due on the main thread and follows the activities started or finished. */
    private void settle() {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            runStartedServices();
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null) {
                start(next);
                continue;
            }
            boolean topGone = !stack.isEmpty() && top().isFinishing();
            Activity gone = topGone ? top() : null;
            java.util.List<ActivityController<? extends Activity>> finishing = new java.util.ArrayList<>();
            stack.removeIf(controller -> controller.get().isFinishing() && finishing.add(controller.pause()));
            if (topGone && !stack.isEmpty()) {
                returnResult(gone, stack.peek().get());
                stack.peek().restart().resume(); // restart() runs onStart itself
                shadowOf(Looper.getMainLooper()).idle();
            }
            // as on a phone, the screens that finish stop once the one below is back
            finishing.forEach(controller -> controller.stop().destroy());
            if (!topGone) {
                return;
            }
        }
    }

    /** A screen of the app that the one under it started for a result hands its result back, as the system does. */
    private static void returnResult(Activity gone, Activity caller) {
        for (org.robolectric.shadows.ShadowActivity.IntentForResult request; (request = shadowOf(caller).getNextStartedActivityForResult()) != null; ) {
            if (request.intent.getComponent() != null && request.intent.getComponent().getClassName().equals(gone.getClass().getName())) {
                shadowOf(caller).receiveResult(request.intent, shadowOf(gone).getResultCode(), shadowOf(gone).getResultIntent());
                return;
            }
        }
    }

    private void start(Intent intent) {
        ResolveInfo handler = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
        // a screen of another app (a gallery) or a library's screen on native code (uCrop's) is not run here: answer replies for it
        String handledBy = intent.getComponent() != null ? intent.getComponent().getClassName() : handler != null ? handler.activityInfo.name : "";
        if (crops && handledBy.equals(com.yalantis.ucrop.UCropActivity.class.getName())) {
            crop();
            return;
        }
        if (!handledBy.startsWith("com.quarano.vega.")) {
            System.out.println("(no app on this device handles " + intent + ")");
            // a permission request is the system's dialog, answered by `allow`
            away = "android.content.pm.action.REQUEST_PERMISSIONS".equals(intent.getAction()) ? null : intent;
            return;
        }
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            stack.forEach(controller -> controller.get().finish());
        }
        // as on a phone, the screen below pauses, the new one comes up, then the one below stops
        ActivityController<? extends Activity> below = stack.isEmpty() || top().isFinishing() ? null : stack.peek().pause();
        try {
            Class<? extends Activity> type = Class.forName(handledBy).asSubclass(Activity.class);
            stack.push(Robolectric.buildActivity(type, intent).setup());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        if (below != null) {
            shadowOf(Looper.getMainLooper()).idle();
            below.stop();
        }
        settle();
    }

    /** The start command answers for uCrop's crop screen (tests answer themselves): the picked image is what it cut, at the app's EXTRA_OUTPUT_URI. */
    private boolean crops;

    private void crop() {
        answer(Activity.RESULT_OK, request -> {
            android.net.Uri output = request.getParcelableExtra(com.yalantis.ucrop.UCrop.EXTRA_OUTPUT_URI);
            try (java.io.InputStream in = RuntimeEnvironment.getApplication().getContentResolver().openInputStream(request.getParcelableExtra(com.yalantis.ucrop.UCrop.EXTRA_INPUT_URI))) {
                java.nio.file.Files.copy(in, new File(output.getPath()).toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            } catch (java.io.IOException e) {
                throw new IllegalStateException(e);
            }
            return new Intent().putExtra(com.yalantis.ucrop.UCrop.EXTRA_OUTPUT_URI, output);
        });
    }

    /** Replies to the top screen's latest request for a result, as the screen it asked would: reply maps the request to the result data. */
    public Device answer(int resultCode, java.util.function.Function<Intent, Intent> reply) {
        org.robolectric.shadows.ShadowActivity.IntentForResult request = shadowOf(top()).getNextStartedActivityForResult();
        shadowOf(top()).receiveResult(request.intent, resultCode, reply.apply(request.intent));
        settle();
        return this;
    }

    public Activity top() {
        return stack.peek().get();
    }

    /** Whether the top screen shows a text view with this text. */
    public boolean shows(String text) {
        return findText(top().getWindow().getDecorView(), text) != null;
    }

    private View find(String name) {
        View root = top().getWindow().getDecorView();
        int id = top().getResources().getIdentifier(name, "id", top().getPackageName());
        View view = null;
        // a dialog shown over the screen is looked in first
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            View dialogRoot = dialog.getWindow().getDecorView();
            view = id != 0 ? dialogRoot.findViewById(id) : null;
            view = view != null ? view : findText(dialogRoot, name);
        }
        if (view == null) {
            view = id != 0 ? root.findViewById(id) : null;
        }
        if (view == null) {
            view = findText(root, name);
        }
        if (view == null) {
            throw new IllegalArgumentException("no view " + name + " on screen");
        }
        return view;
    }

    /** The view showing this text or hint, a clickable one first (a dialog's button before its title). */
    private static View findText(View view, String text) {
        View clickable = findText(view, text, true);
        return clickable != null ? clickable : findText(view, text, false);
    }

    private static View findText(View view, String text, boolean clickable) {
        if (!view.isShown()) {
            return null;
        }
        if (view instanceof TextView && (!clickable || view.isClickable()) && (text.equalsIgnoreCase(((TextView) view).getText().toString())
                || text.equalsIgnoreCase(String.valueOf(((TextView) view).getHint())))) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text, clickable);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static EditText field(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = field(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private void show(boolean screenshot) throws Exception {
        if (stack.isEmpty()) {
            System.out.println("[the app has closed]");
            return;
        }
        Activity top = top();
        System.out.println("[" + top.getClass().getSimpleName() + (top.getTitle() != null ? ": " + top.getTitle() : "") + "]");
        View root = top.getWindow().getDecorView();
        print(root, "  ");
        // what shows over the screen: a dialog, and a toast since the last action (a snackbar is part of the screen)
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("  [dialog]");
            print(dialog.getWindow().getDecorView(), "    ");
        }
        if (org.robolectric.shadows.ShadowToast.shownToastCount() > toasts) {
            toasts = org.robolectric.shadows.ShadowToast.shownToastCount();
            System.out.println("  [toast] " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        }
        if (screenshot) {
            Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File file = new File(System.getProperty("build.dir", "target"), "screen-" + (++screenshots) + ".png");
            try (OutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("(screenshot: " + file.getPath() + ")");
        }
    }

    private static void print(View view, String indent) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            String id = view.getId() > 0 ? idName(view) : null;
            String shown = text.getText().length() > 0 ? text.getText().toString()
                    : text.getHint() != null ? "(" + text.getHint() + ")" : "";
            if (!shown.isEmpty() || view instanceof EditText) {
                System.out.println(indent + (id != null ? id + ": " : "") + shown.replace('\n', ' ')
                        + (text.getError() != null ? "  [error: " + text.getError() + "]" : ""));
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }

    private static String idName(View view) {
        try {
            return view.getResources().getResourceEntryName(view.getId());
        } catch (RuntimeException e) {
            return null;
        }
    }
}
