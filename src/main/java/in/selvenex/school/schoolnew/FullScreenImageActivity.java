/*
 * An anonymous RecyclerView adapter feeds a ViewPager2. Each page is a bare full-size ImageView
 * built in code, and Glide loads the URL at that position into it when the page is bound. The up
 * arrow finishes the activity.
 */
package in.selvenex.school.schoolnew;

import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.Objects;

import in.selvenex.school.R;

/**
 * Shows the images of the "images" extra (URLs, loaded with Glide) one page each, starting at
 * "index"; the user swipes to the others. The "title" extra is the action bar's title.
 */
public class FullScreenImageActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_full_screen_image);
        // Throws at once when the theme provides no action bar, instead of failing later.
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
        setTitle(getIntent().getStringExtra("title"));
        ArrayList<String> images = getIntent().getStringArrayListExtra("images");
        ViewPager2 pager = findViewById(R.id.vp_images);
        pager.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @NonNull
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                ImageView image = new ImageView(parent.getContext());
                image.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                // ViewHolder is abstract, so an empty anonymous subclass wraps the ImageView;
                // onBindViewHolder casts itemView back to ImageView.
                return new RecyclerView.ViewHolder(image) {
                };
            }

            @Override
            public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
                // Glide is tied to the activity, so loads stop when it is destroyed. A recycled
                // page gets the new URL in place of its old request.
                Glide.with(FullScreenImageActivity.this).load(images.get(position)).into((ImageView) holder.itemView);
            }

            @Override
            public int getItemCount() {
                return images.size();
            }
        });
        // Set after the adapter, without animation, so the pager opens directly on the requested
        // page; ViewPager2 clamps an index outside the list to the nearest page.
        pager.setCurrentItem(getIntent().getIntExtra("index", 0), false);
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }
}
