package in.selvenex.school;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Waits on the main looper (Volley and Room deliver there) and takes pictures of screens. */
public final class TestSupport {

    private TestSupport() {
    }

    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            // The main looper's clock moves with the wait, so delayed work (a snackbar's timeout that
            // holds Material's snackbar queue) runs as it would on a device.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        throw new AssertionError("condition not met in 15 s");
    }

    /** Waits for an alert; a screen's "please wait" ProgressDialog is an AlertDialog too and comes before it. */
    public static AlertDialog waitForAlert() {
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Moves the clock until no snackbar is showing. Material's queue holds a waiting snackbar by a
     * weak reference only, so one shown while another is current is queued, and a GC while the
     * current one is dismissed can collect it before its turn: called before a step whose snackbar is checked.
     */
    public static void waitForNoSnackbar() {
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Class<?> manager = Class.forName("com.google.android.material.snackbar.SnackbarManager");
                Method instance = manager.getDeclaredMethod("getInstance");
                instance.setAccessible(true);
                Field current = manager.getDeclaredField("currentSnackbar");
                current.setAccessible(true);
                return current.get(instance.invoke(null)) == null;
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        });
    }

    public static void picture(Activity activity, File file) throws IOException {
        View root = activity.getWindow().getDecorView();
        int width = 1233, height = 2193;
        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getAbsoluteFile().getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
