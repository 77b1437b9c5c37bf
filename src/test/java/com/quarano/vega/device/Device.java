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
 * type ID TEXT | tap ID-or-TEXT | back | wait [MS] | show | sms | pushes | deliver | allow (the
 * permissions the app asked for last) | contact NUMBER NAME (into the phone's contacts) | menu ID
 * (an options menu item). After each it
 * prints the screen's texts; show also saves a screenshot under target/. Like a phone, it has the
 * AndroidKeyStore provider and a contacts provider built in and trusts the server stand-in's CA, which it starts unless
 * one runs already.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Device {
    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    private int screenshots;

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
        AndroidKeyStoreProvider.install();
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
        System.setProperty("javax.net.ssl.trustStore", "src/main/res/raw/truststore");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        System.setProperty("javax.net.ssl.trustStorePassword", "TRUSTSTORE_PASSWORD");
    }

    /** Hands each push the server stand-in would send to the app, as the phone's push service does. */
    public static void deliverPushes() {
        for (Main.Push push : Main.takePushes()) {
            Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE");
            intent.putExtra("from", "standin");
            push.data.forEach(intent::putExtra);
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
        }
    }

    private void act(String[] words) throws InterruptedException {
        Activity top = top();
        switch (words[0]) {
            case "type":
                ((EditText) find(words[1])).setText(words.length > 2 ? words[2] : "");
                break;
            case "tap":
                View view = find(line(words, 1));
                // the touch goes to the view under it that takes taps, as on the phone (e.g. a tab's label)
                while (!view.isClickable() && view.getParent() instanceof View) {
                    view = (View) view.getParent();
                }
                if (!view.performClick()) {
                    throw new IllegalStateException("nothing happened on tapping " + words[1]);
                }
                break;
            case "back":
                top.onBackPressed();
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
            case "menu": // menu ID: the item of the screen's options menu
                if (!shadowOf(top).clickMenuItem(top.getResources().getIdentifier(words[1], "id", top.getPackageName()))) {
                    throw new IllegalStateException("nothing happened on menu " + words[1]);
                }
                break;
            case "allow": // the user allows what the app asked for last
                org.robolectric.shadows.ShadowActivity.PermissionsRequest asked = shadowOf(top).getLastRequestedPermission();
                grant(asked.requestedPermissions);
                top.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[asked.requestedPermissions.length]);
                break;
            case "contact": // contact NUMBER NAME
                addContact(words.length > 2 ? words[2] : null, words[1]);
                break;
            default:
                throw new IllegalArgumentException("unknown action " + words[0]);
        }
        settle();
    }

    private static String line(String[] words, int from) {
        return String.join(" ", java.util.Arrays.copyOfRange(words, from, words.length));
    }

    /** Runs what is due on the main thread and follows the activities started or finished. */
    private void settle() {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null) {
                start(next);
                continue;
            }
            boolean topGone = !stack.isEmpty() && top().isFinishing();
            stack.removeIf(controller -> {
                if (controller.get().isFinishing()) {
                    controller.pause().stop().destroy();
                    return true;
                }
                return false;
            });
            if (!topGone) {
                return;
            }
            if (!stack.isEmpty()) {
                stack.peek().restart().start().resume();
            }
        }
    }

    private void start(Intent intent) {
        ResolveInfo handler = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
        // a screen of another app (a gallery) or a library's screen on native code (uCrop's) is not run here: answer replies for it
        String handledBy = intent.getComponent() != null ? intent.getComponent().getClassName() : handler != null ? handler.activityInfo.name : "";
        if (!handledBy.startsWith("com.quarano.vega.")) {
            System.out.println("(no app on this device handles " + intent + ")");
            return;
        }
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            stack.forEach(controller -> controller.get().finish());
        } else if (!stack.isEmpty() && !top().isFinishing()) {
            stack.peek().pause().stop();
        }
        try {
            Class<? extends Activity> type = Class.forName(handledBy).asSubclass(Activity.class);
            stack.push(Robolectric.buildActivity(type, intent).setup());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        settle();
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

    private static View findText(View view, String text) {
        if (!view.isShown()) {
            return null;
        }
        if (view instanceof TextView && text.equalsIgnoreCase(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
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
        if (screenshot) {
            Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File file = new File("target", "screen-" + (++screenshots) + ".png");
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
                System.out.println(indent + (id != null ? id + ": " : "") + shown.replace('\n', ' '));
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
