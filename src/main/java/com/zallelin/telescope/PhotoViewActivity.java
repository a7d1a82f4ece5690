/*
 * Shows one file from FileManager's list, chosen by the index held in pos. Edits are requested
 * through startActivityForResult with the same index. A RESULT_OK reply moves pos to 0, because
 * the saved edit is added at the front of the list. show() loads the image only when pos is inside
 * the list.
 */
package com.zallelin.telescope;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.zallelin.telescope.utils.FileManager;

/**
 * Shows the file at extra "pos"; EDIT opens it in EditActivity, and after a save the newest file
 * (position 0) is shown.
 */
public class PhotoViewActivity extends AppCompatActivity {
    private static final int REQUEST_EDIT = 1;

    private int pos;
    private ImageView img;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_view);

        // With no extra the index defaults to 0, the newest file.
        pos = getIntent().getIntExtra("pos", 0);
        img = findViewById(R.id.img);

        findViewById(R.id.btnEdit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(PhotoViewActivity.this, EditActivity.class);
                intent.putExtra("pos", pos);
                startActivityForResult(intent, REQUEST_EDIT);
            }
        });
        show();
    }

    private void show() {
        // Guards against an index past the end, so that getPath does not throw. For example, pos 5
        // with 3 files shows nothing.
        if (pos < FileManager.getInstance().getFilesCount()) {
            ImageLoader.getInstance().displayImage("file://" + FileManager.getInstance().getPath(pos), img);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_EDIT && resultCode == RESULT_OK) {
            // After a save, FileManager holds the newly written file at position 0.
            pos = 0;
            show();
        }
    }
}
