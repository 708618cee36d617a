/*
 * Lets the user pick one file under external storage and returns its path. initData opens root
 * plus "/TQL". showFolder loads that folder's listing, sorts it and refills the adapter, keeping
 * the files list in the same order as the rows. A tapped folder is opened with showFolder; a
 * tapped file ends the screen with RESULT_OK and its path in the Constant.RESULT_INFO extra. Back
 * climbs toward root and closes the screen once at root.
 */
package com.midera.smartpen;

import android.content.Intent;
import android.os.Environment;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.midera.base.BaseActivity;
import com.midera.restructureFile.utils.Constant;
import com.midera.restructureFile.utils.FileComparator;
import com.midera.restructureFile.utils.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The app's log chooser (com.midera.util.FileUtils mode 0): lists a folder of the external
 * storage, folders first, starting in the TQL folder where the SDK writes its logs. A tapped
 * folder opens, back goes up to the storage root and then closes, and a tapped file is handed
 * back in the "paths" extra.
 */
public class LogChooserActivity extends BaseActivity {
    /**
     * Read once when the activity is constructed; onBackPressed compares every shown path against
     * it.
     */
    private final String root = Environment.getExternalStorageDirectory().getAbsolutePath();
    /**
     * Set only by showFolder, so onBackPressed relies on initData having run first.
     */
    private String currentPath;
    /**
     * Replaced on each showFolder; row i of the adapter always describes files.get(i).
     */
    private List<File> files = new ArrayList<>();
    private TextView tv_path;
    private ArrayAdapter<String> adapter;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_log_chooser;
    }

    @Override
    protected void initView() {
        ((TextView) findViewById(R.id.tv_title)).setText("选择日志");
        findViewById(R.id.rl_left).setOnClickListener(v -> onBackPressed());
        tv_path = findViewById(R.id.tv_path);
        ListView lv_files = findViewById(R.id.lv_files);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        lv_files.setAdapter(adapter);
        lv_files.setOnItemClickListener((parent, view, position, id) -> {
            // Valid because showFolder adds the rows in the same order as the sorted list.
            File file = files.get(position);
            if (file.isDirectory()) {
                showFolder(file.getAbsolutePath());
            } else {
                // A single path is wrapped in a list so the result uses a string-array-list extra.
                ArrayList<String> paths = new ArrayList<>();
                paths.add(file.getAbsolutePath());
                setResult(RESULT_OK, new Intent().putStringArrayListExtra(Constant.RESULT_INFO, paths));
                finish();
            }
        });
    }

    @Override
    protected void initData() {
        showFolder(root + "/TQL");
    }

    private void showFolder(String path) {
        currentPath = path;
        tv_path.setText(path);
        files = FileUtils.getFileListByDirPath(path, null);
        // Sorting happens before the rows are built, so the rows and files stay aligned;
        // FileComparator decides the order.
        Collections.sort(files, new FileComparator());
        adapter.clear();
        for (File file : files) {
            // A folder shows its name with a trailing "/", and a file shows its name, two spaces
            // and the size text from FileUtils.
            adapter.add(file.isDirectory() ? file.getName() + "/"
                    : file.getName() + "  " + FileUtils.getReadableFileSize(file.length()));
        }
    }

    @Override
    public void onBackPressed() {
        // The trailing slash makes root itself fail this test, so back on root, or on any path
        // outside it, closes the screen; any path below root is replaced by the one
        // cutLastSegmentOfPath returns.
        if (currentPath.startsWith(root + "/")) {
            showFolder(FileUtils.cutLastSegmentOfPath(currentPath));
        } else {
            super.onBackPressed();
        }
    }
}
