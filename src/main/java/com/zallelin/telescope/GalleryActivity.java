package com.zallelin.telescope;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.zallelin.telescope.utils.FileManager;

/**
 * Thumbnails of FileManager's files in its order (newest first); a tap opens PhotoViewActivity.
 */
public class GalleryActivity extends AppCompatActivity {
    private BaseAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gallery);

        // A third of the screen width, used as each cell's height; for example, a 1080 px wide
        // screen gives 360 px tall cells.
        final int cellSize = getResources().getDisplayMetrics().widthPixels / 3;
        GridView grid = findViewById(R.id.grid);
        // The grid shows txtEmpty instead of cells while getCount returns 0.
        grid.setEmptyView(findViewById(R.id.txtEmpty));

        adapter = new BaseAdapter() {
            @Override
            public int getCount() {
                // Read from the singleton on each call, so the grid matches the list only after
                // notifyDataSetChanged.
                return FileManager.getInstance().getFilesCount();
            }

            @Override
            public Object getItem(int position) {
                return FileManager.getInstance().getPath(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // The grid only recycles views this method returned, and those are always
                // ImageViews, so the cast holds.
                ImageView img = (ImageView) convertView;
                if (img == null) {
                    img = new ImageView(GalleryActivity.this);
                    img.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, cellSize));
                    img.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    img.setBackgroundResource(R.color.idle);
                }
                ImageLoader.getInstance().displayImage("file://" + FileManager.getInstance().getPath(position), img);
                return img;
            }
        };
        grid.setAdapter(adapter);

        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(GalleryActivity.this, PhotoViewActivity.class);
                // The position is an index in FileManager's newest-first order, where 0 is the
                // newest file.
                intent.putExtra("pos", position);
                startActivity(intent);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The adapter is built in onCreate, which runs before onResume, so it is never null here.
        adapter.notifyDataSetChanged();
    }
}
