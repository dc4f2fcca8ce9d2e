/*
 * Drives the app from the user's side on Robolectric. It keeps its own stack of activity
 * controllers, a parallel list of request records, and service controllers keyed by class name.
 * Touches, keys and text go to the showing dialog, or else to the top screen. Each action ends
 * with settle(), which idles the main looper and turns what the app started into real screens and
 * services, closing finished screens, until a round changes nothing. Every constructed Session
 * registers in a static list so endAll() can destroy its services after a test.
 */
package com.elvator.testing;

import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import android.app.Activity;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import com.elvator.common.DataItem;
import com.elvator.common.LevelListActivity;
import com.elvator.phoneapp.SpeakServiceStandIn;

/**
 * The user's side of the app as the host sees it: the stack of open screens, the services the
 * app starts, and gestures, keys and typing sent to whatever is in front. The start and the
 * tests drive the app through it.
 */
public final class Session {
    /**
     * Screens in the order opened, the last being the one in front; entry i pairs with entry i of
     * requests, so every push or pop on one must be matched on the other.
     */
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    /**
     * One controller per service class name, so a second start of the same service reuses the
     * running instance with the new intent instead of creating another.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /** The sessions of the running test. */
    private static final List<Session> live = new ArrayList<>();
    /**
     * Per screen, {requestCode, caller}: the code the screen was opened for and the activity that
     * should get its result; -1 means no result is delivered.
     */
    private final List<Object[]> requests = new ArrayList<>();
    /**
     * Intents that settle() opened from a screen's for-result queue, compared by identity, so that
     * when the same intent object comes out of the plain started-activity queue it is not opened a
     * second time.
     */
    private final Map<Intent, Boolean> opened = new java.util.IdentityHashMap<>();
    /**
     * How many entries of Host.spoken() newSpeech() has already handed out.
     */
    private int spokenSeen;
    /**
     * Gives each startCommand a fresh start id, counting up from 1 across all services of this
     * session.
     */
    private int startId;

    public Session() {
        // This registration is what lets endAll() reach and destroy this session's services.
        live.add(this);
    }

    /** Destroys the services the test's sessions started and waits for the app's threads to end. */
    static void endAll() {
        for (Session session : live) {
            for (ServiceController<? extends Service> controller : session.services.values()) {
                controller.destroy();
            }
        }
        // Clearing the list means the next test starts with no sessions, and a session is never
        // ended twice.
        live.clear();
        threadsEnded();
    }

    /** Waits for the app's background threads to end. */
    public static void threadsEnded() {
        // The match is on the thread's class, not its name, so only Thread subclasses declared
        // under com.elvator. or cn.zenrevik. are waited for; a plain java.lang.Thread running app
        // code is skipped. Each join gives up after 20 s and leaves the thread running.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            String name = thread.getClass().getName();
            if (name.startsWith("com.elvator.") || name.startsWith("cn.zenrevik.")) {
                try {
                    thread.join(20000);
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }

    /** Opens the launcher screen, as a tap on the app's icon does. */
    public <T extends Activity> T launch(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent);
        stack.add(controller);
        // The launcher's entry is never used for a result, because close() delivers only when a
        // screen remains below; it keeps the pairing with stack.
        requests.add(new Object[] { -1, null });
        controller.setup();
        // Opens the screens and starts the services that the launcher asked for while it was set
        // up.
        settle();
        return controller.get();
    }

    /** Lets the speech app's stand-in answer the app's bind. */
    public static void installSpeechApp() {
        // The package becomes visible to package-manager look-ups, and a bind intent with this
        // action and package is answered with the binder of a freshly set-up SpeakServiceStandIn.
        // It is static because it changes the shared application, not one session.
        shadowOf(Host.app().getPackageManager()).installPackage(packageInfo("com.elvator.phoneapp.tv"));
        Intent bind = new Intent("com.elvator.phoneapp.SpeakServiceForApp").setPackage("com.elvator.phoneapp.tv");
        shadowOf(Host.app()).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.elvator.phoneapp.tv", SpeakServiceStandIn.class.getName()),
                Robolectric.setupService(SpeakServiceStandIn.class).onBind(bind));
    }

    private static android.content.pm.PackageInfo packageInfo(String name) {
        // Only the two package names are filled; every other field keeps its default.
        android.content.pm.PackageInfo info = new android.content.pm.PackageInfo();
        info.packageName = name;
        info.applicationInfo = new android.content.pm.ApplicationInfo();
        info.applicationInfo.packageName = name;
        return info;
    }

    public Activity top() {
        // Null when no screen is open; the gesture methods call top() without a check, so they
        // need a screen or a dialog.
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> type) {
        // Only services started through settle() are found; a service that was never started gives
        // null.
        ServiceController<? extends Service> controller = services.get(type.getName());
        return controller == null ? null : (T) controller.get();
    }

    /** The dialog in front of the top screen, if one shows. */
    public Dialog dialog() {
        // getLatestDialog is the most recently created dialog, so once that one is dismissed this
        // returns null even if an older dialog still shows.
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** Runs what is queued, then opens the screens and starts the services that the app asked for. */
    public void settle() {
        // At most 50 rounds. Each round idles the main looper, starts every queued service, opens
        // one for-result screen from the top, opens plain started screens and closes the top if it
        // is finishing. For example, a launcher that starts a service in onCreate changes round 1
        // and leaves round 2 unchanged, which returns. After 50 rounds it returns without error.
        for (int round = 0; round < 50; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean changed = false;
            Intent started;
            while ((started = shadowOf(Host.app()).getNextStartedService()) != null) {
                startService(started);
                changed = true;
            }
            Activity top = top();
            if (top != null) {
                // Only the current top's queue is read, and one entry per round; the opened screen
                // becomes the top, and its own requests are read in the next round.
                ShadowActivity.IntentForResult forResult = shadowOf(top).getNextStartedActivityForResult();
                if (forResult != null) {
                    opened.put(forResult.intent, Boolean.TRUE);
                    open(forResult.intent, forResult.requestCode, top);
                    changed = true;
                }
            }
            while ((started = shadowOf(Host.app()).getNextStartedActivity()) != null) {
                // remove() both tests and forgets the intent, so the map only holds for-result
                // intents not yet seen in the plain queue.
                if (opened.remove(started) == null) {
                    open(started, -1, null);
                    changed = true;
                }
            }
            top = top();
            // Only the top is checked; a finishing screen lower down is closed once it comes to
            // the top in a later round.
            if (top != null && top.isFinishing()) {
                close();
                changed = true;
            }
            if (!changed) {
                return;
            }
        }
    }

    /** Settles until the condition holds, for about ten seconds at most (counted in real pauses). */
    public void until(java.util.function.BooleanSupplier condition) {
        // The condition is tested before each settle, so one that already holds returns at once.
        // 500 tries of 20 ms sleep give about ten seconds, plus the time spent settling. The
        // failure message carries the rows, the speech and the server log.
        for (int tries = 0; !condition.getAsBoolean(); tries++) {
            if (tries == 500) {
                throw new AssertionError("timed out; rows " + rows() + " spoken " + Host.spoken()
                        + " requests " + com.elvator.stubserver.LocalServer.log());
            }
            settle();
            try {
                // A real pause, unlike looper idling, gives the app's background threads time to
                // run.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private void startService(Intent intent) {
        // An intent without a component is dropped rather than resolved.
        if (intent.getComponent() == null) {
            return;
        }
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> controller = services.get(name);
        try {
            if (controller == null) {
                // The first start creates the service with its intent; later starts only swap in
                // the new intent. Two starts of one service thus give one create and start ids 1
                // and 2.
                controller = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent);
                controller.create();
                services.put(name, controller);
            } else {
                controller.withIntent(intent);
            }
            controller.startCommand(0, ++startId);
        } catch (ClassNotFoundException e) {
            // another program's service: nothing here answers it
        }
    }

    private void open(Intent intent, int requestCode, Activity caller) {
        // Pushed before anything can fail, so both failure paths pop it; on success it pairs with
        // the controller added to stack.
        requests.add(new Object[] { requestCode, caller });
        if (intent.getComponent() == null) {
            System.out.println("[opens " + intent + "]");
            requests.remove(requests.size() - 1);
            return;
        }
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
            // The old top is only paused, not stopped; close() resumes it when this screen
            // finishes.
            if (!stack.isEmpty()) {
                stack.get(stack.size() - 1).pause();
            }
            stack.add(controller);
            controller.setup();
        } catch (ClassNotFoundException e) {
            System.out.println("[opens " + intent + "]");
            requests.remove(requests.size() - 1);
        }
    }

    /**
     * Takes the finished screen off the stack, as Android does: it pauses, the one below gets its
     * result and resumes, then the finished one stops and is destroyed.
     */
    private void close() {
        // The screen and its request record are popped together. The finished screen pauses first,
        // then the caller gets onActivityResult and the screen below resumes, and only then is the
        // finished screen stopped and destroyed.
        ActivityController<? extends Activity> closing = stack.remove(stack.size() - 1);
        Object[] request = requests.remove(requests.size() - 1);
        Activity finished = closing.get();
        closing.pause();
        if (!stack.isEmpty()) {
            int requestCode = (Integer) request[0];
            // A plain start carries -1, so no result is delivered. A for-result start with code 3
            // gives the recorded caller onActivityResult(3, ...) with whatever result code and
            // data the finished screen set.
            if (requestCode >= 0) {
                ShadowActivity shadow = shadowOf(finished);
                shadowOf((Activity) request[1]).callOnActivityResult(requestCode, shadow.getResultCode(),
                        shadow.getResultIntent());
            }
            stack.get(stack.size() - 1).resume();
        }
        closing.stop().destroy();
    }

    private static MotionEvent event(long down, long at, int action, float x, float y) {
        // The last argument sets the meta state to 0, so no modifier keys are held.
        return MotionEvent.obtain(down, at, action, x, y, 0);
    }

    private boolean dispatch(MotionEvent event) {
        Dialog dialog = dialog();
        // A showing dialog takes the touch instead of the screen. The event is recycled right
        // after, so no caller may keep it.
        boolean handled = dialog != null ? dialog.dispatchTouchEvent(event) : top().dispatchTouchEvent(event);
        event.recycle();
        return handled;
    }

    /** A finger goes from (x, y) by (dx, dy) in the given time, in a few moves. */
    public void swipe(float dx, float dy, long millis) {
        View root = dialog() != null ? dialog().getWindow().getDecorView() : top().getWindow().getDecorView();
        // The finger starts at the horizontal middle, 90% of the way down the root view.
        float x = root.getWidth() / 2f, y = root.getHeight() * 0.9f;
        long down = SystemClock.uptimeMillis();
        dispatch(event(down, down, MotionEvent.ACTION_DOWN, x, y));
        for (int i = 1; i <= 5; i++) {
            // millis / 5 uses integer division, so 100 ms gives five 20 ms steps, and 102 ms also
            // gives 20 ms steps. Move i sits at i fifths of (dx, dy), each stamped with the clock
            // read after that step's idle.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis / 5));
            dispatch(event(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x + dx * i / 5, y + dy * i / 5));
        }
        dispatch(event(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x + dx, y + dy));
        settle();
    }

    public void fling(String direction) {
        // 200 px in 100 ms. Any direction other than up, down or left, including an unknown word,
        // swipes right.
        float d = 200;
        switch (direction) {
        case "up": swipe(0, -d, 100); break;
        case "down": swipe(0, d, 100); break;
        case "left": swipe(-d, 0, 100); break;
        default: swipe(d, 0, 100); break;
        }
    }

    /** A tap in the middle of the screen, or held for the long-press time. */
    public void press(long millis) {
        // Same starting point as swipe(). The down and up events are separated by millis of looper
        // time, so a short value taps and the long-press time long-presses.
        View root = dialog() != null ? dialog().getWindow().getDecorView() : top().getWindow().getDecorView();
        float x = root.getWidth() / 2f, y = root.getHeight() * 0.9f;
        long down = SystemClock.uptimeMillis();
        dispatch(event(down, down, MotionEvent.ACTION_DOWN, x, y));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        dispatch(event(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y));
        settle();
    }

    /** Row n (from 1) of the list in front is selected and tapped; in a dialog, a finger taps it. */
    @SuppressWarnings("rawtypes")
    public void tapRow(int n) {
        // The first ListView found depth-first in the dialog is used. Without a dialog, the
        // screen's own list is clicked by its 0-based index.
        ListView list = dialog() == null ? null : find(dialog().getWindow().getDecorView(), ListView.class);
        if (list == null) {
            ((LevelListActivity) top()).mListView.clickRow(n - 1);
        } else {
            // Children are only the visible rows, so the index is shifted by the first visible
            // position: with n = 5 and first visible 2, child 2 is tapped.
            View row = list.getChildAt(n - 1 - list.getFirstVisiblePosition());
            int[] at = new int[2];
            row.getLocationInWindow(at);
            float x = at[0] + row.getWidth() / 2f, y = at[1] + row.getHeight() / 2f;
            long down = SystemClock.uptimeMillis();
            dispatch(event(down, down, MotionEvent.ACTION_DOWN, x, y));
            // Up follows down by 50 ms of event time with no looper idling between, which is a
            // tap, not a long press.
            dispatch(event(down, down + 50, MotionEvent.ACTION_UP, x, y));
        }
        settle();
    }

    /** Selects row n (from 1) of the list in front, as moving to it does. */
    @SuppressWarnings("rawtypes")
    public void selectRow(int n) {
        ((LevelListActivity) top()).mListView.setSelectedPosition(n - 1);
        settle();
    }

    public void back() {
        // A showing dialog gets the back press instead of the screen.
        Dialog dialog = dialog();
        if (dialog != null) {
            dialog.onBackPressed();
        } else {
            top().onBackPressed();
        }
        settle();
    }

    public void key(int code) {
        // The target is chosen once, so if the down event closes a dialog, the up event still goes
        // to that dialog.
        Dialog dialog = dialog();
        KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, code);
        KeyEvent up = new KeyEvent(KeyEvent.ACTION_UP, code);
        if (dialog != null) {
            dialog.dispatchKeyEvent(down);
            dialog.dispatchKeyEvent(up);
        } else {
            top().dispatchKeyEvent(down);
            top().dispatchKeyEvent(up);
        }
        settle();
    }

    /** Types text into the input in front (replacing what it held). */
    public void type(String text) {
        View root = dialog() != null ? dialog().getWindow().getDecorView() : top().getWindow().getDecorView();
        // The first EditText found depth-first receives the text. setText sends no key events, so
        // text watchers run but key listeners see nothing.
        EditText input = find(root, EditText.class);
        if (input == null) {
            throw new IllegalStateException("no input is open");
        }
        input.setText(text);
        settle();
    }

    private static <T extends View> T find(View view, Class<T> type) {
        // The search is pre-order: the view itself, then its children from first to last,
        // recursively.
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The rows of the list in front, as a user hears them. */
    @SuppressWarnings("rawtypes")
    public List<String> rows() {
        List<String> rows = new ArrayList<>();
        // Empty when the top screen is not a LevelListActivity, and always empty while a dialog's
        // list is in front.
        if (top() instanceof LevelListActivity) {
            for (Object row : ((LevelListActivity) top()).mItemList) {
                rows.add(DataItem.textOf(row));
            }
        }
        return rows;
    }

    /** What was spoken since the last call. */
    public List<String> newSpeech() {
        List<String> all = Host.spoken();
        // The slice is copied, so later speech does not change the returned list. With 3 seen and
        // 5 now spoken, entries 3 and 4 are returned and the count becomes 5. If the spoken list
        // became shorter, min() makes the slice empty and the count resets to the new size.
        List<String> fresh = new ArrayList<>(all.subList(Math.min(spokenSeen, all.size()), all.size()));
        spokenSeen = all.size();
        return fresh;
    }
}
