/*
 * Lists one kind of user content picked by the "key" intent extra (images, videos, audio,
 * documents or installed apps), lets the user check entries and deletes the checked files or opens
 * uninstall screens for checked apps. onResume calls action, which sets the toolbar title and
 * either fills the image grid at once on the UI thread or starts AsyncCaller, whose background
 * step scans MediaStore folders, walks external storage or reads the package manager before
 * onPostExecute binds a DetailAdapter to the list. Selection is the checked flag on each
 * UserDataModel, flipped by row clicks and by the toolbar's select-all checkbox. AsyncFileDelete
 * reads those flags, deletes or uninstalls, rebuilds the list for the same key and rebinds it. The
 * five model lists are fields shared by the UI thread and the task threads, and the tasks replace
 * them with new lists rather than editing the shown ones.
 */
package com.talrivik.smart.manager.battery.saver.ramcleaner.appmanager.device.manager.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.talrivik.smart.manager.battery.saver.ramcleaner.appmanager.device.manager.R;
import com.talrivik.smart.manager.battery.saver.ramcleaner.appmanager.device.manager.adapters.DetailAdapter;
import com.talrivik.smart.manager.battery.saver.ramcleaner.appmanager.device.manager.modelobjects.UserDataModel;

import java.io.File;
import java.lang.reflect.Method;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public class DetailActivity extends AppCompatActivity {
    /**
     * Backs the image grid and is shared by reference with gridAdapter, so flags set in either
     * place are seen by both; getImagePaths fills only the path of each entry.
     */
    ArrayList<UserDataModel> mImageList = new ArrayList<>();
    ArrayList<UserDataModel> mVideoList = new ArrayList<>();
    ArrayList<UserDataModel> mAudioList = new ArrayList<>();
    ArrayList<UserDataModel> mAppList = new ArrayList<>();
    /**
     * Filled as a side effect of getDocFiles, which appends to this field rather than returning
     * models.
     */
    ArrayList<UserDataModel> mDocList = new ArrayList<>();
    /**
     * One of "img", "vid", "audio", "doc" or "app"; every branch in this class compares against
     * it, and other values load nothing.
     */
    String key;
    Toolbar toolbar;
    ListView detailList;
    DetailAdapter adapter;
    /**
     * Static, so it holds the grid of whichever instance ran initialize most recently.
     */
    public static GridView gridView;
    public GridViewAdapter gridAdapter;
    /**
     * Collects the indices of checked entries during a delete run; onOptionsItemSelected clears it
     * for each run.
     */
    ArrayList<Integer> selectedindex = new ArrayList<>();
    AlertDialog alertdialog;
    CheckBox mCheckbox;
    /**
     * Static; holds the checkbox of the row last tapped in either the grid or the list.
     */
    public static CheckBox checkbox;
    TextView mDelete;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.detail_layout);
        initialize();
    }

    private void initialize() {
        // The extra must be present; action calls key.equals and would throw NullPointerException
        // on a null key.
        key = getIntent().getStringExtra("key");
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        detailList = findViewById(R.id.detail_list);
        gridView = findViewById(R.id.gridView);
        if (gridView != null) {
            // Multiple-choice mode lets several cells be selected; the checked state that delete
            // reads is kept separately on the models.
            gridView.setChoiceMode(GridView.CHOICE_MODE_MULTIPLE);
            gridView.setFastScrollEnabled(true);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so list categories reload after returning from another screen,
        // such as the uninstall confirmation started by AsyncFileDelete.
        action();
    }

    /**
     * Picks what to load from key and then attaches the click listeners; the listeners are
     * reattached on each resume and replace the previous ones.
     */
    private void action() {
        if (key.equals("doc")) {
            toolbar.setTitle(getString(R.string.documents));
            // A new task is built each time because an AsyncTask instance can be executed only
            // once.
            DetailActivity.AsyncCaller task = new DetailActivity.AsyncCaller();
            task.execute();
        } else if (key.equals("app")) {
            toolbar.setTitle(getString(R.string.applications));
            DetailActivity.AsyncCaller task = new DetailActivity.AsyncCaller();
            task.execute();
        } else if (key.equals("vid")) {
            toolbar.setTitle(getString(R.string.videos));
            DetailActivity.AsyncCaller task = new DetailActivity.AsyncCaller();
            task.execute();
        } else if (key.equals("audio")) {
            toolbar.setTitle(getString(R.string.audio));
            DetailActivity.AsyncCaller task = new DetailActivity.AsyncCaller();
            task.execute();
        } else if (key.equals("img")) {
            toolbar.setTitle(getString(R.string.images));
            // Grid visibility doubles as a loaded flag: the grid is filled only while GONE and
            // becomes VISIBLE here, so later resumes keep the current grid. After deletions
            // AsyncFileDelete rebinds it instead.
            if (gridView.getVisibility() == View.GONE) {
                gridView.setVisibility(View.VISIBLE);
                detailList.setVisibility(View.GONE);
                // Runs on the UI thread, unlike the other categories, which load in AsyncCaller.
                mImageList = getImagePaths();
                gridAdapter = new GridViewAdapter(this, R.layout.grid_item_layout, mImageList);
                gridView.setAdapter(gridAdapter);
            }
        }

        // pos indexes mImageList, which stays aligned with the grid because every GridViewAdapter
        // in this class is built from that same list.
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
                checkbox = v.findViewById(R.id.checkBoxphoto);
                // The model's flag decides the new state, and the row checkbox is set to match, so
                // tapping twice returns the entry to unchecked.
                if (mImageList.get(pos).isChecked()) {
                    checkbox.setChecked(false);
                    mImageList.get(pos).setChecked(false);
                } else {
                    checkbox.setChecked(true);
                    mImageList.get(pos).setChecked(true);
                }
            }
        });


        // Opens an options dialog for the pressed row; images live in the grid, so they have no
        // branch here. Returning true consumes the long press, so the item click listener does not
        // also toggle the entry.
        detailList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            public boolean onItemLongClick(AdapterView<?> parent,
                                           View view,
                                           int position, long id) {
                if (key.equals("audio"))
                    showdetailaudioDialog(mAudioList.get(position));
                else if (key.equals("vid"))
                    showdetailDialog(mVideoList.get(position));
                else if (key.equals("app"))
                    showdetailDialog(mAppList.get(position));
                else if (key.equals("doc"))
                    showdetailDialog(mDocList.get(position));
                return true;
            }
        });

        // Same toggle as the grid, applied to the list chosen by key; pos matches the list because
        // onPostExecute builds the adapter from the very list read here.
        detailList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
                checkbox = v.findViewById(R.id.checkbox);
                if (key.equals("vid")) {
                    if (mVideoList.get(pos).isChecked()) {
                        checkbox.setChecked(false);
                        mVideoList.get(pos).setChecked(false);
                    } else {
                        checkbox.setChecked(true);
                        mVideoList.get(pos).setChecked(true);
                    }
                } else if (key.equals("audio")) {
                    if (mAudioList.get(pos).isChecked()) {
                        checkbox.setChecked(false);
                        mAudioList.get(pos).setChecked(false);
                    } else {
                        checkbox.setChecked(true);
                        mAudioList.get(pos).setChecked(true);
                    }
                } else if (key.equals("app")) {
                    if (mAppList.get(pos).isChecked()) {
                        checkbox.setChecked(false);
                        mAppList.get(pos).setChecked(false);
                    } else {
                        checkbox.setChecked(true);
                        mAppList.get(pos).setChecked(true);
                    }
                } else if (key.equals("doc")) {
                    if (mDocList.get(pos).isChecked()) {
                        checkbox.setChecked(false);
                        mDocList.get(pos).setChecked(false);
                    } else {
                        checkbox.setChecked(true);
                        mDocList.get(pos).setChecked(true);
                    }
                }
            }
        });
    }

    /**
     * Audio rows get two options: index 0 plays the file, index 1 opens the full detail dialog
     * with duration and modified time. The indices in onClick follow the order of items.
     */
    public void showdetailaudioDialog(final UserDataModel userDataModel) {
        CharSequence[] items = {"Play", "DetailActivity"};
        android.app.AlertDialog.Builder build = new android.app.AlertDialog.Builder(this);
        build.setTitle("Options").setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                if (item == 0) {
                    startPlayExternal(userDataModel.getpath());
                } else if (item == 1) {
                    show_details(userDataModel);
                }
            }
        }).show();
    }

    /**
     * Used for video, app and document rows; its one option shows show_app_details.
     */
    public void showdetailDialog(final UserDataModel userDataModel) {
        CharSequence[] items = {"DetailActivity"};
        android.app.AlertDialog.Builder build = new android.app.AlertDialog.Builder(this);
        build.setTitle("Options").setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                if (item == 0) {
                    show_app_details(userDataModel);
                }
            }
        }).show();
    }

    void startPlayExternal(String path) {
        Uri uri = null;
        File file = new File(path);
        if (file.exists()) {
            uri = Uri.parse("file://" + path);
        }
        Intent i = new Intent();
        i.setAction(android.content.Intent.ACTION_VIEW);
        i.setDataAndType(uri, "audio/3gpp");
        startActivity(i);
    }

    /**
     * Fills name, path, size and type only. The dialog is kept in the alertdialog field so the OK
     * button can dismiss it; a later dialog overwrites the field.
     */
    void show_app_details(UserDataModel userDataModel) {
        AlertDialog.Builder fileinfoBuilder = new AlertDialog.Builder(this);
        View detailsView = getLayoutInflater().inflate(R.layout.app_file_detail, null);
        fileinfoBuilder.setView(detailsView);
        TextView mFileName = detailsView.findViewById(R.id.txtfilename);
        TextView mFileType = detailsView.findViewById(R.id.txtfiletype);
        TextView mFileSize = detailsView.findViewById(R.id.txtfilesize);
        TextView mFileDuration = detailsView.findViewById(R.id.txtfileduration);
        TextView mFileModifiedTime = detailsView.findViewById(R.id.txtfilemodifiedtime);
        TextView mFilePath = detailsView.findViewById(R.id.txtfilepath);
        final Button mokBtn = detailsView.findViewById(R.id.btn_ok);
        // Shares the alertdialog field with show_details; only one of these dialogs is tracked at
        // a time.
        alertdialog = fileinfoBuilder.show();
        mFileName.setText(userDataModel.getName());
        mFilePath.setText(userDataModel.getpath());
        mFileSize.setText(userDataModel.getSize());
        mFileType.setText(userDataModel.getType());

        mokBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertdialog.dismiss();
            }
        });
    }

    void show_details(UserDataModel userDataModel) {
        AlertDialog.Builder fileinfoBuilder = new AlertDialog.Builder(this);
        View detailsView = getLayoutInflater().inflate(R.layout.file_detail, null);
        fileinfoBuilder.setView(detailsView);
        TextView mFileName = detailsView.findViewById(R.id.txtfilename);
        TextView mFileType = detailsView.findViewById(R.id.txtfiletype);
        TextView mFileSize = detailsView.findViewById(R.id.txtfilesize);
        TextView mFileDuration = detailsView.findViewById(R.id.txtfileduration);
        TextView mFileModifiedTime = detailsView.findViewById(R.id.txtfilemodifiedtime);
        TextView mFilePath = detailsView.findViewById(R.id.txtfilepath);
        final Button mokBtn = detailsView.findViewById(R.id.btn_ok);
        // The dialog is shown before the fields are filled; it displays these same views.
        alertdialog = fileinfoBuilder.show();

        mFileName.setText(userDataModel.getName());
        mFilePath.setText(userDataModel.getpath());
        mFileSize.setText(userDataModel.getSize());
        mFileType.setText(userDataModel.getType());

        // The text is the file's lastModified in epoch milliseconds. If parsing fails, d keeps the
        // time it was created, so the dialog then shows the current moment.
        String modifiedtime = userDataModel.getModifiedtime();
        Date d = new Date();
        try {
            d = new Date(Long.parseLong(modifiedtime));
        } catch (NumberFormatException e1) {
            e1.printStackTrace();
        }
        // Date and time use the device's default locale and styles and are joined with a single
        // space.
        String date = DateFormat.getDateInstance().format(d);
        String time = DateFormat.getTimeInstance().format(d);
        mFileModifiedTime.setText(date + " " + time);

        // getDuration holds whole milliseconds; an unread duration, the text "null", leaves the
        // field as inflated. Minutes and seconds are the remainders after the larger unit is taken
        // off. For example, 3725000 ms gives 1 hour, 62 - 60 = 2 minutes and 3725 - 3720 = 5
        // seconds, shown as "01:02:05".
        try {
            // Integer.parseInt also rejects durations above Integer.MAX_VALUE milliseconds (about
            // 24.8 days), and such values leave the field untouched as well.
            mFileDuration.setText(String.format("%02d:%02d:%02d", TimeUnit.MILLISECONDS.toHours(Integer.parseInt(userDataModel.getDuration())),
                    TimeUnit.MILLISECONDS.toMinutes(Integer.parseInt(userDataModel.getDuration())) -
                            TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(Integer.parseInt(userDataModel.getDuration()))),
                    TimeUnit.MILLISECONDS.toSeconds(Integer.parseInt(userDataModel.getDuration())) -
                            TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(Integer.parseInt(userDataModel.getDuration())))));
        } catch (NumberFormatException e) {
        }
        mokBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertdialog.dismiss();
            }
        });
    }

    /**
     * Returns the text after the last dot: "report.final.pdf" gives "pdf". With no dot,
     * lastIndexOf returns -1 and substring(0) returns the whole string, so "README" gives
     * "README".
     */
    public static String getFileExt(String url) {
        int idx = url.lastIndexOf(".");
        return url.substring(idx + 1);
    }

    /**
     * Walks dir depth first. For each matching file it adds the File to the returned list and
     * appends a model to mDocList with size, modified time, an empty duration and the extension as
     * type. Callers here use only the mDocList side effect.
     */
    private List<File> getDocFiles(File dir) {
        List<File> pdfFiles = new ArrayList<File>();
        File[] files = dir.listFiles();
        // Unreadable directories return null
        if (files == null) {
            return pdfFiles;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                pdfFiles.addAll(getDocFiles(file));
            } else {
                // endsWith is case-sensitive, so a name such as "A.PDF" is not matched.
                if (file.getName().endsWith(".pdf") || file.getName().endsWith(".txt") || file.getName().endsWith(".log")) {
                    pdfFiles.add(file);
                    UserDataModel model = new UserDataModel();
                    model.setFilename(file.getName());
                    model.setFilepath(file.getPath());
                    model.setModifiedtime(String.valueOf(file.lastModified()));
                    // The size is formatted at scan time, so the model stores display text rather
                    // than a byte count.
                    model.setSize(bytesToHuman(file.length()));
                    model.setDuration("");
                    model.setType(getFileExt(file.getName()));
                    mDocList.add(model);
                }
            }
        }
        return pdfFiles;
    }

    /**
     * Builds a model for each user-installed app other than this one, with label, package name,
     * apk path and a total size. It blocks while sizes arrive, so it is called only from the task
     * background steps. The binder callback runs on another thread, which is what lets the wait
     * below end.
     */
    public ArrayList<UserDataModel> getintalledApps() {
        ArrayList<UserDataModel> res = new ArrayList<>();
        PackageManager pm = getPackageManager();
        List<ApplicationInfo> packs = pm.getInstalledApplications(PackageManager.GET_META_DATA);
        // Starts with zero permits; each callback releases one and each app waits for one. If a
        // wait times out and its callback arrives later, that release leaves a spare permit, and
        // the next app's wait can return at once on it.
        final Semaphore codeSizeSemaphore = new Semaphore(0, true);
        for (ApplicationInfo p : packs) {
            // The three empty branches skip updated system apps, system apps and this package;
            // only the final else builds a model.
            if ((p.flags & (ApplicationInfo.FLAG_UPDATED_SYSTEM_APP))
                    == ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) {
            } else if (((p.flags & ApplicationInfo.FLAG_SYSTEM) == ApplicationInfo.FLAG_SYSTEM)) {
            } else if (p.packageName.equals(getPackageName())) {
            } else {
                final UserDataModel userDataModel = new UserDataModel();
                userDataModel.setFilename(pm.getApplicationLabel(p).toString());
                userDataModel.setPkgname(p.packageName);
                userDataModel.setFilepath(p.sourceDir);
                try {
                    // Hidden API, looked up by reflection
                    Method getPackageSizeInfo = pm.getClass().getMethod(
                            "getPackageSizeInfo", String.class,
                            IPackageStatsObserver.class);
                    // The observer is called back asynchronously; each app waits for its size
                    // before the model is added to the list below.
                    getPackageSizeInfo.invoke(pm, p.packageName,
                            new IPackageStatsObserver.Stub() {
                                @Override
                                public void onGetStatsCompleted(
                                        PackageStats pStats, boolean succeeded)
                                        throws RemoteException {
                                    // The total adds code, data and cache bytes; for example 20 MB
                                    // + 5 MB + 1 MB is formatted as "26 MB".
                                    long codeSize = pStats.codeSize;
                                    long dataSize = pStats.dataSize;
                                    long cacheSize = pStats.cacheSize;
                                    long totalSize = codeSize + dataSize + cacheSize;
                                    userDataModel.setSize(bytesToHuman(totalSize));
                                    codeSizeSemaphore.release();
                                }
                            });
                    // Waits at most 5 seconds per app; the boolean result is ignored, so on
                    // timeout the model is still added with whatever size it has.
                    codeSizeSemaphore.tryAcquire(5, TimeUnit.SECONDS);
                } catch (Exception e) {
                    e.printStackTrace(System.err);
                }

                userDataModel.setType(" apk");
                res.add(userDataModel);
            }
        }
        return res;
    }

    /**
     * Keeps at most two decimals and drops trailing zeros, rounding half-even by DecimalFormat's
     * default: 4.76837 gives "4.77" and 2.0 gives "2". The separator follows the default locale.
     */
    public static String floatForm(double d) {
        return new DecimalFormat("#.##").format(d);
    }

    /**
     * Uses 1024-based units and picks the largest unit not above size. For example 1023 gives
     * "1023 byte", 1536 gives 1536 / 1024 = 1.5, "1.5 KB", and 5000000 gives 5000000 / 1048576 ≈
     * 4.768, "4.77 MB". Eb is 2^60, which fits in a long.
     */
    public static String bytesToHuman(long size) {
        long Kb = 1 * 1024;
        long Mb = Kb * 1024;
        long Gb = Mb * 1024;
        long Tb = Gb * 1024;
        long Pb = Tb * 1024;
        long Eb = Pb * 1024;

        if (size < Kb) return floatForm(size) + " byte";
        if (size >= Kb && size < Mb) return floatForm((double) size / Kb) + " KB";
        if (size >= Mb && size < Gb) return floatForm((double) size / Mb) + " MB";
        if (size >= Gb && size < Tb) return floatForm((double) size / Gb) + " GB";
        if (size >= Tb && size < Pb) return floatForm((double) size / Tb) + " TB";
        if (size >= Pb && size < Eb) return floatForm((double) size / Pb) + " PB";
        if (size >= Eb) return floatForm((double) size / Eb) + " EB";

        return "???";
    }

    /**
     * MediaStore supplies only the folders: each video's DATA path is cut to its parent directory,
     * and those folders are then listed on disk. Any file in them whose name matches a video
     * extension is included, indexed or not, while files in subfolders are not checked.
     */
    public ArrayList<UserDataModel> getvideo() {
        String[] FileNames = null;
        Uri allvideosuri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        String[] proj = {MediaStore.Video.Media.DATA, MediaStore.Video.Media.SIZE, MediaStore.Video.Media.DATE_MODIFIED, MediaStore.Audio.Media.MIME_TYPE};
        Cursor cursor;
        SortedSet<String> dirList = new TreeSet<String>();
        ArrayList<UserDataModel> list = new ArrayList<UserDataModel>();
        if (allvideosuri != null) {
            cursor = getContentResolver().query(allvideosuri, proj, null, null, null);
        } else {
            cursor = null;
        }
        if (cursor != null && cursor.moveToFirst()) {
            do {
                String videoLoc = cursor.getString(0);
                // Keeps everything before the last slash, so
                // "/storage/emulated/0/DCIM/Camera/a.mp4" gives "/storage/emulated/0/DCIM/Camera".
                String directory = videoLoc.substring(0, videoLoc.lastIndexOf("/"));
                try {
                    // The TreeSet drops repeated folders and sorts them, so a folder holding many
                    // videos is listed once.
                    dirList.add(directory);
                } catch (Exception e) {
                }
            } while (cursor.moveToNext());
            // FileNames is filled only when the cursor has rows; when it has none dirList is
            // empty, so the loop below never reads the null array.
            FileNames = new String[dirList.size()];
            dirList.toArray(FileNames);
        }
        if (cursor != null) {
            cursor.close();
        }
        for (int y = 0; y < dirList.size(); y++) {
            File[] dir = new File(FileNames[y]).listFiles();
            if (dir != null) {
                for (File videoPath : dir) {
                    try {
                        if (videoPath.isDirectory()) {
                            videoPath.listFiles();
                        }
                        // contains matches the extension anywhere in the name and only in
                        // all-lower or all-upper case: "clip.mp4.part" matches, while "clip.Mp4"
                        // does not.
                        if (videoPath.getName().contains(".mp4")
                                || videoPath.getName().contains(".MP4")
                                || videoPath.getName().contains(".flv")
                                || videoPath.getName().contains(".FLV")
                                || videoPath.getName().contains(".mkv")
                                || videoPath.getName().contains(".MKV")
                                || videoPath.getName().contains(".wmv")
                                || videoPath.getName().contains(".WMV")) {

                            String path_new = videoPath.getAbsolutePath();
                            String name = videoPath.getName();
                            String modified = String.valueOf(videoPath.lastModified());

                            String type = null;
                            // type stays null when the extension is empty or has no known MIME
                            // type.
                            String extension = MimeTypeMap.getFileExtensionFromUrl(path_new);
                            if (extension != null) {
                                type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
                            }
                            String duration = null;
                            try {
                                // A file the retriever cannot open throws here; the catch leaves
                                // duration null, which String.valueOf below stores as the text
                                // "null".
                                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                                retriever.setDataSource(path_new);
                                duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                                retriever.release();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // Constructor arguments are name, path, size text, duration text, MIME
                            // type and last-modified milliseconds as text.
                            list.add(new UserDataModel(name, path_new, bytesToHuman(videoPath.length()), String.valueOf(duration), type, modified));

                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        Log.i("Song", String.valueOf(list.size()));
        return list;
    }


    /**
     * Same folder-listing scan as getvideo, with audio extensions; here retriever failures are
     * dropped without logging.
     */
    public ArrayList<UserDataModel> getaudio() {
        String[] FileNames = null;
        Uri allsongsuri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        String[] proj = {MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.SIZE, MediaStore.Audio.Media.DATE_MODIFIED, MediaStore.Audio.Media.MIME_TYPE};
        Cursor cursor;
        SortedSet<String> dirList = new TreeSet<String>();
        ArrayList<UserDataModel> list = new ArrayList<UserDataModel>();

        if (allsongsuri != null) {
            cursor = getContentResolver().query(allsongsuri, proj, null, null, null);
        } else {
            cursor = null;
        }
        if (cursor != null && cursor.moveToFirst()) {
            do {
                // DATA holds the absolute path; only its folder is kept, for example
                // "/storage/emulated/0/Music/x.mp3" gives "/storage/emulated/0/Music".
                String songLoc = cursor.getString(0);
                String directory = songLoc.substring(0, songLoc.lastIndexOf("/"));
                try {
                    dirList.add(directory);
                } catch (Exception e) {
                }
            } while (cursor.moveToNext());
            FileNames = new String[dirList.size()];
            dirList.toArray(FileNames);
        }
        if (cursor != null) {
            cursor.close();
        }

        for (int y = 0; y < dirList.size(); y++) {
            File[] dir = new File(FileNames[y]).listFiles();
            if (dir != null) {
                for (File fileName : dir) {
                    try {
                        if (fileName.isDirectory()) {
                            fileName.listFiles();
                        }
                        if (fileName.getName().contains(".mp3") ||
                                fileName.getName().contains(".MP3") ||
                                fileName.getName().contains(".3gp") ||
                                fileName.getName().contains(".3GP") ||
                                fileName.getName().contains(".wav") ||
                                fileName.getName().contains(".WAV") ||
                                fileName.getName().contains(".aac") ||
                                fileName.getName().contains(".AAC") ||
                                fileName.getName().contains(".m4a") ||
                                fileName.getName().contains(".M4A") ||
                                fileName.getName().contains(".ogg") ||
                                fileName.getName().contains(".OGG")) {

                            String path_new = fileName.getAbsolutePath();
                            String name = fileName.getName();
                            String modified = String.valueOf(fileName.lastModified());

                            String type = null;
                            String extension = MimeTypeMap.getFileExtensionFromUrl(path_new);
                            if (extension != null) {
                                type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
                            }

                            String duration = null;
                            try {
                                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                                retriever.setDataSource(path_new);
                                duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                                retriever.release();
                            } catch (Exception e) {
                            }
                            list.add(new UserDataModel(name, path_new, bytesToHuman(fileName.length()), String.valueOf(duration), type, modified));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        Log.i("Song", String.valueOf(list.size()));
        return list;
    }


    /**
     * Same folder-listing scan for images, but each model gets only its path, with the checked
     * flag left at its default. The DATE_TAKEN order of the query does not survive: the result
     * follows folder names in sorted order, then listFiles order within each folder. It is called
     * both on the UI thread from action and on a worker thread from AsyncFileDelete.
     */
    public ArrayList<UserDataModel> getImagePaths() {
        String[] FileNames = null;
        Uri allImgsuri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        String[] proj = {MediaStore.Images.Media.DATA, MediaStore.Images.Media.SIZE, MediaStore.Images.Media.DATE_TAKEN};
        Cursor cursor;
        SortedSet<String> dirList = new TreeSet<String>();
        ArrayList<UserDataModel> list = new ArrayList<UserDataModel>();
        if (allImgsuri != null) {
            // managedQuery hands the cursor to the activity to manage, which is why this method,
            // unlike the other two scans, does not close it.
            cursor = managedQuery(allImgsuri, proj, null, null, MediaStore.Images.Media.DATE_TAKEN + " DESC");
        } else {
            cursor = null;
        }
        if (cursor != null && cursor.moveToFirst()) {
            do {
                String imageLoc = cursor.getString(0);
                String directory = imageLoc.substring(0, imageLoc.lastIndexOf("/"));
                try {
                    dirList.add(directory);
                } catch (Exception e) {
                }
            } while (cursor.moveToNext());
            FileNames = new String[dirList.size()];
            dirList.toArray(FileNames);
        }
        for (int y = 0; y < dirList.size(); y++) {
            File[] dir = new File(FileNames[y]).listFiles();
            if (dir != null) {
                for (File fileName : dir) {
                    try {
                        if (fileName.isDirectory()) {
                            fileName.listFiles();
                        }
                        // Like the other scans, matches all-lower or all-upper extensions anywhere
                        // in the name.
                        if (fileName.getName().contains(".jpg") ||
                                fileName.getName().contains(".JPG") ||
                                fileName.getName().contains(".jpeg") ||
                                fileName.getName().contains(".JPEG") ||
                                fileName.getName().contains(".png") ||
                                fileName.getName().contains(".PNG") ||
                                fileName.getName().contains(".gif") ||
                                fileName.getName().contains(".GIF") ||
                                fileName.getName().contains(".bmp") ||
                                fileName.getName().contains(".BMP")) {
                            String path = fileName.getAbsolutePath();
                            UserDataModel data_model = new UserDataModel();
                            data_model.setFilepath(path);
                            list.add(data_model);
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            }
        }
        return list;
    }

    /**
     * The select-all checkbox is the action view of the menu's checkbox item; for apps the delete
     * item is retitled to uninstall. Changing it sets every flag in the list chosen by key and
     * then tells the matching adapter to redraw, so rows take their state from the models.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu, menu);
        MenuItem item = menu.findItem(R.id.checkbox);
        MenuItem deleteitem = menu.findItem(R.id.txtdelete);
        mCheckbox = (CheckBox) MenuItemCompat.getActionView(item);
        if (key.equals("app")) {
            deleteitem.setTitle(getString(R.string.uninstall));
        }
        mCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Images use gridAdapter; the other keys use adapter, which AsyncCaller's
                // onPostExecute creates once loading ends.
                if (key.equals("img")) {
                    if (b) {
                        for (int i = 0; i < mImageList.size(); i++) {
                            mImageList.get(i).setChecked(true);
                        }
                        gridAdapter.notifyDataSetChanged();
                    } else {
                        for (int i = 0; i < mImageList.size(); i++) {
                            mImageList.get(i).setChecked(false);
                        }
                        gridAdapter.notifyDataSetChanged();

                    }

                } else if (key.equals("vid")) {
                    if (b) {
                        for (int i = 0; i < mVideoList.size(); i++) {
                            mVideoList.get(i).setChecked(true);
                        }
                        adapter.notifyDataSetChanged();
                    } else {
                        for (int i = 0; i < mVideoList.size(); i++) {
                            mVideoList.get(i).setChecked(false);
                        }
                        adapter.notifyDataSetChanged();
                    }
                } else if (key.equals("audio")) {
                    if (b) {
                        for (int i = 0; i < mAudioList.size(); i++) {
                            mAudioList.get(i).setChecked(true);
                        }
                        adapter.notifyDataSetChanged();
                    } else {
                        for (int i = 0; i < mAudioList.size(); i++) {
                            mAudioList.get(i).setChecked(false);
                        }
                        adapter.notifyDataSetChanged();
                    }
                } else if (key.equals("doc")) {
                    if (b) {
                        for (int i = 0; i < mDocList.size(); i++) {
                            mDocList.get(i).setChecked(true);
                        }
                        adapter.notifyDataSetChanged();
                    } else {
                        for (int i = 0; i < mDocList.size(); i++) {
                            mDocList.get(i).setChecked(false);
                        }
                        adapter.notifyDataSetChanged();
                    }
                } else if (key.equals("app")) {
                    if (b) {
                        for (int i = 0; i < mAppList.size(); i++) {
                            mAppList.get(i).setChecked(true);
                        }
                        adapter.notifyDataSetChanged();
                    } else {
                        for (int i = 0; i < mAppList.size(); i++) {
                            mAppList.get(i).setChecked(false);
                        }
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        });
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Starts a delete run for the current key; execute returns at once and the work happens in the
     * task's background step.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.txtdelete) {
            if (key.equals("img")) {
                selectedindex.clear();
                AsyncFileDelete deletetask = new DetailActivity.AsyncFileDelete();
                deletetask.execute();

            } else if (key.equals("vid")) {
                AsyncFileDelete deletetask = new DetailActivity.AsyncFileDelete();
                deletetask.execute();
                selectedindex.clear();

            } else if (key.equals("audio")) {
                selectedindex.clear();
                AsyncFileDelete deletetask = new DetailActivity.AsyncFileDelete();
                deletetask.execute();

            } else if (key.equals("doc")) {

                AsyncFileDelete deletetask = new DetailActivity.AsyncFileDelete();
                deletetask.execute();
                selectedindex.clear();

            } else if (key.equals("app")) {
                AsyncFileDelete deletetask = new DetailActivity.AsyncFileDelete();
                deletetask.execute();
                selectedindex.clear();
            }
        }
        // Returns the superclass result, so the item is not reported as handled here.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Deletes children before their directory, because File.delete removes only empty directories.
     * The result of delete is ignored, so a file that could not be removed stays on disk and
     * reappears in the rescan that follows.
     */
    static void DeleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory()) {
            for (File child : fileOrDirectory.listFiles()) {
                DeleteRecursive(child);
            }
        }
        fileOrDirectory.delete();
    }

    /**
     * Grid of image thumbnails, each with a checkbox tied to its model's checked flag, using a
     * view holder so recycled cells skip findViewById.
     */
    public class GridViewAdapter extends BaseAdapter {

        private Context context;
        private int layoutResourceId;
        /**
         * The three-argument constructor stores the caller's list itself, so checks made here are
         * seen through mImageList.
         */
        private ArrayList<UserDataModel> data = new ArrayList<UserDataModel>();

        /**
         * Leaves layoutResourceId at 0 and data empty.
         */
        public GridViewAdapter(Context context) {
            this.context = context;
        }

        public GridViewAdapter(Context context, int layoutResourceId,
                               ArrayList<UserDataModel> data) {
            this.layoutResourceId = layoutResourceId;
            this.context = context;
            this.data = data;
        }

        /**
         * Swaps in a new list and redraws; later flag changes then go to that list.
         */
        public void updateContent(ArrayList<UserDataModel> data) {
            this.data = data;
            notifyDataSetChanged();
        }

        public int getCount() {
            return data.size();
        }

        /**
         * Returns the position, not the model.
         */
        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;
            ViewHolder holder = null;

            // The model is taken by position before any recycling so the thumbnail load below uses
            // this cell's path.
            final UserDataModel model = data.get(position);
            if (row == null) {
                LayoutInflater inflater = ((Activity) context)
                        .getLayoutInflater();
                row = inflater.inflate(layoutResourceId, parent, false);
                holder = new ViewHolder();
                holder.image = row.findViewById(R.id.mypicimage);
                holder.checkBox = row.findViewById(R.id.checkBoxphoto);
                // Attached once per inflated cell. It reads the position from the checkbox tag,
                // which is reset on every bind, so a recycled cell writes to the model it
                // currently shows.
                holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                        int getPosition = (Integer) compoundButton.getTag();
                        data.get(getPosition).setChecked(compoundButton.isChecked());
                    }
                });
                row.setTag(holder);
                // The checkbox is also stored under its own id as a keyed tag, next to the holder
                // stored as the plain tag.
                row.setTag(R.id.checkBoxphoto, holder.checkBox);
            } else {
                holder = (ViewHolder) row.getTag();
            }

            // Loads the file as a bitmap, showing a 10% size thumbnail first, center-cropped into
            // the cell; Glide cancels any earlier load into the same recycled ImageView.
            Glide.with(context)
                    .load(model.getpath())
                    .asBitmap()
                    .thumbnail(0.1f)
                    .centerCrop()
                    .into(holder.image);

            // The tag is set before setChecked, so the listener fired by setChecked writes this
            // model's own value back to it instead of changing the row that last used this cell.
            holder.checkBox.setTag(position);
            holder.checkBox.setChecked(data.get(position).isChecked());

            return row;
        }

        class ViewHolder {
            ImageView image;
            CheckBox checkBox;
        }
    }

    /**
     * Loads the list for the current key off the UI thread behind a dialog that cannot be
     * cancelled; action never starts it for images.
     */
    private class AsyncCaller extends AsyncTask<Void, Void, Void> {
        ProgressDialog pdLoading = new ProgressDialog(DetailActivity.this);

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pdLoading.setMessage("\t" + getString(R.string.loading));
            pdLoading.setCancelable(false);
            pdLoading.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            if (key.equals("vid")) {
                // Fields written here are read in onPostExecute; AsyncTask makes background
                // results visible to onPostExecute on the UI thread.
                mVideoList = getvideo();
            } else if (key.equals("audio")) {
                mAudioList = getaudio();
            } else if (key.equals("doc")) {
                // Results land in mDocList through getDocFiles, not through the return value;
                // getDocFiles only appends, so it starts a new list. The shown adapter keeps the
                // old one, which must not change off the UI thread.
                mDocList = new ArrayList<>();
                getDocFiles(Environment.getExternalStorageDirectory());
            } else if (key.equals("app")) {
                mAppList = getintalledApps();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            try {
                // Dismissal is guarded and any failure only logged, so the adapter below is still
                // bound.
                if (pdLoading.isShowing()) {
                    pdLoading.dismiss();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            if (key.equals("vid")) {
                // Video and audio adapters get the activity as context, while document and app
                // adapters get the base context.
                adapter = new DetailAdapter(DetailActivity.this, mVideoList, "vid");
                detailList.setAdapter(adapter);
            } else if (key.equals("audio")) {
                adapter = new DetailAdapter(DetailActivity.this, mAudioList, "audio");
                detailList.setAdapter(adapter);
            } else if (key.equals("doc")) {
                adapter = new DetailAdapter(getBaseContext(), mDocList, "doc");
                detailList.setAdapter(adapter);
            } else if (key.equals("app")) {
                adapter = new DetailAdapter(getBaseContext(), mAppList, "app");
                detailList.setAdapter(adapter);
            }
        }
    }

    /**
     * Acts on checked entries of the current key, then rebuilds that list and rebinds it; it runs
     * behind a dialog that cannot be cancelled.
     */
    private class AsyncFileDelete extends AsyncTask<Void, Void, Void> {
        ProgressDialog pdLoading = new ProgressDialog(DetailActivity.this);

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pdLoading.setMessage("\t" + getString(R.string.deleting));
            pdLoading.setCancelable(false);
            pdLoading.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            if (key.equals("img")) {
                // Walks the list that is still shown; i is the entry's position there, and that
                // index is what goes into selectedindex.
                for (int i = 0; i < mImageList.size(); i++) {
                    if (mImageList.get(i).isChecked()) {
                        selectedindex.add(i);
                        File fileDelete = new File(mImageList.get(i).getpath());
                        DeleteRecursive(fileDelete);
                    }
                }
                // The rescan returns fresh models, so every flag starts unchecked and the
                // select-all checkbox in the menu no longer matches the list.
                mImageList = getImagePaths();
            } else if (key.equals("vid")) {
                for (int i = 0; i < mVideoList.size(); i++) {
                    if (mVideoList.get(i).isChecked()) {
                        File fileDelete = new File(mVideoList.get(i).getpath());
                        DeleteRecursive(fileDelete);
                        selectedindex.add(i);
                    }
                }
                mVideoList = getvideo();
            } else if (key.equals("audio")) {
                for (int i = 0; i < mAudioList.size(); i++) {
                    if (mAudioList.get(i).isChecked()) {
                        File fileDelete = new File(mAudioList.get(i).getpath());
                        DeleteRecursive(fileDelete);
                        selectedindex.add(i);
                    }
                }
                mAudioList = getaudio();
            } else if (key.equals("doc")) {
                for (int i = 0; i < mDocList.size(); i++) {
                    if (mDocList.get(i).isChecked()) {
                        File fileDelete = new File(mDocList.get(i).getpath());
                        DeleteRecursive(fileDelete);
                        selectedindex.add(i);
                    }
                }
                // getDocFiles only appends, so a new list is started to avoid keeping deleted
                // entries; the shown adapter's list must not change off the UI thread.
                mDocList = new ArrayList<>();
                getDocFiles(Environment.getExternalStorageDirectory());
            } else if (key.equals("app")) {
                for (int i = 0; i < mAppList.size(); i++) {
                    if (mAppList.get(i).isChecked()) {
                        // Each checked app starts its own system uninstall confirmation. The list
                        // is rebuilt at once, before the user answers, so apps still awaiting
                        // confirmation stay listed; the reload on the next onResume picks up the
                        // result.
                        Uri packageUri = Uri.parse("package:" + mAppList.get(i).getPkgname());
                        Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageUri);
                        startActivity(uninstallIntent);
                        selectedindex.add(i);
                    }
                }
                mAppList = getintalledApps();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Unlike AsyncCaller, this dismiss is not guarded.
            pdLoading.dismiss();
            if (key.equals("img")) {
                // A new adapter is made so the grid shows the rescanned list and click positions
                // index the new mImageList.
                gridAdapter = new GridViewAdapter(DetailActivity.this, R.layout.grid_item_layout, mImageList);
                gridView.setAdapter(gridAdapter);
                Toast.makeText(DetailActivity.this, getString(R.string.delete), Toast.LENGTH_SHORT).show();
            } else if (key.equals("vid")) {
                Toast.makeText(DetailActivity.this, getString(R.string.delete), Toast.LENGTH_SHORT).show();
                adapter = new DetailAdapter(DetailActivity.this, mVideoList, "vid");
                detailList.setAdapter(adapter);
            } else if (key.equals("audio")) {
                Toast.makeText(DetailActivity.this, getString(R.string.delete), Toast.LENGTH_SHORT).show();
                adapter = new DetailAdapter(DetailActivity.this, mAudioList, "audio");
                detailList.setAdapter(adapter);
            } else if (key.equals("doc")) {
                Toast.makeText(DetailActivity.this, getString(R.string.delete), Toast.LENGTH_SHORT).show();
                // Rebinds with the list rebuilt in the background step, so deleted documents
                // disappear and the remaining entries are unchecked.
                adapter = new DetailAdapter(getBaseContext(), mDocList, "doc");
                detailList.setAdapter(adapter);
            } else if (key.equals("app")) {
                // No toast is shown for apps, since uninstalling finishes only after the user
                // confirms.
                adapter = new DetailAdapter(getBaseContext(), mAppList, "app");
                detailList.setAdapter(adapter);
            }
        }
    }
}
