/*
 * Keeps one Volley RequestQueue tied to the application context, so every screen shares the same
 * queue and its worker threads. getInstance creates the queue on first use and rebuilds it only
 * when the application context it is given differs from the stored one. Requests are tagged as
 * they are added, so a caller can later cancel all of its own requests at once with
 * cancelRequestByTag.
 */
package in.selvenex.school;

import android.content.Context;
import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/** One Volley queue for the whole app. */
public class AppRequestQueueController {

    /**
     * Shared by every request added without a tag, so cancelling this tag cancels all of those
     * requests together.
     */
    private static final String DEFAULT_TAG = "AppRequestQueueController";
    private static AppRequestQueueController instance;
    private final Context appContext;
    private final RequestQueue requestQueue;

    private AppRequestQueueController(Context appContext) {
        this.appContext = appContext;
        requestQueue = Volley.newRequestQueue(appContext);
    }

    public static synchronized AppRequestQueueController getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        // Callers pass an activity or fragment context, but it is first reduced to the application
        // context. That is normally the same object for the whole process, so in practice the
        // queue is built once.
        if (instance == null || instance.appContext != appContext) {
            // Volley's stop() halts the old queue's dispatchers before a replacement queue is
            // built.
            if (instance != null) instance.requestQueue.stop();
            instance = new AppRequestQueueController(appContext);
        }
        return instance;
    }

    public <T> void addToRequestQueue(Request<T> request, String tag) {
        // TextUtils.isEmpty treats both null and "" as empty, so neither can end up as the tag.
        request.setTag(TextUtils.isEmpty(tag) ? DEFAULT_TAG : tag);
        requestQueue.add(request);
    }

    /** Keeps a tag the caller set (a fragment's tag, which it cancels when it goes away). */
    public <T> void addToRequestQueue(Request<T> request) {
        if (request.getTag() == null) request.setTag(DEFAULT_TAG);
        requestQueue.add(request);
    }

    public void cancelRequestByTag(Object tag) {
        // Volley refuses a null tag in cancelAll, so a null tag is skipped here.
        if (tag != null) requestQueue.cancelAll(tag);
    }
}
