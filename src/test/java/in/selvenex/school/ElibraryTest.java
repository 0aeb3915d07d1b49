/*
 * Tests the e-library list reached from a parent's home screen against the stub server. Each kind
 * of row opens a different intent: a video as ACTION_VIEW aimed at the YouTube app, and a PDF as a
 * Google Docs viewer URL. An image opens FullScreenImageActivity with every image URL and the
 * tapped image's index. A second test rewrites the seed with an empty eLibrary, restarts the
 * server and expects an empty list with its count message.
 */
package in.selvenex.school;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;

import in.selvenex.school.schoolnew.FullScreenImageActivity;
import in.selvenex.school.schoolnew.adminpanel.AdminNavigationDrawerNew;
import in.selvenex.school.schoolnew.elibrary.ElibraryList;
import stubserver.SchoolServer;

/** J11: the e-library list from the home screen, each kind of item, and an empty answer. */
public class ElibraryTest extends SignedInTestBase {

    /** True when a TextView under view shows text (snackbars included). */
    static boolean shows(View view, String text) {
        // Depth-first search over the view tree; only an exact text match counts.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return true;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
        }
        return false;
    }

    private ElibraryList openLibrary() {
        AdminNavigationDrawerNew home = start(AdminNavigationDrawerNew.class, signIn("parent1", "parent123"));
        home.findViewById(R.id.btn_elibrary).performClick();
        return start(ElibraryList.class, shadowOf(home).getNextStartedActivity());
    }

    private static Intent tap(ElibraryList library, int position) {
        ((RecyclerView) library.findViewById(R.id.rl_elibrary)).findViewHolderForAdapterPosition(position).itemView.performClick();
        return shadowOf(library).getNextStartedActivity();
    }

    private static void waitForImage(ViewPager2 pager, int page) {
        RecyclerView pages = (RecyclerView) pager.getChildAt(0);
        // ViewPager2 keeps its pages in an inner RecyclerView at child 0; a page is ready once its
        // holder exists and its ImageView has a drawable.
        TestSupport.waitFor(() -> pages.findViewHolderForAdapterPosition(page) != null
                && ((ImageView) pages.findViewHolderForAdapterPosition(page).itemView).getDrawable() != null);
    }

    @Test
    public void listOpensEachKindOfItem() {
        ElibraryList library = openLibrary();
        RecyclerView list = library.findViewById(R.id.rl_elibrary);
        // Four rows are expected; the taps below show that row 1 is a video, row 2 a PDF and row 3
        // an image.
        TestSupport.waitFor(() -> list.getChildCount() == 4);
        assertEquals("Plant life cycle", ((TextView) list.getChildAt(1)).getText().toString());

        Intent video = tap(library, 1);
        assertEquals(Intent.ACTION_VIEW, video.getAction());
        assertEquals("com.google.android.youtube", video.getPackage());
        assertEquals("https://example.org/elibrary/plant-life-cycle.mp4", video.getDataString());
        // A PDF opens as a Docs viewer URL that wraps the file's URL.
        assertEquals("http://docs.google.com/viewer?url=https://example.org/elibrary/grammar-notes.pdf", tap(library, 2).getDataString());

        // the last item is the second image: index 1 among the images only
        Intent image = tap(library, 3);
        // Only image items are listed, in list order, each as the host followed by files/.
        assertEquals(Arrays.asList(host() + "files/solar-system.png", host() + "files/water-cycle.png"), image.getStringArrayListExtra("images"));
        assertEquals(1, image.getIntExtra("index", -1));
        FullScreenImageActivity viewer = start(FullScreenImageActivity.class, image);
        assertEquals("Homework : Image", viewer.getSupportActionBar().getTitle().toString());
        ViewPager2 pager = viewer.findViewById(R.id.vp_images);
        assertEquals(1, pager.getCurrentItem());
        waitForImage(pager, 1);
        // Jumping to page 0 without animation checks that the other image loads as well.
        pager.setCurrentItem(0, false);
        waitForImage(pager, 0);
    }

    @Test
    public void emptyAnswerShowsNoItemsAndTheMessage() throws Exception {
        // The seed is read relative to the working directory, and only the first organisation's
        // eLibrary is emptied.
        JsonObject seed = JsonParser.parseString(Files.readString(Paths.get("stubs/seed.json"))).getAsJsonObject();
        seed.getAsJsonArray("organizations").get(0).getAsJsonObject().add("eLibrary", new JsonArray());
        Path file = Files.createTempFile("seed", ".json");
        Files.writeString(file, seed.toString());
        server.stop();
        // Port 0 lets the system pick a free port for the restarted server.
        server = SchoolServer.start(0, file);
        ElibraryList library = openLibrary();
        // The "0 e-library items" text is searched for anywhere in the window, since it is not
        // part of the list.
        TestSupport.waitFor(() -> shows(library.getWindow().getDecorView(), "0 e-library items"));
        assertEquals(0, ((RecyclerView) library.findViewById(R.id.rl_elibrary)).getAdapter().getItemCount());
        // deleteIfExists returns true only if the temporary file was still there to delete.
        assertTrue(Files.deleteIfExists(file));
    }
}
