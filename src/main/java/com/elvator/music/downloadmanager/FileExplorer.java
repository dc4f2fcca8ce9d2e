/*
 * Lets the user browse storage volumes for a directory and return it as the activity result.
 * onCreate collects the usable storage roots. List levels are then pushed through
 * notifyNewLevelEnter: the volumes, an operate level for the current directory, and a listing of
 * its visible subdirectories whose items lead to another operate level. currentPath, currentFiles
 * and pathHistory are shared by all these levels; each directory entered is appended to
 * pathHistory, and the listing's back loader removes it again.
 */
package com.elvator.music.downloadmanager;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.elvator.device.DeviceInfo;
import com.elvator.common.CommandItem;
import com.elvator.common.ItemListProvider;
import com.elvator.common.ListLevelConfig;
import com.elvator.common.Speaker;
import com.elvator.music.MusicCommonListActivity;
import com.elvator.music.tv.R;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class FileExplorer extends MusicCommonListActivity {
    /**
     * Filled in order from index 0 by onCreate; validRootCount tells how many slots are in use.
     */
    File[] rootDirs = new File[16];
    /**
     * Only three labels exist, so the root level shows at most three volumes.
     */
    String[] rootLabels = {"存储卡1", "存储卡2", "存储卡3"};
    boolean hasMultipleRoots;
    int validRootCount;
    private ItemListProvider rootLevelLoader = new ItemListProvider() {
        @Override
        public void fillItemList() {
            mItemList.clear();
            if (hasMultipleRoots) {
                // Each item carries the volume's absolute path in cmdDes, which the click listener
                // reads as the new current path.
                for (int i = 0; i < validRootCount; i++) {
                	if(i < 3)
                		mItemList.add(new CommandItem(i, rootLabels[i], rootDirs[i].getAbsolutePath()));
                }
            } else if (rootDirs[0] != null || rootDirs[1] != null) {
                mItemList.add(new CommandItem(0, rootLabels[0], rootDirs[0].getAbsolutePath()));
            }

        }
    };
    String currentPath = null;
    ArrayList<String> pathHistory = new ArrayList<String>();
    AdapterView.OnItemClickListener rootItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
            CommandItem item = (CommandItem) mItemList.get(position);
            // Root items and subdirectory items both keep their path in cmdDes, so this listener
            // serves the volume level and every listing level.
            currentPath = item.cmdDes;
            // The entered directory is pushed so that backLoader can later pop it and find the
            // parent.
            pathHistory.add(currentPath);
            ListLevelConfig config = new ListLevelConfig(null, operateItemClickListener, operateLevelLoader, operateLevelLoader);
            config.setStrings(getString(R.string.operate_level),
                    getString(R.string.operate_level) + ",包括打开和设为默认，选中并点击，打开进入下一级目录或设置当前目录为默认下载目录");
            notifyNewLevelEnter(FileExplorer.this, config);
        }
    };
    List<File> currentFiles = null;
    ItemListProvider operateLevelLoader = new ItemListProvider() {
        @Override
        public void fillItemList() {
            mItemList.clear();
            File file = new File(currentPath);
            // Reset first, so that a path that is no longer a directory leaves no listing from an
            // earlier directory.
            currentFiles = null;
            if (file.exists() && file.isDirectory()) {
                // Only visible subdirectories are kept; plain files are never listed.
                File[] files = file.listFiles(new FileFilter() {
                    @Override
                    public boolean accept(File file) {
                        return file.isDirectory() && !file.isHidden();
                    }
                });
                if (files != null && files.length > 0) {
                    // Arrays.asList gives a fixed-size view over the array, which Collections.sort
                    // can still reorder in place.
                    currentFiles = Arrays.asList(files);
                    // String.compareTo orders names by character code, so the order is
                    // case-sensitive, e.g. "Zed" sorts before "abc".
                    Collections.sort(currentFiles, new Comparator() {
                        @Override
                        public int compare(Object file, Object file2) {
                            return ((File) file).getName().compareTo(((File) file2).getName());
                        }
                    });
                }
            }
            // "Open" is offered only when at least one subdirectory exists. "Set path" is always
            // offered and carries currentPath.
            if (currentFiles != null && currentFiles.size() > 0)
                mItemList.add(new CommandItem(R.string.open_file, getString(R.string.open_file)));
            mItemList.add(new CommandItem(R.string.set_path, getString(R.string.set_path),currentPath));
        }
    };
    AdapterView.OnItemClickListener operateItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
            CommandItem item = (CommandItem) mItemList.get(position);

            switch (item.cmdStrId) {
                case R.string.open_file:
                    ItemListProvider listLoader = new ItemListProvider() {
                        @Override
                        public void fillItemList() {
                            mItemList.clear();
                            // Reads the currentFiles that the operate level's loader left behind.
                            for (int i = 0; i < currentFiles.size(); i++) {
                                mItemList.add(new CommandItem(i, currentFiles.get(i).getName(), currentFiles.get(i).getPath()));
                            }
                        }
                    };

                    ItemListProvider backLoader = new ItemListProvider() {
                        @Override
                        public void fillItemList() {
                            mItemList.clear();
                            // Drops the directory being left, so the last entry becomes its parent
                            // and that parent is listed again, e.g. history [/sd, /sd/Music]
                            // becomes [/sd] and /sd is reloaded.
                            pathHistory.remove(pathHistory.size() - 1);
                            currentPath = pathHistory.get(pathHistory.size() - 1);
                            File file = new File(currentPath);
                            currentFiles = null;
                            if (file.exists() && file.isDirectory()) {
                                File[] files = file.listFiles(new FileFilter() {
                                    @Override
                                    public boolean accept(File file) {
                                        return file.isDirectory() && !file.isHidden();
                                    }
                                });
                                if (files != null && files.length > 0) {
                                    currentFiles = Arrays.asList(files);
                                    Collections.sort(currentFiles, new Comparator() {
                                        @Override
                                        public int compare(Object file, Object file2) {
                                            return ((File) file).getName().compareTo(((File) file2).getName());
                                        }
                                    });
                                }
                            }
                            // A directory that has gone or emptied meanwhile gives an empty list.
                            for (int i = 0; currentFiles != null && i < currentFiles.size(); i++) {
                                mItemList.add(new CommandItem(i, currentFiles.get(i).getName(), currentFiles.get(i).getPath()));
                            }
                        }
                    };

                    // Listing items reuse rootItemClickListener, so picking a subdirectory pushes
                    // it and opens a new operate level for it, which allows descent to any depth.
                    ListLevelConfig config = new ListLevelConfig(null, rootItemClickListener, listLoader, backLoader);
                    config.setStrings(getString(R.string.file_list),
                            getString(R.string.file_list) + ",包括所有可选择的目录，选择您需要的目录设置");
                    notifyNewLevelEnter(FileExplorer.this, config);
                    break;
                case R.string.set_path:
                	Intent intent = new Intent();
                	intent.putExtra("changePath", item.cmdDes);
                	// The caller receives the chosen directory as RESULT_OK with the path under
                	// the "changePath" extra, and this activity then closes.
                	FileExplorer.this.setResult(RESULT_OK, intent);
                	FileExplorer.this.finish();
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public void onBackPressed() {
        // At the first level, back leaves the activity; deeper levels pop one list level instead.
        if (mCurrentLevel == 1)
            super.onBackPressed();
        else
            notifyBackToPreviousLevel(FileExplorer.this);
    }

    @SuppressLint("NewApi")
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        validRootCount = 0;
        String[] roots = DeviceInfo.getStoragePaths(this);
        // A null list means no storage was found; the user hears a spoken notice and the activity
        // closes without building any level.
        if (roots == null) {
            Speaker.getInstance().speak(getString(R.string.no_sdcard));
            finish();
        } else {
            for (String root : roots) {
                File file = new File(root);
                // Paths that do not exist or report zero total space are skipped, so rootDirs
                // holds only usable roots, packed from index 0.
                if (file.exists() && file.getTotalSpace() > 0) {
                    rootDirs[validRootCount++] = file;
                }
            }
            // With two or more roots every labelled volume is listed; otherwise only index 0 is
            // shown.
            hasMultipleRoots = validRootCount >= 2;

            // The same provider serves both the first load and the return to the root level, so
            // the volume list is rebuilt each time.
            ListLevelConfig config = new ListLevelConfig(null, rootItemClickListener, rootLevelLoader, rootLevelLoader);
            config.setStrings(getString(R.string.file_list),
                    getString(R.string.file_list) + ",包括所有可选择的目录，选择您需要的目录设置");
            notifyNewLevelEnter(this, config);
        }
    }
}
